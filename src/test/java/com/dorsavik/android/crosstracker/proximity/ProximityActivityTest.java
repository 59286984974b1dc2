/*
 * Checks ProximityActivity, the screen for one tracker, against a real BleProfileService under
 * Robolectric, with GpsSwitch registered as a shadow. setUp gives each test a phone and a created
 * service, and tearDown resets the shared state. A test then opens the screen with trackerIntent
 * and hands the app's start requests to the service with deliverStarts. It drives the tracker
 * through Tracker's helpers or sends the service's local broadcasts itself, then checks the
 * screen's views, toasts, started screens and the sounds made.
 */
package com.dorsavik.android.crosstracker.proximity;

import static com.dorsavik.android.crosstracker.profile.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorsavik.android.crosstracker.FeaturesActivity;
import com.dorsavik.android.crosstracker.R;
import com.dorsavik.android.crosstracker.baiduLostMap;
import com.dorsavik.android.crosstracker.camerasrc.Camera;
import com.dorsavik.android.crosstracker.googleLostMap;
import com.dorsavik.android.crosstracker.profile.BleProfileService;
import com.dorsavik.android.crosstracker.profile.GpsSwitch;
import com.dorsavik.android.crosstracker.utility.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsSwitch.class)
public class ProximityActivityTest {

	/**
	 * The service setUp creates; the activity's bind reaches this same instance through the binder
	 * that service() registered.
	 */
	private BleProfileService service;
	private ProximityActivity activity;

