/*
 * Shows live proximity status for one Bluetooth LE device, whose address comes in the "BLEDEVICE"
 * intent extra. Creation starts and binds BleProfileService, then registers a local broadcast
 * receiver that drops broadcasts for other addresses and turns the rest into view updates on the
 * UI thread. Until the bind completes, mService is null, and every step that queries the service
 * checks for that. The screen sends commands to the service as start intents whose "buttonType"
 * code picks the action. Buttons and horizontal flings open the device list, a map, the camera or
 * per-device settings. onDestroy unregisters the receiver and unbinds.
 */
package com.dorsavik.android.crosstracker.proximity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavik.android.crosstracker.FeaturesActivity;
import com.dorsavik.android.crosstracker.R;
import com.dorsavik.android.crosstracker.baiduLostMap;
import com.dorsavik.android.crosstracker.camerasrc.Camera;
import com.dorsavik.android.crosstracker.googleLostMap;
import com.dorsavik.android.crosstracker.profile.BleProfileService;
import com.dorsavik.android.crosstracker.utility.Constant;
import com.dorsavik.android.crosstracker.utility.DebugLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProximityActivity extends Activity{
	private final static String TAG = "ProximityActivity";
	
	private static final String ACTION_CAMERA_BUTTON = "com.szeureka.Rtrivr.Camera";
	private static final String CAMERA_PACKAGE_NAME = "com.szeureka.camerasrc";
	private static final String CAMERA_CLASS_NAME = "com.szeureka.camerasrc.Camera";
	private static final String ACTION_CAMERA_BUTTON2 = "android.intent.action.MAIN";
	
    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected and onDestroy.
     * Broadcasts can arrive before the bind completes, so each receiver branch that queries the
     * service tests it for null first.
     */
    private BleProfileService mService = null;
    /**
     * Built from mDeviceAddress in onCreateView, and only when an adapter exists.
     * onServiceConnected reads it for the initial state.
     */
    private BluetoothDevice mBluetoothDevice;
    private Context mContext;
    /**
     * Set as a side effect of isBLEEnabled, not by a separate lookup.
     */
    private BluetoothAdapter mBluetoothAdapter;
   
    private ImageButton mBackButton;
    private ImageButton mCameraButton;
    private ImageButton mLocationButton;
    private ImageButton mConnectButton;
    private ImageButton mSettingsButton;
    private ImageButton mFindButton;
    private ImageButton mFindRtrivrButton;
    
    /**
     * Fades the find button from opaque to clear. It is started and cleared by showFindButtonView.
     */
    private Animation mAnimation;
    
    private Typeface mTypeface;
    private AssetManager mAssetManager;
    
    private TextView mRSSITitleTextView;
    private TextView mRSSIValueTextView;
    private TextView mRSSIPercentTextView;
    private TextView mConnectionStateTextView;
    private TextView mDistanceTextView;
    private TextView mDistancedescriptTextView;
    private TextView mBattaryTextView;
    private TextView mBattaryPercentTextView;
    private TextView mTimeTextView;
    private TextView mConnectTimeTextView;
    private TextView mBattarydescripttTextView;
    private TextView mConnectiondescriptTextView;
    
    private ProgressBar mProgressBar;
    
    /**
     * Read from the "BLEDEVICE" extra. The receiver filters broadcasts against it, service
     * commands carry it, and the settings screen receives it under the same key.
     */
    private String mDeviceAddress;
    private String devName;
    
    private static final int PHOTO_WITH_DATA = 0;
    private static final int CAMERA_WITH_DATA = 0; 
    
    /**
     * Battery percent threshold, compared with a strict less-than. A reading of 14 turns the
     * battery text red and can raise the low-battery alarm, while 15 stays white.
     */
    public static final int BATTERY_MIN_LEVEL = 15;
    
    /**
     * Created late in onCreateView. dispatchTouchEvent passes every touch through it.
     */
    GestureDetector mGestureDetector;
	private LocalAlarmManager mLocalAlarmManager;
	
	/**
	 * Set by onLessBattery, and the receiver calls onLessBattery only while this is false. The
	 * low-battery alarm and toast therefore come from the receiver once per activity instance,
	 * because nothing in this class clears the flag.
	 */
	private boolean isLessBattery;
	
	
    /**
     * Registered with LocalBroadcastManager for the actions in makeIntentFilter. Each action maps
     * to one handler method that updates the screen.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String deviceAddress = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS);
			
			// A broadcast whose address does not end with this screen's address is ignored
			// entirely, whatever its action.
			if (deviceAddress.endsWith(mDeviceAddress)) {
				if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {
					// A missing state extra is handled as a disconnect.
					final int connectionState = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 
							BleProfileService.STATE_DISCONNECTED);
					switch(connectionState) {
					// Connected only logs. The connected view is set when bonding completes or when
					// the bound service already reports STATE_CONNECTED.
					case BleProfileService.STATE_CONNECTED:
						DebugLogger.d(TAG, "STATE_CONNECTED");
						break;
					case BleProfileService.STATE_CONNECTING:
						DebugLogger.d(TAG, "STATE_CONNECTING");
						onDeviceConnecting();
						break;
					case BleProfileService.STATE_DISCONNECTED:
						DebugLogger.d(TAG, "STATE_DISCONNECTED");
						onDeviceDisconnected();
						break;
					case BleProfileService.STATE_LINK_LOSS:
						DebugLogger.d(TAG, "STATE_LINK_LOSS");
						onLinklossOccur();
						break;
					}
				} else if (BleProfileService.BROADCAST_SERVICES_DISCOVERED.equals(action)) {
					// The primary flag alone decides whether the device counts as supported. The
					// secondary flag only passes through to onServicesDiscovered.
					final boolean primaryService = intent.getBooleanExtra(
							BleProfileService.EXTRA_SERVICE_PRIMARY, false);
					final boolean secondaryService = intent.getBooleanExtra(
							BleProfileService.EXTRA_SERVICE_SECONDARY, false);
					if (primaryService)
						onServicesDiscovered(secondaryService);
					else
						onDeviceNotSupported();
				} else if (BleProfileService.BROADCAST_BOND_STATE.equals(action)) {
					// A missing extra defaults to BOND_NONE, which matches neither case, so the
					// broadcast is ignored.
					final int bondState = intent.getIntExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
					switch (bondState) {
					case BluetoothDevice.BOND_BONDING:
						onBondingRequired();
						break;
					case BluetoothDevice.BOND_BONDED:
						// Bonding completing also refreshes the find-button blink and switches the
						// screen to the connected view.
						onBonded(deviceAddress);
						onDeviceConnected();
						break;
					}
				} else if (BleProfileService.BROADCAST_BATTERY_LEVEL.equals(action)) {
					if (mService != null) {
						// The percent is read from the service, not from the intent. For example,
						// a value of 12 is shown in red and, on its first occurrence, triggers
						// onLessBattery.
						onBatteryValueReceived(mService.getBattaryPercent(deviceAddress));
						if (mService.getBattaryPercent(deviceAddress) < BATTERY_MIN_LEVEL) {
							if (!isLessBattery) {
								onLessBattery();
							}
						}
					}
				} else if (BleProfileService.BROADCAST_ERROR.equals(action)) {
					final String message = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
					final int code = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
					onError(message, code);
				} else if (BleProfileService.BROADCAST_RSSI_VALUE.equals(action)) {
					// A missing extra yields -1, which onRSSIValueReceived shows as the number -1
					// with the "far" description.
					final int rssi = intent.getIntExtra(BleProfileService.EXTRA_RSSI_VALUE, -1);
					onRSSIValueReceived(rssi);
				} else if (BleProfileService.BROADCAST_FINDBUTTON_STATE.equals(action)) {
					if (mService != null) {
						DebugLogger.i("dododebug", "prox BROADCAST_FINDBUTTON_STATE");
						// The index extra defaults to 0 and goes to the int overload of
						// getFindLogoState. Its result decides whether the find button blinks.
						final int findButton = intent.getIntExtra(BleProfileService.EXTRA_FINDREMOTE_INDEX, 0);
							
						showFindButtonView(mService.getFindLogoState(findButton));
					}
				} else if (BleProfileService.BROADCAST_CONNECT_TIME.equals(action)) {
					if (mService != null) {
						final long connectTime;
						long beginTime = mService.getConnectedTime(deviceAddress);
						
						// The service's begin time is treated as seconds, because it is subtracted
						// from the current time in seconds. For example, now = 1000500 and begin =
						// 1000000 gives 500, shown as "0:08:20".
						connectTime = (System.currentTimeMillis() / 1000) - beginTime;
						onConnectTimeReceive(connectTime);
					}
				}
				
				
			}
				
			
		}
    	
    };
    
   
	/**
	 * Request code for the enable-Bluetooth prompt. onActivityResult only logs the result.
	 */
	protected static final int REQUEST_ENABLE_BT = 2;	
    
    /**
     * The flag is set before the alarm so the receiver won't re-enter. The toast goes through
     * runOnUiThread, so this can be called from any thread.
     */
    public void onLessBattery() {
    	isLessBattery = true;
    	mLocalAlarmManager.onNotiAlarm(true, true, true);
    	
    	DebugLogger.d(TAG, "onLessBattery");
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mContext, R.string.less_battery_notice, Toast.LENGTH_LONG).show();
			}
		});
    }
    
    
    /**
     * On connect, syncs the screen with the service's current state, because broadcasts sent
     * before registration are missed. The order of checks is: connected, then a known device
     * index, then disconnected.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	DebugLogger.d(TAG, "onServiceConnected");
            mService = ((BleProfileService.LocalBinder) service).getService();
        	// Reading the battery level here covers a device that connected before this screen
        	// bound.
        	if (mService.getGattConnectState(mBluetoothDevice)  == BleProfileService.STATE_CONNECTED) {
        		onDeviceConnected();
        		onBatteryValueReceived(mService.getBattaryPercent(mDeviceAddress));
        	} else if (mService.getBleDeviceIndex(mBluetoothDevice) >= 0 && mService.getBleDeviceIndex(mBluetoothDevice) <= BleProfileService.LINK_DEVICE_NUM5 ) {
        		onDeviceConnecting();
        	} else {
        		onDeviceDisconnected();
        	}
        	// The blink state is looked up by address here, using the String overload.
        	showFindButtonView(mService.getFindLogoState(mBluetoothDevice.getAddress()));
           
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	DebugLogger.d(TAG, "onServiceDisconnected");
            // After this, receiver branches that need the service skip their work until a new
            // connection arrives.
            mService = null;
        }
    };

      
	/**
	 * Lists eight actions, one for each branch of mCommonBroadcastReceiver. A new action needs
	 * both an entry here and a branch there.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
		intentFilter.addAction(BleProfileService.BROADCAST_BOND_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
		intentFilter.addAction(BleProfileService.BROADCAST_RSSI_VALUE);
		intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
		intentFilter.addAction(BleProfileService.BROADCAST_FINDBUTTON_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_CONNECT_TIME);
		return intentFilter;
	}
    
	/**
	 * Order matters here: the window feature must be requested before setContentView, and views
	 * must exist before listeners and typefaces are set. isBLEEnabled must run before
	 * mBluetoothAdapter is read further down.
	 */
	private void onCreateView(final Bundle savedInstanceState) {
		 mContext = this;
		
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.activity_feature_proximity);
		 
		 ensureBLESupported();
		 // If the adapter is present but off, the system enable prompt is shown. Setup continues
		 // without waiting for the answer.
		 if (!isBLEEnabled()) {
			 showBLEDialog();
		 }
		
		proximityButtonClickListener mButtonClickListener = new proximityButtonClickListener();
		
		mBackButton = (ImageButton)findViewById(R.id.prox_backdevicelist_button);
		mSettingsButton = (ImageButton)findViewById(R.id.prox_settings_button);
		mLocationButton = (ImageButton)findViewById(R.id.prox_location_button);
		mCameraButton = (ImageButton)findViewById(R.id.prox_camera_button);
		mConnectButton= (ImageButton)findViewById(R.id.prox_connection_button);
		mFindRtrivrButton = (ImageButton)findViewById(R.id.prox_find_button);
		
		mBackButton.setOnClickListener(mButtonClickListener);
		mSettingsButton.setOnClickListener(mButtonClickListener);
		mLocationButton.setOnClickListener(mButtonClickListener);
		mCameraButton.setOnClickListener(mButtonClickListener);
		mConnectButton.setOnClickListener(mButtonClickListener);
		mFindRtrivrButton.setOnClickListener(mButtonClickListener);
		 
		 final Intent intent = getIntent();
		 Bundle bl = intent.getExtras();
		 // The address and name come from the launching intent's extras under "BLEDEVICE" and
		 // "BLENAME".
		 mDeviceAddress = bl.getString("BLEDEVICE"); 
		 DebugLogger.d(TAG, "DEVICE: " + mDeviceAddress);
		 
		 devName = bl.getString("BLENAME");
		 DebugLogger.d(TAG, "NAME: " + devName);
		 
		onViewCreated(savedInstanceState);
		
		// Registered before startService and bindService, so broadcasts sent while the service
		// comes up already reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
		
		
		final Intent ServiceIntent = new Intent();;

		ServiceIntent.putExtra("bluetoothInfo", mDeviceAddress);	
		ServiceIntent.putExtra("buttonType", 0);
		ServiceIntent.setClass(mContext, BleProfileService.class);
		// Code 0 is sent at creation. The service is started first because the bind below passes
		// flags 0, without BIND_AUTO_CREATE, and such a bind does not create the service itself.
		startService(ServiceIntent);
		
		
		bindService(ServiceIntent, mServiceConnection, 0);			
		
		
		// mBluetoothAdapter is assigned inside isBLEEnabled, which must run earlier in this
		// method. A device with no adapter is finishing, and its setup ends here.
		if (mBluetoothAdapter == null) {
			return;
		}
		// getRemoteDevice throws IllegalArgumentException when the address is not a valid
		// Bluetooth address.
		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress); 

		//set alarm
		mLocalAlarmManager = new LocalAlarmManager(mContext);
		// Flings seen by this detector go to MyGestureDetector.
		mGestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            return mGestureDetector.onTouchEvent(event);
	        }
	    };

		        	

		
	}
	
	/**
	 * Each call sends one more start command, with the address under "bluetoothInfo" and an action
	 * code under "buttonType". The codes sent from this class are 0 at creation, 27 on every
	 * resume, 100 from the connect button and 4 from the find button.
	 */
	public void startBlProfileService (String device, int ServiceButton) {
		final Intent ServiceIntent = new Intent();;

		ServiceIntent.putExtra("bluetoothInfo", device);	
		ServiceIntent.putExtra("buttonType", ServiceButton);
		ServiceIntent.setClass(mContext, BleProfileService.class);
		startService(ServiceIntent);	
		
	}
	

	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// All setup lives in onCreateView.
		super.onCreate(savedInstanceState);
		onCreateView(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DebugLogger.d(TAG, "onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugLogger.d(TAG, "onResume");
		// Runs on every resume, including the first one right after onCreate, so the service gets
		// code 27 each time the screen comes to the front.
		startBlProfileService(mDeviceAddress, 27);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DebugLogger.d(TAG, "onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DebugLogger.d(TAG, "onStop");
	}
	
	@Override
	protected void onDestroy() {
		DebugLogger.d(TAG, "onDestroy");
		// The receiver is unregistered before unbinding, so no late broadcast reaches a handler
		// after mService is dropped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
		unbindService(mServiceConnection);
		mService = null;
		super.onDestroy();
	}
	
	/**
	 * Must run after setContentView, because every findViewById here returns null otherwise.
	 * createFromAsset throws if the font asset is missing.
	 */
	protected final void onViewCreated(final Bundle savedInstanceState) {
        mAssetManager = getAssets();
        mTypeface = Typeface.createFromAsset(mAssetManager, "fonts/Knockout-47.otf");
        
        mRSSITitleTextView = (TextView)findViewById(R.id.prox_rssititle_textview);
        mRSSITitleTextView.setTypeface(mTypeface);
        
        mRSSIValueTextView = (TextView)findViewById(R.id.prox_rssivalue_textview);
        mRSSIValueTextView.setTypeface(mTypeface);
        
        mRSSIPercentTextView = (TextView)findViewById(R.id.prox_rssi_percent);
        mRSSIPercentTextView.setTypeface(mTypeface);
        
        mConnectionStateTextView = (TextView)findViewById(R.id.prox_connectionstate_textview);
        mConnectionStateTextView.setTypeface(mTypeface);
        
        mConnectiondescriptTextView = (TextView)findViewById(R.id.prox_connectiondescript_textview);
        mConnectiondescriptTextView.setTypeface(mTypeface);
        
        mDistanceTextView = (TextView)findViewById(R.id.prox_distance_textview);
        mDistanceTextView.setTypeface(mTypeface);
        
        
        mDistancedescriptTextView = (TextView)findViewById(R.id.prox_distancedescript_textview);
        mDistancedescriptTextView.setTypeface(mTypeface);
        
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        
        
        mBattaryTextView = (TextView)findViewById(R.id.prox_battary_textview);
        mBattaryTextView.setTypeface(mTypeface);
        
        mBattarydescripttTextView = (TextView)findViewById(R.id.prox_battarydescript_textview);
        mBattarydescripttTextView.setTypeface(mTypeface);
        
        mBattaryPercentTextView = (TextView)findViewById(R.id.prox_battary_precent);
        mBattaryPercentTextView.setTypeface(mTypeface);
        
        mTimeTextView = (TextView)findViewById(R.id.prox_time_textview);
        mTimeTextView.setTypeface(mTypeface);
        
        mConnectTimeTextView = (TextView)findViewById(R.id.prox_timedescript_txt);
        mConnectTimeTextView.setTypeface(mTypeface);
        
        // Same view id as mFindRtrivrButton: that field gets the click listener, and this one gets
        // the blink animation.
        mFindButton = (ImageButton)findViewById(R.id.prox_find_button);
        mAnimation = new AlphaAnimation(1, 0);//初始化Animation渐变动画效果  
        // With REVERSE and INFINITE repeat, each 500 ms fade is followed by a 500 ms fade back, so
        // one blink cycle takes one second.
        mAnimation.setDuration(500);  
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

	}
	
	/**
	 * Starts the camera activity directly, not for a result.
	 */
	private void onOpenCamera() {
		DebugLogger.d(TAG, "onBackDeviceList");
		Intent intent = new Intent();
		intent.setClass(mContext, Camera.class);
		startActivity(intent);
	}
	
	/**
	 * Receives the Bluetooth enable result and the security-settings return. Both are only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLogger.i("onOpenCamera", "onActivityResult: " + resultCode);
	}
	
	  /** Create a file Uri for saving a video in the public pictures directory */
    private static   Uri getOutputMediaFileUri(String type){
          File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
          // The name is the type, then a yyyyMMdd_HHmmss timestamp, then ".mp4". Two calls within
          // the same second get the same file name.
          String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
          File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
              type + timeStamp + ".mp4");
          return Uri.fromFile(mediaFile);
    }
    
    /*
     * OnClickListener Class for main layout button.
     */
	class proximityButtonClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// One Intent is shared by the back and settings branches. The map branches build their
			// own.
			final Intent Intent = new Intent();
			
			switch(v.getId()) {
			case R.id.prox_backdevicelist_button:
				DebugLogger.d(TAG, "onBackDeviceList");
				Intent.setClass(mContext, FeaturesActivity.class);
				startActivity(Intent);
				break;
				
			case R.id.prox_camera_button:
				DebugLogger.d(TAG, "onCameraButton");
				onOpenCamera();
				
				break;
			case R.id.prox_connection_button:
				// Connect and find commands are sent only while bound. Before the bind completes,
				// the tap does nothing.
				if (mService != null) {
					DebugLogger.d("doudouguoguo", "onConnectRtrivr");
					startBlProfileService(mDeviceAddress, 100);
				}
				
				break;
			case R.id.prox_find_button:
				DebugLogger.d(TAG, "onFindRtrivr");
				if (mService != null)
					startBlProfileService(mDeviceAddress, 4);
				
				break;
			case R.id.prox_location_button:
				DebugLogger.d(TAG, "onNavigation");
				// With SelectMap 0 the first map opens even without a network, after a short
				// toast. Any other value needs GPS first.
				if (Constant.SelectMap == 0) {
					if (!isNetConnected()) {
						Toast.makeText(mContext, R.string.no_net_connected, Toast.LENGTH_SHORT).show();
					}
					Intent BdIntent = new Intent(getApplicationContext(), baiduLostMap.class);
					startActivity(BdIntent);
				} else {
					if (!getGpsEnable()) {
						// With GPS off, the user is sent to settings and no map opens. Once GPS is
						// on, a new tap is needed.
						openLocalGPS();
						break;	
					}
					
					if (!isNetConnected()) {
						Toast.makeText(mContext, R.string.no_net_connected, Toast.LENGTH_SHORT).show();
					}
					Intent CgIntent = new Intent(getApplicationContext(), googleLostMap.class);
					startActivity(CgIntent);
				}
				
				break;
			case R.id.prox_settings_button:
				Intent.setClass(mContext, ProxSettingsActivity.class);
				Bundle bl = new Bundle();
				// Passes the address under "BLEDEVICE", the same key this activity reads from its
				// own intent. The case then falls into default, which does nothing.
				bl.putString("BLEDEVICE", mDeviceAddress);
				Intent.putExtras(bl);
				startActivity(Intent);
			default:
				break;
				
			}
		}
		
	}



    protected void showToast(final String message) {
    	DebugLogger.d(TAG, "showToast1");
		// The string overload shows a long toast, and the resource overload below shows a short
		// one.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void showToast(final int messageResId) {
		DebugLogger.d(TAG, "showToast2");
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, messageResId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	protected boolean isDeviceConnected() {
		// Returns true without asking the service.
		return true;
	}
		   

	protected void showBLEDialog() {
		DebugLogger.d(TAG, "showBLEDialog");
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		 
		// The result comes back to onActivityResult with REQUEST_ENABLE_BT, where it is only
		// logged.
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		
	}
	
	/**
	 * Passing true restarts the blink from its first frame each time. Passing false stops it and
	 * restores the button's normal look.
	 */
	private void showFindButtonView(boolean isFindViewFlash) {
		if (isFindViewFlash) {
			mFindButton.startAnimation(mAnimation);	
		} else {
			mFindButton.clearAnimation();
		}
	}
	
	

	public void onDeviceConnected() {
		DebugLogger.d(TAG, "onDeviceConnected");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Only the state text and spinner change. The battery and RSSI fields keep their
				// placeholders until new values arrive.
				mConnectiondescriptTextView.setText(R.string.prox_connectstate);
				mProgressBar.setVisibility(View.GONE);
			}
		});
		
	}

	public void onDeviceDisconnected() {
		DebugLogger.d(TAG, "onDeviceDisconnected");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        // Resets battery, RSSI and distance to their placeholder strings, so no stale
		        // reading stays visible after a disconnect.
		        mConnectiondescriptTextView.setText(R.string.prox_disconnectstate);
		        mBattarydescripttTextView.setText(R.string.prox_battarydescript_txt);
		        mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
		        mDistancedescriptTextView.setText(R.string.prox_distancedescript_txt);
		        mProgressBar.setVisibility(View.GONE);
			}
		});	
	}
	
	public void onDeviceError() {
		DebugLogger.d(TAG, "onDeviceError");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        // Same view reset as a disconnect. It is reached through onError.
		        mConnectiondescriptTextView.setText(R.string.prox_disconnectstate);
		        mBattarydescripttTextView.setText(R.string.prox_battarydescript_txt);
		        mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
		        mDistancedescriptTextView.setText(R.string.prox_distancedescript_txt);
		        mProgressBar.setVisibility(View.GONE);
			}
		});	


	}


	public void onLinklossOccur() {
		DebugLogger.d(TAG, "onLinklossOccur");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        // Shows the connecting text like onDeviceConnecting, but hides the spinner instead
		        // of showing it.
		        mConnectiondescriptTextView.setText(R.string.prox_connectingstate);
		        mBattarydescripttTextView.setText(R.string.prox_battarydescript_txt);
		        mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
		        mDistancedescriptTextView.setText(R.string.prox_distancedescript_txt);
		        mProgressBar.setVisibility(View.GONE);
			}
		});	

	}
	

	public void onDeviceConnecting() {
		DebugLogger.d(TAG, "onConnecting");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				 
			     mConnectiondescriptTextView.setText(R.string.prox_connectingstate);
			     // The battery color is reset to white, because an earlier low reading may have
			     // turned it red.
			     mProgressBar.setVisibility(View.VISIBLE);
				 mBattarydescripttTextView.setText(R.string.prox_battarydescript_txt);
				 mBattarydescripttTextView.setTextColor(Color.WHITE);
			     mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
				 mDistancedescriptTextView.setText(R.string.prox_distancedescript_txt);
				 
			}
		});
		
	}

	
	public void onBondingRequired() {
		DebugLogger.d(TAG, "onBondingRequired");
	}

	public void onBonded(String mdevice) {
		DebugLogger.d(TAG, "default");
		// Before the bind completes, onServiceConnected refreshes the blink instead.
		if (mService != null) {
			// The String overload of getFindLogoState is used here, with the bonded device's
			// address.
			showFindButtonView(mService.getFindLogoState(mdevice));
		}
	}

	public void onServicesDiscovered(boolean optionalServicesFound) {
		DebugLogger.d(TAG, "onServicesDiscovered");
	}

	public void onDeviceNotSupported() {
		// Uses the resource overload, so the toast is short.
		showToast(R.string.not_supported);
		DebugLogger.d(TAG, "onDeviceNotSupported");

	}

	public void onBatteryValueReceived(final int value) {
		DebugLogger.d(TAG, "onBatteryValueReceived");
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 // The percent is shown as a bare number, with no sign. Text color follows
				 // BATTERY_MIN_LEVEL: 14 is red and 15 is white.
				 mBattarydescripttTextView.setText(value + "");
				 if (value < BATTERY_MIN_LEVEL) {
					 mBattarydescripttTextView.setTextColor(Color.RED);
				 } else {
					 mBattarydescripttTextView.setTextColor(Color.WHITE);
				 }
				
			}
		});		 	 
	}

	public void onRSSIValueReceived(final int rssi) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 mRSSIValueTextView.setText(rssi+"");
				 // Values of 40 and above show "near", and anything lower shows "far". For
				 // example, 55 is near, while 30 and -1 are far.
				 if (rssi >= 70) {
					 mDistancedescriptTextView.setText(R.string.near);
				 }else if (rssi >= 40) {
					 mDistancedescriptTextView.setText(R.string.near);
				 }	else {
					 mDistancedescriptTextView.setText(R.string.far);
				 }
					
				
			}
		});		 
		
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds, and zero-pads only minutes and seconds. For
	 * example, 90061 gives 25 hours, 1 minute and 1 second, shown as "25:01:01".
	 */
	public void onConnectTimeReceive(long connectTime) {
		// The text is built on the calling thread, and only the setText call is posted to the UI
		// thread.
		final StringBuffer mConnimeBuf = new StringBuffer();
		final String hour = connectTime / 3600 + "";
		String min;
		if ((connectTime % 3600 / 60) < 10) {
			min = "0" + (connectTime % 3600 / 60);
		} else {
			min = (connectTime % 3600 / 60) + "";
		}
		String second;
		if ((connectTime % 60) < 10) {
			second = "0" + (connectTime % 60);
		} else {
			second = (connectTime % 60) + "";
		}
		
		mConnimeBuf.append(hour).append(":").append(min).append(":").append(second);
				
		this.runOnUiThread(new Runnable() {
					
			@Override
			public void run() {
				mConnectTimeTextView.setText(mConnimeBuf.toString());				 
			}
		});		 	
			
	}

	public void onError(final String message, final int errorCode) {
		 DebugLogger.e(TAG, "Error occured: " + message + ",  error code: " + errorCode);
		 // Every error, whatever its code, resets the view the same way as a disconnect.
		 onDeviceError();
	}
	
	
	/**
    * @brief ensureBLESupported called to make sure if BLE features are supported 
    */
	private void ensureBLESupported() {
		DebugLogger.d(TAG, "ensureBLESupported");
		// finish() does not return from onCreateView, so setup still runs after this toast, up to
		// getRemoteDevice when there is no adapter.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	   
	/**
    * @brief isBLEEnabled is used to check if BLE features are enabled
    */
	protected boolean isBLEEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Answers false when the device has no adapter or the adapter is off. It also stores the
		// adapter in mBluetoothAdapter.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}
	
	private void noNetConnected() {
		Toast.makeText(mContext, R.string.less_battery_notice, Toast.LENGTH_LONG).show();
	}
	
    private boolean getGpsEnable() {
        // Checks only the GPS provider setting, not network-based location.
        return Settings.Secure.isLocationProviderEnabled(    
                 this.getContentResolver(), LocationManager.GPS_PROVIDER); 
    }  

    /*
     * Asks the user to turn on GPS and opens the security settings.
     */
    private void openLocalGPS() {

	   	 LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	   	 locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	   	 // Shows the hint and then opens the system security settings for a result with request
	   	 // code 0.
	   	 Toast.makeText(this, R.string.pleasopengps, Toast.LENGTH_SHORT).show();
	   	 Intent securityIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS); 
	   	 startActivityForResult(securityIntent,0); 
    }
    
    
    /**

     * Check if there is any connectivity

     */

    private boolean isNetConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) 
        	return false;
        
        // Returns true if any listed network reports connected, not only the active one. A null
        // manager or a null list gives false.
        NetworkInfo[] info = cm.getAllNetworkInfo();
        
        if (info != null) {
        	for (NetworkInfo ni : info) {
        	if (ni.isConnected()) 
        		return true;
		    }
		    
        }
        return false;
    }
    
    private boolean isWifiConnected() {
    					   
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
    						
    	if (cm != null) {
    		// True when the active network's type is Wi-Fi. A null active network gives false.
    		NetworkInfo info = cm.getActiveNetworkInfo();  
 
    		if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI))  
               
    			return true;  
    		
    	}
    						  
    	return false;  
    						
    }  
    						
    						
    						
    private boolean is3gConnected() {  
    							
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
    							   
    	if (cm != null) {      
    						     
    		// True when the active network's type is mobile. A null active network gives false.
    		NetworkInfo info = cm.getActiveNetworkInfo();  
    		
    		if ((info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE))  
        	
    			return true;  
   		
    	}
    	
    	return false;
    						    
    }  
   

    
    /*
     * Fling thresholds used by MyGestureDetector.
     */
    public static class SnsConstant {
    	
		/**
		 * Minimum horizontal travel in pixels between the fling's first and last events.
		 */
		private static final int FLING_MIN_DISTANCE = 50;
		/**
		 * Compared with a strict greater-than against the absolute X velocity, so any nonzero
		 * horizontal velocity passes.
		 */
		private static final int FLING_MIN_VELOCITY = 0;
		
		public static int getFlingMinDistance() {
			return FLING_MIN_DISTANCE;
		}
		
		public static int getFlingMinVelocity() {
			return FLING_MIN_VELOCITY;
		}
		
    }
    
    View.OnTouchListener gestureListener;
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports the event handled, it is turned into ACTION_CANCEL before
        // normal dispatch, so child views see a cancel instead of a click.
        if (mGestureDetector.onTouchEvent(ev))
            ev.setAction(MotionEvent.ACTION_CANCEL);
        return super.dispatchTouchEvent(ev);
    }
	
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A leftward fling needs the start X to exceed the end X by more than 50. For example,
            // 300 to 200 travels 100 and opens a map, using the same SelectMap and GPS rules as
            // the location button.
            if (e1.getX() - e2.getX() > SnsConstant.getFlingMinDistance() 
            		&& Math.abs(velocityX) > SnsConstant.getFlingMinVelocity()) {
                // Fling left
            	DebugLogger.d(TAG, "onNavigation");
        		if (Constant.SelectMap == 0) {
        			if (!isNetConnected()) {
        				Toast.makeText(mContext, R.string.no_net_connected, Toast.LENGTH_SHORT).show();	
        			}
        			Intent BdIntent = new Intent(getApplicationContext(), baiduLostMap.class);
        			startActivity(BdIntent);
        		} else {
        			if (!getGpsEnable()) {
        				openLocalGPS();
        			} else {
        				if (!isNetConnected()) {
        					Toast.makeText(mContext, R.string.no_net_connected, Toast.LENGTH_SHORT).show();
        				}
        				Intent CgIntent = new Intent(getApplicationContext(), googleLostMap.class);
        				startActivity(CgIntent);
        			}
        		}
              
            } else if (e2.getX() - e1.getX() > SnsConstant.getFlingMinDistance() 
            		&& Math.abs(velocityX) > SnsConstant.getFlingMinVelocity()) {
                // Fling right
            	DebugLogger.d(TAG, "onBackDeviceList");
    			// A rightward fling of more than 50 pixels opens the device list, like the back
    			// button.
    			Intent Intent = new Intent();
    			Intent.setClass(mContext, FeaturesActivity.class);
    			startActivity(Intent);
            }
            // Always returns false, so the detector does not report flings as handled, and
            // dispatchTouchEvent leaves those events unchanged.
            return false;
        }
    }

	
}
