/*
 * Replaces the platform's per-provider location check in tests so that it reads the shadow
 * LocationManager, letting a test flip GPS with one call.
 */
package com.dorsavik.android.crosstracker.profile;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The phone's GPS switch. On SDK 35 Settings.Secure asks the system's location service, which
 * Robolectric leaves unanswered; here it answers from the shadow LocationManager's provider state,
 * which a test sets with setProviderEnabled.
 */
@Implements(Settings.Secure.class)
public class GpsSwitch extends ShadowSettings.ShadowSecure {

	/**
	 * Ignores the resolver and asks the application's LocationManager each time, so the answer
	 * follows every later setProviderEnabled call.
	 */
	@Implementation
	protected static boolean isLocationProviderEnabled(ContentResolver resolver, String provider) {
		return ((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(provider);
	}
}
