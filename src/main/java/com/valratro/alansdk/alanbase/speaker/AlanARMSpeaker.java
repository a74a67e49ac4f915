/*
 * Plays speech audio on a SpeakerThread and, as that thread's dump listener, supplies it with
 * frames read from native code.
 */
package com.valratro.alansdk.alanbase.speaker;

import com.valratro.alansdk.logging.AlanLogger;

public class AlanARMSpeaker implements SpeakerDumpListener, AlanSpeaker {
    private SpeakerThread speakerThread;

    public AlanARMSpeaker() {
    }

    @Override
    public float[] retrieveAudioBuffer() {
        return readFrameNative();
    }

    @Override
    public void stopPlaying() {
        if (speakerThread == null) return;
        speakerThread.stopPlaying();
    }

    @Override
    public void release() {
        if (speakerThread == null) return;
        try {
            speakerThread.release();
            // Blocks the caller until the thread ends after release; an interrupt during the wait
            // is only logged.
            speakerThread.join();
        } catch (InterruptedException e) {
            AlanLogger.e(e);
        }
    }

    // Reads the next audio frame from the native layer
    private native float[] readFrameNative();

    @Override
    public void startPlaying() {
        // A finished Java thread cannot be restarted, so a dead or missing one is replaced, while
        // a live one is reused.
        if (speakerThread == null || !speakerThread.isAlive()) {
            speakerThread = new SpeakerThread(this);
            speakerThread.start();
        }
        speakerThread.interrupt();
    }

}
