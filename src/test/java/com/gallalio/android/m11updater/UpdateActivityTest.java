/*
 * Robolectric tests for UpdateActivity. One test reads the device's mode through a BluetoothPeer
 * and fetches firmware details from a local HTTPS server. The other opens a firmware file through
 * an activity result and checks each frame of a page-by-page flash. Both tests queue the peer's
 * answers in the order the activity sends its requests, and both find files in stubs/firmware. The
 * custom runner keeps the Apache HTTP classes out of Robolectric's instrumentation so the jar's
 * versions are used.
 */
package com.gallalio.android.m11updater;

import static com.gallalio.android.m11updater.BluetoothPeer.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(UpdateActivityTest.Runner.class)
// The JDK's own TLS on both ends, whose client trusts what javax.net.ssl.trustStore names.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateActivityTest {

    /**
     * Takes the Apache HTTP client whole from its jar: android-all holds a few of its classes, whose
     * SSLSocketFactory does not fit the jar's https scheme. That class is named too, as Robolectric
     * shares a sandbox between runners whose class lists match, whatever their package lists.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    /**
     * A relative path, so the tests must run from the project root.
     */
    private static final File FIRMWARE_FOLDER = new File("stubs/firmware");
    /** The device's answer to the mode frame: transmitter mode, firmware 1.2, model T12. */
    private static final byte[] MODE_REPLY = frame(0xA1, 5, 1, 2, 'T', '1', '2');

    private static UpdateActivity open() {
        // setup() takes the activity through create, start and resume before the test clicks
        // anything.
        return Robolectric.buildActivity(UpdateActivity.class,
                new Intent().putExtra("_extra_update_receiver", false)).setup().get();
    }

    /**
     * Serves stubs/firmware over HTTPS on port 443, with a certificate for firmware.example that
     * keytool makes and this JVM is told to trust.
     */
    private static HttpsServer firmwareServer() throws Exception {
        // Deleted so keytool creates the store itself, because keytool refuses an existing empty
        // file as a keystore.
        final File store = File.createTempFile("firmware", ".p12");
        store.delete();
        final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "firmware", "-keyalg", "RSA", "-dname", "CN=firmware.example",
                "-ext", "san=dns:firmware.example", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit").inheritIO().start();
        // Waits for keytool to finish and requires exit code 0 before the store is read.
        assertEquals(0, keytool.waitFor());
        // The JVM-wide trust store properties name the same file that holds the certificate the
        // server presents.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "changeit".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults, so only the key managers
        // shape the server side.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Binding port 443 can need privileged-port rights on Unix systems, and a backlog of 0
        // takes the system default.
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    @Test
    public void checkReadsTheDeviceAndDownloadsTheNewerFirmware() throws Exception {
        final HttpsServer server = firmwareServer();
        server.createContext("/", exchange -> {
            // The request path is joined onto stubs/firmware; for example, /download/T12-1.3.bin
            // maps to stubs/firmware/download/T12-1.3.bin.
            final File file = new File(FIRMWARE_FOLDER, exchange.getRequestURI().getPath());
            final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells the server no body follows, which covers the 404 case and an
            // empty existing file; otherwise the exact length is sent.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server is stopped in finally so port 443 is freed even when an assertion fails.
        try {
            final BluetoothPeer peer = new BluetoothPeer();
            final UpdateActivity activity = open();
            // The answer is set up after the activity opens but before the click that sends the
            // mode request.
            final Future<byte[]> request = peer.answer(7, MODE_REPLY);
            activity.findViewById(R.id.buttonCheck).performClick();
            ParamsActivityTest.expectToast(R.string.update_ready);
            assertArrayEquals(frame(0xA1, 2, 0x52, 1), request.get());
            final String info = ((TextView) activity.findViewById(R.id.textViewInfo)).getText().toString();
            // The info text must show the model and current version from MODE_REPLY, the newer
            // version 1.3 and a note text.
            assertTrue(info, info.contains("T12") && info.contains("1.2") && info.contains("1.3")
                    && info.contains("修正油门通道的中位漂移"));
            // Update becomes enabled once a newer firmware is ready.
            assertTrue(activity.findViewById(R.id.buttonUpdate).isEnabled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void flashesAnOpenedFirmwareFilePageByPage() throws Exception {
        final BluetoothPeer peer = new BluetoothPeer();
        final UpdateActivity activity = open();
        activity.findViewById(R.id.buttonOpen).performClick();
        final File file = new File(FIRMWARE_FOLDER, "download/T12-1.3.bin");
        // Answers the Open button's pending request as if a file picker had returned this file's
        // URI with RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        // The button label becomes the chosen file's name.
        assertEquals("T12-1.3.bin", ((Button) activity.findViewById(R.id.buttonOpen)).getText().toString());

        // The test queues six answers in the order the flash sends its requests. The first is a
        // 9-byte frame with no reply, then the mode frame. Then come 4- and 5-byte requests and
        // two 2049-byte ones, each answered with one byte.
        final Future<byte[]> reset = peer.answer(9, new byte[0]);
        final Future<byte[]> mode = peer.answer(7, MODE_REPLY);
        final Future<byte[]> start = peer.answer(4, new byte[]{(byte) 0xE5});
        final Future<byte[]> size = peer.answer(5, new byte[]{(byte) 0xC5});
        // A page request is 2048 data bytes plus one checksum byte.
        final Future<byte[]> page0 = peer.answer(2049, new byte[]{(byte) 0xC5});
        final Future<byte[]> page1 = peer.answer(2049, new byte[]{(byte) 0xAA});
        activity.findViewById(R.id.buttonUpdate).performClick();
        ParamsActivityTest.expectToast(R.string.update_ok);

        assertArrayEquals(frame(0xA0, 4, 0xAA, 0xBB, 0xCC, 0xDD), reset.get());
        assertArrayEquals(frame(0xA1, 2, 0x52, 1), mode.get());
        assertArrayEquals(new byte[]{0x5F, 0, 0, (byte) 0xF5}, start.get());
        // Bytes 9 and 196, read high byte first, give 9 * 256 + 196 = 2500, the end offset of the
        // data in the second page.
        assertArrayEquals(new byte[]{0x5E, 9, (byte) 196, 1, (byte) 0xE5}, size.get());
        final byte[] firmware = Files.readAllBytes(file.toPath());
        // Only the 2048 data bytes are compared here, so page 0's checksum byte is not checked.
        assertArrayEquals(Arrays.copyOf(firmware, 2048), Arrays.copyOf(page0.get(), 2048));
        // The last page carries file bytes 2048 to 2499, zero-padded to 2048 bytes. Its checksum
        // is computed over the padded array while byte 2048 is still 0.
        final byte[] second = Arrays.copyOf(Arrays.copyOfRange(firmware, 2048, 2500), 2049);
        second[2048] = UpdateActivity.xorChecksum(second);
        assertArrayEquals(second, page1.get());
        // Two pages sent leave the progress bar at 2.
        assertEquals(2, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }
}
