/*
 * Shows one tracker's stored settings as check boxes and two spinners, and saves the whole record
 * to the database on every change. The address comes from the BLEDEVICE extra, the record is read
 * once in onCreate, and each listener changes mRecordData and then writes it all back. The
 * activity binds to BleProfileService without creating it, so the service is reached only if it
 * already runs. While it is bound and the tracker's slot is connected, lost level and the
 * tracker's loss alert are also sent to it; the other changes are only stored.
 */
package com.dorsavik.android.crosstracker.proximity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dorsavik.android.crosstracker.R;
import com.dorsavik.android.crosstracker.database.BleSettingsRecordData;
import com.dorsavik.android.crosstracker.database.SettingsRecordDBManager;
import com.dorsavik.android.crosstracker.profile.BleProfileService;
import com.dorsavik.android.crosstracker.utility.DebugLogger;

/**
 * One tracker's settings, chosen by the "BLEDEVICE" extra. Each change is stored at once; while
 * the tracker is connected, the lost level and the tracker's own loss alert also reach the
 * service.
 */
public class ProxSettingsActivity extends Activity {
	private final static String TAG = "ProxSettingsActivity";

	/** Lost level per spinner position; the last one turns the check off. */
	private static final int[] LOST_LEVELS = { 0, 1, 2, 4 };

	/**
	 * Null until the binding completes and again after unbinding; isTrackerConnected checks it
	 * before any use.
	 */
	private BleProfileService mService = null;
	private String mDeviceAddress;
	private BleSettingsRecordData mRecordData;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DebugLogger.d(TAG, "onServiceConnected");
			mService = ((BleProfileService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prox_settings);

		// Needs the BLEDEVICE extra; with no extras at all, getExtras returns null and this line
		// throws.
		mDeviceAddress = getIntent().getExtras().getString("BLEDEVICE");
		SettingsRecordDBManager mDBmanager = new SettingsRecordDBManager(this);
		// Read once here; an address with no row gets the defaults, which the first change then
		// saves as a new row.
		mRecordData = mDBmanager.readSettingsData(mDeviceAddress);
		mDBmanager.closeDB();

		bindCheckBox(R.id.set_con_notification, mRecordData.getMobileConNotification());
		bindCheckBox(R.id.set_discon_notification, mRecordData.getMobileDisconNofitifcation());
		bindCheckBox(R.id.set_vibrator, mRecordData.getMobileVibrator());
		bindCheckBox(R.id.set_light, mRecordData.getMobileLight());
		bindCheckBox(R.id.set_alarm3min, mRecordData.getMobileAlarm3Min());
		bindCheckBox(R.id.set_reconnect, mRecordData.getMobileReconnect());
		bindCheckBox(R.id.set_rtrivr_discon_notification, mRecordData.getRtrivrDisconNotification());

		// Starts at the last position, so a stored level missing from LOST_LEVELS shows as the off
		// entry; for example, a stored 3 selects position 3, which displays level 4 while the
		// record keeps 3 until changed.
		int levelPosition = LOST_LEVELS.length - 1;
		for (int i = 0; i < LOST_LEVELS.length; i++) {
			if (LOST_LEVELS[i] == mRecordData.getAntilostLostLevel()) {
				levelPosition = i;
			}
		}
		// The alarm source is used directly as a spinner position, so stored values must lie
		// within the spinner's entries.
		bindSpinner(R.id.set_alarm_src, mRecordData.getMobileAlarmSrc());
		bindSpinner(R.id.set_lost_level, levelPosition);

		// Flags 0 binds only to a service that is already running, without creating it.
		bindService(new Intent(this, BleProfileService.class), mServiceConnection, 0);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bind in onCreate.
		unbindService(mServiceConnection);
		mService = null;
		super.onDestroy();
	}

	private void bindCheckBox(int id, boolean checked) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		// The state is set before the listener is attached, so loading stored values triggers no
		// write.
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// One listener type serves every box and picks the field by view id; an id not
				// listed still saves the unchanged record.
				switch (buttonView.getId()) {
				case R.id.set_con_notification:
					mRecordData.setMobileConNotification(isChecked);
					break;
				case R.id.set_discon_notification:
					mRecordData.setMobileDisconNofitifcation(isChecked);
					break;
				case R.id.set_vibrator:
					mRecordData.setMobileVibrator(isChecked);
					break;
				case R.id.set_light:
					mRecordData.setMobileLight(isChecked);
					break;
				case R.id.set_alarm3min:
					mRecordData.setMobileAlarm3Min(isChecked);
					break;
				case R.id.set_reconnect:
					mRecordData.setMobileReconnect(isChecked);
					break;
				case R.id.set_rtrivr_discon_notification:
					mRecordData.setRtrivrDisconNotification(isChecked);
					if (isTrackerConnected()) {
						// Only this switch, of all the boxes, is also pushed to the service.
						mService.setRtrivrDisconNotification(mDeviceAddress, isChecked);
					}
					break;
				default:
					break;
				}
				// Runs after every branch, so the full record is written even when only one field
				// changed.
				writeSettings();
			}
		});
	}

	private void bindSpinner(final int id, int position) {
		Spinner spinner = (Spinner) findViewById(id);
		spinner.setSelection(position, false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				// id is final and captured, which lets one listener class tell the two spinners
				// apart.
				if (id == R.id.set_alarm_src) {
					mRecordData.setMobileAlarmSrc(position);
				} else {
					// LOST_LEVELS turns the position into a level: position 2 stores 2, and
					// position 3 stores 4.
					mRecordData.setAntilostLostLevel(LOST_LEVELS[position]);
					if (isTrackerConnected()) {
						mService.upDateZoonLevel(mDeviceAddress, LOST_LEVELS[position]);
					}
				}
				writeSettings();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private boolean isTrackerConnected() {
		if (mService == null) {
			return false;
		}
		// The index is range-checked before getGattConnectState uses it, so an address with no
		// valid slot counts as not connected.
		int index = mService.getBleDeviceIndex(mDeviceAddress);
		return index >= 0 && index < BleProfileService.LINK_DEVICES_MAX_NUMBER
				&& mService.getGattConnectState(index) == BleProfileService.STATE_CONNECTED;
	}

	private void writeSettings() {
		// A new manager per write opens and closes the database each time, so nothing stays open
		// between changes.
		SettingsRecordDBManager mDBmanager = new SettingsRecordDBManager(this);
		mDBmanager.writeSettingsData(mRecordData);
		mDBmanager.closeDB();
	}
}
