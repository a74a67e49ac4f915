/*
 * Contract for playing replies: start, stop and release.
 */
package com.valratro.alansdk.alanbase.speaker;

/**
 * Plays the replies of the native core.
 */
public interface AlanSpeaker {
    void startPlaying();

    void stopPlaying();

    void release();
}
