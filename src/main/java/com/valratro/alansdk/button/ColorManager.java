/*
 * Resolves each button state's pair of gradient colours from resources into an AlanColor. The
 * first colour is for the left side and the second for the right. The state handler asks for a
 * pair whenever the button changes state. Nothing is cached, so every call reads the resources
 * again and always gives a new AlanColor.
 */
package com.valratro.alansdk.button;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.valratro.alansdk.R;
import com.valratro.alansdk.events.EventOptions;

/**
 * The gradient colours of each button state, from the colour resources.
 */
public class ColorManager {
    private final Context context;

    public ColorManager(Context context) {
        this.context = context;
    }

    public EventOptions.AlanColor getConnectingColor() {
        return color(R.color.alan_connecting_first, R.color.alan_connecting_second);
    }

    public EventOptions.AlanColor getIdleColor() {
        return color(R.color.alan_idle_first, R.color.alan_idle_second);
    }

    public EventOptions.AlanColor getListenColor() {
        return color(R.color.alan_listen_first, R.color.alan_listen_second);
    }

    public EventOptions.AlanColor getProcessColor() {
        return color(R.color.alan_process_first, R.color.alan_process_second);
    }

    public EventOptions.AlanColor getReplyColor() {
        return color(R.color.alan_reply_first, R.color.alan_reply_second);
    }

    public EventOptions.AlanColor getDisconnectedColor() {
        return color(R.color.alan_disconnected_first, R.color.alan_disconnected_second);
    }

    private EventOptions.AlanColor color(int firstColorId, int secondColorId) {
        // ContextCompat.getColor resolves the colour through the context's resources and theme,
        // with the same call on every API level.
        return new EventOptions.AlanColor(ContextCompat.getColor(context, firstColorId),
                ContextCompat.getColor(context, secondColorId));
    }
}
