/*
 * Runs a single process-wide object that connects a native voice-assistant engine to Android. It
 * starts and stops the native session, drives the microphone recorder and the speaker, and relays
 * engine events to registered callbacks on the main thread. The private state and event handlers
 * (onConnectStateChanged, onDialogStateChanged, onEvent, onError) have no Java callers and sit
 * under the JNI callbacks heading. They update connectionState and the dialog state, derive the
 * public alanState from them, and start or stop audio. initWithConfig must succeed before
 * activate, deactivate, setVisualState or any project API call has an effect. It always calls stop
 * first and keeps the connection parameters in static fields, so restart can reconnect without a
 * new config. Options sent by the server are saved in prefs, and a change to a setting that
 * initialisation reads triggers a restart.
 */
package com.valratro.alansdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.alanbase.DialogState;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.alanbase.recorder.AlanRecorder;
import com.valratro.alansdk.alanbase.speaker.AlanARMSpeaker;
import com.valratro.alansdk.alanbase.speaker.AlanSpeaker;
import com.valratro.alansdk.events.EventCommand;
import com.valratro.alansdk.events.EventDialogId;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.events.EventParsed;
import com.valratro.alansdk.events.EventRecognised;
import com.valratro.alansdk.events.EventText;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.prefs.AlanPrefs;
import com.valratro.alansdk.qr.QRScanActivity;
import com.valratro.alansdk.screenshot.ScreenShooter;
import com.valratro.alansdk.screenshot.ScreenshotAddon;
import com.valratro.alansdk.screenshot.UploadThread;
import com.valratro.alansdk.wakeword.DownloadListener;
import com.valratro.alansdk.wakeword.FileUtils;
import com.valratro.alansdk.wakeword.ModelDownloader;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Alan implements AlanSDK {

    /**
     * When non-empty, added after "android:" to form the platform string passed to initNative; for
     * example "x" gives "android:x". It is read only inside initWithConfig, so it must be set
     * before init or restart.
     */
    public static String PLATFORM_SUFFIX = "";
    /**
     * When non-empty, added after the SDK version name with a colon between them, in the version
     * string passed to initNative. Like PLATFORM_SUFFIX, it is read only at init.
     */
    public static String PLATFORM_VERSION_SUFFIX = "";
    public static boolean QR_EVENT_BUS_ENABLED = false;

    /**
     * Default server for the deprecated init overloads, and the server returned when a
     * production-style QR link is scanned. The server field is set to it, but initWithConfig
     * connects to lastUsedServer instead.
     */
    private static final String PROD_ENDPOINT = "wss://studio.alan.app";
    private static final String STAGE_ENDPOINT = "wss://studio.alan-stage.app";

    /**
     * These two flags make each client event go out once per initialisation. initWithConfig clears
     * them before reconnecting, so a restart sends both again.
     */
    private boolean hasPlayAllowedEvent;
    private boolean hasButtonReadyEvent;

    /**
     * These are static so restart(null) can reuse the last parameters. lastUsedDialog is also
     * overwritten by "dialogId" events, so a later restart reconnects to the dialog the server
     * last reported.
     */
    private static String lastUsedServer;
    private static String lastUsedProject;
    private static String lastUsedDialog;
    private static String lastUsedAuth;
    private final String server;
    /**
     * Becomes true only when initNative succeeds, and stop clears it. Most public operations check
     * it and silently return when it is false.
     */
    private boolean isInited = false;
    /**
     * Last dialog state reported by native code. initWithConfig resets it to IDLE, so the first
     * IDLE report after an init does not count as a transition.
     */
    private DialogState state = DialogState.IDLE;
    private ConnectionState connectionState = ConnectionState.IDLE;
    private static String modelPath;
    private AlanRecorder recorder = new AlanRecorder();
    ScreenShooter screenShooter = new ScreenShooter();
    private AlanPrefs prefs;
    /**
     * Every callback notification is posted through this handler, so listeners run on the UI
     * thread whatever thread the native side reports from.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Loaded from prefs in initWithConfig. While it is true, reaching CONNECTED or returning to
     * IDLE restarts the recorder, and deactivate leaves the recorder running.
     */
    private boolean isWakeWordEnabled;
    private boolean isRecordingBlocked = false;
    private Context context;
    private AlanSpeaker speaker;

    /**
     * State shown to callbacks. It comes from the connection state and the dialog state, and a
     * "recognized" event also sets it to PROCESS. callProjectApiInternal drops calls while it is
     * CONNECTING, OFFLINE or UNKNOWN.
     */
    public AlanState alanState;

    /**
     * Static and weakly held. If a listener is collected, its entry is skipped but not removed.
     * WeakReference uses identity equality, so registering the same callback twice gives two
     * entries and two notifications per event. Copied on write, so a listener may register or
     * unregister while events are dispatched.
     */
    private static Set<WeakReference<AlanCallback>> callbacks = new CopyOnWriteArraySet<>();

    static {
        // Loaded when the class initialises, before any native method below can be called. If the
        // library cannot be loaded, class initialisation fails.
        System.loadLibrary("native-lib");
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile Alan INSTANCE = null;

    /**
     * The context given here is kept for the life of the singleton. It is used to start services,
     * resolve file paths and send the package name to the native side.
     */
    private Alan(Context context) {
        this.server = PROD_ENDPOINT;
        this.context = context;
        AlanLogger.init(context);
        prefs = new AlanPrefs(context);
        AudioConfig.determineSupportedSampleRate(context);
        speaker = new AlanARMSpeaker();

        // Stays CONNECTING until the native side reports its first connection state.
        alanState = AlanState.CONNECTING;
    }

    // An unknown architecture is treated as 32-bit ARM
    private boolean isArm32(Context context) {
        String cpuArch = System.getProperty("os.arch");
        boolean has64BitAbi = false;
        String abiListProp = System.getProperty("ro.product.cpu.abilist");
        if (abiListProp != null && abiListProp.contains("64")) has64BitAbi = true;

        AlanLogger.d("Arch is: " + cpuArch);
        AlanLogger.d("Abilist is: " + abiListProp);
        if (cpuArch == null) return true;
        return cpuArch.contains("armeabi") && !has64BitAbi;
    }

    /**
     * Only the first call builds the instance. Later calls return it and ignore their context
     * argument.
     */
    public static Alan getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (Alan.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Alan(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Called at the start of every initWithConfig, so each init begins after the speaker is
     * released, recording has stopped and the native session is torn down.
     */
    public void stop() {
        AlanLogger.i("Stopping Alan");
        isInited = false;
        deactivate();
        speaker.release();
        stopRecording();
        stopNative();
    }

    /**
     * Despite the deprecation, this is the path every internal recording start takes. While
     * blockRecording(true) is in effect it does nothing.
     */
    @Deprecated
    public void record() {
        if (isRecordingBlocked)
            return;
        recorder.startRecording();
    }

    public void stopRecording() {
        recorder.stopRecording();
    }

    /**
     * Blocking also stops the recording already in progress. Unblocking does not resume it;
     * recording restarts on the next record call, for example at the next LISTEN state.
     */
    public void blockRecording(boolean block) {
        isRecordingBlocked = block;
        if (block)
            stopRecording();
    }

    @Deprecated
    public void speak() {
        speaker.startPlaying();
    }

    private void stopPlaying() {
        speaker.stopPlaying();
    }

    /*
    ===========================================================
    Event Handlers
    ===========================================================
    */
    private void handleOptions(final EventOptions options) {
        prefs.setKeepMicrophoneInBackground(options.getAndroidSettings().keepMicrophoneInBackground);
        prefs.setWakewordInBackground(options.getAndroidSettings().wakeWordInBackground);
        if (prefs.wakewordInBackground()) {
            AlanLogger.i("Starting service");
            ComponentName name;
            // Android 8 and later require startForegroundService when starting the service from
            // the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                name = context.getApplicationContext().startForegroundService(new Intent(context.getApplicationContext(), AlanService.class));
            else
                name = context.getApplicationContext().startService(new Intent(context.getApplicationContext(), AlanService.class));
            if (name != null)
                AlanLogger.d("Service started with name: " + name.flattenToShortString());
            else
                AlanLogger.w("Service did not started");
        } else {
            AlanLogger.i("Stopping service");
            context.stopService(new Intent(context, AlanService.class));
        }

        boolean needRestart = false;
        if (prefs.isWakeWordEnabled() != options.getAndroidSettings().isWakeWordEnabled()) {
            prefs.setWakeWordState(options.getAndroidSettings().isWakeWordEnabled());
            isWakeWordEnabled = options.getAndroidSettings().isWakeWordEnabled();
            // On API 24 and 25 the new wake word preference is still saved, but the in-memory flag
            // is forced off and no restart is requested for this change.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1)
                needRestart = true;
            else
                isWakeWordEnabled = false;
        }
        if (prefs.isButtonHidden() != options.getAndroidSettings().isButtonHidden) {
            prefs.setButtonHidden(options.getAndroidSettings().isButtonHidden);
            needRestart = true;
        }
        if (!prefs.getTimeout().equals(options.getAndroidSettings().getTimeout())) {
            prefs.setTimeout(options.getAndroidSettings().getTimeout());
            needRestart = true;
        }
        if (prefs.hideS2TPanel() != options.getAndroidSettings().shouldHideS2TPanel()) {
            prefs.setHideS2TPanel(options.getAndroidSettings().shouldHideS2TPanel());
            needRestart = true;
        }

        if (prefs.isScreenshotsEnabled() != options.getAndroidSettings().isScreenShotsEnabled()) {
            prefs.setScreenshotsEnabled(options.getAndroidSettings().isScreenShotsEnabled());
            needRestart = true;
        }

        // The stored value may be a local file path written by onDownloaded, so only file names
        // are compared, ignoring case.
        String storedModelName = Utils.extractFileNameFromUrl(prefs.getWakeWordModelUrl());
        if (!storedModelName.equalsIgnoreCase(options.getWakeWordModelName())) {
            ModelDownloader downloader = new ModelDownloader();
            downloader.download(context, new DownloadListener() {
                @Override
                public void onDownloaded(String url) {
                    // The local path of the downloaded file replaces the stored URL, and the
                    // restart lets initWithConfig pass the new model to the native side.
                    modelPath = Utils.getWakeWordModelFile(context, Utils.extractFileNameFromUrl(url)).getAbsolutePath();
                    prefs.setWakeWordModelUrl(modelPath);
                    restart();
                }

                @Override
                public void onDownloadFailed() {
                    AlanLogger.e("Failed to download new model");
                }
            }, options.wakeWordPath);
        }
        if (needRestart) {
            AlanLogger.i("Options changed -- need restart");
            restart();
        }
    }

    /**
     * The service receives recognised text only while it is running; otherwise nothing is sent.
     */
    private void handleRecognizedEvent(EventRecognised event) {
        if (AlanService.isRunning) {
            Intent i = AlanService.getSpeechIntent(context, event.getText());
            context.startService(i);
        }
    }

    private void handleTextEvent(EventText event) {
        if (AlanService.isRunning) {
            Intent i = AlanService.getSpeechIntent(context, event.getText());
            context.startService(i);
        }
    }

    /**
     * Does nothing beyond a warning unless the server's options enabled screenshots. Saved shots
     * are uploaded later, when the dialog returns to IDLE.
     */
    public void takeScreenshot(Activity activity, String sessionId) {
        if (prefs.isScreenshotsEnabled()) {
            AlanLogger.i("Taking screenshot");
            String shot = screenShooter.shot(activity, sessionId);
            if (shot != null)
                AlanLogger.i("Saved new screenshot: " + shot);
            else
                AlanLogger.e("Cannot take screenshot");
        } else {
            AlanLogger.w("Screenshots are disabled!");
        }
    }

    public boolean isHintPanelHidden() {
        return prefs.hideS2TPanel();
    }

    public boolean isButtonHidden() {
        return prefs.isButtonHidden();
    }

    public void setButtonSize(int size) {
        prefs.setButtonSize(size);
    }

    public int getButtonSize() {
        return prefs.getButtonSize();
    }

    public Map<String, String> getCustomLogos() {
        return prefs.getCustomLogos();
    }

    public void setCustomLogos(Map<String, String> logos) {
        prefs.setCustomLogos(logos);
    }

    /**
     * In wake-word mode, the microphone and speaker start as soon as the connection is up, without
     * the user activating anything.
     */
    private void handleConnectionState(ConnectionState state) {
        if (state == ConnectionState.CONNECTED) {
            if (isWakeWordEnabled) {
                record();
                speak();
            }
        }

    }

    /**
     * Returning to IDLE restarts the recorder in wake-word mode, so listening for the wake word
     * continues after each dialog turn.
     */
    private void handleDialogState(DialogState state) {
        if (state == DialogState.IDLE) {
            if (isWakeWordEnabled) {
                record();
            }
        }

    }
    /*
    =============================================================
    JNI Callbacks
    =============================================================
    */

    private void uploadPendingScreenshots() {
        // Runs on a new thread and uploads to lastUsedServer, the server of the latest init.
        new UploadThread(context, lastUsedServer).start();
    }

    /**
     * A null config reuses the static lastUsed values. The result is false when no project id was
     * ever supplied.
     */
    public boolean restart() {
        return initWithConfig(null);
    }

    /**
     * handleConnectionState runs before alanState is updated. An IDLE report leaves alanState
     * unchanged. For example, CONNECTED sets ONLINE, and then the not-yet-sent client events go
     * out.
     */
    private void onConnectStateChanged(final int connectionStateRaw) {
        ConnectionState connectionState = ConnectionState.fromInt(connectionStateRaw);
        this.connectionState = connectionState;
        AlanLogger.i("Connection state: " + connectionState.name());
        handleConnectionState(connectionState);

        switch (connectionState) {
            case IDLE:
                break;
            case CONNECTING:
            case AUTHORIZING:
                alanState = AlanState.CONNECTING;
                break;
            case CONNECTED:
                alanState = AlanState.ONLINE;
                // This follows the ONLINE assignment on purpose: sendClientEvent goes through
                // callProjectApiInternal, which would drop the event while alanState is still
                // CONNECTING.
                sendPlayAllowedEvent();
                sendButtonReadyEvent();
                break;
            case CLOSED:
                alanState = AlanState.OFFLINE;
                break;
        }

        // The runnable reads the alanState field when it runs, not when it is posted, so a change
        // made in between is the one listeners see.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<AlanCallback> ref : callbacks) {
                    AlanCallback callback = ref.get();
                    if (callback != null) {
                        callback.onAlanStateChanged(alanState);
                        callback.onButtonState(alanState);
                    }
                }
            }
        });
    }

    /**
     * Sent after init when already connected, else on CONNECTED, so it is not dropped while the
     * connection is still being made.
     */
    private void sendPlayAllowedEvent() {
        if (!hasPlayAllowedEvent && connectionState == ConnectionState.CONNECTED) {
            hasPlayAllowedEvent = true;
            try {
                JSONObject object = new JSONObject();
                object.put("playAllowed", true);
                sendClientEvent(object.toString());
                AlanLogger.w("clientEvent \"playAllowed\" is sent");
            } catch (JSONException e) {
                AlanLogger.e("sendPlayAllowedEvent - failed to create json");
            }
        }
    }

    /**
     * Unlike playAllowed, there is no connection check here, because this is called only from the
     * CONNECTED branch.
     */
    private void sendButtonReadyEvent() {
        if (!hasButtonReadyEvent) {
            hasButtonReadyEvent = true;
            try {
                JSONObject object = new JSONObject();
                object.put("buttonReady", true);
                sendClientEvent(object.toString());
                AlanLogger.w("clientEvent \"buttonReady\" is sent");
            } catch (JSONException e) {
                AlanLogger.e("sendButtonReadyEvent - failed to create json");
            }
        }
    }

    /**
     * The method name has no "script::" prefix. The event is dropped silently when the SDK is not
     * inited or alanState is not connected.
     */
    public void sendClientEvent(String data) {
        callProjectApiInternal("clientEvent", data, null, false);
    }

    /**
     * Only a change into IDLE from another state uploads pending screenshots; repeated IDLE
     * reports do not.
     */
    private void onDialogStateChanged(int stateCode) {
        DialogState dialogState = DialogState.fromInt(stateCode);
        if (dialogState == DialogState.IDLE && dialogState != state) {
            uploadPendingScreenshots();
        }
        state = dialogState;
        AlanLogger.i("DialogState: " + dialogState.name());
        switch (dialogState) {
            case IDLE:
                alanState = AlanState.ONLINE;
                break;
            case LISTEN:
                // Starts the microphone unless recording is blocked. The running service is
                // notified with null text, which starts a new speech intent without content.
                record();

                alanState = AlanState.LISTEN;

                if (AlanService.isRunning) {
                    Intent i = AlanService.getSpeechIntent(context, null);
                    context.startService(i);
                }
                break;
            case PROCESS:
                // PROCESS and REPLY both start the speaker, so playback is ready before the reply
                // audio arrives.
                speak();
                alanState = AlanState.PROCESS;
                break;
            case REPLY:
                alanState = AlanState.REPLY;
                speak();
                break;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                for (WeakReference<AlanCallback> callbackRef : callbacks) {
                    final AlanCallback alanCallback = callbackRef.get();
                    if (alanCallback != null) {
                        alanCallback.onAlanStateChanged(alanState);
                        alanCallback.onButtonState(alanState);
                    }
                }

            }
        });
    }

    /**
     * The event is logged on the calling thread, but all parsing and dispatch happen on the main
     * thread. For "text", "recognized" and "parsed", each listener gets the typed event and also a
     * JSON string of the payload with a "name" field added. Listener exceptions are caught only
     * for "options". "dialogId" notifies nobody. Unknown names are passed on raw as name and
     * payload.
     */
    private void onEvent(final String event, final String data) {
        AlanLogger.event("New event: \"" + event + "\", with payload: " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case "text":
                        EventText text = EventText.fromJson(data);
                        handleTextEvent(text);
                        for (WeakReference<AlanCallback> callbackRef : callbacks) {
                            final AlanCallback alanCallback = callbackRef.get();
                            if (alanCallback != null) {
                                alanCallback.onTextEvent(text);
                                // The payload is parsed again for each listener, so each one gets
                                // its own object. For example, {"text":"hi"} becomes
                                // {"text":"hi","name":"text"}.
                                JsonObject dataForJs = new Gson().fromJson(data, JsonObject.class);
                                dataForJs.addProperty("name", event);
                                alanCallback.onEvent(dataForJs.toString());
                            }
                        }
                        break;
                    case "options":
                        EventOptions option = EventOptions.fromJson(data);
                        handleOptions(option);
                        for (WeakReference<AlanCallback> callbackRef : callbacks) {
                            final AlanCallback alanCallback = callbackRef.get();
                            if (alanCallback != null) {
                                try {
                                    // The catch keeps one failing listener from stopping the rest
                                    // of the options dispatch.
                                    alanCallback.onOptionsReceived(option);
                                } catch (Exception e) {
                                    AlanLogger.e(e);
                                }
                            }
                        }
                        break;
                    case "command":
                        for (WeakReference<AlanCallback> callbackRef : callbacks) {
                            final AlanCallback alanCallback = callbackRef.get();
                            if (alanCallback != null) {
                                // The payload is parsed separately for each of the two calls, so
                                // the two methods receive distinct EventCommand objects.
                                alanCallback.onCommandReceived(EventCommand.fromPayload(data));
                                alanCallback.onCommand(EventCommand.fromPayload(data));
                            }
                        }
                        break;
                    case "recognized":
                        EventRecognised r = EventRecognised.fromJson(data);
                        handleRecognizedEvent(r);
                        for (WeakReference<AlanCallback> callbackRef : callbacks) {
                            final AlanCallback alanCallback = callbackRef.get();
                            if (alanCallback != null) {
                                alanCallback.onRecognizedEvent(r);
                                JsonObject dataForJs = new Gson().fromJson(data, JsonObject.class);
                                dataForJs.addProperty("name", event);
                                alanCallback.onEvent(dataForJs.toString());
                            }
                        }

                        // alanState is assigned inside the loop, so it changes to PROCESS only
                        // when at least one entry is registered. Listeners here get only
                        // onButtonState, not onAlanStateChanged.
                        for (WeakReference<AlanCallback> callbackRef : callbacks) {
                            alanState = AlanState.PROCESS;
                            final AlanCallback alanCallback = callbackRef.get();
                            if (alanCallback != null) {
                                alanCallback.onButtonState(alanState);
                            }
                        }
                        break;
                    case "parsed":
                        for (WeakReference<AlanCallback> callbackRef : callbacks) {
                            final AlanCallback alanCallback = callbackRef.get();
                            if (alanCallback != null) {
                                alanCallback.onParsedEvent(EventParsed.fromJson(data));
                                JsonObject dataForJs = new Gson().fromJson(data, JsonObject.class);
                                dataForJs.addProperty("name", event);
                                alanCallback.onEvent(dataForJs.toString());
                            }
                        }
                        break;
                    case "dialogId":
                        // Saving the dialog id means restart(null) reconnects to this dialog.
                        lastUsedDialog = EventDialogId.fromJson(data).getDialogId();
                        break;
                    default:
                        for (WeakReference<AlanCallback> callbackRef : callbacks) {
                            final AlanCallback alanCallback = callbackRef.get();
                            if (alanCallback != null) {
                                alanCallback.onEvent(event, data);
                            }
                        }
                }
            }
        });
    }

    /**
     * The error is logged at once on the calling thread, and the listeners hear about it later on
     * the main thread.
     */
    private void onError(final String error) {
        AlanLogger.e("Native error: " + error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<AlanCallback> callbackRef : callbacks) {
                    final AlanCallback alanCallback = callbackRef.get();
                    if (alanCallback != null) {
                        alanCallback.onError(error);
                    }
                }
            }
        });
    }
    /* ----------------------------------------------------------- */

    /*
    ===========================================================
    Init/exit
    ===========================================================
    */
    @Deprecated
    public boolean init(String server, String projectId, String dialogId, String auth) {
        return initWithConfig(AlanConfig
                .builder()
                .setServer(server)
                .setProjectId(projectId)
                .setDialogId(dialogId)
                .setDataObject(auth).build());
    }

    @Deprecated
    public boolean init(String server, String project, String dialog) {
        return init(server, project, dialog, null);
    }

    @Deprecated
    public boolean init(String project, String dialog) {
        return init(PROD_ENDPOINT, project, dialog, null);
    }

    @Deprecated
    public boolean init(String project) {
        return init(PROD_ENDPOINT, project, null, null);
    }

    /**
     * Initializing or restarting SDK with new parameters.
     *
     * @param config AlanConfig instance, or null to reconnect with the last used parameters
     * @return true if the native part was inited
     */
    public boolean initWithConfig(AlanConfig config) {
        // The flags are cleared before stop so this connection sends both client events again. The
        // order of steps is: stop, save the new parameters, check the project id, resolve the wake
        // word model path, then start native. Passing null skips the parameter update, which is
        // how restart works.
        hasButtonReadyEvent = false;
        hasPlayAllowedEvent = false;
        stop();
        state = DialogState.IDLE;

        if (config != null) {
            lastUsedServer = config.getServer();
            lastUsedProject = config.getProjectId();
            lastUsedDialog = config.getDialogId();
            lastUsedAuth = config.getDataObject();
        }
        AlanLogger.i("Connecting to the " + lastUsedServer + ", with projectId: " + lastUsedProject + ", dialogId: " + lastUsedDialog + "\nAuthJson: " + (lastUsedAuth == null ? "none" : "set"));

        // With no project id, either now or from a previous init, the method returns false and
        // nothing is started, because stop has already run.
        if (lastUsedProject == null) {
            AlanLogger.e("Project id is null! Aborting connection");
            isInited = false;
            return isInited;
        }

        // Stored settings are kept per server and project, so the reads that follow come from that
        // server and project's stored values.
        prefs.updatePath(context, lastUsedServer, lastUsedProject);
        modelPath = prefs.getWakeWordModelUrl();
        // When no model is stored, the one bundled with the SDK is copied to local storage and its
        // path saved, so this happens once.
        if (modelPath == null || modelPath.isEmpty()) {
            modelPath = FileUtils.copyTfModel(context);
            prefs.setWakeWordModelUrl(modelPath);
        }
        isWakeWordEnabled = prefs.isWakeWordEnabled();
        // The native side gets a null model path when wake word is off, and also on API 24 and 25
        // even if the preference is on.
        String wwPathIfNeeded = isWakeWordEnabled ? modelPath : null;
        String wakeWordModelPath = (Build.VERSION.SDK_INT == Build.VERSION_CODES.N
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) ? null : wwPathIfNeeded;
        // For example, with VERSION_NAME V and suffix "x" the version string is "V:x"; with an
        // empty or null suffix it is just V.
        String version = PLATFORM_VERSION_SUFFIX == null || PLATFORM_VERSION_SUFFIX.isEmpty() ? BuildConfig.VERSION_NAME : BuildConfig.VERSION_NAME + ":" + PLATFORM_VERSION_SUFFIX;
        String platform = PLATFORM_SUFFIX == null || PLATFORM_SUFFIX.isEmpty() ? "android" : "android:" + PLATFORM_SUFFIX;
        isInited = initNative(lastUsedServer, lastUsedProject, lastUsedDialog, lastUsedAuth, wakeWordModelPath,
                prefs.getUUID(), version, platform, context.getPackageName(), AudioConfig.SAMPLE_RATE);

        // This sends playAllowed right away only if connectionState already says CONNECTED;
        // otherwise the CONNECTED report sends it.
        if (isInited)
            sendPlayAllowedEvent();
        return isInited;
    }


    /**
     * Sets a static flag on the logger, so it applies to every instance and can be called before
     * getInstance.
     */
    public static void enableLogging(boolean enabled) {
        AlanLogger.SHOULD_LOG = enabled;
    }

    @Override
    public void setVisualState(String stateString) {
        // Unlike the other operations, which log and return when not inited, this throws.
        if (!isInited())
            throw new IllegalStateException("Init Alan first!");
        setParamsNative(stateString);
    }

    @Deprecated
    public void setVisuals(String stateString) {
        setVisualState(stateString);
    }

    public boolean isInited() {
        return isInited;
    }

    /**
     * Returns three lines: the SDK version, the native library version, and the file name of the
     * stored wake word model.
     */
    public String getVersion() {
        String baseVersion = "AlanBase: " + getVersionNative();
        String modelVersion = "WakeWord model: " + Utils.extractFileNameFromUrl(prefs.getWakeWordModelUrl());
        return "SDK version: " + BuildConfig.VERSION_NAME + "\n" + baseVersion + "\n" + modelVersion;
    }

    @Override
    public void activate() {
        // Needs an inited SDK and a CONNECTED connection. It then turns the native dialog on and
        // starts recording (unless blocked) and playback.
        if (!isInited()) {
            AlanLogger.w("Performing stop when sdk is not inited yet");
            return;
        }
        if (connectionState != ConnectionState.CONNECTED) {
            AlanLogger.i("Alan is not connected to backend");
            return;
        }
        turn(true);
        record();
        speak();
    }

    @Deprecated
    public void turnOn() {
        activate();
    }

    @Override
    public void deactivate() {
        if (!isInited()) {
            AlanLogger.w("Performing stop when sdk is not inited yet");
            return;
        }
        // In wake-word mode the recorder keeps running so the wake word can still be heard.
        // Playback stops whenever the SDK is inited, but the native side is turned off only while
        // connected.
        if (!isWakeWordEnabled) {
            stopRecording();
        }
        stopPlaying();
        if (connectionState != ConnectionState.CONNECTED) {
            AlanLogger.i("Alan is not connected to backend");
            return;
        }
        turn(false);
    }

    @Override
    public boolean isActive() {
        // Derived from alanState only, so ONLINE, CONNECTING, OFFLINE and UNKNOWN all count as
        // inactive.
        return alanState == AlanState.LISTEN || alanState == AlanState.PROCESS || alanState == AlanState.REPLY;
    }

    @Deprecated
    public void turnOff() {
        deactivate();
    }

    public void toggle() {
        if (!isInited()) {
            AlanLogger.i("Alan is not inited!");
            return;
        }
        if (connectionState != ConnectionState.CONNECTED) {
            AlanLogger.i("Alan is not connected to backend");
            return;
        }
        // The choice uses the dialog state, not alanState: any non-IDLE state deactivates.
        if (state != DialogState.IDLE) {
            deactivate();
        } else {
            activate();
        }
    }

    public void registerCallback(AlanCallback cb) {
        // Each call adds a new weak entry, because WeakReference equality is by identity; see the
        // note on callbacks.
        callbacks.add(new WeakReference<>(cb));
    }

    public void unregisterCallback(AlanCallback cb) {
        // Removes only the first entry whose listener equals cb. Removing during iteration is
        // allowed because the copy-on-write iterator works on a snapshot.
        for (Iterator<WeakReference<AlanCallback>> it = callbacks.iterator(); it.hasNext(); ) {
            WeakReference<AlanCallback> ref = it.next();
            AlanCallback registered = ref.get();
            if (registered != null && registered.equals(cb)) {
                callbacks.remove(ref);
                break;
            }
        }
    }

    public void clearCallbacks() {
        // The set is static, so this removes every listener for all users of the class.
        callbacks.clear();
    }

    public DialogState getDialogState() {
        return state;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /*
    ===========================================================
    Play command/text/JsonCall
    ===========================================================
    */

    @Override
    public void playText(String text) {
        // JSONObject.quote escapes the text, so a quote inside it becomes \". A null text is sent
        // as the string "null" because of String.valueOf.
        callProjectApiInternal("play", "{\"text\":" + JSONObject.quote(String.valueOf(text)) + "}", null, false);
    }

    @Override
    public void playText(String text, ScriptMethodCallback cb) {
        callProjectApiInternal("play", "{\"text\":" + JSONObject.quote(String.valueOf(text)) + "}", cb, false);
    }

    @Override
    public void playCommand(String commandData, ScriptMethodCallback cb) {
        // commandData is inserted unescaped and must already be valid JSON. For example, {"x":1}
        // is sent as {"data":{"data":{"x":1}}}.
        callProjectApiInternal("play", "{\"data\":{\"data\":" + commandData + "}}", cb, false);
    }

    @Deprecated
    public void playData(String commandData, ScriptMethodCallback cb) {
        // Wraps the data once, where playCommand wraps it twice: {"x":1} becomes {"data":{"x":1}}.
        callProjectApiInternal("play", "{\"data\":" + commandData + "}", cb, false);
    }

    @Override
    public void callProjectApi(String scriptMethod, String data) {
        callProjectApi(scriptMethod, data, null);
    }

    @Override
    public void callProjectApi(final String scriptMethod, final String data, ScriptMethodCallback cb) {
        // Adds the prefix only when it is missing, so "greet" and "script::greet" both call
        // "script::greet". A null scriptMethod throws.
        if (scriptMethod.startsWith("script::"))
            callProjectApiInternal(scriptMethod, data, cb, false);
        else
            callProjectApiInternal("script::" + scriptMethod, data, cb, false);
    }

    private void callProjectApiInternal(final String scriptMethod, final String data, final ScriptMethodCallback cb, boolean turnOn) {
        // In the early returns below, the call is dropped and cb is never invoked, so callers
        // waiting on cb get no answer.
        if (!isInited()) {
            AlanLogger.i("Alan is not inited!");
            return;
        }
        //Do not make any actions when not connected

        if (alanState == AlanState.CONNECTING
                || alanState == AlanState.OFFLINE
                || alanState == AlanState.UNKNOWN) {
            AlanLogger.d("Skipping action. " + scriptMethod + ", Alan is not connected");
            return;
        }


        // Null or empty data is sent as an empty JSON object.
        final String dataActual = data == null || data.isEmpty() ? "{}" : data;
        if (turnOn)
            activate();
        // The native call always happens on the main thread 30 ms later, after activate has run
        // when turnOn is set.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callScript(scriptMethod, dataActual, cb);
            }
        }, 30);
    }

    @Deprecated
    public void call(String scriptMethod, String data) {
        callProjectApi(scriptMethod, data, null);
    }

    @Deprecated
    public void call(String scriptMethod, String data, ScriptMethodCallback cb) {
        callProjectApi(scriptMethod, data, cb);
    }
    /* ----------------------------------------------------------- */

    /*
    ===========================================================
    QR code
    ===========================================================
    */

    private static int REQUEST_CODE_QR = 0xFE20;

    /**
     * The result arrives in the parent's onActivityResult; pass it to handleActivityResult to get
     * the parameters.
     */
    public static void openQRScanner(Activity parent) {
        Intent i = new Intent(parent, QRScanActivity.class);
        parent.startActivityForResult(i, REQUEST_CODE_QR);
    }

    public static SdkParams handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes give null, so callers can pass every activity result
        // here.
        if (requestCode != REQUEST_CODE_QR)
            return null;
        if (resultCode != Activity.RESULT_OK || data == null)
            return null;
        String barcodeStr = data.getStringExtra("BARCODE");
        return extractParamsFromBarcode(barcodeStr);
    }

    /**
     * barcode must be non-null. Three forms are accepted: a value ending in ".json" becomes
     * videoJson, an https link to the studio yields server and project id (another link gives
     * null), and anything else is parsed as SdkParams JSON, with null returned on failure.
     */
    public static SdkParams extractParamsFromBarcode(String barcode) {
        AlanLogger.i("Got barcode: " + barcode);
        if (barcode.endsWith(".json")) {
            SdkParams params = new SdkParams();
            params.videoJson = barcode;
            return params;
        } else if (barcode.startsWith("https://")) {
            SdkParams params = new SdkParams();
            if (barcode.startsWith("https://studio.alan-stage.app/")) {
                params.server = STAGE_ENDPOINT;
                // 30 and 24 are the lengths of the two prefixes, so everything after the prefix's
                // final slash, including any further path, becomes the project id.
                params.projectId = barcode.substring(30);
            } else if (barcode.startsWith("https://studio.alan.app/")) {
                params.server = PROD_ENDPOINT;
                params.projectId = barcode.substring(24);
            } else {
                return null;
            }
            return params;
        } else {
            try {
                Gson gson = new Gson();
                // Malformed JSON is caught and gives null; fields missing from valid JSON stay at
                // their SdkParams defaults.
                return gson.fromJson(barcode, SdkParams.class);
            } catch (Exception e) {
                AlanLogger.e("Failed to parse barcode");
                return null;
            }
        }
    }

    /* ----------------------------------------------------------- */

    /*
    ===========================================================
    Auxiliary
    ===========================================================
    */

    public void skipMillis(int millis) {
        // Passes the request to the recorder, which owns the audio stream.
        recorder.skipMillis(millis);
    }

    /* Native calls */
    private native boolean initNative(String server,
                                      String alanId,
                                      String dialogId,
                                      String dataObject,
                                      String wakeWordModelPath,
                                      String uuid,
                                      String version,
                                      String platform,
                                      String sourceApp,
                                      int sampleRate);

    private native void stopNative();

    private native boolean setParamsNative(String json);

    private native String getVersionNative();

    private native void resetNative();

    /**
     * Called only from the delayed runnable in callProjectApiInternal, and so always on the main
     * thread.
     */
    private native boolean callScript(String scriptMethod, String data, ScriptMethodCallback cb);

    /**
     * Called only after activate or deactivate has checked that the SDK is inited and connected.
     */
    private native void turn(boolean state);

    /* Other */

    public void setScreenshotAddon(ScreenshotAddon addon) {
        // Passes the addon on to the shooter used by takeScreenshot.
        if (screenShooter != null) {
            screenShooter.setAddon(addon);
        }
    }

    /*
    ===========================================================
    On life cycle callbacks
    ===========================================================
    */

    public void onBackground() {
        // Unless the options allowed keeping the microphone in the background, this deactivates
        // and also stops recording explicitly. The explicit stop is needed because deactivate
        // keeps the recorder running in wake-word mode and returns early when the SDK is not
        // inited.
        if (!prefs.keepMicrophoneInBackground()) {
            deactivate();
            stopRecording();
        }
    }

    public void onForeground() {
        // Only wake-word mode restarts the recorder here; otherwise recording waits for the next
        // activation.
        if (isWakeWordEnabled)
            record();
    }
}
