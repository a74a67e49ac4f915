/*
 * Each test drives Alan through SdkTestBase's connect and settle, and feeds it core state codes by
 * reflection or events through VoiceServer. It then asserts on the recorded states, on the client
 * events and connect counts that VoiceServer keeps, or on the answers given to script callbacks.
 */
package com.valratro.alansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valratro.alansdk.prefs.AlanPrefs;

import nativelib.VoiceServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules that the client's calls rest on. */
public class AlanRulesTest extends SdkTestBase {

    /**
     * Invokes Alan's own handler named by callback with the int code, as the core would report it.
     */
    private void coreReports(String callback, int code) {
        ReflectionHelpers.callInstanceMethod(alan, callback, ClassParameter.from(int.class, code));
    }

    @Test
    public void connectionAndDialogStatesGiveAlanState() {
        connect("test-project");
        // Connection code 2 gives CONNECTING and 4 gives OFFLINE. Dialog code 2 gives PROCESS, 3
        // gives REPLY (which still counts as active), and 0 returns to ONLINE.
        coreReports("onConnectStateChanged", 2);
        assertEquals(AlanState.CONNECTING, alan.alanState);
        coreReports("onConnectStateChanged", 4);
        assertEquals(AlanState.OFFLINE, alan.alanState);
        coreReports("onDialogStateChanged", 2);
        assertEquals(AlanState.PROCESS, alan.alanState);
        coreReports("onDialogStateChanged", 3);
        assertEquals(AlanState.REPLY, alan.alanState);
        assertTrue(alan.isActive());
        coreReports("onDialogStateChanged", 0);
        assertEquals(AlanState.ONLINE, alan.alanState);
    }

    @Test
    public void clientEventsGoOncePerInit() {
        connect("test-project");
        // A second CONNECTED report after connecting must not repeat the one-shot events.
        coreReports("onConnectStateChanged", 3);
        settle();
        // playAllowed goes out on CONNECTED, or right after initNative for an init made while online.
        List<String> firstInit = Arrays.asList("{\"playAllowed\":true}", "{\"buttonReady\":true}");
        assertEquals(firstInit, VoiceServer.clientEvents());
        // restart counts as a new init, so the same two events go out again in the same order,
        // making four in all.
        alan.restart();
        settle();
        assertEquals(Arrays.asList(firstInit.get(0), firstInit.get(1), firstInit.get(0), firstInit.get(1)),
                VoiceServer.clientEvents());
    }

    @Test
    public void listenerMayUnregisterItselfDuringDispatch() {
        alan.clearCallbacks();
        // This listener removes itself from inside dispatch, and the listener registered after it
        // must still receive the ONLINE state.
        AlanCallback once = new AlanCallback() {
            @Override
            public void onAlanStateChanged(AlanState alanState) {
                alan.unregisterCallback(this);
            }
        };
        alan.registerCallback(once);
        alan.registerCallback(events);
        connect("test-project");
        assertEquals("state:ONLINE", events.lastState());
    }

    @Test
    public void onlyChangedOptionsRestart() {
        connect("test-project");
        // The first options received reconnect once, which takes the connect count from 1 to 2.
        String options = "{\"android\":{\"isButtonHidden\":false,\"timeout\":10000}}";
        VoiceServer.sendEvent("options", options);
        settle();
        assertEquals(2, VoiceServer.connects());
        // Resending identical options leaves the count at 2, and so do options that drop timeout
        // and add only wakeWordInBackground. Only the new timeout value of 5000 reconnects, taking
        // the count to 3.
        VoiceServer.sendEvent("options", options);
        VoiceServer.sendEvent("options", "{\"android\":{\"isButtonHidden\":false,\"wakeWordInBackground\":true}}");
        settle();
        assertEquals(2, VoiceServer.connects());
        VoiceServer.sendEvent("options", "{\"android\":{\"isButtonHidden\":false,\"timeout\":5000}}");
        settle();
        assertEquals(3, VoiceServer.connects());
    }

    @Test
    public void scriptPrefixAndTextQuoting() {
        final List<String> answers = new CopyOnWriteArrayList<>();
        ScriptMethodCallback callback = (method, response, error) -> answers.add(method + " " + response);
        connect("test-project");
        // A method that already carries script:: is not prefixed again, and an empty params string
        // is answered as {}.
        alan.callProjectApi("script::greet", "", callback);
        // The quote in the text is escaped inside the JSON, and a null text is sent as the string
        // null.
        alan.playText("a\"b", callback);
        alan.playText(null, callback);
        settle();
        assertEquals(Arrays.asList("script::greet {}", "play {\"text\":\"a\\\"b\"}", "play {\"text\":\"null\"}"),
                answers);
        assertTrue(events.seen.contains("text:a\"b"));
    }

    @Test
    public void callsAreDroppedUntilConnected() {
        final List<String> answers = new CopyOnWriteArrayList<>();
        ScriptMethodCallback callback = (method, response, error) -> answers.add(method);
        // Not settled, so the first call is made while the connection is still being set up.
        alan.initWithConfig(AlanConfig.builder().setProjectId("test-project").build());
        alan.callProjectApi("whileConnecting", "{}", callback);
        settle();
        // Neither the call made while connecting nor the one made after the OFFLINE report gets
        // any answer, not even an error.
        coreReports("onConnectStateChanged", 4);
        alan.callProjectApi("whileClosed", "{}", callback);
        settle();
        coreReports("onConnectStateChanged", 3);
        alan.callProjectApi("whileConnected", "{}", callback);
        settle();
        assertEquals(Collections.singletonList("script::whileConnected"), answers);
    }

    @Test
    public void prefsAreKeptPerServerAndProject() {
        AlanPrefs prefs = new AlanPrefs(app);
        prefs.updatePath(app, "wss://h", "p/1");
        String first = prefs.getUUID();
        prefs.setButtonHidden(false);
        assertTrue(app.getSharedPreferences("AlanSDKPreferences:wss:h:p1", Context.MODE_PRIVATE).contains("hidden"));
        prefs.updatePath(app, "wss://h", "p2");
        // Each server and project pair has its own UUID, and a project with no stored value reads
        // the button as hidden.
        assertNotEquals(first, prefs.getUUID());
        assertTrue(prefs.isButtonHidden());
        // Returning to the first project finds its stored UUID again.
        prefs.updatePath(app, "wss://h", "p/1");
        assertEquals(first, prefs.getUUID());
    }
}
