/*
 * Stand-in for the Baidu map SDK's location holder, which no registry here serves.
 */
package com.baidu.mapapi.map;

public class LocationData {

	public double latitude;
	public double longitude;
}
