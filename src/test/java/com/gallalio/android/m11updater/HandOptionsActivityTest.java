/*
 * Runs HandOptionsActivity over a fake Bluetooth device. Each test waits for the link, presses
 * Save, and then looks at what, if anything, the app sent and which toast it showed.
 */
package com.gallalio.android.m11updater;

import static com.gallalio.android.m11updater.BluetoothPeer.frame;
import static com.gallalio.android.m11updater.BluetoothPeer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandOptionsActivityTest {

    @Test
    public void savesTheChosenStickMode() throws Exception {
        final BluetoothPeer peer = new BluetoothPeer();
        final HandOptionsActivity activity = Robolectric.buildActivity(HandOptionsActivity.class).setup().get();
        // connect runs on the activity's executor, so the test idles the UI thread until the link
        // reports open.
        waitFor(activity::isConnected);
        ((Spinner) activity.findViewById(R.id.spinnerHands)).setSelection(2);
        activity.findViewById(R.id.buttonSave).performClick();
        // Spinner entry 2 goes out as payload A9 2 0 1. Its 7 bytes are the 2 header bytes, the 4
        // payload bytes and the checksum.
        assertArrayEquals(frame(0xA9, 2, 0, 1), peer.read(7));
        ParamsActivityTest.expectToast(R.string.write_succeed);
    }

    @Test
    public void noChoiceAsksForOne() throws Exception {
        final BluetoothPeer peer = new BluetoothPeer();
        final HandOptionsActivity activity = Robolectric.buildActivity(HandOptionsActivity.class).setup().get();
        waitFor(activity::isConnected);
        activity.findViewById(R.id.buttonSave).performClick();
        ParamsActivityTest.expectToast(R.string.hand_select_prompt);
        // With no stick mode chosen, only the prompt appears and no bytes reach the device.
        assertEquals(0, peer.fromApp.available());
    }
}
