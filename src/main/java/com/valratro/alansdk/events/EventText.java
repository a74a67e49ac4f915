/*
 * Holds the text field that Gson fills from event JSON, and getText returns null when the JSON has
 * no text key.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;

/**
 * A "text" event: what the assistant says, e.g. {"text":"Hello"}.
 */
public class EventText {
    private String text;

    public static EventText fromJson(String json) {
        return new Gson().fromJson(json, EventText.class);
    }

    public String getText() {
        return text;
    }
}
