package com.dorsavik.android.crosstracker.profile;

import android.app.Instrumentation;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.dorsavik.android.crosstracker.database.BleSettingsRecordData;
import com.dorsavik.android.crosstracker.database.ConnectedRecordDBManager;
import com.dorsavik.android.crosstracker.database.LostRecordDBManager;
import com.dorsavik.android.crosstracker.database.LostRecordData;
import com.dorsavik.android.crosstracker.database.SettingsRecordDBManager;
import com.dorsavik.android.crosstracker.proximity.LocalAlarmManager;
import com.dorsavik.android.crosstracker.utility.Constant;
import com.dorsavik.android.crosstracker.utility.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleProfileService extends Service {

	private static final String TAG = "BleProfileService";

	/****AlertLevel****/
	// 消除报警
	private static final int CONNOTICIFICATION_OFF = 0x20;
	// 开启it、断开无声报警
	private static final int CONNOTICIFICATION_ON = 0x21;

	private static final int DISCONNOTICIFICATION_OFF = 0x00;
	private static final int DISCONNOTICIFICATION_ON = 0x80;
	/****** Immediate Alert Service ******/
	public final static UUID IMMEIDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public final static UUID LINKLOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	private final static UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

	/****** Battery Service ******/
	private final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	private final static UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	private final static UUID BATTERY_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/****** Rtrivr Settings Service ******/
	private final static UUID RTRIVR_SETTINGS_SERVICE_UUID = UUID.fromString("0000F002-0000-1000-8000-00805f9b34fb");
	private final static UUID RTRIVR_SETTINGS_CHARACTERISTIC_UUID = UUID.fromString("0000F802-0000-1000-8000-00805f9b34fb");
	private final static UUID RTRIVR_SETTINGS_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/****** Rtrivr Product Type Service ******/
	private final static UUID PRODUCT_TYPE_SERVICE_UUID = UUID.fromString("0000F003-0000-1000-8000-00805f9b34fb");
	private final static UUID PRODUCT_TYPE_CHARACTERISTIC_UUID = UUID.fromString("0000F803-0000-1000-8000-00805f9b34fb");

	/** Indexes of the devices that can be connected simultaneously. */
	public static final int LINK_DEVICE_NUM1 = 0;
	public static final int LINK_DEVICE_NUM2 = 1;
	public static final int LINK_DEVICE_NUM3 = 2;
	public static final int LINK_DEVICE_NUM4 = 3;
	public static final int LINK_DEVICE_NUM5 = 4;

	/** The maximum number of devices that can be connected simultaneously. */
	public static final int LINK_DEVICES_MAX_NUMBER = 5;

	public static final int BLE_NOTICE_SUCCESS = 8;
	public static final int BLE_ALARM_SUCCESS = 16;
	public static final int BLE_GUARD_SUCCESS = 32;

	/**
	 * Static flags written from listener callbacks while lost-record threads poll
	 * isRequestSingleUpdate. The Baidu and Google paths share the one flag.
	 */
	public static boolean isGoogleMapEnable;
	public static volatile boolean isRequestSingleUpdate;

	/** Action send when device bond state has changed. */
	public final static String BROADCAST_BOND_STATE = "com.dorsavik.android.crosstracker.proximity.BROADCAST_BOND_STATE";
	/** Bond state apply to received message or disconnected */
	public final static String EXTRA_BOND_STATE = "com.dorsavik.android.crosstracker.proximity.EXTRA_BOND_STATE";

	/** Action send when an error occurred. */
	public final static String BROADCAST_ERROR = "com.dorsavik.android.crosstracker.proximity.BROADCAST_ERROR";

	/** Key in your {@link Intent}, with the device Bluetooth address. */
	public final static String EXTRA_DEVICE_ADDRESS = "com.dorsavik.android.crosstracker.proximity.EXTRA_DEVICE_ADDRESS";

	/** Error message */
	public final static String EXTRA_ERROR_MESSAGE = "com.dorsavik.android.crosstracker.proximity.EXTRA_ERROR_MESSAGE";

	/** Error code */
	public final static String EXTRA_ERROR_CODE = "com.dorsavik.android.crosstracker.proximity.EXTRA_ERROR_CODE";

	/** Key in your {@link Intent}, with the device name. */
	public final static String EXTRA_DEVICE_NAME = "com.dorsavik.android.crosstracker.proximity.EXTRA_DEVICE_NAME";

	public final static String EXTRA_LOG_URI = "com.dorsavik.android.crosstracker.proximity.EXTRA_LOG_URI";

	/** Action send when connection state changed. */
	public final static String BROADCAST_CONNECTION_STATE = "com.dorsavik.android.crosstracker.proximity.BROADCAST_CONNECTION_STATE";
	/** Connection state apply to received message */
	public final static String EXTRA_CONNECTION_STATE = "com.dorsavik.android.crosstracker.proximity.EXTRA_CONNECTION_STATE";
	/** Action send when connection time. */
	public final static String BROADCAST_CONNECT_TIME = "com.dorsavik.android.crosstracker.proximity.BROADCAST_CONNECT_TIME";
	/** Key in your {@link Intent}, with the device connection time. */
	public final static String EXTRA_CONNECT_TIME = "com.dorsavik.android.crosstracker.proximity.EXTRA_CONNECT_TIME";

	/** Action send when disconnected (by user). */
	public final static String BROADCAST_DISCONNECT = "com.dorsavik.android.crosstracker.proximity.BROADCAST_DISCONNECT";
	/** Disconnection reason apply to received message */
	public final static String EXTRA_DISCONNECT = "com.dorsavik.android.crosstracker.proximity.EXTRA_DISCONNECT";

	/** Action send when the RTRIVR settings value changed. */
	public final static String BROADCAST_RTRIVRSETTINGS_STATE = "com.dorsavik.android.crosstracker.proximity.BROADCAST_RTRIVRSETTINGS_STATE";
	public final static String EXTRA_MOBILE_ENABLE = "com.dorsavik.android.crosstracker.proximity.EXTRA_EXTRA_MOBILE_ENABLE";

	/** Action send when the find state of a device changed. */
	public final static String BROADCAST_FINDBUTTON_STATE = "com.dorsavik.android.crosstracker.proximity.BROADCAST_FINBUTTON_STATE";
	/** Index of the device whose find state changed */
	public final static String EXTRA_FINDREMOTE_INDEX = "com.dorsavik.android.crosstracker.proximity.EXTRA_FINDREMOTE_STATE";

	/** Camera capture broadcast */
	public final static String BROADCAST_RTRIVR_CAMERA_CAPTURE = "com.android.eureka.photomsg";

	/** Action send when RSSI value received successfully. */
	public final static String BROADCAST_RSSI_VALUE = "com.dorsavik.android.crosstracker.proximity.BROADCAST_RSSI_VALUE";
	/** RSSI value */
	public final static String EXTRA_RSSI_VALUE = "com.dorsavik.android.crosstracker.proximity.EXTRA_RSSI_VALUE";
	/** Amount of services primary discovered **/
	public final static String EXTRA_SERVICE_PRIMARY = "com.dorsavik.android.crosstracker.proximity.EXTRA_SERVICE_PRIMARY";
	/** True if the device has the Core Bluetooth Appendix B Services **/
	public final static String EXTRA_SERVICE_SECONDARY = "com.dorsavik.android.crosstracker.proximity.EXTRA_SERVICE_SECONDARY";

	/** Action send when Battery Level value received successfully. */
	public final static String BROADCAST_BATTERY_LEVEL = "com.dorsavik.android.crosstracker.proximity.BROADCAST_BATTERY_LEVEL";
	/** Action send when services has been discovered successfully. */
	public final static String BROADCAST_SERVICES_DISCOVERED = "com.dorsavik.android.crosstracker.proximity.BROADCAST_SERVICES_DISCOVERED";

	/** Service in running state, but not bonded (connected) */
	public static final int STATE_CONNECTING = 2;
	/** Service in running state, has been bonded (connected) */
	public static final int STATE_CONNECTED = 3;
	/** Service in running state, but disconnecting */
	public static final int STATE_DISCONNECTING = 4;
	/** Link lost */
	public static final int STATE_LINK_LOSS = 0;
	/** Service in non-running state, not connected */
	public static final int STATE_DISCONNECTED = 1;

	/**
	 * Also the stopped value of each slot's battery counter, not only a connection state.
	 */
	public static final int STATE_REMOVE = -1;

	/**
	 * Ticks of the one-second RSSI timer before battery notifications are enabled again, so 60
	 * ticks is about a minute.
	 */
	public static final int READ_BATTERY_DELAY = 60;

	/**
	 * Disconnect types are set before a link drops. onErrorReconnect and onErrorLocalAlarm read
	 * them to choose between a quiet disconnect, a loss alarm and a reconnect.
	 */
	public static final int disconnectIdle = 0;
	public static final int userDisconnect = 1;
	public static final int deleteDisconnect = 2;
	public static final int lossDisconnect = 3;
	public static final int reConnectFail = 4;

	private static final int DISCON_RECONNECT = 0x11;
	private static final int DISCON_NORECONNECT = 0x10;

	private final static int OFF_RTRIVR = 0x00;
	private final static int FIND_RTRIVR = 0x01;

	private static final int EXTRA_ERROR_CODE_133 = 0x85;
	private static final int EXTRA_ERROR_CODE_257 = 0x101;

	private final static int READ_RSSI = 0x00;

	private static final int CONNECTED_BONDING = 0x01;
	private static final int DISCOVERY_SEVICES = 0x02;
	private static final int RECONNECT_DEVICE = 0x03;
	private static final int SAVE_LOSTRECORD = 0x04;
	private static final int APPLY_LOCATION = 0x05;
	private static final int STOP_LOCATION = 0x06;

	/**
	 * 3 * 60 * 1000 = 180000 ms.
	 */
	private static final int ALARM_DURATION = 3 * 60 * 1000;

	private static final int ALERT_ENABLE = 0x80;
	private static final int ANTILOST_ID = 0x01;

	/**
	 * Number of readings collected before the smoothed RSSI is updated.
	 */
	public static final int RSSI_AVERAGE_MAX = 3;
	/**
	 * Marks a slot with no reading yet, and is also the floor used by getMaxRssiValue.
	 */
	public static final int RSSI_DEFAULT_VALUE = -200;

	/** Error messages sent with {@link #BROADCAST_ERROR}. */
	private static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";
	private static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";
	private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
	private static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
	private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";

	private boolean isSamsung = false;

	private Context mContext;

	/**
	 * Address of the device picked with the create button. Only this device gets RSSI reads, zone
	 * alarms and camera routing.
	 */
	private String mDeviceSelected;

	/** Local Bluetooth adapter */
	private BluetoothAdapter mBluetoothAdapter;
	/** GATT services */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGatt mBluetoothGatt2;

	private BluetoothGatt mBluetoothGatt3;
	private BluetoothGatt mBluetoothGatt4;
	private BluetoothGatt mBluetoothGatt5;

	/**
	 * Shared by all slots and replaced on every bond.
	 */
	private Timer timer;

	private LocalAlarmManager mLocalAlarmManager;
	private LocalAlarmManager mLocalAlarmManager2;
	private LocalAlarmManager mLocalAlarmManager3;
	private LocalAlarmManager mLocalAlarmManager4;
	private LocalAlarmManager mLocalAlarmManager5;

	/** Telephone status */
	private int mTelePhoneState;

	private RssiManager rssiManager1;
	private RssiManager rssiManager2;

	private RssiManager rssiManager3;
	private RssiManager rssiManager4;
	private RssiManager rssiManager5;
	
	// BLE common BroadCast
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// This receiver is registered through LocalBroadcastManager, so only broadcasts sent
			// in this process arrive. The action string must match the sender's spelling exactly.
			if ("BRAODCAST_CAMERA".equals(action)) {

				DebugLogger.i("CameraButtonIntentReceiver", "mCommonBroadcastReceiver");

				boolean isOpenCamera = intent.getBooleanExtra("com.dorsavik.android.crosstracker.Camera", false);
				// getCameraDvice returns -1 when mDeviceSelected matches no slot, and
				// getBleDeviceManager maps -1 to slot 0.
				setCameraOpen(getCameraDvice(), isOpenCamera);

			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

				// Only logged here. Bluetooth turning off is handled by mBtBroadcastReceiver,
				// which is registered with the system.
				DebugLogger.i("CameraButtonIntentReceiver", "BRAODCAST_BLUETOOTH_STATE");
			}

		}

	};

	BroadcastReceiver mBtBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

				DebugLogger.i("CameraButtonIntentReceiver", "ACTION_STATE_CHANGED");

				// A missing extra defaults to STATE_OFF, which disconnects every slot.
				int BtState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

				if (BtState == BluetoothAdapter.STATE_OFF) {
					DebugLogger.i("CameraButtonIntentReceiver", "STATE_OFF STATE_TURNING_OFF");
					for (int i = 0; i < LINK_DEVICES_MAX_NUMBER; i++) {
						// Every slot is marked as user-disconnected first, so any later disconnect
						// callback ends quietly in onErrorReconnect, with no lost record, alarm or
						// reconnect.
						setDisconnType(i, userDisconnect);
						// Slots that are already disconnected only get the type change.
						if (getGattConnectState(i) != BleProfileService.STATE_DISCONNECTED) {
							disconnect(i);
							onDeviceDisconnected(i);
						}
					}

				}
			}

		}

	};

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Posted by openLocalAlarm when the three-minute option is on. It closes through
	 * cloaseLocAlarm, which sends no broadcast, so it broadcasts itself.
	 */
	Runnable autoCloseAlarm1 = new Runnable() {
		@Override
		public void run() {
			cloaseLocAlarm(0);
			onFindButtonBroadCast(0);
		}
	};

	Runnable autoCloseAlarm2 = new Runnable() {
		@Override
		public void run() {
			cloaseLocAlarm(1);
			onFindButtonBroadCast(1);
		}
	};

	Runnable autoCloseAlarm3 = new Runnable() {
		@Override
		public void run() {
			cloaseLocAlarm(2);
			onFindButtonBroadCast(2);
		}
	};

	Runnable autoCloseAlarm4 = new Runnable() {
		@Override
		public void run() {
			cloaseLocAlarm(3);
			onFindButtonBroadCast(3);
		}
	};

	Runnable autoCloseAlarm5 = new Runnable() {
		@Override
		public void run() {
			cloaseLocAlarm(4);
			onFindButtonBroadCast(4);
		}
	};

	/** Bluetooth devices connected to the service */
	private BleDeviceManager bleDeviceManager1;
	private BleDeviceManager bleDeviceManager2;
	private BleDeviceManager bleDeviceManager3;
	private BleDeviceManager bleDeviceManager4;
	private BleDeviceManager bleDeviceManager5;

	// BaiduLocation
	LocationClient mLocClient;

	// GoogleLocation
	Location mLocation;

	private class MyTask extends TimerTask {
		/**
		 * Runs on the Timer thread and only posts READ_RSSI, so the read itself happens on
		 * mHandler's thread.
		 */
		public void run() {
			Message message = new Message();
			message.what = READ_RSSI;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Built without a looper argument, so it uses the looper of the thread that creates the
	 * service. Every message and posted runnable in this class runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case READ_RSSI:
				readRSSI();
				break;

			case RECONNECT_DEVICE:
				// The message carries the slot's BleDeviceManager, and the index is looked up
				// again from the device address.
				BluetoothDevice device = ((BleDeviceManager) msg.obj).getBleDevice();
				int index = getBleDeviceIndex(device);
				// An index of 5 or more means the address holds no slot.
				if (isBLEEnabled() && index < LINK_DEVICES_MAX_NUMBER) {
					// On the isSamsung path closeGatt only disconnects, and the kept object is
					// reconnected. Otherwise it is closed, and connectGatt builds a new one.
					closeGatt(index);
					switch (index) {
					case 0:
						if (isSamsung) {
							mBluetoothGatt.connect();
						} else {
							connectGatt();
							// The watchdog is removed before it is posted, so one slot never has
							// two pending. It repeats every 30 s until onDeviceConnected removes
							// it.
							mHandler.removeCallbacks(runnableReconnect);
							mHandler.postDelayed(runnableReconnect, 30 * 1000);
						}
						break;

					case 1:
						if (isSamsung) {
							mBluetoothGatt2.connect();
						} else {
							connectGatt2();
							mHandler.removeCallbacks(runnableReconnect2);
							mHandler.postDelayed(runnableReconnect2, 30 * 1000);
						}
						break;
					case 2:
						if (isSamsung) {
							mBluetoothGatt3.connect();
						} else {
							connectGatt3();
							mHandler.removeCallbacks(runnableReconnect3);
							mHandler.postDelayed(runnableReconnect3, 30 * 1000);
						}
						break;
					case 3:
						if (isSamsung) {
							mBluetoothGatt4.connect();
						} else {
							connectGatt4();
							mHandler.removeCallbacks(runnableReconnect4);
							mHandler.postDelayed(runnableReconnect4, 30 * 1000);
						}
						break;
					case 4:
						if (isSamsung) {
							mBluetoothGatt5.connect();
						} else {
							connectGatt5();
							mHandler.removeCallbacks(runnableReconnect5);
							mHandler.postDelayed(runnableReconnect5, 30 * 1000);
						}
						break;
					default:
						break;
					}

					onDeviceConnecting(index);
				}
				break;

			case DISCOVERY_SEVICES:
				int index2 = ((BleDeviceManager) msg.obj).getDevIndex();
				// Here this is the Handler, not the service, so this lock does not exclude
				// closeGatt.
				synchronized (this) {
					startDiscoverServices(index2);
				}

				break;
			case CONNECTED_BONDING:
				int index3 = ((BleDeviceManager) msg.obj).getDevIndex();
				// The product type write goes first. Its write callback then enables battery
				// notifications, so only one GATT request is in flight at a time.
				writeProductTypeID(index3);
				onBonded(index3);
				break;
			case APPLY_LOCATION:
				// Location work runs only with an available network for the Baidu map, or with GPS
				// enabled for the Google map.
				if (checkLocationOpen()) {
					applyLocation();
				}
				break;

			case STOP_LOCATION:
				if (checkLocationOpen()) {
					closeLocation();
				}
				break;
			case SAVE_LOSTRECORD:

				// Any running location request is stopped first, and the thread built in
				// saveLostRecord opens a new one. With no location source available, no lost
				// record is saved.
				if (checkLocationOpen()) {
					closeLocation();
					BluetoothDevice device4 = ((BleDeviceManager) msg.obj).getBleDevice();
					saveLostRecord(device4);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Execution and results of a GATT client operations are reported back
	 * through he Gatt callback. The application must register a callback object
	 * when connect to a GATT server hosted by a Bluetooth LE device and can be
	 * used to receive events regarding connection status, service discovery,
	 * remote characteristic notifications and read/write operations.
	 */

	/** Get callback object to receive device number one */

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		/**
		 * Callback indicating when GATT client has connected/disconnected from
		 * a remote GATT server.
		 * 
		 * @param gatt
		 *            GATT client
		 * @param status
		 *            Status of the connect or disconnect operation.
		 *            BluetoothGatt. GATT_SUCCESS if the operation was success
		 *            fully, indicating an error code(defined in
		 *            {@link BluetoothGatt}) otherwise.
		 * @param newState
		 *            Returns the new connection state. Can be one of
		 *            {@link BluetoothProfile#STATE_DISCONNECTED} or
		 *            {@link BluetoothProfile#STATE_CONNECTED}.
		 *            {@link BluetoothProfile#STATE_CONNECTING} or
		 *            {@link BluetoothProfile#STATE_DISCONNECTING}.
		 */
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

			// A non-success status takes the error path whatever newState is. This callback is
			// hard-wired to slot 0 and must only be registered for mBluetoothGatt.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					DebugLogger.d(TAG, "Device connected");
					Message msg = new Message();
					msg.what = DISCOVERY_SEVICES;
					msg.obj = getBleDeviceManager(0);
					// Discovery is delayed 200 ms. The slot's manager goes in obj so that
					// removeDeviceHandler can cancel it.
					mHandler.sendMessageDelayed(msg, 200);

					onDeviceConnected(0);
					onBondingRequired(0);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A clean disconnect is handled by its disconnect type in onErrorReconnect.
					onErrorReconnect(0, gatt.getDevice());
				}
			} else {
				// Take action depending on the status (mostly disconnect the
				// device)
				onError(0, ERROR_CONNECTION_STATE_CHANGE, status);
				// onError has already reported the error and scheduled a reconnect. This rings the
				// loss alarm only when the drop was marked as a loss.
				onErrorLocalAlarm(0, gatt.getDevice());

			}

		}

		/**
		 * Callback reporting the RSSI for a remote device connection.
		 * <p>
		 * This callback is triggered in response to the
		 * {@link BluetoothGatt#readRemoteRssi} function.
		 * 
		 * @param gatt
		 *            GATT client performing the RSSI query
		 * @param rssi
		 *            The rssi value
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the RSSI was read
		 *            successfully
		 */
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				DecodeRSSI(0, rssi);
			}
		}

		/**
		 * Callback invoked when the list of remote services, characteristics
		 * and descriptors for a remote device have been updated, ie new
		 * services have been discovered.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#discoverServices}
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the remote device
		 *            has been explored successfully.
		 */
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

			// Both characteristics must be found. If either is missing, the device is unsupported
			// and the link is dropped. Immediate Alert and Battery are looked for but may be
			// absent.
			BluetoothGattCharacteristic mLinklossCharacteristic = null;
			BluetoothGattCharacteristic mEurekaProductTypeCharacteristic = null;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> mSupportedServices = gatt.getServices();
				for (BluetoothGattService service : mSupportedServices) {
					if (service.getUuid().equals(IMMEIDIATE_ALERT_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Immediate Alert service is found");
					} else if (service.getUuid().equals(LINKLOSS_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Linkloss service is found");
						mLinklossCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
					} else if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Battery service is found");
					} else if (service.getUuid().equals(PRODUCT_TYPE_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Product type service is found");
						mEurekaProductTypeCharacteristic = service.getCharacteristic(PRODUCT_TYPE_CHARACTERISTIC_UUID);
					}
				}

				// device
				// invalidated
				if (mLinklossCharacteristic == null) {
					DebugLogger.d(TAG, "mLinklossCharacteristic == null");
					onDeviceNotSupported(0);
					gatt.disconnect();
					return;
				}

				if (mEurekaProductTypeCharacteristic == null) {
					DebugLogger.d(TAG, "mEurekaProductTypeCharacteristic == null");
					onDeviceNotSupported(0);
					gatt.disconnect();
					return;
				}

				Message msg = new Message();
				msg.what = CONNECTED_BONDING;
				msg.obj = getBleDeviceManager(0);
				// The bonding steps run 300 ms later on mHandler, and removeDeviceHandler cancels
				// them if the slot drops first.
				mHandler.sendMessageDelayed(msg, 300);

			} else {
				// A discovery failure is treated like a connection error: the slot is marked
				// disconnected and a reconnect is scheduled.
				onError(0, ERROR_DISCOVERY_SERVICE, status);
			}
		}

		/**
		 * Callback reporting the result of a characteristic read operation.
		 * 
		 * @param gatt
		 *            GATT client invoked
		 *            {@link BluetoothGatt#readCharacteristic}
		 * @param characteristic
		 *            Characteristic that was read from the associated remote
		 *            device.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the read operation
		 *            was completed successfully.
		 */
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				// Insufficient authentication is reported only while the device still has a bond
				// and is otherwise ignored.
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
						onError(0, ERROR_AUTH_ERROR_WHILE_BONDED, status);
				} else
					onError(0, ERROR_READ_CHARACTERISTIC, status);
			}
		}

		/**
		 * Callback indicating the result of a characteristic write operation.
		 * 
		 * @param gatt
		 *            GATT client invoked
		 *            {@link BluetoothGatt#writeCharacteristic}
		 * @param characteristic
		 *            Characteristic that was written.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the write operation
		 *            was completed successfully.
		 */
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(ALERT_LEVEL_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite ALERT_LEVEL_CHARACTERISTIC_UUID");
				}
				// A reported product type write is what enables battery notifications. If it never
				// reports, they wait for readRSSI's countdown.
				if (characteristic.getUuid().equals(PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite PRODUCT_TYPE_CHARACTERISTIC_UUID");
					battaryNotificationEnable(0);
				}
			} else {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
						DebugLogger.w(TAG, "Phone has lost bonding information");
						onError(0, ERROR_AUTH_ERROR_WHILE_BONDED, status);
					}
				} else {
					onError(0, ERROR_WRITE_CHARACTERISTIC, status);
				}
			}
		}

		/**
		 * Callback reporting the result of a descriptor read operation.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#readDescriptor}
		 * @param descriptor
		 *            Descriptor that was read from the associated remote
		 *            device.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the read operation
		 *            was completed successfully
		 */
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		/**
		 * Callback indicating the result of a descriptor write operation.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#writeDescriptor}
		 * @param descriptor
		 *            Descriptor that was writte to the associated remote
		 *            device.
		 * @param status
		 *            The result of the write operation
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the operation
		 *            succeeds.
		 */
		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (descriptor.getUuid().equals(BATTERY_CLIENT_CHARACTERISTIC_CONFIG)) {
					DebugLogger.i("BleProfileService", "onDescriptorWrite BATTERY_CLIENT_CHARACTERISTIC_CONFIG");
				}
			}
		}

		/**
		 * Callback indicating the result of a reliable write transaction.
		 * 
		 * @param gatt
		 *            GATT client invoked
		 *            {@link BluetoothGatt#executeReliableWrite}
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the reliable write
		 *            transaction was executed sucessfully
		 */
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		/**
		 * Callback triggered as a result of a remote characteristic
		 * notification.
		 * 
		 * @param gatt
		 *            GATT client the characteristic is associated with
		 * @param characteristic
		 *            characteristic is associated with
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// getAddress, not toString: from Android 13 toString() masks the address, which would
			// match none of the address-keyed lookups used elsewhere.
			String device = gatt.getDevice().getAddress();
			if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(0, BATTERY_LEVEL_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				// The first battery notification after a connect enables settings notifications,
				// so the two descriptor writes never go out together. If that write is not
				// started, the flag stays false and the next battery notification tries again.
				// disconnect clears the flag, so this repeats after every reconnect.
				if (!getRtrivrSettingsEnable(0)) {
					setRtrivrSettingsEnable(0, readRtrivrSettingsState(0));
				}
			}

			if (characteristic.getUuid().equals(RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(0, RTRIVR_SETTINGS_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			}
		}

	};

	/** Get callback object to receive device number two */
	private final BluetoothGattCallback mGattCallback2 = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// This callback is hard-wired to slot 1 and must only be registered for
			// mBluetoothGatt2.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					DebugLogger.d(TAG, "Device connected");

					Message msg = new Message();
					msg.what = DISCOVERY_SEVICES;
					msg.obj = getBleDeviceManager(1);
					mHandler.sendMessageDelayed(msg, 200);

					onDeviceConnected(1);
					onBondingRequired(1);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					onErrorReconnect(1, gatt.getDevice());
				}
			} else {
				// Take action depending on the status (mostly disconnect the
				// device)
				onError(1, ERROR_CONNECTION_STATE_CHANGE, status);
				onErrorLocalAlarm(1, gatt.getDevice());
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

			BluetoothGattCharacteristic mLinklossCharacteristic = null;
			BluetoothGattCharacteristic mEurekaProductTypeCharacteristic = null;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> mSupportedServices = gatt.getServices();
				for (BluetoothGattService service : mSupportedServices) {
					if (service.getUuid().equals(IMMEIDIATE_ALERT_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Immediate Alert service is found");
					} else if (service.getUuid().equals(LINKLOSS_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Linkloss service is found");
						mLinklossCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
					} else if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Battery service is found");
					} else if (service.getUuid().equals(PRODUCT_TYPE_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Product type service is found");
						mEurekaProductTypeCharacteristic = service.getCharacteristic(PRODUCT_TYPE_CHARACTERISTIC_UUID);
					}
				}

				// device
				// invalidated
				if (mLinklossCharacteristic == null) {
					DebugLogger.d(TAG, "mLinklossCharacteristic == null");
					onDeviceNotSupported(1);
					gatt.disconnect();
					return;
				}

				if (mEurekaProductTypeCharacteristic == null) {
					DebugLogger.d(TAG, "mEurekaProductTypeCharacteristic == null");
					onDeviceNotSupported(1);
					gatt.disconnect();
					return;
				}

				Message msg = new Message();
				msg.what = CONNECTED_BONDING;
				msg.obj = getBleDeviceManager(1);
				mHandler.sendMessageDelayed(msg, 300);
			} else {
				onError(1, ERROR_DISCOVERY_SERVICE, status);
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				DecodeRSSI(1, rssi);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
						onError(1, ERROR_AUTH_ERROR_WHILE_BONDED, status);
				} else
					onError(1, ERROR_READ_CHARACTERISTIC, status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(ALERT_LEVEL_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite ALERT_LEVEL_CHARACTERISTIC_UUID");
				}
				if (characteristic.getUuid().equals(PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite PRODUCT_TYPE_CHARACTERISTIC_UUID");
					battaryNotificationEnable(1);
				}
			} else {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
						DebugLogger.w(TAG, "Phone has lost bonding information");
						onError(1, ERROR_AUTH_ERROR_WHILE_BONDED, status);
					}
				} else {
					onError(1, ERROR_WRITE_CHARACTERISTIC, status);
					// On this slot a failed write also rings the loss alarm when the drop is
					// marked as a loss.
					onErrorLocalAlarm(1, gatt.getDevice());
				}
			}

		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (descriptor.getUuid().equals(BATTERY_CLIENT_CHARACTERISTIC_CONFIG)) {
					DebugLogger.i("BleProfileService", "onDescriptorWrite BATTERY_CLIENT_CHARACTERISTIC_CONFIG");
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			String device = gatt.getDevice().getAddress();
			if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(1, BATTERY_LEVEL_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				if (!getRtrivrSettingsEnable(1)) {
					setRtrivrSettingsEnable(1, readRtrivrSettingsState(1));
				}
			}

			if (characteristic.getUuid().equals(RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(1, RTRIVR_SETTINGS_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			}
		}
	};

	/**
	 * Execution and results of a GATT client operations are reported back
	 * through he Gatt callback. The application must register a callback object
	 * when connect to a GATT server hosted by a Bluetooth LE device and can be
	 * used to receive events regarding connection status, service discovery,
	 * remote characteristic notifications and read/write operations.
	 */

	/** Get callback object to receive device number three */

	private final BluetoothGattCallback mGattCallback3 = new BluetoothGattCallback() {

		/**
		 * Callback indicating when GATT client has connected/disconnected from
		 * a remote GATT server.
		 * 
		 * @param gatt
		 *            GATT client
		 * @param status
		 *            Status of the connect or disconnect operation.
		 *            BluetoothGatt. GATT_SUCCESS if the operation was success
		 *            fully, indicating an error code(defined in
		 *            {@link BluetoothGatt}) otherwise.
		 * @param newState
		 *            Returns the new connection state. Can be one of
		 *            {@link BluetoothProfile#STATE_DISCONNECTED} or
		 *            {@link BluetoothProfile#STATE_CONNECTED}.
		 *            {@link BluetoothProfile#STATE_CONNECTING} or
		 *            {@link BluetoothProfile#STATE_DISCONNECTING}.
		 */
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

			// This callback is hard-wired to slot 2 and must only be registered for
			// mBluetoothGatt3.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					DebugLogger.d(TAG, "Device connected");

					Message msg = new Message();
					msg.what = DISCOVERY_SEVICES;
					msg.obj = getBleDeviceManager(2);
					mHandler.sendMessageDelayed(msg, 200);

					onDeviceConnected(2);
					onBondingRequired(2);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					onErrorReconnect(2, gatt.getDevice());
				}
			} else {
				// Take action depending on the status (mostly disconnect the
				// device)
				onError(2, ERROR_CONNECTION_STATE_CHANGE, status);
				onErrorLocalAlarm(2, gatt.getDevice());
			}

		}

		/**
		 * Callback reporting the RSSI for a remote device connection.
		 * <p>
		 * This callback is triggered in response to the
		 * {@link BluetoothGatt#readRemoteRssi} function.
		 * 
		 * @param gatt
		 *            GATT client performing the RSSI query
		 * @param rssi
		 *            The rssi value
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the RSSI was read
		 *            successfully
		 */
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				DecodeRSSI(2, rssi);
			}
		}

		/**
		 * Callback invoked when the list of remote services, characteristics
		 * and descriptors for a remote device have been updated, ie new
		 * services have been discovered.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#discoverServices}
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the remote device
		 *            has been explored successfully.
		 */
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

			BluetoothGattCharacteristic mLinklossCharacteristic = null;
			BluetoothGattCharacteristic mEurekaProductTypeCharacteristic = null;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> mSupportedServices = gatt.getServices();
				for (BluetoothGattService service : mSupportedServices) {
					if (service.getUuid().equals(IMMEIDIATE_ALERT_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Immediate Alert service is found");
					} else if (service.getUuid().equals(LINKLOSS_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Linkloss service is found");
						mLinklossCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
					} else if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Battery service is found");
					} else if (service.getUuid().equals(PRODUCT_TYPE_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Product type service is found");
						mEurekaProductTypeCharacteristic = service.getCharacteristic(PRODUCT_TYPE_CHARACTERISTIC_UUID);
					}
				}

				// device
				// invalidated
				if (mLinklossCharacteristic == null) {
					DebugLogger.d(TAG, "mLinklossCharacteristic == null");
					onDeviceNotSupported(2);
					gatt.disconnect();
					return;
				}

				if (mEurekaProductTypeCharacteristic == null) {
					DebugLogger.d(TAG, "mEurekaProductTypeCharacteristic == null");
					onDeviceNotSupported(2);
					gatt.disconnect();
					return;
				}

				Message msg = new Message();
				msg.what = CONNECTED_BONDING;
				msg.obj = getBleDeviceManager(2);
				mHandler.sendMessageDelayed(msg, 300);

			} else {
				onError(2, ERROR_DISCOVERY_SERVICE, status);
			}
		}

		/**
		 * Callback reporting the result of a characteristic read operation.
		 * 
		 * @param gatt
		 *            GATT client invoked
		 *            {@link BluetoothGatt#readCharacteristic}
		 * @param characteristic
		 *            Characteristic that was read from the associated remote
		 *            device.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the read operation
		 *            was completed successfully.
		 */
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
						onError(2, ERROR_AUTH_ERROR_WHILE_BONDED, status);
				} else
					onError(2, ERROR_READ_CHARACTERISTIC, status);
			}
		}

		/**
		 * Callback indicating the result of a characteristic write operation.
		 * 
		 * @param gatt
		 *            GATT client invoked
		 *            {@link BluetoothGatt#writeCharacteristic}
		 * @param characteristic
		 *            Characteristic that was written.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the write operation
		 *            was completed successfully.
		 */
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(ALERT_LEVEL_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite ALERT_LEVEL_CHARACTERISTIC_UUID");
				}

				if (characteristic.getUuid().equals(PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite PRODUCT_TYPE_CHARACTERISTIC_UUID");
					battaryNotificationEnable(2);
				}
			} else {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
						DebugLogger.w(TAG, "Phone has lost bonding information");
						onError(2, ERROR_AUTH_ERROR_WHILE_BONDED, status);
					}
				} else {
					onError(2, ERROR_WRITE_CHARACTERISTIC, status);
				}
			}
		}

		/**
		 * Callback reporting the result of a descriptor read operation.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#readDescriptor}
		 * @param descriptor
		 *            Descriptor that was read from the associated remote
		 *            device.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the read operation
		 *            was completed successfully
		 */
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		/**
		 * Callback indicating the result of a descriptor write operation.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#writeDescriptor}
		 * @param descriptor
		 *            Descriptor that was writte to the associated remote
		 *            device.
		 * @param status
		 *            The result of the write operation
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the operation
		 *            succeeds.
		 */
		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (descriptor.getUuid().equals(BATTERY_CLIENT_CHARACTERISTIC_CONFIG)) {
					DebugLogger.i("BleProfileService", "onDescriptorWrite BATTERY_CLIENT_CHARACTERISTIC_CONFIG");
				}
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		/**
		 * Callback triggered as a result of a remote characteristic
		 * notification.
		 * 
		 * @param gatt
		 *            GATT client the characteristic is associated with
		 * @param characteristic
		 *            characteristic is associated with
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			String device = gatt.getDevice().getAddress();
			if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(2, BATTERY_LEVEL_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				if (!getRtrivrSettingsEnable(2)) {
					setRtrivrSettingsEnable(2, readRtrivrSettingsState(2));
				}
			}

			if (characteristic.getUuid().equals(RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(2, RTRIVR_SETTINGS_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			}
		}

	};

	/**
	 * Execution and results of a GATT client operations are reported back
	 * through he Gatt callback. The application must register a callback object
	 * when connect to a GATT server hosted by a Bluetooth LE device and can be
	 * used to receive events regarding connection status, service discovery,
	 * remote characteristic notifications and read/write operations.
	 */

	/** Get callback object to receive device number four */

	private final BluetoothGattCallback mGattCallback4 = new BluetoothGattCallback() {

		/**
		 * Callback indicating when GATT client has connected/disconnected from
		 * a remote GATT server.
		 * 
		 * @param gatt
		 *            GATT client
		 * @param status
		 *            Status of the connect or disconnect operation.
		 *            BluetoothGatt. GATT_SUCCESS if the operation was success
		 *            fully, indicating an error code(defined in
		 *            {@link BluetoothGatt}) otherwise.
		 * @param newState
		 *            Returns the new connection state. Can be one of
		 *            {@link BluetoothProfile#STATE_DISCONNECTED} or
		 *            {@link BluetoothProfile#STATE_CONNECTED}.
		 *            {@link BluetoothProfile#STATE_CONNECTING} or
		 *            {@link BluetoothProfile#STATE_DISCONNECTING}.
		 */
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

			// This callback is hard-wired to slot 3 and must only be registered for
			// mBluetoothGatt4.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					DebugLogger.d(TAG, "Device connected");

					Message msg = new Message();
					msg.what = DISCOVERY_SEVICES;
					msg.obj = getBleDeviceManager(3);
					mHandler.sendMessageDelayed(msg, 200);

					onDeviceConnected(3);
					onBondingRequired(3);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					onErrorReconnect(3, gatt.getDevice());
				}
			} else {
				// Take action depending on the status (mostly disconnect the
				// device)
				onError(3, ERROR_CONNECTION_STATE_CHANGE, status);
				onErrorLocalAlarm(3, gatt.getDevice());
			}

		}

		/**
		 * Callback reporting the RSSI for a remote device connection.
		 * <p>
		 * This callback is triggered in response to the
		 * {@link BluetoothGatt#readRemoteRssi} function.
		 * 
		 * @param gatt
		 *            GATT client performing the RSSI query
		 * @param rssi
		 *            The rssi value
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the RSSI was read
		 *            successfully
		 */
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				DecodeRSSI(3, rssi);
			}
		}

		/**
		 * Callback invoked when the list of remote services, characteristics
		 * and descriptors for a remote device have been updated, ie new
		 * services have been discovered.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#discoverServices}
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the remote device
		 *            has been explored successfully.
		 */
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

			BluetoothGattCharacteristic mLinklossCharacteristic = null;
			BluetoothGattCharacteristic mEurekaProductTypeCharacteristic = null;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> mSupportedServices = gatt.getServices();
				for (BluetoothGattService service : mSupportedServices) {
					if (service.getUuid().equals(IMMEIDIATE_ALERT_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Immediate Alert service is found");
					} else if (service.getUuid().equals(LINKLOSS_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Linkloss service is found");
						mLinklossCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
					} else if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Battery service is found");
					} else if (service.getUuid().equals(PRODUCT_TYPE_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Product type service is found");
						mEurekaProductTypeCharacteristic = service.getCharacteristic(PRODUCT_TYPE_CHARACTERISTIC_UUID);
					}
				}

				// device
				// invalidated
				if (mLinklossCharacteristic == null) {
					DebugLogger.d(TAG, "mLinklossCharacteristic == null");
					onDeviceNotSupported(3);
					gatt.disconnect();
					return;
				}

				if (mEurekaProductTypeCharacteristic == null) {
					DebugLogger.d(TAG, "mEurekaProductTypeCharacteristic == null");
					onDeviceNotSupported(3);
					gatt.disconnect();
					return;
				}

				Message msg = new Message();
				msg.what = CONNECTED_BONDING;
				msg.obj = getBleDeviceManager(3);
				mHandler.sendMessageDelayed(msg, 300);
			} else {
				onError(3, ERROR_DISCOVERY_SERVICE, status);
			}
		}

		/**
		 * Callback reporting the result of a characteristic read operation.
		 * 
		 * @param gatt
		 *            GATT client invoked
		 *            {@link BluetoothGatt#readCharacteristic}
		 * @param characteristic
		 *            Characteristic that was read from the associated remote
		 *            device.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the read operation
		 *            was completed successfully.
		 */
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
						onError(3, ERROR_AUTH_ERROR_WHILE_BONDED, status);
				} else
					onError(3, ERROR_READ_CHARACTERISTIC, status);
			}
		}

		/**
		 * Callback indicating the result of a characteristic write operation.
		 * 
		 * @param gatt
		 *            GATT client invoked
		 *            {@link BluetoothGatt#writeCharacteristic}
		 * @param characteristic
		 *            Characteristic that was written.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the write operation
		 *            was completed successfully.
		 */
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(ALERT_LEVEL_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite ALERT_LEVEL_CHARACTERISTIC_UUID");
				}

				if (characteristic.getUuid().equals(PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite PRODUCT_TYPE_CHARACTERISTIC_UUID");
					battaryNotificationEnable(3);
				}
			} else {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
						DebugLogger.w(TAG, "Phone has lost bonding information");
						onError(3, ERROR_AUTH_ERROR_WHILE_BONDED, status);
					}
				} else {
					onError(3, ERROR_WRITE_CHARACTERISTIC, status);
				}
			}
		}

		/**
		 * Callback reporting the result of a descriptor read operation.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#readDescriptor}
		 * @param descriptor
		 *            Descriptor that was read from the associated remote
		 *            device.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the read operation
		 *            was completed successfully
		 */
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		/**
		 * Callback indicating the result of a descriptor write operation.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#writeDescriptor}
		 * @param descriptor
		 *            Descriptor that was writte to the associated remote
		 *            device.
		 * @param status
		 *            The result of the write operation
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the operation
		 *            succeeds.
		 */
		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (descriptor.getUuid().equals(BATTERY_CLIENT_CHARACTERISTIC_CONFIG)) {
					DebugLogger.i("BleProfileService", "onDescriptorWrite BATTERY_CLIENT_CHARACTERISTIC_CONFIG");
				}
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		/**
		 * Callback triggered as a result of a remote characteristic
		 * notification.
		 * 
		 * @param gatt
		 *            GATT client the characteristic is associated with
		 * @param characteristic
		 *            characteristic is associated with
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			String device = gatt.getDevice().getAddress();
			if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(3, BATTERY_LEVEL_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				if (!getRtrivrSettingsEnable(3)) {
					setRtrivrSettingsEnable(3, readRtrivrSettingsState(3));
				}
			}

			if (characteristic.getUuid().equals(RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(3, RTRIVR_SETTINGS_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			}
		}

	};

	/**
	 * Execution and results of a GATT client operations are reported back
	 * through he Gatt callback. The application must register a callback object
	 * when connect to a GATT server hosted by a Bluetooth LE device and can be
	 * used to receive events regarding connection status, service discovery,
	 * remote characteristic notifications and read/write operations.
	 */

	/** Get callback object to receive device number five */

	private final BluetoothGattCallback mGattCallback5 = new BluetoothGattCallback() {

		/**
		 * Callback indicating when GATT client has connected/disconnected from
		 * a remote GATT server.
		 * 
		 * @param gatt
		 *            GATT client
		 * @param status
		 *            Status of the connect or disconnect operation.
		 *            BluetoothGatt. GATT_SUCCESS if the operation was success
		 *            fully, indicating an error code(defined in
		 *            {@link BluetoothGatt}) otherwise.
		 * @param newState
		 *            Returns the new connection state. Can be one of
		 *            {@link BluetoothProfile#STATE_DISCONNECTED} or
		 *            {@link BluetoothProfile#STATE_CONNECTED}.
		 *            {@link BluetoothProfile#STATE_CONNECTING} or
		 *            {@link BluetoothProfile#STATE_DISCONNECTING}.
		 */
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

			// This callback is hard-wired to slot 4 and must only be registered for
			// mBluetoothGatt5.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					DebugLogger.d(TAG, "Device connected");

					Message msg = new Message();
					msg.what = DISCOVERY_SEVICES;
					msg.obj = getBleDeviceManager(4);
					mHandler.sendMessageDelayed(msg, 200);

					onDeviceConnected(4);
					onBondingRequired(4);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					onErrorReconnect(4, gatt.getDevice());
				}
			} else {
				// Take action depending on the status (mostly disconnect the
				// device)
				onError(4, ERROR_CONNECTION_STATE_CHANGE, status);
				onErrorLocalAlarm(4, gatt.getDevice());
			}

		}

		/**
		 * Callback reporting the RSSI for a remote device connection.
		 * <p>
		 * This callback is triggered in response to the
		 * {@link BluetoothGatt#readRemoteRssi} function.
		 * 
		 * @param gatt
		 *            GATT client performing the RSSI query
		 * @param rssi
		 *            The rssi value
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the RSSI was read
		 *            successfully
		 */
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				DecodeRSSI(4, rssi);
			}
		}

		/**
		 * Callback invoked when the list of remote services, characteristics
		 * and descriptors for a remote device have been updated, ie new
		 * services have been discovered.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#discoverServices}
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the remote device
		 *            has been explored successfully.
		 */
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

			BluetoothGattCharacteristic mLinklossCharacteristic = null;
			BluetoothGattCharacteristic mEurekaProductTypeCharacteristic = null;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> mSupportedServices = gatt.getServices();
				for (BluetoothGattService service : mSupportedServices) {
					if (service.getUuid().equals(IMMEIDIATE_ALERT_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Immediate Alert service is found");
					} else if (service.getUuid().equals(LINKLOSS_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Linkloss service is found");
						mLinklossCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
					} else if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Battery service is found");
					} else if (service.getUuid().equals(PRODUCT_TYPE_SERVICE_UUID)) {
						DebugLogger.d(TAG, "Product type service is found");
						mEurekaProductTypeCharacteristic = service.getCharacteristic(PRODUCT_TYPE_CHARACTERISTIC_UUID);
					}
				}

				// device
				// invalidated
				if (mLinklossCharacteristic == null) {
					DebugLogger.d(TAG, "mLinklossCharacteristic == null");
					onDeviceNotSupported(4);
					gatt.disconnect();
					return;
				}

				if (mEurekaProductTypeCharacteristic == null) {
					DebugLogger.d(TAG, "mEurekaProductTypeCharacteristic == null");
					onDeviceNotSupported(4);
					gatt.disconnect();
					return;
				}

				Message msg = new Message();
				msg.what = CONNECTED_BONDING;
				msg.obj = getBleDeviceManager(4);
				mHandler.sendMessageDelayed(msg, 300);

			} else {
				onError(4, ERROR_DISCOVERY_SERVICE, status);
			}
		}

		/**
		 * Callback reporting the result of a characteristic read operation.
		 * 
		 * @param gatt
		 *            GATT client invoked
		 *            {@link BluetoothGatt#readCharacteristic}
		 * @param characteristic
		 *            Characteristic that was read from the associated remote
		 *            device.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the read operation
		 *            was completed successfully.
		 */
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
						onError(4, ERROR_AUTH_ERROR_WHILE_BONDED, status);
				} else
					onError(4, ERROR_READ_CHARACTERISTIC, status);
			}
		}

		/**
		 * Callback indicating the result of a characteristic write operation.
		 * 
		 * @param gatt
		 *            GATT client invoked
		 *            {@link BluetoothGatt#writeCharacteristic}
		 * @param characteristic
		 *            Characteristic that was written.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the write operation
		 *            was completed successfully.
		 */
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(ALERT_LEVEL_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite ALERT_LEVEL_CHARACTERISTIC_UUID");
				}

				if (characteristic.getUuid().equals(PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
					DebugLogger.i("BleProfileService", "onCharacteristicWrite PRODUCT_TYPE_CHARACTERISTIC_UUID");

					battaryNotificationEnable(4);

				}
			} else {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
						DebugLogger.w(TAG, "Phone has lost bonding information");
						onError(4, ERROR_AUTH_ERROR_WHILE_BONDED, status);
					}
				} else {
					onError(4, ERROR_WRITE_CHARACTERISTIC, status);
				}
			}
		}

		/**
		 * Callback reporting the result of a descriptor read operation.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#readDescriptor}
		 * @param descriptor
		 *            Descriptor that was read from the associated remote
		 *            device.
		 * @param status
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the read operation
		 *            was completed successfully
		 */
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		/**
		 * Callback indicating the result of a descriptor write operation.
		 * 
		 * @param gatt
		 *            GATT client invoked {@link BluetoothGatt#writeDescriptor}
		 * @param descriptor
		 *            Descriptor that was writte to the associated remote
		 *            device.
		 * @param status
		 *            The result of the write operation
		 *            {@link BluetoothGatt#GATT_SUCCESS} if the operation
		 *            succeeds.
		 */
		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (descriptor.getUuid().equals(BATTERY_CLIENT_CHARACTERISTIC_CONFIG)) {
					DebugLogger.i("BleProfileService", "onDescriptorWrite BATTERY_CLIENT_CHARACTERISTIC_CONFIG");

				}
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		/**
		 * Callback triggered as a result of a remote characteristic
		 * notification.
		 * 
		 * @param gatt
		 *            GATT client the characteristic is associated with
		 * @param characteristic
		 *            characteristic is associated with
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			String device = gatt.getDevice().getAddress();
			if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(4, BATTERY_LEVEL_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				if (!getRtrivrSettingsEnable(4)) {
					setRtrivrSettingsEnable(4, readRtrivrSettingsState(4));
				}
			}

			if (characteristic.getUuid().equals(RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(4, RTRIVR_SETTINGS_CHARACTERISTIC_UUID, device, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			}
		}

	};

	// Map
	LocationData locData = null;
	// 定位图层
	public BaiduLocationListenner myListener = new BaiduLocationListenner();

	/*****************************************************TELEPHONE CALLING*****************************************************************/

	// 电话管理

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			DebugLogger.d("adcdefghijk", "onCallStateChanged: State - " + state);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				mTelePhoneState = TelephonyManager.CALL_STATE_IDLE;
				DebugLogger.i("adcdefghijk", "CALL_STATE_IDLE");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mTelePhoneState = TelephonyManager.CALL_STATE_OFFHOOK;
				DebugLogger.i("adcdefghijk", "CALL_STATE_OFFHOOK");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// An incoming call silences every phone alarm. openLocalAlarm and openLocalNotice
				// also do nothing unless the state is idle, so no alarm starts during a call.
				closeAllLocalAlarm();
				mTelePhoneState = TelephonyManager.CALL_STATE_RINGING;
				DebugLogger.i("adcdefghijk", "CALL_STATE_RINGING");
				break;
			}
		}
	};

	/*****************************************************GOOGLE MAP MODULE*****************************************************************/
	LocationManager mLocationManager = null;

	LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			DebugLogger.i("googlemap", "onStatusChanged");
		}

		@Override
		public void onProviderEnabled(String provider) {
			DebugLogger.i("googlemap", "onProviderEnabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			DebugLogger.i("googlemap", "onProviderDisabled");

			isGoogleMapEnable = false;
		}

		@Override
		public void onLocationChanged(Location location) {
			DebugLogger.i("googlemap", "onLocationChanged");
			// mLocation must be set before the flag, because the waiting thread reads mLocation as
			// soon as it sees the flag.
			mLocation = location;
			isRequestSingleUpdate = true;
		}
	};

	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			DebugLogger.i("mLEScanCallback", "scanRecord");
		}
	};

	/**
	 * One-shot thread that stores a lost record once a fix arrives. The constructor runs on the
	 * caller's thread and starts the client there; run() only waits and writes.
	 */
	private class getBaiduMapLocation extends Thread {
		LostRecordData mLostRecordData;

		boolean isStartLocation = false;

		public getBaiduMapLocation(LostRecordData lostRecordData) {
			mLostRecordData = lostRecordData;
			setName("getBaiduMapLocation");

			// openBaiduLocation clears isRequestSingleUpdate before it starts, so a fix from an
			// earlier request is not taken for this one.
			isStartLocation = openBaiduLocation();

		}

		public void run() {
			// Busy-waits until the location listener reports a fix
			while (isStartLocation) {

				if (isRequestSingleUpdate) {

					LostRecordDBManager mLrDBManager = new LostRecordDBManager(mContext);
					mLostRecordData.setLatitude(Double.toString(locData.latitude));
					mLostRecordData.setLongitude(Double.toString(locData.longitude));
					mLrDBManager.addLostRecord(mLostRecordData);
					mLrDBManager.closeDB();

					break;

				}

			}

			// Releases the listener once the record has been stored.
			closeBaiduLocation();
		}
	}

	/**
	 * Same flow as the Baidu thread, using the platform LocationManager. With GPS off,
	 * isStartLocation is false and run() stores nothing.
	 */
	private class getGoogleMapLocation extends Thread {
		LostRecordData mLostRecordData;

		boolean isStartLocation = false;

		public getGoogleMapLocation(LostRecordData lostRecordData) {
			mLostRecordData = lostRecordData;
			setName("getGoogleMapLocation");

			initialGoogleLocation();

			// requestSingleUpdate with a null looper delivers on the calling thread's looper. The
			// constructor runs on mHandler's thread, which has one. The flag is cleared first, so
			// only a fresh fix is stored.
			isStartLocation = startGoogleLocation();

		}

		public void run() {
			// Busy-waits until the location listener reports a fix
			while (isStartLocation) {

				if (isRequestSingleUpdate) {

					LostRecordDBManager mLrDBManager = new LostRecordDBManager(mContext);
					mLostRecordData.setLatitude(Double.toString(mLocation.getLatitude()));
					mLostRecordData.setLongitude(Double.toString(mLocation.getLongitude()));
					mLrDBManager.addLostRecord(mLostRecordData);
					mLrDBManager.closeDB();

					break;

				}

			}

			stopGoogleLocation();

		}

	}

	// Bluetooth Service

	private BluetoothManager mBluetoothManager;

	/**
	 * Each call replaces all five slot managers and RSSI managers, dropping stored devices and
	 * readings. They are created only after both the BluetoothManager and the adapter are
	 * obtained, so an early false return leaves them null.
	 */
	public final boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through

		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				DebugLogger.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				DebugLogger.e(TAG, "Unable to obtain a BluetoothAdapter.");
				return false;
			}
		}

		bleDeviceManager1 = new BleDeviceManager(LINK_DEVICE_NUM1);
		bleDeviceManager2 = new BleDeviceManager(LINK_DEVICE_NUM2);
		bleDeviceManager3 = new BleDeviceManager(LINK_DEVICE_NUM3);
		bleDeviceManager4 = new BleDeviceManager(LINK_DEVICE_NUM4);
		bleDeviceManager5 = new BleDeviceManager(LINK_DEVICE_NUM5);

		rssiManager1 = new RssiManager();
		rssiManager2 = new RssiManager();
		rssiManager3 = new RssiManager();
		rssiManager4 = new RssiManager();
		rssiManager5 = new RssiManager();

		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DebugLogger.d(TAG, "BleProfileService onCreate service");

		// Must run before clearAllRssiValue, which uses the RSSI managers created here.
		initialize();

		// Must be set before createLocalAlarm and any GATT or database call, all of which use
		// mContext.
		mContext = this;

		timer = new Timer();
		// Decides, for the whole life of the service, whether GATT objects are closed and rebuilt
		// or kept and reconnected.
		isSamsung = checkIsSamsung();

		mBluetoothGatt = null;
		mBluetoothGatt2 = null;

		mBluetoothGatt3 = null;
		mBluetoothGatt4 = null;
		mBluetoothGatt5 = null;

		clearAllRssiValue();

		createLocalAlarm();

		startApplyLocation();

		// -------电话管理-----------
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());

		// The adapter state change comes from the system, so it needs this platform registration;
		// the local receiver never sees it.
		registerReceiver(mBtBroadcastReceiver, btIntetnFilter());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLogger.i(TAG, "BleProfileService onDestroy service");
		// Stops RSSI polling before the GATT objects are closed below.
		timer.cancel();
		timer = null;

		unregisterReceiver(mBtBroadcastReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);

		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		// On the isSamsung path this only disconnects, and the GATT objects are not closed.
		closeAllGatt();

		closeAllLocalAlarm();

		mLocalAlarmManager = null;
		mLocalAlarmManager2 = null;
		mLocalAlarmManager3 = null;
		mLocalAlarmManager4 = null;
		mLocalAlarmManager5 = null;

		// Releases whichever location source Constant.SelectMap selects, where 0 means Baidu.
		if (Constant.SelectMap == 0) {
			closeBaiduLocation();
		} else {
			stopGoogleLocation();
		}

		// Pending reconnects, watchdogs, discovery steps and alarm auto-closes end with the
		// service.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is rejected with an exception. With START_NOT_STICKY, the system does not
		// recreate the service after killing it unless start intents are pending.
		if (intent == null)
			throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");

		DebugLogger.d(TAG, "onStartCommand ");

		int buttonType = intent.getIntExtra("buttonType", -1);

		// Without a buttonType extra, a start only makes sure the service is running.
		if (buttonType != -1) {

			if (!intent.hasExtra("bluetoothInfo"))
				throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");

			// getRemoteDevice throws IllegalArgumentException for a malformed address.
			BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(intent.getStringExtra("bluetoothInfo"));

			RevButtonStartService(mDevice, buttonType);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLogger.d(TAG, "onBind");
		return mBinder;
	}

	/**
	 * With mDeviceSelected cleared, readRSSI stops reading RSSI and getCameraDvice returns -1
	 * until a create button sets it again.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes a later bind go through onRebind().
		mDeviceSelected = null;

		DebugLogger.d(TAG, "onUnbind");
		return true;
	}

	@Override
	public void onRebind(final Intent intent) {
		DebugLogger.d(TAG, "onRebind");
	}

	/**
	 * Gives clients in this process the service object directly.
	 */
	public class LocalBinder extends Binder {
		public BleProfileService getService() {
			return BleProfileService.this;
		}
	}

	private void RevButtonStartService(BluetoothDevice mDevice, int buttonType) {

		// devIndex is 0-4 for a device that has a slot, 5-9 for a new device (first free slot plus
		// 5), or -1 when all slots are taken.
		int devIndex = getBleDeviceIndex(mDevice);

		switch (buttonType) {
		case 0:// create btn

		{
			mDeviceSelected = mDevice.getAddress();
			DebugLogger.d(TAG, "onStartCommand CREATE_BUTTON");

			if (devIndex >= LINK_DEVICES_MAX_NUMBER) {
				// contain the devices can be linked in.
				DebugLogger.d(TAG, "add Gatt new device ");
				// The slot is claimed before connecting, so later lookups by address find it.
				addBleDevice(devIndex - LINK_DEVICES_MAX_NUMBER, mDevice);
				if (openGatt(mDevice, devIndex - LINK_DEVICES_MAX_NUMBER)) {
					onDeviceConnecting(devIndex - LINK_DEVICES_MAX_NUMBER);
				}
			} else {
				DebugLogger.d(TAG, "old Gatt,can not add the one");
				// A device that is already connected is left alone.
				if (getGattConnectState(devIndex) != BleProfileService.STATE_CONNECTED) {
					if (openGatt(mDevice)) {
						onDeviceConnecting(devIndex);
					}

				}
			}

			break;
		}

		case 2:// connect btn

		{
			DebugLogger.d(TAG, "onStartCommand CONNECT_BUTTON");
			DebugLogger.d(TAG, "onStartCommand CREATE_BUTTON");

			if (devIndex >= LINK_DEVICES_MAX_NUMBER) {
				DebugLogger.d(TAG, "add Gatt new device ");
				addBleDevice(devIndex - LINK_DEVICES_MAX_NUMBER, mDevice);
				if (openGatt(mDevice, devIndex - LINK_DEVICES_MAX_NUMBER)) {
					onDeviceConnecting(devIndex - LINK_DEVICES_MAX_NUMBER);
				}
			} else {
				DebugLogger.d(TAG, "old Gatt,can not add the one");
				if (getGattConnectState(devIndex) != BleProfileService.STATE_CONNECTED) {
					// Unlike the create button, the existing link is torn down first. The
					// disconnect type is not changed, so any drop callback is handled by the type
					// it already had.
					disconnect(devIndex);
					if (openGatt(mDevice)) {
						onDeviceConnecting(devIndex);
					}
				}
			}

			break;
		}

		case 4:// camera or find script button

		{
			if (devIndex < LINK_DEVICES_MAX_NUMBER) {
				// If the phone alarm is ringing, the press only silences it. Otherwise the return
				// value of LocalAlarmManager.setRemoteAlarm decides whether the device alarm is
				// sent on or off.
				if (getLocalAlarm(devIndex)) {
					DebugLogger.d("AlarmManager", "RevButtonStartService closeAlarm");
					closeLocalAlarm(mDevice.getAddress());
				} else {
					DebugLogger.d("AlarmManager", "RevButtonStartService setRemoteAlarm");
					if (setRemoteAlarm(devIndex, LocalAlarmManager.CONVERT_SETFLAG)) {
						DebugLogger.d("AlarmManager", "RevButtonStartService openRtrivrAlarm");
						openRtrivrAlarm(devIndex);
					} else {
						DebugLogger.d("AlarmManager", "RevButtonStartService closeRtrivrAlarm");
						closeRtrivrAlarm(devIndex);
					}
				}

				onFindButtonBroadCast(devIndex);
			}

			break;
		}

		case 27:// camera btn

		{
			// This button always turns camera mode off for the slot.
			setCameraOpen(devIndex, false);
			break;
		}
		case 100:// power btn

		{
			DebugLogger.d(TAG, "onStartCommand POWER_BUTTON " + devIndex);
			// The phone alarm is closed first, in both directions of the toggle.
			closeLocalAlarm(devIndex);
			if (getGattConnectState(devIndex) == BleProfileService.STATE_DISCONNECTED) {
				if (openGatt(mDevice)) {
					onDeviceConnecting(devIndex);
				}
			} else {
				// userDisconnect must be set before disconnect, so that the drop callback ends
				// quietly, with no loss alarm or reconnect.
				setDisconnType(devIndex, userDisconnect);
				DebugLogger.d(TAG, "POWER_BUTTON ,disconnect ");
				disconnect(devIndex);
				onDeviceDisconnected(devIndex);
			}

			break;
		}

		case 102:// add btn

		{
			// Only a device without a slot is stored here; nothing connects.
			if (devIndex >= LINK_DEVICES_MAX_NUMBER) {
				addBleDevice(devIndex - LINK_DEVICES_MAX_NUMBER, mDevice);
			}

			break;
		}

		default:
			break;
		}

	}

	public long getConnectedTime(String device) {
		return getBleDeviceManager(getBleDeviceIndex(device)).getConnectedTimeStamp();
	}

	public void setConnectedTime(int index) {
		getBleDeviceManager(index).setConnectedTimeStamp();
	}

	private void setBattaryValue(int index, int value) {
		getBleDeviceManager(index).setBattaryValue(value);
	}

	public int getBattaryPercent(String device) {
		return getBleDeviceManager(getBleDeviceIndex(device)).getBattaryValue();
	}

	public void setRtrivrSettingsEnable(int index, boolean isSettings) {
		DebugLogger.i(TAG, "setRtrivrSettingsEnable");
		getBleDeviceManager(index).setSettingEnable(isSettings);

	}

	public boolean getRtrivrSettingsEnable(int index) {
		DebugLogger.i(TAG, "getRtrivrSettingsEnable");
		return getBleDeviceManager(index).getSettingEnable();
	}

	private void setRtrivrSettingsValue(int value, int index) {
		getBleDeviceManager(index).setSettingValue(value);
	}

	public int getRtrivrSettingsValue(String device) {
		return getBleDeviceManager(getBleDeviceIndex(device)).getSettingValue();
	}

	public boolean getCameraOpen(int index) {
		BleDeviceManager manager = getBleDeviceManager(index);
		return manager.getCameraOpen();
	}

	/**
	 * Returns 0-4 for the slot whose address equals mDeviceSelected, or -1 when it is null or
	 * matches no slot.
	 */
	private int getCameraDvice() {
		int index = -1;
		if (mDeviceSelected != null) {
			if (mDeviceSelected.equals(getBleDeviceManager(0).getBleDevice().getAddress())) {
				index = 0;
			} else if (mDeviceSelected.equals(getBleDeviceManager(1).getBleDevice().getAddress())) {
				index = 1;
			} else if (mDeviceSelected.equals(getBleDeviceManager(2).getBleDevice().getAddress())) {
				index = 2;
			} else if (mDeviceSelected.equals(getBleDeviceManager(3).getBleDevice().getAddress())) {
				index = 3;
			} else if (mDeviceSelected.equals(getBleDeviceManager(4).getBleDevice().getAddress())) {
				index = 4;
			}
		}

		return index;
	}

	public void setCameraOpen(int index, boolean isOpen) {
		BleDeviceManager manager = getBleDeviceManager(index);
		manager.setCameraOpen(isOpen);
	}

	public void closeFindMobileAlarm(String devAddress) {
		closeLocalAlarm(devAddress);
	}

	protected void onServiceStarted() {
	}

	/**
	 * Set the connection state ({@link #STATE_DISCONNECTED},
	 * {@link #STATE_CONNECTING}, {@link #STATE_CONNECTED}) of this device.
	 */
	void setConnectionState(int index, int connectState) {
		getBleDeviceManager(index).setConnectState(connectState);
	}

	/**
	 * When a BluetoothGatt is connected, marks a later disconnection as a
	 * loss, stores the connection time and stops the reconnect attempts.
	 */
	public void onDeviceConnected(int index) {
		// This runs as soon as the link comes up, before service discovery, so a drop during
		// discovery already counts as a loss.
		setDisconnType(index, lossDisconnect);
		setConnectedTime(index);
		removeReconnect(index);
	}

	/**
	 * Sets the device to {@link #STATE_CONNECTING} and broadcasts the new
	 * connection state.
	 */
	private void onDeviceConnecting(int index) {
		setConnectionState(index, STATE_CONNECTING);

		Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, getBleDeviceManager(index).getBleDevice().getAddress());
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTING);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);

	}

	/**
	 * When a BluetoothGatt is disconnected, the state of the device will be
	 * set to {@link #STATE_DISCONNECTED}.
	 */
	public void onDeviceDisconnected(int index) {
		setConnectionState(index, STATE_DISCONNECTED);
		// Pending discovery and bonding steps for the slot are dropped, so they cannot run on a
		// closed link.
		removeDeviceHandler(index);
		DebugLogger.d(TAG, "Service onDeviceDisconnected");

		Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, getBleDeviceManager(index).getAddress());
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Stores the default settings for the device that just connected. */
	public void onBondingRequired(int index) {
		String device = getBleDeviceManager(index).getBleDevice().getAddress();
		DebugLogger.v(TAG, "Bond state: Bonding...");

		SettingsRecordDBManager mDBmanager = new SettingsRecordDBManager(mContext);
		mDBmanager.saveNewSettings(device);
		mDBmanager.closeDB();
	}

	/**
	 * When the device has been bonded, a broadcast with action
	 * {@link #BROADCAST_BOND_STATE} is sent.
	 */
	public void onBonded(int index) {
		BluetoothDevice device = getBleDeviceManager(index).getBleDevice();

		setDisconnType(index, lossDisconnect);

		setConnectionState(index, STATE_CONNECTED);

		// Rings only when no call is in progress; see openLocalNotice.
		openLocalNotice(device, index);
		Intent broadcast = new Intent(BROADCAST_BOND_STATE);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		broadcast.putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		setConnectedTime(index);

		// Loads the stored zone level before RSSI polling restarts, so the first readings are
		// compared against it.
		upDateZoonLevel(device.getAddress());

		// One timer serves all five slots. Every bond restarts it, so the next tick for every
		// connected device comes 3 s after the latest bond.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		// The first tick comes after 3 s, then one every second. Each tick only posts READ_RSSI,
		// so GATT calls run on mHandler's thread and not on the timer thread.
		timer.schedule(new MyTask(), 3000, 1000);
		// Starts the battery countdown. readRSSI re-enables battery notifications once the counter
		// reaches READ_BATTERY_DELAY.
		getBleDeviceManager(index).setReadBattery(0);
	}

	/**
	 * @param index
	 *            the device number
	 * @param message
	 *            the error message
	 * @param errorCode
	 *            error code
	 */
	public void onError(int index, final String message, final int errorCode) {
		BluetoothDevice device = getBleDeviceManager(index).getBleDevice();
		setConnectionState(index, STATE_DISCONNECTED);
		removeDeviceHandler(index);
		Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		// Every error ends in a reconnect attempt 500 ms later, whatever the disconnect type,
		// after the slot has been marked disconnected and the error broadcast.
		this.reConnect(index);
	}

	public void onDeviceNotSupported(int index) {
		BluetoothDevice device = getBleDeviceManager(index).getBleDevice();
		removeDeviceHandler(index);
		Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, false);
		broadcast.putExtra(EXTRA_SERVICE_SECONDARY, false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// The device keeps its slot; only the link is closed.
		disconnect(index);
	}

	/**
	 * Called when the service has discovered supported services. Only logs.
	 * 
	 * @param device
	 *            the device that sent the notification
	 * @param optionalServicesFound
	 *            not used
	 */
	public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
		DebugLogger.d(TAG, "BleProfileService onServicesDiscovered");
	}

	/**
	 * Sends broadcast about a changed RTRIVR Settings value. Its action is
	 * {@link #BROADCAST_RTRIVRSETTINGS_STATE} and has one extra,
	 * {@link #EXTRA_DEVICE_ADDRESS}.
	 */
	public void onRtrivrSettingsBroadCast(String device) {
		DebugLogger.d(TAG, "onRtrivrSettingsBroadCast");
		Intent broadcast = new Intent(BROADCAST_RTRIVRSETTINGS_STATE);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, device);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Sends broadcast about a changed find state. Its action is
	 * {@link #BROADCAST_FINDBUTTON_STATE} and has the extras
	 * {@link #EXTRA_DEVICE_ADDRESS} and {@link #EXTRA_FINDREMOTE_INDEX}.
	 */
	public void onFindButtonBroadCast(int index) {
		DebugLogger.d(TAG, "onFindButtonBroadCast");
		Intent broadcast = new Intent(BROADCAST_FINDBUTTON_STATE);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, getBleDeviceManager(index).getBleDevice().getAddress());
		broadcast.putExtra(EXTRA_FINDREMOTE_INDEX, index);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	public void onCameraButtonBroadCast(String device) {
		DebugLogger.d(TAG, "onCameraButtonBroadCast");
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_RTRIVR_CAMERA_CAPTURE);
		// Sent through the platform sendBroadcast, not LocalBroadcastManager, so receivers outside
		// this process can get it. The device argument is not included.
		sendBroadcast(broadcast);
	}

	public void onMediaButton(String device) {
	}

	/** Notifications **/
	private void setDisconnType(int index, int disconnType) {
		getBleDeviceManager(index).setDisconnType(disconnType);
	}

	private int getDisconnType(int index) {
		return getBleDeviceManager(index).getDisconnType();
	}

	private void createLocalAlarm() {
		mTelePhoneState = TelephonyManager.CALL_STATE_IDLE;

		mLocalAlarmManager = new LocalAlarmManager(mContext);
		mLocalAlarmManager2 = new LocalAlarmManager(mContext);
		mLocalAlarmManager3 = new LocalAlarmManager(mContext);
		mLocalAlarmManager4 = new LocalAlarmManager(mContext);
		mLocalAlarmManager5 = new LocalAlarmManager(mContext);
	}

	private boolean getRemoteAlarm(int index) {
		return getAlarmManager(index).getRemoteAlarm();
	}

	private boolean setRemoteAlarm(int index, int setFlag) {
		return getAlarmManager(index).setRemoteAlarm(setFlag);
	}

	private boolean getLocalAlarm(String device) {
		return getAlarmManager(device).getLocalAlarm();
	}

	private boolean getLocalAlarm(int index) {
		return getAlarmManager(index).getLocalAlarm();
	}

	public boolean getFindLogoState(String device) {
		DebugLogger.i("BleProfileService", "getFindLogoState: ");
		int index = getBleDeviceIndex(device);
		// True when either the device alarm or the phone alarm is on for the slot.
		return getRemoteAlarm(index) || getLocalAlarm(index);
	}

	public boolean getFindLogoState(int index) {
		DebugLogger.i("BleProfileService", "getFindLogoState: ");

		return getRemoteAlarm(index) || getLocalAlarm(index);

	}

	private void openLocalNotice(BluetoothDevice device, int index) {
		// Nothing happens during a call. Any ringing alarm for the device is closed before the
		// connect notification starts.
		if (mTelePhoneState == TelephonyManager.CALL_STATE_IDLE) {

			SettingsRecordDBManager mDBmanager = new SettingsRecordDBManager(mContext);
			BleSettingsRecordData mRecordData = mDBmanager.readSettingsData(device.getAddress());
			mDBmanager.closeDB();

			DebugLogger.i("AlarmManager", "onNotiAlarm: " + index);

			closeLocalAlarm(device.getAddress());
			getAlarmManager(index).onNotiAlarm(mRecordData.getMobileConNotification(), mRecordData.getMobileVibrator(), mRecordData.getMobileLight());
		}
	}

	private void openDisconnectAlarm(String device, int index) {
		DebugLogger.i("dododebug", "openDisAlarmabc");
		openLocalAlarm(index, LocalAlarmManager.DISCONNECT_ALARM);
	}

	private void openLocalAlarm(int index, int openType) {

		// Skipped entirely while a call is ringing or active, including the find-state broadcast.
		if (mTelePhoneState == TelephonyManager.CALL_STATE_IDLE) {

			DebugLogger.i("dododebug", "openLocalAlarmdef");

			SettingsRecordDBManager mDBmanager = new SettingsRecordDBManager(mContext);
			BleSettingsRecordData mRecordData = mDBmanager.readSettingsData(getBleDeviceManager(index).getBleDevice().getAddress());
			mDBmanager.closeDB();

			switch (index) {
			case 0:
				if (openType == LocalAlarmManager.FIND_ALARM) {
					mLocalAlarmManager.openAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileLight());
				} else {
					mLocalAlarmManager.onDisconnectAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileDisconNofitifcation(), mRecordData.getMobileVibrator(), mRecordData.getMobileLight());
				}

				// With the three-minute option, the auto-close runnable fires after
				// ALARM_DURATION. closeLocalAlarm and cloaseLocAlarm both cancel it.
				if (mRecordData.getMobileAlarm3Min()) {
					mHandler.postDelayed(autoCloseAlarm1, ALARM_DURATION);
				}
				break;
			case 1:
				if (openType == LocalAlarmManager.FIND_ALARM) {
					mLocalAlarmManager2.openAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileLight());
				} else {
					mLocalAlarmManager2.onDisconnectAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileDisconNofitifcation(), mRecordData.getMobileVibrator(),
							mRecordData.getMobileLight());
				}
				if (mRecordData.getMobileAlarm3Min()) {
					mHandler.postDelayed(autoCloseAlarm2, ALARM_DURATION);
				}

				break;
			case 2:
				if (openType == LocalAlarmManager.FIND_ALARM) {
					mLocalAlarmManager3.openAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileLight());
				} else {
					mLocalAlarmManager3.onDisconnectAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileDisconNofitifcation(), mRecordData.getMobileVibrator(),
							mRecordData.getMobileLight());
				}
				if (mRecordData.getMobileAlarm3Min()) {
					mHandler.postDelayed(autoCloseAlarm3, ALARM_DURATION);
				}

				break;
			case 3:
				if (openType == LocalAlarmManager.FIND_ALARM) {
					mLocalAlarmManager4.openAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileLight());
				} else {
					mLocalAlarmManager4.onDisconnectAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileDisconNofitifcation(), mRecordData.getMobileVibrator(),
							mRecordData.getMobileLight());
				}
				if (mRecordData.getMobileAlarm3Min()) {
					mHandler.postDelayed(autoCloseAlarm4, ALARM_DURATION);
				}

				break;
			case 4:
				if (openType == LocalAlarmManager.FIND_ALARM) {
					mLocalAlarmManager5.openAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileLight());
				} else {
					mLocalAlarmManager5.onDisconnectAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.getMobileDisconNofitifcation(), mRecordData.getMobileVibrator(),
							mRecordData.getMobileLight());
				}
				if (mRecordData.getMobileAlarm3Min()) {
					mHandler.postDelayed(autoCloseAlarm5, ALARM_DURATION);
				}

				break;
			default:
				break;

			}
			// Sent after the alarm has started, so the UI reads the new state.
			onFindButtonBroadCast(index);
		}
	}

	private void closeLocalAlarm(int index) {
		// Cancels the pending auto-close, stops the alarm and broadcasts. An index outside 0-4
		// does nothing.
		switch (index) {
		case 0:
			mHandler.removeCallbacks(autoCloseAlarm1);
			mLocalAlarmManager.closeLocalAlarm();
			onFindButtonBroadCast(0);
			break;
		case 1:
			mHandler.removeCallbacks(autoCloseAlarm2);
			mLocalAlarmManager2.closeLocalAlarm();
			onFindButtonBroadCast(1);
			break;
		case 2:
			mHandler.removeCallbacks(autoCloseAlarm3);
			mLocalAlarmManager3.closeLocalAlarm();
			onFindButtonBroadCast(2);
			break;
		case 3:
			mHandler.removeCallbacks(autoCloseAlarm4);
			mLocalAlarmManager4.closeLocalAlarm();
			onFindButtonBroadCast(3);
			break;
		case 4:
			mHandler.removeCallbacks(autoCloseAlarm5);
			mLocalAlarmManager5.closeLocalAlarm();
			onFindButtonBroadCast(4);
			break;
		default:
			break;

		}
	}

	private void closeLocalAlarm(String device) {
		// Same as the index form, after an address lookup. An address without a slot does nothing.
		int devIndex = getBleDeviceIndex(device);
		switch (devIndex) {
		case 0:
			mHandler.removeCallbacks(autoCloseAlarm1);
			mLocalAlarmManager.closeLocalAlarm();
			onFindButtonBroadCast(0);
			break;
		case 1:
			mHandler.removeCallbacks(autoCloseAlarm2);
			mLocalAlarmManager2.closeLocalAlarm();
			onFindButtonBroadCast(1);
			break;
		case 2:
			mHandler.removeCallbacks(autoCloseAlarm3);
			mLocalAlarmManager3.closeLocalAlarm();
			onFindButtonBroadCast(2);
			break;
		case 3:
			mHandler.removeCallbacks(autoCloseAlarm4);
			mLocalAlarmManager4.closeLocalAlarm();
			onFindButtonBroadCast(3);
			break;
		case 4:
			mHandler.removeCallbacks(autoCloseAlarm5);
			mLocalAlarmManager5.closeLocalAlarm();
			onFindButtonBroadCast(4);
			break;
		default:
			break;

		}
	}

	private void cloaseLocAlarm(int index) {
		// Like closeLocalAlarm(int) but with no find-state broadcast. closeAllLocalAlarm and the
		// auto-close runnables use it.
		switch (index) {
		case 0:
			mHandler.removeCallbacks(autoCloseAlarm1);
			mLocalAlarmManager.closeLocalAlarm();
			break;
		case 1:
			mHandler.removeCallbacks(autoCloseAlarm2);
			mLocalAlarmManager2.closeLocalAlarm();
			break;
		case 2:
			mHandler.removeCallbacks(autoCloseAlarm3);
			mLocalAlarmManager3.closeLocalAlarm();
			break;
		case 3:
			mHandler.removeCallbacks(autoCloseAlarm4);
			mLocalAlarmManager4.closeLocalAlarm();
			break;
		case 4:
			mHandler.removeCallbacks(autoCloseAlarm5);
			mLocalAlarmManager5.closeLocalAlarm();
			break;
		default:
			break;

		}
	}

	public void closeAllLocalAlarm() {
		for (int i = 0; i < LINK_DEVICES_MAX_NUMBER; i++) {
			cloaseLocAlarm(i);
		}
	}

	/****** Battery level callback ******/
	public void onBatteryValueReceived(int index) {
		DebugLogger.i(TAG, "Battery level received: ");
		Intent broadcast = new Intent(BROADCAST_BATTERY_LEVEL);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, getBleDeviceManager(index).getBleDevice().getAddress());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/****** Decodes a notified value: button presses, alarm state or battery level ******/
	public void onDecodeRXValue(int index, UUID uuid, String device, int value) {

		// Notifications on the battery characteristic carry more than the level. The branches are
		// tested in order and the first match wins, so the exact 0x80 and 0x40 tests must stay
		// ahead of the range and bit tests below.
		if (uuid.equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
			// 0xFF is dropped with no state change and no broadcast.
			if (value != 0xFF) {
				// Exactly 0x80 closes a ringing phone alarm. Otherwise, with the camera closed, it
				// starts the find alarm, and openLocalAlarm broadcasts the find state when it
				// runs. With the camera open it is passed on as a camera capture.
				if (value == 0x80) {
					if (getLocalAlarm(device)) {
						closeLocalAlarm(device);
					} else if (!getCameraOpen(index)) {
						if (getLocalAlarm(device)) {
							closeLocalAlarm(device);
						} else {
							openLocalAlarm(index, LocalAlarmManager.FIND_ALARM);
						}
					} else {
						onCameraButtonBroadCast(device);
					}
				} else if (value == 0x40) {
					// Exactly 0x40 clears the remote alarm flag and refreshes the find state.
					setRemoteAlarm(index, LocalAlarmManager.CLEAR_SETFLAG);
					onFindButtonBroadCast(index);
				} else if ((value < 0x25) && ((value & 0xC0) == 0x00)) {
					setBattaryValue(index, value + 0x25);

					this.onBatteryValueReceived(index);
				} else if ((value >= 0xC0) && (value <= 0xE4)) {
					setBattaryValue(index, (value & 0x3F));
					this.onBatteryValueReceived(index);
				} else if ((value & 0x80) == 0x80) {
					if (getLocalAlarm(device)) {
						closeLocalAlarm(device);
					} else if (!getCameraOpen(index)) {
						if (getLocalAlarm(device)) {
							closeLocalAlarm(device);
						} else {
							openLocalAlarm(index, LocalAlarmManager.FIND_ALARM);
						}
						onFindButtonBroadCast(index);
					} else {
						onCameraButtonBroadCast(device);
					}
				} else if ((value & 0x40) == 0x40) {
					setRemoteAlarm(index, LocalAlarmManager.CLEAR_SETFLAG);
					onFindButtonBroadCast(index);
				} else {
					// Only 0x25-0x3F reach this branch, so 0x25 gives 74 and 0x3F gives 100. With
					// the two branches above, every stored level falls in 0-100.
					setBattaryValue(index, (value & 0x3F) + 0x25);
					this.onBatteryValueReceived(index);
				}
			}
		} else if (uuid.equals(RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
			// The settings value is stored as it arrives. The broadcast carries only the address,
			// and listeners read the value back through getRtrivrSettingsValue.
			setRtrivrSettingsValue(value, index);
			onRtrivrSettingsBroadCast(device);
		}
	}

	/****** RSSI value callback ******/
	public void DecodeRSSI(int index, int rssi) {
		String device = getBleDeviceManager(index).getBleDevice().getAddress();

		RssiManager mRssiManager = getRssiManager(index);

		// RSSI_DEFAULT_VALUE marks a slot with no reading yet. The first reading becomes the
		// smoothed value directly.
		if (mRssiManager.lastRssi == RSSI_DEFAULT_VALUE) {
			mRssiManager.lastRssi = rssi;
		} else {
			// Later readings fill a three-entry buffer. lastRssi changes only when the buffer
			// wraps, on every third reading, and the same smoothed value is reported again in
			// between.
			mRssiManager.rssiBuffer[mRssiManager.rssiindex++] = rssi;
			if (mRssiManager.rssiindex >= RSSI_AVERAGE_MAX) {
				mRssiManager.rssiindex = 0;
				// The new value is the mean of the old value and the strongest buffered reading,
				// and Java division truncates toward zero. For example, old -70 and buffer {-80,
				// -65, -75} give (-70 + -65 + 1) / 2 = -67.
				mRssiManager.lastRssi = (mRssiManager.lastRssi + getMaxRssiValue(mRssiManager.rssiBuffer, RSSI_AVERAGE_MAX) + 1) / 2;
			}
		}

		// The smoothed dBm is mapped to a 0-99 score. That score is both broadcast and zoned.
		int newRSSI = getRSSIValue(mRssiManager.lastRssi);

		onRSSIValueReceived(device, newRSSI);

		// The zone from the score is compared with the slot's zoneLevel, which onBonded loads from
		// the stored settings.
		int zoonCompare = onRSSIZoonCompare(getRSSIZoon(newRSSI), mRssiManager.zoonLevel);

		// 1 raises the alarm after three readings in a row, 2 clears it
		if (zoonCompare == 1) {
			if (!getAlarmManager(index).getZoonAlarmFlag() && !getCameraOpen(index)) {
				// The counter advances only while no zone alarm is set and the camera is closed.
				mRssiManager.newRSSICnt++;
				if (mRssiManager.newRSSICnt >= 3) {
					mRssiManager.newRSSICnt = 0;
					// The phone alarm and the device alarm are raised together. The zone flag then
					// blocks a second raise until a result of 2 clears it.
					openLocalAlarm(index, LocalAlarmManager.FIND_ALARM);
					openRtrivrAlarm(index);
					getAlarmManager(index).setZoonAlarmFlag(true);
				}

			}
		} else if (zoonCompare == 2) {
			mRssiManager.newRSSICnt = 0;
			// This clears only alarms that this check raised. A find alarm started by a button
			// stays on while the zone flag is false.
			if (getAlarmManager(index).getZoonAlarmFlag()) {
				closeLocalAlarm(index);
				closeRtrivrAlarm(index);
				getAlarmManager(index).setZoonAlarmFlag(false);
			}

		} else {
			mRssiManager.newRSSICnt = 0;
		}

		// getRssiManager hands back the live field, so this writes the same object back. Its slot
		// mapping must match getRssiManager, including the fallback to slot one.
		saveRssiManager(index, mRssiManager);
	}

	/**
	 * Maps dBm to a score in 5 dB bands. -50 and above give 99. -59 to -51 add one per dB, so -55
	 * gives 95. From -60 down, each 5 dB band spans ten points at two per dB, so -62 gives 86, -72
	 * gives 66 and -98 gives 4. -100 and below give rssi + 110, so -100 gives 10, -110 gives 0,
	 * and anything lower gives a negative score.
	 */
	private int getRSSIValue(int rSSI) {

		int index = 0;

		if (rSSI >= -50) {
			index = 99;

		} else if (rSSI > -60) {
			index = rSSI + 60 + 90;

		} else if (rSSI > -65) {
			index = 2 * (rSSI + 65) + 80;
		} else if (rSSI > -70) {
			index = 2 * (rSSI + 70) + 70;
		} else if (rSSI > -75) {
			index = 2 * (rSSI + 75) + 60;
		} else if (rSSI > -80) {
			index = 2 * (rSSI + 80) + 50;
		} else if (rSSI > -85) {
			index = 2 * (rSSI + 85) + 40;

		} else if (rSSI > -90) {
			index = 2 * (rSSI + 90) + 30;

		} else if (rSSI > -95) {
			index = 2 * (rSSI + 95) + 20;

		} else if (rSSI > -100) {
			index = 2 * (rSSI + 100) + 0;

		} else {
			index = rSSI + 110;
		}

		return index;
	}

	private int getRSSIZoon(int rSSIValue) {
		// A score of 70 or more is zone 0, 40-69 is zone 1, and below 40 is zone 2, so a higher
		// zone means a weaker signal. For example, -70 dBm scores 70 and is zone 0, -82 scores 46
		// and is zone 1, and -86 scores 38 and is zone 2.
		int zoon = 2;

		if (rSSIValue >= 70) {
			zoon = 0;
		} else if (rSSIValue >= 40) {
			zoon = 1;
		} else {
			zoon = 2;
		}

		return zoon;
	}

	private int onRSSIZoonCompare(int newZoon, int zoonLevel) {
		int ret = 0;

		// Returns 0 when either zone is 4 or more. Because getRSSIZoon never returns such a zone,
		// only a stored zoneLevel of 4 or more gives 0 and turns the check off. It returns 2 for
		// zone 2 or for any zone not above zoneLevel. It returns 1 only when the new zone is 0 or
		// 1 and greater than zoneLevel.
		if ((newZoon < 4) && (zoonLevel < 4)) {
			if (newZoon >= 2) {
				ret = 2;
			} else if (newZoon <= zoonLevel) {
				ret = 2;
			} else {
				ret = 1;
			}
		} else {
			ret = 0;
		}

		return ret;
	}

	public void upDateZoonLevel(String device) {

		SettingsRecordDBManager mDBmanager = new SettingsRecordDBManager(mContext);
		BleSettingsRecordData mRecordData = mDBmanager.readSettingsData(device);
		mDBmanager.closeDB();

		upDateZoonLevel(device, mRecordData.getAntilostLostLevel());
		upDateZoonLevel(device, mRecordData.getAntilostLostLevel());
	}

	public void upDateZoonLevel(String device, int zoonLevel) {
		switch (getBleDeviceIndex(device)) {
		case 0:
			rssiManager1.zoonLevel = zoonLevel;
			break;
		case 1:
			rssiManager2.zoonLevel = zoonLevel;
			break;
		case 2:
			rssiManager3.zoonLevel = zoonLevel;
			break;
		case 3:
			rssiManager4.zoonLevel = zoonLevel;
			break;
		case 4:
			rssiManager5.zoonLevel = zoonLevel;
			break;
		default:
			break;
		}
	}

	public void onRSSIValueReceived(String device, int value) {
		Intent broadcast = new Intent(BROADCAST_RSSI_VALUE);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, device);
		broadcast.putExtra(EXTRA_RSSI_VALUE, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void onConnectionTime(String device) {
		Intent broadcast = new Intent(BROADCAST_CONNECT_TIME);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, device);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void removeDeviceHandler(int index) {
		// removeMessages matches obj by reference, so only messages carrying this slot's manager
		// are dropped, and pending RECONNECT_DEVICE messages stay.
		mHandler.removeMessages(CONNECTED_BONDING, getBleDeviceManager(index));

		mHandler.removeMessages(DISCOVERY_SEVICES, getBleDeviceManager(index));
	}

	public boolean setRtrivrConNotification(String device, boolean enableFlag) {
		boolean isReturn = false;

		int index = getBleDeviceIndex(device);
		BluetoothGatt mGatt = getBleGattManager(index);
		// getService is called before the try, so the slot must have a GATT object. This writer
		// and the two below write to the same Alert Level characteristic without response. The
		// return only says whether the write was started.
		BluetoothGattService mService = mGatt.getService(IMMEIDIATE_ALERT_SERVICE_UUID);

		try {
			if (mService != null) {
				BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
				mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				if (enableFlag == true) {
					mCharacteristic.setValue(CONNOTICIFICATION_ON, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				} else {
					mCharacteristic.setValue(CONNOTICIFICATION_OFF, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				}
				isReturn = mGatt.writeCharacteristic(mCharacteristic);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isReturn = false;
		}
		return isReturn;
	}

	public boolean setRtrivrReconnect(String device, boolean enableFlag) {
		boolean isReturn = false;

		int index = getBleDeviceIndex(device);
		BluetoothGatt mGatt = getBleGattManager(index);

		BluetoothGattService mService = mGatt.getService(IMMEIDIATE_ALERT_SERVICE_UUID);

		try {
			if (mService != null) {
				BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
				mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				if (enableFlag) {
					mCharacteristic.setValue(DISCON_RECONNECT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				} else {
					mCharacteristic.setValue(DISCON_NORECONNECT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				}

				isReturn = mGatt.writeCharacteristic(mCharacteristic);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isReturn = false;
			DebugLogger.w(TAG, "IMMEIDIATE_ALERT_SERVICE_UUID  is not found");
		}
		return isReturn;
	}

	public boolean setRtrivrDisconNotification(String device, boolean enableFlag) {
		boolean isReturn = false;

		int index = getBleDeviceIndex(device);
		BluetoothGatt mGatt = getBleGattManager(index);
		BluetoothGattService mService = mGatt.getService(IMMEIDIATE_ALERT_SERVICE_UUID);

		try {
			if (mService != null) {
				BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
				mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				if (enableFlag == true) {
					mCharacteristic.setValue(DISCONNOTICIFICATION_ON, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				} else {
					mCharacteristic.setValue(DISCONNOTICIFICATION_OFF, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				}
				isReturn = mGatt.writeCharacteristic(mCharacteristic);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isReturn = false;
			DebugLogger.w(TAG, "IMMEIDIATE_ALERT_SERVICE_UUID  is not found");
		}
		return isReturn;
	}

	// 开启按键遥控
	public boolean readRtrivrSettingsState(int index) {

		// Enables notifications on the settings characteristic by writing its configuration
		// descriptor. The values arrive later through onCharacteristicChanged. The return says
		// whether the descriptor write was started.
		boolean isReturn = false;
		DebugLogger.i(TAG, "readRtrivrSettingsState");
		BluetoothGatt mGatt = getBleGattManager(index);
		BluetoothGattService mService = mGatt.getService(RTRIVR_SETTINGS_SERVICE_UUID);
		if (mService != null) {
			try {

				DebugLogger.d(TAG, "enable RTRIVR_SETTINGS_SERVICE_UUID");
				BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(RTRIVR_SETTINGS_CHARACTERISTIC_UUID);
				mGatt.setCharacteristicNotification(mCharacteristic, true);
				BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(RTRIVR_SETTINGS_CHARACTERISTIC_CONFIG);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);// 这里就是通知的意思
				isReturn = mGatt.writeDescriptor(descriptor);
			} catch (Exception e) {
				e.printStackTrace();
				isReturn = false;
				DebugLogger.w(TAG, "RTRIVR_SETTINGS_SERVICE_UUID  is not found");
			}
		}

		return isReturn;
	}

	private boolean openRtrivrAlarm(int index) {

		boolean isReturn = false;
		BluetoothGatt mGatt = null;
		int wrData = FIND_RTRIVR;

		SettingsRecordDBManager mDBmanager = new SettingsRecordDBManager(mContext);
		BleSettingsRecordData mRecordData = mDBmanager.readSettingsData(getBleDeviceManager(index).getBleDevice().getAddress());
		mDBmanager.closeDB();

		if (mRecordData.getRtrivrDisconNotification()) {

		}
		// The value sent is FIND_RTRIVR | ALERT_ENABLE = 0x81.
		wrData |= ALERT_ENABLE;

		switch (index) {
		case 0:
			if (mBluetoothGatt != null) {
				mGatt = mBluetoothGatt;
				// Sending the alarm restarts the battery countdown unless the slot holds
				// STATE_REMOVE.
				if (getBleDeviceManager(0).getReadBattery() != BleProfileService.STATE_REMOVE) {
					getBleDeviceManager(0).setReadBattery(0);
				}

			} else {

				// With no GATT object for the slot, nothing is written and false is returned.
				return isReturn;
			}
			break;
		case 1:
			if (mBluetoothGatt2 != null) {
				mGatt = mBluetoothGatt2;
				if (getBleDeviceManager(1).getReadBattery() != BleProfileService.STATE_REMOVE) {
					getBleDeviceManager(1).setReadBattery(0);
				}

			} else {

				return isReturn;
			}
			break;
		case 2:
			if (mBluetoothGatt3 != null) {
				mGatt = mBluetoothGatt3;
				if (getBleDeviceManager(2).getReadBattery() != BleProfileService.STATE_REMOVE) {
					getBleDeviceManager(2).setReadBattery(0);
				}

			} else {

				return isReturn;
			}
			break;
		case 3:
			if (mBluetoothGatt4 != null) {
				mGatt = mBluetoothGatt4;
				if (getBleDeviceManager(3).getReadBattery() != BleProfileService.STATE_REMOVE) {
					getBleDeviceManager(3).setReadBattery(0);
				}

			} else {

				return isReturn;
			}
			break;
		case 4:
			if (mBluetoothGatt5 != null) {
				mGatt = mBluetoothGatt5;
				if (getBleDeviceManager(4).getReadBattery() != BleProfileService.STATE_REMOVE) {
					getBleDeviceManager(4).setReadBattery(0);
				}

			} else {

				return isReturn;
			}
			break;
		default:
			return isReturn;
		}

		BluetoothGattService mService = mGatt.getService(IMMEIDIATE_ALERT_SERVICE_UUID);

		if (mService != null) {
			try {
				BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
				mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				mCharacteristic.setValue(wrData, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				isReturn = mGatt.writeCharacteristic(mCharacteristic);
			} catch (Exception e) {
				e.printStackTrace();
				isReturn = false;
				DebugLogger.w(TAG, "mEurekaProductTypeCharacteristic  is not found");
			}
		}
		return isReturn;
	}

	private boolean closeRtrivrAlarm(int index) {

		boolean isReturn = false;

		int wrData = OFF_RTRIVR;

		SettingsRecordDBManager mDBmanager = new SettingsRecordDBManager(mContext);
		BleSettingsRecordData mRecordData = mDBmanager.readSettingsData(getBleDeviceManager(index).getBleDevice().getAddress());
		mDBmanager.closeDB();

		if (mRecordData.getRtrivrDisconNotification()) {

		}
		// The value sent is OFF_RTRIVR | ALERT_ENABLE = 0x80.
		wrData |= ALERT_ENABLE;

		// The slot must have a GATT object here.
		BluetoothGatt mGatt = getBleGattManager(index);
		BluetoothGattService mService = mGatt.getService(IMMEIDIATE_ALERT_SERVICE_UUID);

		if (mService != null) {
			try {
				BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
				mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				mCharacteristic.setValue(wrData, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				isReturn = mGatt.writeCharacteristic(mCharacteristic);
			} catch (Exception e) {
				e.printStackTrace();
				isReturn = false;
				DebugLogger.w(TAG, "mEurekaProductTypeCharacteristic  is not found");
			}
		}
		return isReturn;
	}

	/****** Rtrivr product id write ******/
	public boolean writeProductTypeID(final int index) {

		boolean isReturn = false;

		BluetoothGatt mGatt = getBleGattManager(index);
		if (mGatt != null) {
			BluetoothGattService mService = mGatt.getService(PRODUCT_TYPE_SERVICE_UUID);
			if (mService != null) {
				try {
					BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(PRODUCT_TYPE_CHARACTERISTIC_UUID);
					mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					// Writes ANTILOST_ID without response. Once the write is reported,
					// onCharacteristicWrite enables battery notifications.
					mCharacteristic.setValue(ANTILOST_ID, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

					isReturn = mGatt.writeCharacteristic(mCharacteristic);
				} catch (Exception e) {
					e.printStackTrace();
					isReturn = false;
					DebugLogger.w(TAG, "PRODUCT_TYPE_SERVICE_UUID  is not found");
				}

			}
		}
		return isReturn;
	}

	public boolean startDiscoverServices(int index) {
		// Returns false when the slot has no GATT object or the index is outside 0-4.
		switch (index) {
		case 0:
			if (mBluetoothGatt != null) {
				return mBluetoothGatt.discoverServices();
			}
			break;
		case 1:
			if (mBluetoothGatt2 != null) {
				return mBluetoothGatt2.discoverServices();
			}
			break;
		case 2:
			if (mBluetoothGatt3 != null) {
				return mBluetoothGatt3.discoverServices();
			}
			break;
		case 3:
			if (mBluetoothGatt4 != null) {
				return mBluetoothGatt4.discoverServices();
			}
			break;
		case 4:
			if (mBluetoothGatt5 != null) {
				return mBluetoothGatt5.discoverServices();
			}
			break;
		default:
			break;
		}

		return false;
	}

	/****** Enable ANTILOST BATTERY notification ******/
	public boolean battaryNotificationEnable(final int index) {
		boolean isReturn = false;
		BluetoothGatt mGatt = getBleGattManager(index);
		// Called both from the write callback and from readRSSI's countdown. The slot must have a
		// GATT object, because getService is called outside the try.
		BluetoothGattService mService = mGatt.getService(BATTERY_SERVICE_UUID);
		if (mService != null) {
			try {
				/****** ANTILOST BATTERY ******/
				DebugLogger.d(TAG, "enable mBatteryCharacteristic AntiLost");
				BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
				mGatt.setCharacteristicNotification(mCharacteristic, true);
				BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(BATTERY_CLIENT_CHARACTERISTIC_CONFIG);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);// 这里就是通知的意思
				// 这里就是写使能了,会在notify那里得到回应结果
				isReturn = mGatt.writeDescriptor(descriptor);

			} catch (Exception e) {
				e.printStackTrace();
				isReturn = false;
				DebugLogger.w(TAG, "mBatteryCharacteristic  is not found");

			}

		}
		return isReturn;
	}

	private void resetReadBattery(int index) {
		// STATE_REMOVE is also the stopped value of the battery counter, and readRSSI and
		// openRtrivrAlarm leave that value alone.
		getBleDeviceManager(index).setReadBattery(BleProfileService.STATE_REMOVE);
	}

	/***** BASIC BLUETOOTH MODULE ******/
	/****** periodic RSSI read, connection time and battery refresh ******/
	public void readRSSI() {
		// Called once a second. For each connected slot, RSSI is read only for the device in
		// mDeviceSelected, the connection-time broadcast goes out for every slot, and the battery
		// counter advances unless it holds STATE_REMOVE.
		if (mBluetoothGatt != null && getGattConnectState(0) == BleProfileService.STATE_CONNECTED) {

			// mDeviceSelected is cleared in onUnbind, which stops all RSSI reads and so every zone
			// alarm.
			if (mDeviceSelected != null && mDeviceSelected.equals(mBluetoothGatt.getDevice().getAddress())) {
				mBluetoothGatt.readRemoteRssi();
			}
			onConnectionTime(mBluetoothGatt.getDevice().getAddress());

			if (getBleDeviceManager(0).getReadBattery() != BleProfileService.STATE_REMOVE) {
				getBleDeviceManager(0).addReadBattery();
				// From the 60th tick on, the notification descriptor is rewritten on every tick
				// until onBonded or openRtrivrAlarm resets the counter.
				if (getBleDeviceManager(0).getReadBattery() >= READ_BATTERY_DELAY) {
					battaryNotificationEnable(0);
				}
			}

		}

		if (mBluetoothGatt2 != null && getGattConnectState(1) == BleProfileService.STATE_CONNECTED) {

			if (mDeviceSelected != null && mDeviceSelected.equals(mBluetoothGatt2.getDevice().getAddress())) {
				mBluetoothGatt2.readRemoteRssi();
			}
			onConnectionTime(mBluetoothGatt2.getDevice().getAddress());

			if (getBleDeviceManager(1).getReadBattery() != BleProfileService.STATE_REMOVE) {
				getBleDeviceManager(1).addReadBattery();
				if (getBleDeviceManager(1).getReadBattery() >= READ_BATTERY_DELAY) {
					battaryNotificationEnable(1);
				}
			}

		}

		if (mBluetoothGatt3 != null && getGattConnectState(2) == BleProfileService.STATE_CONNECTED) {

			if (mDeviceSelected != null && mDeviceSelected.equals(mBluetoothGatt3.getDevice().getAddress())) {
				mBluetoothGatt3.readRemoteRssi();
			}
			onConnectionTime(mBluetoothGatt3.getDevice().getAddress());

			if (getBleDeviceManager(2).getReadBattery() != BleProfileService.STATE_REMOVE) {
				getBleDeviceManager(2).addReadBattery();
				if (getBleDeviceManager(2).getReadBattery() >= READ_BATTERY_DELAY) {
					battaryNotificationEnable(2);
				}
			}

		}

		if (mBluetoothGatt4 != null && getGattConnectState(3) == BleProfileService.STATE_CONNECTED) {

			if (mDeviceSelected != null && mDeviceSelected.equals(mBluetoothGatt4.getDevice().getAddress())) {
				mBluetoothGatt4.readRemoteRssi();
			}
			onConnectionTime(mBluetoothGatt4.getDevice().getAddress());

			if (getBleDeviceManager(3).getReadBattery() != BleProfileService.STATE_REMOVE) {
				getBleDeviceManager(3).addReadBattery();
				if (getBleDeviceManager(3).getReadBattery() >= READ_BATTERY_DELAY) {
					battaryNotificationEnable(3);
				}
			}

		}

		if (mBluetoothGatt5 != null && getGattConnectState(4) == BleProfileService.STATE_CONNECTED) {

			if (mDeviceSelected != null && mDeviceSelected.equals(mBluetoothGatt5.getDevice().getAddress())) {
				mBluetoothGatt5.readRemoteRssi();
			}
			onConnectionTime(mBluetoothGatt5.getDevice().getAddress());

			if (getBleDeviceManager(4).getReadBattery() != BleProfileService.STATE_REMOVE) {
				getBleDeviceManager(4).addReadBattery();
				if (getBleDeviceManager(4).getReadBattery() >= READ_BATTERY_DELAY) {
					battaryNotificationEnable(4);
				}
			}

		}

	}

	private void clearAllRssiValue() {
		rssiManager1.clearRssiValue();
		rssiManager2.clearRssiValue();
		rssiManager3.clearRssiValue();
		rssiManager4.clearRssiValue();
		rssiManager5.clearRssiValue();
	}

	private void clearRssiValue(int index) {
		getRssiManager(index).clearRssiValue();
	}

	private int getMaxRssiValue(int[] buf, int count) {

		// The result is the largest of the first count entries, or RSSI_DEFAULT_VALUE if every
		// entry is lower.
		int rssi = RSSI_DEFAULT_VALUE;

		for (int i = 0; i < count; i++) {
			if (rssi <= buf[i]) {
				rssi = buf[i];
			}
		}

		return rssi;
	}

	public void startApplyLocation() {
		Message message = new Message();
		message.what = APPLY_LOCATION;
		// Delayed 300 ms. The handler skips it if the selected location source is unavailable.
		mHandler.sendMessageDelayed(message, 300);
	}

	public void saveLostRecord(BluetoothDevice device, int devIndex) {

		// Posted rather than run directly, so that location work happens on mHandler's thread 300
		// ms later.
		Message message = new Message();
		message.what = SAVE_LOSTRECORD;
		message.obj = getBleDeviceManager(devIndex);
		mHandler.sendMessageDelayed(message, 300);

	}

	private void saveLostRecord(BluetoothDevice device) {

		LostRecordData mLostRecordData = new LostRecordData();
		// The name comes from the connected-device records. The time uses the pattern
		// yyyy-MM-dd-HH:mm:ss in the default locale and time zone.
		mLostRecordData.setLostDevName(getDeviceName(device));

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

		Date curDate = new Date(System.currentTimeMillis());
		String lostTime = formatter.format(curDate);

		mLostRecordData.setLostTime(lostTime);

		// A Constant.SelectMap of 0 uses the Baidu client; any other value uses the platform
		// LocationManager.
		if (Constant.SelectMap == 0) {
			getBaiduMapLocation mgetBaiduMapLocation = new getBaiduMapLocation(mLostRecordData);
			mgetBaiduMapLocation.start();
		} else {
			getGoogleMapLocation mgetGoogleMapLocation = new getGoogleMapLocation(mLostRecordData);
			mgetGoogleMapLocation.start();
		}

	}

	private void applyLocation() {

		// Only the Google path prefetches here: it reads the last known fix and asks for one GPS
		// update to fill mLocation.
		if (Constant.SelectMap != 0) {
			/*****************GOOGLE LOCATION ********************/
			isGoogleMapEnable = initialGoogleLocation();
			startGoogleLocation(true);
		}
	}

	private void closeLocation() {
		if (Constant.SelectMap == 0) {
			/*****************BAIDU LOCATION ********************/
			closeBaiduLocation();
		} else {
			/*****************GOOGLE LOCATION ********************/
			stopGoogleLocation();
		}
	}

	public boolean openBaiduLocation(boolean isStart) {

		// Any running client is released first, so only one listener is registered at a time. This
		// overload leaves isRequestSingleUpdate unchanged, while the one without arguments clears
		// it.
		if (mLocClient != null) {
			closeBaiduLocation();
		}

		if (mLocClient == null) {
			mLocClient = new LocationClient(mContext);
			locData = new LocationData();

			mLocClient.registerLocationListener(myListener); // 注册监听函数
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			// Asks for a fix every 1000 ms until the client is released.
			option.setScanSpan(1000);
			mLocClient.setLocOption(option);
			mLocClient.start();
		}

		return true;
	}

	public boolean openBaiduLocation() {

		if (mLocClient != null) {
			closeBaiduLocation();
		}

		isRequestSingleUpdate = false;

		if (mLocClient == null) {
			mLocClient = new LocationClient(mContext);
			locData = new LocationData();

			mLocClient.registerLocationListener(myListener); // 注册监听函数
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			option.setScanSpan(1000);
			mLocClient.setLocOption(option);
			mLocClient.start();
		}
		return true;
	}

	private void closeBaiduLocation() {

		// Does nothing when no client exists.
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(myListener); // 取消监听函数
			mLocClient = null;
		}
	}

	public void sendKeyIntent() {
		// Instrumentation's synchronous key methods refuse to run on the main thread, so the key
		// press is sent from a new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_UP);
			}
		}).start();
	}

	public class BaiduLocationListenner implements BDLocationListener {

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {

			// A null location is ignored and leaves the flag unchanged.
			if (location != null) {
				// locData is filled before the flag is raised, and the waiting thread reads it
				// once the flag is true.
				locData.latitude = location.getLatitude();
				locData.longitude = location.getLongitude();

				location.getTime();
				isRequestSingleUpdate = true;

			}
		}
	}

	/*******************
	 * GOOGLE MAP GPS SETTINGS
	 **************************************************************/

	private void openGPSSettings() {
		// Switches the GPS provider to the opposite of its current state.
		if (getGpsEnable()) {
			Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, false);
		} else {
			Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, true);
		}
	}

	private Location getGoogleLostLocation() {
		return mLocation;
	}

	private boolean initialGoogleLocation() {
		boolean isPass = false;

		// Returns true only when GPS is enabled. The LocationManager and last known fix are
		// fetched once; later calls keep the first manager and do not refresh mLocation.
		if (!getGpsEnable()) {
			DebugLogger.i("googlemap", "gps is close");
		} else {
			DebugLogger.i("googlemap", "getLostLocation");
			if (mLocationManager == null) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setPowerRequirement(Criteria.POWER_LOW);

				mLocationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
				String provider = mLocationManager.getBestProvider(criteria, true);
				mLocation = mLocationManager.getLastKnownLocation(provider);
			}
			isPass = true;
		}

		return isPass;

	}

	public boolean startGoogleLocation(boolean isStart) {

		boolean isStartLocation = false;
		// Needs the mLocationManager built by initialGoogleLocation, and both check that GPS is
		// enabled.
		isGoogleMapEnable = getGpsEnable();

		if (!isGoogleMapEnable) {
			DebugLogger.i("googlemap", "gps is enable");
		} else {
			// With a null looper the update arrives on the calling thread's looper, so callers
			// must run on a looper thread such as mHandler's.
			mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
			isStartLocation = true;
		}
		return isStartLocation;
	}

	public boolean startGoogleLocation() {

		boolean isStartLocation = false;

		// Clears the flag first, so the waiting thread only takes a fix from this request.
		isRequestSingleUpdate = false;
		isGoogleMapEnable = getGpsEnable();

		if (!isGoogleMapEnable) {
			DebugLogger.i("googlemap", "gps is enable");
		} else {
			mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
			isStartLocation = true;
		}
		return isStartLocation;

	}

	private void stopGoogleLocation() {
		// Does nothing before initialGoogleLocation has created the manager.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	private boolean getGpsEnable() {
		return Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER);
	}

	private boolean checkLocationOpen() {
		boolean isOpenLocation = false;
		// Baidu needs an available network; Google needs the GPS provider enabled.
		if (Constant.SelectMap == 0) {
			isOpenLocation = isOpenNetwork();
		} else {
			isOpenLocation = getGpsEnable();
		}
		return isOpenLocation;
	}

	private boolean isOpenNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isAvailable();
		}
		return false;
	}

	// Bluetooth Service

	private boolean isBLEEnabled() {
		// Fetches the adapter here if initialize did not obtain it.
		if (mBluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

		}
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	private static IntentFilter makeIntentFilter() {

		final IntentFilter intentFilter = new IntentFilter();
		// Used with LocalBroadcastManager, so the system's adapter state broadcast listed here
		// never arrives through it.
		intentFilter.addAction("BRAODCAST_CAMERA");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	static IntentFilter btIntetnFilter() {

		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	LocalAlarmManager getAlarmManager(String device) {
		return getAlarmManager(getBleDeviceIndex(device));
	}

	private RssiManager getRssiManager(int index) {
		// Same slot mapping as getBleDeviceManager, with out-of-range indices falling back to slot
		// one.
		RssiManager rssiManager = rssiManager1;

		switch (index) {
		case 0:
			rssiManager = rssiManager1;
			break;
		case 1:
			rssiManager = rssiManager2;
			break;
		case 2:
			rssiManager = rssiManager3;
			break;
		case 3:
			rssiManager = rssiManager4;
			break;
		case 4:
			rssiManager = rssiManager5;
			break;
		default:
			rssiManager = rssiManager1;
			break;
		}
		return rssiManager;
	}

	private void saveRssiManager(int index, RssiManager rssiManager) {

		// Index 0 and any out-of-range index write slot one, matching the fallback in
		// getRssiManager.
		switch (index) {
		case 1:
			if (rssiManager2 != null) {
				rssiManager2 = null;
			}
			rssiManager2 = rssiManager;
			break;
		case 2:
			if (rssiManager3 != null) {
				rssiManager3 = null;
			}
			rssiManager3 = rssiManager;
			break;
		case 3:
			if (rssiManager4 != null) {
				rssiManager4 = null;
			}
			rssiManager4 = rssiManager;
			break;
		case 4:
			if (rssiManager5 != null) {
				rssiManager5 = null;
			}
			rssiManager5 = rssiManager;
			break;
		default:
			if (rssiManager1 != null) {
				rssiManager1 = null;
			}
			rssiManager1 = rssiManager;
			break;
		}
	}

	LocalAlarmManager getAlarmManager(int index) {
		// Indices outside 0-4 fall back to the first alarm manager.
		LocalAlarmManager mLocalAlarm = mLocalAlarmManager;
		switch (index) {
		case 0:
			mLocalAlarm = mLocalAlarmManager;
			break;
		case 1:
			mLocalAlarm = mLocalAlarmManager2;
			break;
		case 2:
			mLocalAlarm = mLocalAlarmManager3;
			break;
		case 3:
			mLocalAlarm = mLocalAlarmManager4;
			break;
		case 4:
			mLocalAlarm = mLocalAlarmManager5;
			break;
		default:
			mLocalAlarm = mLocalAlarmManager;
			break;
		}
		return mLocalAlarm;
	}

	BluetoothGatt getBleGattManager(int index) {

		// Indices outside 0-4 fall back to slot 0. The result is null when the slot has no GATT
		// object.
		BluetoothGatt mGatt = mBluetoothGatt;

		switch (index) {
		case 0:
			mGatt = mBluetoothGatt;
			break;
		case 1:
			mGatt = mBluetoothGatt2;
			break;
		case 2:
			mGatt = mBluetoothGatt3;
			break;
		case 3:
			mGatt = mBluetoothGatt4;
			break;
		case 4:
			mGatt = mBluetoothGatt5;
			break;

		default:
			mGatt = mBluetoothGatt;
			break;
		}
		return mGatt;
	}

	BleDeviceManager getBleDeviceManager(int index) {

		// Indices outside 0-4, including -1 and the 5-9 codes from getBleDeviceIndex, fall back to
		// slot 0, so callers passing such values act on slot 0.
		BleDeviceManager bleDeviceManager = bleDeviceManager1;

		switch (index) {
		case 0:
			bleDeviceManager = bleDeviceManager1;
			break;
		case 1:
			bleDeviceManager = bleDeviceManager2;
			break;
		case 2:
			bleDeviceManager = bleDeviceManager3;
			break;
		case 3:
			bleDeviceManager = bleDeviceManager4;
			break;
		case 4:
			bleDeviceManager = bleDeviceManager5;
			break;
		default:
			bleDeviceManager = bleDeviceManager1;
			break;
		}
		return bleDeviceManager;
	}

	private boolean checkIsSamsung() {

		// The brand is lowercased before comparing, so any capitalisation matches.
		String brand = Build.BRAND;
		DebugLogger.e(TAG, " brand:" + brand);
		if (brand.toLowerCase().equals("samsung")) {
			return true;
		} else {
			return false;
		}
	}

	public void connectGatt() {

		// Always rebuilds the slot-0 GATT object, on the isSamsung path too. The reconnect
		// watchdog and the non-isSamsung reconnect use it. The slot must hold a device.
		if (bleDeviceManager1.getBleDeviceExist() && bleDeviceManager1.getBleDevice() != null) {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt.disconnect();
				mBluetoothGatt = null;
			}
			// autoConnect false makes a direct connection attempt. If it does not complete, the 30
			// s watchdog issues the next one.
			mBluetoothGatt = bleDeviceManager1.getBleDevice().connectGatt(mContext, false, mGattCallback);
			mBluetoothGatt.connect();
		} else {

			DebugLogger.e(TAG, "the bleDeviceManager1 is null, please reset the bluetoothDevice");
		}

	}

	public void connectGatt2() {

		if (bleDeviceManager2.getBleDeviceExist() && bleDeviceManager2.getBleDevice() != null) {
			if (mBluetoothGatt2 != null) {
				mBluetoothGatt2.close();
				mBluetoothGatt2.disconnect();
				mBluetoothGatt2 = null;
			}

			mBluetoothGatt2 = bleDeviceManager2.getBleDevice().connectGatt(mContext, false, mGattCallback2);
			mBluetoothGatt2.connect();
		} else {
			DebugLogger.e(TAG, "the bleDeviceManager2 is null, please reset the bluetoothDevice");
		}
	}

	public void connectGatt3() {

		if (bleDeviceManager3.getBleDeviceExist() && bleDeviceManager3.getBleDevice() != null) {
			if (mBluetoothGatt3 != null) {
				mBluetoothGatt3.close();
				mBluetoothGatt3.disconnect();
				mBluetoothGatt3 = null;
			}
			mBluetoothGatt3 = bleDeviceManager3.getBleDevice().connectGatt(mContext, false, mGattCallback3);
			mBluetoothGatt3.connect();
		} else {
			DebugLogger.e(TAG, "the bleDeviceManager3 is null, please reset the bluetoothDevice");
		}

	}

	public void connectGatt4() {

		if (bleDeviceManager4.getBleDeviceExist() && bleDeviceManager4.getBleDevice() != null) {
			if (mBluetoothGatt4 != null) {
				mBluetoothGatt4.close();
				mBluetoothGatt4.disconnect();
				mBluetoothGatt4 = null;
			}
			mBluetoothGatt4 = bleDeviceManager4.getBleDevice().connectGatt(mContext, false, mGattCallback4);
			mBluetoothGatt4.connect();
		} else {
			DebugLogger.e(TAG, "the bleDeviceManager4 is null, please reset the bluetoothDevice");
		}

	}

	public void connectGatt5() {

		if (bleDeviceManager5.getBleDeviceExist() && bleDeviceManager5.getBleDevice() != null) {
			if (mBluetoothGatt5 != null) {
				mBluetoothGatt5.close();
				mBluetoothGatt5.disconnect();
				mBluetoothGatt5 = null;
			}
			mBluetoothGatt5 = bleDeviceManager5.getBleDevice().connectGatt(mContext, false, mGattCallback5);
			mBluetoothGatt5.connect();
		} else {
			DebugLogger.e(TAG, "the bleDeviceManager2 is null, please reset the bluetoothDevice");
		}

	}

	String getDeviceName(BluetoothDevice device) {
		String deviceName;
		ConnectedRecordDBManager mDbManager = new ConnectedRecordDBManager(mContext);

		deviceName = mDbManager.queryDevName(device);
		mDbManager.closeDB();

		return deviceName;
	}

	public int getBleDeviceIndex(BluetoothDevice device) {
		return getBleDeviceIndex(device.getAddress());
	}

	/**
	 * Returns the slot (0-4) holding this device; otherwise the first free slot
	 * plus {@link #LINK_DEVICES_MAX_NUMBER}; -1 if all slots are taken.
	 */
	public int getBleDeviceIndex(String device) {
		int index = -1;

		// Addresses are compared exactly, so the case must match the stored address.
		if (getBleDeviceManager(0).getBleDeviceExist() && device.equals(getBleDeviceManager(0).getAddress())) {
			index = LINK_DEVICE_NUM1;
		} else if (getBleDeviceManager(1).getBleDeviceExist() && device.equals(getBleDeviceManager(1).getAddress())) {
			index = LINK_DEVICE_NUM2;
		} else if (getBleDeviceManager(2).getBleDeviceExist() && device.equals(getBleDeviceManager(2).getAddress())) {
			index = LINK_DEVICE_NUM3;
		} else if (getBleDeviceManager(3).getBleDeviceExist() && device.equals(getBleDeviceManager(3).getAddress())) {
			index = LINK_DEVICE_NUM4;
		} else if (getBleDeviceManager(4).getBleDeviceExist() && device.equals(getBleDeviceManager(4).getAddress())) {
			index = LINK_DEVICE_NUM5;
		} else if (!getBleDeviceManager(0).getBleDeviceExist()) {
			index = LINK_DEVICES_MAX_NUMBER;
		} else if (!getBleDeviceManager(1).getBleDeviceExist()) {
			index = LINK_DEVICES_MAX_NUMBER + 1;
		} else if (!getBleDeviceManager(2).getBleDeviceExist()) {
			index = LINK_DEVICES_MAX_NUMBER + 2;
		} else if (!getBleDeviceManager(3).getBleDeviceExist()) {
			index = LINK_DEVICES_MAX_NUMBER + 3;
		} else if (!getBleDeviceManager(4).getBleDeviceExist()) {
			index = LINK_DEVICES_MAX_NUMBER + 4;
		}
		return index;

	}

	private void addBleDevice(int index, BluetoothDevice device) {
		getBleDeviceManager(index).setBleDevice(device);
	}

	public int getGattConnectState(int devIndex) {
		return getBleDeviceManager(devIndex).getConnectState();
	}

	public int getGattConnectState(BluetoothDevice device) {
		return getBleDeviceManager(getBleDeviceIndex(device)).getConnectState();
	}

	public int getGattConnectState(String device) {
		return getBleDeviceManager(getBleDeviceIndex(device)).getConnectState();
	}

	public boolean openGatt(BluetoothDevice device) {
		DebugLogger.i("BleProfileService", "Start Gatt ...");
		int devIndex = getBleDeviceIndex(device);

		// 5-9 are turned back into the free slot number, and -1 (no free slot) returns false.
		if (devIndex >= LINK_DEVICES_MAX_NUMBER) {
			devIndex = devIndex - LINK_DEVICES_MAX_NUMBER;
		}
		DebugLogger.i("BleProfileService", "Start Gatt ...id: " + devIndex);
		if (devIndex >= 0 && openGatt(device, devIndex)) {
			return true;
		}
		return false;
	}

	public boolean openGatt(BluetoothDevice device, int devIndex) {
		boolean retCode = false;

		if (mBluetoothAdapter == null || device == null) {
			DebugLogger.w("BleProfileService", "BluetoothAdapter not initialized or unspecified address.");

			return retCode;
		}

		if (!isBLEEnabled())
			return retCode;

		if (devIndex >= LINK_DEVICES_MAX_NUMBER) {
			return retCode;
		}

		// The previous link is closed first. On the isSamsung path the object survives and is
		// reconnected; otherwise a new one is created with autoConnect false.
		closeGatt(devIndex);

		// true means a connect was requested, not that it succeeded; the callbacks report the
		// outcome.
		retCode = true;
		switch (devIndex) {
		case 0:
			if (mBluetoothGatt == null || isSamsung == false) {
				mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
			}

			mBluetoothGatt.connect();
			break;
		case 1:
			if (mBluetoothGatt2 == null || isSamsung == false) {
				mBluetoothGatt2 = device.connectGatt(mContext, false, mGattCallback2);
			}
			mBluetoothGatt2.connect();
			break;

		case 2:
			if (mBluetoothGatt3 == null || isSamsung == false) {
				mBluetoothGatt3 = device.connectGatt(mContext, false, mGattCallback3);
			}

			mBluetoothGatt3.connect();
			break;
		case 3:
			if (mBluetoothGatt4 == null || isSamsung == false) {
				mBluetoothGatt4 = device.connectGatt(mContext, false, mGattCallback4);
			}
			mBluetoothGatt4.connect();
			break;
		case 4:
			if (mBluetoothGatt5 == null || isSamsung == false) {
				mBluetoothGatt5 = device.connectGatt(mContext, false, mGattCallback5);
			}

			mBluetoothGatt5.connect();

			break;
		default:
			break;
		}

		return retCode;
	}

	public void closeAllGatt() {
		for (int i = 0; i < LINK_DEVICES_MAX_NUMBER; i++) {
			closeGatt(i);
		}
	}

	/** On Samsung devices the GATT is only disconnected and kept for reuse. */
	public boolean closeGatt(int index) {
		// Returns true only when a GATT object was closed and cleared, so the isSamsung path
		// always returns false.
		boolean isReturn = false;

		switch (index) {
		case 0:
			if (isSamsung) {
				if (mBluetoothGatt != null) {
					mBluetoothGatt.disconnect();
				}
			} else {
				synchronized (this) {
					if (mBluetoothGatt != null) {
						mBluetoothGatt.close();
						mBluetoothGatt = null;
						isReturn = true;
					}
				}
			}
			break;
		case 1:
			if (isSamsung) {

				if (mBluetoothGatt2 != null) {

					mBluetoothGatt2.disconnect();
				}
			} else {
				synchronized (this) {
					if (mBluetoothGatt2 != null) {
						mBluetoothGatt2.close();
						mBluetoothGatt2 = null;
						isReturn = true;
					}

				}
			}
			break;
		case 2:
			if (isSamsung) {
				if (mBluetoothGatt3 != null) {
					mBluetoothGatt3.disconnect();
				}
			} else {
				synchronized (this) {
					if (mBluetoothGatt3 != null) {
						mBluetoothGatt3.close();
						mBluetoothGatt3 = null;
						isReturn = true;
					}
				}
			}

			break;
		case 3:
			if (isSamsung) {
				if (mBluetoothGatt4 != null) {
					mBluetoothGatt4.disconnect();
				}
			} else {
				synchronized (this) {
					if (mBluetoothGatt4 != null) {
						mBluetoothGatt4.close();
						mBluetoothGatt4 = null;
						isReturn = true;
					}
				}
			}

			break;

		case 4:
			if (isSamsung) {
				if (mBluetoothGatt5 != null) {
					mBluetoothGatt5.disconnect();
				}
			} // Close Gatt
			else {
				synchronized (this) {
					if (mBluetoothGatt5 != null) {
						mBluetoothGatt5.close();
						mBluetoothGatt5 = null;
						isReturn = true;
					}
				}
			}

			break;
		default:
			break;
		}
		return isReturn;
	}

	public boolean getReconnect(BluetoothDevice device) {

		// Returns false while Bluetooth is off, which ends the reconnect retries in
		// onErrorReconnect.
		if (!isBLEEnabled()) {
			return false;
		}

		SettingsRecordDBManager mDBmanager = new SettingsRecordDBManager(mContext);
		BleSettingsRecordData mSettingsRecordData = mDBmanager.readSettingsData(device.getAddress());

		mDBmanager.writeSettingsData(mSettingsRecordData);
		mDBmanager.closeDB();

		return mSettingsRecordData.getMobileReconnect();

	}

	public void reConnect(int devIndex) {
		// The slot is torn down first. RECONNECT_DEVICE follows 500 ms later, and
		// removeDeviceHandler does not cancel it.
		disconnect(devIndex);
		Message message = new Message();
		message.what = RECONNECT_DEVICE;
		message.obj = getBleDeviceManager(devIndex);
		mHandler.sendMessageDelayed(message, 500);
	}

	/**
	 * Neither sets the disconnect type nor broadcasts; callers do both.
	 */
	public void disconnect(int index) {
		// Clearing this flag makes the next battery notification re-enable settings notifications
		// after a reconnect.
		setRtrivrSettingsEnable(index, false);
		closeGatt(index);
		clearRssiValue(index);
		// Stops the battery countdown until onBonded restarts it.
		resetReadBattery(index);
	}

	public void disconnect(String device) {
		disconnect(getBleDeviceIndex(device));
	}

	public void removeReconnect(int index) {
		switch (index) {
		case 0:
			mHandler.removeCallbacks(runnableReconnect);
			break;
		case 1:
			mHandler.removeCallbacks(runnableReconnect2);
			break;
		case 2:
			mHandler.removeCallbacks(runnableReconnect3);
			break;

		case 3:
			mHandler.removeCallbacks(runnableReconnect4);
			break;

		case 4:
			mHandler.removeCallbacks(runnableReconnect5);
			break;
		default:
			break;
		}

	}

	Runnable runnableReconnect = new Runnable() {

		@Override
		public void run() {
			// Reposts itself before connecting, so attempts repeat every 30 s until the manager
			// reports connected or removeReconnect removes it.
			if (!bleDeviceManager1.isConnected()) {
				mHandler.postDelayed(this, 30 * 1000);
				connectGatt();
			}
		}
	};

	Runnable runnableReconnect2 = new Runnable() {

		@Override
		public void run() {
			if (!bleDeviceManager2.isConnected()) {
				mHandler.postDelayed(this, 30 * 1000);
				connectGatt2();
			}
		}
	};

	Runnable runnableReconnect3 = new Runnable() {

		@Override
		public void run() {
			if (!bleDeviceManager3.isConnected()) {
				mHandler.postDelayed(this, 30 * 1000);
				connectGatt3();
			}
		}
	};

	Runnable runnableReconnect4 = new Runnable() {

		@Override
		public void run() {
			if (!bleDeviceManager4.isConnected()) {
				mHandler.postDelayed(this, 30 * 1000);
				connectGatt4();
			}
		}
	};

	Runnable runnableReconnect5 = new Runnable() {

		@Override
		public void run() {
			if (!bleDeviceManager5.isConnected()) {
				mHandler.postDelayed(this, 30 * 1000);
				connectGatt5();
			}
		}
	};

	public void deleteDevice(String device) {
		DebugLogger.d(TAG, "deleteDevice");
		// deleteDisconnect is set before the link is closed, so the drop callback ends quietly.
		setDisconnType(getBleDeviceIndex(device), deleteDisconnect);
		closeLocalAlarm(device);
		disconnect(device);
		// The watchdog is removed while the address still maps to its slot. Freeing the slot
		// ends that mapping.
		removeReconnect(getBleDeviceIndex(device));
		getBleDeviceManager(getBleDeviceIndex(device)).removeBleDevice();
	}


	public void onErrorLocalAlarm(int index, BluetoothDevice device) {
		DebugLogger.i("dododebug", "onErrorLocalAlarm: index " + index);
		DebugLogger.i("dododebug", "onErrorLocalAlarm: getDisconnType(index) " + getDisconnType(index));
		// Only a drop marked as a loss saves a record and rings here. The error itself has already
		// been reported and rescheduled by onError. As in onErrorReconnect, the slot is then
		// marked reConnectFail, so failed retries neither save nor ring again.
		switch (getDisconnType(index)) {
		case lossDisconnect:
			saveLostRecord(device, index);
			openDisconnectAlarm(device.getAddress(), index);
			onFindButtonBroadCast(index);
			setDisconnType(index, reConnectFail);
			break;

		default:
			break;
		}

	}

	public void onErrorReconnect(int index, BluetoothDevice device) {

		// The disconnect type set before a link drops decides the outcome. User, delete and idle
		// drops end quietly. A loss saves a record, rings the disconnect alarm and may reconnect.
		// A failed reconnect only retries.
		switch (getDisconnType(index)) {
		case deleteDisconnect:
			setDisconnType(index, disconnectIdle);
			onDeviceDisconnected(index);
			break;

		case userDisconnect:
			setDisconnType(index, disconnectIdle);
			onDeviceDisconnected(index);

			break;

		case disconnectIdle:
			setDisconnType(index, disconnectIdle);
			onDeviceDisconnected(index);
			break;

		case lossDisconnect:
			// The lost record is requested whether or not reconnecting is enabled. It is saved
			// only if the SAVE_LOSTRECORD handler finds a network or GPS available.
			saveLostRecord(device, index);
			if (getReconnect(device)) {
				reConnect(index);

				// Set after reConnect so that further drops during the retry take the
				// reConnectFail branch, which neither saves another record nor rings again.
				setDisconnType(index, reConnectFail);
				onDeviceConnecting(index);
			} else {
				setDisconnType(index, disconnectIdle);
				// With reconnect off, the link is torn down and the slot shows as disconnected.
				// The alarm below still rings.
				disconnect(index);
				onDeviceDisconnected(index);
			}
			// Runs on both branches, after the connecting or disconnected broadcast.
			openDisconnectAlarm(device.getAddress(), index);
			onFindButtonBroadCast(index);
			break;

		case reConnectFail:
			// Retries go on while the stored reconnect setting is on and Bluetooth is enabled.
			// Each retry starts 500 ms after the drop.
			if (getReconnect(device)) {
				reConnect(index);
				setDisconnType(index, reConnectFail);
				onDeviceConnecting(index);
			} else {
				DebugLogger.d(TAG, "no Reconnect");
				setDisconnType(index, disconnectIdle);
				onDeviceDisconnected(index);
			}

			break;
		default:
			break;
		}

	}

}
