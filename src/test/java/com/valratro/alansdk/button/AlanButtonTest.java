/*
 * Each test makes an AlanButton the whole content of a plain activity, connects it to test-project
 * and unhides it with an options event. It then drives the button with synthetic touches or direct
 * calls. It checks the button's look, its position, the hint panel and what VoiceServer received.
 */
package com.valratro.alansdk.button;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.HttpServer;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.R;
import com.valratro.alansdk.SdkTestBase;
import com.valratro.alansdk.qr.QRScanActivity;

import nativelib.VoiceServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The voice button as a user meets it, through the real Alan and the stand-in core. */
public class AlanButtonTest extends SdkTestBase {
    private Activity activity;
    private AlanButton button;

    @Before
    public void showButton() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new AlanButton(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(button);
        // The button stays gone until the project options say it is not hidden.
        assertEquals(View.GONE, button.getVisibility());
        button.initWithConfig(AlanConfig.builder().setProjectId("test-project").build());
        settle();
        VoiceServer.sendEvent("options", "{\"android\":{\"isButtonHidden\":false}}");
        settle();
        frame();
    }

    /** Draws the button as the display would, then lets its animations run. */
    private void frame() {
        // createBitmap rejects a zero size, so the button must already be laid out before this
        // runs.
        button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)));
        settle();
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain sets the raw coordinates equal to x and y, so one x serves for both
        // view-relative and screen-relative checks.
        button.button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    private void tap() {
        // 282 lies inside the button, which starts at x 244.
        touch(MotionEvent.ACTION_DOWN, 282);
        touch(MotionEvent.ACTION_UP, 282);
        settle();
    }

    /**
     * The idle logo moves through these four frames, so the idle look may show any one of them.
     */
    private static final Integer[] IDLE_LOGOS = {R.drawable.ic_button_logo_state_01,
            R.drawable.ic_button_logo_state_02, R.drawable.ic_button_logo_state_03, R.drawable.ic_button_logo_state_04};

    private void assertLooks(int firstColorId, Integer... logoIds) {
        // Compares the background gradient's first color with the expected color resource, and the
        // logo's source resource with the allowed ids.
        int[] colors = ((GradientDrawable) button.findViewById(R.id.button_background).getBackground()).getColors();
        assertEquals(ContextCompat.getColor(activity, firstColorId), colors[0]);
        ImageView logo = button.findViewById(R.id.logo);
        assertTrue(Arrays.asList(logoIds).contains(shadowOf(logo.getDrawable()).getCreatedFromResId()));
    }

    @Test
    public void showsAndFollowsTheDialogState() {
        assertEquals(View.VISIBLE, button.getVisibility());
        assertLooks(R.color.alan_idle_first, IDLE_LOGOS);
        // Listening shows the listen look and holds a wake lock, which deactivate later releases.
        button.activate();
        settle();
        assertLooks(R.color.alan_listen_first, R.drawable.ic_button_logo_listen);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Recognized speech moves the button to the process look.
        VoiceServer.sendEvent("recognized", "{\"text\":\"show me\"}");
        settle();
        assertLooks(R.color.alan_process_first, R.drawable.ic_button_logo_process);
        button.playText("Here is what I found for you this evening");
        settle();
        assertEquals(AlanState.REPLY, button.getState());
        assertLooks(R.color.alan_reply_first, R.drawable.ic_button_logo_reply);
        button.deactivate();
        settle();
        assertLooks(R.color.alan_idle_first, IDLE_LOGOS);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Stopping the SDK disconnects it, and the button shows the offline look.
        button.getSDK().stop();
        settle();
        assertLooks(R.color.alan_disconnected_first, R.drawable.ic_button_logo_offline);
    }

    @Test
    public void tapAsksForTheMicrophoneThenToggles() {
        tap();
        // Without RECORD_AUDIO, the first tap only asks for it, with the button's request code,
        // and the button stays inactive.
        assertEquals(AlanButton.REQUEST_CODE_AUDIO_PERMISSIONS.intValue(),
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(button.isActive());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap();
        assertTrue(button.isActive());
        tap();
        assertFalse(button.isActive());
        // micAllowed and firstClick each go out once per init, however many taps follow.
        assertEquals(1, Collections.frequency(VoiceServer.clientEvents(), "{\"micAllowed\":true}"));
        assertEquals(1, Collections.frequency(VoiceServer.clientEvents(), "{\"firstClick\":true}"));
    }

    @Test
    public void dragSnapsToTheNearerEdgeAndTurnsTheHintPanel() {
        // The button starts on the right at x 244, with the hint panel on its left.
        assertEquals(244f, button.button.getX(), 0f);
        assertEquals("LEFT", button.activeHintPanel.getTag());
        touch(MotionEvent.ACTION_DOWN, 282);
        // The press lands 38 px into the button (282 − 244), so moving to 100 puts the button at
        // 100 − 38 = 62.
        touch(MotionEvent.ACTION_MOVE, 100);
        assertEquals(62f, button.button.getX(), 0f);
        touch(MotionEvent.ACTION_UP, 100);
        settle();
        // Released nearer the left edge, the button snaps to 0, and after a frame the hint panel
        // moves to its right side.
        assertEquals(0f, button.button.getX(), 0f);
        frame();
        assertEquals("RIGHT", button.activeHintPanel.getTag());

        // Pressed 38 px in again and dragged so its x is 162, which is nearer the right, it snaps
        // back to 244; the drag does not toggle listening.
        touch(MotionEvent.ACTION_DOWN, 38);
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_UP, 200);
        settle();
        assertEquals(244f, button.button.getX(), 0f);
        assertFalse(button.isActive());
    }

    @Test
    public void holdShowsTheHintThenOpensTheQrScanner() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 282);
        // Holding for 1.6 s of looper time shows the hint web view with its help text.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
        touch(MotionEvent.ACTION_UP, 282);
        WebView hint = button.findViewById(R.id.webview);
        assertTrue(shadowOf(hint).getLastLoadData().data.contains("This is what you can ask Alan"));
        assertEquals(View.VISIBLE, hint.getVisibility());

        touch(MotionEvent.ACTION_DOWN, 282);
        // Cancel returns the pressed button to scale 1.
        touch(MotionEvent.ACTION_CANCEL, 282);
        assertEquals(1f, button.button.getScaleX(), 0f);
        touch(MotionEvent.ACTION_DOWN, 282);
        // A hold of more than five seconds of real time opens QRScanActivity for a result exactly
        // once and leaves listening off.
        Thread.sleep(5300);
        touch(MotionEvent.ACTION_UP, 282);
        settle();
        assertEquals(QRScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(button.isActive());
    }

    @Test
    public void recognizedTextShowsInTheHintPanel() {
        button.activate();
        settle();
        VoiceServer.sendEvent("recognized", "{\"text\":\"order pizza\"}");
        settle();
        // Recognized text appears in the hint panel while the button is active, and deactivate
        // hides the panel.
        assertEquals("order pizza", button.activeHintText.getText().toString());
        assertEquals(View.VISIBLE, button.activeHintPanel.getVisibility());
        button.deactivate();
        settle();
        assertEquals(View.GONE, button.activeHintPanel.getVisibility());

        // Once the app turns the panel off, recognized text no longer makes it show.
        button.setHintPanelVisibility(false);
        button.activate();
        settle();
        VoiceServer.sendEvent("recognized", "{\"text\":\"hidden\"}");
        settle();
        assertEquals(View.GONE, button.activeHintPanel.getVisibility());
    }

    @Test
    public void sizeAlignmentAndCustomLogos() throws Exception {
        button.updateButtonSize(100);
        settle();
        // A size of 100 gives a layout width of 112, and left alignment then moves the button to x
        // 0.
        assertEquals(112, button.button.getLayoutParams().width);
        button.setButtonAlign(AlanButton.BUTTON_LEFT);
        settle();
        assertEquals(0f, button.button.getX(), 0f);

        // The reply logo's bytes are served from a local HTTP server and set as a custom idle
        // logo.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        activity.getResources().openRawResource(R.drawable.ic_button_logo_reply).transferTo(png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            button.updateLogos(Collections.singletonMap("logoIdle",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png"));
            ImageView logo = button.findViewById(R.id.logo);
            // Waits until the logo is a bitmap that is no longer tied to a resource id, which
            // means the downloaded image is in use.
            await(() -> logo.getDrawable() instanceof BitmapDrawable
                    && shadowOf(logo.getDrawable()).getCreatedFromResId() == -1);
            // The logo shown is the downloaded bitmap, 48 px wide.
            assertEquals(48, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sdkCallsPassToAlan() {
        final List<String> answers = new CopyOnWriteArrayList<>();
        // Button calls pass to Alan: the project call is answered with the script:: prefix,
        // playText is answered as play, and the visual state reaches the core.
        button.callProjectApi("greet", "{}", (method, response, error) -> answers.add(method));
        button.playText("hi", (method, response, error) -> answers.add(method));
        button.setVisualState("{\"screen\":\"home\"}");
        settle();
        assertEquals(Arrays.asList("script::greet", "play"), answers);
        assertEquals("{\"screen\":\"home\"}", VoiceServer.visualState());
    }

    @Test
    public void visibilityFollowsTheProjectOptions() {
        // With hideS2TPanel set, the hint panel stays hidden even while recognized text arrives.
        VoiceServer.sendEvent("options", "{\"android\":{\"isButtonHidden\":false,\"hideS2TPanel\":true}}");
        settle();
        button.activate();
        settle();
        VoiceServer.sendEvent("recognized", "{\"text\":\"not shown\"}");
        settle();
        assertFalse(button.hintPanelVisible());
        assertEquals(View.GONE, button.activeHintPanel.getVisibility());

        // Setting isButtonHidden to true hides the whole button.
        VoiceServer.sendEvent("options", "{\"android\":{\"isButtonHidden\":true}}");
        settle();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void deprecatedInitFormsAndOneShotEventsPerInit() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, this tap sends micAllowed under the first init.
        tap();
        // The one-argument initSDK uses the default server. The tap after it sends micAllowed a
        // second time, because one-shot events start over with each init.
        assertTrue(button.initSDK("other-project"));
        settle();
        assertEquals("other-project", VoiceServer.projectId());
        assertEquals("wss://studio.alan.app", VoiceServer.server());
        tap();
        assertEquals(2, Collections.frequency(VoiceServer.clientEvents(), "{\"micAllowed\":true}"));
        // The three-argument form keeps the server it is given.
        assertTrue(button.initSDK("wss://voice.test", "p3", "d3"));
        settle();
        assertEquals("wss://voice.test", VoiceServer.server());
    }
}
