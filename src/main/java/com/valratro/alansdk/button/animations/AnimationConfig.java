package com.valratro.alansdk.button.animations;

/**
 * Holds default settings for animations.
 */
public class AnimationConfig {

    /*
    BUTTON_X_ANIMATION_TIME is duration of the button horizontal (X-axis) translation animation in milliseconds
     */
    public static int BUTTON_X_ANIMATION_TIME = 150;

    /*
    HINT_HIDE_ANIMATION_TIME is duration of the hint hide animation in milliseconds
     */
    public static int HINT_HIDE_ANIMATION_TIME = 300;

    /*
    BACKGROUND_SCALE_ANIMATION_TIME is duration of the background scale animation in milliseconds
     */
    public static int BACKGROUND_SCALE_ANIMATION_TIME = 1500;

    /*
    LOGO_SCALE_TIME is duration of the logo scale animation in milliseconds
     */
    public static int LOGO_SCALE_TIME = 1600;

    /*
    LOGO_TRANSACTION_TIME is duration of the logo transition animation in milliseconds
     */
    public static int LOGO_TRANSACTION_TIME = 2000;

    /*
    BUTTON_COLOR_ANIMATION_TIME is duration of button gradient color change animation in milliseconds
     */
    public static int BUTTON_COLOR_ANIMATION_TIME = 400;

    /*
    LISTEN_ANIMATION_TIME is duration of the listen animation in milliseconds
     */
    public static int LISTEN_ANIMATION_TIME = 1000;

    /*
    REPLY_ANIMATION_TIME is duration of the reply animation in milliseconds
     */
    public static int REPLY_ANIMATION_TIME = 300;
}
