/*
 * Chooses one sample rate and shares it as a mutable static with the recorder and the speaker
 * thread, which read it once when they start.
 */
package com.valratro.alansdk.alanbase;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Sample rate shared by the recorder, the speaker and the native core.
 */
public class AudioConfig {
    /**
     * The order is the preference: 16 kHz first, then the higher rates, then the lower ones as
     * fallbacks.
     */
    private static final int[] SAMPLE_RATES = {16000, 22050, 44100, 48000, 11025, 8000};

    public static int SAMPLE_RATE = 16000;

    /**
     * Picks the first rate, 16 kHz preferred, for which AudioRecord gives a buffer size. SAMPLE_RATE is kept when
     * none does.
     */
    public static void determineSupportedSampleRate(Context context) {
        // getMinBufferSize returns a negative error code for an unsupported rate, so the first
        // positive answer wins. This must run before recording or playback starts, since both read
        // SAMPLE_RATE only once.
        for (int rate : SAMPLE_RATES) {
            if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT) > 0) {
                SAMPLE_RATE = rate;
                return;
            }
        }
    }
}
