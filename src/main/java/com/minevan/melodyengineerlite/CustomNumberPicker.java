/*
 * A NumberPicker whose editable number field gets smaller text: each of the three addView
 * overloads passes the child to the superclass and then to applySmallText.
 */
package com.minevan.melodyengineerlite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {

    int counter = 0;

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only EditText children change, set to 12 scaled pixels; any other child view keeps its size.
     */
    private void applySmallText(View v) {
        if (v instanceof EditText) {
            ((EditText)v).setTextSize(12);
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        applySmallText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The child is attached first and resized after, the same order as in the other two
        // overloads.
        super.addView(child, index, params);
        applySmallText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applySmallText(child);
    }
}
