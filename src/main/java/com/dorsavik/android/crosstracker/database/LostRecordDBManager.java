/*
 * Appends loss records to the lost table and reads them all back, newest first by _id. As with the
 * other managers, the constructor opens the database, and closeDB must follow use.
 */
package com.dorsavik.android.crosstracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LostRecordDBManager {

	private DBHelper mHelper;
	private SQLiteDatabase mDB;

	public LostRecordDBManager(Context context) {
		mHelper = new DBHelper(context);
		mDB = mHelper.getWritableDatabase();
	}

	public void addLostRecord(LostRecordData data) {
		ContentValues values = new ContentValues();
		values.put("name", data.getLostDevName());
		values.put("time", data.getLostTime());
		values.put("latitude", data.getLatitude());
		values.put("longitude", data.getLongitude());
		// A plain insert: every call adds a new row, even one with the same name and time, and its
		// autoincrement _id fixes its place in the list.
		mDB.insert(DBHelper.TABLE_LOST, null, values);
	}

	/** Every record, newest first. */
	public List<LostRecordData> queryAllLostRecord() {
		List<LostRecordData> records = new ArrayList<LostRecordData>();
		// _id DESC lists newest first because AUTOINCREMENT ids only grow; the column order here
		// sets the getString indexes used below.
		Cursor c = mDB.query(DBHelper.TABLE_LOST, new String[] { "name", "time", "latitude", "longitude" }, null, null, null, null, "_id DESC");
		while (c.moveToNext()) {
			LostRecordData data = new LostRecordData();
			data.setLostDevName(c.getString(0));
			data.setLostTime(c.getString(1));
			data.setLatitude(c.getString(2));
			data.setLongitude(c.getString(3));
			records.add(data);
		}
		c.close();
		return records;
	}

	public void closeDB() {
		mHelper.close();
	}
}
