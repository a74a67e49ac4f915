/*
 * Turns SDK states into what the voice button shows. setState maps each state to a colour pair
 * from ColorManager and a logo, then holds a wake lock only while listening, processing or
 * replying. Every path goes through show, which records the state, animates the colours, stops the
 * idle cross-fade and puts up either a custom bitmap or the bundled logo. The idle state then
 * restarts the cross-fade unless it has a custom logo. Custom logos are downloaded on background
 * threads and applied by posting to the main looper, which redraws the current state.
 */
package com.valratro.alansdk.button;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.R;
import com.valratro.alansdk.button.animations.AnimationConfig;
import com.valratro.alansdk.button.animations.ButtonColorAnimation;
import com.valratro.alansdk.button.animations.LogoStateAnimationListener;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.logging.AlanLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

/**
 * Shows a button state: its colours, its logo (the idle logos cross-fade in turn, custom logos replace them), a
 * smaller button while touched, and the screen kept on while the dialog is active.
 */
public class StateHandler {
    /**
     * The four bundled idle logos the cross-fade works with; index 0 is shown first and index 1
     * fades in over it.
     */
    private static final Integer[] IDLE_LOGOS = {R.drawable.ic_button_logo_state_01,
            R.drawable.ic_button_logo_state_02, R.drawable.ic_button_logo_state_03, R.drawable.ic_button_logo_state_04};
    private static final float TOUCHED_SCALE = 0.9f;

    private final AlanButton button;
    private final ColorManager colorManager;
    private final ButtonColorAnimation colorAnimation;
    private final WakeLockManager wakeLockManager;
    private final ImageView logo;
    private final ImageView nextLogo;
    /**
     * Downloaded logos by state; a state with an entry shows its bitmap instead of the bundled
     * drawable.
     */
    private final Map<AlanState, Bitmap> customLogos = new EnumMap<>(AlanState.class);
    /**
     * Hands downloaded bitmaps back to the main thread, where the map and the views are changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AnimatorSet logoAnimation;
    /**
     * The state last passed to show. It is UNKNOWN until the first state arrives, and a redraw of
     * UNKNOWN uses the connecting look.
     */
    private AlanState state = AlanState.UNKNOWN;

    public StateHandler(Context context, AlanButton button, ColorManager colorManager) {
        this.button = button;
        this.colorManager = colorManager;
        colorAnimation = new ButtonColorAnimation(button.findViewById(R.id.button_background));
        wakeLockManager = new WakeLockManager(context);
        logo = button.findViewById(R.id.logo);
        nextLogo = button.findViewById(R.id.logo_next);
    }

    public AlanState getState() {
        return state;
    }

    public void setState(AlanState state) {
        // ONLINE and OFFLINE go through their public setters so that idle starts the cross-fade.
        // UNKNOWN and any other state get the connecting colours with the offline logo.
        switch (state) {
            case ONLINE:
                setIdleState();
                break;
            case OFFLINE:
                setDisconnectedState();
                break;
            case LISTEN:
                show(state, colorManager.getListenColor(), R.drawable.ic_button_logo_listen);
                break;
            case PROCESS:
                show(state, colorManager.getProcessColor(), R.drawable.ic_button_logo_process);
                break;
            case REPLY:
                show(state, colorManager.getReplyColor(), R.drawable.ic_button_logo_reply);
                break;
            default:
                show(state, colorManager.getConnectingColor(), R.drawable.ic_button_logo_offline);
        }
        // The screen is kept on only while the dialog is active; e.g. moving from REPLY to ONLINE
        // releases the lock.
        if (state == AlanState.LISTEN || state == AlanState.PROCESS || state == AlanState.REPLY) {
            wakeLockManager.acquireWakeLock();
        } else {
            wakeLockManager.releaseWakeLock();
        }
    }

    public void setIdleState() {
        show(AlanState.ONLINE, colorManager.getIdleColor(), IDLE_LOGOS[0]);
        if (!customLogos.containsKey(AlanState.ONLINE)) {
            startLogoAnimation();
        }
    }

