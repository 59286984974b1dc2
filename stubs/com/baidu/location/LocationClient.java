/*
 * Stand-in for the Baidu location SDK, which no registry here serves: only the members the app
 * calls, handing on to the phone's LocationManager.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the phone's LocationManager for a fix every scan span, from GPS when the option opens it
 * and from the network provider otherwise, and hands each fix to every registered listener.
 */
public class LocationClient {

	private final LocationManager mLocationManager;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			BDLocation bdLocation = new BDLocation(location);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(bdLocation);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	/** Unregistering the last listener stops the updates. */
	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
		if (mListeners.isEmpty()) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	/**
	 * The Baidu SDK takes a scan span below 1000 ms as a single fix. This stub passes the span on
	 * as the minimum interval, so 0 gives every update the provider sends.
	 */
	public void start() {
		String provider = mOption.mOpenGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		mLocationManager.requestLocationUpdates(provider, mOption.mScanSpan, 0, mLocationListener, Looper.getMainLooper());
	}
}
