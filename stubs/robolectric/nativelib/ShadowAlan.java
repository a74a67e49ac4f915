/*
 * Stand-in for the native methods of Alan in native-lib: a Robolectric shadow that hands them to VoiceServer.
 */
package nativelib;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.ScriptMethodCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Alan.class, isInAndroidSdk = false)
public class ShadowAlan {
    @RealObject
    private Alan real;

    @Implementation
    protected boolean initNative(String server, String alanId, String dialogId, String dataObject,
                                 String wakeWordModelPath, String uuid, String version, String platform,
                                 String sourceApp, int sampleRate) {
        if (alanId == null || alanId.isEmpty()) {
            return false;
        }
        VoiceServer.connect(real, server, alanId, dialogId, wakeWordModelPath, sampleRate);
        return true;
    }

    @Implementation
    protected void stopNative() {
        VoiceServer.disconnect();
    }

    @Implementation
    protected boolean setParamsNative(String json) {
        VoiceServer.setVisualState(json);
        return true;
    }

    @Implementation
    protected String getVersionNative() {
        return VoiceServer.VERSION;
    }

    @Implementation
    protected boolean callScript(String scriptMethod, String data, ScriptMethodCallback cb) {
        return VoiceServer.call(scriptMethod, data, cb);
    }

    @Implementation
    protected void turn(boolean state) {
        VoiceServer.turn(state);
    }
}
