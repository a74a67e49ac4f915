/*
 * Renders the window's root view into an ARGB bitmap and lets an optional addon paint over it. It
 * then writes the bitmap as a PNG whose folder and file name share one millisecond timestamp.
 */
package com.valratro.alansdk.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valratro.alansdk.logging.AlanLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the activity's window as a PNG in files/screenshots/&lt;time&gt;/media-asset/&lt;session&gt;/, one top
 * folder a shot, where UploadThread finds it.
 */
public class ScreenShooter {
    private ScreenshotAddon addon;

    public void setAddon(ScreenshotAddon addon) {
        this.addon = addon;
    }

    /**
     * @return the saved file's path, or null when the window has no size yet or the file cannot be written
     */
    public String shot(Activity activity, String sessionId) {
        View root = activity.getWindow().getDecorView().getRootView();
        // A view that is not laid out yet has zero size, and createBitmap rejects a zero
        // dimension, so the method returns early.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The addon draws after the window, so its marks sit on top of it.
        if (addon != null) {
            addon.draw(activity, canvas);
        }
        long time = System.currentTimeMillis();
        File folder = new File(activity.getFilesDir(), "screenshots/" + time + "/media-asset/" + sessionId);
        File file = new File(folder, time + ".png");
        // mkdirs returns false when the folder already exists, so a second shot for the same
        // session in the same millisecond returns null.
        if (!folder.mkdirs()) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            AlanLogger.e(e);
            return null;
        } finally {
            // Runs after a successful write and after an IOException alike, and frees the bitmap's
            // pixels once they are no longer needed.
            bitmap.recycle();
        }
    }
}
