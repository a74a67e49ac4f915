/*
 * Stand-in for the native core (native-lib) and the voice server behind it, which can't be had here. The shadows
 * beside this file hand it the native calls of Alan, AlanARMSpeaker and AlanRecorder; it answers through Alan's
 * Java callbacks, posted to the main looper as a connection would.
 * - initNative with a project id connects: CONNECTING, then CONNECTED after CONNECT_MILLIS and the project's
 *   "options" event when <projects dir>/<project id>.json exists (the dir is the system property
 *   "voiceserver.projects", by default stubs/projects). stopNative reports CLOSED.
 * - turn(true/false) reports the dialog state LISTEN / IDLE.
 * - callScript: "play" with text goes REPLY, sends a "text" event with that text (its reply audio is one 20 ms
 *   frame of silence a character, read by the speaker), then IDLE once that audio has had its time; "play" with
 *   data sends a "command" event with that data; "clientEvent" data is kept; "script::name" is taken. Each call
 *   answers its callback with the data it was sent; another method answers with an error. Nothing is taken
 *   while not connected. Recorded frames are taken at the pace of the audio.
 * - sendEvent and sendError are the server's side, for runs and tests.
 */
package nativelib;

import android.os.Handler;
import android.os.Looper;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.ScriptMethodCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class VoiceServer {
    public static final String PROJECTS_PROPERTY = "voiceserver.projects";
    private static final long CONNECT_MILLIS = 20;
    private static final long FRAME_MILLIS = 20;
    static final String VERSION = "stand-in core 1.0";

    private static final int CONNECTING = 1;
    private static final int CONNECTED = 3;
    private static final int CLOSED = 4;
    private static final int IDLE = 0;
    private static final int LISTEN = 1;
    private static final int REPLY = 3;

    private static Alan alan;
    private static volatile boolean connected;
    private static volatile int sampleRate = 16000;
    private static String server;
    private static String projectId;
    private static String dialogId;
    private static String wakeWordModelPath;
    private static String visualState;
    private static final List<String> clientEvents = new CopyOnWriteArrayList<>();
    private static final AtomicInteger connects = new AtomicInteger();
    private static final AtomicInteger framesReceived = new AtomicInteger();
    private static volatile float[] firstFrame;
    private static final AtomicInteger replyFrames = new AtomicInteger();

    private VoiceServer() {
    }

    static synchronized void connect(Alan client, String host, String project, String dialog, String modelPath,
                                     int rate) {
        alan = client;
        server = host;
        projectId = project;
        dialogId = dialog;
        wakeWordModelPath = modelPath;
        sampleRate = rate;
        connected = true;
        connects.incrementAndGet();
        connectionState(CONNECTING, 0);
        connectionState(CONNECTED, CONNECT_MILLIS);
        File projectFile = new File(System.getProperty(PROJECTS_PROPERTY, "stubs/projects"), project + ".json");
        if (projectFile.isFile()) {
            try {
                event("options", new String(Files.readAllBytes(projectFile.toPath()), StandardCharsets.UTF_8),
                        CONNECT_MILLIS);
            } catch (IOException e) {
                sendError("Cannot read project " + project + ": " + e.getMessage());
            }
        }
    }

    static synchronized void disconnect() {
        if (connected) {
            connected = false;
            replyFrames.set(0);
            connectionState(CLOSED, 0);
        }
    }

    static void turn(boolean on) {
        if (connected) {
            dialogState(on ? LISTEN : IDLE, 0);
        }
    }

    static boolean call(final String method, final String data, final ScriptMethodCallback callback) {
        if (!connected) {
            return false;
        }
        String error = null;
        if (method.equals("play")) {
            try {
                JSONObject json = new JSONObject(data);
                if (json.has("text")) {
                    String text = json.getString("text");
                    replyFrames.addAndGet(text.length());
                    dialogState(REPLY, 0);
                    event("text", new JSONObject().put("text", text).toString(), 0);
                    dialogState(IDLE, text.length() * FRAME_MILLIS);
                } else {
                    event("command", json.get("data").toString(), 0);
                }
            } catch (JSONException e) {
                error = "Bad play data: " + e.getMessage();
            }
        } else if (method.equals("clientEvent")) {
            clientEvents.add(data);
        } else if (!method.startsWith("script::")) {
            error = "Unknown method: " + method;
        }
        if (callback != null) {
            final String response = error == null ? data : null;
            final String failure = error;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(method, response, failure);
                }
            }, 0);
        }
        return error == null;
    }

    /**
     * Takes a recorded frame at the pace of the audio, as the microphone gives it.
     */
    static void takeFrame(float[] frame) {
        if (framesReceived.getAndIncrement() == 0) {
            firstFrame = frame;
        }
        try {
            Thread.sleep(frame.length * 1000L / sampleRate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The next 20 ms frame of the reply being spoken, or null.
     */
    static float[] nextReplyFrame() {
        if (replyFrames.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            return new float[(int) (sampleRate * FRAME_MILLIS / 1000)];
        }
        return null;
    }

    static void setVisualState(String json) {
        visualState = json;
    }

    /** The server sends an event of any name to the connected client. */
    public static void sendEvent(String name, String payload) {
        event(name, payload, 0);
    }

    /** The server reports an error to the connected client. */
    public static void sendError(String error) {
        report("onError", 0, ClassParameter.from(String.class, error));
    }

    public static String server() {
        return server;
    }

    /** How many sessions were started since the last reset. */
    public static int connects() {
        return connects.get();
    }

    public static String projectId() {
        return projectId;
    }

    public static String dialogId() {
        return dialogId;
    }

    public static String wakeWordModelPath() {
        return wakeWordModelPath;
    }

    public static String visualState() {
        return visualState;
    }

    public static List<String> clientEvents() {
        return clientEvents;
    }

    public static int framesReceived() {
        return framesReceived.get();
    }

    public static float[] firstFrame() {
        return firstFrame;
    }

    public static int replyFramesLeft() {
        return replyFrames.get();
    }

    /** Forgets every session, for a new run. */
    public static synchronized void reset() {
        connected = false;
        alan = null;
        server = null;
        projectId = null;
        dialogId = null;
        wakeWordModelPath = null;
        visualState = null;
        clientEvents.clear();
        connects.set(0);
        framesReceived.set(0);
        firstFrame = null;
        replyFrames.set(0);
    }

    private static void event(String name, String payload, long delayMillis) {
        report("onEvent", delayMillis, ClassParameter.from(String.class, name),
                ClassParameter.from(String.class, payload));
    }

    private static void connectionState(int state, long delayMillis) {
        report("onConnectStateChanged", delayMillis, ClassParameter.from(int.class, state));
    }

    private static void dialogState(int state, long delayMillis) {
        report("onDialogStateChanged", delayMillis, ClassParameter.from(int.class, state));
    }

    /** Calls one of Alan's private callbacks on the main looper, as native code would through JNI. */
    private static void report(final String callback, long delayMillis, final ClassParameter<?>... parameters) {
        post(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(alan, callback, parameters);
            }
        }, delayMillis);
    }

    private static void post(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
