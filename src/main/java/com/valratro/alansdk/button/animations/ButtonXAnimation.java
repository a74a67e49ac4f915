/*
 * Slides a view to a target x, keeping only one animator at a time.
 */
package com.valratro.alansdk.button.animations;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Moves the button horizontally to a new x, replacing a move still running.
 */
public class ButtonXAnimation {
    private final View button;
    private ObjectAnimator animator;

    public ButtonXAnimation(View button) {
        this.button = button;
    }

    public void animate(float x) {
        // Cancelling first stops two animators from writing X at once. The new one starts from
        // wherever the old one stopped, since only the end value is given.
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(button, View.X, x);
        animator.setDuration(AnimationConfig.BUTTON_X_ANIMATION_TIME);
        animator.start();
    }
}
