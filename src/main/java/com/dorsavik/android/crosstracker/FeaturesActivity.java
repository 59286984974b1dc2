/*
 * Builds a list of Bluetooth LE trackers from two sources and opens the proximity screen for the
 * one the user taps. The sources are the addresses stored in the connected table and the devices
 * an LE scan reports while the screen is in front. mAddresses and mNames run parallel to the rows
 * of mListAdapter, so a row's position indexes all three; addDevice is the only place that
 * appends, which keeps them in step. The scan starts in onResume only when an adapter exists and
 * is on, and it stops in onPause.
 */
package com.dorsavik.android.crosstracker;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorsavik.android.crosstracker.database.ConnectedRecordDBManager;
import com.dorsavik.android.crosstracker.proximity.ProximityActivity;
import com.dorsavik.android.crosstracker.utility.DebugLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device list: the stored trackers and those a Bluetooth LE scan finds while it is shown.
 * Picking one stores it and opens its screen.
 */
public class FeaturesActivity extends Activity {
	private final static String TAG = "FeaturesActivity";

	/**
	 * Request code sent with the enable-Bluetooth request in onResume; when that dialog closes,
	 * the activity resumes again and the adapter is checked afresh.
	 */
	protected static final int REQUEST_ENABLE_BT = 2;

	private BluetoothAdapter mBluetoothAdapter;
	private ArrayAdapter<String> mListAdapter;
	/**
	 * Addresses and names in row order; they and mListAdapter grow together in addDevice, so index
	 * i names the same device in all three.
	 */
	private final List<String> mAddresses = new ArrayList<String>();
	private final List<String> mNames = new ArrayList<String>();

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results can arrive off the main thread, so addDevice and the adapter it changes
			// are run on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device.getAddress(), device.getName());
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_features);

		mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.device_list);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the parallel lists directly, because every adapter row was
				// added together with exactly one address and one name.
				onDeviceSelected(mAddresses.get(position), mNames.get(position));
			}
		});

		ConnectedRecordDBManager mDbManager = new ConnectedRecordDBManager(this);
		// Stored trackers go in first, in storage order from the LinkedHashMap, so a later scan
		// hit for the same address is dropped as a duplicate and the stored name stays on screen.
		for (Map.Entry<String, String> device : mDbManager.queryAllDevices().entrySet()) {
			addDevice(device.getKey(), device.getValue());
		}
		mDbManager.closeDB();

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing or switched-off adapter leads to the system enable request instead of a scan;
		// no scan starts until a later onResume finds it on.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Entries are de-duplicated by address, so a device seen again, whether stored or advertising
	 * repeatedly, adds nothing. A device with no advertised name is listed under its address, and
	 * its row then shows the address on both lines.
	 */
	private void addDevice(String address, String name) {
		if (mAddresses.contains(address)) {
			return;
		}
		if (name == null) {
			name = address;
		}
		mAddresses.add(address);
		mNames.add(name);
		mListAdapter.add(name + "\n" + address);
	}

	/**
	 * Stores the tracker first, replacing any stored name for that address, then opens
	 * ProximityActivity with the address and name under the "BLEDEVICE" and "BLENAME" keys.
	 */
	private void onDeviceSelected(String address, String name) {
		DebugLogger.d(TAG, "onDeviceSelected " + address);
		ConnectedRecordDBManager mDbManager = new ConnectedRecordDBManager(this);
		mDbManager.saveDevice(address, name);
		mDbManager.closeDB();

		Intent intent = new Intent(this, ProximityActivity.class);
		Bundle bl = new Bundle();
		bl.putString("BLEDEVICE", address);
		bl.putString("BLENAME", name);
		intent.putExtras(bl);
		startActivity(intent);
	}
}
