/*
 * Drives DeviceListActivity against Robolectric's Bluetooth shadows. Each test starts with the
 * adapter enabled and one bonded device named TX at the peer's address. The tests cover choosing a
 * device and returning it to MainActivity, scanning for unpaired devices, and unpairing from the
 * context menu.
 */
package com.gallalio.android.m11updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    private BluetoothAdapter adapter;
    private BluetoothDevice paired;

    @Before
    public void pairOneDevice() {
        // Robolectric's adapter shadow keeps its state per test, so the enabled flag and the
        // bonded set must be reset before each one.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        paired = adapter.getRemoteDevice(BluetoothPeer.ADDRESS);
        shadowOf(paired).setName("TX");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
    }

    @Test
    public void thePickedDeviceIsSavedAndShownOnTheMainScreen() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.spinnerConnection)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonBluetoothSettings).performClick();
        // The list is opened for a result, so its Intent is captured and used to build the list
        // activity.
        final Intent started = shadowOf(main).getNextStartedActivityForResult().intent;

        final DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started).setup().get();
        ((ExpandableListView) list.findViewById(R.id.expandableListView)).performItemClick(null, 1, 0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // Hands the list's result back to the main screen. That screen then saves the address and
        // shows the device's name on its button.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(BluetoothPeer.ADDRESS, MainActivity.getRemoteBluetoothAddress(main));
        assertEquals("TX", ((Button) main.findViewById(R.id.buttonBluetoothSettings)).getText().toString());
    }

    @Test
    public void aScanListsTheUnpairedDevicesFound() {
        final DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The scan menu item starts discovery and shows a progress dialog until discovery
        // finishes.
        shadowOf(list).clickMenuItem(R.id.dev_scan);
        assertTrue(adapter.isDiscovering());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        final BluetoothDevice found = adapter.getRemoteDevice("00:11:22:AA:BB:DD");
        shadowOf(found).setName("RX");
        // Both the bonded and the new device are broadcast as found, but only one entry lands in
        // the unpaired group, so a device already listed as paired is not repeated there.
        for (BluetoothDevice device : new BluetoothDevice[]{paired, found}) {
            list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // The end of discovery closes the dialog and puts the title back to select_device.
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        final ExpandableListView view = list.findViewById(R.id.expandableListView);
        assertEquals(1, view.getExpandableListAdapter().getChildrenCount(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(list.getString(R.string.select_device), list.getTitle().toString());

        // The click at flat position 2 returns the address of the device found by the scan.
        view.performItemClick(null, 2, 0);
        assertEquals("00:11:22:AA:BB:DD", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void aLongPressOnAPairedDeviceUnpairsIt() {
        final DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        shadowOf(paired).setCreatedBond(true);
        // The packed position is child 0 of group 0, the paired device. The menu item with id 1
        // asks for it to be unpaired.
        final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(0, 0), 0);
        list.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Unpairing clears the bond and removes the device from the paired group.
        assertEquals(BluetoothDevice.BOND_NONE, paired.getBondState());
        final ExpandableListView view = list.findViewById(R.id.expandableListView);
        assertEquals(0, view.getExpandableListAdapter().getChildrenCount(0));
    }
}
