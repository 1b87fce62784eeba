/*
 * Checks a connected device's firmware version and flashes new firmware to it, over either a USB
 * serial port or a DeviceChannel connected to a stored Bluetooth address. CheckThread queries the
 * device, downloads a version descriptor and, when it is newer, the firmware itself; FlashThread
 * streams the firmware in 2048-byte pages. Both threads share SerialThread's transport handling
 * and reach the UI only through uiHandler messages: what 0 is progress, 1 is error or finish text,
 * and 2 is a check result. The firmwareData field is shared state, filled by the file picker or
 * CheckThread and copied by FlashThread. When a USB device still needs permission,
 * permissionReceiver starts the requested thread after the user grants it.
 */
package com.gallalio.android.m11updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * SHA-1 digests accepted for the app's signing certificate. Each has 20 entries, the SHA-1
     * output length, stored as ints 0..255 so they can be compared with bytes masked by 0xFF.
     */
    private static final int []SECONDARY_CERT_SHA1 = new int[] {
            0x87, 0x1A, 0x91, 0x38, 0x07, 0xA8, 0x66, 0xF5,
            0xC7, 0xD7, 0xD8, 0x4E, 0x38, 0x61, 0xDD, 0xCC,
            0xAE, 0xCA, 0xFE, 0x8B};
    private static final int []PRIMARY_CERT_SHA1 = new int[] {
            0xDE, 0x5D, 0xF6, 0xAF, 0x33, 0x3B, 0x40, 0xF7,
            0x90, 0x27, 0xF5, 0x05, 0x51, 0xBA, 0x3E, 0x77,
            0x23, 0x94, 0x4E, 0xB0};

    /**
     * Parses the first signature of this package as an X.509 certificate, hashes its encoding with
     * SHA-1 and accepts it if it equals either table. Any exception, such as a missing package or
     * an unparsable certificate, yields false.
     */
    public static boolean isSignedByKnownCert(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String pack = ctx.getPackageName();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(pack, PackageManager.GET_SIGNATURES);
            // Only signatures[0] is examined; further signers are not considered.
            byte [] sig = pi.signatures[0].toByteArray();
            InputStream cert = new ByteArrayInputStream(sig);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509 = (X509Certificate) cf.generateCertificate(cert);
            byte [] encoded = x509.getEncoded();
            MessageDigest dig = MessageDigest.getInstance("SHA1");
            byte [] current_pub;
            current_pub = dig.digest(encoded);

            // Both loops below index the tables with current_pub's length, so this check keeps
            // them inside the 20-entry arrays.
            if (current_pub.length != SECONDARY_CERT_SHA1.length) {
                return false;
            }

            boolean out = true;
            for (int i = 0; i < current_pub.length; ++i) {
                // The mask turns a signed byte into 0..255, so (byte) 0xDE, which is -34, compares
                // as 222 against the int entry.
                if (PRIMARY_CERT_SHA1[i] != (current_pub[i] & 0xFF)) {
                    out = false;
                    break;
                }
            }

            // A mismatch against the primary digest falls through to a full comparison with the
            // secondary one.
            if (!out) {
                for (int i = 0; i < current_pub.length; ++i) {
                    if (SECONDARY_CERT_SHA1[i] != (current_pub[i] & 0xFF)) {
                        return false;
                    }
                }

                return true;
            }

            return out;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Matches the custom action placed on openUsbPort's PendingIntent. It is registered in
     * onResume and unregistered in onPause, so a reply that arrives while paused is not seen here.
     */
    private static final IntentFilter USB_PERMISSION_FILTER = new IntentFilter("com.android.example.USB_PERMISSION");

    /**
     * Handles the user's answer to a USB permission request. On a grant with a device, it probes
     * and opens the device and starts the thread chosen by the request code, as the button
     * handlers do. A denial or a missing device does nothing.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                        UsbSerialDriver driver = UpdateActivity.buildUsbProber().probeDevice(device);
                        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
                        if(connection != null)
                        {
                            try {
                                UsbSerialPort port = driver.getPorts().get(0);
                                port.open(connection);
                                // The request code comes from the extra set in openUsbPort: 1
                                // starts a check, 2 starts a flash, and the default 0 starts
                                // nothing.
                                int requestCode = intent.getIntExtra("requestCode", 0);
                                if (requestCode == 1) {
                                    // Stored in the activity fields so the next button press and
                                    // onDestroy can cancel and join it. Receivers registered
                                    // without a handler run on the main thread, so the
                                    // constructor's button changes happen on the UI thread.
                                    checkThread = new CheckThread(UpdateActivity.this, port);
                                    checkThread.start();
                                } else if (requestCode == 2) {
                                    flashThread = new FlashThread(UpdateActivity.this, port);
                                    flashThread.start();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Extends the library's default probe table with four vendor/product pairs handled as CDC ACM.
     * openUsbPort and permissionReceiver both use it, so they recognise the same devices.
     */
    public static UsbSerialProber buildUsbProber() {
        ProbeTable customTable = UsbSerialProber.getDefaultProbeTable();
        customTable.addProduct(0x2341, 0x0010, CdcAcmSerialDriver.class);
        customTable.addProduct(0x26AC, 0x0010, CdcAcmSerialDriver.class);
        customTable.addProduct(0x26AC, 0x0011, CdcAcmSerialDriver.class);
        customTable.addProduct(0x0483, 0x5740, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }

    /**
     * Overwrites the last element with 0, then XORs every byte, so the result is the XOR of all
     * bytes except the last and the caller's array is changed. Example {0x01, 0x02, 0x07}: the
     * last byte becomes 0 and the result is 0x03. An empty array throws. Builders use it to fill
     * the trailing checksum slot. Verifiers write retVal[crcPos] == xorChecksum(retVal): Java
     * evaluates the left operand first, so the received checksum is read before it is zeroed.
     */
    public static byte xorChecksum(byte [] bytes) {
        bytes[bytes.length - 1] = 0;
        byte sum = 0;
        for (byte b : bytes) {
            sum ^= b;
        }
        return sum;
    }

    /**
     * Reads the model name and firmware version from the device, then compares them with the
     * online descriptor and posts the outcome as a what 2 message.
     */
    private static class CheckThread extends SerialThread {
        /**
         * Results of the device query. run resets them to "" and -1 so that a query with no valid
         * reply can be detected afterwards.
         */
        private String modelName;
        private int majorVersion, minorVersion;

        CheckThread(UpdateActivity activity) {
            this(activity, null);
        }

        /**
         * Runs on the UI thread and disables all three buttons. onUiMessage enables them again on
         * a what 1 or what 2 message. When run returns because running was cleared, no message is
         * sent and the buttons stay as they are.
         */
        CheckThread(UpdateActivity activity, UsbSerialPort port) {
            super(activity, port);
            modelName = "";
            majorVersion = minorVersion = 0;
            activity.openButton.setEnabled(false);
            activity.updateButton.setEnabled(false);
            activity.checkButton.setEnabled(false);
        }

        @Override
        public void run() {
            majorVersion = -1;
            minorVersion = -1;
            modelName = "";
            boolean needUpdate = false;
            try {
                // Sets 115200 baud 8N1 on USB. On the channel path it connects to the stored
                // Bluetooth address instead.
                configurePort(115200);
                // Makes up to 10 attempts, each writing one mode frame and reading one reply. The
                // first reply with a valid header and checksum ends the loop. If all 10 fail, the
                // fields keep their -1 values and the check below reports an error.
                for (int i = 0; i < 10; ++i) {
                    byte [] modeFrame = activityRef.get().buildModeFrame();
                    if (writeBytes(modeFrame) != modeFrame.length) {
                        throw new Exception(getResString(R.string.update_e_mode));
                    }
                    byte [] retVal = readFrame();
                    if (retVal != null && ParamsActivity.bytesEqual(ParamsActivity.FRAME_HEADER,
                            ParamsActivity.FRAME_HEADER.length, retVal, ParamsActivity.FRAME_HEADER.length)) {
                        int crcPos = retVal.length - 1;
                        if (retVal[crcPos] == xorChecksum(retVal)) {
                            // The reply's first byte after the header is compared with the mode
                            // code that was sent, for example 0xC1 in receiver mode. The result
                            // travels as "updateMode"; when it is false, onUiMessage shows a
                            // dialog instead of the ready toast.
                            needUpdate = retVal[ParamsActivity.FRAME_HEADER.length] == activityRef.get().getModeCode();
                            // The length byte counts the two version bytes plus the name. Example:
                            // a length of 7 gives a 5-character name read from header+4 onward. A
                            // length of 2 means no name and raises a fixed message. A length below
                            // 2 gives a negative StringBuilder capacity, which throws into the
                            // catch below.
                            int moduleInfoLen = (retVal[ParamsActivity.FRAME_HEADER.length + 1] & 0xFF) - 2;
                            if (moduleInfoLen == 0) {
                                throw new Exception("接收机没打开");
                            }
                            majorVersion = retVal[ParamsActivity.FRAME_HEADER.length + 2] & 0xFF;
                            minorVersion = retVal[ParamsActivity.FRAME_HEADER.length + 3] & 0xFF;
                            StringBuilder sb = new StringBuilder(moduleInfoLen * 2);
                            for (int j = 0 ; j < moduleInfoLen; ++j) {
                                sb.append((char)retVal[ParamsActivity.FRAME_HEADER.length + 4 + j]);
                            }
                            modelName = sb.toString();
                            break;
                        }
                    }
                    // Reached only after a missing or invalid reply, because a good reply breaks
                    // out of the loop.
                    sleep(200);
                    if (!running) {
                        return;
                    }
                }
            } catch (Exception e) {
                // Any exception, including a short write, is shown as its message. The finally
                // block closes the port before the network work starts, so the port is released
                // during the downloads.
                postError(e.getMessage());
                return;
            } finally {
                closePort();
            }

            // cancel() clears running. This check and the one after the download make sure a
            // cancelled thread posts nothing.
            if (!running) {
                return;
            }

            if (TextUtils.isEmpty(modelName) || majorVersion == -1 || minorVersion == -1) {
                postError(getResString(R.string.update_e_get_info));
                return;
            }

            // Stays "" if the request throws or the status is not 200. The parse below then fails:
            // "" splits to [""], so split("-")[1] is out of range, and the catch reports the
            // online-firmware error.
            String content = "";
            {
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                HttpClient client = new DefaultHttpClient(httpParams);
                // The descriptor name is built from the lowercased model name plus "-update.txt".
                // Only a 5000 ms connection timeout is set. The body is decoded as GBK and
                // trimmed.
                HttpGet httpGet = new HttpGet("https://firmware.example/download/" + modelName.toLowerCase() + "-update.txt");
                try {
                    HttpResponse response = client.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            InputStream is = entity.getContent();
                            content = IOUtils.toString(is, "GBK").trim();
                            is.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }

            if (!running) {
                return;
            }

            try {
                // The first line is a firmware file name; the rest are release notes. Example
                // "abc-2.5.bin": ".bin" is removed, split("-")[1] gives "2.5", which splits into
                // major 2 and minor 5. Lines are split on the platform line separator.
                String []lines = content.split(System.getProperty("line.separator"));
                String[] versions = lines[0].replace(".bin", "").trim().split("-")[1].split("\\.");
                int onlineMajorVersion = Integer.parseInt(versions[0].trim());
                int onlineMinorVersion = Integer.parseInt(versions[1].trim());
                StringBuilder sb = new StringBuilder(256);
                // Joins the notes back together with a separator after each line, for display in
                // the info view.
                for (int i = 1; i < lines.length; ++i) {
                    sb.append(lines[i]).append(System.getProperty("line.separator"));
                }
                String updateInfo = sb.toString();

                byte[] firmwareData = null;
                // Downloads only when the online version is strictly newer. Device 1.9 against
                // online 2.0 downloads; 2.3 against 2.3 does not. In that case firmwareData stays
                // null, which the UI treats as no update needed.
                if (onlineMajorVersion > majorVersion || (onlineMajorVersion == majorVersion && onlineMinorVersion > minorVersion)) {
                    {
                        HttpParams httpParams = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                        HttpClient client = new DefaultHttpClient(httpParams);
                        // The firmware is fetched by the descriptor's first line, from the same
                        // download location.
                        HttpGet httpGet = new HttpGet("https://firmware.example/download/" + lines[0].trim());
                        try {
                            HttpResponse response = client.execute(httpGet);
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                HttpEntity entity = response.getEntity();
                                if (entity != null) {
                                    InputStream is = entity.getContent();
                                    firmwareData = IOUtils.toByteArray(is);
                                    is.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            client.getConnectionManager().shutdown();
                        }
                    }

                    // When a newer version exists but the download failed, an error is posted and
                    // the activity's firmwareData is left untouched.
                    if (firmwareData == null) {
                        postError(getResString(R.string.update_e_online_firmware));
                        return;
                    }
                }

                final UpdateActivity activity = activityRef.get();
                if (activity != null) {
                    // Set before the message is sent, so onUiMessage sees null when no update is
                    // needed and the downloaded bytes otherwise. This replaces any file chosen
                    // with the open button.
                    activity.firmwareData = firmwareData;
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("major", majorVersion);
                    bundle.putInt("minor", minorVersion);
                    bundle.putString("model", modelName);
                    bundle.putInt("onlineMajor", onlineMajorVersion);
                    bundle.putInt("onlineMinor", onlineMinorVersion);
                    bundle.putString("updateInfo", updateInfo);
                    bundle.putBoolean("updateMode", needUpdate);
                    msg.setData(bundle);
                    msg.what = 2;
                    activity.uiHandler.sendMessage(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
                postError(getResString(R.string.update_e_online_firmware));
            }

        }

        /**
         * Sends a what 1 message whose obj is the text to toast. It is dropped when the activity
         * has been collected.
         */
        private void postError(String s) {
            final UpdateActivity activity = activityRef.get();
            if (activity != null) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = s;
                activity.uiHandler.sendMessage(msg);
            }

        }
    }

    /**
     * Puts the device into update mode, sends a start command, then answers the device's
     * single-byte requests with pages, size data or resends until it reports the end or an error
     * occurs.
     */
    private static class FlashThread extends SerialThread {

        /**
         * The copy is padded to (fileSize / 2048 + 2) pages of zeros, so no page index the device
         * asks for runs past the array. Example: 5000 bytes gives 4 pages, or 8192 bytes, with
         * zeros after byte 5000.
         */
        private final byte [] firmwareCopy;
        private final int fileSize;
        /**
         * Counts pages sent for 0xC5 requests. The catch block uses it to decide whether the run
         * ended in success.
         */
        private int pageIndex;

        /**
         * Volatile because onBackPressed reads it on the UI thread while run changes it.
         */
        private volatile boolean flashing;

        boolean isFlashing() {
            return flashing;
        }

        FlashThread(UpdateActivity activity) {
            this(activity, null);
        }

        FlashThread(UpdateActivity activity, UsbSerialPort port) {
            super(activity, port);
            pageIndex = 0;
            flashing = false;
            // Copied here so that onUiMessage clearing firmwareData at completion does not affect
            // the pages still being sent. The update handler checks for null before it gets here.
            fileSize = activity.firmwareData.length;
            firmwareCopy = new byte [(fileSize / 2048 + 2) * 2048];
            System.arraycopy(activity.firmwareData, 0, firmwareCopy, 0, fileSize);
            activity.openButton.setEnabled(false);
            activity.updateButton.setEnabled(false);
            activity.checkButton.setEnabled(false);
        }

        @Override
        public void run() {
            flashing = true;
            try {
                configurePort(115200);
                // In receiver mode it pings up to 10 times until a valid reply arrives; that
                // reply's byte at header+2 must be 'O' or the run aborts. If no valid reply comes
                // in 10 tries, the loop ends and flashing continues. In transmitter mode a single
                // reset frame is written and no reply is read.
                if (activityRef.get().receiverMode) {
                    for (int i = 0; i < 10 && running; ++i) {
                        byte[] pingFrame = activityRef.get().buildPingFrame();
                        if (writeBytes(pingFrame) != pingFrame.length) {
                            throw new Exception(getResString(R.string.update_e_mode));
                        }

                        byte[] retVal = readFrame();
                        if (retVal != null && ParamsActivity.bytesEqual(ParamsActivity.FRAME_HEADER,
                                ParamsActivity.FRAME_HEADER.length, retVal, ParamsActivity.FRAME_HEADER.length)) {
                            int crcPos = retVal.length - 1;
                            if (retVal[crcPos] == xorChecksum(retVal)) {
                                if ((char) retVal[ParamsActivity.FRAME_HEADER.length + 2] != 'O') /* Have not open */ {
                                    throw new Exception("接收机没打开");
                                }
                                break;
                            }
                        }
                        sleep(200);
                    }
                } else {
                    byte [] resetFrame = activityRef.get().buildResetFrame();
                    if (writeBytes(resetFrame) != resetFrame.length) {
                        throw new Exception(getResString(R.string.update_e_mode));
                    }
                }

                sleep(2000);

                // Up to 10 tries. A valid reply with a good checksum, the expected mode code and
                // non-empty info leads to the start command and the break. A bad checksum or a
                // missing reply sleeps 200 ms and retries. If all tries fail, the read loop starts
                // without the start command having been sent.
                for (int i = 0; i < 10 && running; ++i) {

                    byte [] modeFrame = activityRef.get().buildModeFrame();
                    if (writeBytes(modeFrame) != modeFrame.length) {
                        throw new Exception(getResString(R.string.update_e_mode));
                    }
                    byte [] retVal = readFrame();
                    if (retVal != null && ParamsActivity.bytesEqual(ParamsActivity.FRAME_HEADER,
                            ParamsActivity.FRAME_HEADER.length, retVal, ParamsActivity.FRAME_HEADER.length)) {
                        int crcPos = retVal.length - 1;
                        if (retVal[crcPos] != xorChecksum(retVal)) {
                            sleep(200);
                            continue;
                        }

                        // Unlike CheckThread, a reply with a different mode code ends the run
                        // here.
                        if (retVal[ParamsActivity.FRAME_HEADER.length] != activityRef.get().getModeCode()) {
                            throw new Exception(getResString(R.string.update_e_mode_2));
                        }

                        int moduleInfoLen = (retVal[ParamsActivity.FRAME_HEADER.length + 1] & 0xFF) - 2;
                        if (moduleInfoLen == 0) {
                            throw new Exception("接收机没打开");
                        }


                    } else {
                        sleep(200);
                        continue;
                    }

                    // Sends the start update command

                    byte [] startCmdFrame = new byte[]{(byte) 0x5F, (byte) 0x00, (byte) 0x00, (byte) 0xF5};
                    if (writeBytes(startCmdFrame) != startCmdFrame.length) {
                        throw new Exception(getResString(R.string.update_e_send_cmd));
                    }
                    // The loop is left only after the start command has been written in full.
                    break;
                }

                byte[] inputBuf = new byte[1];
                // Consecutive reads that did not return exactly one byte
                int failedReads = 0;

                // The device drives the transfer one byte at a time. On USB, each readBytes call
                // sleeps 200 ms and then waits up to 2000 ms. Bytes that match no case are
                // ignored.
                while(running) {
                    int res = readBytes(inputBuf);
                    Log.w("USB Serial", "Read " + (inputBuf[0] & 0xFF) + " bytes.");
                    if (res == 1) {
                        failedReads = 0;
                        switch (inputBuf[0]) {
                            // Sends the next page as 0x801 bytes: 2048 data bytes followed by
                            // their XOR. It then advances pageIndex and reports the number of
                            // pages sent as arg1.
                            case (byte) 0xC5:
                                byte[] writeBuf = new byte[0x801];
                                System.arraycopy(firmwareCopy, pageIndex * 2048, writeBuf, 0, 2048);
                                writeBuf[0x800] = xorChecksum(writeBuf);
                                writeBytes(writeBuf);
                                pageIndex++; // Advances to next index
                                final UpdateActivity activity = activityRef.get();
                                if (activity != null) {
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.arg1 = pageIndex;
                                    activity.uiHandler.sendMessage(msg);
                                }
                                break;
                            // Resends the previous page without advancing. Before any page has
                            // been sent, pageIndex - 1 is -1, arraycopy throws, and the run ends
                            // in the catch.
                            case 0x55:
                                byte[] writeBuf2 = new byte[0x801];
                                System.arraycopy(firmwareCopy, (pageIndex - 1) * 2048, writeBuf2, 0, 2048);
                                writeBuf2[0x800] = xorChecksum(writeBuf2);
                                writeBytes(writeBuf2);
                                break;
                            // Completion is signalled by throwing the success string, so it reuses
                            // the catch path that posts a what 1 message.
                            case (byte) 0xAA:
                                throw new Exception(getResString(R.string.update_ok));
                            // Replies with 0x5E, the size's high and low bytes, the whole-page
                            // count and 0xE5. Example with 5000 bytes: {0x5E, 0x13, 0x88, 0x02,
                            // 0xE5}, since 19 × 256 + 136 = 5000. The casts keep only the low 8
                            // bits, so sizes of 65536 or more lose their high bits.
                            case (byte) 0xE5:
                                writeBytes(new byte[]{
                                        (byte) 0x5E,
                                        (byte) (fileSize / 256),
                                        (byte) (fileSize % 256),
                                        (byte) (fileSize / 2048),
                                        (byte) 0xE5
                                });
                                break;
                        }
                    } else {
                        // Aborts after 11 consecutive reads that did not return exactly one byte.
                        // Any good read resets the count. On USB this is at most about 11 × 2.2 s.
                        if (++failedReads > 10) {
                            throw new Exception(getResString(R.string.update_e_mode));
                        }
                    }
                }

            } catch (Exception e) {
                final UpdateActivity activity = activityRef.get();
                if (activity != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    // The success text is shown whenever pageIndex has reached fileSize / 2048 +
                    // 1, whatever exception ended the run. Example with 5000 bytes: the threshold
                    // is 3, and 3 × 2048 covers all the data. This matches the progress bar
                    // maximum and onUiMessage's completion test.
                    msg.obj = (pageIndex >= (firmwareCopy.length / 2048 - 1)) ? getResString(R.string.update_ok) : e.getMessage();
                    activity.uiHandler.sendMessage(msg);
                }

            } finally {
                // Runs on every exit, so the port is closed and back navigation is no longer
                // guarded.
                closePort();
                flashing = false;
            }
        }
    }

    /**
     * Common transport for both workers. A non-null usbPort means USB serial; null means the
     * DeviceChannel, which configurePort connects. The activity is held weakly so a finished
     * thread does not keep it alive.
     */
    private static class SerialThread extends Thread {
        final WeakReference<UpdateActivity> activityRef;
        final DeviceChannel deviceChannel;
        final UsbSerialPort usbPort;
        /**
         * Set to false by cancel() on the UI thread and polled by the worker loops; volatile makes
         * that write visible to them.
         */
        volatile boolean running;

        SerialThread(UpdateActivity activity, UsbSerialPort port) {
            this.deviceChannel = new DeviceChannel();
            this.running = true;
            this.activityRef = new WeakReference<>(activity);
            this.usbPort = port;
        }

        private boolean hasPort() {
            return usbPort != null;
        }

        /**
         * On USB it sleeps 200 ms, then reads with a 2000 ms timeout, continuing even if the sleep
         * is interrupted. On the channel path it returns -1 when not connected, which readFrame's
         * byte loop treats as the end.
         */
        protected int readBytes(byte []buffer) throws IOException {
            if (hasPort()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return usbPort.read(buffer, 2000);
            } else
                return deviceChannel.isConnected() ? deviceChannel.read(buffer) : -1;
        }

        /**
         * Returns "" once the activity is gone, so posted messages can then be empty.
         */
        String getResString(int resId) {
            Activity activity = activityRef.get();
            if (activity != null)
                return activity.getString(resId);
            else
                return "";
        }

        /**
         * Returns one frame: header, mode byte, length byte, length content bytes and one checksum
         * byte, so header + 3 + length bytes in all. On USB, a single read of up to 4096 bytes
         * within 1000 ms must contain the whole frame, or null is returned and the caller retries.
         * The builders' length bytes match this: a payload of 0x02 gives header + 5, the mode
         * frame's size.
         */
        byte []readFrame() throws IOException {
            if (hasPort()) {

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int cnt = usbPort.read(buffer, 1000);
                if (cnt <= 0)
                    return null;
                bos.write(buffer, 0, cnt);

                byte[] recvData = bos.toByteArray();
                int offset = ConnectionActivity.indexOf(recvData, ConnectionActivity.FRAME_HEADER);
                if (offset != -1) {
                    // Ensures the length byte at header+1 lies inside the data before it is read.
                    if (offset + ConnectionActivity.FRAME_HEADER.length + 3 <= recvData.length) {
                        // Example with a 2-byte header at offset 0 and length byte 6: the frame is
                        // 11 bytes, so at least 11 bytes must have been received.
                        final int contentLen = recvData[offset + ConnectionActivity.FRAME_HEADER.length + 1] & 0xFF;
                        byte[] frameData = new byte[ConnectionActivity.FRAME_HEADER.length + 3 + contentLen];
                        if (offset + frameData.length <= recvData.length) {
                            System.arraycopy(recvData, offset, frameData, 0, frameData.length);
                            return frameData;
                        }
                    }
                }

            } else {
                // On the channel path, bytes are matched one at a time against the header and
                // matchPos restarts on any mismatch or short read. It blocks until a header
                // matches or a read returns a negative count.
                final byte[] temp = new byte[1];
                int matchPos = 0;
                while(true) {
                    int cnt = readBytes(temp);
                    if (cnt < 0) return null;
                    if (cnt != temp.length
                            || temp[0] != ConnectionActivity.FRAME_HEADER[matchPos]) {
                        matchPos = 0;
                        continue;
                    }

                    matchPos++;
                    if (matchPos >= ConnectionActivity.FRAME_HEADER.length) { //Matched head
                        final byte[] lenBuf = new byte[2];
                        // After the header it reads the mode and length bytes, then length + 1
                        // more bytes for the content and the checksum. The Math.min always equals
                        // length + 1, because the frame has exactly that much room left.
                        readBytes(lenBuf);
                        final int contentLen = lenBuf[1] & 0xFF;
                        byte[] frameData = new byte[ConnectionActivity.FRAME_HEADER.length + 3 + contentLen];
                        System.arraycopy(ConnectionActivity.FRAME_HEADER, 0, frameData, 0, ConnectionActivity.FRAME_HEADER.length);
                        System.arraycopy(lenBuf, 0, frameData, ConnectionActivity.FRAME_HEADER.length, lenBuf.length);
                        byte[] lastPart = new byte[Math.min(contentLen + 1, frameData.length - ConnectionActivity.FRAME_HEADER.length - lenBuf.length)];
                        readBytes(lastPart);
                        System.arraycopy(lastPart, 0, frameData, ConnectionActivity.FRAME_HEADER.length + 2, lastPart.length);
                        return frameData;
                    }
                }
            }

            // Reached only from the USB branch when no complete frame was found.
            return null;
        }

        /**
         * Returns the number of bytes written, which callers compare with the buffer length to
         * detect a failed write. Returns -1 when the channel is not connected.
         */
        int writeBytes(byte [] buffer) throws IOException {
            if (hasPort())
                return usbPort.write(buffer, 2000);
            else
                return deviceChannel.isConnected() ? deviceChannel.write(buffer) : -1;
        }

        /**
         * Ignores errors from closing the USB port and always closes the channel. run's finally
         * and cancel() can both call it on the same thread object.
         */
        void closePort() {
            if (hasPort()) {
                try {
                    usbPort.close();
                } catch (Exception e1) {
                }
            }
            deviceChannel.close();
        }

        /**
         * On USB it sets 8 data bits, 1 stop bit and no parity. Otherwise it connects the channel
         * to MainActivity's stored Bluetooth address. With no activity or no address it throws the
         * select-device prompt, which run shows through its catch.
         */
        protected void configurePort(int baudRate) throws Exception {
            if (hasPort()) {
                usbPort.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            } else {
                final UpdateActivity activity = activityRef.get();
                if (activity != null) {
                    String bluetoothAddress = MainActivity.getRemoteBluetoothAddress(activity);
                    if (bluetoothAddress != null) {
                        deviceChannel.connect(bluetoothAddress);
                        return;
                    }
                }
                throw new Exception(getResString(R.string.sel_device_prompt));
            }
        }

        /**
         * Clears running before closing, so loops that notice the closed port or the flag stop.
         * Callers then join().
         */
        void cancel() {
            running = false;
            this.closePort();
        }
    }

    /**
     * null means there is nothing to flash. The file picker and CheckThread set it, FlashThread
     * copies it in its constructor, and onUiMessage clears it once all pages are sent.
     */
    private byte[] firmwareData;
    private UiHandler uiHandler;
    private ProgressBar progressBar;
    private Button updateButton, checkButton, openButton;
    /**
     * Read from the launching intent. It selects the mode code, the ping-or-reset step in
     * FlashThread, the title and the prompt.
     */
    private boolean receiverMode = false;

    /**
     * Sent as the first byte after the header in mode frames, and expected back as the same byte
     * in replies.
     */
    private byte getModeCode() {
        return (byte) (receiverMode ? 0xC1 : 0xA1);
    }

    /**
     * Each builder appends a payload to the header and ends with a 0x00 slot, which xorChecksum
     * replaces with the XOR of every earlier byte, header included. The payload's second byte is
     * the length that readFrame uses: here 2, giving header + 5 bytes.
     */
    private byte [] buildModeFrame() {
        byte [] payload = new byte[]{
                getModeCode(),
                0x02,
                (byte) 0x52,
                (byte) 0x01,
                (byte) 0x00,
        };

        byte [] frame = new byte[ParamsActivity.FRAME_HEADER.length + payload.length];
        System.arraycopy(ParamsActivity.FRAME_HEADER, 0, frame, 0, ParamsActivity.FRAME_HEADER.length);
        System.arraycopy(payload, 0, frame, ParamsActivity.FRAME_HEADER.length, payload.length);
        frame[frame.length - 1] = xorChecksum(frame);
        return frame;
    }

    private byte [] buildPingFrame() {
        byte [] payload = new byte[]{
                (byte) 0xC2,
                (byte) 0x02,
                (byte) 0xAB,
                (byte) 0xCD,
                (byte) 0x00,
        };

        byte [] frame = new byte[ParamsActivity.FRAME_HEADER.length + payload.length];
        System.arraycopy(ParamsActivity.FRAME_HEADER, 0, frame, 0, ParamsActivity.FRAME_HEADER.length);
        System.arraycopy(payload, 0, frame, ParamsActivity.FRAME_HEADER.length, payload.length);
        frame[frame.length - 1] = xorChecksum(frame);
        return frame;
    }

    /**
     * Its length byte is 4, so readFrame's rule gives header + 7, which is this frame's size.
     */
    private byte [] buildResetFrame() {
        byte [] payload = new byte[]{
                (byte) 0xA0,
                (byte) 0x04,
                (byte) 0xAA,
                (byte) 0xBB,
                (byte) 0xCC,
                (byte) 0xDD,
                (byte) 0x00,
        };

        byte [] frame = new byte[ParamsActivity.FRAME_HEADER.length + payload.length];
        System.arraycopy(ParamsActivity.FRAME_HEADER, 0, frame, 0, ParamsActivity.FRAME_HEADER.length);
        System.arraycopy(payload, 0, frame, ParamsActivity.FRAME_HEADER.length, payload.length);
        frame[frame.length - 1] = xorChecksum(frame);
        return frame;
    }


    /**
     * Holds the activity weakly and drops messages once it has been collected. It is created in
     * onCreate, so it is bound to the main thread's looper and onUiMessage always runs there.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<UpdateActivity> activityRef;
        UiHandler(UpdateActivity activity) {
            activityRef = new WeakReference<UpdateActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final UpdateActivity activity = activityRef.get();
            if (activity != null) activity.onUiMessage(msg);
        }
    }

    /**
     * Applies worker results to the views: what 0 updates progress, what 1 toasts error or finish
     * text, what 2 shows check results.
     */
    private void onUiMessage(Message msg) {
        if (msg.what == 0) {
            int pagesWritten = msg.arg1;
            progressBar.setProgress(pagesWritten);
            // Completion test: more pages than length / 2048. With 5000 bytes that is after the
            // third page. Clearing firmwareData means another flash needs a new check or a new
            // file.
            if (pagesWritten > (firmwareData.length / 2048)) {
                openButton.setEnabled(true);
                updateButton.setEnabled(false);
                checkButton.setEnabled(true);
                TextView infoView = findViewById(R.id.textViewInfo);
                infoView.setText("");
                firmwareData = null;
            }
        } else if (msg.what == 1) {
            // Enables the update button even when firmwareData is null; its click handler checks
            // again and prompts instead.
            openButton.setEnabled(true);
            checkButton.setEnabled(true);
            updateButton.setEnabled(true);
            Toast.makeText(UpdateActivity.this,
                    msg.obj != null ? msg.obj.toString() : getString(R.string.update_e_mode),
                    Toast.LENGTH_SHORT).show();
        } else if (msg.what == 2) {
            openButton.setEnabled(true);
            checkButton.setEnabled(true);
            // Enabled only if CheckThread stored a newer firmware, or a file chosen earlier is
            // still held.
            updateButton.setEnabled(firmwareData != null);
            progressBar.setProgress(0);
            int majorVersion, minorVersion;
            int onlineMajorVersion, onlineMinorVersion;
            String modelName;
            String updateInfo;
            Bundle bundle = msg.getData();
            {
                majorVersion = bundle.getInt("major", 0);
                minorVersion = bundle.getInt("minor", 0);
                modelName = bundle.getString("model", "");
                onlineMajorVersion = bundle.getInt("onlineMajor", 0);
                onlineMinorVersion = bundle.getInt("onlineMinor", 0);
                updateInfo = bundle.getString("updateInfo", "");
            }
            TextView infoView = findViewById(R.id.textViewInfo);
            StringBuilder sb = new StringBuilder();

            sb.append("<b>" + getString(R.string.update_hw_info) + "：</b>").append(modelName).append("<br />");
            sb.append("<b>" + getString(R.string.update_hw_fw) + "：</b>").append(majorVersion)
                    .append(".").append(minorVersion).append("<br />");
            sb.append("<b>" + getString(R.string.update_hw_necessary) + "：</b>").append((firmwareData != null ? "是" : "否")).append("<br />");
            sb.append("<b>" + getString(R.string.update_hw_online_fw) + "：</b>").append(onlineMajorVersion);
            sb.append(".").append(onlineMinorVersion).append("<br />");
            sb.append("<b>" + getString(R.string.update_hw_online_fw_info) + "：</b>").append(updateInfo);

            // The maximum equals the number of pages the flash sends, for example 3 for 5000
            // bytes.
            if (firmwareData != null) progressBar.setMax(firmwareData.length / 2048 + 1);
            infoView.setText(Html.fromHtml(sb.toString()));

            int msgId;

            if (firmwareData == null)
                msgId = R.string.update_no_necessary;
            else {

                // A reply whose mode code differs from the one sent shows a dialog and skips the
                // toast. firmwareData stays set and the update button stays enabled.
                if (!bundle.getBoolean("updateMode", false)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.update_ready_update_mode)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                    return;
                }

                msgId = R.string.update_ready;
            }

            Toast.makeText(UpdateActivity.this,
                    msgId,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns an opened port when the app already has access to the device. Otherwise it requests
     * permission and returns null, so the caller stops and permissionReceiver later starts the
     * thread matching requestCode. Also returns null when no known device is found or opening
     * fails. Only the first driver and its first port are used.
     */
    private UsbSerialPort openUsbPort(int requestCode) {
        UsbSerialPort port = null;
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbSerialProber prober = buildUsbProber();

        final List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);

        if(usbManager == null || drivers.isEmpty())
        {
            Toast.makeText(UpdateActivity.this,R.string.update_connect_phone_prompt, Toast.LENGTH_SHORT).show();
            return null;
        }

        UsbSerialDriver driver = drivers.get(0);
        UsbDeviceConnection conn = usbManager.openDevice(driver.getDevice());
        if (conn != null) {
            port = driver.getPorts().get(0);
            try {
                port.open(conn);
            } catch (Exception e) {
                port = null;
                e.printStackTrace();
            }
        } else {
            // The extra tells the receiver which thread to start. With request code 0 and
            // FLAG_UPDATE_CURRENT, all requests share one PendingIntent whose extras are replaced,
            // so the latest request decides.
            Intent intent = new Intent("com.android.example.USB_PERMISSION");
            intent.putExtra("requestCode", requestCode);
            PendingIntent permissionIntent =
                    PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            usbManager.requestPermission(driver.getDevice(), permissionIntent);
        }
        return port;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the open button's file picker.
        if (resultCode != RESULT_OK) return;
        if (requestCode == 0) {
            progressBar.setProgress(0);
            Uri uri = data.getData();
            if (uri == null) return;
            ContentResolver resolver = getContentResolver();
            InputStream is = null;
            try {
                is = resolver.openInputStream(uri);
                // Reads the whole file into memory. It replaces any checked firmware and enables
                // flashing without any version check.
                firmwareData = IOUtils.toByteArray(is);
                progressBar.setMax(firmwareData.length / 2048 + 1);
                String fileName = resolveFileName(uri);
                openButton.setText(fileName);
                updateButton.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(UpdateActivity.this,
                        R.string.firmware_e_open,
                        Toast.LENGTH_SHORT).show();
                firmwareData = null;
            } finally {
                // closeQuietly also accepts null, which is the value left when openInputStream
                // threw.
                IOUtils.closeQuietly(is);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The most recent worker threads, kept so that button presses and onDestroy can cancel and
     * join them.
     */
    private CheckThread checkThread;
    private FlashThread flashThread;
    @Override
    public void onBackPressed() {

        // While a flash is running, back asks for confirmation first. Choosing yes finishes the
        // activity, and onDestroy then cancels and joins the thread.
        if (flashThread != null && flashThread.isFlashing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.update_exit_prompt)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();
            alertDialog.show();
        } else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Lays the buttons out in a row in landscape and in a column otherwise, the same rule
        // onCreate applies.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout)findViewById(R.id.layoutButtons)).setOrientation(LinearLayout.HORIZONTAL);
        } else {
            ((LinearLayout)findViewById(R.id.layoutButtons)).setOrientation(LinearLayout.VERTICAL);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(permissionReceiver, USB_PERMISSION_FILTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // finish() does not return early, so the rest of onCreate still runs before the activity
        // closes.
        if (!isSignedByKnownCert(this)) this.finish();

        Intent intent = getIntent();
        // Stays false when the extra is absent.
        if (intent.hasExtra("_extra_update_receiver"))
            receiverMode = intent.getBooleanExtra("_extra_update_receiver", false);
        setTitle(receiverMode ? R.string.update_receiver : R.string.update_transmitter);

        uiHandler = new UiHandler(this);
        ((TextView) findViewById(R.id.textViewPrompt)).setText(receiverMode ? getString(R.string.update_receiver_prompt) :
                Html.fromHtml(getString(R.string.update_prompt)));
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        openButton = findViewById(R.id.buttonOpen);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, 0);
            }
        });

        updateButton = findViewById(R.id.buttonUpdate);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Flashing needs firmware from a check or from the file picker.
                if (firmwareData == null) {
                    Toast.makeText(UpdateActivity.this, R.string.check_update_first, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Cancels and joins any earlier flash on the UI thread, which blocks until that
                // thread's run returns.
                if (flashThread != null) {
                    flashThread.cancel();
                    try {
                        flashThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 0: connected over USB serial
                if (MainActivity.getConnectionType(UpdateActivity.this) == 0) {
                    // Request code 2 matches the receiver's FlashThread branch, used if permission
                    // has to be requested first.
                    UsbSerialPort port = openUsbPort(2);
                    if (port == null) return;
                    flashThread = new FlashThread(UpdateActivity.this, port);
                } else {
                    // With no port, configurePort connects the DeviceChannel when run starts.
                    flashThread = new FlashThread(UpdateActivity.this);
                }
                flashThread.start();
            }
        });

        // Stays disabled until a file is chosen or a check finds an update.
        updateButton.setEnabled(false);

        checkButton = findViewById(R.id.buttonCheck);

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancels and joins any earlier check before starting a new one, blocking the UI
                // thread until it ends.
                if (checkThread != null) {
                    checkThread.cancel();
                    try {
                        checkThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 0: connected over USB serial
                if (MainActivity.getConnectionType(UpdateActivity.this) == 0) {
                    // Request code 1 matches the receiver's CheckThread branch.
                    UsbSerialPort port = openUsbPort(1);
                    if (port == null) return;
                    checkThread = new CheckThread(UpdateActivity.this, port);
                } else {
                    checkThread = new CheckThread(UpdateActivity.this);
                }
                checkThread.start();
            }
        });

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout)findViewById(R.id.layoutButtons)).setOrientation(LinearLayout.HORIZONTAL);
        } else
            ((LinearLayout)findViewById(R.id.layoutButtons)).setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both workers and waits for them. Their messages are dropped once UiHandler's
        // reference is cleared.
        if (flashThread != null) {
            flashThread.cancel();
            try {
                flashThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (checkThread != null) {
            checkThread.cancel();
            try {
                checkThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * For content URIs it uses the provider's display name. Otherwise, or if no name is found, it
     * takes the path after the last '/', so "/storage/fw/abc-2.5.bin" gives "abc-2.5.bin".
     */
    private String resolveFileName(Uri uri) {

        String fileName = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (fileName == null) {
            fileName = uri.getPath();
            int cut = fileName.lastIndexOf('/');
            if (cut != -1) {
                fileName = fileName.substring(cut + 1);
            }
        }

        return fileName;
    }

}
