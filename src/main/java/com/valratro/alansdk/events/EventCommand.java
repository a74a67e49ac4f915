/*
 * Wraps the JSON object a command event carries, unwrapping its data field when there is one.
 */
package com.valratro.alansdk.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "command" event: the data that the script sends to the app, e.g. {"data":{"command":"navigate"}}.
 */
public class EventCommand {
    private final JSONObject data;

    private EventCommand(JSONObject data) {
        this.data = data;
    }

    /**
     * A payload that is not a JSON object gives a command with empty data.
     */
    public static EventCommand fromPayload(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            // optJSONObject gives null when "data" is missing or not an object, and then the whole
            // payload becomes the data; e.g. {"command":"openCart"} gives that same object.
            JSONObject data = json.optJSONObject("data");
            return new EventCommand(data != null ? data : json);
        } catch (JSONException e) {
            return new EventCommand(new JSONObject());
        }
    }

    public JSONObject getData() {
        return data;
    }
}
