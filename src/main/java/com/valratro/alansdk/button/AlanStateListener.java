/*
 * Links SDK events to the button's view: state changes drive its look, and recognized speech
 * updates the hint text.
 */
package com.valratro.alansdk.button;

import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.events.EventRecognised;

/**
 * The button's own listener of the SDK: the button follows its state and shows recognized text in the hint panel.
 */
public class AlanStateListener extends AlanCallback {
    private final AlanButton button;

    public AlanStateListener(AlanButton button, ColorManager colorManager) {
        this.button = button;
    }

    @Override
    public void onButtonState(AlanState alanState) {
        button.setState(alanState);
    }

    @Override
    public void onRecognizedEvent(EventRecognised event) {
        // Text is shown only when the hint panel is already visible and has a text view; otherwise
        // the event is ignored.
        if (button.hintPanelVisible() && button.activeHintText != null) {
            button.activeHintText.setText(event.getText());
            button.showHintPanel();
        }
    }
}
