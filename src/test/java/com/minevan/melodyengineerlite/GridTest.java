/*
 * Tests the note grid that MainActivity builds from preferences. The checks cover the default 16
 * cells and their spinner contents, the cell fields that spinner and lock listeners set, and what
 * is saved afterwards. They also cover the buttons that lock, unlock or clear every cell after a
 * dialog, the rebuild of rows when the activity resumes, the localized generate question, and the
 * pixel widths of the cells. The helpers start an activity, pick a spinner item by adapter
 * position, and click a button and answer its dialog. Cells are read through the static
 * MainActivity.noteRows, so they always belong to the activity built last.
 */
package com.minevan.melodyengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The note grid as MainActivity builds it: cells, their spinners and lock boxes, and the buttons
 * that act on all cells.
 */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

    /**
     * The cells' contents on a fresh start, indexed by cell.index, with 16 entries each.
     */
    static final String[] MELODY = "G5 A5 C5 - - C5 - C5 G5 E5 - - E4 B4 B4 -".split(" ");
    static final String[] HARMONY = "C - F - C - F - C - - - Am - G -".split(" ");

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void pick(Spinner spinner, String item) {
        // The item must be in the adapter, since its position is found by equality.
        spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(item));
        ShadowLooper.idleMainLooper();
    }

    static List<String> items(Spinner spinner) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) list.add(spinner.getItemAtPosition(i).toString());
        return list;
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants; the dialog must be the one the click
     * opened.
     */
    static void answer(MainActivity activity, int button, int which) {
        activity.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void defaultCellsShowTheirNotesAndChords() {
        start();
        assertEquals(16, MainActivity.noteRows.size());
        for (MelodyNoteView cell : MainActivity.noteRows) {
            assertEquals(MELODY[cell.index], cell.noteSpinner.getSelectedItem());
            assertEquals(HARMONY[cell.index], cell.chordSpinner.getSelectedItem());
            assertFalse(cell.locked);
        }
        List<String> notes = items(MainActivity.noteRows.get(0).noteSpinner);
        // Every note list starts with the rest and the pause, then the scale notes from C2 upward.
        assertEquals(Arrays.asList("-", "P", "C2", "D2"), notes.subList(0, 4));
        assertFalse(notes.contains("C#4"));
        assertTrue(items(MainActivity.noteRows.get(0).chordSpinner).containsAll(Arrays.asList("-", "P", "Am", "Bdim", "G")));
    }

    @Test
    public void pickedNoteChordAndLockReachWhatPlaySaves() {
        MainActivity activity = start();
        MelodyNoteView first = MainActivity.noteRows.get(1);
        MelodyNoteView second = MainActivity.noteRows.get(3);
        pick(first.noteSpinner, "B4");
        pick(second.chordSpinner, "Dm");
        pick(second.noteSpinner, "P");
        second.lockCheckBox.performClick();
        assertEquals("B4", first.note);
        assertEquals(71, first.noteValue);
        assertEquals("Dm", second.chord);
        assertEquals("P", second.note);
        assertEquals(0, second.noteValue);
        assertTrue(second.locked);

        // Clicking play is what writes the melody, harmony and lock state to preferences.
        activity.findViewById(0x7f09009d).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("G5 B4 C5 P - C5 - C5 G5 E5 - - E4 B4 B4 - ", prefs.getString("melody", ""));
        assertEquals("C - F Dm C - F - C - - - Am - G - ", prefs.getString("harmony", ""));
        // Two characters per cell, "x " when locked and two spaces otherwise: 6 spaces for cells 0
        // to 2, "x " for cell 3, then 12 empty pairs.
        assertEquals("      x " + String.join("", java.util.Collections.nCopies(12, "  ")), prefs.getString("locked", ""));
    }

    @Test
    public void scaleSpinnersRescaleTheNoteSpinners() {
        MainActivity activity = start();
        // D major has F# and C#, and F natural must disappear from every note list.
        pick((Spinner) activity.findViewById(0x7f0900a8), "D");
        for (MelodyNoteView cell : MainActivity.noteRows) {
            List<String> notes = items(cell.noteSpinner);
            assertTrue(notes.contains("F#4") && notes.contains("C#5") && !notes.contains("F4"));
        }
        // C5 is not in D major: the cell keeps it and shows it.
        assertEquals("C5", MainActivity.noteRows.get(2).note);
        assertEquals("C5", MainActivity.noteRows.get(2).noteSpinner.getSelectedItem());

        pick((Spinner) activity.findViewById(0x7f0900a7), "Dorian");
        // The selected scale is stored as root, dash, type.
        assertEquals("D-Dorian", MainActivity.selectedScale);
        for (MelodyNoteView cell : MainActivity.noteRows) {
            List<String> notes = items(cell.noteSpinner);
            assertTrue(notes.contains("F4") && notes.contains("C5") && !notes.contains("F#4"));
            // D Dorian has F and C natural, and changing scales never rewrites a cell's note.
            assertEquals(MELODY[cell.index], cell.note);
        }
    }

    @Test
    public void checkUncheckAndClearActOnEveryCell() {
        MainActivity activity = start();
        // The first button locks every cell and the second unlocks them all, with no dialog.
        activity.findViewById(0x7f09004f).performClick();
        for (MelodyNoteView cell : MainActivity.noteRows) assertTrue(cell.locked);
        activity.findViewById(0x7f0900e9).performClick();
        for (MelodyNoteView cell : MainActivity.noteRows) assertFalse(cell.locked);

        // A negative answer leaves the melody untouched; a positive one sets every note to "-" but
        // keeps the chords.
        answer(activity, 0x7f09005a, DialogInterface.BUTTON_NEGATIVE);
        for (MelodyNoteView cell : MainActivity.noteRows) assertEquals(MELODY[cell.index], cell.note);
        answer(activity, 0x7f09005a, DialogInterface.BUTTON_POSITIVE);
        for (MelodyNoteView cell : MainActivity.noteRows) {
            assertEquals("-", cell.note);
            assertEquals("-", cell.noteSpinner.getSelectedItem());
            assertEquals(HARMONY[cell.index], cell.chord);
        }

        // The chord-clearing button sets every chord to "-" in the field and in the spinner.
        answer(activity, 0x7f09005b, DialogInterface.BUTTON_POSITIVE);
        for (MelodyNoteView cell : MainActivity.noteRows) {
            assertEquals("-", cell.chord);
            assertEquals("-", cell.chordSpinner.getSelectedItem());
        }
    }

    @Test
    public void rowsFollowTheNotesSettingsAfterReturning() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Preferences change after setup, so only the pause and resume rebuild the grid with them.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putString("notesnumber", "10").putString("notesnumberinrow", "4").commit();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        assertEquals(10, MainActivity.noteRows.size());
        ViewGroup grid = controller.get().findViewById(0x7f09007e);
        // 10 cells at 4 per row need 3 rows, filled 4, 4 and 2.
        assertEquals(3, grid.getChildCount());
        int[] expected = {4, 4, 2};
        for (int r = 0; r < 3; r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            int cells = 0;
            for (int i = 0; i < row.getChildCount(); i++) {
                // Rows may hold other child views, so only MelodyNoteView children are counted.
                if (row.getChildAt(i) instanceof MelodyNoteView) cells++;
            }
            assertEquals(expected[r], cells);
        }
        // After the rebuild, cell 9 still shows its stored melody note.
        assertEquals("E5", MainActivity.noteRows.get(9).noteSpinner.getSelectedItem());
    }

    // the question before composing checked cells tells that they get new notes and the others stay
    @Test
    public void generateQuestionTellsWhatHappensToCheckedCells() {
        MainActivity activity = start();
        // Locking two cells first is the case whose generate question the test checks.
        MainActivity.noteRows.get(1).lockCheckBox.performClick();
        MainActivity.noteRows.get(5).lockCheckBox.performClick();
        activity.findViewById(0x7f09006f).performClick();
        String question = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals(activity.getString(0x7f0f0046), question);
        assertTrue(question, question.contains("Checked notes get new notes") && question.contains("other notes stay"));
        // Copies the configuration with a German locale, so createConfigurationContext resolves
        // the German version of the same string.
        Configuration german = new Configuration(activity.getResources().getConfiguration());
        german.setLocale(Locale.GERMAN);
        assertTrue(activity.createConfigurationContext(german).getString(0x7f0f0046).contains("Markierte Noten erhalten neue Noten"));
    }

    // 12 cells in rows of 5: every cell of a row is equally wide and inside the screen
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void cellsOfARowShareItsWidthEvenly() {
        // Written before start, so the very first grid already uses 12 cells in rows of 5.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("notesnumber", "12").putString("notesnumberinrow", "5").commit();
        MainActivity activity = start();
        pick((Spinner) activity.findViewById(0x7f0900a8), "D");
        pick((Spinner) activity.findViewById(0x7f0900a7), "Minor");
        View screen = activity.getWindow().getDecorView();
        for (MelodyNoteView cell : MainActivity.noteRows) {
            int[] at = new int[2];
            cell.getLocationInWindow(at);
            // cell.index / 5 * 5 is the first cell of the row, e.g. index 7 gives 5, and widths
            // may differ by one pixel.
            assertEquals(MainActivity.noteRows.get(cell.index / 5 * 5).getWidth(), cell.getWidth(), 1); // a pixel of rounding
            // Each cell's left and right edges must lie within the window's decor view.
            assertTrue(at[0] >= 0 && at[0] + cell.getWidth() <= screen.getWidth());
        }
    }
}
