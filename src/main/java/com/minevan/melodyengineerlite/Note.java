/*
 * Parses a step name into pitch and octave and answers pitch questions on it: MIDI number,
 * semitone distance, range checks, scale neighbours and scale distance. Symbols parse to a pitch
 * not in PITCHES, so midiNumber gives 0 and the checks treat them as neutral. The line fields are
 * filled by MelodyLine, and Scale builds its notes from these names.
 */
package com.minevan.melodyengineerlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One melody step: a note name such as "C4" or "F#5" (C4 is MIDI 60), or a symbol: "-" nothing
 * new (the last note rings on), "*" a step to write, "P" a pause. MelodyLine.update and linkTo
 * fill in the step's place in its line.
 */
public class Note {

    static final List<String> PITCHES = Arrays.asList("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B");

    public String name;
    int octave;
    String pitchName;
    /**
     * Name of the note sounding at this step: its own, or the last note before it in the line.
     */
    String sourceName;
    /**
     * Beat weight of the step: 8 on a bar start, 4 on a half bar, 2 on a quarter bar, else 0.
     */
    int kind;
    /**
     * Steps the note lasts: its own plus the "-" steps after it.
     */
    int units = 1;
    /**
     * True when the note follows a pause.
     */
    boolean special;
    Note leftNote;
    Note rightNote;
    /**
     * The last chord at or before this step, or null.
     */
    Chord chord;
    ArrayList<Chord> chordHints = new ArrayList<Chord>();
    ArrayList<Note> candidates = new ArrayList<Note>();
    int valueH;
    int valueI;
    int valueJ;

    public Note(String name) {
        setName(name);
    }

    /**
     * The C of the given octave.
     */
    public Note(int octave) {
        this("C" + octave);
    }

    void setName(String name) {
        this.name = name;
        pitchName = name;
        octave = 0;
        try {
            // Only a single trailing digit is read as the octave: "F#5" gives "F#" and 5. An empty
            // or null name throws inside the try, which is swallowed, leaving octave 0 and
            // midiNumber 0.
            if (Character.isDigit(name.charAt(name.length() - 1))) {
                pitchName = name.substring(0, name.length() - 1);
                octave = name.charAt(name.length() - 1) - '0';
            }
        } catch (Exception e) {}
    }

    /**
     * MIDI number, 0 for a symbol.
     */
    int midiNumber() {
        int pitch = PITCHES.indexOf(pitchName);
        // Example: C4 is (4 + 1) * 12 + 0 = 60, A4 is 69.
        return pitch < 0 ? 0 : (octave + 1) * 12 + pitch;
    }

    /**
     * Semitones from this note up to other; 1000 when either side is a symbol or missing.
     */
    int distanceTo(Note other) {
        if (other == null || midiNumber() == 0 || other.midiNumber() == 0) return 1000;
        return other.midiNumber() - midiNumber();
    }

    /**
     * True when the note lies between left and right, or either side is a symbol.
     */
    boolean fitsLimits(Note left, Note right) {
        // A distance over 100 is read as the 1000 marker, so a missing or symbol bound passes. E4
        // between G4 and C4 passes, whichever order the bounds come in.
        if (distanceTo(left) > 100 || distanceTo(right) > 100) return true;
        return midiNumber() >= Math.min(left.midiNumber(), right.midiNumber()) && midiNumber() <= Math.max(left.midiNumber(), right.midiNumber());
    }

    /**
     * The scale note steps scale notes away (a note off the scale counts from the scale notes
     * round it); its name is null past the scale's range.
     */
    Note neighbor(Scale scale, int steps) {
        int i = 0;
        while (i < scale.notes.size() && scale.notes.get(i).midiNumber() < midiNumber()) i++;
        boolean onScale = i < scale.notes.size() && scale.notes.get(i).midiNumber() == midiNumber();
        // Off the scale, i already points one above the note, so an upward move takes one step
        // less. Example in C Major: C#4 with steps 1 gives D4 and with -1 gives C4; E4 with 2
        // gives G4.
        int target = i + steps - (steps > 0 && !onScale ? 1 : 0);
        return new Note(target >= 0 && target < scale.notes.size() ? scale.notes.get(target).name : null);
    }

    /**
     * Scale steps from this note's pitch up to other's, within one octave.
     */
    int distance(Scale scale, Note other) {
        int size = scale.intervals.size();
        // Example in C Major: from E (index 2) to C (index 0) is (0 - 2 + 7) % 7 = 5 steps.
        return (scale.intervals.indexOf(other.intervalFrom(scale.rootNote)) - scale.intervals.indexOf(intervalFrom(scale.rootNote)) + size) % size;
    }

    Note offsetBy(int semitones) {
        int midi = midiNumber() + semitones;
        // Example: C4 offset by 3 is MIDI 63, "D#4".
        return new Note(PITCHES.get(midi % 12) + (midi / 12 - 1));
    }

    /**
     * Semitones from the pitch named pitch up to this note's pitch, 0 to 11.
     */
    int intervalFrom(String pitch) {
        // Example: E from C is (4 - 0 + 12) % 12 = 4; C from E is 8.
        return (PITCHES.indexOf(pitchName) - PITCHES.indexOf(pitch) + 12) % 12;
    }
}
