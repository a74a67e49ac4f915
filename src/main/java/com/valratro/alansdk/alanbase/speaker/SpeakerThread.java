/*
 * Runs a streaming AudioTrack on its own thread, pulling float frames from a SpeakerDumpListener
 * and writing them at the shared sample rate. The volatile playing flag switches the loop between
 * pulling and idling, and released ends it; other threads set both. After stopPlaying, the track
 * is paused and flushed on the next idle pass. Only an interrupt that comes without release turns
 * playing back on.
 */
package com.valratro.alansdk.alanbase.speaker;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.logging.AlanLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays the frames that its listener gives through an AudioTrack. It waits while there is nothing to play; an
 * interrupt wakes it and starts playback again after stopPlaying.
 */
public class SpeakerThread extends Thread {
    private static final long FRAME_WAIT_MILLIS = 20;
    private static final long IDLE_WAIT_MILLIS = 1000;

    private final SpeakerDumpListener listener;
    /**
     * Starts true, so playback begins as soon as the thread runs.
     */
    private volatile boolean playing = true;
    private volatile boolean released;

    public SpeakerThread(SpeakerDumpListener listener) {
        super("AlanSpeaker");
        this.listener = listener;
    }

    public void stopPlaying() {
        playing = false;
    }

    public void release() {
        released = true;
        interrupt();
    }

    @Override
    public void run() {
        // The track uses the minimum streaming buffer. SAMPLE_RATE is read once here, so it must
        // be settled before the thread starts.
        int bufferSize = AudioTrack.getMinBufferSize(AudioConfig.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_FLOAT);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(AudioConfig.SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .build())
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        track.play();
        while (!released) {
            float[] frame = playing ? listener.retrieveAudioBuffer() : null;
            if (frame != null) {
                // Floats are copied into a direct buffer in native byte order, 4 bytes each, so a
                // 320-sample frame is 1280 bytes. The blocking write paces the loop to playback.
                ByteBuffer bytes = ByteBuffer.allocateDirect(frame.length * 4).order(ByteOrder.nativeOrder());
                bytes.asFloatBuffer().put(frame);
                track.write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING);
                // continue skips the sleep, so frames are written back to back while the listener
                // has them.
                continue;
            }
            // Flushing drops audio already queued in the track, so a stop takes effect at once
            // rather than after the buffer drains.
            if (!playing && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.pause();
                track.flush();
            }
            try {
                // Polls every 20 ms while playing with nothing ready, and every second while
                // stopped.
                sleep(playing ? FRAME_WAIT_MILLIS : IDLE_WAIT_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt from release ends the loop at the next check; any other interrupt
                // resumes playback. An interrupt that lands during a blocking write leaves the
                // flag set, so the next sleep throws at once.
                if (!released) {
                    playing = true;
                    track.play();
                }
            }
        }
        track.release();
        AlanLogger.d("Speaker released");
    }
}
