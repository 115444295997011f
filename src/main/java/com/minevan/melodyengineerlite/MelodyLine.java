/*
 * Turns a pattern into Notes, then update walks the line twice: forward for beat weight, left
 * neighbour, pause flag and sounding note, backward for right neighbour and length. linkTo then
 * attaches harmony chords step by step.
 */
package com.minevan.melodyengineerlite;

import java.util.ArrayList;

/**
 * A melody as one Note per step, from a space separated pattern such as "C5 - * P".
 * barCount is the number of steps in a bar.
 */
public class MelodyLine {

    ArrayList<Note> notes = new ArrayList<Note>();
    int barCount;

    public MelodyLine(String pattern, int barCount) {
        this.barCount = barCount;
        for (String token : pattern.trim().split("\\s+")) notes.add(new Note(token));
        update();
    }

    /**
     * Sets each step's beat weight, neighbours (the nearest steps that are not "-"), pause flag,
     * sounding note and length from the names.
     */
    void update() {
        Note left = null;
        String source = "-";
        for (int i = 0; i < notes.size(); i++) {
            Note note = notes.get(i);
            // With barCount 16: step 0 is 8, step 8 is 4, steps 4 and 12 are 2, the rest 0; a
            // barCount below 4 makes barCount / 4 zero and the remainder throws.
            note.kind = i % barCount == 0 ? 8 : i % (barCount / 2) == 0 ? 4 : i % (barCount / 4) == 0 ? 2 : 0;
            note.leftNote = left;
            note.special = left != null && left.name.equals("P");
            if (note.midiNumber() > 0) source = note.name;
            note.sourceName = source;
            if (!note.name.equals("-")) left = note;
        }
        Note right = null;
        int units = 1;
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note note = notes.get(i);
            note.rightNote = right;
            note.units = units;
            // units counts back from the next non-"-" step: for "C5 - - D5", C5 gets 3, the two
            // "-" steps 2 and 1, and D5 gets 1.
            units = note.name.equals("-") ? units + 1 : 1;
            if (!note.name.equals("-")) right = note;
        }
    }

    /**
     * Gives each note the last chord of harmony at or before its step.
     */
    void linkTo(HarmonyLine harmony) {
        Chord last = null;
        for (int i = 0; i < notes.size() && i < harmony.chords.size(); i++) {
            // Symbol chords carry the last real chord forward; steps before any chord get null,
            // and steps past the shorter line are left as they were.
            if (!harmony.chords.get(i).quality.equals("-")) last = harmony.chords.get(i);
            notes.get(i).chord = last;
        }
    }
}
