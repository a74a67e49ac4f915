/*
 * Stand-in for the native method of AlanRecorder in native-lib: the core takes the recorded frames.
 */
package nativelib;

import com.valratro.alansdk.alanbase.recorder.AlanRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AlanRecorder.class, isInAndroidSdk = false)
public class ShadowAlanRecorder {

    @Implementation
    protected void writeFrameNative(float[] frame) {
        VoiceServer.takeFrame(frame);
    }
}
