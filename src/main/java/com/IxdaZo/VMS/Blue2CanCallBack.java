/*
 * Callback for Blue2Can code to report messages, connects and disconnects with MAC address and
 * signal strength, and VMS-333 traffic, and to read or set GPS, compass and declination data.
 */
package com.IxdaZo.VMS;

interface Blue2CanCallBack {
	
	void postBlue2CanMessage(String message);

	void postBlue2CanConnected(String macAddress, int rssi);
	
	void postBlue2CanDisconnected(String macAddress, int rssi);
	
	void postVMS333MessageSent(String message);
	
	void postVMS333MessageReceived(String message);
	
	void postVMS333Message2LRF(String message);

	void postVMS333Message2B2C(String message);
	
	String getGPSString();

	String getNMEACompassData();

	void setDeclination(float declination);

	void setGPSString(String gpsString);
	
	void showVMS333NotificationLED(int red_led, long delay);
	
	void forwardVMS333LogMessage(String message);

	void forwardMessageToVMS333(String string);

}
