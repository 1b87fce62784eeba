/*
 * Robolectric tests for ParamsActivity that stand in for the device with a BluetoothPeer or a
 * shadowed USB serial device, then check the frames the activity sends, the channel views it fills
 * and the toasts it shows. The helpers build a reply payload with params and set up the peer's
 * answer before the action that sends a request. They then wait for the expected toast and return
 * the captured request. open must run before exchange, since open is the only place peer is
 * assigned. The config tests read and write JSON files under FUAV/Assistant on external storage.
 */
package com.gallalio.android.m11updater;

import static com.gallalio.android.m11updater.BluetoothPeer.frame;
import static com.gallalio.android.m11updater.BluetoothPeer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class ParamsActivityTest {

    private BluetoothPeer peer;
    private ParamsActivity activity;

    /** A read reply: model byte, 72, then per channel i mapping 12-i, min 100, mid 150+i, max 200, reverse flag i%2, OOC 0. */
    private static int[] params(int model) {
        // The payload is 2 + 12 * 6 = 74 bytes, and channel n (i = n - 1) starts at 2 + 6i. So
        // channel 5's mid sits at p[28] = 154, and each channel's sixth byte, OOC, stays 0.
        final int[] p = new int[2 + 72];
        p[0] = model;
        p[1] = 72;
        for (int i = 0; i < 12; i++) {
            p[2 + i * 6] = 12 - i;
            p[3 + i * 6] = 100;
            p[4 + i * 6] = 150 + i;
            p[5 + i * 6] = 200;
            // Channel 1 gets flag 0 and channel 2 gets flag 1, yet the first test expects channel
            // 1 to show as reversed and channel 2 not, so a stored 0 reads as reversed.
            p[6 + i * 6] = i % 2;
        }
        return p;
    }

    /**
     * Static so UpdateActivityTest can reuse it. It matches by prefix, so a toast that appends
     * text to the resource string still passes. It resets the shadow afterwards so the next call
     * cannot match this same toast.
     */
    static void expectToast(int resId) throws Exception {
        final String text = RuntimeEnvironment.getApplication().getString(resId);
        try {
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text));
        } catch (AssertionError e) {
            // Rethrows with the expected text and the latest shown text, so a failure says which
            // toast appeared instead.
            throw new AssertionError("expected " + text + ", shown " + ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
    }

    private ChannelView channel(int n) {
        // Looks the view up by resource name, channel1 to channel12, so n is the 1-based channel
        // number that params indexes as i = n - 1.
        return activity.findViewById(activity.getResources().getIdentifier("channel" + n, "id", activity.getPackageName()));
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so whatever the click posts to the main thread runs before the
        // caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog menuDialog(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // Returns whichever dialog was shown last, so an item that opens no dialog yields an older
        // one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ActivityController<ParamsActivity> open(byte[] reply, int toast) throws Exception {
        peer = new BluetoothPeer();
        // The answer is set up before the activity is built, since building it is what sends the
        // 7-byte startup read.
        final Future<byte[]> request = peer.answer(7, reply);
        final ActivityController<ParamsActivity> controller = Robolectric.buildActivity(ParamsActivity.class).setup();
        activity = controller.get();
        // Waiting for the toast first means the reply has been handled by the time the request is
        // checked and returned.
        expectToast(toast);
        // frame wraps these 4 bytes into 7 and the 74-byte params payload into 77, so it adds
        // three bytes. The payload starts at frame index 2, as sent[4] holding channel 1's mapping
        // in the T10 test shows.
        assertArrayEquals(frame(0xA2, 2, 'R', 1), request.get());
        return controller;
    }

    /** Runs a menu item that sends a frame of requestLength bytes and answers it with the reply. */
    private byte[] exchange(int itemId, int requestLength, byte[] reply, int toast) throws Exception {
        final Future<byte[]> request = peer.answer(requestLength, reply);
        shadowOf(activity).clickMenuItem(itemId);
        expectToast(toast);
        return request.get();
    }

    @Test
    public void readsTheChannelsOnOpenAndWritesThemBack() throws Exception {
        open(frame(params(0xA3)), R.string.read_succeed);
        assertEquals(12, channel(1).getMapping());
        assertEquals(154, channel(5).getMid());
        assertTrue(channel(1).getReverse());
        assertFalse(channel(2).getReverse());

        channel(1).setMin(110);
        final int[] expected = params(0xA3);
        // Index 3 is channel 1's min (3 + 0 * 6) and the only value changed, so the written frame
        // must equal the read one apart from it.
        expected[3] = 110;
        assertArrayEquals(frame(expected), exchange(R.id.item_write, 77, frame(0xA2, 2, 'O', 'K'), R.string.write_succeed));
    }

    @Test
    public void rejectsBadFramesAndReportsRefusals() throws Exception {
        final byte[] badChecksum = frame(params(0xA3));
        // Flips the low bit of a byte inside the payload so the checksum no longer matches.
        badChecksum[10] ^= 1;
        open(badChecksum, R.string.data_checksum_error);
        final int[] wrongLength = params(0xA3);
        // A length byte of 60 instead of 72 is reported with the same checksum error toast.
        wrongLength[1] = 60;
        exchange(R.id.item_read, 7, frame(wrongLength), R.string.data_checksum_error);
        // An 'N','O' reply to a read or a write gives write_failed_recv, while 'E','R' to a write
        // gives write_failed.
        exchange(R.id.item_read, 7, frame(0xA3, 2, 'N', 'O'), R.string.write_failed_recv);
        exchange(R.id.item_write, 77, frame(0xA2, 2, 'N', 'O'), R.string.write_failed_recv);
        exchange(R.id.item_write, 77, frame(0xA2, 2, 'E', 'R'), R.string.write_failed);
    }

    @Test
    public void modelT10HidesChannels11And12AndSendsThemEmpty() throws Exception {
        // 0xC2 is the model byte the test name calls T10.
        open(frame(params(0xC2)), R.string.read_succeed);
        assertEquals(View.VISIBLE, channel(10).getVisibility());
        assertEquals(View.GONE, channel(11).getVisibility());
        assertEquals(View.GONE, channel(12).getVisibility());
        assertEquals(10, ((Spinner) channel(1).findViewById(R.id.mapping)).getAdapter().getCount());

        final byte[] sent = exchange(R.id.item_write, 77, frame(0xC2, 2, 'O', 'K'), R.string.write_succeed);
        // The write frame's model byte goes out as 0xC3 although 0xC2 was read.
        assertEquals((byte) 0xC3, sent[2]);
        assertEquals("channel 1's mapping 12, past T10's names, goes back as read", 12, sent[4]);
        // Payload bytes 62 to 73, which are frame offsets 64 to 75, hold channels 11 and 12 and
        // must all be zero.
        for (int i = 4 + 60; i < 4 + 72; i++) assertEquals(0, sent[i]);
    }

    @Test
    public void recreationKeepsTheModelAndAppliesTheSavedChannelsOnce() throws Exception {
        final ActivityController<ParamsActivity> controller = open(frame(params(0xC2)), R.string.read_succeed);
        // recreate returns a new activity instance, so the field is replaced before any channel
        // lookup.
        activity = controller.recreate().get();
        // Channel 11 stays hidden and channel 5 keeps 154 without the peer being given a second
        // answer, so the model and values come back from saved state.
        assertEquals(View.GONE, channel(11).getVisibility());
        assertEquals(154, channel(5).getMid());
        channel(1).setMin(110);
        // Cleared so the check below only covers toasts from the pause and resume.
        ShadowToast.reset();
        controller.pause().resume();
        // The edit made after recreation survives pause and resume, so the saved channels are not
        // applied again.
        assertEquals(110, channel(1).getMin());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.data_checksum_error)));
    }

    @Test
    public void unsavedEditsPromptBeforeLeaving() throws Exception {
        open(frame(params(0xA3)), R.string.read_succeed);
        shadowOf(activity).setIsTaskRoot(false);
        // Runs main-looper tasks due within the next second before the edit is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        channel(3).setMax(190);
        // With an edit pending, back shows the exit prompt instead of finishing, and only OK
        // finishes the activity.
        activity.onBackPressed();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_params_prompt), shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
        clickOk(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesLoadsRenamesAndDeletesConfigFiles() throws Exception {
        // Built with no peer, since these config tests do not answer the startup read.
        activity = Robolectric.buildActivity(ParamsActivity.class).setup().get();
        final File folder = new File(Environment.getExternalStorageDirectory(), "FUAV/Assistant");
        channel(1).setMin(120);
        // The save dialog's text field has id input, and the typed name gets .json appended.
        AlertDialog dialog = menuDialog(R.id.item_save_cfg);
        ((EditText) dialog.findViewById(R.id.input)).setText("mine");
        clickOk(dialog);
        final File saved = new File(folder, "mine.json");
        // The file holds a JSON array whose first object is channel 1, with the min of 120 set
        // before saving.
        assertEquals(120, new JSONArray(FileUtils.readFileToString(saved, StandardCharsets.UTF_8)).getJSONObject(0).getInt("min"));

        channel(1).setMin(130);
        // The test expects item 0 to be mine.json, and loading it puts 120 back over the unsaved
        // 130.
        shadowOf(menuDialog(R.id.item_load_cfg)).clickOnItem(0);
        assertEquals(120, channel(1).getMin());

        // Picking the file opens a second dialog for the new name, which is fetched as the latest
        // one.
        shadowOf(menuDialog(R.id.item_rename_cfg)).clickOnItem(0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("theirs");
        clickOk(dialog);
        assertFalse(saved.exists());
        assertTrue(new File(folder, "theirs.json").exists());

        shadowOf(menuDialog(R.id.item_delete_cfg)).clickOnItem(0);
        // Delete asks for confirmation, and only after OK is the folder empty.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, folder.list().length);
    }

    @Test
    public void loadsTheModelsDefaultConfigFromTheAssets() throws Exception {
        activity = Robolectric.buildActivity(ParamsActivity.class).setup().get();
        // OOC is set to 0 first, so reading 100 afterwards proves the asset's values were applied.
        channel(3).setOOC(0);
        shadowOf(menuDialog(R.id.item_load_def_cfg)).clickOnItem(0);
        assertEquals(100, channel(3).getOOC());
        expectToast(R.string.load_config_ok);
    }

    @Test
    public void anEmptyFileNameAsksAgain() throws Exception {
        activity = Robolectric.buildActivity(ParamsActivity.class).setup().get();
        final AlertDialog dialog = menuDialog(R.id.item_save_cfg);
        // Presses OK with the name field left empty.
        clickOk(dialog);
        expectToast(R.string.enter_filename_please);
        // A new dialog has replaced the old one, asking for the name again.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        final File folder = new File(Environment.getExternalStorageDirectory(), "FUAV/Assistant");
        // Passes whether the folder was never created or is empty.
        assertFalse(folder.exists() && folder.list().length > 0);
    }

    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static so the test can reach the connection the activity opened; each openDevice call
         * overwrites it.
         */
        static UsbDeviceConnection opened;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Delegates to ShadowUsbManager and keeps what it returns.
            return opened = super.openDevice(device);
        }
    }

    @Test
    @Config(shadows = RecordingUsbManager.class)
    public void readsTheChannelsOverUsbSerial() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is in place before the activity starts, and
        // the test expects 0 to select USB serial.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ConnectionType", 0).commit();
        // A CDC data interface with bulk endpoints 0x81 (IN, high bit set) and 0x01 (OUT), which
        // is the pair the stub driver's open looks for.
        final UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        final UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 0);
        configuration.setInterfaces(new Parcelable[]{data});
        final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0,
                "maker", "serial", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        ((ShadowUsbManager) Shadow.extract(context.getSystemService(Context.USB_SERVICE))).addOrUpdateUsbDevice(device, true);

        activity = Robolectric.buildActivity(ParamsActivity.class).setup().get();
        // Waits for isConnected before taking the outgoing bytes from the connection's shadow.
        waitFor(() -> activity.isConnected());
        final byte[] request = new byte[7];
        // Fills exactly 7 bytes, the size of the startup read frame.
        shadowOf(RecordingUsbManager.opened).readOutgoingData(request);
        assertArrayEquals(frame(0xA2, 2, 'R', 1), request);
        // Feeds the reply in as data arriving from the device.
        shadowOf(RecordingUsbManager.opened).writeIncomingData(frame(params(0xA3)));
        expectToast(R.string.read_succeed);
        assertEquals(154, channel(5).getMid());
    }
}
