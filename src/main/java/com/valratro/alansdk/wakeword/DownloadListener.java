/*
 * Receives the outcome of a model download on the main thread: the URL on success, or a failure.
 */
package com.valratro.alansdk.wakeword;

public interface DownloadListener {
    void onDownloaded(String url);

    void onDownloadFailed();
}
