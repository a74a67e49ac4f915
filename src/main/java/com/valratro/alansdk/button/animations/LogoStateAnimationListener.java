/*
 * Listens to a repeating animator and, on every second repeat, shows the logo two entries further
 * on in the drawable-id array, wrapping around at its end. The flag flips on each repeat, and the
 * image changes only when it flips to true, so the other repeats leave the logo as it is.
 */
package com.valratro.alansdk.button.animations;

import android.animation.Animator;
import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Switches the logo image on every second repeat of the animation
 */
public class LogoStateAnimationListener implements Animator.AnimatorListener {
    private ImageView logoView;
    private int logoState = 0;
    private boolean invisible = false;
    private Resources resources;
    private Integer[] logoStates;

    public LogoStateAnimationListener(Integer[] logoStates, ImageView logoView, int logoState) {
        this.logoView = logoView;
        resources = logoView.getResources();
        this.logoStates = logoStates;
        this.logoState = logoState;
        // A nonzero starting state begins with the flag set, so its first repeat clears it and the
        // first image change comes on the second repeat; state 0 changes on the first repeat.
        this.invisible = (logoState != 0);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        invisible = !invisible;
        if (invisible) {
            // advance two states and show the matching logo
            logoState += 2;
            // Example: with 4 ids and a start state of 0, repeats 1, 3 and 5 show indexes 2, 0 and
            // 2 (states 2, 4, 6 modulo 4).
            int logoId = logoStates[logoState % logoStates.length];

            logoView.setImageDrawable(resources.getDrawable(logoId));
        }
    }
}