    public void setDisconnectedState() {
        show(AlanState.OFFLINE, colorManager.getDisconnectedColor(), R.drawable.ic_button_logo_offline);
        wakeLockManager.releaseWakeLock();
    }

    public void setTouchedState() {
        // Shrinks the inner button to 90% while it is pressed; setUntouchedState restores full
        // size.
        button.button.setScaleX(TOUCHED_SCALE);
        button.button.setScaleY(TOUCHED_SCALE);
    }

    public void setUntouchedState() {
        button.button.setScaleX(1f);
        button.button.setScaleY(1f);
    }

    /**
     * Loads the images of the logos given by URL, keyed logoIdle, logoListen, logoProcess and logoReply, in the
     * background, and shows each on its state. Null or empty clears them.
     */
    public void setCustomLogos(Map<String, String> logos) {
        // Clearing and redrawing first makes the current state drop any old custom logo at once,
        // before the new ones arrive.
        customLogos.clear();
        setState(state);
        if (logos == null) {
            return;
        }
        // Absent keys give null and are skipped, so only the states named in the map get a custom
        // image.
        loadLogo(AlanState.ONLINE, logos.get("logoIdle"));
        loadLogo(AlanState.LISTEN, logos.get("logoListen"));
        loadLogo(AlanState.PROCESS, logos.get("logoProcess"));
        loadLogo(AlanState.REPLY, logos.get("logoReply"));
    }

    private void loadLogo(final AlanState logoState, final String url) {
        if (url == null) {
            return;
        }
        // Each logo is fetched on its own thread, so the network read stays off the main thread. A
        // failed or non-image download is only logged, and that state keeps its bundled logo.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        throw new IOException("Not an image: " + url);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // setState uses the current state, not logoState, so a logo for
                            // another state is stored now and shown when that state comes. A logo
                            // for ONLINE also makes the redraw stop the idle cross-fade.
                            customLogos.put(logoState, bitmap);
                            setState(state);
                        }
                    });
                } catch (IOException e) {
                    AlanLogger.e(e);
                }
            }
        }, "AlanLogoLoader").start();
    }

    private void show(AlanState state, EventOptions.AlanColor color, int logoId) {
        this.state = state;
        colorAnimation.start(color, null);
        // Cancelling the cross-fade and resetting both alphas leaves only the main logo visible,
        // whatever frame the fade stopped on.
        if (logoAnimation != null) {
            logoAnimation.cancel();
            logoAnimation = null;
        }
        nextLogo.setAlpha(0f);
        logo.setAlpha(1f);
        Bitmap customLogo = customLogos.get(state);
        if (customLogo != null) {
            logo.setImageBitmap(customLogo);
        } else {
            logo.setImageResource(logoId);
        }
    }

    private void startLogoAnimation() {
        // Both animators repeat forever in reverse, so the main logo fades out while the next one
        // fades in, and then back again, each pass taking LOGO_TRANSACTION_TIME. Each listener
        // gets the logo list, its own view and a starting index of 0 or 1.
        nextLogo.setImageResource(IDLE_LOGOS[1]);
        ObjectAnimator fadeOut = crossFade(logo, 1f, 0f);
        fadeOut.addListener(new LogoStateAnimationListener(IDLE_LOGOS, logo, 0));
        ObjectAnimator fadeIn = crossFade(nextLogo, 0f, 1f);
        fadeIn.addListener(new LogoStateAnimationListener(IDLE_LOGOS, nextLogo, 1));
        logoAnimation = new AnimatorSet();
        logoAnimation.playTogether(fadeOut, fadeIn);
        logoAnimation.start();
    }

    private ObjectAnimator crossFade(ImageView view, float from, float to) {
        // Giving an explicit start value means every run begins from a known opacity rather than
        // the view's current one.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, from, to);
        animator.setDuration(AnimationConfig.LOGO_TRANSACTION_TIME);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        return animator;
    }
}
