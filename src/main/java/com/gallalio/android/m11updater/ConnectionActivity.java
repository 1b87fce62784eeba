/*
 * Base of the screens that talk to the device. connect opens the link off the UI thread, by the
 * connection type saved on the main screen: USB serial (0) or Bluetooth (1). Frames start with
 * FRAME_HEADER and end with the XOR checksum of UpdateActivity.xorChecksum. Subclasses get the
 * reply of a background task on the UI thread through postMessage and onMessage, and onConnected
 * once the link is open. The link is closed when the activity is destroyed.
 */
package com.gallalio.android.m11updater;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ConnectionActivity extends AppCompatActivity {

    public static final byte[] FRAME_HEADER = {(byte) 0xEB, (byte) 0x90};

    private static final int USB_TIMEOUT_MS = 2000;

    protected final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    private final DeviceChannel deviceChannel = new DeviceChannel();
    private volatile UsbSerialPort usbPort;

    /**
     * True when the first aLen bytes of a equal the first bLen bytes of b.
     */
    public static boolean bytesEqual(byte[] a, int aLen, byte[] b, int bLen) {
        if (aLen != bLen || a.length < aLen || b.length < bLen) return false;
        for (int i = 0; i < aLen; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    /**
     * Position of the first occurrence of pattern in data, or -1.
     */
    public static int indexOf(byte[] data, byte[] pattern) {
        search:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue search;
            }
            return i;
        }
        return -1;
    }

    protected abstract void onMessage(Message msg);

    protected abstract void onConnected();

    protected void postMessage(Message msg) {
        uiHandler.sendMessage(msg);
    }

    protected boolean isConnected() {
        return usbPort != null || deviceChannel.isConnected();
    }

    protected void connect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeLink();
                try {
                    if (MainActivity.getConnectionType(ConnectionActivity.this) == 0) {
                        openUsbPort();
                    } else {
                        deviceChannel.connect(MainActivity.getRemoteBluetoothAddress(ConnectionActivity.this));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConnectionActivity.this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnected();
                    }
                });
            }
        });
    }

    private void openUsbPort() throws IOException {
        final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        final List<UsbSerialDriver> drivers = UpdateActivity.buildUsbProber().findAllDrivers(usbManager);
        if (drivers.isEmpty()) throw new IOException("No USB serial device");
        final UsbSerialDriver driver = drivers.get(0);
        final UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        if (connection == null) throw new IOException("Cannot open the USB device");
        final UsbSerialPort port = driver.getPorts().get(0);
        port.open(connection);
        port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        usbPort = port;
    }

    private void closeLink() {
        final UsbSerialPort port = usbPort;
        usbPort = null;
        if (port != null) {
            try {
                port.close();
            } catch (IOException ignored) {
            }
        }
        deviceChannel.close();
    }

    /**
     * Writes a whole frame and returns the number of bytes written.
     */
    protected int sendBytes(byte[] data) throws IOException {
        final UsbSerialPort port = usbPort;
        return port != null ? port.write(data, USB_TIMEOUT_MS) : deviceChannel.write(data);
    }

    /**
     * Reads until the buffer is full or the device stays silent past the timeout, and returns the
     * number of bytes read.
     */
    protected int receiveBytes(byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            final byte[] part = new byte[buffer.length - count];
            final UsbSerialPort port = usbPort;
            final int n = port != null ? port.read(part, USB_TIMEOUT_MS) : deviceChannel.read(part);
            if (n <= 0) break;
            System.arraycopy(part, 0, buffer, count, n);
            count += n;
        }
        return count;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeLink();
        executor.shutdown();
    }
}
