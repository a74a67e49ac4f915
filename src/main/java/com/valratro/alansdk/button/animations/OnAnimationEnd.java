/*
 * A no-argument callback for when an animation has finished.
 */
package com.valratro.alansdk.button.animations;

public interface OnAnimationEnd {
    void onAnimationEnd();
}
