/*
 * Lets the user pick a Bluetooth device and hands its MAC address and name back to the caller as
 * the activity result. An expandable list shows two groups. Group 0 is backed by pairedDevices,
 * filled once from the bonded set in onCreate. Group 1 is backed by foundDevices, filled by
 * discoveryReceiver while a scan runs. A scan started from the options menu shows a progress
 * dialog until discovery finishes. A long press on a paired device offers unpairing through
 * reflection and drops the row when that succeeds.
 */
package com.gallalio.android.m11updater;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceListActivity extends AppCompatActivity implements ExpandableListView.OnChildClickListener {

	/**
	 * Keys under which onChildClick stores the chosen device's address and name in the result
	 * intent.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";

	private BluetoothAdapter bluetoothAdapter;

	private ExpandableListView listView;
	private SimpleExpandableListAdapter adapter;

	private ExpandableListView getListView() {
		return listView;
	}

	/**
	 * Each row is a map with "NAME" and "MAC" keys. These same list objects go into childList, so
	 * changing them and then calling notifyDataSetChanged updates the view.
	 */
	private List<Map<String, String>> foundDevices = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> pairedDevices = new ArrayList<Map<String,String>>();

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped here because onCreate already listed them in
				// pairedDevices.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					Map<String, String> foundDevice = new HashMap<String, String>();
					foundDevice.put("NAME", device.getName());
					foundDevice.put("MAC", device.getAddress());
					// A device reported again during the same scan is listed once.
					if (!foundDevices.contains(foundDevice)) {
						foundDevices.add(foundDevice);
						adapter.notifyDataSetChanged();
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// Puts back the title that startScan replaced and closes the dialog; nulling the
				// field keeps a later broadcast from dismissing it a second time.
				setTitle(R.string.select_device);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	};

	private ProgressDialog progressDialog;

	private void startScan() {
		setTitle(R.string.scanning);
		// A running discovery is stopped first, so startDiscovery begins a fresh scan.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		// Collapses the paired group and opens the found group so new results show as they arrive.
		getListView().collapseGroup(0);
		getListView().expandGroup(1);
		// Emptied before discovery starts, so only devices from this scan are listed.
		foundDevices.clear();
		bluetoothAdapter.startDiscovery();
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.app_name);
		progressDialog.setMessage(getString(R.string.scanning));
		// Back does not close the dialog; the Cancel button stops discovery.
		progressDialog.setCancelable(false);
		progressDialog.setButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (bluetoothAdapter.isDiscovering()) {
							bluetoothAdapter.cancelDiscovery();
						}
					}
				});
		progressDialog.show();
	}

	public boolean unpairDevice(final String mac) {
		final BluetoothDevice device;
		try {
			device = bluetoothAdapter.getRemoteDevice(mac);
			// Any failure, such as an invalid address or the reflected call throwing, is caught
			// and reported as false.
			return removeBond(device.getClass(), device);
		} catch (Exception ignored) {

		}
		return false;
	}

	// Calls the hidden BluetoothDevice.removeBond() through reflection.
	public static boolean removeBond(final Class<?> cls, final BluetoothDevice device)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		// Looks up a public no-argument removeBond on cls and invokes it on device, unboxing the
		// Boolean it returns; lookup and invocation failures propagate as the declared exceptions.
		return (Boolean) cls.getMethod("removeBond").invoke(device);
	}

	@Override
	public boolean onChildClick(final ExpandableListView listView, final View v, final int groupPosition,
			final int childPosition, final long id) {
		// Discovery is stopped before a result is returned.
		bluetoothAdapter.cancelDiscovery();

		// An empty mac means nothing was chosen: a group other than 0 or 1 leaves it empty, the
		// activity stays open, and the click is still reported as handled.
		String mac = "";
		String name = "";
		Map<String, String> device;

		switch  (groupPosition) {
			case 0:
				device = pairedDevices.get(childPosition);
				mac = device.get("MAC");
				name = device.get("NAME");
				break;
			case 1:
				device = foundDevices.get(childPosition);
				mac = device.get("MAC");
				name = device.get("NAME");
				break;
			default:
				break;
		}

		if (!mac.equals("")) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, mac);
			intent.putExtra(EXTRA_DEVICE_NAME, name);
			setResult(RESULT_OK, intent);
			finish();
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		try {
			final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
					.getMenuInfo();
			final int childPos = ExpandableListView
					.getPackedPositionChild(info.packedPosition);

			// childPos is -1 on a group header, so only child rows act. The group is not checked
			// here, but onCreateContextMenu adds item 1 only for group 0.
			if (childPos != -1) {
				switch (item.getItemId()) {
					case 1:
						// The row is removed only when removeBond reports true.
						if (unpairDevice(pairedDevices.get(childPos).get("MAC"))) {
							pairedDevices.remove(childPos);
							adapter.notifyDataSetChanged();
						}
						return true;
				}
			}
		} catch (IndexOutOfBoundsException ignored) {

		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setContentView(R.layout.device_list);

		listView = findViewById(R.id.expandableListView);

		final List<Map<String, String>> groupList = new ArrayList<Map<String, String>>();

		final Map<String, String> group_paired = new HashMap<String, String>();
		group_paired.put("NAME", getResources().getString(R.string.title_paired_devices));
		final Map<String, String> group_found = new HashMap<String, String>();
		group_found.put("NAME", getResources().getString(R.string.title_other_devices));
		groupList.add(group_paired);
		groupList.add(group_found);

		final List<List<Map<String, String>>> childList = new ArrayList<List<Map<String, String>>>();

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any scan can start; onDestroy unregisters it.
		registerReceiver(discoveryReceiver, intentFilter);

		bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		final Set<BluetoothDevice> bondedSet = bluetoothAdapter.getBondedDevices();
		if (bondedSet.size() > 0) {
			for (BluetoothDevice device : bondedSet) {
				Map<String, String> pairedDevice = new HashMap<String, String>();
				pairedDevice.put("NAME", device.getName());
				pairedDevice.put("MAC", device.getAddress());
				pairedDevices.add(pairedDevice);
			}
		}

		childList.add(pairedDevices);
		childList.add(foundDevices);

		// Group rows bind NAME to text1; child rows bind NAME and MAC to text1 and text2 of a
		// two-line item.
		this.adapter = new SimpleExpandableListAdapter(this,
				groupList,
				android.R.layout.simple_expandable_list_item_1,
				new String[] { "NAME" },
				new int[] { android.R.id.text1 }, childList,
				android.R.layout.simple_expandable_list_item_2, new String[] {
				"NAME", "MAC" }, new int[] { android.R.id.text1,
				android.R.id.text2 });

		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);

		// The paired group starts open; the found group opens when a scan starts.
		getListView().expandGroup(0);

		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		// A position that no longer exists in pairedDevices throws IndexOutOfBoundsException,
		// which is swallowed, and no menu item is added.
		try {
			final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			final long packedPos = info.packedPosition;
			final int groupPos = ExpandableListView
					.getPackedPositionGroup(packedPos);
			final int childPos = ExpandableListView
					.getPackedPositionChild(packedPos);

			// Only paired children get menu entries; group headers and found devices get none.
			if (groupPos == 0) {
				if (childPos != -1) {
					menu.setHeaderTitle(pairedDevices.get(childPos).get("NAME"));

					menu.add(0, 1, 0, R.string.unpair);
				}
			}
		} catch (IndexOutOfBoundsException ignored) {

		}
	}

	/**
	 * Does nothing when the menu has no item with that id.
	 */
	public static void setMenuItemEnabled(final Menu menu, final int menuItemId, final boolean enabled) {
		final MenuItem item = menu.findItem(menuItemId);
		if (item != null) {
			item.setEnabled(enabled);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.devicelist_menu, menu);
		MenuItemCompat.setShowAsAction(menu.getItem(0), MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels discovery so a scan does not keep running after the list is gone.
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		unregisterReceiver(discoveryReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.dev_scan:
				startScan();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The scan item is disabled while discovery runs, so startScan is not started again from
		// the menu.
		setMenuItemEnabled(menu, R.id.dev_scan, !bluetoothAdapter.isDiscovering());
		return super.onPrepareOptionsMenu(menu);
	}
}
