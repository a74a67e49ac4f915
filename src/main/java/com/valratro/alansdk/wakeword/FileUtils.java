/*
 * Copies streams into files for the wake-word model, in two cases. It copies the bundled asset
 * under the default model name once, and ModelDownloader uses it to copy a response body.
 */
package com.valratro.alansdk.wakeword;

import android.content.Context;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.prefs.AlanPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the bundled wake-word model out of the assets.
     *
     * @return the copy's path, or null when it cannot be copied
     */
    public static String copyTfModel(Context context) {
        // The destination comes from Utils under the same name as the asset.
        File model = Utils.getWakeWordModelFile(context, AlanPrefs.DEF_WAKEWORD_NAME);
        try (InputStream in = context.getAssets().open(AlanPrefs.DEF_WAKEWORD_NAME)) {
            copy(in, model);
            return model.getAbsolutePath();
        } catch (IOException e) {
            AlanLogger.e(e);
            return null;
        }
    }

    /**
     * Overwrites the file and closes only the output, because the caller owns and closes the
     * input.
     */
    static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // Reads in 8 KB chunks and writes only the count read each time, because the last
            // chunk is usually short.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
