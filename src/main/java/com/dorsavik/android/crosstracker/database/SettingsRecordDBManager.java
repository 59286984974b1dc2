/*
 * Maps BleSettingsRecordData to and from the settings table, one row per tracker address, with
 * toValues as the one place that names the columns for writing. A read never fails for a missing
 * address; it falls back to the record's defaults, so callers can read before anything is saved.
 * Build an instance, use it, then call closeDB.
 */
package com.dorsavik.android.crosstracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SettingsRecordDBManager {

	private DBHelper mHelper;
	private SQLiteDatabase mDB;

	public SettingsRecordDBManager(Context context) {
		mHelper = new DBHelper(context);
		mDB = mHelper.getWritableDatabase();
	}

	/** Stores the defaults for an address that has no row yet; an existing row stays. */
	public void saveNewSettings(String address) {
		BleSettingsRecordData data = new BleSettingsRecordData();
		data.setAddress(address);
		// CONFLICT_IGNORE leaves any existing row untouched, so calling this again for a known
		// address keeps the user's changes.
		mDB.insertWithOnConflict(DBHelper.TABLE_SETTINGS, null, toValues(data), SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** The stored row, or the defaults for that address when there is none. */
	public BleSettingsRecordData readSettingsData(String address) {
		BleSettingsRecordData data = new BleSettingsRecordData();
		data.setAddress(address);
		// A null column list selects every column; each value is then found by name, so the
		// table's column order does not matter.
		Cursor c = mDB.query(DBHelper.TABLE_SETTINGS, null, "address = ?", new String[] { address }, null, null, null);
		if (c.moveToFirst()) {
			// Integers become booleans by != 0, the reverse of toValues, which stores true as 1
			// and false as 0.
			data.setMobileConNotification(c.getInt(c.getColumnIndexOrThrow("con_notification")) != 0);
			data.setMobileDisconNofitifcation(c.getInt(c.getColumnIndexOrThrow("discon_notification")) != 0);
			data.setMobileVibrator(c.getInt(c.getColumnIndexOrThrow("vibrator")) != 0);
			data.setMobileLight(c.getInt(c.getColumnIndexOrThrow("light")) != 0);
			data.setMobileAlarmSrc(c.getInt(c.getColumnIndexOrThrow("alarm_src")));
			data.setMobileAlarm3Min(c.getInt(c.getColumnIndexOrThrow("alarm_3min")) != 0);
			data.setMobileReconnect(c.getInt(c.getColumnIndexOrThrow("reconnect")) != 0);
			// Read as a plain int; ProxSettingsActivity maps it back to a spinner position.
			data.setAntilostLostLevel(c.getInt(c.getColumnIndexOrThrow("lost_level")));
			data.setRtrivrDisconNotification(c.getInt(c.getColumnIndexOrThrow("rtrivr_discon_notification")) != 0);
		}
		c.close();
		return data;
	}

	/** Stores the record under its address, replacing any row there. */
	public void writeSettingsData(BleSettingsRecordData data) {
		// REPLACE rewrites every column at once, so the whole record is saved even when only one
		// switch changed.
		mDB.insertWithOnConflict(DBHelper.TABLE_SETTINGS, null, toValues(data), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void closeDB() {
		mHelper.close();
	}

	/**
	 * The column names here must match DBHelper.onCreate and readSettingsData.
	 */
	private static ContentValues toValues(BleSettingsRecordData data) {
		ContentValues values = new ContentValues();
		values.put("address", data.getAddress());
		values.put("con_notification", data.getMobileConNotification());
		values.put("discon_notification", data.getMobileDisconNofitifcation());
		values.put("vibrator", data.getMobileVibrator());
		values.put("light", data.getMobileLight());
		values.put("alarm_src", data.getMobileAlarmSrc());
		values.put("alarm_3min", data.getMobileAlarm3Min());
		values.put("reconnect", data.getMobileReconnect());
		values.put("lost_level", data.getAntilostLostLevel());
		values.put("rtrivr_discon_notification", data.getRtrivrDisconNotification());
		return values;
	}
}
