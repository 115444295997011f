/*
 * Drives MainActivity under Robolectric to check saving, loading and sending melodies. Tests fill
 * the grid with enter and pick, trigger a save through save, then read the written files back with
 * bytes and read. parse turns a Standard MIDI File into a header string plus per-track event
 * strings, so whole tracks compare as lists. MainActivity keeps its state in static fields
 * (noteRows, swing, harmonyProgram, extraText, melodyText) that outlive each activity, so a test
 * sets them before building the activity and the @Before method resets swing. Saved files build up
 * in one folder, so a test that saves twice must empty it between saves.
 */
package com.minevan.melodyengineerlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 6: Save (text + MIDI files), the Music copies, loading a MELODY intent and Send. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /**
     * These are the first cells that enter fills in and that a loaded intent must show. Every
     * later cell gets "-", which keeps the previous note sounding, and "P" silences it.
     */
    static final String[] NOTES = {"C5", "-", "E5", "P", "G5"};
    static final String[] CHORDS = {"C", "-", "Am", "-", "P", "G"};

    @Before
    public void noSwing() {
        // The field is static, so swing switched on by an earlier test in the same run would
        // otherwise shift every tick asserted below.
        MainActivity.swing = false;
    }

    @Test
    public void saveWritesTextAndMidiFiles() throws Exception {
        // This is set before the activity is built. For this value of 25 the harmony track below
        // carries program 24, while the melody keeps program 0.
        MainActivity.harmonyProgram = 25;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        enter(MainActivity.noteRows);
        File folder = save(activity);

        // The text file is tab separated: melody, chords, tempo, note length, key and scale. Each
        // of the 16 cells is written with a space after it, hence the trailing space.
        String[] text = read(folder, ".txt").split("\t");
        assertEquals("C5 - E5 P G5 - - - - - - - - - - - ", text[0]);
        assertEquals("C - Am - P G - - - - - - - - - - ", text[1]);
        assertEquals(Arrays.asList("90", "8", "C", "Major"), Arrays.asList(text).subList(2, 6));

        // 16 steps of 64 / 8 = 8 ticks; a note sounds until the next note or "P"
        List<String> melody = Arrays.asList("0 tempo 666666", "0 program 0 ch0", "0 on 72", "16 off 72",
                "16 on 76", "24 off 76", "32 on 79", "128 off 79", "128 end");
        // Tempo 666666 is microseconds per quarter note, 60000000 / 90 rounded down. Chords sound
        // as three notes on channel 1: C as 48 52 55 from tick 0, then Am from step 2 (tick 16) as
        // 57 60 64. The P at step 4 (tick 32) silences them, and G sounds from step 5 (tick 40) as
        // 55 59 62 until the end at tick 128.
        List<String> harmony = Arrays.asList("0 tempo 666666", "0 program 24 ch1", "0 on 48", "0 on 52", "0 on 55",
                "16 off 48", "16 off 52", "16 off 55", "16 on 57", "16 on 60", "16 on 64",
                "32 off 57", "32 off 60", "32 off 64", "40 on 55", "40 on 59", "40 on 62",
                "128 off 55", "128 off 59", "128 off 62", "128 end");
        // The single-track files use format 0, and the full file uses format 1 with the melody
        // track before the harmony track. All of them use 16 ticks per quarter note.
        assertEquals(Arrays.asList("0 1 16", melody), parse(bytes(folder, "_melody.mid")));
        assertEquals(Arrays.asList("0 1 16", harmony), parse(bytes(folder, "_harmony.mid")));
        assertEquals(Arrays.asList("1 2 16", melody, harmony), parse(bytes(folder, "_full.mid")));

        // swing: even steps 2 * 2 * 8 / 3 = 10 ticks, odd steps 2 * 8 / 3 = 5
        activity.findViewById(0x7f090055).performClick();
        // Deletes the first save's files, because bytes requires exactly one file per suffix and
        // the second save would otherwise leave two.
        for (File f : folder.listFiles()) f.delete();
        save(activity);
        // After the click, steps alternate between 10 and 5 ticks. Step 2 starts at 15, the P at
        // step 3 at 25 and step 4 at 30, and 16 steps end at 8 * 15 = 120.
        assertEquals(Arrays.asList("0 1 16", Arrays.asList("0 tempo 666666", "0 program 0 ch0", "0 on 72",
                "15 off 72", "15 on 76", "25 off 76", "30 on 79", "120 off 79", "120 end")),
                parse(bytes(folder, "_melody.mid")));
    }

    @Test
    public void musicFolderSettingAddsMediaStoreCopies() throws Exception {
        // Written to the default preferences before the activity starts, so that setup reads the
        // setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("savemiditomusicfolder", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        List<ByteArrayOutputStream> copies = new ArrayList<>();
        // The shadow resolver hands out IDs 1, 2 and 3 under the insert URI to successive inserts.
        // Registering a stream for each ID captures what the app writes into every copy.
        for (int i = 1; i <= 3; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copies.add(out);
            resolver.registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + i), out);
        }
        File folder = save(activity);

        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        String[] kinds = {"_melody.mid", "_harmony.mid", "_full.mid"};
        // Order matters (melody, harmony, full), and each copy must match the file saved in the
        // app folder byte for byte.
        assertEquals(3, inserts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(i).getUri());
            assertTrue(inserts.get(i).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(kinds[i]));
            assertEquals("audio/midi", inserts.get(i).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals("Music/", inserts.get(i).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertArrayEquals(bytes(folder, kinds[i]), copies.get(i).toByteArray());
        }
    }

    @Test
    public void melodyIntentFillsTheScreen() {
        // MELODY holds the same tab-separated fields as the text file plus a trailing extra text.
        // Its note length of 16 appears in the spinner as "1/16".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("MELODY",
                "C5 - E5 P G5 - - - - - - - - - - -\tC - Am - P G - - - - - - - - - -\t120\t16\tD\tMinor\tla la");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        for (int i = 0; i < NOTES.length; i++)
            assertEquals(NOTES[i], MainActivity.noteRows.get(i).noteSpinner.getSelectedItem());
        for (int i = 0; i < CHORDS.length; i++)
            assertEquals(CHORDS[i], MainActivity.noteRows.get(i).chordSpinner.getSelectedItem());
        assertEquals(120, ((NumberPicker) activity.findViewById(0x7f0900d9)).getValue());
        assertEquals("1/16", ((Spinner) activity.findViewById(0x7f09008f)).getSelectedItem());
        assertEquals("D", ((Spinner) activity.findViewById(0x7f0900a8)).getSelectedItem());
        assertEquals("Minor", ((Spinner) activity.findViewById(0x7f0900a7)).getSelectedItem());
        assertEquals("la la", MainActivity.extraText);

        // an empty extra text, as Send writes it, still loads tempo, note length and scale
        intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("MELODY",
                "C5\tC\t100\t4\tE\tDorian\t");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(100, ((NumberPicker) activity.findViewById(0x7f0900d9)).getValue());
        assertEquals("1/4", ((Spinner) activity.findViewById(0x7f09008f)).getSelectedItem());
        assertEquals("E", ((Spinner) activity.findViewById(0x7f0900a8)).getSelectedItem());
        assertEquals("Dorian", ((Spinner) activity.findViewById(0x7f0900a7)).getSelectedItem());
        assertEquals("", MainActivity.extraText);
    }

    @Test
    public void sendOpensLyricsAppOrItsStorePage() throws Exception {
        // With no launcher activity for the lyrics package, Send opens that package's store page
        // instead.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(0x7f090084));
        assertEquals("market://details?id=com.melodyapps.lyricsengineerlite",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering an activity with a MAIN/LAUNCHER filter makes the package look installed, so
        // the second Send targets that component directly.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName lyrics = new ComponentName("com.melodyapps.lyricsengineerlite", "lyrics.Main");
        packages.addActivityIfNotPresent(lyrics);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(lyrics, launcher);
        activity.onOptionsItemSelected(new RoboMenuItem(0x7f090084));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(lyrics, sent.getComponent());
        // The extra uses the text file's field order: the melody text first and the tempo, 90 as
        // in the save test, third.
        String[] melody = sent.getStringExtra("MELODY").split("\t");
        assertEquals(MainActivity.melodyText, melody[0]);
        assertEquals("90", melody[2]);
    }

    /**
     * Fills every cell, using "-" past the ends of NOTES and CHORDS. It then idles the main looper
     * so that pending selection callbacks run before a save.
     */
    static void enter(List<MelodyNoteView> cells) {
        for (int i = 0; i < cells.size(); i++) {
            pick(cells.get(i).noteSpinner, i < NOTES.length ? NOTES[i] : "-");
            pick(cells.get(i).chordSpinner, i < CHORDS.length ? CHORDS[i] : "-");
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Selects the item equal to value. With no match the selection is left as it was, and with
     * several matches the last one wins.
     */
    static void pick(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(value)) spinner.setSelection(i);
    }

    /**
     * Clicks the save control, confirms the dialog with its positive button and idles the looper
     * so posted work runs. Returns the folder under appFolderPath where the files land.
     */
    static File save(MainActivity activity) {
        activity.findViewById(0x7f0900a6).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return new File(MainActivity.appFolderPath, "Melody_Engineer");
    }

    /**
     * Fails, with the suffix as the message, unless exactly one file in the folder ends with that
     * suffix.
     */
    static byte[] bytes(File folder, String suffix) throws Exception {
        File[] found = folder.listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(suffix, 1, found.length);
        return Files.readAllBytes(found[0].toPath());
    }

    static String read(File folder, String suffix) throws Exception {
        return new String(bytes(folder, suffix), "UTF-8");
    }

    /** A Standard MIDI File as ["format tracks division", events of track 1, ...]. */
    static List<Object> parse(byte[] file) {
        // ByteBuffer reads big-endian by default, which matches MIDI's byte order.
        ByteBuffer in = ByteBuffer.wrap(file);
        // The header chunk tag is followed by its fixed length of 6 bytes: format, track count and
        // division.
        assertEquals(0x4D546864, in.getInt());
        assertEquals(6, in.getInt());
        List<Object> result = new ArrayList<>();
        int format = in.getShort(), tracks = in.getShort();
        result.add(format + " " + tracks + " " + in.getShort());
        for (int t = 0; t < tracks; t++) {
            assertEquals(0x4D54726B, in.getInt());
            // end is the absolute position where this track's data stops, and tick adds up the
            // delta times into absolute ticks.
            int end = in.getInt() + in.position(), tick = 0;
            List<String> events = new ArrayList<>();
            while (in.position() < end) {
                // Delta times are variable-length: 7 bits per byte, most significant group first,
                // and a set top bit means another byte follows. For example, 0x81 0x00 gives 128.
                int c = in.get() & 0xFF, delta = c & 0x7F;
                while (c >= 0x80) {
                    c = in.get() & 0xFF;
                    delta = (delta << 7) | (c & 0x7F);
                }
                tick += delta;
                int status = in.get() & 0xFF;
                // A meta event is its type, one length byte and its data. The single length byte
                // is enough for the short end-of-track and tempo events these files contain.
                if (status == 0xFF) {
                    int type = in.get(), length = in.get();
                    byte[] d = new byte[length];
                    in.get(d);
                    events.add(tick + (type == 0x2F ? " end"
                            : " tempo " + (((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF))));
                } else if ((status & 0xF0) == 0xC0) {
                    events.add(tick + " program " + in.get() + " ch" + (status & 0x0F));
                } else {
                    // Every other status is read as a two-byte note event, with its own status
                    // byte before each event. A note-on with velocity 0 counts as off, as the MIDI
                    // standard defines.
                    int note = in.get(), velocity = in.get();
                    events.add(tick + ((status & 0xF0) == 0x90 && velocity > 0 ? " on " : " off ") + note);
                }
            }
            // The events must end exactly at the chunk's declared length.
            assertEquals("track length", end, in.position());
            result.add(events);
        }
        // Nothing may follow the last track.
        assertEquals(0, in.remaining());
        return result;
    }
}
