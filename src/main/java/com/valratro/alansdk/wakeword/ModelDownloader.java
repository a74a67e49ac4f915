/*
 * Runs each download on a new thread of its own, with a blocking call on one shared OkHttpClient.
 * The response body is copied to a file named after the URL's file name. A single success or
 * failure callback is then posted to the main looper.
 */
package com.valratro.alansdk.wakeword;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.logging.AlanLogger;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a wake-word model in the background into Utils.getWakeWordModelFile and tells the listener on the
 * main thread.
 */
public class ModelDownloader {
    private final OkHttpClient client = new OkHttpClient();

    public void download(final Context context, final DownloadListener listener, final String url) {
        // Created on the calling thread but bound to the main looper, so the listener runs on the
        // main thread whichever thread called download.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean downloaded = fetch(context, url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            listener.onDownloaded(url);
                        } else {
                            listener.onDownloadFailed();
                        }
                    }
                });
            }
        }, "ModelDownloader").start();
    }

    private boolean fetch(Context context, String url) {
        // A null or empty URL counts as a failed download instead of throwing.
        if (url == null || url.isEmpty()) {
            return false;
        }
        AlanLogger.i("Downloading wake-word model: " + url);
        // Try-with-resources closes the response on every path, which releases its connection.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                // A code outside 2xx becomes an IOException, so it follows the same failure path
                // as a network error.
                throw new IOException("Unexpected code " + response);
            }
            FileUtils.copy(response.body().byteStream(),
                    Utils.getWakeWordModelFile(context, Utils.extractFileNameFromUrl(url)));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            AlanLogger.e(e);
            return false;
        }
    }
}