	@Before
	public void setUp() {
		phone();
		service = service();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	/** The intent the device list opens the tracker's screen with. */
	private Intent trackerIntent() {
		// The two extras name the tracker the screen follows, ADDRESS, and the name it shows.
		return new Intent(app(), ProximityActivity.class).putExtra("BLEDEVICE", ADDRESS).putExtra("BLENAME", "Keys");
	}

	/** Opens the screen for the tracker and hands its start requests to the service. */
	private void open() {
		// setup() creates, starts and resumes the activity, and idle(0) runs what those steps
		// posted, the bind included. deliverStarts then passes the start requests on, since
		// Robolectric records them but runs no service.
		activity = Robolectric.buildActivity(ProximityActivity.class, trackerIntent()).setup().get();
		idle(0);
		deliverStarts(service);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String string(int id) {
		return app().getString(id);
	}

	/**
	 * Sends a broadcast shaped like the service's, carrying only the address and one int extra.
	 * LocalBroadcastManager delivers through the main looper, hence idle(0).
	 */
	private void broadcast(String action, String address, String extra, int value) {
		Intent intent = new Intent(action).putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address).putExtra(extra, value);
		LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
		idle(0);
	}

	/** The class of the next screen the activity opened, or the action of one outside the app. */
	private String nextActivity() {
		// Takes the intent off Robolectric's list, so each call reads the next one; throws if no
		// screen was started since the last call.
		Intent next = shadowOf(activity).getNextStartedActivity();
		// An implicit intent, such as the system settings one, has no component, so its action is
		// returned instead.
		return next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	private void fling(float fromX, float toX) {
		// Down, a move to the midpoint, then up, 10 ms apart at y 300. fling(100, 400) travels 300
		// px to the right in 20 ms, and fling(400, 100) the same distance to the left.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
		idle(0);
	}

	@Test
	public void openingStartsAndBindsTheServiceAndFollowsTheTrackerToConnected() {
		// Built without open() so the start requests can be inspected before any of them reach the
		// service.
		activity = Robolectric.buildActivity(ProximityActivity.class, trackerIntent()).setup().get();
		idle(0);
		Intent first = shadowOf(app()).getNextStartedService();
		Intent bound = shadowOf(app()).getNextStartedService(); // Robolectric lists the bind too
		Intent second = shadowOf(app()).getNextStartedService();
		// The bind is the first start's own Intent object, which is what lets deliverStarts skip
		// it.
		assertSame(first, bound);
		assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
		assertEquals(0, first.getIntExtra("buttonType", -1));
		assertEquals(ADDRESS, first.getStringExtra("bluetoothInfo"));
		// A second start follows with button type 27; until either start reaches the service, the
		// screen shows disconnected.
		assertEquals(27, second.getIntExtra("buttonType", -1));
		assertEquals(string(R.string.prox_disconnectstate), text(R.id.prox_connectiondescript_textview));

		// Delivered by hand in the order they were made. The screen shows connecting with a
		// progress bar while discovery is pending, and answer completes it.
		service.onStartCommand(first, 0, 1);
		service.onStartCommand(second, 0, 1);
		idle(0);
		assertEquals(string(R.string.prox_connectingstate), text(R.id.prox_connectiondescript_textview));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		answer(service, ADDRESS, true);
		assertEquals(string(R.string.prox_connectstate), text(R.id.prox_connectiondescript_textview));
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void bindingToAServiceThatHoldsTheConnectedTrackerShowsItConnected() {
		// Connected and given a battery reading before the screen exists, so what it shows must
		// come from the service's state at bind time, not from a broadcast it heard.
		BluetoothGatt gatt = connect(service, ADDRESS);
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x30);
		open();
		assertEquals(string(R.string.prox_connectstate), text(R.id.prox_connectiondescript_textview));
		assertEquals("85", text(R.id.prox_battarydescript_textview));
	}

	@Test
	public void stateBroadcastsForThisTrackerChangeTheScreenAndOthersDoNot() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		open();
		// The shadow's RSSI of -70 is shown without its sign.
		shadowOf(gatt).setRssi(-70);
		service.readRSSI();
		idle(0);
		assertEquals("70", text(R.id.prox_rssivalue_textview));

		// A broadcast about ADDRESS2 leaves the screen untouched, because it follows only its own
		// tracker.
		broadcast(BleProfileService.BROADCAST_CONNECTION_STATE, ADDRESS2, BleProfileService.EXTRA_CONNECTION_STATE, 1);
		assertEquals("70", text(R.id.prox_rssivalue_textview));

		drop(gatt, 0); // link loss: reconnecting
		assertEquals(string(R.string.prox_connectingstate), text(R.id.prox_connectiondescript_textview));
		// The drop also puts the RSSI text back to its placeholder.
		assertEquals(string(R.string.prox_rssivalue_txt), text(R.id.prox_rssivalue_textview));

		// The broadcasts below are sent directly, without the service, to check one reaction at a
		// time. State 0 hides the progress bar and a bond shows connected. Error 133 shows
		// disconnected and clears the battery. State 2 shows the progress bar, and state 1 shows
		// disconnected.
		broadcast(BleProfileService.BROADCAST_CONNECTION_STATE, ADDRESS, BleProfileService.EXTRA_CONNECTION_STATE, 0);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		broadcast(BleProfileService.BROADCAST_BOND_STATE, ADDRESS, BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
		assertEquals(string(R.string.prox_connectstate), text(R.id.prox_connectiondescript_textview));
		broadcast(BleProfileService.BROADCAST_ERROR, ADDRESS, BleProfileService.EXTRA_ERROR_CODE, 133);
		assertEquals(string(R.string.prox_disconnectstate), text(R.id.prox_connectiondescript_textview));
		assertEquals(string(R.string.prox_battarydescript_txt), text(R.id.prox_battarydescript_textview));
		broadcast(BleProfileService.BROADCAST_CONNECTION_STATE, ADDRESS, BleProfileService.EXTRA_CONNECTION_STATE, 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		broadcast(BleProfileService.BROADCAST_CONNECTION_STATE, ADDRESS, BleProfileService.EXTRA_CONNECTION_STATE, 1);
		assertEquals(string(R.string.prox_disconnectstate), text(R.id.prox_connectiondescript_textview));
	}

	@Test
	public void bondedBroadcastBeforeTheBindCompletesShowsTheTrackerConnected() {
		// create() only, so the bind has not run when the broadcast arrives.
		activity = Robolectric.buildActivity(ProximityActivity.class, trackerIntent()).create().get();
		Intent bonded = new Intent(BleProfileService.BROADCAST_BOND_STATE).putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, ADDRESS)
				.putExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
		// sendBroadcastSync delivers at once on this thread with no idle, so the screen handles
		// the bond before it has a service.
		LocalBroadcastManager.getInstance(app()).sendBroadcastSync(bonded);
		assertEquals(string(R.string.prox_connectstate), text(R.id.prox_connectiondescript_textview));
		idle(0); // the bind completes
	}

	@Test
	public void unsupportedTrackerShowsAToast() {
		open();
		// open() already started a connection for ADDRESS, so the gatt exists. Answering without
		// the Product Type service brings the not-supported toast.
		answer(service, ADDRESS, false);
		assertEquals(string(R.string.not_supported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signalOfFortyAndAboveIsNearAndBelowIsFar() {
		open();
		// 40 is the boundary: 40 reads near and 39 reads far, and the raw value is shown either
		// way.
		broadcast(BleProfileService.BROADCAST_RSSI_VALUE, ADDRESS, BleProfileService.EXTRA_RSSI_VALUE, 40);
		assertEquals(string(R.string.near), text(R.id.prox_distancedescript_textview));
		broadcast(BleProfileService.BROADCAST_RSSI_VALUE, ADDRESS, BleProfileService.EXTRA_RSSI_VALUE, 39);
		assertEquals(string(R.string.far), text(R.id.prox_distancedescript_textview));
		assertEquals("39", text(R.id.prox_rssivalue_textview));
	}

	@Test
	public void lowBatteryTurnsRedAndRingsTheNoticeOncePerScreen() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		open();
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0xCF); // 15: normal
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.prox_battarydescript_textview)).getCurrentTextColor());
		// Counted before the low reading, so exactly one new player means the notice sounded once.
		int sounds = players.size();
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0xCE); // 14: low
		assertEquals("14", text(R.id.prox_battarydescript_textview));
		assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.prox_battarydescript_textview)).getCurrentTextColor());
		assertEquals(string(R.string.less_battery_notice), ShadowToast.getTextOfLatestToast());
		assertEquals(sounds + 1, players.size());
		int toasts = ShadowToast.shownToastCount();
		// A further low reading raises no new toast and no new sound while this screen stays open.
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0xCA);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(sounds + 1, players.size());
	}

	@Test
	public void connectedTimeIsShownAsHoursMinutesSeconds() {
		connect(service, ADDRESS);
		open();
		// Reading RSSI right after connecting refreshes the elapsed time, which is at most a few
		// seconds here.
		service.readRSSI();
		idle(0);
		assertTrue(text(R.id.prox_timedescript_txt).matches("0:00:0[0-9]"));
		// 3725 s is 3600 s (1 hour) plus 120 s (2 minutes) plus 5 s, shown as 1:02:05 with minutes
		// and seconds padded to two digits.
		activity.onConnectTimeReceive(3725);
		idle(0);
		assertEquals("1:02:05", text(R.id.prox_timedescript_txt));
	}

	@Test
	public void connectAndFindButtonsSendTheirRequestsAndFindBlinks() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		open();
		click(R.id.prox_find_button);
		// peek leaves the intent on the list, so deliverStarts still hands it to the service.
		assertEquals(4, shadowOf(app()).peekNextStartedService().getIntExtra("buttonType", -1));
		deliverStarts(service);
		// Once the service has the find request, it writes 0x81 to the tracker and the button
		// blinks; a second press stops the blinking.
		assertEquals(0x81, written(gatt));
		assertNotNull(activity.findViewById(R.id.prox_find_button).getAnimation());
		click(R.id.prox_find_button);
		deliverStarts(service);
		assertNull(activity.findViewById(R.id.prox_find_button).getAnimation());

		click(R.id.prox_connection_button);
		// The connection button sends type 100, and after delivery the screen shows the tracker
		// disconnected.
		assertEquals(100, shadowOf(app()).peekNextStartedService().getIntExtra("buttonType", -1));
		deliverStarts(service);
		assertEquals(string(R.string.prox_disconnectstate), text(R.id.prox_connectiondescript_textview));
	}

	@Test
	public void buttonsOpenTheirScreens() {
		open();
		click(R.id.prox_settings_button);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// The settings screen learns which tracker through the same BLEDEVICE extra.
		assertEquals(ProxSettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(ADDRESS, settings.getStringExtra("BLEDEVICE"));
		click(R.id.prox_camera_button);
		assertEquals(Camera.class.getName(), nextActivity());
		click(R.id.prox_backdevicelist_button);
		assertEquals(FeaturesActivity.class.getName(), nextActivity());
		// A rightward fling leads back to the device list, like the back button.
		fling(100, 400);
		assertEquals(FeaturesActivity.class.getName(), nextActivity());
	}

	@Test
	public void baiduPathOpensTheLostMapAndWarnsWithoutNetwork() {
		open();
		// SelectMap is 0 after reset, so this takes the Baidu path: with no network the map still
		// opens, and a toast warns.
		offline(activity);
		click(R.id.prox_location_button);
		assertEquals(baiduLostMap.class.getName(), nextActivity());
		assertEquals(string(R.string.no_net_connected), ShadowToast.getTextOfLatestToast());
		// A leftward fling opens the same map as the location button.
		fling(400, 100);
		assertEquals(baiduLostMap.class.getName(), nextActivity());
	}

	@Test
	public void googlePathNeedsGps() {
		// Chooses the Google path; reset() sets it back to 0 after the test.
		Constant.SelectMap = 1;
		// With GPS off, the button shows the toast and opens the security settings instead of the
		// map; the assertNull shows nothing else was started.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open();
		click(R.id.prox_location_button);
		assertEquals(string(R.string.pleasopengps), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With GPS on, the same button opens the Google map.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(R.id.prox_location_button);
		assertEquals(googleLostMap.class.getName(), nextActivity());
		fling(400, 100);
		assertEquals(googleLostMap.class.getName(), nextActivity());
	}
}
