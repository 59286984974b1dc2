/*
 * Reads every lost record from the lost table, newest first, and shows each as one three-line list
 * row: tracker name, time, then latitude and longitude joined by a comma.
 */
package com.dorsavik.android.crosstracker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorsavik.android.crosstracker.database.LostRecordDBManager;
import com.dorsavik.android.crosstracker.database.LostRecordData;

/**
 * Where trackers were lost, newest first: each record's tracker name, time and position. No map
 * renderer is served here, so the list is the screen.
 */
public class baiduLostMap extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lost_map);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// The manager opens the database when it is built; it is closed right after the read,
		// since the rows are already copied into the adapter as strings.
		LostRecordDBManager mLrDBManager = new LostRecordDBManager(this);
		for (LostRecordData record : mLrDBManager.queryAllLostRecord()) {
			adapter.add(record.getLostDevName() + "\n" + record.getLostTime() + "\n" + record.getLatitude() + ", " + record.getLongitude());
		}
		mLrDBManager.closeDB();

		((ListView) findViewById(R.id.lost_list)).setAdapter(adapter);
	}
}
