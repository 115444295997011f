/*
 * Builds one Chord per pattern token, then update rebuilds pattern and fills symbol steps with the
 * preceding chord's root; linkTo copies the chords onto a MelodyLine's notes as hints.
 */
package com.minevan.melodyengineerlite;

import java.util.ArrayList;

/**
 * A harmony as one Chord per step, from a space separated pattern such as "C - * -".
 */
public class HarmonyLine {

    ArrayList<Chord> chords = new ArrayList<Chord>();
    String pattern;

    public HarmonyLine(String pattern, int barCount) {
        for (String token : pattern.trim().split("\\s+")) chords.add(new Chord(token));
        update();
    }

    /**
     * Rewrites pattern from the chord names and gives each symbol step the root of the last
     * chord before it.
     */
    void update() {
        pattern = "";
        Note last = null;
        for (Chord chord : chords) {
            pattern += chord.chordName + " ";
            // The symbol step shares that same Note object, and symbols before the first chord
            // keep a null root; "C - * -" gives both symbols C4 and pattern "C - * - " with a
            // trailing space.
            if (!chord.quality.equals("-")) last = chord.root;
            else chord.root = last;
        }
    }

    /**
     * Gives each note of melody the chord written at its own step as its hint.
     */
    void linkTo(MelodyLine melody) {
        for (int i = 0; i < melody.notes.size() && i < chords.size(); i++) {
            melody.notes.get(i).chordHints.clear();
            melody.notes.get(i).chordHints.add(chords.get(i));
        }
    }
}
