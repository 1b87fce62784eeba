/*
 * A Bluetooth SPP (RFCOMM) link to the device. connect opens a socket to the given address; read
 * returns what arrives within a short timeout (0 when nothing came, -1 once the link is closed) and
 * write returns the number of bytes written.
 */
package com.gallalio.android.m11updater;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class DeviceChannel {

    /**
     * The well-known Serial Port Profile service UUID; the RFCOMM socket connects to the service
     * that the remote device registers under it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long READ_TIMEOUT_MS = 2000;

    /**
     * Assigned last in connect, after both streams, and volatile, so a thread that sees a
     * connected socket through isConnected also sees input and output set.
     */
    private volatile BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    public void connect(String address) throws IOException {
        // A repeated connect first closes any earlier socket.
        close();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new IOException("Bluetooth unavailable");
        // A discovery scan that is still running slows the RFCOMM connect, so it is stopped first.
        adapter.cancelDiscovery();
        final BluetoothSocket s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            s.connect();
            input = s.getInputStream();
            output = s.getOutputStream();
        } catch (IOException e) {
            // A failed connect closes the socket it made and leaves the field as it was.
            s.close();
            throw e;
        }
        socket = s;
    }

    public boolean isConnected() {
        final BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    public int read(byte[] buffer) throws IOException {
        if (!isConnected()) return -1;
        // The deadline is fixed when the call starts and arriving bytes do not push it back: with
        // a 10-byte buffer, 4 bytes followed by silence return 4 after about two seconds.
        final long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
        int count = 0;
        while (count < buffer.length) {
            // Polling available() instead of calling a blocking read lets the wait end at the
            // deadline.
            final int available = input.available();
            if (available > 0) {
                final int n = input.read(buffer, count, Math.min(available, buffer.length - count));
                // End of stream returns the bytes already read, or -1 when there are none.
                if (n < 0) return count > 0 ? count : -1;
                count += n;
            } else if (System.currentTimeMillis() >= deadline) {
                break;
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the caller and returns what was read so
                    // far.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return count;
    }

    public int write(byte[] buffer) throws IOException {
        if (!isConnected()) throw new IOException("Not connected");
        output.write(buffer);
        output.flush();
        return buffer.length;
    }

    public void close() {
        final BluetoothSocket s = socket;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
