/*
 * Builds the world the service tests run in, on Robolectric's shadows. phone() readies Bluetooth
 * LE, sound and networking; service() creates the BleProfileService and registers its binder, so
 * an activity's bind reaches that same instance; reset() tears it all down after each test.
 * Between those calls a test plays the host with start and deliverStarts and plays the tracker
 * with answer, offer, notifyValue and drop. It reads results with written, record and players.
 * Each helper that sets work going ends by idling the main looper, so posted work has run before
 * the test asserts.
 */
package com.dorsavik.android.crosstracker.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The phone's and the tracker's part in the tests: Robolectric's shadows set up as a phone with
 * Bluetooth LE, the service created and bound as the host does it, and a tracker's GATT services
 * answering the service's discovery.
 */
public class Tracker {
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String ADDRESS2 = "00:11:22:33:44:66";

	/**
	 * The services and characteristics offer() puts on the fake tracker and notifyValue addresses,
	 * each built by uuid() from its 16-bit number.
	 */
	public static final UUID IMMEDIATE_ALERT = uuid(0x1802);
	public static final UUID LINK_LOSS = uuid(0x1803);
	public static final UUID ALERT_LEVEL = uuid(0x2A06);
	public static final UUID BATTERY = uuid(0x180F);
	public static final UUID BATTERY_LEVEL = uuid(0x2A19);
	public static final UUID CONFIG = uuid(0x2902);
	public static final UUID SETTINGS = uuid(0xF002);
	public static final UUID SETTINGS_VALUE = uuid(0xF802);
	public static final UUID PRODUCT_TYPE = uuid(0xF003);
	public static final UUID PRODUCT_TYPE_VALUE = uuid(0xF803);

	/** Every MediaPlayer the app made, oldest first. */
	public static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/**
	 * Controller of the service that service() created, kept so reset() can destroy it; null while
	 * no service is live.
	 */
	private static ServiceController<BleProfileService> sService;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A phone with Bluetooth LE on, sounds that play, and no network unless a test gives one. */
	public static void phone() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Every media source reports a length of 10 minutes (600000 ms) and no preparation delay,
		// so the app's players prepare and play with no real file behind them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10 * 60 * 1000, 0));
		// Cleared before the listener is set, so each test's list starts empty.
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * Ends a test: the support library keeps one LocalBroadcastManager for the process, which
	 * Robolectric keeps between tests, so its receivers of the last test go with it.
	 */
	public static void reset() throws Exception {
		// Tests that never called service() can still reset.
		if (sService != null) {
			destroy();
		}
		// Clearing the private static singleton by reflection makes the next getInstance build a
		// fresh manager, so no test sees receivers registered by an earlier one.
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// A test may switch the map choice to 1; putting it back to 0 keeps the next test on the
		// default path.
		com.dorsavik.android.crosstracker.utility.Constant.SelectMap = 0;
	}

	/** The host destroys the service. */
	public static void destroy() {
		// Needs a live service: a second call without service() in between finds sService null and
		// throws. Nulling it afterwards is what keeps reset() from destroying twice.
		sService.destroy();
		sService = null;
	}

	/** Creates the service and hands its binder to binds, as the host does. */
	public static BleProfileService service() {
		sService = Robolectric.buildService(BleProfileService.class).create();
		BleProfileService service = sService.get();
		// The service starts offline, so network-dependent behaviour shows only after a test calls
		// online().
		offline(service);
		// Registers the binder under the service's component, so an activity's bind is handed this
		// instance instead of a new one; onBind is given a null intent.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BleProfileService.class), service.onBind(null));
		return service;
	}

	public static void start(BleProfileService service, String address, int buttonType) {
		// Carries the two extras the app's start requests carry, the tracker's address and a
		// button type, with flags 0 and start id 1.
		service.onStartCommand(new Intent().putExtra("bluetoothInfo", address).putExtra("buttonType", buttonType), 0, 1);
		idle(0);
	}

