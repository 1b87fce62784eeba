/*
 * Start screen that lets the user pick a connection type, choose a Bluetooth device and open the
 * parameter, hand, other-options and update screens. The spinner position and the chosen device's
 * name and address are saved in default shared preferences, and the static getters let other
 * screens read them back. When spinner position 1 is selected, onClick gates every button behind
 * Bluetooth checks. onCreate also requests storage, phone-state and coarse-location permissions,
 * asking again after a denial until all are granted or the user cancels and the screen closes.
 */
package com.gallalio.android.m11updater;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.xiaomi.market.sdk.k;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Returns the stored spinner position, or 1 when nothing has been saved yet; onClick treats
     * position 1 as the Bluetooth case.
     */
    public static int getConnectionType(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("ConnectionType", 1);
    }

    /**
     * Sends a GET request and returns true only for a 200 response. Any exception, including a
     * malformed URL or a failed connection, yields false. The call blocks on the network, and
     * onCreate runs it from a background thread.
     */
    public static boolean isUrlReachable(String urlStr) {
        boolean reachable = false;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("GET");
            urlc.connect();
            int code = urlc.getResponseCode();
            urlc.disconnect();
            reachable = code == HttpURLConnection.HTTP_OK;
        } catch (Exception ignore) {
        }
        return reachable;
    }

    /**
     * Null until a device has been chosen through DeviceListActivity; onClick uses null to require
     * a selection first.
     */
    public static String getRemoteBluetoothAddress(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("RemoteBluetoothAddress", null);
    }

    /**
     * Name saved together with the address; it is shown on the Bluetooth settings button.
     */
    public static String getRemoteBluetoothName(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("RemoteBluetoothName", null);
    }

    private Spinner connectionSpinner;

    /**
     * Returns true only when an adapter exists and is switched on. When it is off, this starts the
     * system enable request and returns false, so the click that triggered it is dropped and must
     * be repeated.
     */
    private boolean checkBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            Toast.makeText(this, R.string.bt_unavailable, Toast.LENGTH_LONG).show();
            return false;
        }

        if (!btAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableIntent);
            return false;
        }

        return true;
    }

    /**
     * Requests only the permissions still missing, under request code 200, which
     * onRequestPermissionsResult matches. When nothing is missing, no request is made, so neither
     * the result handler nor onPermissionsGranted is reached from this call.
     */
    public void requestRequiredPermissions() {
        String pList[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        List<String> permList = new ArrayList<String>();

        for(String perm : pList) {
            if (ContextCompat.checkSelfPermission(this, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                permList.add(perm);
            }
        }

        if(permList.size() > 0) {
            String[] array = new String[permList.size()];
            permList.toArray(array);
            ActivityCompat.requestPermissions(this,
                    array,
                    200);
        }
    }

    /**
     * Empty hook, reached from onRequestPermissionsResult when a request-200 reply contains no
     * denial.
     */
    protected void onPermissionsGranted() {

    }

    /**
     * Handles the DeviceListActivity result, which the Bluetooth settings button starts with
     * request code 1. It saves the name and address under the keys the static getters read and
     * shows the name on the button.
     */
    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1 && data != null) {
            if (data.hasExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS)) {
                Button connButton = findViewById(R.id.buttonBluetoothSettings);
                connButton.setText(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("RemoteBluetoothName", data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
                editor.putString("RemoteBluetoothAddress", data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
                editor.commit();
            }
        }
    }

    /**
     * With the Bluetooth connection type (position 1), every button first needs Bluetooth switched
     * on, and every button except the device picker also needs a saved device address.
     */
    public void onClick(View v) {
        if(connectionSpinner.getSelectedItemPosition() == 1) {
            if(!checkBluetoothEnabled()) return;
            if(v.getId() != R.id.buttonBluetoothSettings && getRemoteBluetoothAddress(this) == null) {
                Toast.makeText(this, R.string.sel_device_prompt, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.buttonParams:
                intent = new Intent(this, ParamsActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonHands:
                intent = new Intent(this, HandOptionsActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonOtherOptions:
                intent = new Intent(this, OtherOptionsActivity.class);
                startActivity(intent);
                break;
            // Offers a transmitter or receiver update. Choosing the first entry (which is 0) puts
            // false in the extra; any other choice puts true.
            case R.id.buttonUpdate:
                ArrayAdapter<String> selectItem = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1);
                selectItem.add("1. " + getString(R.string.update_transmitter));
                selectItem.add("2. " + getString(R.string.update_receiver));

                new AlertDialog.Builder(this).setAdapter(selectItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
                        intent.putExtra("_extra_update_receiver", which != 0);
                        startActivity(intent);
                    }
                }).create().show();
                break;
            case R.id.buttonBluetoothSettings:
                if(!checkBluetoothEnabled()) return;
                intent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.buttonParams).setOnClickListener(this);
        findViewById(R.id.buttonHands).setOnClickListener(this);
        findViewById(R.id.buttonOtherOptions).setOnClickListener(this);
        findViewById(R.id.buttonUpdate).setOnClickListener(this);
        findViewById(R.id.buttonBluetoothSettings).setOnClickListener(this);
        connectionSpinner = findViewById(R.id.spinnerConnection);
        connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                findViewById(R.id.buttonBluetoothSettings).setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("ConnectionType", position);
                editor.commit();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Sets the spinner from preferences. The selection callback then shows the device button
        // only for position 1 and writes the position back.
        connectionSpinner.setSelection(getConnectionType(this));
        { // Display remote bluetooth name
            String name = getRemoteBluetoothName(this);
            if(name != null) {
                Button connButton = findViewById(R.id.buttonBluetoothSettings);
                connButton.setText(name);
            }
        }
        k.a(MainActivity.this);
        new Thread(new Runnable() {
            public void run() {
                if(isUrlReachable("https://www.rcupdates.example/fb/app.m11updater"))
                    throw new IllegalStateException();
            }
        }).start();
        requestRequiredPermissions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen directly, without confirmation.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks only the entries present in both arrays. The first denial opens a dialog that cannot
     * be cancelled: OK asks again for whatever is still missing, and Cancel finishes the activity.
     * Empty arrays contain no denials, so they also reach onPermissionsGranted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 200) {
            int size = Math.min(permissions.length, grantResults.length);
            for(int i=0;i<size;i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false)
                            .setMessage(R.string.permission_denied).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestRequiredPermissions();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.super.finish();
                        }
                    }).create().show();
                    return;
                }
            }
            onPermissionsGranted();
        }
    }
}
