/*
 * Uploads pending screenshots kept under the app's "screenshots" files folder and deletes each
 * folder once its upload succeeds. run sets rootDir, lists the top-level entries, and for each one
 * descends to a leaf file. It then builds a URL from the part of that file's path starting at
 * "media-asset/" and POSTs the file with OkHttp, one upload at a time on this thread.
 */
package com.valratro.alansdk.screenshot;

import android.content.Context;

import com.valratro.alansdk.logging.AlanLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadThread extends Thread {

  private File rootDir;
  private final OkHttpClient client = new OkHttpClient();
  private final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain;");
  private final Context context;
  private final String server;

  public UploadThread(Context context, String server) {
    this.server = server.replaceFirst("wss", "https");
    this.context = context;
  }

  @Override
  public void run() {
    super.run();
    AlanLogger.i("Starting pending screenshot upload");

    // Must run before the helpers below, which all resolve entries against rootDir.
    this.rootDir = new File(this.context.getFilesDir(), "screenshots");

    List<String> screenshots = collectScreenshots();
    for (String screenshot : screenshots) {
      uploadScreenshot(screenshot);
    }
  }

  private List<String> collectScreenshots() {
    if (rootDir == null) {
      AlanLogger.e("Cannot open screenshots folder");
      return new LinkedList<>();
    }

    String[] folders = rootDir.list();
    if (folders == null) {
      AlanLogger.i("Screenshot folder is empty");
      return new LinkedList<>();
    }

    AlanLogger.i("Got " + folders.length + " pending screenshots");
    return Arrays.asList(folders);
  }

  private File getScreenshotByName(String folder) {
    File obj = new File(rootDir, folder);
    // Descends by always taking the first listed entry of each non-empty directory; a file or an
    // empty directory ends the walk and is returned.
    boolean isSubFolder = obj.isDirectory() && obj.list().length > 0;

    while (isSubFolder) {
      obj = new File(obj, obj.list()[0]);
      isSubFolder = obj.isDirectory() && obj.list().length > 0;
    }
    return obj;
  }

  private void uploadScreenshot(String folder) {
    File screenshot = getScreenshotByName(folder);
    String fullPath = screenshot.getAbsolutePath();
    // Paths shorter than the 12-character "media-asset/" marker cannot contain it.
    if (fullPath == null || fullPath.length() < 12) {
      return;
    }

    // remove root dir absolute path from file
    int pos = fullPath.indexOf("media-asset/");

    if (pos < 0) {
      return;
    }

    // For ".../screenshots/x/media-asset/a.png" this yields "media-asset/a.png", giving server +
    // "/upload-media/media-asset/a.png".
    String path = screenshot.getAbsolutePath().substring(pos);

    String uri = server + "/upload-media/" + path;
    AlanLogger.i("Uploading to: " +server + "/" + path);
    boolean isUploaded = upload(screenshot, uri);

    if (isUploaded) {
      AlanLogger.i("Uploaded successfully");
      // Removes the whole top-level folder; on failure it stays and is retried on a later run.
      deleteDirectory(folder);
    } else {
      AlanLogger.i("Upload failed");
    }
  }


  private void deleteDirectory(String folder) {
    deleteRecursive(new File(rootDir, folder));
  }

  private void deleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory()) {
      for (File file: fileOrDirectory.listFiles()) {
        deleteRecursive(file);
      }
    }

    fileOrDirectory.delete();
  }

  private boolean upload(File screenshot, String url) {
    Request request = new Request.Builder()
      .url(url)
      .post(RequestBody.create(MEDIA_TYPE_TEXT, screenshot))
      .build();

    try (Response response = client.newCall(request).execute()) {
      // A non-2xx reply takes the same false path as a network error; try-with-resources closes
      // the response.
      if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
    } catch (IOException e) {
      AlanLogger.e(e);
      return false;
    }

    return true;
  }
}
