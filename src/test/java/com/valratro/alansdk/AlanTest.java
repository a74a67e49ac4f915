/*
 * End-to-end tests of Alan's public calls, each of which connects through SdkTestBase. They check
 * what VoiceServer received, what the recording listener saw, and effects on the app such as
 * files, services, notifications, audio and log output. Work on background threads is waited for
 * with await, and main-thread work with settle.
 */
package com.valratro.alansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.prefs.AlanPrefs;

import nativelib.VoiceServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The client's calls end to end, through Alan and the stand-in core. */
public class AlanTest extends SdkTestBase {

    @Test
    public void connectReportsStatesToListeners() {
        // One connect reports CONNECTING and then ONLINE, each to both the state and button
        // callbacks. It uses the default server and copies the default wake-word model into the
        // files folder.
        assertTrue(connect("test-project"));

        assertEquals(Arrays.asList("state:CONNECTING", "button:CONNECTING", "state:ONLINE", "button:ONLINE"),
                events.seen);
        assertEquals(ConnectionState.CONNECTED, alan.getConnectionState());
        assertEquals("test-project", VoiceServer.projectId());
        assertEquals("wss://studio.alan.app", VoiceServer.server());
        assertEquals(Arrays.asList("{\"playAllowed\":true}", "{\"buttonReady\":true}"), VoiceServer.clientEvents());
        File model = new File(app.getFilesDir(), AlanPrefs.DEF_WAKEWORD_NAME);
        assertTrue(model.isFile());
        // The version text ends by naming the wake-word model in use.
        assertTrue(alan.getVersion().endsWith("WakeWord model: " + AlanPrefs.DEF_WAKEWORD_NAME));
    }

    @Test
    public void deprecatedInitFormsAndRestartKeepTheDialog() {
        // The three-argument form passes the server and dialog through unchanged.
        assertTrue(alan.init("wss://voice.test", "p1", "d1"));
        settle();
        assertEquals("wss://voice.test", VoiceServer.server());
        assertEquals("d1", VoiceServer.dialogId());

        // A dialogId event from the core replaces the stored dialog, so restart reconnects with d2
        // under the same project.
        VoiceServer.sendEvent("dialogId", "{\"dialogId\":\"d2\"}");
        settle();
        assertTrue(alan.restart());
        settle();
        assertEquals("p1", VoiceServer.projectId());
        assertEquals("d2", VoiceServer.dialogId());

        // The one-argument form falls back to the default server, and the three inits together
        // make three connects.
        assertTrue(alan.init("p2"));
        settle();
        assertEquals("wss://studio.alan.app", VoiceServer.server());
        assertEquals("p2", VoiceServer.projectId());
        assertEquals(3, VoiceServer.connects());
    }

    @Test
    public void initWithoutProjectIdConnectsNothing() {
        // Without a project id, init returns false and never reaches the core.
        assertFalse(alan.initWithConfig(AlanConfig.builder().setServer("wss://voice.test").build()));
        settle();
        assertFalse(alan.isInited());
        assertEquals(0, VoiceServer.connects());
    }

