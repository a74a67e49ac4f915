/*
 * Captures mono float PCM on a dedicated thread in 20 ms frames at the shared sample rate and
 * passes each frame to native code, minus any audio the caller asked to skip. startRecording and
 * stopRecording hand the loop over through the volatile recordThread field: the loop runs only
 * while that field names its own thread. The skip counter is shared by callers and the recording
 * thread and is guarded by the object lock.
 */
package com.valratro.alansdk.alanbase.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.logging.AlanLogger;

import java.util.Arrays;

/**
 * Records the microphone with AudioRecord on its own thread and hands each frame to the native core.
 */
public class AlanRecorder {
    private static final int FRAME_MILLIS = 20;

    /**
     * The thread that records; a thread that is no longer this one ends its loop.
     */
    private volatile Thread recordThread;
    /**
     * Captured samples still to be dropped before frames go to the core again.
     */
    private int samplesToSkip;

    public synchronized void startRecording() {
        // Starting while a recording thread is alive does nothing, so repeated starts never open a
        // second AudioRecord this way.
        if (recordThread != null && recordThread.isAlive()) {
            return;
        }
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AlanRecorder");
        recordThread.start();
    }

    public void stopRecording() {
        Thread thread;
        // Clearing the field under the lock tells the loop, after its current read, that it no
        // longer owns recording.
        synchronized (this) {
            thread = recordThread;
            recordThread = null;
        }
        if (thread == null) {
            return;
        }
        // The join runs outside the lock because the recording thread still needs that lock in
        // takeSkip. Holding it here would leave both threads waiting on each other.
        try {
            thread.join();
        } catch (InterruptedException e) {
            AlanLogger.e(e);
        }
    }

    /**
     * Drops the next millis of captured audio instead of sending it to the core.
     */
    public synchronized void skipMillis(int millis) {
        // The time is converted to samples at the current rate, e.g. 500 ms at 16000 Hz adds 8000
        // samples. Repeated calls add up.
        samplesToSkip += millis * AudioConfig.SAMPLE_RATE / 1000;
    }

    /**
     * Takes at most samples from the counter. For example, with 100 left and a 320-sample read, it
     * returns 100 and leaves 0.
     */
    private synchronized int takeSkip(int samples) {
        int skipped = Math.min(samples, samplesToSkip);
        samplesToSkip -= skipped;
        return skipped;
    }

    private void record() {
        // At 16000 Hz a frame is 320 samples. The buffer is at least four frames of 4-byte floats
        // (5120 bytes), or the platform minimum if that is larger.
        int frameSize = AudioConfig.SAMPLE_RATE * FRAME_MILLIS / 1000;
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(AudioConfig.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT), frameSize * 4 * 4);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                AudioConfig.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, bufferSize);
        // Without the permission or a free microphone the AudioRecord is not initialized; it is
        // released and the thread simply ends.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            AlanLogger.e("Cannot open the microphone");
            audioRecord.release();
            return;
        }
        AlanLogger.d("Recording started");
        audioRecord.startRecording();
        float[] frame = new float[frameSize];
        while (recordThread == Thread.currentThread()) {
            // READ_BLOCKING waits for a full frame, so stopRecording's join can take up to about
            // one frame. A negative result is an error code and ends the loop.
            int read = audioRecord.read(frame, 0, frameSize, AudioRecord.READ_BLOCKING);
            if (read < 0) {
                AlanLogger.e("Microphone read failed: " + read);
                break;
            }
            int skipped = takeSkip(read);
            // Only the part after the skipped samples is sent: e.g. 100 skipped of 320 sends
            // samples 100 to 319, and a fully skipped frame sends nothing.
            if (skipped < read) {
                writeFrameNative(Arrays.copyOfRange(frame, skipped, read));
            }
        }
        audioRecord.stop();
        audioRecord.release();
        AlanLogger.d("Recording stopped");
    }

    // Hands a captured frame to the native layer
    private native void writeFrameNative(float[] frame);
}
