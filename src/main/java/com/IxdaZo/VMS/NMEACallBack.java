/*
 * Declares the callbacks a listener implements to receive GPS data: a UTC-millisecond clock sync,
 * each raw NMEA sentence, its fields as text, satellite arrays, Bluetooth GPS connect and
 * disconnect events, and Location updates. The interface itself fixes no call order.
 */
package com.IxdaZo.VMS;

import android.location.Location;

public interface NMEACallBack {
	
    	// Call back to indicate a valid clock sync has been found. 
	public void NMEAClockSync(long utcMillis);

	// NMEA Call backs
	public void NMEASentence(String NMEASentence);

        public void NMEAVDOP(String NMEAVDOP);
        public void NMEAHDOP(String NMEAHDOP);
    
        public void NMEADOP(String NMEADOP);

	public void NMEAFixType(String FixType);

	public void NMEAQuality(String Quality);

	public void NMEANumberOfSatellitesTracked(String NumberOfSatellitesTracked);
	public void NMEANumberOfSatellitesViewed(String NumberOfSatellitesViewed);

	/**
	 * If these use the field layout convertDateTime2MillisSeconds reads, that helper can combine
	 * them into UTC milliseconds.
	 */
	public void NMEATimeStamp(String TimeStamp);
	public void NMEADateStamp(String DateStamp);

	public void NMEAAltitude(String Altitude);
	public void NMEALatitude(String Latitude);
	public void NMEALongitude(String Longitude);

	public void NMEAGSASatelliteFixes(int [] SatelliteFixes);

	public void NMEAGSVSatelliteData(NMEAGSVSatellites [] Satellites);

	public void NMEASpeed(String Speed);
	public void NMEABearing(String Bearing);

	// Bluetooth call backs
	public void NMEABluetoothGPSConnected(String GPSDeviceName);
	public void NMEABluetoothGPSDisconnected();

	// Location call backs
	public void LocationUpdate(Location fix);
    }
