/*
 * Fades a hint panel to transparent.
 */
package com.valratro.alansdk.button.animations;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades the hint panel out.
 */
public class HintHideAnimation {
    private final View hintPanel;

    public HintHideAnimation(View hintPanel) {
        this.hintPanel = hintPanel;
    }

    public void startAnimation() {
        // The fade always starts from full opacity, so a partly faded panel jumps back to 1 first.
        // The view stays laid out at alpha 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(hintPanel, View.ALPHA, 1f, 0f);
        animator.setDuration(AnimationConfig.HINT_HIDE_ANIMATION_TIME);
        animator.start();
    }
}
