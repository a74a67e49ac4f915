/*
 * Turns the core's integer dialog codes into states by ordinal; reordering the constants would
 * change what each code means.
 */
package com.valratro.alansdk.alanbase;

/**
 * Dialog phases the native core reports through onDialogStateChanged, in the order of their codes.
 */
public enum DialogState {
    IDLE, LISTEN, PROCESS, REPLY;

    /**
     * An unknown code is taken as IDLE.
     */
    public static DialogState fromInt(int code) {
        DialogState[] states = values();
        // For example, 2 gives PROCESS, and 4 or any negative code falls back to IDLE.
        return code >= 0 && code < states.length ? states[code] : IDLE;
    }
}
