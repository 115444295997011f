/*
 * Parses a chord name into a root note in octave 4 and a quality, and spells the chord's tones
 * from them; names whose root is no pitch get quality "-" and a null root.
 */
package com.minevan.melodyengineerlite;

import java.util.ArrayList;
import java.util.Random;

/**
 * A chord name such as "C", "Am" or "Bdim", or a symbol ("-", "*", "P") whose quality is "-".
 */
public class Chord {

    String chordName;
    String rootName;
    /**
     * The root in octave 4. In a HarmonyLine a symbol step holds the root of the last chord
     * before it.
     */
    Note root;
    String quality;
    /**
     * Set when the name was written after the chord was made.
     */
    boolean overridden;
    String overrideName;

    public Chord(String chordName) {
        setChordName(chordName);
        // setChordName marks the chord as overridden, so the constructor clears the flag after
        // calling it.
        overridden = false;
    }

    void setChordName(String chordName) {
        this.chordName = chordName;
        rootName = chordName.replace("dim", "").replace("m", "");
        root = new Note(rootName + "4");
        // Example: "Am" strips to "A", root A4 is MIDI 69, quality MINOR, so thirdTone is C (MIDI
        // 72) and fifthTone E (76); "P" becomes "P4", MIDI 0, so "-".
        quality = root.midiNumber() == 0 ? "-" : chordName.endsWith("dim") ? "DIMINISHED" : chordName.endsWith("m") ? "MINOR" : "MAJOR";
        if (quality.equals("-")) root = null;
        overridden = true;
        overrideName = chordName;
    }

    /**
     * A chord named by a random entry of names.
     */
    Chord pickFrom(ArrayList<String> names) {
        return new Chord(names.get(new Random().nextInt(names.size())));
    }

    String rootTone() {
        return root == null ? null : root.pitchName;
    }

    String thirdTone() {
        return root == null ? null : root.offsetBy(quality.equals("MAJOR") ? 4 : 3).pitchName;
    }

    String fifthTone() {
        return root == null ? null : root.offsetBy(quality.equals("DIMINISHED") ? 6 : 7).pitchName;
    }
}
