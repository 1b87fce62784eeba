/*
 * Follows the virtual joystick from the other-options screen to the stream of control packets it
 * sends over a fake Bluetooth link. The test moves a stick and a slider and checks the channels,
 * then closes the screen and checks the final all-zero packet and the saved settings.
 */
package com.gallalio.android.m11updater;

import static com.gallalio.android.m11updater.BluetoothPeer.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class JoystickActivityTest {

    /** Channel ch (1-8) of a control packet. */
    private static int channel(byte[] packet, int ch) {
        // Packet layout: 2 header bytes, then the bytes A4 and 18, then big-endian 16-bit
        // channels. Channel 2 therefore sits at bytes 6 and 7. Each packet is 29 bytes: the
        // header, 26 payload bytes and the checksum.
        final int i = ConnectionActivity.FRAME_HEADER.length + 2 + (ch - 1) * 2;
        return ((packet[i] & 0xFF) << 8) | (packet[i + 1] & 0xFF);
    }

    private static void touch(RCJoystickView stick, int action, float x, float y) {
        // A touch with no down time, event time or meta state, sent through normal dispatch so it
        // reaches onTouchEvent.
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void otherOptionsOpensTheJoystickThatStreamsTheSticks() throws Exception {
        final OtherOptionsActivity options = Robolectric.buildActivity(OtherOptionsActivity.class).setup().get();
        options.findViewById(R.id.buttonJoystick).performClick();
        final Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals(JoystickActivity.class.getName(), intent.getComponent().getClassName());

        final BluetoothPeer peer = new BluetoothPeer();
        final ActivityController<JoystickActivity> controller = Robolectric.buildActivity(JoystickActivity.class, intent).setup();
        final JoystickActivity activity = controller.get();
        // Before any touch, packets already arrive with channel 2 at the centre value 1500 and
        // channel 8 at 1000.
        byte[] packet = peer.read(29);
        assertEquals(1500, channel(packet, 2));
        assertEquals(1000, channel(packet, 8));

        final RCJoystickView right = activity.findViewById(R.id.joystick_right);
        final TextView readout = activity.findViewById(R.id.textViewRight);
        final String centred = readout.getText().toString();
        // The finger goes down at the centre and moves straight up to the top edge. atan2 of a
        // purely upward offset gives 90 degrees.
        touch(right, MotionEvent.ACTION_DOWN, right.getWidth() / 2f, right.getHeight() / 2f);
        touch(right, MotionEvent.ACTION_MOVE, right.getWidth() / 2f, 0);
        assertEquals(90, right.getAngle());
        assertNotEquals(centred, readout.getText().toString());
        ((SeekBar) activity.findViewById(R.id.seekbar_channel5)).setProgress(2);
        // Packets sent before the move may still be queued, so up to 20 more are read until
        // channel 2 reaches full deflection.
        for (int i = 0; i < 20 && channel(packet, 2) < 1990; i++) packet = peer.read(29);
        assertTrue(channel(packet, 2) >= 1990);
        // Slider position 2 for channel 5 is sent as 2000.
        assertEquals(2000, channel(packet, 5));

        touch(right, MotionEvent.ACTION_UP, right.getWidth() / 2f, 0);
        // The right stick re-centres on release, so its readout returns to the centred text.
        assertEquals(centred, readout.getText().toString());

        // Reads on while the app closes, as its sender waits for the last packet to go out.
        final Future<byte[]> stopped = Executors.newSingleThreadExecutor().submit(() -> {
            byte[] last;
            do {
                last = BluetoothPeer.readFully(peer.fromApp, 29, false);
            } while (last[4] != 0 || last[5] != 0);
            return last;
        });
        ((Switch) activity.findViewById(R.id.switch_throttle)).setChecked(true);
        activity.onBackPressed();
        // Leaving asks for confirmation first, and the OK button closes the screen.
        ParamsActivityTest.clickOk(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The final packet carries the same command bytes with every channel zero.
        final byte[] stop = frame(new int[]{0xA4, 0x18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertArrayEquals(stop, stopped.get());
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // The throttle switch is saved as joystick_is_japan, and the channel 5 slider position is
        // saved as well.
        assertTrue(settings.getBoolean("joystick_is_japan", false));
        assertEquals(2, settings.getInt("joystick_channel5", 0));
    }
}
