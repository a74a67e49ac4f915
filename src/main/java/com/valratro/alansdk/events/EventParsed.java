/*
 * Gson reads a parsed event's JSON into this subclass, which adds nothing to EventText's single
 * text field.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;

/**
 * A "parsed" event: the user's phrase as the script matched it, e.g. {"text":"what is the price"}.
 */
public class EventParsed extends EventText {

    public static EventParsed fromJson(String json) {
        return new Gson().fromJson(json, EventParsed.class);
    }
}
