package com.valratro.alansdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Public control surface of the SDK: text playback, script commands, voice button state and
 * project API calls.
 */
public interface AlanSDK {

    void playText(String text);

    void playText(String text, ScriptMethodCallback callback);

    void playCommand(String command, ScriptMethodCallback callback);

    /**
     * Method to programmatically activate the interface of the voice button.
     */
    void activate();

    /**
     * Method deactivates voice button interface. Similar to activate.
     */
    void deactivate();

    /**
     * Reflects the voice button state set through activate() and deactivate().
     */
    boolean isActive();

    /**
     * Set ambient visual state of the voice button view.
     *
     * @param name visual state name.
     */
    void setVisualState(String name);

    /**
     * Allow client code calls of project's API methods.
     *
     * @param methodName Name of API into the project.
     * @param data       Data to be passed as part of call (arguments of the function).
     */
    void callProjectApi(@NonNull String methodName, @NonNull String data);

    /**
     * Allow client code calls of project's API methods.
     *
     * @param methodName Name of API into the project.
     * @param data       Data to be passed as part of call (arguments of the function).
     * @param callback   Optional object, that will be executed with returned data.
     */
    void callProjectApi(@NonNull String methodName, @NonNull String data, @Nullable ScriptMethodCallback callback);

}
