/*
 * Connection and voice-interaction states of the assistant.
 */
package com.valratro.alansdk;

public enum AlanState {
    OFFLINE, CONNECTING, LISTEN, PROCESS, REPLY, ONLINE, UNKNOWN
}
