/*
 * Holds the state of one tracker slot, fixed by mDevIndex: the Bluetooth device, whether the slot
 * is taken, connect state, battery and camera flags and a battery-read counter. The class only
 * stores values, and its users decide when they change. removeBleDevice resets only existence and
 * connect state, and the other fields keep their last values.
 */
package com.dorsavik.android.crosstracker.profile;

import android.bluetooth.BluetoothDevice;

/**
 * One of the service's five tracker slots: the device it holds and that device's state.
 */
public class BleDeviceManager {

	private final int mDevIndex;

	/**
	 * null until setBleDevice is first called, and getAddress needs it set; the device is kept
	 * after removal.
	 */
	private BluetoothDevice mBleDevice;
	private boolean mBleDeviceExist = false;

	private int mConnectState = BleProfileService.STATE_DISCONNECTED;
	/** Epoch seconds of the latest connect. */
	private long mConnectedTimeStamp;
	private int mBattaryValue;
	private boolean mSettingEnable;
	private int mSettingValue;
	private boolean mCameraOpen;
	private int mDisconnType = BleProfileService.disconnectIdle;
	/** Ticks since battery notifications were enabled; STATE_REMOVE while stopped. */
	private int mReadBattery = BleProfileService.STATE_REMOVE;

	public BleDeviceManager(int index) {
		mDevIndex = index;
	}

	public int getDevIndex() {
		return mDevIndex;
	}

	public void setBleDevice(BluetoothDevice device) {
		mBleDevice = device;
		mBleDeviceExist = true;
	}

	public BluetoothDevice getBleDevice() {
		return mBleDevice;
	}

	public String getAddress() {
		return mBleDevice.getAddress();
	}

	public boolean getBleDeviceExist() {
		return mBleDeviceExist;
	}

	/** Frees the slot; the device stays, so late callers still read its address. */
	public void removeBleDevice() {
		mBleDeviceExist = false;
		mConnectState = BleProfileService.STATE_DISCONNECTED;
	}

	public void setConnectState(int connectState) {
		mConnectState = connectState;
	}

	public int getConnectState() {
		return mConnectState;
	}

	public boolean isConnected() {
		return mConnectState == BleProfileService.STATE_CONNECTED;
	}

	public void setConnectedTimeStamp() {
		// Whole seconds, so the milliseconds are dropped; for example 5,999 ms becomes 5.
		mConnectedTimeStamp = System.currentTimeMillis() / 1000;
	}

	public long getConnectedTimeStamp() {
		return mConnectedTimeStamp;
	}

	public void setBattaryValue(int value) {
		mBattaryValue = value;
	}

	public int getBattaryValue() {
		return mBattaryValue;
	}

	public void setSettingEnable(boolean isSettings) {
		mSettingEnable = isSettings;
	}

	public boolean getSettingEnable() {
		return mSettingEnable;
	}

	public void setSettingValue(int value) {
		mSettingValue = value;
	}

	public int getSettingValue() {
		return mSettingValue;
	}

	public void setCameraOpen(boolean isOpen) {
		mCameraOpen = isOpen;
	}

	public boolean getCameraOpen() {
		return mCameraOpen;
	}

	public void setDisconnType(int disconnType) {
		mDisconnType = disconnType;
	}

	public int getDisconnType() {
		return mDisconnType;
	}

	public void setReadBattery(int count) {
		mReadBattery = count;
	}

	public int getReadBattery() {
		return mReadBattery;
	}

	public void addReadBattery() {
		mReadBattery++;
	}
}
