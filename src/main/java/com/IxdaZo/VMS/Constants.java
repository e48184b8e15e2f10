/*
 * Holds the constants shared across the app: folder paths under one root, the preferences name,
 * and the timings and speed threshold for repeating feature trigger messages. Every path is built
 * with File.separator, so on Android PathKMLIcon becomes "VMSMobile/kml/icon".
 */
package com.IxdaZo.VMS;

import java.io.File;

public class Constants {

	// file structure
	public static final String PathRoot = "VMSMobile" ;             
	public static final String PathGPS = PathRoot+File.separator+"gps" ;   
	public static final String PathLOG = PathRoot+File.separator+"log";
	public static final String PathOSM = PathRoot+File.separator+"osm";
	public static final String PathKML = PathRoot+File.separator+"kml";
	public static final String PathKMLIcon = PathKML+File.separator+"icon";
	public static final String PathHelp = PathRoot+File.separator+"help";
	public static final String PathFTDefinitions = PathRoot+File.separator+"feature_definitions";
	public static final String PathFTIcons = PathRoot+File.separator+"feature_icons";

	// Shared Preference names
	public static final String SharedPreferenceName = "com.IxdaZo.VMS";

	// REPEATING Feature Trigger messaging params
	public static final long REPEATING_FT_MESSAGE_DELAY = 999;
	public static final long REPEATING_FT_MESSAGE_EXTENDED_DELAY = 2999;
	// the speed threshold for repeating Feature Trigger messaging, in km per hour
	public static final double REPEATING_FT_MESSAGE_SPEED_KPH_THRESHOLD = 3;
	/**
	 * Converts knots to km/h for the threshold check; for example, 2 knots times 1.852 gives 3.704
	 * km/h, which is above the threshold of 3.
	 */
	public static final double KNOTS2KPH = 1.852;
	public static final long REPEATING_FT_MESSAGE_LED_BLINK_DELAY = 2749;
	// LED blink duration
	public static final long REPEATING_FT_MESSAGE_LED_BLINK_DURATION = 250;
	
	public static final double VALUE_NOT_SET = -9876.00;

}
