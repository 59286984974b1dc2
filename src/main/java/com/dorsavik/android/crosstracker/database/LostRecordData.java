/*
 * Holds one row of the lost table as four strings, copied in by LostRecordDBManager and shown by
 * the lost list. Nothing is parsed, so latitude and longitude keep whatever text was stored.
 */
package com.dorsavik.android.crosstracker.database;

/**
 * Where and when a tracker was lost.
 */
public class LostRecordData {

	private String mLostDevName;
	private String mLostTime;
	private String mLatitude;
	private String mLongitude;

	public String getLostDevName() {
		return mLostDevName;
	}

	public void setLostDevName(String name) {
		mLostDevName = name;
	}

	public String getLostTime() {
		return mLostTime;
	}

	public void setLostTime(String time) {
		mLostTime = time;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public void setLatitude(String latitude) {
		mLatitude = latitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public void setLongitude(String longitude) {
		mLongitude = longitude;
	}
}
