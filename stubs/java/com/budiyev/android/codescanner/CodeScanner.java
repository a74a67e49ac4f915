/*
 * Stand-in for the code-scanner library's CodeScanner (com.budiyev.android:code-scanner is not served; the camera
 * is a device). startPreview takes the camera's frame from the image file that the system property
 * "codescanner.frame" names, decodes it with zxing and calls the decode callback, once while the preview runs;
 * releaseResources stops it.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {
    public static final String FRAME_PROPERTY = "codescanner.frame";

    private DecodeCallback decodeCallback;
    private boolean previewActive;

    /**
     * Both arguments are ignored here, unlike the library, whose constructor attaches the scanner
     * to the view.
     */
    public CodeScanner(@NonNull Context context, @NonNull CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        if (previewActive) {
            return;
        }
        previewActive = true;
        String framePath = System.getProperty(FRAME_PROPERTY);
        Bitmap frame = framePath == null ? null : BitmapFactory.decodeFile(framePath);
        if (frame == null) {
            Log.w("CodeScanner", "No camera frame");
            return;
        }
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels))));
            if (previewActive && decodeCallback != null) {
                // Runs on the caller's thread here; the library calls it from its decoder thread.
                decodeCallback.onDecoded(result);
            }
        } catch (NotFoundException e) {
            Log.i("CodeScanner", "No code in the camera frame");
        }
    }

    public void releaseResources() {
        previewActive = false;
    }
}