	/**
	 * The host's part: hands every start request the app made to the service. Robolectric also
	 * lists a bind as a start of the same intent; a bind starts nothing, so that one is skipped.
	 */
	public static void deliverStarts(BleProfileService service) {
		Intent intent;
		Intent last = null;
		// getNextStartedService removes each intent it returns. The comparison is by identity: for
		// a list of start A, the bind of A, then start B, A and B are each delivered once. Two
		// genuine starts of the same Intent object in a row would also collapse into one.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent != last) {
				service.onStartCommand(intent, 0, 1);
			}
			last = intent;
		}
		// One idle after all are delivered, so the work the service posted runs before the test
		// checks.
		idle(0);
	}

	/** No network for this context: none active and none connected. */
	public static void offline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network the shadow knows is marked disconnected, as well as the active one being
		// cleared, so code that scans all networks finds none connected either.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** A connected Wi-Fi network for this context. */
	public static void online(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi, subtype 0, available, and connected in both the detailed and the coarse state.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static BluetoothGatt gatt(BleProfileService service, String address) {
		// Looks up the service's slot for the address and then the BluetoothGatt held there; the
		// address must have been started first.
		return service.getBleGattManager(service.getBleDeviceIndex(address));
	}

	/** Create request for the tracker, then its answers to discovery and bonding. */
	public static BluetoothGatt connect(BleProfileService service, String address) {
		// Button type 0 matches the first start request ProximityActivity sends for its tracker.
		start(service, address, 0);
		return answer(service, address, true);
	}

	/** The tracker answers the pending discovery, supported or lacking Product Type. */
	public static BluetoothGatt answer(BleProfileService service, String address, boolean supported) {
		BluetoothGatt gatt = gatt(service, address);
		// Only the services offered here are found on discovery. Battery and Settings notify, and
		// the two alert services only take writes. Product Type is left out when supported is
		// false.
		offer(gatt, LINK_LOSS, ALERT_LEVEL, false);
		offer(gatt, IMMEDIATE_ALERT, ALERT_LEVEL, false);
		offer(gatt, BATTERY, BATTERY_LEVEL, true);
		offer(gatt, SETTINGS, SETTINGS_VALUE, true);
		if (supported) {
			offer(gatt, PRODUCT_TYPE, PRODUCT_TYPE_VALUE, false);
		}
		// Two steps rather than one step of 500 ms: a task posted during the first 200 ms with a
		// delay of up to 300 ms falls due inside the second step.
		idle(200);
		idle(300);
		return gatt;
	}

	static void offer(BluetoothGatt gatt, UUID serviceUuid, UUID valueUuid, boolean notifies) {
		BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// Notifying characteristics can be read and notify; the others take writes with and
		// without response. Both kinds get read and write permission.
		BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(valueUuid,
				notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
						: BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if (notifies) {
			// Only notifying characteristics carry the writable CONFIG descriptor, the descriptor
			// a GATT client writes to turn notifications on.
			value.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(value);
		// The shadow returns the services added here when the app calls discoverServices, so
		// nothing is found for a tracker until offer has run.
		shadowOf(gatt).addDiscoverableService(service);
	}

	/** The tracker notifies one byte on the characteristic. */
	public static void notifyValue(BluetoothGatt gatt, UUID serviceUuid, UUID valueUuid, int value) {
		// Needs a finished discovery that offered this service, or getService returns null and
		// this line throws.
		BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(valueUuid);
		// FORMAT_UINT8 stores the low 8 bits at offset 0, so values belong in 0..255.
		characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		// Calls the app's registered callback directly, as the Bluetooth stack does when a
		// notification arrives.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		idle(0);
	}

	/** The link drops: status 0 for a clean drop, a GATT error code otherwise. */
	public static void drop(BluetoothGatt gatt, int status) {
		// The status goes through unchanged together with STATE_DISCONNECTED, so the app's
		// reaction to each status can be tested.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
		idle(0);
	}

	/** The last byte the app wrote to the tracker. */
	public static int written(BluetoothGatt gatt) {
		// Masking turns the signed byte back into 0..255, so a written 0x81, read as -127, comes
		// back as 129. This throws if nothing was written.
		return shadowOf(gatt).getLatestWrittenBytes()[0] & 0xFF;
	}

	public static void idle(long millis) {
		// Moves the main looper's clock forward by millis and runs whatever falls due; 0 runs only
		// what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Records the local broadcasts with these actions. */
	public static List<Intent> record(String... actions) {
		// The receiver goes on the current LocalBroadcastManager, which reset() discards, so it
		// lives for one test. sendBroadcast delivers through the main looper, so the list grows
		// only after an idle.
		final List<Intent> intents = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, filter);
		return intents;
	}

	/**
	 * Writes the number as eight hex digits into the Bluetooth base UUID, so 0x1802 becomes
	 * 00001802-0000-1000-8000-00805F9B34FB.
	 */
	private static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", shortUuid));
	}
}
