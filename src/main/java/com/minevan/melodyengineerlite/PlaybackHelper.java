/*
 * Plays the rows of MainActivity.noteRows one bar at a time on a background task. For each bar it
 * sounds the melody note, the chord and a rhythm click, either through MainActivity.player or
 * through sound pools. It also mirrors the melody and the chord onto MIDI out as note-on and
 * note-off pairs. playSequence does the timing and sends String arrays through publishProgress,
 * and handleUpdate, reached through onProgressUpdate, applies them to the views, runs hunt steps
 * or reports calibration. Sounding ids, lit MIDI notes and calibration sums live in instance
 * fields shared across bars and passes, and a stop request is only seen at the start of a bar.
 */
package com.minevan.melodyengineerlite;

import async.PlaybackTask;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * stopRequested is never set back to false here, so after a stop any further playSequence call on
 * the same instance ends at its first row.
 */
class PlaybackHelper extends PlaybackTask {
    /**
     * The owning activity, used for views, the MIDI helper, chord and note conversion, and
     * preferences.
     */
    private MainActivity activity = null;

    /**
     * Set by requestStop and checked before each bar in playSequence. Once it is seen, the current
     * pass ends and no further passes run.
     */
    boolean stopRequested = false;
    /**
     * True from onPreExecute until requestStop or resetButton; nothing in this class reads it.
     */
    boolean busy = false;
    int sampleCount = 0;
    /**
     * Counts calibrated bars. onPreExecute resets it to 0 when calibration is on, and reaching 16
     * triggers the average.
     */
    int beatCount = 0;
    /**
     * Sum in ms of the per-bar overshoot over the first 16 calibrated bars; dividing it by 16
     * gives the correction.
     */
    int timingSum = 0;
    /**
     * Start of the current calibrated bar. It is reset only after each calibrated bar, so the
     * first measured bar counts from the construction of this object.
     */
    Long startTime = System.currentTimeMillis();
    Long endTime = System.currentTimeMillis();
    /**
     * Overshoot of the last calibrated bar: its measured length minus the sleep requested for it.
     */
    int lastOffset = 0;
    /**
     * Ids of the chord notes now sounding: sound ids given to the player in the newer path, and
     * pool stream ids in the old-sound path. The list is cleared whenever they are stopped.
     */
    ArrayList<Integer> activeSoundIds = new ArrayList<Integer>();
    /**
     * MIDI note last switched on for the melody, or 0 when none. The next melody note, or a "P",
     * sends its note-off.
     */
    int lastPedalId = 0;
    /**
     * MIDI notes currently on for the chord, switched off before the next chord is lit and at the
     * end of each pass.
     */
    List<Integer> noteIds = new ArrayList<Integer>();

    public PlaybackHelper(MainActivity a) {
        super(a);
        activity = a;
    }

