/*
 * Names the single SQLite file used by the settings, connected and lost record managers, and
 * creates its three tables the first time any of them opens it. Each manager builds its own helper
 * and opens the file writable.
 */
package com.dorsavik.android.crosstracker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: tracker settings, trackers picked in the device list, and where
 * trackers were lost.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "crosstracker.db";
	/**
	 * onUpgrade is empty, so raising this version would leave the existing tables exactly as they
	 * are.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_SETTINGS = "settings";
	public static final String TABLE_CONNECTED = "connected";
	public static final String TABLE_LOST = "lost";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// settings is keyed by address and has one integer column per BleSettingsRecordData field,
		// with the booleans held as 1 or 0.
		db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (address TEXT PRIMARY KEY, con_notification INTEGER, "
				+ "discon_notification INTEGER, vibrator INTEGER, light INTEGER, alarm_src INTEGER, alarm_3min INTEGER, "
				+ "reconnect INTEGER, lost_level INTEGER, rtrivr_discon_notification INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_CONNECTED + " (address TEXT PRIMARY KEY, name TEXT)");
		// lost rows get an autoincrement _id, which LostRecordDBManager sorts by to list newest
		// first; the four values are all stored as text.
		db.execSQL("CREATE TABLE " + TABLE_LOST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
				+ "time TEXT, latitude TEXT, longitude TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
