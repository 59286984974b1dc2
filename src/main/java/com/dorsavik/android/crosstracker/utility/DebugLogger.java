/*
 * Wraps the five Log levels in static methods, so one edit here changes how every caller of this
 * class logs.
 */
package com.dorsavik.android.crosstracker.utility;

import android.util.Log;

/**
 * The app's one logging entry point. Every call hands on to android.util.Log.
 */
public class DebugLogger {

	public static void v(String tag, String text) {
		Log.v(tag, text);
	}

	public static void d(String tag, String text) {
		Log.d(tag, text);
	}

	public static void i(String tag, String text) {
		Log.i(tag, text);
	}

	public static void w(String tag, String text) {
		Log.w(tag, text);
	}

	public static void e(String tag, String text) {
		Log.e(tag, text);
	}
}