    @Test
    public void activateRecordsSkippingAudioAndDeactivateStops() throws Exception {
        final AtomicInteger sample = new AtomicInteger();
        // Each read fills the buffer with consecutive integers counting up from 0, so the first
        // sample of a frame equals the number of samples read before it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
                for (int i = 0; i < sizeInFloats; i++) {
                    audioData[offsetInFloats + i] = sample.getAndIncrement();
                }
                return sizeInFloats;
            }
        });
        connect("test-project");
        // Asked for before activate, so the skip applies to the recording that activate starts.
        alan.skipMillis(50);
        alan.activate();
        settle();
        assertTrue(alan.isActive());
        assertEquals("state:LISTEN", events.lastState());
        await(() -> VoiceServer.firstFrame() != null);
        // 50 ms at 16 kHz is 800 samples dropped before the first frame reaches the core.
        assertEquals(800f, VoiceServer.firstFrame()[0], 0f);

        // toggle on an active Alan deactivates it and returns the state to ONLINE.
        alan.toggle();
        settle();
        assertFalse(alan.isActive());
        assertEquals("state:ONLINE", events.lastState());
        int frames = VoiceServer.framesReceived();
        // With recording blocked, activate sends no frames: the count read before stays the same
        // after 100 ms of real time.
        alan.blockRecording(true);
        alan.activate();
        Thread.sleep(100);
        assertEquals(frames, VoiceServer.framesReceived());
    }

    @Test
    public void replyIsPlayedThroughAudioTrack() throws Exception {
        final AtomicInteger bytes = new AtomicInteger();
        // Counts every byte handed to an AudioTrack, and each float sample takes four bytes.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        connect("test-project");
        alan.playText("hello");
        settle();
        assertTrue(events.seen.contains("state:REPLY"));
        await(() -> VoiceServer.replyFramesLeft() == 0);
        // Five characters of reply: five 20 ms frames of 320 float samples.
        await(() -> bytes.get() == 5 * 320 * 4);
        assertEquals(5 * 320 * 4, bytes.get());
    }

    @Test
    public void onBackgroundDeactivatesUnlessMicrophoneIsKept() {
        connect("test-project");
        // With keepMicrophoneInBackground set to false, onBackground ends the active session.
        VoiceServer.sendEvent("options", "{\"android\":{\"keepMicrophoneInBackground\":false}}");
        settle();
        alan.activate();
        settle();
        assertTrue(alan.isActive());
        alan.onBackground();
        settle();
        assertFalse(alan.isActive());
    }

    @Test
    public void scriptCallsReachTheCoreAndAnswer() {
        final List<String> answers = new CopyOnWriteArrayList<>();
        ScriptMethodCallback callback = (method, response, error) -> answers.add(method + " " + response);
        // Made before connecting, so this call is dropped and never answered.
        alan.playText("early", callback);
        connect("test-project");

        alan.playText("hi", callback);
        // playCommand and playData both come back as command events, and call with a null callback
        // answers nothing. Only hi and greet reach answers, greet with the script:: prefix added.
        alan.playCommand("{\"go\":1}", null);
        alan.playData("{\"x\":2}", null);
        alan.callProjectApi("greet", "{\"n\":1}", callback);
        alan.call("bye", null);
        // Client events sent by the app join the ones the SDK sends on its own.
        alan.sendClientEvent("{\"e\":1}");
        settle();

        assertTrue(events.seen.contains("text:hi"));
        assertTrue(events.seen.contains("command:{\"go\":1}"));
        assertTrue(events.seen.contains("command:{\"x\":2}"));
        assertEquals(Arrays.asList("play {\"text\":\"hi\"}", "script::greet {\"n\":1}"), answers);
        assertTrue(VoiceServer.clientEvents().contains("{\"e\":1}"));
    }

    @Test
    public void visualStateNeedsInit() {
        try {
            // Before any init this throws IllegalStateException, and fail marks the test failed if
            // it returns instead.
            alan.setVisualState("{\"screen\":\"cart\"}");
            fail();
        } catch (IllegalStateException expected) {
        }
        connect("test-project");
        // After connecting, setVisuals hands the JSON to the core unchanged.
        alan.setVisuals("{\"screen\":\"cart\"}");
        assertEquals("{\"screen\":\"cart\"}", VoiceServer.visualState());
    }

    @Test
    public void serverEventsReachListeners() {
        connect("test-project");
        // A second listener shows that each event goes to every registered callback.
        Events second = new Events();
        alan.registerCallback(second);
        // Cleared so that only the events sent below are compared.
        events.seen.clear();
        VoiceServer.sendEvent("text", "{\"text\":\"hello\"}");
        VoiceServer.sendEvent("recognized", "{\"text\":\"what is\"}");
        VoiceServer.sendEvent("parsed", "{\"text\":\"what is it\"}");
        VoiceServer.sendEvent("command", "{\"data\":{\"a\":1}}");
        VoiceServer.sendEvent("custom", "{\"b\":2}");
        VoiceServer.sendError("boom");
        settle();

        // Each text, recognized and parsed event first reaches its typed callback, then onEvent
        // with its name added to the JSON. A recognized event also moves the button to PROCESS. A
        // command passes only its data, and an unknown event name goes to onEvent with the name
        // and the payload.
        assertEquals(Arrays.asList("text:hello", "json:{\"text\":\"hello\",\"name\":\"text\"}",
                "recognized:what is", "json:{\"text\":\"what is\",\"name\":\"recognized\"}", "button:PROCESS",
                "parsed:what is it", "json:{\"text\":\"what is it\",\"name\":\"parsed\"}", "command:{\"a\":1}",
                "event:custom {\"b\":2}", "error:boom"), events.seen);
        // After unregistering, only the second listener hears errors, and after clearCallbacks no
        // listener does.
        alan.unregisterCallback(events);
        VoiceServer.sendError("again");
        settle();
        assertTrue(second.seen.contains("error:again"));
        assertFalse(events.seen.contains("error:again"));
        alan.clearCallbacks();
        VoiceServer.sendError("third");
        settle();
        assertFalse(second.seen.contains("error:third"));
    }

    @Test
    public void optionsAreStoredAndNewModelIsDownloaded() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress to build the
        // model URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/models/", exchange -> {
            byte[] body = "new model".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            connect("test-project");
            assertTrue(alan.isButtonHidden());
            // These options show the button, enable the wake word in the background, hide the hint
            // panel and point to a new model to download.
            VoiceServer.sendEvent("options", "{\"android\":{\"isButtonHidden\":false,\"wakeWordEnabled\":true,"
                    + "\"wakeWordInBackground\":true,\"hideS2TPanel\":true},\"wakeWordPath\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/models/new_model.tflite\"}");
            settle();
            assertFalse(alan.isButtonHidden());
            assertTrue(alan.isHintPanelHidden());
            // Enabling the wake word in the background starts AlanService.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(AlanService.class.getName(), started.getComponent().getClassName());

            // The model is saved under the URL's file name and downloaded on its own thread, after
            // which its path is passed to the core.
            File model = new File(app.getFilesDir(), "new_model.tflite");
            await(() -> model.isFile() && model.getAbsolutePath().equals(VoiceServer.wakeWordModelPath()));
            assertEquals(model.getAbsolutePath(), VoiceServer.wakeWordModelPath());
            assertTrue(alan.getVersion().endsWith("WakeWord model: new_model.tflite"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void serviceShowsRecognizedSpeechWhileRunning() {
        ServiceController<AlanService> service = Robolectric.buildService(AlanService.class).create();
        // Starting the service puts up a foreground notification with the default listening text.
        service.startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("PelreTor is listening to your microphone",
                foreground.extras.getString(Notification.EXTRA_TEXT));

        connect("test-project");
        VoiceServer.sendEvent("recognized", "{\"text\":\"turn on\"}");
        settle();
        // The next intent Alan started for the service is replayed here by hand, and the
        // recognized text replaces the notification text under id 101.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals("turn on",
                shadowOf(notifications).getNotification(101).extras.getString(Notification.EXTRA_TEXT));

        alan.activate();
        settle();
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        // Once Alan is active, the next start removes notification 101.
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void versionAndLogging() {
        // The version text begins with the SDK version line, followed by AlanBase.
        assertTrue(alan.getVersion().startsWith("SDK version: 4.12.0\nAlanBase: "));
        // enableLogging switches AlanLogger's info output, so only the message logged while it was
        // on appears under the AlanSDK tag.
        Alan.enableLogging(true);
        AlanLogger.i("visible");
        Alan.enableLogging(false);
        AlanLogger.i("hidden");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AlanSDK");
        assertTrue(logs.stream().anyMatch(item -> item.msg.equals("visible") && item.type == Log.INFO));
        assertFalse(logs.stream().anyMatch(item -> item.msg.equals("hidden")));
    }
}
