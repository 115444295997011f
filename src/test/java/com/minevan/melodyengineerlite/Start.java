/*
 * Drives MainActivity through the launcher lifecycle, then reads the result in three ways: the
 * static cell list for each cell's note and chord, views fetched by numeric resource id for the
 * tempo and four spinners, and a recursive walk of the decor view for the remaining visible
 * labels. The same decor view, laid out under the configured screen qualifiers, is then drawn into
 * a bitmap and saved as a PNG.
 */
package com.minevan.melodyengineerlite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches MainActivity under Robolectric as Android does from the launcher (create, start,
 * post-create, resume, visible) on a phone-sized screen, prints what
 * the screen shows and writes a screenshot to target/screenshot.png. Run it with
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.minevan.melodyengineerlite", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch)
                .create().start().postCreate(null).resume().visible().get();
        // Runs the tasks the lifecycle posted to the main looper, so the views hold their final
        // state before they are read.
        ShadowLooper.idleMainLooper();

        StringBuilder cells = new StringBuilder();
        for (MelodyNoteView cell : MainActivity.noteRows) {
            // index is zero-based, so the first cell prints as 1.
            cells.append(cell.index + 1).append(": ").append(cell.noteSpinner.getSelectedItem())
                    .append(" / ").append(cell.chordSpinner.getSelectedItem())
                    .append(cell.locked ? " (locked)" : "").append('\n');
        }
        System.out.println("Cells (note / chord):\n" + cells);
        // The cast throws ClassCastException if this id ever names a view of another type.
        System.out.println("Tempo: " + ((NumberPicker) activity.findViewById(0x7f0900d9)).getValue());
        int[] spinners = {0x7f09008f, 0x7f0900a8, 0x7f0900a7, 0x7f09005e};
        for (int id : spinners) {
            Spinner spinner = activity.findViewById(id);
            // getResourceEntryName turns each numeric id back into its layout name, so every
            // printed line is labelled.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + spinner.getSelectedItem());
        }
        printTexts(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // Width and height come from the layout pass under the screen qualifiers, and createBitmap
        // throws if either is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream fails if the target folder
        // does not exist.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view instanceof android.view.ViewGroup) {
            // Cells and spinners are skipped because their contents were already printed above.
            if (view instanceof MelodyNoteView || view instanceof Spinner) return;
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            // CheckBox is tested first because it is itself a Button subclass and would otherwise
            // be labelled as a button.
            String kind = view instanceof CheckBox ? "[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] "
                    : view instanceof android.widget.Button ? "(button) " : "";
            System.out.println(kind + ((TextView) view).getText());
        }
    }
}
