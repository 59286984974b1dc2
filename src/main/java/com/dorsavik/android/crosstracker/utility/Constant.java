/*
 * Holds the one static map switch that every reader of SelectMap shares process-wide.
 */
package com.dorsavik.android.crosstracker.utility;

public class Constant {

	/**
	 * 0 selects the Baidu map and the Baidu location path; any other value selects the Google map
	 * and the platform GPS path.
	 */
	public static int SelectMap = 0;
}
