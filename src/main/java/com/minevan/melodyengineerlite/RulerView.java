/*
 * Draws the ruler on each draw from MainActivity's cell list: a baseline, one centred tick per
 * cell, and for each playing cell a bar whose height places its note between the melody's
 * recomputed lowest and highest values.
 */
package com.minevan.melodyengineerlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * The playback ruler: a line with one tick per cell and a marker on the cell being played. The
 * marker's height follows the note between the lowest and highest note of the melody.
 */
public class RulerView extends View {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RulerView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (40 * context.getResources().getDisplayMetrics().density)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = MainActivity.noteRows.size();
        // Example: width 400 with 4 cells gives step 100 and ticks at 50, 150, 250 and 350; with
        // no cells both loops are skipped.
        float step = (float) getWidth() / count;
        float bottom = getHeight() - 2;
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, bottom, getWidth(), bottom, paint);
        for (int i = 0; i < count; i++) {
            canvas.drawLine(i * step + step / 2, bottom - 6, i * step + step / 2, bottom, paint);
        }
        // Recomputed on every draw, so the range follows the cells' current notes.
        MainActivity.computeNoteRange();
        for (int i = 0; i < count; i++) {
            MelodyNoteView cell = MainActivity.noteRows.get(i);
            if (!cell.playing) {
                continue;
            }
            // A rest, or a melody of one pitch, sits at half height.
            float level = 0.5f;
            // Example: range 60 to 72 and note 66 give level 0.5.
            if (cell.noteValue > 1 && MainActivity.maxNoteValue > MainActivity.minNoteValue) {
                level = (float) (cell.noteValue - MainActivity.minNoteValue) / (MainActivity.maxNoteValue - MainActivity.minNoteValue);
            }
            paint.setColor(Color.rgb(255, 140, 0));
            // Level 0 leaves an 8 pixel bar; level 1 reaches up to 8 pixels below the top.
            canvas.drawRect(i * step + 2, bottom - 8 - level * (bottom - 16), (i + 1) * step - 2, bottom, paint);
        }
    }
}
