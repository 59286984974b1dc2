/*
 * Checks the record the service saves when a named tracker is lost: the phone's position, the
 * tracker's stored name and a timestamp. It covers both the Baidu and the Google location paths,
 * and confirms nothing is saved when a path's needs are unmet. setUp stores the name Keys for
 * ADDRESS, which every saved record must carry. The record is written off the test thread, so
 * tests poll for it.
 */
package com.dorsavik.android.crosstracker.profile;

import static com.dorsavik.android.crosstracker.profile.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.dorsavik.android.crosstracker.database.ConnectedRecordDBManager;
import com.dorsavik.android.crosstracker.database.DBHelper;
import com.dorsavik.android.crosstracker.database.LostRecordDBManager;
import com.dorsavik.android.crosstracker.database.LostRecordData;
import com.dorsavik.android.crosstracker.utility.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Installs GpsSwitch, so the service's GPS switch checks follow gps(on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsSwitch.class)
public class LostRecordTest {

	private BleProfileService service;

	@Before
	public void setUp() {
		phone();
		ConnectedRecordDBManager names = new ConnectedRecordDBManager(app());
		names.saveDevice(ADDRESS, "Keys");
		names.closeDB();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	private void gps(boolean on) {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** The phone's location answers with a fix. */
	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// Goes to the LocationManager the service itself uses, stamped with the current time.
		shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle(0);
	}

	private List<LostRecordData> records() {
		LostRecordDBManager db = new LostRecordDBManager(app());
		List<LostRecordData> records = db.queryAllLostRecord();
		db.closeDB();
		return records;
	}

	/** The record is written by the service's own thread once the fix arrives. */
	private List<LostRecordData> awaitRecord() throws InterruptedException {
		// Polls up to 250 times at 20 ms, about 5 s in all, and returns as soon as a record
		// appears; an empty list after that fails assertRecord.
		for (int i = 0; i < 250 && records().isEmpty(); i++) {
			Thread.sleep(20);
		}
		return records();
	}

	private void loseTracker() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		drop(gatt, 0);
		// Connects, drops the link with status 0, then advances 300 ms before any fix is given.
		idle(300);
	}

	private void assertRecord(List<LostRecordData> records) {
		assertEquals(1, records.size());
		LostRecordData record = records.get(0);
		assertEquals("Keys", record.getLostDevName());
		// Checks the shape only, four digits then five two-digit fields, because the actual time
		// varies; the message prints the time on failure.
		assertTrue(record.getLostTime(), record.getLostTime().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(22.5, Double.parseDouble(record.getLatitude()), 1e-9);
		assertEquals(114.25, Double.parseDouble(record.getLongitude()), 1e-9);
	}

	@Test
	public void firstConnectStoresTheTrackersDefaultSettings() {
		service = service();
		connect(service, ADDRESS);
		// Reads the settings table directly rather than through SettingsRecordDBManager, checking
		// the stored columns: reconnect 1 and lost_level 0 after the first connect.
		SQLiteDatabase db = new DBHelper(app()).getReadableDatabase();
		Cursor c = db.query(DBHelper.TABLE_SETTINGS, new String[] { "reconnect", "lost_level" }, "address = ?", new String[] { ADDRESS }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		assertEquals(0, c.getInt(1));
		c.close();
		db.close();
	}

	@Test
	public void linkLossOnTheBaiduPathSavesWhereThePhoneWas() throws Exception {
		service = service();
		// The Baidu path runs with online(service) and GPS on; the last test drops one of these on
		// each path.
		online(service);
		gps(true);
		loseTracker();
		fix(22.5, 114.25);
		assertRecord(awaitRecord());
	}

	@Test
	public void linkLossOnTheGooglePathSavesWhereThePhoneWas() throws Exception {
		// SelectMap is static, so this value outlives the test unless something sets it back.
		Constant.SelectMap = 1;
		gps(true);
		service = service();
		loseTracker();
		fix(22.5, 114.25);
		assertRecord(awaitRecord());
	}

	@Test
	public void withoutNetworkOrGpsNoRecordIsSaved() throws Exception {
		service = service();
		gps(true);
		loseTracker();
		fix(22.5, 114.25);
		// Ends the first half, the Baidu path with GPS on but no online(service), before the
		// Google half with online but GPS off.
		reset();

		Constant.SelectMap = 1;
		gps(false);
		service = service();
		online(service);
		loseTracker();
		fix(22.5, 114.25);
		// A fixed wait instead of awaitRecord, because the record must not appear; 200 ms gives
		// the writing thread time it would have used.
		Thread.sleep(200);
		assertTrue(records().isEmpty());
	}
}
