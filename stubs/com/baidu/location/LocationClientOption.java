/*
 * Stand-in for the Baidu location SDK, which no registry here serves: only the members the app
 * calls, handing on to the phone's LocationManager.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean mOpenGps;
	String mCoorType;
	int mScanSpan;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	/** Stored only: the platform's coordinates are passed on as they are. */
	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
