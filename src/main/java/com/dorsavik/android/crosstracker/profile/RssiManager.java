/*
 * Holds one slot's recent signal strengths in a fixed buffer of RSSI_AVERAGE_MAX entries, with
 * rssiindex as the write position, plus the count of out-of-range readings. All fields are public.
 */
package com.dorsavik.android.crosstracker.profile;

import java.util.Arrays;

/**
 * One slot's signal readings, smoothed and zoned by BleProfileService.DecodeRSSI.
 */
public class RssiManager {

	public int lastRssi;
	public int[] rssiBuffer = new int[BleProfileService.RSSI_AVERAGE_MAX];
	public int rssiindex;
	/** The stored lost level the zone of each reading is compared against. */
	public int zoonLevel;
	/** Readings in a row rated out of range. */
	public int newRSSICnt;

	public RssiManager() {
		clearRssiValue();
	}

	/** Back to "no reading yet"; the zone level stays. */
	public void clearRssiValue() {
		lastRssi = BleProfileService.RSSI_DEFAULT_VALUE;
		Arrays.fill(rssiBuffer, BleProfileService.RSSI_DEFAULT_VALUE);
		// The write position returns to the start of the buffer, and the out-of-range run starts
		// again from zero.
		rssiindex = 0;
		newRSSICnt = 0;
	}
}
