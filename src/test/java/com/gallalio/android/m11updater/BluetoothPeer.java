package com.gallalio.android.m11updater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Plays the device on the other end of the Bluetooth link: saves it as the app's chosen device and
 * reads and writes the bytes of Robolectric's Bluetooth socket shadow.
 */
final class BluetoothPeer {
    static final String ADDRESS = "00:11:22:AA:BB:CC";

    private final ExecutorService device = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "device");
        t.setDaemon(true);
        return t;
    });
    final InputStream fromApp;
    final OutputStream toApp;

    BluetoothPeer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ConnectionType", 1).putString("RemoteBluetoothAddress", ADDRESS).commit();
        final BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    /** The next n bytes the app sends, within ten seconds, running the UI thread's tasks meanwhile. */
    byte[] read(int n) throws Exception {
        return readFully(fromApp, n, true);
    }

    /**
     * On the device's own thread, waits for the app's next request of requestLength bytes and
     * answers it with the reply; the future gives the request.
     */
    Future<byte[]> answer(int requestLength, byte[] reply) {
        return device.submit(() -> {
            final byte[] request = readFully(fromApp, requestLength, false);
            toApp.write(reply);
            return request;
        });
    }

    static byte[] frame(int... payload) {
        final byte[] f = new byte[ConnectionActivity.FRAME_HEADER.length + payload.length + 1];
        System.arraycopy(ConnectionActivity.FRAME_HEADER, 0, f, 0, ConnectionActivity.FRAME_HEADER.length);
        for (int i = 0; i < payload.length; i++) f[ConnectionActivity.FRAME_HEADER.length + i] = (byte) payload[i];
        f[f.length - 1] = UpdateActivity.xorChecksum(f);
        return f;
    }

    static byte[] readFully(InputStream in, int n, boolean onUiThread) throws Exception {
        final byte[] b = new byte[n];
        final long deadline = System.currentTimeMillis() + 10000;
        for (int off = 0; off < n; ) {
            if (onUiThread) shadowOf(Looper.getMainLooper()).idle();
            if (in.available() > 0) {
                off += in.read(b, off, Math.min(in.available(), n - off));
            } else {
                assertTrue("the app sent " + off + " of " + n + " bytes", System.currentTimeMillis() < deadline);
                Thread.sleep(5);
            }
        }
        return b;
    }

    /** Runs the UI thread's tasks until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
