/*
 * A view whose background is an oval GradientDrawable; setColors swaps its two colours, the first
 * on the left and the second on the right.
 */
package com.valratro.alansdk.button;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round background of the voice button: a left-to-right gradient of two colours.
 */
public class GradientButton extends View {
    private final GradientDrawable gradient = new GradientDrawable();

    public GradientButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        gradient.setShape(GradientDrawable.OVAL);
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        setBackground(gradient);
    }

    public void setColors(int firstColor, int secondColor) {
        // A new array replaces both colours, and invalidate schedules a redraw with them.
        gradient.setColors(new int[]{firstColor, secondColor});
        invalidate();
    }
}
