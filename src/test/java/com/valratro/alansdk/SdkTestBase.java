/*
 * Base class for tests that need a working Alan. Before each test it uses reflection to clear
 * Alan's static instance and last-used values, the service flag, the QR bus switch and the
 * EventBus default. It then resets VoiceServer and registers a listener that records what it
 * receives. After each test it stops Alan.
 */
package com.valratro.alansdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.valratro.alansdk.events.EventCommand;
import com.valratro.alansdk.events.EventParsed;
import com.valratro.alansdk.events.EventRecognised;
import com.valratro.alansdk.events.EventText;

import nativelib.VoiceServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A new Alan for each test (its instance and last-used parameters are static, as is the event bus), on the
 * stand-in core, with a listener that records what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected Alan alan;
    protected final Events events = new Events();

    @Before
    public void newAlan() {
        app = RuntimeEnvironment.getApplication();
        // Nulling INSTANCE makes getInstance build a new Alan. Nulling the last-used values and
        // modelPath keeps one test's connection settings from carrying into the next.
        for (String field : new String[]{"INSTANCE", "lastUsedServer", "lastUsedProject", "lastUsedDialog",
                "lastUsedAuth", "modelPath"}) {
            ReflectionHelpers.setStaticField(Alan.class, field, null);
        }
        AlanService.isRunning = false;
        Alan.QR_EVENT_BUS_ENABLED = false;
        // A null default instance makes EventBus.getDefault create a fresh bus, which drops
        // subscribers left over from earlier tests.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        VoiceServer.reset();
        alan = Alan.getInstance(app);
        // Cleared first so that events is the only registered listener.
        alan.clearCallbacks();
        alan.registerCallback(events);
    }

    @After
    public void stopAlan() {
        alan.stop();
        // Settled so that work posted by stop runs before the next test resets the statics.
        settle();
    }

    protected boolean connect(String projectId) {
        // No server is set, so the default one applies; the method returns init's result after
        // letting posted work run.
        boolean inited = alan.initWithConfig(AlanConfig.builder().setProjectId(projectId).build());
        settle();
        return inited;
    }

    protected static void settle() {
        // Advances the paused main looper by 500 ms of virtual time and runs whatever is due; work
        // on other threads is not waited for.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds, for work that background threads do. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times with a 50 ms real sleep each time, about five seconds in all,
        // settling on every pass. On timeout it returns quietly and leaves the caller's next
        // assertion to fail.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            settle();
        }
    }

    /**
     * Records each callback as a prefix and its value, in arrival order. CopyOnWriteArrayList lets
     * tests iterate the list while callbacks from other threads add to it.
     */
    protected static class Events extends AlanCallback {
        public final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onAlanStateChanged(AlanState alanState) {
            seen.add("state:" + alanState);
        }

        @Override
        public void onButtonState(AlanState alanState) {
            seen.add("button:" + alanState);
        }

        @Override
        public void onTextEvent(EventText event) {
            seen.add("text:" + event.getText());
        }

        @Override
        public void onRecognizedEvent(EventRecognised event) {
            seen.add("recognized:" + event.getText());
        }

        @Override
        public void onParsedEvent(EventParsed event) {
            seen.add("parsed:" + event.getText());
        }

        @Override
        public void onCommandReceived(EventCommand command) {
            seen.add("command:" + command.getData());
        }

        @Override
        public void onEvent(String payload) {
            seen.add("json:" + payload);
        }

        @Override
        public void onEvent(String event, String payload) {
            seen.add("event:" + event + " " + payload);
        }

        @Override
        public void onError(String error) {
            seen.add("error:" + error);
        }

        /**
         * Returns the latest entry that starts with state:, or null when no state change was
         * recorded.
         */
        public String lastState() {
            String last = null;
            for (String item : seen) {
                if (item.startsWith("state:")) last = item;
            }
            return last;
        }
    }
}
