/*
 * Starts the launcher screen on a simulated phone with LE support and an enabled adapter, then
 * prints its view tree; it asserts nothing and serves to look at the screen.
 */
package com.dorsavik.android.crosstracker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: Robolectric is the phone. It gives the phone Bluetooth LE and an
 * enabled adapter, launches the launcher activity as the phone would, and prints its screen.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Both phone settings are made before buildActivity, so they already hold when setup()
		// runs the activity's creation.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		FeaturesActivity activity = Robolectric.buildActivity(FeaturesActivity.class).setup().get();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView(), "  ");
	}

	/**
	 * Prints depth first, one line per view: simple class name, then #entry name if the view has
	 * an id, then quoted text for a TextView; each level down adds two spaces.
	 */
	private static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String id = view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
