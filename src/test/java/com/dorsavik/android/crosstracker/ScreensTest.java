/*
 * Runs whole screens against a simulated phone and checks what a user would see and cause. It
 * covers the launcher's tracker list and the screen a pick opens, the Bluetooth-enable prompt, and
 * settings that reach both the database and the connected tracker. It also covers the lost-places
 * list and a picture taken while the camera screen is open. Stored state is read back through the
 * app's own database managers, each closed after use.
 */
package com.dorsavik.android.crosstracker;

import static com.dorsavik.android.crosstracker.profile.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorsavik.android.crosstracker.camerasrc.Camera;
import com.dorsavik.android.crosstracker.database.BleSettingsRecordData;
import com.dorsavik.android.crosstracker.database.ConnectedRecordDBManager;
import com.dorsavik.android.crosstracker.database.LostRecordDBManager;
import com.dorsavik.android.crosstracker.database.LostRecordData;
import com.dorsavik.android.crosstracker.database.SettingsRecordDBManager;
import com.dorsavik.android.crosstracker.profile.BleProfileService;
import com.dorsavik.android.crosstracker.proximity.ProxSettingsActivity;
import com.dorsavik.android.crosstracker.proximity.ProximityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		phone();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	/**
	 * Uses the adapter item's toString, so the expected strings below pin the row format, for
	 * example name, newline, address on the launcher.
	 */
	private static String row(ListView list, int position) {
		return list.getAdapter().getItem(position).toString();
	}

	@Test
	public void launcherListsStoredAndScannedTrackersAndPickingOneOpensItsScreen() {
		ConnectedRecordDBManager db = new ConnectedRecordDBManager(app());
		// A stored tracker; it must come first in the list, ahead of anything found by scanning.
		db.saveDevice(ADDRESS, "Keys");
		db.closeDB();
		ActivityController<FeaturesActivity> controller = Robolectric.buildActivity(FeaturesActivity.class).setup();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice scanned = adapter.getRemoteDevice(ADDRESS2);
		shadowOf(scanned).setName("Wallet");
		// Feeds the launcher's active LE scan callback a result for the second tracker, with RSSI
		// -60 and an empty scan record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(scanned, -60, new byte[0]);
		idle(0);

		ListView list = (ListView) controller.get().findViewById(R.id.device_list);
		assertEquals("Keys\n" + ADDRESS, row(list, 0));
		assertEquals("Wallet\n" + ADDRESS2, row(list, 1));
		// Position 1 is the scanned tracker, so the started screen must carry its address and
		// name, and the pick must also save its name.
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ProximityActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ADDRESS2, next.getStringExtra("BLEDEVICE"));
		assertEquals("Wallet", next.getStringExtra("BLENAME"));
		db = new ConnectedRecordDBManager(app());
		assertEquals("Wallet", db.queryDevName(scanned));
		db.closeDB();

		// Pausing the launcher must stop its LE scan, leaving no callback registered with the
		// adapter.
		controller.pause();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void launcherAsksToTurnBluetoothOn() {
		// With the adapter off, setup() must end in a request-enable intent started for a result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity activity = Robolectric.buildActivity(FeaturesActivity.class).setup().get();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void settingsChangesAreStoredAndReachTheConnectedTrackersService() {
		BleProfileService service = service();
		BluetoothGatt gatt = connect(service, ADDRESS);
		Intent intent = new Intent(app(), ProxSettingsActivity.class).putExtra("BLEDEVICE", ADDRESS);
		Activity activity = Robolectric.buildActivity(ProxSettingsActivity.class, intent).setup().get();
		idle(0);

		((CheckBox) activity.findViewById(R.id.set_reconnect)).setChecked(false);
		((CheckBox) activity.findViewById(R.id.set_rtrivr_discon_notification)).setChecked(false);
		// Unchecking the disconnect notification writes 0x00 at once, the same byte
		// setRtrivrDisconNotification(false) writes in the service test.
		assertEquals(0x00, written(gatt));
		((Spinner) activity.findViewById(R.id.set_alarm_src)).setSelection(2);
		((Spinner) activity.findViewById(R.id.set_lost_level)).setSelection(3);
		idle(0);

		SettingsRecordDBManager db = new SettingsRecordDBManager(app());
		BleSettingsRecordData data = db.readSettingsData(ADDRESS);
		db.closeDB();
		assertFalse(data.getMobileReconnect());
		assertFalse(data.getRtrivrDisconNotification());
		assertEquals(2, data.getMobileAlarmSrc());
		assertEquals(4, data.getAntilostLostLevel());

		shadowOf(gatt).setRssi(-82); // out of range, but the check is off now
		// Four readings, one more than the three that ring in the service test, so a passing
		// result shows the zone check really is off.
		for (int i = 0; i < 4; i++) {
			service.readRSSI();
		}
		idle(0);
		assertFalse(service.getFindLogoState(ADDRESS));
	}

	@Test
	public void lostPlacesAreListedNewestFirst() {
		LostRecordDBManager db = new LostRecordDBManager(app());
		for (String name : new String[] { "Keys", "Wallet" }) {
			LostRecordData record = new LostRecordData();
			record.setLostDevName(name);
			record.setLostTime("2026-12-15-10:00:00");
			record.setLatitude("22.5");
			record.setLongitude("114.25");
			db.addLostRecord(record);
		}
		db.closeDB();
		for (Class<? extends baiduLostMap> screen : new Class[] { baiduLostMap.class, googleLostMap.class }) {
			ListView list = (ListView) Robolectric.buildActivity(screen).setup().get().findViewById(R.id.lost_list);
			// Wallet was added last yet is row 0, so newest records come first; the row puts name,
			// time and latitude, longitude on separate lines.
			assertEquals("Wallet\n2026-12-15-10:00:00\n22.5, 114.25", row(list, 0));
			assertEquals(2, list.getAdapter().getCount());
		}
	}

	@Test
	public void withTheCameraOpenATrackerPressSavesAPictureAndClosingItEndsCameraMode() {
		BleProfileService service = service();
		BluetoothGatt gatt = connect(service, ADDRESS);
		ActivityController<Camera> camera = Robolectric.buildActivity(Camera.class).setup();
		idle(0);
		// With the camera screen resumed, a 0x80 notification must save exactly one picture and
		// leave the find state off.
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, pictures.length);
		// The name is IMG_, eight digits, an underscore, six digits and .jpg.
		assertTrue(pictures[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertFalse(service.getFindLogoState(ADDRESS));

		// Pausing the camera screen ends camera mode, so the same notification now sets the find
		// state instead.
		camera.pause();
		idle(0);
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		assertTrue(service.getFindLogoState(ADDRESS));
	}
}
