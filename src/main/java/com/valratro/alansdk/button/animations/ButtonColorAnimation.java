package com.valratro.alansdk.button.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.valratro.alansdk.button.GradientButton;
import com.valratro.alansdk.events.EventOptions;

/**
 * Animates the change of the button gradient colors
 */
public class ButtonColorAnimation {

    private final GradientButton button;
    protected AnimatorSet anim;


    private EventOptions.AlanColor lastColor = null;    // last rendered color

    // current colors while the animation is running
    private int firstColor;
    private int secondColor;

    public ButtonColorAnimation(GradientButton button) {
        this.button = button;
    }

    /**
     * Starts color transition
     *
     * @param alanColor new color
     * @param callback  called when the transition ends
     */
    public void start(EventOptions.AlanColor alanColor, OnAnimationEnd callback) {

        // The first call paints the colors at once without animating, and the callback is not
        // called in this case.
        if (lastColor == null) {

            // rendered for the first time
            updateViews(alanColor.getFirstColor(), alanColor.getSecondColor());
            this.lastColor = alanColor;

            return;
        }

        // A transition still running is cancelled, so only one animator paints the button.
        if (anim != null)
            anim.cancel();
        anim = new AnimatorSet();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // lastColor changes when an animation ends, also when the next start() cancels it,
                // so that start() begins from this target.
                lastColor = alanColor;
                if (callback != null)
                    callback.onAnimationEnd();

                // The final colors are set explicitly, after the callback, so the button ends
                // exactly on the target colors.
                updateViews(alanColor.getFirstColor(), alanColor.getSecondColor());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Seed the current colors with the old ones, so a repaint from the second animator before
        // the first one has updated still uses the old left color.
        firstColor = lastColor.getFirstColor();
        secondColor = lastColor.getSecondColor();

        // animation of first (left on UI)  gradient color coefficient
        ValueAnimator firstColorAnimation = getColorAnimation(lastColor.getFirstColor(), alanColor.getFirstColor());
        firstColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                ButtonColorAnimation.this.firstColor = (Integer) animator.getAnimatedValue();
            }
        });

        // animation of second (right on UI)  gradient color coefficient
        ValueAnimator secondColorAnimation = getColorAnimation(lastColor.getSecondColor(), alanColor.getSecondColor());
        secondColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                ButtonColorAnimation.this.secondColor = (Integer) animator.getAnimatedValue();
                // Only the second animator repaints, once per update, using whatever left color
                // the first animator last stored. Both share duration and interpolator, so they
                // finish together.
                updateViews(firstColor, secondColor);
            }
        });

        anim.playTogether(firstColorAnimation, secondColorAnimation);
        anim.start();
    }

    /**
     * Updates gradient view colors
     * @param firstColor color of left side of gradient
     * @param secondColor color of right side of gradient
     */
    private void updateViews(final int firstColor, final int secondColor) {
        button.setColors(firstColor, secondColor);
    }

    /**
     * Builds out new color transition effect
     *
     * @param oldColor initial color to transition from
     * @param newColor new color to transition to
     * @return color transition animator
     */
    private ValueAnimator getColorAnimation(int oldColor, int newColor) {
        // ofArgb interpolates each ARGB channel separately, which gives a smooth blend rather than
        // a jump through unrelated integer values.
        ValueAnimator colorAnimation = ValueAnimator.ofArgb(oldColor, newColor);
        colorAnimation.setDuration(AnimationConfig.BUTTON_COLOR_ANIMATION_TIME);
        colorAnimation.setInterpolator(new LinearInterpolator());
        colorAnimation.setRepeatCount(0);
        return colorAnimation;
    }
}
