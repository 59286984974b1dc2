/*
 * Stand-in for the Baidu location SDK, which no registry here serves: only the members the app
 * calls, handing on to the phone's LocationManager.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
