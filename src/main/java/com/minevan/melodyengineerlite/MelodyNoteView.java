/*
 * One editable step of the grid: the cell keeps its note and chord as strings, mirrors them in two
 * spinners and reports user picks to MainActivity.collectMelodyState. refresh rebuilds both
 * spinner lists from the current scale. The write methods take a value from a MelodyGenerator,
 * store it, refresh, then collect. The lock box only sets locked.
 */
package com.minevan.melodyengineerlite;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * One grid cell: a note spinner, a chord spinner and a lock box, stacked. The spinners always
 * hold the cell's note and chord, so a note outside the scale is kept and shown.
 */
public class MelodyNoteView extends LinearLayout {

    /**
     * Step number passed to the generator when this cell is written.
     */
    public int index;
    public String note = "-";
    public String chord = "-";
    public String activeChord = "-";
    public boolean locked, harmonyOn, generated, playing, playOnRest;
    public int noteValue, melodyLength, harmonyLength, passOrder;
    // The composer copies these in; nothing reads them.
    int valueH, valueI, valueJ;
    public Spinner noteSpinner, chordSpinner;
    public CheckBox lockCheckBox;

    /**
     * Read by refresh; setScale sets both before refreshing.
     */
    String scaleRoot = "C", scaleType = "Major";

    public MelodyNoteView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The cells of a row share its width evenly.
        setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        noteSpinner = new Spinner(context);
        chordSpinner = new Spinner(context);
        lockCheckBox = new CheckBox(context);
        addView(noteSpinner);
        addView(chordSpinner);
        addView(lockCheckBox);
        noteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String picked = parent.getItemAtPosition(position).toString();
                // refresh resets the adapter and selection, which fires this listener too;
                // comparing with the stored note keeps such echoes from calling
                // collectMelodyState.
                boolean changed = !picked.equals(note);
                note = picked;
                updateNoteValue();
                // A pick rebuilds the melody and harmony texts that Save and Send write.
                if (changed) MainActivity.collectMelodyState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        chordSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String picked = parent.getItemAtPosition(position).toString();
                // Same echo check as the note spinner; a chord pick leaves noteValue as it is.
                boolean changed = !picked.equals(chord);
                chord = picked;
                if (changed) MainActivity.collectMelodyState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        lockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The box only records locked here; nothing in this class reads it.
                locked = checked;
            }
        });
        // Called last so both spinners exist when refresh fills them.
        setScale(MainActivity.selectedScale);
    }

    /**
     * "D-Dorian": the root is before the first '-', the type after it.
     */
    public void setScale(String scaleName) {
        // A name without '-' makes indexOf return -1 and substring throw; "C#-Major" gives "C#"
        // and "Major".
        scaleRoot = scaleName.substring(0, scaleName.indexOf('-'));
        scaleType = scaleName.substring(scaleName.indexOf('-') + 1);
        refresh();
    }

    /**
     * Fills both spinners ("-" and "P" first) and selects the cell's note and chord. Chords are
     * every root with the three qualities the composer names: "C", "Cm", "Cdim".
     */
    public void refresh() {
        ArrayList<String> notes = new ArrayList<>();
        notes.add("-");
        notes.add("P");
        // Scale notes run ascending from C2 to B6, so a seven-note scale gives 2 symbols plus 35
        // notes, 37 items.
        for (Note n : new Scale(scaleType, scaleRoot).notes) {
            notes.add(n.name);
        }
        ArrayList<String> chords = new ArrayList<>();
        chords.add("-");
        chords.add("P");
        // 12 roots times 3 qualities, plus "-" and "P", make 38 chord items.
        for (String root : new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"}) {
            chords.add(root);
            chords.add(root + "m");
            chords.add(root + "dim");
        }
        show(noteSpinner, notes, note);
        show(chordSpinner, chords, chord);
    }

    // A value the list lacks is added to it, so the spinner shows it and the cell keeps it.
    private void show(Spinner spinner, ArrayList<String> items, String value) {
        // Example: C#4 in C Major is appended after B6, and indexOf then selects it.
        if (!items.contains(value)) {
            items.add(value);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(items.indexOf(value));
    }

    /**
     * The note's MIDI number (C4 = 60, as noteToMidi); "-" and "P" give 0.
     */
    public void updateNoteValue() {
        // Symbols give 0, which RulerView's noteValue > 1 test treats as a rest.
        noteValue = ((MainActivity) getContext()).noteToMidi(note);
    }

    // Each write rebuilds the melody and harmony texts, so they match the cells.
    public void writeNote(MelodyGenerator g) {
        // The field is set before refresh, so the selection refresh makes matches it and the
        // spinner listener sees no change.
        note = g.generateNoteName(index);
        updateNoteValue();
        refresh();
        MainActivity.collectMelodyState();
    }

    // A new chord for this cell.
    public void writeMelody(MelodyGenerator g) {
        // Only the chord's name is kept, not the Chord object.
        chord = g.generateChord(index).chordName;
        refresh();
        MainActivity.collectMelodyState();
    }

    // Another chord than the one the cell holds.
    public void writeHarmony(MelodyGenerator g) {
        chord = g.pickChordName(index);
        refresh();
        MainActivity.collectMelodyState();
    }

    public void markCurrent() {
        // Undone by clearMark, which reset also calls.
        setBackgroundColor(Color.rgb(255, 200, 80));
    }

    public void clearMark() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    // Before a new playback: no cell is playing or marked.
    public void reset() {
        playing = false;
        clearMark();
    }
}
