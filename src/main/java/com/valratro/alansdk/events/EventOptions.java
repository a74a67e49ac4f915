/*
 * Holds the project settings that Gson parses from an options event and answers with defaults for
 * anything missing. Callers get the Android settings and a wake-word model file name, which Utils
 * can turn into a location in app storage.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;
import com.valratro.alansdk.Utils;
import com.valratro.alansdk.prefs.AlanPrefs;

/**
 * An "options" event: the project's settings from the server, e.g.
 * {"android":{"isButtonHidden":false,"timeout":10000},"wakeWordPath":"https://host/model.tflite"}.
 */
public class EventOptions {
    private AndroidSettings android;
    /**
     * URL of the project's wake-word model; none means the bundled one.
     */
    public String wakeWordPath;

    public static EventOptions fromJson(String json) {
        return new Gson().fromJson(json, EventOptions.class);
    }

    public AndroidSettings getAndroidSettings() {
        // A missing "android" block yields a new default settings object on each call, never null;
        // changes made to it are not kept.
        return android != null ? android : new AndroidSettings();
    }

    public String getWakeWordModelName() {
        return wakeWordPath == null ? AlanPrefs.DEF_WAKEWORD_NAME : Utils.extractFileNameFromUrl(wakeWordPath);
    }

    /**
     * Gson builds this class through its no-argument constructor, so the field initializers hold
     * for absent keys: keepMicrophoneInBackground stays true and the other flags stay false.
     */
    public static class AndroidSettings {
        public boolean keepMicrophoneInBackground = true;
        public boolean wakeWordInBackground;
        public boolean isButtonHidden;
        private boolean wakeWordEnabled;
        /**
         * Boxed so that an absent key stays null and can be told apart from 0, letting getTimeout
         * fall back to AlanPrefs.DEFAULT_TIMEOUT.
         */
        private Long timeout;
        private boolean hideS2TPanel;
        private boolean screenshotsEnabled;

        public boolean isWakeWordEnabled() {
            return wakeWordEnabled;
        }

        public Long getTimeout() {
            return timeout != null ? timeout : AlanPrefs.DEFAULT_TIMEOUT;
        }

        public boolean shouldHideS2TPanel() {
            return hideS2TPanel;
        }

        public boolean isScreenShotsEnabled() {
            return screenshotsEnabled;
        }
    }

    /**
     * The two gradient colours of the voice button, left and right.
     */
    public static class AlanColor {
        private final int firstColor;
        private final int secondColor;

        public AlanColor(int firstColor, int secondColor) {
            this.firstColor = firstColor;
            this.secondColor = secondColor;
        }

        public int getFirstColor() {
            return firstColor;
        }

        public int getSecondColor() {
            return secondColor;
        }
    }
}
