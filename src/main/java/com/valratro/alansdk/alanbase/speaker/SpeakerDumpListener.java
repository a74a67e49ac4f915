package com.valratro.alansdk.alanbase.speaker;

/**
 * Source of the audio frames that a SpeakerThread plays.
 */
public interface SpeakerDumpListener {
    /**
     * @return the next frame, or null when none is ready
     */
    float[] retrieveAudioBuffer();
}
