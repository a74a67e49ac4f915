/*
 * Checks that screenshots are written under the app's files dir only after the server enables
 * them, and that uploads send media-asset shots to an HTTPS endpoint and delete only those that
 * succeeded. startServer serves with key material from the keystore the JVM trusts, so the SDK's
 * client accepts its certificate; its handler records each request path, tags PNG bodies, and
 * answers 500 for paths containing /fail/.
 */
package com.valratro.alansdk.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.SdkTestBase;

import nativelib.VoiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Screenshots and their upload to a local HTTPS server, whose certificate the JVM's trust store holds. */
public class ScreenshotTest extends SdkTestBase {
    private HttpsServer server;
    /**
     * Written on the server's threads and read on the test thread, hence a concurrent list.
     */
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private File screenshots;

    @Before
    public void startServer() throws Exception {
        // One password opens both the keystore and its key entries, so the trust store must be
        // PKCS12 and also hold the private key.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 takes a free port; serverAddress reads back the one chosen.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/upload-media/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            // ISO-8859-1 maps each byte to one char, so the prefix matches the PNG signature bytes
            // 0x89 'P' 'N' 'G'.
            uploads.add(path + (new String(body, StandardCharsets.ISO_8859_1).startsWith("\u0089PNG") ? " png" : ""));
            // A length of -1 sends no body; 500 makes the client keep the failed file.
            exchange.sendResponseHeaders(path.contains("/fail/") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        screenshots = new File(app.getFilesDir(), "screenshots");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String serverAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void shotsAreUploadedWhenTheDialogEnds() throws Exception {
        alan.initWithConfig(AlanConfig.builder().setServer(serverAddress()).setProjectId("test-project").build());
        settle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        alan.takeScreenshot(activity, "early");
        // Before screenshots are enabled nothing is written, so the folder does not exist and
        // list() gives null.
        assertEquals(null, screenshots.list());

        VoiceServer.sendEvent("options", "{\"android\":{\"screenshotsEnabled\":true}}");
        settle();
        alan.takeScreenshot(activity, "s1");
        settle();
        alan.takeScreenshot(activity, "fail");
        assertEquals(2, screenshots.list().length);

        alan.activate();
        settle();
        alan.deactivate();
        settle();
        // Uploading runs off the test thread, so the test waits until both requests arrived and
        // the uploaded shot's folder is gone.
        await(() -> uploads.size() == 2 && screenshots.list().length == 1);
        Collections.sort(uploads);
        assertTrue(uploads.get(0).matches("/upload-media/media-asset/fail/\\d+\\.png png"));
        assertTrue(uploads.get(1).matches("/upload-media/media-asset/s1/\\d+\\.png png"));
        File kept = new File(new File(screenshots, screenshots.list()[0]), "media-asset/fail");
        // The shot whose upload got 500 stays on disk.
        assertEquals(1, kept.list().length);
    }

    @Test
    public void onlyMediaAssetsAreUploadedAndOnlyUploadedOnesDeleted() throws Exception {
        for (String path : new String[]{"a/media-asset/s/1.png", "b/other/2.png", "c/media-asset/fail/3.png"}) {
            File file = new File(screenshots, path);
            assertTrue(file.getParentFile().mkdirs());
            assertTrue(file.createNewFile());
        }
        // run() is called directly, so the upload finishes on this thread before the checks.
        new UploadThread(app, "wss://" + serverAddress()).run();
        Collections.sort(uploads);
        assertEquals(Arrays.asList("/upload-media/media-asset/fail/3.png", "/upload-media/media-asset/s/1.png"),
                uploads);
        String[] left = screenshots.list();
        Arrays.sort(left);
        // a went after its upload, b was never uploaded, and c stayed because the server answered
        // 500.
        assertArrayEquals(new String[]{"b", "c"}, left);
    }
}
