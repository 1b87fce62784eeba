/*
 * Covers MainActivity: its buttons, the permission request and the re-request after a refusal, the
 * saved connection type, and which screen each button opens. Bluetooth screens are also checked to
 * require a chosen device. Spinner changes are followed by idling the main looper, because the
 * selection listener runs from a posted message.
 */
package com.gallalio.android.m11updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The permissions asked for at start, in the order the request uses.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void startsWithItsButtonsAndAsksForPermissionsAgainWhenRefused() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.params), ((Button) activity.findViewById(R.id.buttonParams)).getText().toString());
        assertEquals(activity.getString(R.string.update), ((Button) activity.findViewById(R.id.buttonUpdate)).getText().toString());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // One permission is refused, so an explanation dialog appears.
        activity.onRequestPermissionsResult(200, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_denied), shadowOf(prompt).getMessage());
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[0]);
        ParamsActivityTest.clickOk(prompt);
        // The re-request covers every permission the app still lacks, not only the refused one.
        // PERMISSIONS[2] was reported as granted, but only PERMISSIONS[0] was actually granted, so
        // both of the others are asked for again.
        assertArrayEquals(new String[]{PERMISSIONS[1], PERMISSIONS[2]}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(200, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        // Refusing again and pressing the negative button closes the app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesTheConnectionTypeAndShowsTheDeviceButtonForBluetooth() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner spinner = activity.findViewById(R.id.spinnerConnection);
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MainActivity.getConnectionType(activity));
        // USB is saved as type 0 and hides the device button. Bluetooth is saved as type 1 and
        // shows it.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonBluetoothSettings).getVisibility());

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainActivity.getConnectionType(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonBluetoothSettings).getVisibility());
    }

    @Test
    public void opensEachScreenFromItsButton() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerConnection)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonParams).performClick();
        assertEquals(ParamsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonHands).performClick();
        assertEquals(HandOptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonOtherOptions).performClick();
        assertEquals(OtherOptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.buttonUpdate).performClick();
        // The second entry of the update dialog opens UpdateActivity with the
        // _extra_update_receiver flag set to true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        final Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("_extra_update_receiver", false));
    }

    @Test
    public void bluetoothScreensNeedAChosenDevice() throws Exception {
        // Bluetooth is on but no device has been saved, so Params shows the choose-a-device toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerConnection)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonParams).performClick();
        ParamsActivityTest.expectToast(R.string.sel_device_prompt);
    }
}
