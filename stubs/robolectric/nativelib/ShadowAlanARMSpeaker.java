/*
 * Stand-in for the native method of AlanARMSpeaker in native-lib: the frames of the reply being spoken.
 */
package nativelib;

import com.valratro.alansdk.alanbase.speaker.AlanARMSpeaker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AlanARMSpeaker.class, isInAndroidSdk = false)
public class ShadowAlanARMSpeaker {

    @Implementation
    protected float[] readFrameNative() {
        return VoiceServer.nextReplyFrame();
    }
}
