/*
 * Tests composing through the UI with Robolectric. Each test builds MainActivity and chooses a
 * root and scale type through spinners. It then composes through the generate button, confirmed on
 * the latest alert dialog, or through the New melody menu item. The resulting cells in
 * MainActivity.noteRows are checked against the notes of Scale and the tones of Chord. Every
 * helper idles the main looper after a UI action, so listeners and dialog callbacks have run
 * before the assertions. The last tests call MelodyGenerator, Scale, Note, findNearestNote,
 * MelodyLine and HarmonyLine directly.
 */
package com.minevan.melodyengineerlite;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Composing: the generate button and the New melody menu item write melodies (and chords) of the
 * chosen scale into the grid cells through MelodyGenerator and its composer model.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    /**
     * Rebuilt before each test; the cells and scale settings read here are static fields of
     * MainActivity.
     */
    MainActivity activity;

    @Before
    public void start() {
        // setup drives the activity through create, start and resume; idling then runs anything
        // they posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Matches on the displayed text. If no item matches, the selection is unchanged; if several
     * match, the last one wins.
     */
    void select(int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Needs a dialog to be showing, because it clicks the positive button of the most recent one.
     */
    void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    void compose() {
        // The generate button asks a question first, so composing needs the answer that follows.
        activity.findViewById(0x7f09006f).performClick();
        answerYes();
    }

    List<String> scaleNotes(String type, String root) {
        List<String> names = new ArrayList<>();
        // Names span every octave of the scale's range, e.g. "A4", so they compare directly with
        // cell notes.
        for (Note note : new Scale(type, root).notes) names.add(note.name);
        return names;
    }

    String cellNotes() {
        String text = "";
        // Each note is followed by a space, trailing one included, which is the format of the
        // melody text and preference.
        for (MelodyNoteView cell : MainActivity.noteRows) text += cell.note + " ";
        return text;
    }

    // Every cell holds "-", "P" or a note of the scale, at least one a note; the melody text and
    // the "melody" preference show the cells.
    void assertMelodyOf(String type, String root) {
        List<String> names = scaleNotes(type, root);
        int notes = 0;
        for (MelodyNoteView cell : MainActivity.noteRows) {
            // The cell's note is the failure message, so a bad value is named in the report.
            assertTrue(cell.note, cell.note.equals("-") || cell.note.equals("P") || names.contains(cell.note));
            if (names.contains(cell.note)) notes++;
        }
        assertTrue(notes > 0);
        // Both the shown melody text and the saved "melody" preference must match the cells
        // exactly.
        assertEquals(cellNotes(), ((TextView) activity.findViewById(0x7f09008e)).getText().toString());
        assertEquals(cellNotes(), PreferenceManager.getDefaultSharedPreferences(activity).getString("melody", ""));
    }

    // Step 0 is left empty in 2 of 100 melodies.
    void assertFirstNoteOn(String chordName, String note) {
        Chord chord = new Chord(chordName);
        List<String> tones = Arrays.asList(chord.rootTone(), chord.thirdTone(), chord.fifthTone());
        // The last character, the octave digit, is dropped ("E5" becomes "E") before comparing
        // with the root, third and fifth; a rest "-" passes unchecked.
        if (!note.equals("-")) assertTrue(note + " on " + chordName, tones.contains(note.substring(0, note.length() - 1)));
    }

    @Test
    public void composeWithEachComposerOnCMajorAndAMinor() {
        // Each row holds the root, the scale type and the name of that scale's first chord, which
        // is used when cell 0 has no chord.
        String[][] keys = {{"C", "Major", "C"}, {"A", "Minor", "Am"}};
        String[] composers = {"BASIC", "ADVANCED", "EXPERT"};
        for (String[] key : keys) {
            // The two spinners set the root and then the scale type.
            select(0x7f0900a8, key[0]);
            select(0x7f0900a7, key[1]);
            for (int c = 0; c < composers.length; c++) {
                ((Spinner) activity.findViewById(0x7f09005e)).setSelection(c);
                ShadowLooper.idleMainLooper();
                assertEquals(composers[c], MainActivity.composerType);
                compose();
                assertMelodyOf(key[1], key[0]);
                // The first note is a tone of the first cell's chord, or of the scale's first chord.
                MelodyNoteView first = MainActivity.noteRows.get(0);
                assertFirstNoteOn(first.chord.equals("-") ? key[2] : first.chord, first.note);
            }
        }
    }

    @Test
    public void composeWithTwoLockedCellsWritesJustThose() {
        compose();
        MelodyNoteView a = MainActivity.noteRows.get(0);
        MelodyNoteView b = MainActivity.noteRows.get(5);
        // "P" is no note the composer writes, so a new note shows the cell was written.
        a.noteSpinner.setSelection(1);
        b.noteSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        a.lockCheckBox.setChecked(true);
        b.lockCheckBox.setChecked(true);
        // The spinner listener has already copied the pick into the cell field.
        assertEquals("P", a.note);

        compose();

        // The composer writes a note of the scale or, now and then, a rest "-".
        assertNotEquals("P", a.note);
        assertNotEquals("P", b.note);
        // Composing rewrites the locked cells but leaves their lock state set.
        assertTrue(a.locked && b.locked);
        assertMelodyOf("Major", "C");
    }

    @Test
    public void newMelodyWritesChordsOfTheScaleAndAMelodyOnThem() {
        select(0x7f0900a8, "A");
        select(0x7f0900a7, "Minor");
        // Calls the New melody menu handler directly with a fake item, then confirms its dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(0x7f0900ca));
        answerYes();

        List<String> names = scaleNotes("Minor", "A");
        String chords = "";
        for (MelodyNoteView cell : MainActivity.noteRows) {
            chords += cell.chord + " ";
            if (!cell.chord.equals("-")) {
                // "dim" is removed before "m", or "Bdim" would become "Bdi"; so "Bdim" becomes
                // "B", "Am" becomes "A", and the root in octave 4 must be a scale note.
                String root = cell.chord.replace("dim", "").replace("m", "");
                assertTrue(cell.chord, names.contains(root + "4"));
            }
        }
        // The first chord is the scale's own; the melody starts on one of its tones.
        assertEquals("Am", MainActivity.noteRows.get(0).chord);
        assertFirstNoteOn("Am", MainActivity.noteRows.get(0).note);
        assertMelodyOf("Minor", "A");
        // Chords follow the same trailing-space format in the harmony text and the "harmony"
        // preference.
        assertEquals(chords, ((TextView) activity.findViewById(0x7f090058)).getText().toString());
        assertEquals(chords, PreferenceManager.getDefaultSharedPreferences(activity).getString("harmony", ""));
    }

    // Scales whose first chord is major and whose reference chord lies 1, 3, 8 or 10 steps above it
    // (Iwato's first chord is a semitone above its root) get chords after the first one too.
    @Test
    public void newMelodyWritesChordsInScalesWithAMajorFirstChord() {
        for (String type : new String[] {"Iwato", "Slendro", "Enigmatic", "Aeolian"}) {
            select(0x7f0900a7, type);
            activity.onOptionsItemSelected(new RoboMenuItem(0x7f0900ca));
            answerYes();
            int chords = 0;
            // More than one filled chord cell is needed: a first chord alone would not pass.
            for (MelodyNoteView cell : MainActivity.noteRows) if (!cell.chord.equals("-")) chords++;
            assertTrue(type + ": " + chords, chords > 1);
        }
    }

    // Draws within the same millisecond differ, as the composer's retries need.
    @Test
    public void randomDrawsDifferWithinOneMillisecond() {
        // Fifty draws out of a million values give near-zero odds of repeats for a working
        // generator, so more than 45 distinct leaves room for chance coincidences.
        MelodyGenerator generator = new MelodyGenerator(activity, "BASIC");
        Set<Integer> draws = new HashSet<>();
        for (int i = 0; i < 50; i++) draws.add(generator.randomInRange(1, 1000000));
        assertTrue(draws.size() + " distinct draws", draws.size() > 45);
    }

    @Test
    public void scaleNotesAndMidiNumbers() {
        List<String> minor = scaleNotes("Minor", "A");
        // 35 notes are 7 degrees over five octaves, C2 to B6; the 12-note Chromatic gives 60.
        assertEquals(35, minor.size());
        assertEquals("C2", minor.get(0));
        assertEquals("B6", minor.get(34));
        assertTrue(minor.containsAll(Arrays.asList("A4", "B4", "C5", "D5", "E5", "F5", "G5")));
        assertTrue(!minor.contains("C#4") && !minor.contains("G#4"));
        assertEquals(60, scaleNotes("Chromatic", "C").size());
        // An unknown name gets the Major steps.
        assertEquals(scaleNotes("Major", "D"), scaleNotes("Unknown", "D"));

        // C4 is 60, so A4 is 60 + 9 = 69 and F#5 is 60 + 12 + 6 = 78; a rest has number 0.
        assertEquals(60, new Note("C4").midiNumber());
        assertEquals(69, new Note("A4").midiNumber());
        assertEquals(78, new Note("F#5").midiNumber());
        assertEquals(0, new Note("-").midiNumber());
    }

    @Test
    public void findNearestNoteMovesANoteToTheNewChord() {
        // findNearestNote reads the static scale root and type, so they are set directly instead
        // of through the spinners.
        MainActivity.scaleRoot = "C";
        MainActivity.scaleType = "Major";
        // C to G is four scale steps: the third of C becomes the third of G.
        assertEquals("B5", activity.findNearestNote("E5", "C", "G"));
        // A is the root of Am and moves three steps up, A-B-C-D, to become the root of Dm.
        assertEquals("D5", activity.findNearestNote("A4", "Am", "Dm"));
        // Four steps up from A6 leave the range, so the note goes three steps down.
        assertEquals("E6", activity.findNearestNote("A6", "C", "G"));
        // Rests, pauses and a step with no chord keep their note.
        assertEquals("P", activity.findNearestNote("P", "C", "G"));
        assertEquals("E5", activity.findNearestNote("E5", "-", "G"));
    }

    @Test
    public void melodyLineWeighsStepsAndLinksNeighbours() {
        // kind depends on the step position and not on the token: steps 0, 4, 2 and 6 weigh 8, 4,
        // 2 and 2, and odd steps weigh 0, even where step 6 is "-".
        MelodyLine line = new MelodyLine("C5 - * P * - - E5", 8);
        int[] kinds = {8, 0, 2, 0, 4, 0, 2, 0};
        for (int i = 0; i < 8; i++) assertEquals(kinds[i], line.notes.get(i).kind);
        Note star = line.notes.get(2);
        // Neighbours skip rests: the star at step 2 links left to C5 and right to the pause at
        // step 3.
        assertEquals("C5", star.leftNote.name);
        assertEquals("P", star.rightNote.name);
        // units counts the note's step plus the "-" steps after it: C5 plus one rest gives 2, and
        // the star at step 4 plus two rests gives 3.
        assertEquals(2, line.notes.get(0).units);
        assertEquals(3, line.notes.get(4).units);
        assertTrue(line.notes.get(4).special);
        assertTrue(!star.special);

        // Linking gives each step the latest chord at or before it, so step 7 takes F from step 5;
        // step 1 is a rest that comes before any chord and gets none.
        line.linkTo(new HarmonyLine("- - Am - - F - -", 8));
        assertEquals(null, line.notes.get(1).chord);
        assertEquals("Am", star.chord.chordName);
        assertEquals("F", line.notes.get(7).chord.chordName);
    }
}
