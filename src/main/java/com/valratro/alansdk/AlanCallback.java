/*
 * Base listener of the SDK whose methods are all empty, so a subclass overrides only the events it
 * needs. State arrives through two hooks: the button's own AlanStateListener overrides
 * onButtonState, while an app listener such as the example's overrides onAlanStateChanged. Events
 * come either as typed objects or as raw JSON through the two onEvent overloads.
 */
package com.valratro.alansdk;

import com.valratro.alansdk.events.EventCommand;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.events.EventParsed;
import com.valratro.alansdk.events.EventRecognised;
import com.valratro.alansdk.events.EventText;

/**
 * Listener of the SDK, registered with Alan.registerCallback. Every method is called on the main thread and
 * does nothing unless overridden.
 */
public abstract class AlanCallback {

    public void onAlanStateChanged(AlanState alanState) {
    }

    public void onButtonState(AlanState alanState) {
    }

    public void onTextEvent(EventText event) {
    }

    public void onRecognizedEvent(EventRecognised event) {
    }

    public void onParsedEvent(EventParsed event) {
    }

    public void onOptionsReceived(EventOptions options) {
    }

    public void onCommandReceived(EventCommand command) {
    }

    public void onCommand(EventCommand command) {
    }

    /**
     * A text, recognized or parsed event as JSON with its name added, e.g. {"text":"hi","name":"text"}.
     */
    public void onEvent(String payload) {
    }

    /**
     * An event of any other name, with its payload.
     */
    public void onEvent(String event, String payload) {
    }

    public void onError(String error) {
    }
}
