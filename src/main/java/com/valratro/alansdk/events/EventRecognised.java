/*
 * Gson fills only the inherited text field, and ignores keys that have no field here, such as
 * final.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;

/**
 * A "recognized" event: what was heard of the user so far, e.g. {"text":"what is","final":false}.
 */
public class EventRecognised extends EventText {

    public static EventRecognised fromJson(String json) {
        return new Gson().fromJson(json, EventRecognised.class);
    }
}
