/*
 * Turns the native core's integer connection codes into states by ordinal, so the order of the
 * constants must match the core's codes.
 */
package com.valratro.alansdk.alanbase;

/**
 * Connection phases the native core reports through onConnectStateChanged, in the order of their codes.
 */
public enum ConnectionState {
    IDLE, CONNECTING, AUTHORIZING, CONNECTED, CLOSED;

    /**
     * An unknown code is taken as IDLE.
     */
    public static ConnectionState fromInt(int code) {
        ConnectionState[] states = values();
        // For example, 3 gives CONNECTED, while -1 or 5 give IDLE.
        return code >= 0 && code < states.length ? states[code] : IDLE;
    }
}
