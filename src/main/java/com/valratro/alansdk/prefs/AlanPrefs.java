/*
 * Keeps the SDK's settings in Android SharedPreferences, one key per setting, with each getter
 * falling back to a fixed default when its key was never written. All reads and writes go to
 * whichever preferences file is current: the constructor opens a base file and updatePath later
 * swaps in a file named after host and project. Setters use apply, so the new value is visible to
 * the next getter at once while the disk write happens in the background. The custom logo map is
 * stored as one JSON string, and the UUID is created on first request and kept.
 */
package com.valratro.alansdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;

public class AlanPrefs {

    static public final Boolean DEFAULT_WAKEWORD_STATE = false;
    static public final Long DEFAULT_TIMEOUT = 10000L;
    public static final String DEF_WAKEWORD_NAME = "model_20191008.tflite";
    public static final int DEFAULT_BUTTON_SIZE = 64;
    public static final int DEFAULT_BUTTON_OFFSET = 12;
    private static final String PREF_UUID = "uuid";
    private static final String PREF_CUSTOM_LOGOS = "logoUrls";
    private static final String PREF_CUSTOM_LOGO = "logoUrl";
    private static final String PREF_BUTTON_HIDDEN = "hidden";
    private static final String PREF_WAKE_WORD_ENABLED = "wake_word";
    private static final String PREF_HIDE_S2T_PANEL = "hide_s2t_panel";
    private static final String PREF_SCREENSHOTS_ENABLED = "screenshots_enabled";
    private static final String PREF_KEEP_MICROPHONE_IN_BACKGROUND = "keep_microphone_in_background";
    private static final String PREF_WAKEWORD_IN_BACKGROUND = "wakeword_in_background";
    private static final String PREF_TIMEOUT = "timeout";
    private static final String PREF_CUSTOM_LOGO_IDLE = "logoIdle";
    private static final String PREF_CUSTOM_LOGO_LISTEN = "logoListen";
    private static final String PREF_CUSTOM_LOGO_PROCESS = "logoProcess";
    private static final String PREF_CUSTOM_LOGO_REPLY = "logoReply";
    private static final String PREF_BUTTON_SIZE = "buttonSize";
    private static final String PREF_WAKE_WORD_MODEL_URL = "wake_word_model_url";
    private Context context;
    private SharedPreferences prefs;
    /**
     * Base file name, opened by the constructor and used as the prefix of every per-project name.
     */
    private String prefsPath = "AlanSDKPreferences";
    /**
     * Host and project start empty, so an updatePath call with two empty strings returns early and
     * keeps the base file.
     */
    private String prefsHost = "";
    private String prefsProjectId = "";

    public AlanPrefs(Context context) {
        this.prefs = context.getSharedPreferences(this.prefsPath, Context.MODE_PRIVATE);
    }

    public void updatePath(Context context, String host, String projectId) {
        // Same host and project keep the current prefs object.
        if (this.prefsHost.equals(host) && this.prefsProjectId.equals(projectId)) {
            return;
        }

        this.prefsHost = host;
        this.prefsProjectId = projectId;

        // Example: host "a/b" and project "c" give "AlanSDKPreferences:a/b:c", and removing the
        // slashes yields "AlanSDKPreferences:ab:c", since a path separator cannot be part of a
        // preferences file name.
        String path = this.prefsPath
                .concat(":")
                .concat(host)
                .concat(":")
                .concat(projectId)
                .replaceAll("[/]","");

        // Values written before the switch stay in the previous file and are not copied, so every
        // getter now reads from the new file, returning defaults until its keys are set there.
        this.prefs = context.getSharedPreferences(path, Context.MODE_PRIVATE);
    }

    public void setButtonSize(int buttonSize) {
        this.prefs.edit().putInt(PREF_BUTTON_SIZE, buttonSize).apply();
    }

    public int getButtonSize() {
        return this.prefs.getInt(PREF_BUTTON_SIZE, DEFAULT_BUTTON_SIZE);
    }

    public void setCustomLogos(Map<String, String> customLogos) {
        String json = new Gson().toJson(customLogos);
        this.prefs.edit().putString(PREF_CUSTOM_LOGOS, json).apply();
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getCustomLogos() {
        // Until logos are saved the string is empty, and Gson returns null for empty input, so
        // callers get null rather than an empty map.
        String json = this.prefs.getString(PREF_CUSTOM_LOGOS, "");
        return new Gson().fromJson(json, Map.class);
    }

    public void setButtonHidden(boolean hidden) {
        this.prefs.edit().putBoolean(PREF_BUTTON_HIDDEN, hidden).apply();
    }

    public boolean isButtonHidden() {
        // Unlike most flags here, the button counts as hidden until a value is stored.
        return this.prefs.getBoolean(PREF_BUTTON_HIDDEN, true);
    }

    public void setWakeWordState(boolean enabled) {
        this.prefs.edit().putBoolean(PREF_WAKE_WORD_ENABLED, enabled).apply();
    }

    public boolean isWakeWordEnabled() {
        return this.prefs.getBoolean(PREF_WAKE_WORD_ENABLED, DEFAULT_WAKEWORD_STATE);
    }

    public void setHideS2TPanel(boolean hideS2tPanel) {
        this.prefs.edit().putBoolean(PREF_HIDE_S2T_PANEL, hideS2tPanel).apply();
    }

    public boolean hideS2TPanel() {
        return this.prefs.getBoolean(PREF_HIDE_S2T_PANEL, false);
    }

    public void setScreenshotsEnabled(boolean enabled) {
        this.prefs.edit().putBoolean(PREF_SCREENSHOTS_ENABLED, enabled).apply();
    }

    public boolean isScreenshotsEnabled() {
        return this.prefs.getBoolean(PREF_SCREENSHOTS_ENABLED, false);
    }

    public void setKeepMicrophoneInBackground(boolean enabled) {
        this.prefs.edit().putBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, enabled).apply();
    }

    public boolean keepMicrophoneInBackground() {
        // Also defaults to true when nothing is stored.
        return this.prefs.getBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, true);
    }

    public void setWakewordInBackground(boolean wakewordInBackground) {
        this.prefs.edit().putBoolean(PREF_WAKEWORD_IN_BACKGROUND, wakewordInBackground).apply();
    }

    public boolean wakewordInBackground() {
        return this.prefs.getBoolean(PREF_WAKEWORD_IN_BACKGROUND, false);
    }

    public void setTimeout(long timeout) {
        this.prefs.edit().putLong(PREF_TIMEOUT, timeout).apply();
    }

    public Long getTimeout() {
        return this.prefs.getLong(PREF_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public void setWakeWordModelUrl(String url) {
        this.prefs.edit().putString(PREF_WAKE_WORD_MODEL_URL, url).apply();
    }

    public String getWakeWordModelUrl() {
        return this.prefs.getString(PREF_WAKE_WORD_MODEL_URL, "");
    }

    /**
     * The id is kept per preferences file: once stored, later calls return the same value, while a
     * file chosen by updatePath gets its own new id on first request.
     */
    public String getUUID() {
        String uuid = this.prefs.getString(PREF_UUID, "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            this.prefs.edit().putString(PREF_UUID, uuid).apply();
        }

        return uuid;
    }
}
