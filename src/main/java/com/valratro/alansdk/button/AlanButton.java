/*
 * Shows a draggable floating voice button that forwards taps, commands and callbacks to an Alan
 * instance and mirrors that instance's state in its colours and hint panels. Construction inflates
 * the layout, reads the alignment attribute, registers with EventBus and calls init. init fetches
 * the instance from Alan.getInstance, picks the starting colour from the connection state and
 * registers the AlanStateListener. The first onDraw with a non-zero size sizes the button, places
 * it on the right edge and loads custom logos, and later draws re-stick it to the remembered side
 * whenever its X changes. A touch listener tells taps, long holds, five-second QR holds and drags
 * apart, and state changes reach the StateHandler through setState.
 */
package com.valratro.alansdk.button;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.AlanSDK;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.BuildConfig;
import com.valratro.alansdk.R;
import com.valratro.alansdk.ScriptMethodCallback;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.button.animations.ButtonXAnimation;
import com.valratro.alansdk.button.animations.HintHideAnimation;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.prefs.AlanPrefs;
import com.valratro.alansdk.qr.BarcodeEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AlanButton extends FrameLayout implements AlanSDK {
    /**
     * Passed to requestPermissions; the host activity receives it in its permission result
     * callback and can use it to recognise the RECORD_AUDIO request.
     */
    public static final Integer REQUEST_CODE_AUDIO_PERMISSIONS = 9009;

    public static final int BUTTON_LEFT = 1;
    public static final int BUTTON_RIGHT = 2;
    /**
     * In pixels, with two uses: the distance a finger must travel before a touch becomes a drag,
     * and the X below which the button counts as left-aligned when the hint panel is chosen.
     */
    private static final float DRAG_TRESHOLD = 100f;
    private static final String TAG = "AlanButton";
    /**
     * 5000 ms; a press held this long fires QrTimerTask, and the release then skips the click.
     */
    private static final long QR_PRESS_TIME = TimeUnit.SECONDS.toMillis(5);
    /**
     * Receives the QR long-press; the constructor installs a default that opens the QR scanner,
     * and a null listener makes the timer do nothing beyond setting QR mode.
     */
    public AlanButtonInteractionListener buttonInteractionListener;
    public View button;
    /**
     * The hint panel on the side away from the button, chosen by resetHintPanelState; it is null
     * until that first runs, and the hint methods return early while it is null.
     */
    View activeHintPanel;
    TextView activeHintText;
    private GradientButton gradientBg;
    private Alan sdk;
    private View hintPanelLeft;
    private TextView hintTextLeft;
    private View hintPanelRight;
    private TextView hintTextRight;
    private boolean showHintPanel = true;
    private boolean showAlanButton = true;
    private boolean needsInitialLayout = true;
    /**
     * While true, onDraw and stickToEdge leave the button where it is; the end of each drag sets
     * it back to false.
     */
    public boolean stopStick = false;
    private ButtonXAnimation buttonXAnimation; // this holder class for "X" coordinate animation
    private StateHandler stateHandler;
    /**
     * Callbacks registered through the button, kept so initWithConfig can re-register them after
     * it clears the SDK's callbacks; insertion order is kept and duplicates are ignored.
     */
    private Set<AlanCallback> buttonCallbacks = new LinkedHashSet<>();
    /**
     * Last X seen by onDraw; it starts at a value the button's X does not take after layout, so
     * the first draw counts the position as changed.
     */
    private float oldX = -100;
    private AlanStateListener stateListener;

    private boolean clickState = false;
    private boolean dragState = false;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used to measure how far the finger has
     * moved.
     */
    private float startX = 0;
    private float startY = 0;
    /**
     * Offset between the finger and the button at ACTION_DOWN, kept so the button does not jump
     * under the finger while dragging.
     */
    private float deltaX = 0, deltaY = 0;
    /**
     * Display size, filled only in the constructor and read by the drag clamp in
     * ButtonTouchListener.
     */
    private Point displaySize;
    /**
     * Set by QrTimerTask when the five-second hold fires; the next ACTION_UP then skips click and
     * hint handling and clears it.
     */
    private boolean isQrMode = false;
    private Timer qrTimer;
    private QrTimerTask qrTimerTask;
    private long touchDownTime = 0;
    private HintHideAnimation hintHideAnimation;
    /**
     * One-shot flags so the micAllowed and firstClick client events are sent at most once per
     * initWithConfig.
     */
    private boolean hasMicAllowedEvent;
    private boolean hasFirstTapEvent;
    /**
     * BUTTON_LEFT or BUTTON_RIGHT; the side the button returns to after draws and drags.
     */
    private int buttonPosition;

    private ColorManager colorManager;


    public AlanButton(Context context,
                      AttributeSet attrs) {
        super(context, attrs);

        // inflate view

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AlanButton,
                0, 0);

        try {
            // Defaults to the right edge when the layout does not set the attribute; recycling in
            // finally releases the TypedArray even if reading throws.
            buttonPosition = a.getInt(R.styleable.AlanButton_button_horizontal_align, BUTTON_RIGHT);
        } finally {
            a.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added as a child.
        View buttonView = inflater.inflate(R.layout.alan_button, null);
        addView(buttonView);
        gradientBg = findViewById(R.id.button_background);
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        displaySize = new Point();
        display.getSize(displaySize);

        this.buttonInteractionListener = new AlanButtonInteractionListener() {
            @Override
            public void onQRTime() {
                // Runs on QrTimerTask's Timer thread; getActivity returns null when the view's
                // context wraps no Activity.
                Alan.openQRScanner(getActivity());
            }
        };

        colorManager = new ColorManager(getContext());
        stateListener = new AlanStateListener(this, colorManager);

        // Paired with the unregister in onDetachedFromWindow; this registration is what delivers
        // scanner results to onBarcodeEvent.
        EventBus.getDefault().register(this);

        // init relies on gradientBg and colorManager, which are set above.
        init();
        // this required to call onDraw when you use custom layout
        // (most likely some parent layout will not call your custom view's onDraw)
        setWillNotDraw(false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        AlanLogger.e("on save instance");
        // Tells the SDK the host is going to the background when the view saves its state;
        // onRestoreInstanceState reports the return to the foreground.
        if (sdk != null) sdk.onBackground();
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        AlanLogger.e("on restore instance");
        if (sdk != null) sdk.onForeground();
    }

    /**
     * ASYNC mode delivers the event on an EventBus background thread, not the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBarcodeEvent(BarcodeEvent event) {
        SdkParams params = Alan.extractParamsFromBarcode(event.getPayload());

        // Only QR payloads that parse to params without videoJson re-initialise the button; all
        // others are ignored. initWithConfig registers the state listener again on the instance it
        // fetches.
        if (params != null && params.videoJson == null) {
            sdk.unregisterCallback(stateListener);
            initWithConfig(params.toConfig());
        }
    }

    private void setSDK(Alan sdk) {
        this.sdk = sdk;
    }

    // sdk init
    public boolean initWithConfig(AlanConfig config) {
        // Resetting the flags lets micAllowed and firstClick be sent again for the new
        // configuration.
        hasMicAllowedEvent = false;
        hasFirstTapEvent = false;
        setSDK(Alan.getInstance(getContext().getApplicationContext()));
        // Clearing removes every callback on the instance, including ones the app registered
        // directly on it rather than through the button.
        sdk.clearCallbacks();
        sdk.registerCallback(stateListener);
        // The app's callbacks registered through the button stay registered.
        for (AlanCallback callback : buttonCallbacks)
            sdk.registerCallback(callback);
        checkAudioPermissions();
        return sdk.initWithConfig(config);
    }

    public void initWithSDK(Alan sdk) {
        // The previous instance is deactivated and stripped of callbacks before the switch; this
        // method does not register the callbacks in buttonCallbacks on the new instance.
        if (this.sdk != null) {
            this.sdk.deactivate();
            this.sdk.clearCallbacks();
            this.sdk = null;
        }
        setSDK(sdk); // reset SDK
        this.sdk.registerCallback(stateListener);
    }

    @Deprecated
    public boolean initSDK(String server, String projectId, String dialogId, String dataObject) {
        // All deprecated overloads build an AlanConfig and go through initWithConfig; the shorter
        // ones pass null for missing fields and use BuildConfig.API_ENDPOINT as the server.
        return initWithConfig(AlanConfig.builder()
                .setServer(server)
                .setProjectId(projectId)
                .setDialogId(dialogId)
                .setDataObject(dataObject)
                .build());
    }

    @Deprecated
    public boolean initSDK(
            String server,
            String projectId,
            String dialogId
    ) {
        return initSDK(server, projectId, dialogId, null);
    }

    @Deprecated
    public boolean initSDK(
            String projectId,
            String dialogId
    ) {
        return initSDK(BuildConfig.API_ENDPOINT, projectId, dialogId, null);
    }

    @Deprecated
    public boolean initSDK(
            String projectId
    ) {
        return initSDK(BuildConfig.API_ENDPOINT, projectId, null, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the state listener is removed; callbacks added through registerCallback stay on the
        // SDK.
        if (sdk != null) {
            sdk.unregisterCallback(stateListener);
        }
        EventBus.getDefault().unregister(this);
    }

    private void init() {

        // StateHandler receives the application context, this button and the shared ColorManager,
        // so its state changes use the same colours as AlanStateListener.
        stateHandler = new StateHandler(getContext().getApplicationContext(), this, colorManager);

        button = findViewById(R.id.button_container);
        buttonXAnimation = new ButtonXAnimation(button);
        hintPanelLeft = findViewById(R.id.hint_panel_left);
        hintTextLeft = findViewById(R.id.hint_text);
        hintPanelRight = findViewById(R.id.hint_panel_right);
        hintTextRight = findViewById(R.id.hint_text_right);

        hintPanelRight.setTag("RIGHT");
        hintPanelLeft.setTag("LEFT");

        // Makes the next onDraw size and place the button once a real width and height exist.
        needsInitialLayout = true;

        setElevation(20);
        setSDK(Alan.getInstance(getContext().getApplicationContext()));

        // Needs sdk, which is set just above; showButton leaves the visibility unchanged until the
        // instance reports it is initialised.
        updateButtonVisibility();

        button.setOnTouchListener(new ButtonTouchListener());

        // The gradient is set directly so the first frame already shows the connecting or idle
        // colours.
        if (sdk.getConnectionState() != ConnectionState.CONNECTED) {
            gradientBg.setColors(
                    colorManager.getConnectingColor().getFirstColor(),
                    colorManager.getConnectingColor().getSecondColor());
            setState(AlanState.CONNECTING, true);
        } else {
            gradientBg.setColors(
                    colorManager.getIdleColor().getFirstColor(),
                    colorManager.getIdleColor().getSecondColor());
            setState(AlanState.ONLINE, true); // move to online state
        }

        // needed for button color update
        sdk.registerCallback(stateListener);
    }

    void reset() {
        // Only moves ONLINE to idle; every other state is left untouched.
        if (stateHandler.getState() == AlanState.ONLINE) {
            stateHandler.setIdleState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needsInitialLayout) {
            // A zero size means the view has not been laid out yet, so the setup waits for a later
            // draw.
            if (getWidth() > 0 && getHeight() > 0) {
                updateButtonSize(sdk.getButtonSize());

                // Placed at the right edge and recorded in oldX; later moves come from the checks
                // below and from the delayed stickToEdge that updateButtonSize posts.
                button.setX(getWidth() - button.getWidth());
                oldX = button.getX();
                needsInitialLayout = false;

                Map<String, String> customLogos = sdk.getCustomLogos();
                stateHandler.setCustomLogos(customLogos);

                // micAllowed is sent as soon as the permission is already granted, without waiting
                // for a tap.
                if (checkAudioPermissions()) {
                    sendMicAllowedEvent();
                }
            }
        }

        if (stopStick) {
            // keep the current position while sticking is disabled
            oldX = button.getX();
            return;
        } else if (button.getX() != oldX || ((activeHintText == null) && showHintPanel)) {
            resetHintPanelState();
            stickToEdge(buttonPosition);
        }
    }

    /**
     * Re-measures and re-lays out the given view with its current size on the next frame.
     */
    private void reLayoutChildren(final View v) {
        // Posted so the measure and layout run after the current frame, using the last measured
        // sizes as EXACTLY specs.
        post(new Runnable() {
            @Override
            public void run() {
                v.measure(MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), MeasureSpec.EXACTLY));
                v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }
        });
    }

    private void toggleHintVisibility() {
        if (showHintPanel) {
            showHintPanel();
        } else {
            hideHintPanel();
        }
    }

    public void setHintPanelVisibility(boolean visibility) {
        // Only stores the flag; onDraw and hintPanelVisible read it later, and
        // updateButtonVisibility overwrites it from the SDK.
        showHintPanel = visibility;
    }

    private void toggleAlan() {
        // check that sdk inited
        if (sdk == null) {
            return;
        }

        // Without RECORD_AUDIO the tap only asks for the permission and returns; Alan toggles on a
        // later tap once the permission is granted.
        if (!checkAudioPermissions()) {
            AlanLogger.w("No audio permissions. Request RECORD_AUDIO first!");
            requestAudioPermissions();
            return;
        }

        // micAllowed goes out before the toggle and firstClick after it, each only once.
        sendMicAllowedEvent();

        sdk.toggle();
        sendFirstTapEvent();
    }

    private boolean checkAudioPermissions() {
        return ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }


    public void requestAudioPermissions() {
        // Runtime permission requests exist from API 23; on older versions, or when no Activity is
        // found, nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = getActivity();

            if (activity != null) {
                activity.requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_CODE_AUDIO_PERMISSIONS);
            }
        }

    }

    private Activity getActivity() {
        Context context = getContext();
        // Walks down the ContextWrapper chain, for example a themed wrapper around an Activity,
        // until it reaches the Activity; returns null for contexts without one, such as the
        // application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public boolean performClick() {
        // Toggles Alan before the base class notifies any click listener.
        toggleAlan();
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    private void showHint() {
        // Fills the layout's WebView with a fixed HTML list of sample questions; shown after a
        // hold longer than 1.5 s.
        WebView hintText = findViewById(R.id.webview);
        hintText.loadData("<!DOCTYPE HTML><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "<title></title></head><body><p style=\"" + "font-weight:bold;font-size:150;color:white;font-family:Arial, Helvetica, sans-serif\">" +
                "This is what you can ask Alan: <br><br> • What is bitcoin price? <br> • What is bitcoin price for past week?" +
                " <br>• What is bitcoin price for past month? <br> • What is bitcoin price in dollars?" +
                "</p></body></html>", null, null);
    }

    /**
     * X moves only the inner button within this view, while Y moves the whole AlanButton view, so
     * vertical drags move the hint panels too.
     */
    private void setButtonPosition(float x, float y) {
        button.setX(x);
        setY(y);
    }

    private void stickToEdge() {
        // Picks the side by comparing the button's centre with the middle of the display, using
        // integer halves: a width of 1080 and a 200 px button at X 300 give 300 + 100 = 400, which
        // is below 540, so it sticks left.
        int metricsWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        if (button.getX() + button.getWidth() / 2 < metricsWidth / 2) {
            buttonPosition = BUTTON_LEFT;
        } else {
            buttonPosition = BUTTON_RIGHT;
        }
        stickToEdge(buttonPosition);
    }

    private void stickToEdge(int alignment) {
        // The side is stored even while stopStick is set, so the next re-stick uses it.
        buttonPosition = alignment;
        if (stopStick) {
            return;
        }
        switch (alignment) {
            case BUTTON_LEFT:
                buttonXAnimation.animate(0);
                break;
            case BUTTON_RIGHT:
                // The right edge is the view width minus the button width; for example, 1080 − 200
                // animates X to 880.
                buttonXAnimation.animate(getWidth() - button.getWidth());
                break;
            default:
                AlanLogger.e("Unknown button alignment");
        }
    }

    /**
     * This method is used to set button align at runtime
     * button align default: BUTTON_RIGHT
     *
     * @param alignment values: BUTTON_LEFT or BUTTON_RIGHT
     */
    public void setButtonAlign(int alignment) {
        stickToEdge(alignment);
    }


    public void setState(AlanState state) {
        // Entering ONLINE re-reads the SDK's hidden flags and hides the hint panel before the
        // state is applied.
        if (state == AlanState.ONLINE) {
            updateButtonVisibility();  // show/hide button panel and hint panel based on sdk state
            hideHintPanel();
        }
        setState(state, false);
    }

    public void setDisconnectedState() {
        stateHandler.setDisconnectedState();
    }

    public void setState(AlanState state, boolean connecting) {
        stateHandler.setState(state);
        // Posting invalidate queues a redraw on the UI thread; that onDraw re-sticks the button
        // and picks the hint panel again if needed.
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    public AlanState getState() {
        return stateHandler.getState();
    }

    public void updateButtonVisibility() {
        // Read from the SDK each time, overriding any value set through setHintPanelVisibility.
        showHintPanel = !sdk.isHintPanelHidden();
        showAlanButton = !sdk.isButtonHidden();

        if (!showAlanButton) {
            hideButton();
            // A hidden button forces the hint panel off as well.
            showHintPanel = false;
        } else {
            showButton();
        }
        if (!showHintPanel) {
            hideHintPanel();
        } else {
            showHintPanel();
        }
    }

    private int getButtonSizeWithDimension(int dimensionInDp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to px after adding the default offset, rounding to nearest: a sum of 64 dp
        // at density 2.0 gives 128.5, truncated to 128.
        return (int) ((dimensionInDp + AlanPrefs.DEFAULT_BUTTON_OFFSET) * scale + 0.5f);
    }

    public void resetButtonSize() {
        updateButtonSize(AlanPrefs.DEFAULT_BUTTON_SIZE);
    }

    public void updateButtonSize(int dimension) {
        int sizeInPx = getButtonSizeWithDimension(dimension);
        View buttonContainer = findViewById(R.id.button_container);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) buttonContainer.getLayoutParams();
        // The container is kept square.
        params.width = sizeInPx;
        params.height = sizeInPx;
        buttonContainer.setLayoutParams(params);

        // Delayed 100 ms on the main looper so the new size has been laid out before stickToEdge
        // picks the nearer edge from it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stickToEdge();
            }
        }, 100);
    }

    public void updateLogos(Map<String, String> customLogos) {
        stateHandler.setCustomLogos(customLogos);
    }

    public void hideHintPanel() {
        if (activeHintPanel == null) {
            return;
        }
        // Fades only a fully opaque panel, then sets the panel GONE straight away;
        // hintHideAnimation exists whenever activeHintPanel does, because resetHintPanelState sets
        // both.
        if (activeHintPanel.getAlpha() == 1) { // Animate only if fully visible
            hintHideAnimation.startAnimation();
        }
        if (activeHintPanel.getVisibility() != View.GONE) {
            activeHintPanel.setVisibility(View.GONE);
        }
    }

    void showHintPanel() {
        AlanState state = stateHandler.getState();
        // Hints appear only in states other than OFFLINE, CONNECTING and ONLINE, such as LISTEN;
        // hintPanelVisible applies the same rule.
        if (state == AlanState.OFFLINE ||
                state == AlanState.CONNECTING ||
                state == AlanState.ONLINE) {
            return;
        }

        if (activeHintPanel == null) {
            return;
        }
        activeHintPanel.setAlpha(1.0f); // Show the hint panel
        if (activeHintPanel.getVisibility() != View.VISIBLE) {
            activeHintPanel.setVisibility(View.VISIBLE);
        }
    }

    private void resetHintPanelState() {
        // Recording X here stops onDraw from running this again for the same position.
        oldX = button.getX();
        if (!showHintPanel) {
            return;
        }

        // Near the left edge (X below 100 px) the hint opens on the right, and anywhere else it
        // opens on the left; a new HintHideAnimation is then built for the chosen panel.
        if (button.getX() < DRAG_TRESHOLD) {
            // left
            activeHintPanel = hintPanelRight;
            activeHintText = hintTextRight;
        } else {
            // right
            activeHintPanel = hintPanelLeft;
            activeHintText = hintTextLeft;
        }
        hintHideAnimation = new HintHideAnimation(activeHintPanel);
        reLayoutChildren(this);
    }

    public void hideButton() {
        setVisibility(GONE);
    }

    public boolean hintPanelVisible() {
        AlanState state = stateHandler.getState();
        if (state == AlanState.OFFLINE ||
                state == AlanState.CONNECTING ||
                state == AlanState.ONLINE) {
            return false;
        } else {
            return showHintPanel;
        }
    }

    public void showButton() {
        // Until the SDK reports it is initialised, the view keeps its current visibility.
        if (!sdk.isInited()) {
            Log.w(TAG, "Button is disabled, skipping show");
            return;
        }

        setVisibility(VISIBLE);
    }

    public void disableButton() {
        hideButton();
    }

    public Alan getSDK() {
        return sdk;
    }

    /// register callback from sdk button
    public void registerCallback(AlanCallback callback) {
        // With no SDK the callback is dropped, not stored for later.
        if (sdk != null) {
            buttonCallbacks.add(callback);
            sdk.registerCallback(callback);
        }
    }

    public void removeCallback(AlanCallback callback) {
        if (sdk != null) {
            buttonCallbacks.remove(callback);
            sdk.unregisterCallback(callback);
        }
    }

    public void clearCallbacks() {
        // Iterates over a copy because removeCallback removes from buttonCallbacks, which would
        // break iteration over the set itself.
        for (AlanCallback callback : new ArrayList<>(buttonCallbacks)) {
            removeCallback(callback);
        }
    }

    private void sendMicAllowedEvent() {
        if (hasMicAllowedEvent) {
            return;
        }

        // Set before sending, so a JSON failure is not retried.
        hasMicAllowedEvent = true;

        try {
            JSONObject json = new JSONObject();
            // Sends {"micAllowed":true} as a client event.
            json.put("micAllowed", true);
            sendClientEvent(json.toString());
            AlanLogger.w("clientEvent \"micAllowed\" is sent");
        } catch (JSONException e) {
            AlanLogger.e("sendMicAllowedEvent - failed to create json");
        }
    }

    private void sendFirstTapEvent() {
        if (hasFirstTapEvent) {
            return;
        }

        hasFirstTapEvent = true;

        try {
            JSONObject json = new JSONObject();
            // Sends {"firstClick":true} after the first toggle.
            json.put("firstClick", true);
            sendClientEvent(json.toString());
            AlanLogger.w("clientEvent \"firstClick\" is sent");
        } catch (JSONException e) {
            AlanLogger.e("sendFirstTapEvent - failed to create json");
        }
    }

    private void sendClientEvent(String clientEventData) {
        sdk.sendClientEvent(clientEventData);
    }

    /**
     * callProjectApi method launches LocalAPI script with given name and with param parameter.
     *
     * @param method Name of the script to run in source code
     * @param param  Optional parameter to send in command to the script
     */
    @Override
    public void callProjectApi(String method, String param) {
        callProjectApi(method, param, null);
    }

    /**
     * callProjectApi method launches LocalAPI script with given name and with param parameter.
     *
     * @param method   Name of the script to run in source code
     * @param param    Optional parameter to send in command to the script
     * @param callback - Optional callback method to run once server receives response from the method
     */
    @Override
    public void callProjectApi(String method, String param, ScriptMethodCallback callback) {
        // This method and the other AlanSDK methods below forward to the SDK and do nothing when
        // none is set.
        if (sdk != null) {
            sdk.callProjectApi(method, param, callback);
        }
    }

    /**
     * Use playText to make Alan say something
     *
     * @param phrase - phrase that will be sent to Alan
     */
    @Override
    public void playText(String phrase, ScriptMethodCallback callback) {
        if (sdk != null) {
            sdk.playText(phrase, callback);
        }
    }

    /**
     * Use playText to make Alan say something
     *
     * @param phrase - phrase that will be sent to Alan
     */
    @Override
    public void playText(String phrase) {
        playText(phrase, null);
    }

    /**
     * Sends a command to the active script.
     *
     * @param command  - string command parameter
     * @param callback callback method to run once server receives response from the method
     */
    @Override
    public void playCommand(String command, ScriptMethodCallback callback) {
        if (sdk != null) {
            sdk.playCommand(command, callback);
        }
    }

    /**
     * setVisualState is used to set custom VisualState to Alan button.
     *
     * @param value - visual state JSON
     */
    @Override
    public void setVisualState(String value) {
        if (sdk != null) {
            sdk.setVisualState(value);
        }
    }

    /**
     * Activates ALAN
     */
    @Override
    public void activate() {
        if (sdk != null) {
            sdk.activate();
        }
    }

    /**
     * Deactivates ALAN
     */
    @Override
    public void deactivate() {
        if (sdk != null) {
            sdk.deactivate();
        }
    }

    /**
     * Is Alan active
     */
    @Override
    public boolean isActive() {
        if (sdk == null) {
            return false;
        }

        // Reads the SDK's alanState field directly; only LISTEN, PROCESS and REPLY count as
        // active.
        return sdk.alanState == AlanState.LISTEN
                || sdk.alanState == AlanState.PROCESS
                || sdk.alanState == AlanState.REPLY;
    }

    /*
     * Listeners
     * */
    class ButtonTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A down starts as a possible click and shows the touched look.
                    clickState = true;
                    stateHandler.setTouchedState();
                    startX = event.getRawX();
                    startY = event.getRawY();
                    // deltaX is measured against the button's X inside this view and deltaY
                    // against this view's Y, matching how setButtonPosition applies them.
                    deltaX = event.getRawX() - button.getX();
                    deltaY = event.getRawY() - getY();
                    // A new Timer per press; it fires QrTimerTask after five seconds unless a drag
                    // or a release cancels it.
                    qrTimer = new Timer();
                    qrTimerTask = new QrTimerTask();
                    qrTimer.schedule(qrTimerTask, QR_PRESS_TIME);
                    touchDownTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once either axis has moved 100 px or more from the down point, the gesture
                    // stays a drag until release: a move from raw X 950 to 1040 is not yet a drag,
                    // but a move to 1060 is.
                    if (dragState || Math.abs(event.getRawX() - startX) >= DRAG_TRESHOLD ||
                            Math.abs(event.getRawY() - startY) >= DRAG_TRESHOLD) {
                        dragState = true;
                        float newX = event.getRawX() - deltaX;

                        // Clamped to the display: a display width of 1080 and a button width of
                        // 200 limit X to 0..880, so a computed 950 becomes 880.
                        newX = Math.max(0, Math.min(newX, displaySize.x - button.getWidth()));

                        float newY = event.getRawY() - deltaY;
                        newY = Math.max(0, Math.min(newY, displaySize.y - getHeight()));
                        setButtonPosition(newX, newY);
                        clickState = false;
                        // Dragging rules out both the click and the QR hold.
                        qrTimer.cancel();
                        hideHintPanel();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A gesture taken over by a parent is no click; the rest is done as on UP.
                    clickState = false;
                case MotionEvent.ACTION_UP:
                    stateHandler.setUntouchedState();

                    // After a drag the button snaps to the nearer edge with sticking re-enabled.
                    if (dragState) {
                        stopStick = false;
                        stickToEdge();
                    }

                    // click processing
                    if (clickState) {
                        clickState = false;
                        // Hold length picks the action: up to 1.5 s toggles Alan and longer shows
                        // the hint text, while a hold past five seconds has already set isQrMode,
                        // so neither runs.
                        if (!isQrMode) {
                            long timeInterval = System.currentTimeMillis() - touchDownTime;
                            //checks if hold time is more than 1.5s
                            if (timeInterval > 1500) {
                                showHint();
                            } else
                                AlanButton.this.performClick();
                        }
                        isQrMode = false;
                    }
                    dragState = false;
                    // Cancelled on UP and CANCEL so the QR action cannot fire after release.
                    qrTimer.cancel();
                    break;
            }
            return true;
        }
    }

    class QrTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's own thread; isQrMode is set before the listener runs, so the
            // later ACTION_UP skips the click.
            isQrMode = true;
            AlanLogger.i(QR_PRESS_TIME + " seconds passed");
            if (buttonInteractionListener != null) {
                buttonInteractionListener.onQRTime();
            }
        }
    }
}
