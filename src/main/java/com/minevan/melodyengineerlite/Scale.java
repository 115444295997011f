/*
 * Looks up the scale's steps by name, turns the hex digits into semitone intervals, then keeps
 * every MIDI note from 36 to 95 whose pitch lies at one of those intervals above the root.
 * Note.neighbor walks notes in order and Note.distance indexes intervals, so both lists stay in
 * ascending order.
 */
package com.minevan.melodyengineerlite;

import java.util.ArrayList;

/**
 * A scale on a root pitch: its semitone steps above the root, and its notes over the sounding
 * range C2..B6, ascending. Unknown scale names get the Major steps.
 */
public class Scale {

    /**
     * Scale name, then its steps above the root as hex digits.
     */
    static final String[] STEPS = {
            "Major", "024579B", "Major Pentatonic", "02479", "Minor", "023578A", "Minor Pentatonic", "0357A",
            "Melodic Minor", "0235789AB", "Melodic Minor Asc", "023579B", "Blues", "03567A", "Gypsy", "023678A",
            "Chromatic", "0123456789AB", "Dorian", "023579A", "Phrygian", "013578A", "Lydian", "024679B",
            "Mixolydian", "024579A", "Locrian", "013568A", "Harmonics", "034579", "Persian", "014568B",
            "Neapolitan Minor", "013578B", "Neapolitan Major", "013579B", "Istrian", "013467", "Iwato", "0156A",
            "Insen", "0157A", "In", "01578", "Hirajoshi", "02378", "Hungarian minor", "023678B",
            "Flamenco", "0134578A", "Algerian", "0235678B", "Enigmatic", "01468AB", "Half diminished", "023568A",
            "Tritone", "01467A", "Prometheus", "02469A", "Ukrainian Dorian", "023679A", "MajorJ", "0234579AB",
            "MinorJ", "02356789A", "Pelog", "013678A", "Pelog bem", "01378", "Pelog barang", "02679",
            "Slendro", "02579", "Acoustic", "024679A", "Aeolian", "023578A", "Yo", "02579",
            "Bebop Major", "0245789B", "Bebop Dominant", "024579AB"};

    public String scaleName;
    public String rootNote;
    public ArrayList<Note> notes = new ArrayList<Note>();
    ArrayList<Integer> intervals = new ArrayList<Integer>();

    public Scale(String scaleName, String rootKey) {
        this.scaleName = scaleName;
        this.rootNote = rootKey;
        // Major steps are the default when no name matches; matching is exact and case sensitive.
        String steps = STEPS[1];
        for (int i = 0; i < STEPS.length; i += 2) {
            if (STEPS[i].equals(scaleName)) steps = STEPS[i + 1];
        }
        // Example: "024579B" gives 0, 2, 4, 5, 7, 9 and 11.
        for (char step : steps.toCharArray()) intervals.add(Character.digit(step, 16));
        // 36 is C2 and 95 is B6.
        for (int midi = 36; midi < 96; midi++) {
            Note note = new Note(Note.PITCHES.get(midi % 12) + (midi / 12 - 1));
            // Example: root D with Dorian steps keeps D, E, F, G, A, B and C in each octave.
            if (intervals.contains(note.intervalFrom(rootKey))) notes.add(note);
        }
    }
}
