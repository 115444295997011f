/*
 * Checks the default screen after a full launcher start. Each cell's note and chord, joined in
 * order, must equal fixed strings. The tempo, four spinners and two button labels, found by
 * numeric id, must also hold fixed values.
 */
package com.minevan.melodyengineerlite;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartShowsTheDefaultMainScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.minevan.melodyengineerlite", MainActivity.class.getName());
        // setup() runs create, start, postCreate, resume and visible in one call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        StringBuilder notes = new StringBuilder();
        StringBuilder chords = new StringBuilder();
        for (MelodyNoteView cell : MainActivity.noteRows) {
            // Every item gets a trailing space, which trim removes before the comparison.
            notes.append(cell.noteSpinner.getSelectedItem()).append(' ');
            chords.append(cell.chordSpinner.getSelectedItem()).append(' ');
        }
        assertEquals("G5 A5 C5 - - C5 - C5 G5 E5 - - E4 B4 B4 -", notes.toString().trim());
        assertEquals("C - F - C - F - C - - - Am - G -", chords.toString().trim());
        assertEquals(90, ((NumberPicker) activity.findViewById(0x7f0900d9)).getValue());
        // These values are matched by position with the ids below, so both arrays must keep the
        // same order.
        String[] selected = {"1/8", "C", "Major", "BASIC"};
        int[] spinners = {0x7f09008f, 0x7f0900a8, 0x7f0900a7, 0x7f09005e};
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(selected[i], ((Spinner) activity.findViewById(spinners[i])).getSelectedItem().toString());
        }
        assertEquals("PLAY", ((Button) activity.findViewById(0x7f09009d)).getText().toString());
        assertEquals("GENERATE", ((Button) activity.findViewById(0x7f09006f)).getText().toString());
    }
}
