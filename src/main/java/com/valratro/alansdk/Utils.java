/*
 * Helpers for wake-word model files: taking the file name from a model URL and locating that file
 * in the app's storage.
 */
package com.valratro.alansdk;

import android.content.Context;

import java.io.File;

public class Utils {

    /**
     * The part after the last slash of a URL or path, "" for null.
     */
    public static String extractFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Where a wake-word model of that file name is kept.
     */
    public static File getWakeWordModelFile(Context context, String fileName) {
        // The file lives under Context.getFilesDir, the app's private storage, so no storage
        // permission is needed.
        return new File(context.getFilesDir(), fileName);
    }
}
