/*
 * Tests playback with Robolectric. start() writes preferences, runs AsyncTasks inline, builds
 * MainActivity and fills its four cells with NOTES and CHORDS. playToEnd and playFirstPass click
 * PLAY or STOP, then poll the button text or a condition while the playback thread runs, idling
 * the main looper so its UI posts take effect. played() turns the sample ids recorded in
 * MainActivity.player back into names through the three static sound maps, and at() reads their
 * start times. MainActivity's static playback flags outlive each activity, so resetStatics clears
 * them before and after every test.
 */
package com.minevan.melodyengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Playback of the cells (native player stand-in and sound pools), stop, the part boxes and swing,
 * the current-cell mark and ruler, calibration and MIDI out. Four cells at tempo 120 and 1/8 notes
 * give 250 ms steps; SystemClock.sleep runs on Robolectric's clock, which the player stand-in reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    static final String[] NOTES = {"C4", "E4", "-", "P"};
    static final String[] CHORDS = {"C", "-", "Am", "P"};
    /**
     * One pass of the four cells: C4 with the C chord (C3 E3 G3), then E4, then the Am chord (A3
     * C4 E4). Cell 3's "-" note and cell 4's pauses start nothing.
     */
    static final List<String> PASS = Arrays.asList("mC4", "hC3", "hE3", "hG3", "mE4", "hA3", "hC4", "hE4");

    MainActivity activity;
    Button play;

    @Before
    @After
    public void resetStatics() {
        // The part flags default to melody and harmony on, rhythm, swing and MIDI out off.
        MainActivity.playMelodyEnabled = true;
        MainActivity.playHarmonyEnabled = true;
        MainActivity.playRhythmEnabled = false;
        MainActivity.swing = false;
        MainActivity.midiOutStarted = false;
    }

    /** Starts the app with four cells at tempo 120, 1/8, and enters NOTES / CHORDS in the cells. */
    void start(String... prefs) {
        // The arguments are key/value pairs; the value "true" is stored as a boolean, any other
        // value as a string.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("notesnumber", "4").putString("tempo", "120").putString("notetype", "8");
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1].equals("true")) editor.putBoolean(prefs[i], true);
            else editor.putString(prefs[i], prefs[i + 1]);
        }
        editor.commit();
        // Makes AsyncTasks run on the calling thread, so their work is done before setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        for (MelodyNoteView cell : MainActivity.noteRows) {
            cell.noteSpinner.setSelection(((ArrayAdapter) cell.noteSpinner.getAdapter()).getPosition(NOTES[cell.index]));
            cell.chordSpinner.setSelection(((ArrayAdapter) cell.chordSpinner.getAdapter()).getPosition(CHORDS[cell.index]));
        }
        ShadowLooper.idleMainLooper();
        play = activity.findViewById(R.id.play);
    }

    /** Clicks PLAY and lets playback run to its end (100 passes), when the button reads PLAY again. */
    void playToEnd() throws InterruptedException {
        play.performClick();
        assertEquals("STOP", play.getText().toString());
        // Polls up to 1000 times, idling the main looper so the playback thread's posts can switch
        // the text back.
        for (int i = 0; i < 1000 && !play.getText().toString().equals("PLAY"); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("PLAY", play.getText().toString());
        // Gives the playback thread time to finish its last posts before the sample list is read.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks PLAY and, once the first pass has been played, STOP. */
    void playFirstPass(BooleanSupplier passDone) throws InterruptedException {
        play.performClick();
        // Waits up to about 2000 one-millisecond sleeps for passDone, then stops at whatever point
        // playback has reached.
        for (int i = 0; i < 2000 && !passDone.getAsBoolean(); i++) Thread.sleep(1);
        play.performClick();
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    /** The samples the player started, in order: "mC4" melody, "hC3" harmony, "click". */
    static List<String> played() {
        Map<Object, String> names = new HashMap<>();
        HashMap[] maps = {MainActivity.melodySoundMap, MainActivity.harmonySoundMap, MainActivity.soundMap};
        String[] tags = {"m", "h", ""};
        // Each map goes from a sample name to its loaded id, so the inverted map names an id as
        // the tag plus the sample name.
        for (int i = 0; i < 3; i++) for (Object key : maps[i].keySet()) names.put(maps[i].get(key), tags[i] + key);
        List<String> list = new ArrayList<>();
        // The playback thread appends to started, so it is read under the player's lock.
        synchronized (MainActivity.player) {
            // Element 0 is the sample id and element 1 the start time in ms; the cast to int is
            // needed because the map keys are Integers, which never equal a Long.
            for (long[] start : MainActivity.player.started) list.add(names.get((int) start[0]));
        }
        return list;
    }

    static long at(int start) {
        return MainActivity.player.started.get(start)[1];
    }

    static void assertStep(long expected, long actual) {
        // A step may end up to 20 ms early but never late: the range is (expected - 20, expected].
        assertTrue(actual + " ms, expected " + expected, actual > expected - 20 && actual <= expected);
    }

    @Test
    public void playPlaysTheCellsInOrderAtTheStepLengthAndStopEndsIt() throws Exception {
        start();
        playToEnd();
        List<String> played = played();
        assertEquals(PASS, played.subList(0, 8));
        assertEquals(100 * PASS.size(), played.size());
        // Starts 0 and 4 are cells 1 and 2, and start 5 is cell 3's first chord tone.
        assertStep(250, at(4) - at(0));
        assertStep(250, at(5) - at(4));
        assertTrue(MainActivity.player.sounding.isEmpty());

        MainActivity.player.started.clear();
        // PLAY then STOP at once: fewer than a full run of starts, and none more 100 ms later.
        play.performClick();
        play.performClick();
        assertEquals("PLAY", play.getText().toString());
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        int count = played().size();
        assertTrue(count + " starts", count < 100 * PASS.size());
        Thread.sleep(100);
        assertEquals(count, played().size());
        assertTrue(MainActivity.player.sounding.isEmpty());
        assertEquals("PLAY", play.getText().toString());
    }

    /** Records the streams that the harmony pool is asked to stop. */
    @Implements(SoundPool.class)
    public static class ShadowStoppedSoundPool extends ShadowSoundPool {
        /**
         * Static, so it is cleared just before the test plays.
         */
        static final List<Integer> harmonyStops = new ArrayList<>();
        @RealObject SoundPool pool;

        @Implementation
        protected void stop(int streamId) {
            // Only stops on the harmony pool are recorded, matched by object identity.
            if (pool == MainActivity.harmonySoundPool) harmonyStops.add(streamId);
        }
    }

    @Test
    @Config(shadows = ShadowStoppedSoundPool.class)
    public void useOldSoundPlaysTheCellsOnTheSoundPools() throws Exception {
        // Plays through the sound pools, whose loads the test completes by hand.
        start("useoldsound", "true");
        ShadowSoundPool melody = shadowOf(MainActivity.melodySoundPool);
        ShadowSoundPool harmony = shadowOf(MainActivity.harmonySoundPool);
        // harmony is ready once the last of its 36 samples has loaded
        for (int id = 1; id <= 36; id++) {
            assertFalse(MainActivity.harmonySoundsLoaded);
            for (Object key : MainActivity.harmonySoundMap.keySet()) {
                if (MainActivity.harmonySoundMap.get(key).equals(id))
                    harmony.notifyResourceLoaded(raw(key.toString().toLowerCase().replace("#", "s") + "_100"), true);
            }
        }
        assertTrue(MainActivity.harmonySoundsLoaded);
        // With no "P" in cell 4, Am sounds to the end of the pass: each pass ends by stopping its
        // three streams.
        MainActivity.noteRows.get(3).chordSpinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        ShadowStoppedSoundPool.harmonyStops.clear();
        playToEnd();
        // Three chord tones are stopped per pass, over 100 passes.
        assertEquals(100 * 3, ShadowStoppedSoundPool.harmonyStops.size());
        // The priority counts the steps from 101, so it tells the cell: C4 in cell 1, E4 in cell 2.
        assertEquals(101, melody.getResourcePlaybacks(raw("c4_100")).get(0).priority);
        assertEquals(1f, melody.getResourcePlaybacks(raw("c4_100")).get(0).leftVolume, 1e-6);
        assertEquals(102, melody.getResourcePlaybacks(raw("e4_100")).get(0).priority);
        // The pause sample is played at volume 0.
        assertEquals(0f, melody.getResourcePlaybacks(R.raw.pause).get(0).leftVolume, 0);
        assertEquals(100, melody.getResourcePlaybacks(raw("e4_100")).size());
        for (String note : new String[]{"e3", "g3"}) {
            assertEquals(0.7f, harmony.getResourcePlaybacks(raw(note + "_100")).get(0).leftVolume, 1e-6);
            assertEquals(101, harmony.getResourcePlaybacks(raw(note + "_100")).get(0).priority);
        }
        for (String note : new String[]{"a3", "c4", "e4"}) {
            assertEquals(103, harmony.getResourcePlaybacks(raw(note + "_100")).get(0).priority);
        }
    }

    /**
     * getIdentifier returns 0 when no raw resource has that name.
     */
    int raw(String name) {
        return activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
    }

    @Test
    public void boxesMuteTheirPartAndSwingLengthensEveryOtherStep() throws Exception {
        start();
        // These three boxes turn off the melody, turn on the click and turn on swing.
        activity.findViewById(0x7f090053).performClick();
        activity.findViewById(0x7f090054).performClick();
        activity.findViewById(0x7f090055).performClick();
        playFirstPass(() -> played().size() > 8);
        // no melody; a click on each sounding melody note; steps of 333 and 166 ms
        assertEquals(Arrays.asList("hC3", "hE3", "hG3", "click", "click", "hA3", "hC4", "hE4"), played().subList(0, 8));
        // Swing splits a 500 ms pair of steps 2:1, so 333 ms and then 166 ms. Start 3 is cell 1's
        // click, start 4 is cell 2's click and start 5 is cell 3's chord.
        assertStep(333, at(4) - at(3));
        assertStep(166, at(5) - at(4));

        MainActivity.player.started.clear();
        // Turns the melody back on, turns harmony off, and turns the click and swing off again.
        activity.findViewById(0x7f090053).performClick();
        activity.findViewById(0x7f090052).performClick();
        activity.findViewById(0x7f090054).performClick();
        activity.findViewById(0x7f090055).performClick();
        playFirstPass(() -> played().size() > 2);
        assertEquals(Arrays.asList("mC4", "mE4", "mC4"), played().subList(0, 3));
        assertStep(250, at(1) - at(0));
        // After E4 there are three empty steps, 3 × 250 ms, before the next pass's C4.
        assertStep(750, at(2) - at(1));
    }

    @Test
    public void currentCellAndRulerFollowPlayback() throws Exception {
        start();
        play.performClick();
        // Runs past the first pass before stopping, so the queued marks reach the second pass.
        for (int i = 0; i < 2000 && played().size() <= PASS.size(); i++) Thread.sleep(1);
        play.performClick();
        // one marked cell after each step, into the second pass too
        for (int k = 0; k < 5; k++) {
            shadowOf(activity.rulerView).clearWasInvalidated();
            // Runs queued main-looper tasks one at a time, at most 100, until cell k % 4 is
            // marked; k = 4 wraps to cell 0 of the second pass.
            for (int i = 0; i < 100 && !marked(k % 4); i++) shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(shadowOf(activity.rulerView).wasInvalidated());
            // Exactly one cell is marked after each step.
            for (MelodyNoteView cell : MainActivity.noteRows) assertEquals(cell.index == k % 4, marked(cell.index));
        }
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    static boolean marked(int index) {
        View cell = MainActivity.noteRows.get(index);
        // A cell counts as marked when its background is a ColorDrawable with a colour other than
        // transparent.
        return cell.getBackground() instanceof ColorDrawable && ((ColorDrawable) cell.getBackground()).getColor() != Color.TRANSPARENT;
    }

    /** With the app's classes on Robolectric's clock every step lasts what it should: correction 0. */
    @Test
    @Config(instrumentedPackages = "com.minevan.melodyengineerlite")
    public void calibrationSavesTheCorrectionItFinds() throws Exception {
        start();
        // Starts calibration, which plays and so turns the button to STOP.
        shadowOf(activity).clickMenuItem(0x7f09004c);
        assertEquals("STOP", play.getText().toString());
        for (int i = 0; i < 1000 && !play.getText().toString().equals("PLAY"); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The correction is saved as a string in ms, and the calibrate flag is cleared.
        assertEquals("0", prefs.getString("timingcorrection2", null));
        assertFalse(prefs.getBoolean("calibrate", true));
        assertEquals("Calibration finished. Timing correction set to 0ms\nThe app is ready to start.", ShadowToast.getTextOfLatestToast());
    }

    /** On the real clock the 16 measured steps end before their (simulated) sleeps: a negative average fails. */
    @Test
    public void calibrationOutsideZeroTo79MsFailsAndSavesNothing() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(0x7f09004c);
        for (int i = 0; i < 1000 && !play.getText().toString().equals("PLAY"); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Calibration is unsuccessfull. Please try again.", ShadowToast.getTextOfLatestToast());
        // A failed calibration leaves no correction key and hides this view.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("timingcorrection2"));
        assertEquals(View.GONE, activity.findViewById(0x7f0900df).getVisibility());
    }

    @Test
    @Config(shadows = {ShadowMidiManager.class, ShadowMidiManager.Device.class, ShadowMidiManager.InputPort.class})
    public void midiOutSendsNotesAndChordsOnTheirChannels() throws Exception {
        // MIDI must be reported as a system feature, and ShadowMidiManager provides one device,
        // before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ShadowMidiManager.install();
        // Melody goes out on channel 3 and harmony on channel 4, with the app's own sounds muted.
        start("enablemidiout", "true", "muteapponmidiout", "true", "midioutmelodychannel", "3", "midioutharmonychannel", "4");
        Spinner devices = activity.findViewById(0x7f090088);
        assertEquals(View.VISIBLE, devices.getVisibility());
        assertEquals("Stand-in synth", devices.getSelectedItem());
        assertTrue(MainActivity.midiOutStarted);
        // The expected first pass is 51 bytes, so waiting for more than 51 makes sure it is
        // complete.
        playFirstPass(() -> ShadowMidiManager.sent.size() > 51);
        // Cell 1: melody off/on C4 on channel 3, chord C on channel 4; cell 2: E4; cell 3: Am
        // after C's note offs; the pass ends with note offs for E4 and Am.
        String firstPass = "82 00 00 92 3c 7f 93 30 7f 93 34 7f 93 37 7f 82 3c 00 92 40 7f "
                + "83 30 00 83 34 00 83 37 00 93 39 7f 93 3c 7f 93 40 7f 82 40 00 83 39 00 83 3c 00 83 40 00";
        StringBuilder sent = new StringBuilder();
        // Every byte becomes two hex digits and a space, so the expected string ends at a byte
        // boundary.
        for (byte b : ShadowMidiManager.sent.toByteArray()) sent.append(String.format("%02x ", b));
        assertEquals(firstPass, sent.substring(0, firstPass.length()));
        // With the app muted on MIDI out, no samples start.
        assertTrue(MainActivity.player.started.isEmpty());
    }
}
