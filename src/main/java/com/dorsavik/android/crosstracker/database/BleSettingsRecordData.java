/*
 * Plain holder for one tracker's settings, filled from the settings table by
 * SettingsRecordDBManager and written back through its toValues. Its field defaults are what an
 * address with no stored row reads as, and what saveNewSettings stores for a new address.
 */
package com.dorsavik.android.crosstracker.database;

/**
 * One tracker's settings, keyed by its address. A new record holds the defaults: every switch
 * on, alarm sound 0, lost level 0.
 */
public class BleSettingsRecordData {

	/**
	 * Primary key of the settings row; null until setAddress is called.
	 */
	private String mAddress;
	/**
	 * Each boolean switch is stored as an integer column and read back as true for any nonzero
	 * value.
	 */
	private boolean mMobileConNotification = true;
	private boolean mMobileDisconNotification = true;
	private boolean mMobileVibrator = true;
	private boolean mMobileLight = true;
	/** 0 alarm sound, 1 ringtone, 2 notification sound. */
	private int mMobileAlarmSrc = 0;
	private boolean mMobileAlarm3Min = true;
	private boolean mMobileReconnect = true;
	/** The zone level DecodeRSSI compares against; 4 or more turns the check off. */
	private int mAntilostLostLevel = 0;
	private boolean mRtrivrDisconNotification = true;

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public boolean getMobileConNotification() {
		return mMobileConNotification;
	}

	public void setMobileConNotification(boolean enable) {
		mMobileConNotification = enable;
	}

	public boolean getMobileDisconNofitifcation() {
		return mMobileDisconNotification;
	}

	public void setMobileDisconNofitifcation(boolean enable) {
		mMobileDisconNotification = enable;
	}

	public boolean getMobileVibrator() {
		return mMobileVibrator;
	}

	public void setMobileVibrator(boolean enable) {
		mMobileVibrator = enable;
	}

	public boolean getMobileLight() {
		return mMobileLight;
	}

	public void setMobileLight(boolean enable) {
		mMobileLight = enable;
	}

	public int getMobileAlarmSrc() {
		return mMobileAlarmSrc;
	}

	/**
	 * No range check here: ProxSettingsActivity passes the spinner position, and LocalAlarmManager
	 * treats any value other than 1 or 2 as the alarm sound.
	 */
	public void setMobileAlarmSrc(int alarmSrc) {
		mMobileAlarmSrc = alarmSrc;
	}

	public boolean getMobileAlarm3Min() {
		return mMobileAlarm3Min;
	}

	public void setMobileAlarm3Min(boolean enable) {
		mMobileAlarm3Min = enable;
	}

	public boolean getMobileReconnect() {
		return mMobileReconnect;
	}

	public void setMobileReconnect(boolean enable) {
		mMobileReconnect = enable;
	}

	public int getAntilostLostLevel() {
		return mAntilostLostLevel;
	}

	/**
	 * Stored as given; ProxSettingsActivity only passes values from its LOST_LEVELS table, which
	 * are 0, 1, 2 or 4.
	 */
	public void setAntilostLostLevel(int lostLevel) {
		mAntilostLostLevel = lostLevel;
	}

	/**
	 * Unlike the other switches, a change to this one is also sent to the service while the
	 * tracker is connected.
	 */
	public boolean getRtrivrDisconNotification() {
		return mRtrivrDisconNotification;
	}

	public void setRtrivrDisconNotification(boolean enable) {
		mRtrivrDisconNotification = enable;
	}
}
