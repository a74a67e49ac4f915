/*
 * A callback that receives the activity and a canvas that already holds the window, called once
 * for each shot.
 */
package com.valratro.alansdk.screenshot;

import android.app.Activity;
import android.graphics.Canvas;

/**
 * Handed in through Alan.setScreenshotAddon to draw more onto each screenshot, after the window.
 */
public interface ScreenshotAddon {
    void draw(Activity activity, Canvas canvas);
}
