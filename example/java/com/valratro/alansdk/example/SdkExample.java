/*
 * Drives the SDK end to end inside a Robolectric activity. It builds an AlanButton, initializes it
 * with a project config and registers a printing AlanCallback. It then plays text and a command,
 * calls a project method, and activates and deactivates the button while VoiceServer injects
 * events, before stopping the SDK. Each step is followed by settle() so that work posted to the
 * main looper runs before the next step, and the printed lines follow the order of the calls.
 */
package com.valratro.alansdk.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.R;
import com.valratro.alansdk.ScriptMethodCallback;
import com.valratro.alansdk.button.AlanButton;
import com.valratro.alansdk.events.EventCommand;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.events.EventRecognised;
import com.valratro.alansdk.events.EventText;

import nativelib.VoiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The SDK example: an activity with an AlanButton, initWithConfig for the project "pelretor-demo" on the stand-in
 * core, then a few calls; it prints what a registered AlanCallback receives.
 * Run: mvn -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The microphone permission is granted before the button exists, so code run during setup
        // and initialization finds it already held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Builds the button from XML-style attributes, here aligning it to the left, as an
        // inflated layout would.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.button_horizontal_align, "left").build();
        AlanButton button = new AlanButton(activity, attributes);
        activity.setContentView(button);

        AlanCallback listener = new AlanCallback() {
            @Override
            public void onAlanStateChanged(AlanState alanState) {
                System.out.println("state: " + alanState);
            }

            @Override
            public void onOptionsReceived(EventOptions options) {
                System.out.println("options: button hidden " + options.getAndroidSettings().isButtonHidden);
            }

            @Override
            public void onTextEvent(EventText event) {
                System.out.println("text: " + event.getText());
            }

            @Override
            public void onRecognizedEvent(EventRecognised event) {
                System.out.println("recognized: " + event.getText());
            }

            @Override
            public void onCommandReceived(EventCommand command) {
                System.out.println("command: " + command.getData());
            }

            @Override
            public void onEvent(String event, String payload) {
                System.out.println("event " + event + ": " + payload);
            }

            @Override
            public void onError(String error) {
                System.out.println("error: " + error);
            }
        };
        // The config sets only a project id and no server, so every other setting keeps the
        // builder's defaults.
        System.out.println("init: " + button.initWithConfig(AlanConfig.builder().setProjectId("pelretor-demo").build()));
        button.registerCallback(listener);
        settle();
        // Visibility is read only after settle, so that state changes posted during start-up have
        // been applied.
        System.out.println("button visible: " + (button.getVisibility() == View.VISIBLE));

        button.playText("Hello from PelreTor");
        // This command JSON has no "data" key, so EventCommand.fromPayload would take the whole
        // object as its data.
        button.playCommand("{\"command\":\"openCart\"}", null);
        // Only the response is printed; on failure it is null and the third argument carries the
        // error instead.
        button.callProjectApi("greet", "{\"name\":\"Ann\"}", new ScriptMethodCallback() {
            @Override
            public void onResponse(String method, String response, String error) {
                System.out.println("answer to " + method + ": " + response);
            }
        });
        settle();

        button.activate();
        settle();
        // Events pushed from the server side. By AlanCallback's rules, a name other than text,
        // recognized or parsed, such as weather here, arrives at onEvent(event, payload).
        VoiceServer.sendEvent("recognized", "{\"text\":\"what can you do\"}");
        VoiceServer.sendEvent("weather", "{\"city\":\"Oslo\"}");
        settle();
        button.deactivate();
        settle();
        // Printed after deactivate and its settle, so anything sent while deactivating is
        // included.
        System.out.println("client events the server got: " + VoiceServer.clientEvents());
        // Stop is called on the SDK object behind the button, and the last settle lets work it
        // posts run before the test ends.
        button.getSDK().stop();
        settle();
    }

    /**
     * idleFor advances the paused main looper's clock by 100 ms and runs every task due by then;
     * tasks delayed longer stay queued. For example, a task posted with a 250 ms delay runs only
     * on the third call.
     */
    private static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
