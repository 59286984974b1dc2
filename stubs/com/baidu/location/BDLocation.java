/*
 * Stand-in for the Baidu location SDK, which no registry here serves: only the members the app
 * calls, handing on to the phone's LocationManager.
 */
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A fix from the phone's LocationManager, with its coordinates as the platform gave them. */
public class BDLocation {

	private final Location mLocation;

	BDLocation(Location location) {
		mLocation = location;
	}

	public double getLatitude() {
		return mLocation.getLatitude();
	}

	public double getLongitude() {
		return mLocation.getLongitude();
	}

	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mLocation.getTime()));
	}
}
