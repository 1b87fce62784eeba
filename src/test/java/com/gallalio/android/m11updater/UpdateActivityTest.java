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

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private static final File FIRMWARE_FOLDER = new File("stubs/firmware");
    /** The device's answer to the mode frame: transmitter mode, firmware 1.2, model T12. */
    private static final byte[] MODE_REPLY = frame(0xA1, 5, 1, 2, 'T', '1', '2');

    private static UpdateActivity open() {
        return Robolectric.buildActivity(UpdateActivity.class,
                new Intent().putExtra("_extra_update_receiver", false)).setup().get();
    }

    @Test
    public void checkReadsTheDeviceAndDownloadsTheNewerFirmware() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            final File file = new File(FIRMWARE_FOLDER, exchange.getRequestURI().getPath());
            final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final BluetoothPeer peer = new BluetoothPeer();
            final UpdateActivity activity = open();
            final Future<byte[]> request = peer.answer(7, MODE_REPLY);
            activity.findViewById(R.id.buttonCheck).performClick();
            ParamsActivityTest.expectToast(R.string.update_ready);
            assertArrayEquals(frame(0xA1, 2, 0x52, 1), request.get());
            final String info = ((TextView) activity.findViewById(R.id.textViewInfo)).getText().toString();
            assertTrue(info, info.contains("T12") && info.contains("1.2") && info.contains("1.3")
                    && info.contains("修正油门通道的中位漂移"));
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
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        assertEquals("T12-1.3.bin", ((Button) activity.findViewById(R.id.buttonOpen)).getText().toString());

        final Future<byte[]> reset = peer.answer(9, new byte[0]);
        final Future<byte[]> mode = peer.answer(7, MODE_REPLY);
        final Future<byte[]> start = peer.answer(4, new byte[]{(byte) 0xE5});
        final Future<byte[]> size = peer.answer(5, new byte[]{(byte) 0xC5});
        final Future<byte[]> page0 = peer.answer(2049, new byte[]{(byte) 0xC5});
        final Future<byte[]> page1 = peer.answer(2049, new byte[]{(byte) 0xAA});
        activity.findViewById(R.id.buttonUpdate).performClick();
        ParamsActivityTest.expectToast(R.string.update_ok);

        assertArrayEquals(frame(0xA0, 4, 0xAA, 0xBB, 0xCC, 0xDD), reset.get());
        assertArrayEquals(frame(0xA1, 2, 0x52, 1), mode.get());
        assertArrayEquals(new byte[]{0x5F, 0, 0, (byte) 0xF5}, start.get());
        assertArrayEquals(new byte[]{0x5E, 9, (byte) 196, 1, (byte) 0xE5}, size.get());
        final byte[] firmware = Files.readAllBytes(file.toPath());
        assertArrayEquals(Arrays.copyOf(firmware, 2048), Arrays.copyOf(page0.get(), 2048));
        final byte[] second = Arrays.copyOf(Arrays.copyOfRange(firmware, 2048, 2500), 2049);
        second[2048] = UpdateActivity.xorChecksum(second);
        assertArrayEquals(second, page1.get());
        assertEquals(2, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }
}
