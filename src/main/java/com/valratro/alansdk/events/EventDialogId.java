/*
 * Gson fills the dialogId field from the key of the same name; when the key is missing,
 * getDialogId returns null.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;

/**
 * A "dialogId" event: the id of the dialog the server keeps, e.g. {"dialogId":"d-1"}.
 */
public class EventDialogId {
    private String dialogId;

    public static EventDialogId fromJson(String json) {
        return new Gson().fromJson(json, EventDialogId.class);
    }

    public String getDialogId() {
        return dialogId;
    }
}