    /**
     * Runs a full multi-pass sequence. Any exception escaping playSequence ends playback without a
     * message, and the result is always null.
     */
    @Override
    protected String doInBackground() {
        try {
            playSequence(true);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Only raises the flag. Sounds already started keep playing until playSequence's end-of-pass
     * cleanup, which runs after the bar in progress has finished its sleep.
     */
    @Override
    protected void requestStop() {
        stopRequested = true;
        busy = false;
    }

    /**
     * Clears busy and restores the play button's label from resources. It touches a view, so it
     * must run on the UI thread.
     */
    @Override
    protected void resetButton() {
        busy = false;
        Button btnPlay = (Button) activity.findViewById(R.id.play);
        btnPlay.setText(activity.resources.getString(R.string.button_play));
    }

    /**
     * Runs before the background work. When calibration is on, it restarts the bar count and tells
     * the user to wait.
     */
    @Override
    protected void onPreExecute() {
        busy = true;
        if (MainActivity.calibrate) {
            beatCount = 0;
            Toast.makeText(activity, "Calibration is running. Please wait...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every publishProgress call in this class builds a String array, which this cast relies on.
     * handleUpdate then dispatches the array by its first element.
     */
    @Override
    protected void onProgressUpdate(Object[] update) {
        String[] data = (String[]) update;
        handleUpdate(data);
    }

    /**
     * Lights the chord's notes on the MIDI harmony channel at velocity 127, after switching off
     * the notes lit for the previous chord. If the first converted note is 0 or less, nothing
     * changes and the previous chord stays lit. Any failure, such as an empty note array, is
     * swallowed.
     */
    void updateKeyLights(String chord) {
        try {
            int[] notesToLight = activity.chordToMidiNotes(chord);
            MidiHelper helper = activity.midiHelper;

            if (notesToLight[0] > 0) {
                for (int i = 0; i < noteIds.size(); i++) {
                    helper.noteOff(MainActivity.midiHarmonyChannel, noteIds.get(i), 0);
                }

                for (int i = 0; i < notesToLight.length; i++) {
                    helper.noteOn(MainActivity.midiHarmonyChannel, notesToLight[i], 127);
                }

                // Remembering the notes just switched on lets the next chord, and the end of a
                // pass, send the matching note-offs.
                noteIds.clear();
                for (int i = 0; i < notesToLight.length; i++) {
                    noteIds.add(notesToLight[i]);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The chord's root, third and fifth as harmony sample names, the notes that MIDI out sends for
     * it: "Am" gives A3 C4 E4.
     */
    List<String> chordNoteNames(String chord) {
        String[] names = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        List<String> noteNames = new ArrayList<String>();
        for (int midiNote : activity.chordToMidiNotes(chord)) {
            // Worked example: MIDI 57 gives names[57 % 12] = names[9] = "A" and octave 57 / 12 - 1
            // = 3, so "A3". MIDI 60 gives "C4".
            noteNames.add(names[midiNote % 12] + (midiNote / 12 - 1));
        }
        return noteNames;
    }

    /**
     * Mirrors the melody onto the MIDI melody channel. A note above 1 replaces the one lit before,
     * "P" only turns the lit one off, and any other id leaves it lit. Before any note, lastPedalId
     * is 0, so the first note-off is sent for note 0.
     */
    void updatePedalLight(String id) {
        try {
            int note = activity.noteToMidi(id);
            MidiHelper helper = activity.midiHelper;
            if (note > 1) {
                helper.noteOff(MainActivity.midiMelodyChannel, lastPedalId, 0);
                helper.noteOn(MainActivity.midiMelodyChannel, note, 127);
                lastPedalId = note;
            } else if (id.equals("P")) {
                helper.noteOff(MainActivity.midiMelodyChannel, lastPedalId, 0);
                lastPedalId = 0;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the pool stream id, or -1 in MIDI-only mode or on any failure, including an id
     * missing from melodySoundMap.
     */
    public int playSound(String id, int priority) {
        try {
            // The MIDI light is updated even when the app's own audio is muted, so MIDI out keeps
            // following the melody.
            if (MainActivity.midiOutStarted) {
                updatePedalLight(id);
            }
            // This reduces to midiOutStarted && muteAppOnMidiOut: in MIDI-only mode no local audio is played.
            if (MainActivity.midiOutStarted && (!MainActivity.midiOutStarted || MainActivity.muteAppOnMidiOut)) {
                return -1;
            }
            // "P" is played at volume 0 on both channels, so the caller still gets a stream id but
            // nothing is heard.
            if (id.equals("P")) {
                int note = MainActivity.melodySoundMap.get(id);
                int streamId = MainActivity.melodySoundPool.play(note, 0, 0, priority, 0, 1);
                return streamId;
            } else {
                int note = MainActivity.melodySoundMap.get(id);
                // Volume is the percentage times master. For example, melodyVolume 50 and
                // volumeScale 0.8 give 0.4 per channel. Loop 0 plays once at rate 1.
                int streamId = MainActivity.melodySoundPool.play(note, MainActivity.melodyVolume / 100F * MainActivity.volumeScale,
                        MainActivity.melodyVolume / 100F * MainActivity.volumeScale, priority, 0, 1);
                return streamId;
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Counterpart of playSound for the newer path. It starts the melody sample through
     * MainActivity.player and returns its melodySoundMap id rather than a stream id, and
     * playSequence later passes that id to player.stop. "P" and MIDI-only mode return -1, and a
     * missing map entry also gives -1 through the catch. A negative map value is returned without
     * starting anything.
     */
    public int playNote(String id, int priority) {
        try {
            if (MainActivity.midiOutStarted) {
                updatePedalLight(id);
            }
            if (MainActivity.midiOutStarted && (!MainActivity.midiOutStarted || MainActivity.muteAppOnMidiOut)) {
                return -1;
            }
            if (id.equals("P")) {
                return -1;
            } else {
                int note = MainActivity.melodySoundMap.get(id);
                if (note >= 0) {
                    MainActivity.player.start(note);
                }
                return note;

            }
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Plays noteRows in passes: newSequence gives 1000 passes in force-compose mode or 100
     * otherwise, and false gives one pass. Each bar marks its row and sets its length from tempo,
     * noteType and swing. It then triggers the melody, chord and rhythm, and sleeps the rest of
     * the bar less the timing corrections. A failure while reading a row or a setting skips that
     * bar rather than ending playback.
     */
    public void playSequence(boolean newSequence) {

        // Old-sound path only: the last melody stream taken from the pool, kept so the end of a
        // pass can stop it.
        int melodyPoolStream = 0;
        // Melody id now sounding: a player sound id in the newer path, or a pool stream id in the
        // old path. It is -1 after a "P".
        int streamId = 0;
        int rhythmPoolStream = 0;
        // Click id, kept across bars so that each new click stops the previous one.
        int rhythmStreamId = 0;
        boolean playOnRest = false;
        int loopCount;

        int priority = 100;

        if (newSequence) {
            if (MainActivity.forceComposeMode) {
                loopCount = 1000;
            } else {
                loopCount = 100;
            }
        } else {
            loopCount = 1;
        }

        // n counts passes. The loop can end early because a stop sets loopCount to 1.
        for (int n = 0; n < loopCount; n++) {
            // A hunt step fires at the start of every autoCycles-th pass except the first. A
            // autoCycles of zero throws ArithmeticException here, and doInBackground swallows
            // it, ending playback. The sleeps give the UI time to rebuild the bars before the next
            // pass reads them.
            if (n > 0 && n % MainActivity.autoCycles == 0) {
                // Hunt steps run only in force-compose mode, and the first flag that is set wins,
                // in the order surprise me, auto-compose, harmony. For example, autoCycles 4 fires
                // before passes 4, 8 and 12.
                if (MainActivity.forceComposeMode) {
                    if (MainActivity.huntSurpriseMe) {
                        SystemClock.sleep(1000);
                        publishProgress(new String[]{"melodyhuntsurpriseme", "", ""});
                        SystemClock.sleep(2000);
                    } else if (MainActivity.huntAutoCompose) {
                        SystemClock.sleep(1000);
                        publishProgress(new String[]{"melodyhuntautocompose", "", ""});
                        SystemClock.sleep(2000);
                    } else if (MainActivity.huntHarmony) {
                        SystemClock.sleep(1000);
                        publishProgress(new String[]{"melodyhuntharmony", "", ""});
                        SystemClock.sleep(2000);
                    }
                }
            }

            // noteRows.size() is read again for each bar, so a changed row list takes effect
            // within the same pass.
            for (int i = 0; i < MainActivity.noteRows.size(); i++) {
                if (stopRequested) {
                    // a stop ends the outer loop after this pass as well
                    loopCount = 1;
                    break;
                }

                // A failure while marking or publishing the row skips the whole bar, including its
                // sleep.
                try {
                    MainActivity.noteRows.get(i).playing = true;
                    // handleUpdate's default branch sets the two text views from the first two
                    // elements and moves the current-row marker to row i.
                    publishProgress(new String[]{"", "", String.valueOf(i)});

                } catch (Exception ex) {
                    continue;
                }

                // The time taken to trigger this bar's sounds is measured from here and subtracted
                // from its sleep.
                long threadStart = System.currentTimeMillis();
                String chordId = "";
                String melodyId = "";

                try {
                    melodyId = MainActivity.noteRows.get(i).note.trim();
                    chordId = MainActivity.noteRows.get(i).chord.trim();
                    playOnRest = MainActivity.noteRows.get(i).playOnRest;
                } catch (Exception ex) {
                }

                int sleepTime = 0;
                double dur = 0;

                try {

                    dur = 60.0 / MainActivity.tempo;

                    // Bar length in ms is a whole bar of four beats scaled by noteType. For
                    // example, tempo 120 gives dur 0.5 s, and noteType 4 gives 1000 * 0.5 = 500
                    // ms, while noteType 8 gives 250 ms.
                    sleepTime = (int) (4000 / MainActivity.noteType * dur);

                    // swing: alternate bars are lengthened and shortened
                    if (MainActivity.swing || MainActivity.reverseSwing) {
                        // With swing, a 500 ms bar becomes 666 ms on even rows and 333 ms on odd
                        // rows (integer arithmetic), so each pair keeps about its length. Reverse
                        // swing swaps which rows are long.
                        if (MainActivity.swing) {
                            if (i % 2 == 0) {
                                sleepTime = sleepTime * 4 / 3;
                            } else {
                                sleepTime = sleepTime * 2 / 3;
                            }
                        } else if (MainActivity.reverseSwing) {
                            if (i % 2 != 0) {
                                sleepTime = sleepTime * 4 / 3;
                            } else {
                                sleepTime = sleepTime * 2 / 3;
                            }
                        }
                    }

                } catch (Exception ex2) {
                    continue;
                }

                // The priority rises by one per bar and is capped at 1,000,000, so each later pool
                // sound is requested at a higher priority than earlier ones.
                priority++;
                if (priority >= 1000000) {
                    priority = 1000000;
                }

                try {
                    if (MainActivity.playMelodyEnabled) {
                        // "-" triggers nothing and leaves the previous melody note sounding. In
                        // the newer path, "P" stops the note and sets streamId to -1, and any
                        // other id stops it and starts the new note.
                        if (!melodyId.equals("-")) {
                            if (!MainActivity.useOldSound) {
                                if (melodyId.equals("P")) {
                                    if (streamId >= 0) {
                                        MainActivity.player.stop(streamId);
                                    }
                                    streamId = -1;
                                } else {
                                    if (streamId >= 0) {
                                        MainActivity.player.stop(streamId);
                                    }
                                    streamId = playNote(melodyId.trim(), priority + 10);
                                }
                            } else {
                                try {
                                    // Pool streams are stopped explicitly only below sdkMinimumCheck.
                                    // At or above it, the new sound starts without stopping the
                                    // old one.
                                    if (android.os.Build.VERSION.SDK_INT < MainActivity.sdkMinimumCheck) {
                                        MainActivity.melodySoundPool.stop(streamId);
                                    }
                                } catch (Exception ex8a) {
                                }
                                try {
                                    // playSound returns -1 on failure, and that -1 becomes the id
                                    // the next bar tries to stop.
                                    melodyPoolStream = playSound(melodyId.trim(), priority);
                                    streamId = melodyPoolStream;
                                } catch (Exception ex8b) {
                                }
                            }
                        }
                    }
                } catch (Exception ex3) {
                    continue;
                }

                try {
                    if (MainActivity.playHarmonyEnabled) {
                        // "-" holds the current chord, "P" silences it, and any other chord
                        // replaces it. Any "*" marks are stripped before the chord is converted.
                        if (!chordId.equals("-")) {
                            if (!chordId.equals("P")) {
                                if (!MainActivity.useOldSound) {
                                    try {
                                        // The newer path stops each held chord id that is 0 or
                                        // more, then forgets them all.
                                        for (int q = 0; q < activeSoundIds.size(); q++) {
                                            if (activeSoundIds.get(q) >= 0) {
                                                MainActivity.player.stop(activeSoundIds.get(q));
                                            }
                                        }
                                        activeSoundIds.clear();
                                    } catch (Exception ex4a) {
                                    }
                                } else {
                                    try {
                                        for (int p = 0; p < activeSoundIds.size(); p++) {
                                            // The SDK check sits inside the loop, so at or above
                                            // sdkMinimumCheck no chord stream is stopped here, yet
                                            // the list is still cleared below.
                                            if (android.os.Build.VERSION.SDK_INT < MainActivity.sdkMinimumCheck) {
                                                MainActivity.harmonySoundPool.stop(activeSoundIds.get(p));
                                            }
                                        }
                                    } catch (Exception ex4b) {
                                    }
                                    activeSoundIds.clear();
                                }
                                try {
                                    // chosen holds names such as "A3", which are used directly as
                                    // keys into harmonySoundMap.
                                    List<String> chosen = chordNoteNames(chordId.replace("*", ""));
                                    if (MainActivity.midiOutStarted) {
                                        updateKeyLights(chordId.replace("*", ""));
                                    }
                                    for (Iterator<String> it = chosen.iterator(); it.hasNext(); ) {
                                        String noteName = it.next();

                                        try {
                                            // In MIDI-only mode every chord note is skipped, so
                                            // nothing is added to activeSoundIds.
                                            if (MainActivity.midiOutStarted && (!MainActivity.midiOutStarted || MainActivity.muteAppOnMidiOut)) {
                                                continue;
                                            }
                                            int sampleSoundId = -1;
                                            if (!MainActivity.useOldSound) {
                                                // A missing name throws on unboxing, and the inner
                                                // catch skips only that note.
                                                int note = MainActivity.harmonySoundMap.get(noteName);
                                                if (note >= 0) {
                                                    MainActivity.player.start(note);
                                                    sampleSoundId = note;
                                                }
                                            } else {
                                                int note = MainActivity.harmonySoundMap.get(noteName);
                                                sampleSoundId = MainActivity.harmonySoundPool.play(note, MainActivity.harmonyVolume / 100F * MainActivity.volumeScale,
                                                        MainActivity.harmonyVolume / 100F * MainActivity.volumeScale, priority, 0, 1);
                                            }

                                            // A negative map value in the newer path leaves
                                            // sampleSoundId at -1, so it is not stored.
                                            if (sampleSoundId != -1) {
                                                activeSoundIds.add(sampleSoundId);
                                            }
                                        } catch (Exception ex4cb) {
                                        }
                                    }

                                    // Plays a zero-volume C3 for three-note chords at or above
                                    // sdkMinimumCheck. If harmonySoundMap has no "C3" entry, unboxing
                                    // throws and the catch below absorbs it.
                                    if (android.os.Build.VERSION.SDK_INT >= MainActivity.sdkMinimumCheck) {
                                        if (chosen.size() == 3) {
                                            int note = MainActivity.harmonySoundMap.get("C3");
                                            MainActivity.harmonySoundPool.play(note, 0, 0, priority, 0, 1);
                                        }
                                    }
                                } catch (Exception ex4ca) {
                                }
                            } else {
                                try {
                                    // A "P" chord silences the held chord without starting
                                    // anything, and leaves the lit MIDI keys as they are.
                                    if (!MainActivity.useOldSound) {
                                        for (int q = 0; q < activeSoundIds.size(); q++) {
                                            if (activeSoundIds.get(q) >= 0) {
                                                MainActivity.player.stop(activeSoundIds.get(q));
                                            }
                                        }
                                        activeSoundIds.clear();
                                    } else {
                                        for (int p = 0; p < activeSoundIds.size(); p++) {
                                            // Unlike a chord change, this stop is not limited by
                                            // sdkMinimumCheck.
                                            MainActivity.harmonySoundPool.stop(activeSoundIds.get(p));
                                        }
                                        activeSoundIds.clear();
                                    }
                                } catch (Exception ex4aa) {
                                }
                            }
                        }
                    }
                } catch (Exception ex5) {
                    continue;
                }

                if (MainActivity.playRhythmEnabled) {
                    try {
                        // && binds tighter than ||, so bass plays on any sounding melody note, or
                        // on any bar marked playOnRest. The local copy is not reset per bar, so if reading
                        // the bar fails the previous bar's value is used.
                        if (!melodyId.equals("-") && !melodyId.equals("P") || playOnRest) {
                            // getPedalSoundId both starts the click and returns its sound id,
                            // which the next click uses to stop this one.
                            if (!MainActivity.useOldSound) {
                                if (rhythmStreamId >= 0) {
                                    MainActivity.player.stop(rhythmStreamId);
                                }
                                rhythmStreamId = getPedalSoundId(MainActivity.clickSoundName);
                            } else {
                                try {
                                    if (android.os.Build.VERSION.SDK_INT < MainActivity.sdkMinimumCheck) {
                                        MainActivity.rhythmSoundPool.stop(rhythmStreamId);
                                    }
                                } catch (Exception ex6a) {
                                }
                                try {
                                    // playPedalSound returns -1 on failure, and -1 is then what
                                    // the next click tries to stop.
                                    rhythmPoolStream = playPedalSound(MainActivity.clickSoundName, priority);
                                    rhythmStreamId = rhythmPoolStream;
                                } catch (Exception ex6b) {
                                }
                            }
                        }
                    } catch (Exception ex6) {
                        continue;
                    }
                }

                try {
                    // Example: a 500 ms bar whose sounds took 12 ms to start is left with 488 ms
                    // before the corrections.
                    int threadDuration = (int) (System.currentTimeMillis() - threadStart);
                    sleepTime = sleepTime - threadDuration;
                } catch (Exception ex7) {
                    continue;
                }

                try {
                    // timingCorrection is taken from every bar, and timingCorrectionCycle only
                    // from the last row, once per pass. With corrections 20 and 5, the 488 ms bar
                    // sleeps 468 ms, or 463 ms on the last row.
                    sleepTime = sleepTime - MainActivity.timingCorrection;
                    if (i == MainActivity.noteRows.size() - 1) {
                        sleepTime = sleepTime - MainActivity.timingCorrectionCycle;
                    }
                    SystemClock.sleep(sleepTime);
                } catch (Exception ex8) {
                }

                try {
                    // playing is cleared only for bars that reach this point; a bar skipped by an
                    // earlier continue keeps playing set to true.
                    MainActivity.noteRows.get(i).playing = false;
                    if (MainActivity.calibrate) {
                        // calibration averages the overshoot of the first 16 bars
                        beatCount++;
                        endTime = System.currentTimeMillis();
                        // The offset is the measured time minus the sleep that was requested.
                        // Example: 16 offsets summing to 320 ms give a correction of 20 ms.
                        lastOffset = (int) (endTime - startTime) - sleepTime;
                        if (beatCount <= 16) {
                            timingSum = timingSum + lastOffset;
                        } else {
                            MainActivity.calibrate = false;
                        }
                        if (beatCount == 16) {
                            int timingCorrection = timingSum / 16;
                            // An average below 0 ms, or of 80 ms or more, is rejected: the stored
                            // correction keeps its value, and the UI is told through
                            // "calibrateno".
                            if (timingCorrection < 0 || timingCorrection >= 80) {
                                MainActivity.calibrate = false;
                                publishProgress(new String[]{"calibrateno", String.valueOf(timingCorrection)});
                            } else {
                                MainActivity.timingCorrection = timingCorrection;
                                MainActivity.calibrate = false;
                                // The correction is saved as a string under "timingcorrection2".
                                // commit writes it synchronously on this worker thread.
                                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString("timingcorrection2", String.valueOf(timingCorrection));
                                editor.putBoolean("calibrate", false);
                                editor.commit();
                                publishProgress(new String[]{"calibrate", String.valueOf(timingCorrection)});
                            }
                        }
                        // The next bar's measurement starts after this bookkeeping, so the time
                        // spent here is not counted in it.
                        startTime = System.currentTimeMillis();
                    }
                } catch (Exception ex9a) {
                }
            }

            // After each pass, including one ended by a stop, the last recorded melody, chord and
            // click ids are stopped.
            if (!MainActivity.useOldSound) {
                if (streamId >= 0) {
                    try {
                        MainActivity.player.stop(streamId);
                        streamId = -1;
                    } catch (Exception ex1a) {
                    }
                } else {
                    streamId = -1;
                }
                try {
                    for (int h = 0; h < activeSoundIds.size(); h++) {
                        if (activeSoundIds.get(h) >= 0) {
                            MainActivity.player.stop(activeSoundIds.get(h));
                        }
                    }
                    activeSoundIds.clear();
                } catch (Exception ex3a) {
                }
                try {
                    if (rhythmStreamId >= 0) {
                        MainActivity.player.stop(rhythmStreamId);
                    }
                } catch (Exception ex1b) {
                }
            } else {
                try {
                    // The last melody and bass stream ids from this pass and the chord streams
                    // are stopped here.
                    MainActivity.melodySoundPool.stop(melodyPoolStream);
                    for (int h = 0; h < activeSoundIds.size(); h++) {
                        MainActivity.harmonySoundPool.stop(activeSoundIds.get(h));
                    }
                    activeSoundIds.clear();
                    MainActivity.rhythmSoundPool.stop(rhythmPoolStream);
                } catch (Exception ex0) {
                }
            }

            try {
                // Sends note-offs for the lit melody note and the chord notes. noteIds and
                // lastPedalId are not cleared here.
                if (MainActivity.midiOutStarted) {
                    MidiHelper helper = activity.midiHelper;
                    helper.noteOff(MainActivity.midiMelodyChannel, lastPedalId, 0);
                    for (int i = 0; i < noteIds.size(); i++) {
                        helper.noteOff(MainActivity.midiHarmonyChannel, noteIds.get(i), 0);
                    }
                }
            } catch (Exception exm) {
            }
        }
    }

    /**
     * Click player for the old-sound path. It plays the soundMap entry on rhythmSoundPool at
     * volumeScale on both channels, once at rate 1, and returns the stream id. "P" plays at zero
     * volume, and a missing entry or any failure gives -1.
     */
    public int playPedalSound(String id, int priority) {
        try {
            if (id.equals("P")) {
                int note = MainActivity.soundMap.get(id);
                int streamId = MainActivity.rhythmSoundPool.play(note, 0, 0, priority, 0, 1);
                return streamId;
            } else {
                int note = MainActivity.soundMap.get(id);
                int streamId = MainActivity.rhythmSoundPool.play(note, MainActivity.volumeScale,
                        MainActivity.volumeScale, priority, 0, 1);
                return streamId;
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Click player for the newer path. It starts the soundMap sample through MainActivity.player
     * and returns its sound id so the caller can stop it later. For "P", the id is returned
     * without starting anything, and a missing entry gives -1.
     */
    public int getPedalSoundId(String id) {
        try {
            if (id.equals("P")) {
                int note = MainActivity.soundMap.get(id);
                return note;
            } else {
                int note = MainActivity.soundMap.get(id);
                if (note >= 0) {
                    MainActivity.player.start(note);
                }
                return note;
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Dispatches on values[0]. The hunt keywords call back into the activity, "calibrate" and
     * "calibrateno" show the stored correction and a toast, and anything else is a row-progress
     * update whose third element is the row index.
     */
    protected void handleUpdate(String... values) {
        if (values[0].equals("melodyhuntsurpriseme")) {
            try {
                activity.confirmClearHarmony(false);
            } catch (Exception ex0) {
            }
        } else if (values[0].equals("melodyhuntautocompose")) {
            try {
                activity.confirmGenerate(false);
            } catch (Exception ex1) {
            }
        } else if (values[0].equals("melodyhuntharmony")) {
            // no UI update for the harmony hunt step
        } else if (values[0].equals("calibrate")) {
            try {
                TextView infoText = (TextView) activity.findViewById(R.id.tvCalibrate);
                // The label shows the correction now held in MainActivity, which after a
                // successful run equals values[1]. A value of 0 or less hides the label.
                if (MainActivity.timingCorrection > 0) {
                    infoText.setVisibility(android.view.View.VISIBLE);
                    infoText.setText("Timing correction: " + MainActivity.timingCorrection + "ms");
                } else {
                    infoText.setVisibility(android.view.View.GONE);
                }
                activity.PlaySound(null);
                Toast.makeText(activity, "Calibration finished. Timing correction set to " + values[1] + "ms\nThe app is ready to start.", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }

        } else if (values[0].equals("calibrateno")) {
            try {
                TextView infoText = (TextView) activity.findViewById(R.id.tvCalibrate);
                if (MainActivity.timingCorrection > 0) {
                    infoText.setVisibility(android.view.View.VISIBLE);
                    infoText.setText("Timing correction: " + MainActivity.timingCorrection + "ms");
                } else {
                    infoText.setVisibility(android.view.View.GONE);
                }
                activity.PlaySound(null);
                Toast.makeText(activity, "Calibration is unsuccessfull. Please try again.", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }

        } else {
            try {
                // The ruler view is redrawn on every row step.
                activity.rulerView.invalidate();
            } catch (Exception ex) {
            }
            try {
                TextView textView = (TextView) activity.findViewById(R.id.TextViewMelody);
                textView.setText(values[0]);
                TextView textView2 = (TextView) activity.findViewById(R.id.TextViewChord);
                textView2.setText(values[1]);
                try {
                    // Marking the current row may fail on its own; the previous row's mark is
                    // still cleared below.
                    MainActivity.noteRows.get(Integer.valueOf(values[2])).markCurrent();
                } catch (Exception ex0) {
                }
                // The previous row wraps around: with 8 rows and index 0, (0 + 8 - 1) % 8 = 7, the
                // last row.
                MainActivity.noteRows.get((Integer.valueOf(values[2]) + MainActivity.noteRows.size() - 1) % MainActivity.noteRows.size()).clearMark();
                if (Integer.valueOf(values[2]) == 0) {
                    MainActivity.noteRows.get(MainActivity.noteRows.size() - 1).clearMark();
                }
            } catch (Exception ex) {
            }
        }
    }
}
