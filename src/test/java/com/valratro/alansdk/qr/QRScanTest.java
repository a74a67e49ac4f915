/*
 * Drives the QR flow: Alan opens the scan activity for a result, the activity asks for the camera,
 * decodes the frame and returns the raw text, and Alan turns that text into SdkParams or, with the
 * event bus on, reinits a live button. cameraSees renders text as a 200×200 QR PNG and names the
 * file in a JVM-wide system property that CodeScanner.startPreview reads, so it must run before
 * the preview starts.
 */
package com.valratro.alansdk.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valratro.alansdk.Alan;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.R;
import com.valratro.alansdk.SdkTestBase;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.button.AlanButton;

import nativelib.VoiceServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class QRScanTest extends SdkTestBase {

    /** Puts a QR code of the text before the stand-in camera. */
    private void cameraSees(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels go row by row, as createBitmap expects: index i is column i % 200 of row i /
            // 200, so i = 401 reads matrix cell (1, 2).
            pixels[i] = matrix.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE;
        }
        File frame = new File(app.getCacheDir(), "frame.png");
        try (OutputStream out = new FileOutputStream(frame)) {
            Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A system property belongs to the whole JVM, so it outlives this test until turnCameraOff
        // clears it.
        System.setProperty(CodeScanner.FRAME_PROPERTY, frame.getPath());
    }

    @After
    public void turnCameraOff() {
        System.clearProperty(CodeScanner.FRAME_PROPERTY);
    }

    @Test
    public void scannerAsksForTheCameraAndReturnsTheProject() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Alan.openQRScanner(host);
        // The intent and request code Alan sent are captured so the scan activity is built from
        // that intent and its result fed back with that code.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        cameraSees("{\"server\":\"wss://voice.test\",\"projectId\":\"qr-project\"}");

        QRScanActivity scan = Robolectric.buildActivity(QRScanActivity.class, request.intent).setup().get();
        // With the camera not yet granted, the activity must ask for it and stay open instead of
        // scanning.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(scan.isFinishing());
        assertEquals(Alan.getInstance(app).getVersion(), ((TextView) scan.findViewById(R.id.version_text)).getText());
        // Robolectric does not answer permission requests, so the grant is made on the shadow app
        // and the callback is called by hand with request code 101; only then may the scanner
        // decode the frame and the activity finish.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        scan.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(scan.isFinishing());

        SdkParams params = Alan.handleActivityResult(request.requestCode, shadowOf(scan).getResultCode(),
                shadowOf(scan).getResultIntent());
        assertEquals("qr-project", params.projectId);
        assertEquals("wss://voice.test", params.server);
    }

    @Test
    public void barcodeEventReinitsTheButton() throws Exception {
        Alan.QR_EVENT_BUS_ENABLED = true;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AlanButton button = new AlanButton(host, Robolectric.buildAttributeSet().build());
        host.setContentView(button);
        button.initWithConfig(AlanConfig.builder().setProjectId("test-project").build());
        button.registerCallback(events);
        settle();
        // Events from the first connection are dropped, so the final state check only sees what
        // the reinit caused.
        events.seen.clear();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cameraSees("https://studio.alan.app/qr-project");
        Robolectric.buildActivity(QRScanActivity.class).setup();
        // The reinit reaches the voice core asynchronously, so the test waits for the new project
        // id.
        await(() -> "qr-project".equals(VoiceServer.projectId()));
        assertEquals("qr-project", VoiceServer.projectId());
        assertEquals("wss://studio.alan.app", VoiceServer.server());
        settle();
        assertEquals("state:ONLINE", events.lastState());
    }

    @Test
    public void scannerStartsAgainAfterPause() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QRScanActivity> scan = Robolectric.buildActivity(QRScanActivity.class).setup();
        // startPreview returns at once while a preview is marked active, and no frame existed at
        // setup, so a result can only come from a preview that pause stopped and resume started
        // again.
        scan.pause();
        cameraSees("{\"projectId\":\"p4\"}");
        scan.resume();
        assertTrue(scan.get().isFinishing());
        assertEquals("{\"projectId\":\"p4\"}", shadowOf(scan.get()).getResultIntent().getStringExtra("BARCODE"));
    }

    @Test
    public void barcodeFormsAndResultCodes() {
        SdkParams json = Alan.extractParamsFromBarcode("{\"projectId\":\"p1\"}");
        assertEquals("p1", json.toConfig().getProjectId());
        assertEquals("wss://studio.alan.app", json.toConfig().getServer());
        assertEquals("https://cdn.test/video.json", Alan.extractParamsFromBarcode("https://cdn.test/video.json").videoJson);
        SdkParams stage = Alan.extractParamsFromBarcode("https://studio.alan-stage.app/p2");
        assertEquals("wss://studio.alan-stage.app", stage.server);
        assertEquals("p2", stage.projectId);
        // Plain text, a link with no project path, and a studio host that appears only in the path
        // all give null.
        assertNull(Alan.extractParamsFromBarcode("not a code"));
        assertNull(Alan.extractParamsFromBarcode("https://a.io"));
        assertNull(Alan.extractParamsFromBarcode("https://example.com/studio.alan-stage.app/p5"));

        Intent data = new Intent().putExtra("BARCODE", "{\"projectId\":\"p3\"}");
        // Only request code 0xFE20 with RESULT_OK and a data intent yields params; another code, a
        // cancel or null data gives null.
        assertEquals("p3", Alan.handleActivityResult(0xFE20, Activity.RESULT_OK, data).projectId);
        assertNull(Alan.handleActivityResult(0xFE21, Activity.RESULT_OK, data));
        assertNull(Alan.handleActivityResult(0xFE20, Activity.RESULT_CANCELED, data));
        assertNull(Alan.handleActivityResult(0xFE20, Activity.RESULT_OK, null));
    }
}
