/*
 * Drives BleProfileService through simulated trackers. Each test builds a connected or pending
 * tracker with the Tracker helpers and feeds it GATT callbacks, RSSI readings, notifications and
 * start codes. It then checks broadcasts, bytes written to the tracker, the alarm flag, sounds,
 * vibration and notifications. setUp builds a fresh phone and service before each test and
 * tearDown calls reset after it. Delays such as the reconnect, the bonding step, the watchdog and
 * the alarm's self-close are reached by idle with a millisecond count.
 */
package com.dorsavik.android.crosstracker.profile;

import static com.dorsavik.android.crosstracker.profile.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.dorsavik.android.crosstracker.database.BleSettingsRecordData;
import com.dorsavik.android.crosstracker.database.SettingsRecordDBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleProfileServiceTest {

	private BleProfileService service;

	@Before
	public void setUp() {
		phone();
		service = service();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	/**
	 * The phone-side alarm flag for ADDRESS; tests use it as the single sign of whether the phone
	 * is ringing.
	 */
	private boolean ringing() {
		return service.getAlarmManager(ADDRESS).getLocalAlarm();
	}

	/**
	 * Needs at least one player; on an empty list get(-1) throws IndexOutOfBoundsException.
	 */
	private MediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	private Vibrator vibrator() {
		return (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Opens, writes and closes its own manager; tests call it before connect so the connect reads
	 * the changed row.
	 */
	private void writeSettings(BleSettingsRecordData data) {
		SettingsRecordDBManager db = new SettingsRecordDBManager(app());
		db.writeSettingsData(data);
		db.closeDB();
	}

	private BleSettingsRecordData settings() {
		SettingsRecordDBManager db = new SettingsRecordDBManager(app());
		BleSettingsRecordData data = db.readSettingsData(ADDRESS);
		db.closeDB();
		return data;
	}

	@Test
	public void createConnectsBondsAndEnablesBatteryNotifications() {
		// Recording starts before connect so the first CONNECTING broadcast is caught; the bond
		// result is the last one recorded.
		List<Intent> states = record(BleProfileService.BROADCAST_CONNECTION_STATE, BleProfileService.BROADCAST_BOND_STATE);
		BluetoothGatt gatt = connect(service, ADDRESS);

		assertEquals(0, service.getBleDeviceIndex(ADDRESS));
		assertEquals(BleProfileService.STATE_CONNECTING, states.get(0).getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, -1));
		Intent bond = states.get(states.size() - 1);
		assertEquals(BluetoothDevice.BOND_BONDED, bond.getIntExtra(BleProfileService.EXTRA_BOND_STATE, -1));
		assertEquals(ADDRESS, bond.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
		assertEquals(BleProfileService.STATE_CONNECTED, service.getGattConnectState(ADDRESS));
		// After the connect the product-type characteristic holds the single byte 1, and the
		// battery level's config descriptor holds the enable-notification value.
		assertArrayEquals(new byte[] { 1 }, gatt.getService(PRODUCT_TYPE).getCharacteristic(PRODUCT_TYPE_VALUE).getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				gatt.getService(BATTERY).getCharacteristic(BATTERY_LEVEL).getDescriptor(CONFIG).getValue());
		// The connect notice: the notification sound once, a vibration and a light; not an alarm.
		assertEquals(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), shadowOf(lastPlayer()).getDataSource());
		// Player 0 is the notice, played once and not looping; a loss alarm, in contrast, loops.
		assertFalse(players.get(0).isLooping());
		assertTrue(players.get(0).isPlaying());
		assertTrue(shadowOf(vibrator()).isVibrating());
		assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertFalse(ringing());
	}

	@Test
	public void connectNoticeFollowsTheTrackersSettings() {
		BleSettingsRecordData data = settings();
		data.setMobileConNotification(false);
		data.setMobileVibrator(false);
		writeSettings(data);
		connect(service, ADDRESS);
		// No player at all was made, so the notice is silent, not just quiet.
		assertTrue(players.isEmpty());
		assertFalse(shadowOf(vibrator()).isVibrating());
		// Saving the defaults on connect left the stored settings alone.
		assertFalse(settings().getMobileConNotification());
	}

	@Test
	public void trackerWithoutProductTypeIsNotSupportedAndDropped() {
		List<Intent> discovered = record(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
		// Code 2 starts a connection; answering without the product-type service gives one
		// discovered broadcast, marked not primary, and a closed GATT.
		start(service, ADDRESS, 2);
		BluetoothGatt gatt = answer(service, ADDRESS, false);
		assertEquals(1, discovered.size());
		assertFalse(discovered.get(0).getBooleanExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, true));
		assertTrue(shadowOf(gatt).isClosed());
		assertNotEquals(BleProfileService.STATE_CONNECTED, service.getGattConnectState(ADDRESS));
	}

	@Test
	public void addTakesTheFirstFreeSlotWithoutConnectingAndDeleteFreesIt() {
		// Code 102 places a tracker without connecting: the two take slots 0 and 1, and slot 0 has
		// no GATT manager.
		start(service, ADDRESS, 102);
		start(service, ADDRESS2, 102);
		assertEquals(0, service.getBleDeviceIndex(ADDRESS));
		assertEquals(1, service.getBleDeviceIndex(ADDRESS2));
		assertNull(service.getBleGattManager(0));
		service.deleteDevice(ADDRESS);
		// After deletion the index lookup returns LINK_DEVICES_MAX_NUMBER, the not-found value,
		// and the next tracker reuses slot 0 rather than taking slot 2.
		assertEquals(BleProfileService.LINK_DEVICES_MAX_NUMBER, service.getBleDeviceIndex(ADDRESS));
		connect(service, "00:11:22:33:44:77");
		assertEquals(0, service.getBleDeviceIndex("00:11:22:33:44:77"));
	}

	@Test
	public void deletingTheSelectedTrackerWhileItsReconnectIsPendingEndsQuietly() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		drop(gatt, 0);
		// Counts GATT objects before the delete; the final check needs the count unchanged, so
		// nothing reconnected the deleted tracker.
		int gatts = shadowOf(gatt.getDevice()).getBluetoothGatts().size();
		service.deleteDevice(ADDRESS);
		// The drop callback of the delete comes after the slot was freed.
		drop(gatt, 0);
		// 600 ms passes the 500 ms reconnect delay, and the camera broadcast after it must not
		// wake the freed slot either.
		idle(600);
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("BRAODCAST_CAMERA").putExtra("com.dorsavik.android.crosstracker.Camera", true));
		idle(0);
		assertEquals(BleProfileService.LINK_DEVICES_MAX_NUMBER, service.getBleDeviceIndex(ADDRESS));
		assertEquals(gatts, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
	}

	@Test
	public void deletingALostTrackerEndsItsReconnectWatchdog() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		drop(gatt, 0);
		idle(500); // the reconnect: its 30 s watchdog is now pending
		service.deleteDevice(ADDRESS);
		start(service, ADDRESS2, 102); // the freed slot holds a tracker that is not to connect
		// 31 s passes the 30 s watchdog; a null GATT for the second tracker shows the watchdog did
		// not act on the reused slot.
		idle(31 * 1000);
		assertNull(gatt(service, ADDRESS2));
	}

	@Test
	public void readRssiScoresAndBroadcastsTheSelectedTracker() {
		List<Intent> values = record(BleProfileService.BROADCAST_RSSI_VALUE);
		BluetoothGatt gatt = connect(service, ADDRESS);
		shadowOf(gatt).setRssi(-70);
		service.readRSSI();
		idle(0);
		// A -70 reading is broadcast as 70.
		assertEquals(70, values.get(values.size() - 1).getIntExtra(BleProfileService.EXTRA_RSSI_VALUE, -1));
	}

	@Test
	public void threeOutOfRangeReadingsRingPhoneAndTrackerAndAStrongOneClearsBoth() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		shadowOf(gatt).setRssi(-82); // scores 46: zone 1, above lost level 0
		service.readRSSI();
		// Two out-of-range readings are not enough; the third starts a looping alarm and writes
		// 0x81 to the tracker.
		service.readRSSI();
		idle(0);
		assertFalse(ringing());
		service.readRSSI();
		idle(0);
		assertTrue(ringing());
		assertTrue(lastPlayer().isLooping());
		assertEquals(0x81, written(gatt));
		int sounds = players.size();
		// A fourth reading while ringing must not create another player.
		service.readRSSI();
		idle(0);
		assertEquals("one alarm per excursion", sounds, players.size());

		shadowOf(gatt).setRssi(-50);
		// Three strong readings at -50 end the alarm and write 0x80, the same count it took to
		// start it.
		for (int i = 0; i < 3; i++) {
			service.readRSSI();
		}
		idle(0);
		assertFalse(ringing());
		assertEquals(0x80, written(gatt));
	}

	@Test
	public void lostLevelOffTurnsTheZoneCheckOff() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		// Lost level 4 turns the zone check off, so even four readings at -82 never ring.
		service.upDateZoonLevel(ADDRESS, 4);
		shadowOf(gatt).setRssi(-82);
		for (int i = 0; i < 4; i++) {
			service.readRSSI();
		}
		idle(0);
		assertFalse(ringing());
	}

	@Test
	public void reconnectedTrackersFirstReadingIsTakenAsItIs() {
		List<Intent> values = record(BleProfileService.BROADCAST_RSSI_VALUE);
		BluetoothGatt gatt = connect(service, ADDRESS);
		shadowOf(gatt).setRssi(-82);
		service.readRSSI();
		// Code 100 twice: the first disconnects quietly, the second starts a new connection that
		// answer completes.
		start(service, ADDRESS, 100); // power off, quietly
		assertEquals(BleProfileService.STATE_DISCONNECTED, service.getGattConnectState(ADDRESS));
		start(service, ADDRESS, 100); // power on
		gatt = answer(service, ADDRESS, true);
		shadowOf(gatt).setRssi(-50);
		service.readRSSI();
		idle(0);
		// The test expects 99 for this -50 reading; the -82 reading from before the power cycle
		// must not weigh on it.
		assertEquals(99, values.get(values.size() - 1).getIntExtra(BleProfileService.EXTRA_RSSI_VALUE, -1));
	}

	@Test
	public void batteryNotificationsInEachEncodingGiveTheLevel() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		List<Intent> levels = record(BleProfileService.BROADCAST_BATTERY_LEVEL);
		// Each pair is a notified value and the percent the service must then report; every
		// accepted value adds one level broadcast.
		int[][] cases = { { 0x10, 0x35 }, { 0xD0, 0x10 }, { 0x30, 0x55 } };
		for (int[] c : cases) {
			notifyValue(gatt, BATTERY, BATTERY_LEVEL, c[0]);
			assertEquals("value " + c[0], c[1], service.getBattaryPercent(ADDRESS));
		}
		assertEquals(3, levels.size());
		// 0xFF is ignored: the percent stays 0x55 and no fourth broadcast is sent.
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0xFF);
		assertEquals(0x55, service.getBattaryPercent(ADDRESS));
		assertEquals(3, levels.size());
	}

	@Test
	public void buttonPressRingsThePhoneAndASecondPressSilencesIt() {
		BleSettingsRecordData data = settings();
		// Alarm source 1 selects the ringtone as the alarm sound, checked below against the
		// player's data source.
		data.setMobileAlarmSrc(1);
		writeSettings(data);
		BluetoothGatt gatt = connect(service, ADDRESS);
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		assertTrue(ringing());
		assertTrue(service.getFindLogoState(ADDRESS));
		assertEquals(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), shadowOf(lastPlayer()).getDataSource());
		assertTrue(lastPlayer().isPlaying());
		// The second 0x80 ends the alarm: the player is released (END state), vibration stops and
		// every notification is cleared, the connect notice included.
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		assertFalse(ringing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void inCameraModeAButtonPressIsACaptureUntilTheScreenLeaves() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		// Turns camera mode on with the local broadcast action and boolean extra the service
		// listens for.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("BRAODCAST_CAMERA").putExtra("com.dorsavik.android.crosstracker.Camera", true));
		idle(0);
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		assertFalse(ringing());
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals(BleProfileService.BROADCAST_RTRIVR_CAMERA_CAPTURE, sent.get(sent.size() - 1).getAction());
		// Code 27 ends camera mode, so the next 0x80 rings again.
		start(service, ADDRESS, 27);
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		assertTrue(ringing());
	}

	@Test
	public void findTogglesTheTrackerAlarmAndTrackerCanClearIt() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		// Each find with code 4 toggles: first 0x81 and find on, then 0x80 and find off.
		start(service, ADDRESS, 4);
		assertEquals(0x81, written(gatt));
		assertTrue(service.getFindLogoState(ADDRESS));
		start(service, ADDRESS, 4);
		assertEquals(0x80, written(gatt));
		assertFalse(service.getFindLogoState(ADDRESS));
		start(service, ADDRESS, 4);
		// After a third find, a 0x40 notification from the tracker clears the find state without
		// another command.
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x40);
		assertFalse(service.getFindLogoState(ADDRESS));
	}

	@Test
	public void findSilencesARingingPhoneInsteadOfRingingTheTracker() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		// The same array instance afterwards means no write reached the tracker; only the phone
		// alarm stopped.
		byte[] before = shadowOf(gatt).getLatestWrittenBytes();
		start(service, ADDRESS, 4);
		assertFalse(ringing());
		assertSame(before, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void settingsNotificationIsStoredAndBroadcast() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		List<Intent> sent = record(BleProfileService.BROADCAST_RTRIVRSETTINGS_STATE);
		// The raw byte is kept as the settings value, and its broadcast names the tracker.
		notifyValue(gatt, SETTINGS, SETTINGS_VALUE, 0x21);
		assertEquals(0x21, service.getRtrivrSettingsValue(ADDRESS));
		assertEquals(ADDRESS, sent.get(0).getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void binderWritesTheTrackersAlertSettings() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		assertTrue(service.setRtrivrConNotification(ADDRESS, true));
		// Each setter writes one byte per call: 0x21 or 0x20 for the connect notice, 0x11 or 0x10
		// for reconnect, and 0x80 or 0x00 for the disconnect notice.
		assertEquals(0x21, written(gatt));
		service.setRtrivrConNotification(ADDRESS, false);
		assertEquals(0x20, written(gatt));
		service.setRtrivrReconnect(ADDRESS, true);
		assertEquals(0x11, written(gatt));
		service.setRtrivrReconnect(ADDRESS, false);
		assertEquals(0x10, written(gatt));
		service.setRtrivrDisconNotification(ADDRESS, true);
		assertEquals(0x80, written(gatt));
		service.setRtrivrDisconNotification(ADDRESS, false);
		assertEquals(0x00, written(gatt));
	}

	@Test
	public void linkLossRingsAndReconnects() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		List<Intent> states = record(BleProfileService.BROADCAST_CONNECTION_STATE);
		// A status-0 drop with no prior stop command counts as a loss: looping sound, vibration
		// repeating from index 0, and a CONNECTING broadcast for the retry.
		drop(gatt, 0);
		assertTrue(ringing());
		assertTrue(lastPlayer().isLooping());
		assertEquals(0, shadowOf(vibrator()).getRepeat());
		assertEquals(BleProfileService.STATE_CONNECTING, states.get(states.size() - 1).getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, -1));
		// After 500 ms a fresh GATT exists, so the reconnect opened a new one rather than reusing
		// the old.
		idle(500);
		BluetoothGatt again = gatt(service, ADDRESS);
		assertNotSame(gatt, again);
		assertNotNull(again);
	}

	@Test
	public void lossAlarmWithSoundOffStillVibratesAndWithoutReconnectTheSlotEnds() {
		BleSettingsRecordData data = settings();
		data.setMobileDisconNofitifcation(false);
		data.setMobileReconnect(false);
		writeSettings(data);
		BluetoothGatt gatt = connect(service, ADDRESS);
		int sounds = players.size();
		drop(gatt, 0);
		assertTrue(ringing());
		// No new player was made, yet the loss still vibrates; with reconnect off no GATT is
		// opened and the state ends DISCONNECTED.
		assertEquals(sounds, players.size());
		assertTrue(shadowOf(vibrator()).isVibrating());
		idle(500);
		assertEquals(BleProfileService.STATE_DISCONNECTED, service.getGattConnectState(ADDRESS));
		assertNull(gatt(service, ADDRESS));
	}

	@Test
	public void userDropEndsQuietly() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		// Code 100 before the drop makes it quiet: no alarm and no reconnect follow.
		start(service, ADDRESS, 100);
		drop(gatt, 0);
		idle(500);
		assertFalse(ringing());
		assertEquals(BleProfileService.STATE_DISCONNECTED, service.getGattConnectState(ADDRESS));
		assertNull(gatt(service, ADDRESS));
	}

	@Test
	public void turningOffBeforeTheBondingStepDropsThatStep() {
		start(service, ADDRESS, 0);
		BluetoothGatt gatt = gatt(service, ADDRESS);
		offer(gatt, LINK_LOSS, ALERT_LEVEL, false);
		offer(gatt, PRODUCT_TYPE, PRODUCT_TYPE_VALUE, false);
		idle(200); // discovered; the bonding step is due 300 ms later
		// Code 100 at 200 ms comes before the bonding step due at 500 ms, and the state must stay
		// DISCONNECTED after it.
		start(service, ADDRESS, 100);
		idle(300);
		assertEquals(BleProfileService.STATE_DISCONNECTED, service.getGattConnectState(ADDRESS));
	}

	@Test
	public void gattErrorIsBroadcastAndReconnects() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		List<Intent> errors = record(BleProfileService.BROADCAST_ERROR);
		drop(gatt, 133);
		// Status 133 reaches listeners as the error code, and the link is still retried with a new
		// GATT.
		assertEquals(133, errors.get(0).getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0));
		idle(500);
		assertNotNull(gatt(service, ADDRESS));
		assertNotSame(gatt, gatt(service, ADDRESS));
	}

	@Test
	public void failedReconnectsAfterALossDoNotRingAgain() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		// The tracker stays out of range: a new connection attempt gets no answer.
		shadowOf(gatt.getDevice()).setGattConnectionInterceptor(attempt -> shadowOf(attempt).setGattCallback(null));
		List<Intent> find = record(BleProfileService.BROADCAST_FINDBUTTON_STATE);
		// The first loss rings; the failed attempt's 133 is fed through the original callback, and
		// no further find broadcast may follow.
		drop(gatt, 133);
		assertTrue(ringing());
		int rings = find.size();
		assertTrue(rings > 0);
		idle(500);
		BluetoothGatt attempt = gatt(service, ADDRESS);
		callback.onConnectionStateChange(attempt, 133, BluetoothProfile.STATE_DISCONNECTED);
		idle(500);
		assertEquals(rings, find.size());
		// The failed attempt still leads to another, newer GATT, so retries go on silently.
		assertNotSame(attempt, gatt(service, ADDRESS));
		assertNotNull(gatt(service, ADDRESS));
	}

	@Test
	public void destroyEndsPendingReconnects() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		drop(gatt, 0);
		List<BluetoothGatt> gatts = shadowOf(gatt.getDevice()).getBluetoothGatts();
		int before = gatts.size();
		// After destroy, 31 s passes both the reconnect delay and the 30 s watchdog without any
		// new GATT.
		destroy();
		idle(31 * 1000);
		assertEquals(before, gatts.size());
	}

	@Test
	public void bluetoothOffDisconnectsEverySlotQuietly() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		BluetoothGatt gatt2 = connect(service, ADDRESS2);
		// Adapter-off goes through the application's broadcast, not the local one; drops after it
		// end each slot quietly with no reconnect.
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		idle(0);
		drop(gatt, 0);
		drop(gatt2, 0);
		idle(500);
		assertEquals(BleProfileService.STATE_DISCONNECTED, service.getGattConnectState(ADDRESS));
		assertEquals(BleProfileService.STATE_DISCONNECTED, service.getGattConnectState(ADDRESS2));
		assertFalse(ringing());
		assertNull(gatt(service, ADDRESS2));
	}

	@Test
	public void incomingCallSilencesEveryAlarm() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		assertTrue(ringing());
		// A ringing call state clears the active alarm, and a press during the call starts none.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(0);
		assertFalse(ringing());
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		assertFalse("no alarm starts during a call", ringing());
	}

	@Test
	public void alarmWithTheThreeMinuteSettingClosesItself() {
		BluetoothGatt gatt = connect(service, ADDRESS);
		notifyValue(gatt, BATTERY, BATTERY_LEVEL, 0x80);
		List<Intent> find = record(BleProfileService.BROADCAST_FINDBUTTON_STATE);
		// One second short of three minutes the alarm still rings; the next second closes it and
		// sends a find-button broadcast.
		idle(3 * 60 * 1000 - 1000);
		assertTrue(ringing());
		idle(1000);
		assertFalse(ringing());
		assertFalse(find.isEmpty());
	}
}
