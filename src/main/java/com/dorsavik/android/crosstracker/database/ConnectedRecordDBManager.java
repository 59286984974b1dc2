/*
 * Reads and writes the connected table, which holds one row per tracker address with the name it
 * was listed under. Each instance opens a writable database when it is built and is closed with
 * closeDB after use; the callers shown make one instance per operation.
 */
package com.dorsavik.android.crosstracker.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The trackers picked in the device list, by address, with the name they were listed under.
 */
public class ConnectedRecordDBManager {

	private DBHelper mHelper;
	private SQLiteDatabase mDB;

	public ConnectedRecordDBManager(Context context) {
		mHelper = new DBHelper(context);
		mDB = mHelper.getWritableDatabase();
	}

	public void saveDevice(String address, String name) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("name", name);
		// REPLACE deletes the old row and inserts a new one, so picking a tracker again keeps a
		// single row with the new name but gives it a new rowid, which moves it to the end of
		// queryAllDevices.
		mDB.insertWithOnConflict(DBHelper.TABLE_CONNECTED, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The stored name for the device's address, or null when none is stored. */
	public String queryDevName(BluetoothDevice device) {
		String name = null;
		// At most one row can match, since address is the primary key; only the first is read.
		Cursor c = mDB.query(DBHelper.TABLE_CONNECTED, new String[] { "name" }, "address = ?", new String[] { device.getAddress() }, null, null, null);
		if (c.moveToFirst()) {
			name = c.getString(0);
		}
		c.close();
		return name;
	}

	/** Every stored tracker, address to name, in the order they were stored. */
	public Map<String, String> queryAllDevices() {
		Map<String, String> devices = new LinkedHashMap<String, String>();
		// Ordering by rowid, together with the LinkedHashMap, keeps insertion order; a replaced
		// row counts as newly inserted.
		Cursor c = mDB.query(DBHelper.TABLE_CONNECTED, new String[] { "address", "name" }, null, null, null, null, "rowid");
		while (c.moveToNext()) {
			devices.put(c.getString(0), c.getString(1));
		}
		c.close();
		return devices;
	}

	public void closeDB() {
		mHelper.close();
	}
}
