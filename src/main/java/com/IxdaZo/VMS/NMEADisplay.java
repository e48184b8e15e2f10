/*
 * Reads NMEA sentences from the platform GPS provider or from a Bluetooth GPS receiver, parses
 * GGA, RMC, GSA, GSV and GLL sentences, and passes their fields to an NMEACallBack. Sentences can
 * be buffered in memory and appended in batches to an .nmea file. While Bluetooth is in use, the
 * built-in receiver's sentences go to a second _2nd.nmea file instead, and full batches also go to
 * NMEA2GPXConversion for GPX output. After enough valid RMC fixes, syncTime records the offset
 * between the system clock and GPS time. From then on, every logged RMC is followed by a synthetic
 * "$PRHS ,RMC" sentence stamped with the corrected time. startNMEALogging must run before buffered
 * sentences can reach a file.
 */
package com.IxdaZo.VMS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class NMEADisplay implements LocationListener {

	private static final String TAG = "NMEADisplay";
	/**
	 * Obtained once in the constructor and used both for position updates and for registering the
	 * NMEA listener.
	 */
	LocationManager lm;
	private NMEACallBack ncb = null;
	/**
	 * Indexed by satellite PRN: an entry holds the PRN itself when that satellite was listed in
	 * the latest GSA with a 2D or 3D fix, and 0 otherwise.
	 */
	int[] gsaSatFixes = null;
	/**
	 * Size of both per-PRN tables. GSV parsing clamps larger PRNs to the last slot, and GSA
	 * parsing skips them.
	 */
	final int GSV_MAX_SATELLITES = 256;
	/**
	 * One entry per PRN. The constructor fills every slot, and the first fragment of each GSV
	 * group clears them all.
	 */
	NMEAGSVSatellites[] gsvSatData;
    int currentPRN = 0;
    /**
     * Counts the PRNs collected across all fragments of the current GSV group. It is compared with
     * the satellites-in-view field to decide when the table is complete.
     */
    int gsvCounter = 0;
    int wordIndex = 0;
	MMMSharedPreferences preferences = null;
	/**
	 * Last fix from the platform provider. getLocation hands out copies of it.
	 */
	Location actualLocation = new Location("gps");
	/**
	 * Assembled from the cached Bluetooth fields each time an RMC sentence with a date field
	 * arrives over Bluetooth.
	 */
	Location bluetoothGPSLocation = new Location("bluetooth_gps");
	
	/**
	 * When true, built-in receiver sentences only go to the second log, and platform position
	 * updates are ignored. The Bluetooth handler sets it once the socket reports connected.
	 */
	volatile boolean bUsingBlueToothGPS = false;
	/**
	 * Either 0 or 1. It guards start/stopLocationUpdates so that listeners are registered and
	 * removed only once.
	 */
	int startLocationCount = 0;
	String[] buffer;
	String[] buffer2nd;
	String nmeaFileName = null;
	String nmeaFileName2nd = null;
	String gpxFileName = null;
	int bufferIndex = 0;
	/**
	 * Capacity of the main sentence buffer. Reaching it triggers a write to nmeaFileName and a GPX
	 * conversion batch.
	 */
	int maxBufferIndex = 2971;
	int buffer2ndIndex = 0;
	/**
	 * Capacity of the second buffer, which holds the built-in receiver's sentences while Bluetooth
	 * is active.
	 */
	int maxBuffer2ndIndex = 1487;
	boolean bDEBUG = false;
	NMEA2GPXConversion nmea2gpx = null;
	volatile boolean bNMEALogging = false;
	volatile boolean bGPXLogging = false;
	/**
	 * Latest Bluetooth field values, kept between sentences. The RMC that builds
	 * bluetoothGPSLocation has no altitude or HDOP, so these take the values cached from the most
	 * recent GGA and GSA.
	 */
	String NMEATimeStamp = "", NMEADateStamp = "", NMEALatitude = "",
			LatitudeDirection = "", NMEALongitude = "", LongitudeDirection = "",
			NMEAAltitude = "", NMEASpeed = "", NMEABearing = "", NMEAHDOP = "";
	/**
	 * Chooses which BluetoothConnection constructor startBlueToothGPS uses.
	 */
	volatile boolean bLegacy = false;
	/**
	 * True while a clock sync is pending. syncTime clears it on success, and startTimeSync sets it
	 * again.
	 */
	volatile boolean bSyncTime = false;
	int timeSyncCounter = 0;
	/**
	 * System milliseconds minus GPS milliseconds. Subtracting it from the system clock gives
	 * GPS-corrected time. It stays 0 until a sync completes.
	 */
	volatile long SyncTimeOffset = 0;
	/**
	 * Formats PRHS timestamps in UTC as colon-separated year, month, day, hour, minute and seconds
	 * with milliseconds.
	 */
	SimpleDateFormat sdf = null;
	long currentTimeMillis = 0;
	/**
	 * Synthetic sentence for the current callback. It is reset on each call so that only an RMC
	 * callback parses one.
	 */
	String prhsGPRMC = null;

	/**
	 * Reads the logging flags from preferences, allocates the satellite tables and buffers, and
	 * then registers for updates at once. No file name exists until startNMEALogging runs.
	 */
	public NMEADisplay(Context c,
			int _inaccuracyMetres, NMEACallBack _ncb, boolean _bLegacy) {
		context = c;
		lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		ncb = _ncb;
		bLegacy = _bLegacy;
		preferences = new MMMSharedPreferences(context);
		if (preferences.getString("NMEALogging", "false").equals("true"))
			bNMEALogging = true;
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "bNMEALogging =" + bNMEALogging);
		if (preferences.getString("GPXLogging", "false").equals("true"))
			bGPXLogging= true;
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "bGPXLogging =" + bGPXLogging);
		// Every slot is filled in advance so that GSV parsing can write fields into any PRN index
		// without null checks.
		gsvSatData = new NMEAGSVSatellites[GSV_MAX_SATELLITES];
		for(int i=0;i<GSV_MAX_SATELLITES;i++)
			gsvSatData[i] = new NMEAGSVSatellites();
		gsaSatFixes = new int[GSV_MAX_SATELLITES];
		// Gives getLocation a current timestamp even before the first fix arrives.
		actualLocation.setTime(System.currentTimeMillis());
		buffer = new String[maxBufferIndex];
		bufferIndex = 0;
		buffer2nd = new String[maxBuffer2ndIndex];
		buffer2ndIndex = 0;
		sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		startLocationUpdates();
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "running... " + System.currentTimeMillis());
	}

	/**
	 * Works only when updates are not already running. It asks for GPS updates at most every 250
	 * ms with no distance threshold, and it starts the Bluetooth receiver when the BlueToothGPS
	 * preference is "true".
	 */
	public void startLocationUpdates() {
		if (startLocationCount == 0) {
			startLocationCount = 1;
			// Arms a fresh sync before the listeners are registered, so the first RMC sentences
			// count toward it.
			startTimeSync();
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					250, 0, this);
			lm.addNmeaListener(nmeaMessageListener);
			if(preferences.getString("BlueToothGPS",
					"false").equals("true")) {
				bUsingBlueToothGPS = true;
				// An empty string is passed when no address is stored.
				startBlueToothGPS(
						preferences.getString("BlueToothAddress", ""));
			}
			else 
				bUsingBlueToothGPS = false;
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(getClass().getName(), "startLocationUpdates()");
		} else if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(getClass().getName(), "NOT !!! startLocationUpdates()");
	}

	/**
	 * Has no effect while a sync is already pending, so an ongoing count is not reset. After a
	 * completed sync it zeroes the counter, so ten more fixes are needed.
	 */
	public void startTimeSync() {
		if (!bSyncTime) {
			timeSyncCounter = 0;
			bSyncTime = true;
		}
	}

	/**
	 * Undoes startLocationUpdates only if it is running. The Bluetooth connection is stopped only
	 * when Bluetooth mode is on.
	 */
	public void stopLocationUpdates() {
		if (startLocationCount == 1) {
			startLocationCount = 0;
			lm.removeUpdates(this);
			lm.removeNmeaListener(nmeaMessageListener);
			if(bUsingBlueToothGPS)
				stopBlueToothGPS();
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(getClass().getName(), "stopLocationUpdates()");
		} else if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(getClass().getName(), "NOT !!! stopLocationUpdates()");
	}

	GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {

		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			try {
				// Captured once, so that the sync and the PRHS stamp use the same instant.
				currentTimeMillis = System.currentTimeMillis();
				prhsGPRMC = null;
				if(!bUsingBlueToothGPS) {
					if (bSyncTime) 
						syncTime(currentTimeMillis, nmea);
					if (bNMEALogging || bGPXLogging) {
						logNmea(nmea);
						if (nmea.startsWith("$GPRMC")
								|| nmea.startsWith("$GNRMC")) {
							// Written directly after its RMC, so the log pairs each receiver time
							// with the corrected system time.
							prhsGPRMC = timedNMEA(currentTimeMillis);
							logNmea(prhsGPRMC);
						}
					}
					consumeNMEAString(nmea);
					if (prhsGPRMC != null) {
						// "$PRHS " matches no parser branch, so this sentence reaches the callback
						// only through NMEASentence.
						consumeNMEAString(prhsGPRMC);
					}
				} else {
					// log real NMEA record received by built-in GPS receiver
					if (bNMEALogging) {
						log2ndNmea(nmea);
					}
				}
			} catch (Exception e) {
				// Exceptions are caught here and logged only when DEBUG is "1", so a bad sentence
				// does not propagate out of the callback.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				if (System.getProperty("DEBUG", "0").equals("1"))
					Log.w(getClass().getName(),
							"Exception in consumeNMEAString() nmea = "
									+ (nmea == null ? "null" : nmea)
									+ " " + e.toString()
									+ "\n" + sw.toString());
			}
		}
	};

	// Newer LocationManagers hand NMEA only to an OnNmeaMessageListener (addNmeaListener with a
	// GpsStatus.NmeaListener does nothing); this one passes each sentence on to nmeaListener.
	android.location.OnNmeaMessageListener nmeaMessageListener = (nmea, timestamp) -> nmeaListener.onNmeaReceived(timestamp, nmea);

	/**
	 * Builds "$PRHS ,RMC,<time>*hh" from the system time minus the offset. For example, system
	 * 1,000,700 ms with an offset of 200 formats 1,000,500 ms. The checksum covers only the text
	 * between '$' and '*'.
	 */
	private String timedNMEA(long currentTimeMillis) {
		String date_time = "PRHS ,RMC,"
				+ getFormattedTimestamp(currentTimeMillis - SyncTimeOffset);
		String checkSum = computeChecksum(date_time);
		return ("$" + date_time + "*" + checkSum);
	}

	/**
	 * Counts RMC sentences whose latitude field is non-empty. On the first well-formed one after
	 * ten are counted, it converts the sentence's UTC date and time to milliseconds and stores the
	 * offset from the system clock.
	 */
	private void syncTime(long systemCurrentTimeMillis, String nmea) {

		try {
			if (nmea == null)
				return;
			// Only valid RMC sentences are used: UTC time hhmmss(.sss) is
			// field 1, date ddmmyy is field 9
			if (!(nmea.startsWith("$GPRMC") || nmea.startsWith("$GNRMC"))
					|| nmea.indexOf("RMC,,V,") != -1)
				return;
			String[] words = nmea.split(",");
			// At least ten fields are needed before the date in field 9 can be read.
			if (words != null && words.length > 9) {
				String time = words[1];
				String date = words[9];
				// Only sentences with a latitude, and so a position, advance the counter.
				if (words[3] != null && words[3].length() > 0) {
					timeSyncCounter++;
					if (System.getProperty("DEBUG", "0").equals("1"))
						Log.w(getClass().getName(), "Time Sync Counter "
								+ timeSyncCounter + " " + date + " " + time
								+ " " + System.currentTimeMillis());
				}
				// Time must hold at least hhmmss, and the date must be exactly ddmmyy.
				if (time == null || date == null || time.length() < 6
						|| date.length() != 6)
					return;
				// Reached on the tenth counted sentence or any later one, until bSyncTime is
				// cleared.
				if (timeSyncCounter > 9) {
					String d = "", m = "", y = "";
					String h = "", mn = "", s = "";
					d = date.substring(0, 2);
					m = date.substring(2, 4);
					// The two-digit year has 2000 added below, and the month has 1 subtracted,
					// because Time months start at 0.
					y = date.substring(4);
					h = time.substring(0, 2);
					mn = time.substring(2, 4);
					s = time.substring(4, 6);
					// This branch adds a non-zero fractional second as milliseconds. Times with no
					// fraction, or ending in .0, .00 or .000, take the branch below, which uses
					// whole seconds.
					if (!time.endsWith(".0") && !time.endsWith(".00")
							&& !time.endsWith(".000") && time.indexOf('.') != -1) {
						if (System.getProperty("DEBUG", "0").equals("1"))
							Log.w(getClass().getName(), "Time Sync " + "d" + d
									+ " " + "m" + m + " " + "y" + y + " "
									+ "h" + h + " " + "m" + mn + " " + "s" + s);

						Time t = new Time("UTC");
						t.set(MediaMapperVMSUtil.getIntValue(s), MediaMapperVMSUtil.getIntValue(mn),
								MediaMapperVMSUtil.getIntValue(h), MediaMapperVMSUtil.getIntValue(d), MediaMapperVMSUtil.getIntValue(m) - 1,
								MediaMapperVMSUtil.getIntValue(y) + 2000);
						
						long Time_toMillis = t.toMillis(false); 
						// add the fractional seconds as milliseconds
						String fraction = time.substring(time.indexOf('.') + 1);
						// Fractions are scaled to milliseconds. "123456.5" adds 500, "123456.50"
						// adds 500 and "123456.005" adds 5. A fraction longer than three digits
						// adds nothing.
						if (fraction.length() == 3)
							Time_toMillis += MediaMapperVMSUtil.getIntValue(fraction);
						else if (fraction.length() == 2)
							Time_toMillis += MediaMapperVMSUtil.getIntValue(fraction) * 10;
						else if (fraction.length() == 1)
							Time_toMillis += MediaMapperVMSUtil.getIntValue(fraction) * 100;
						// Positive when the system clock runs ahead of GPS. For example, system
						// 1,000,700 and GPS 1,000,500 give 200.
						SyncTimeOffset = systemCurrentTimeMillis - Time_toMillis;
						if (System.getProperty("DEBUG", "0").equals("1"))
							Log.w(getClass().getName(),
									"Time Sync Completed "
											+ date
											+ " "
											+ time
											+ " Time.toMillis()=" + Time_toMillis +
											" " + systemCurrentTimeMillis
											+ " offset=" + SyncTimeOffset
											+ " newdate="
											+ new Date(t.toMillis(false))
													.toGMTString()
											+ " fraction=" + fraction);
						// Writes the raw date and time, both millisecond values and the offset to
						// the NMEA log as a checksummed PRHS CLK record.
						String s1 = "PRHS ,CLK," + date + "," + time + ","
								+ systemCurrentTimeMillis + "," 
								+ Time_toMillis + "," 
								+ SyncTimeOffset;
						String checkSum = computeChecksum(s1);
						logNmea("$" + s1 + "*" + checkSum);
						if (ncb != null)
							ncb.NMEAClockSync(System.currentTimeMillis());
						// Ends syncing until startTimeSync runs again.
						bSyncTime = false;
					} else {
						if (System.getProperty("DEBUG", "0").equals("1"))
							Log.w(getClass().getName(), "Time Sync " + "d" + d
									+ " " + "m" + m + " " + "y" + y + " "
									+ "h" + h + " " + "m" + mn + " " + "s" + s);

						Time t = new Time("UTC");
						t.set(MediaMapperVMSUtil.getIntValue(s), MediaMapperVMSUtil.getIntValue(mn),
								MediaMapperVMSUtil.getIntValue(h), MediaMapperVMSUtil.getIntValue(d), MediaMapperVMSUtil.getIntValue(m) - 1,
								MediaMapperVMSUtil.getIntValue(y) + 2000);
						long Time_toMillis = t.toMillis(false); 
						SyncTimeOffset = systemCurrentTimeMillis - Time_toMillis;
						if (System.getProperty("DEBUG", "0").equals("1"))
							Log.w(getClass().getName(),
									"Time Sync Completed "
											+ date
											+ " "
											+ time
											+ " Time.toMillis()=" + Time_toMillis +
											" " + systemCurrentTimeMillis
											+ " offset=" + SyncTimeOffset
											+ " newdate="
											+ new Date(t.toMillis(false))
													.toGMTString());
						
						String s1 = "PRHS ,CLK," + date + "," + time + ","
								+ systemCurrentTimeMillis + "," 
								+ Time_toMillis + "," 
								+ SyncTimeOffset;
						String checkSum = computeChecksum(s1);
						logNmea("$" + s1 + "*" + checkSum);
						if (ncb != null)
							ncb.NMEAClockSync(System.currentTimeMillis());
						bSyncTime = false;
					}
				}
			}
		} catch (Exception e) {
			// A parse failure leaves bSyncTime set, so the next RMC tries again.
			e.printStackTrace();
		}
	}

	private String getFormattedTimestamp(long l) {
		return sdf.format(new Date(l));
	}

	public long getSyncTimeOffset() {
		return SyncTimeOffset;
	}

	/**
	 * XORs every character. Callers pass the text without '$' and '*'. For example, "AB" gives
	 * 0x41 ^ 0x42 = 0x03, which is returned as "03".
	 */
	private String computeChecksum(String nmea) {
		char[] chars = nmea.toCharArray();
		int sum = 0;
		for (int i = 0; i < chars.length; ++i)
			sum ^= chars[i]; // XOR
		return byte2Hex(sum);
	}

	final String hex[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
			"A", "B", "C", "D", "E", "F" };

	/**
	 * Two uppercase hex digits from the high and low nibble. For example, 60 becomes hex[3] +
	 * hex[12] = "3C".
	 */
	private String byte2Hex(int b) {
		return hex[b / 16] + hex[b % 16];
	}

	String prhsGPRMC_BT = null;
	Context context = null;

	@Override
	public void onLocationChanged(Location location) {
		if(!bUsingBlueToothGPS) {
			actualLocation = new Location(location);
			if (ncb != null)
				ncb.LocationUpdate(actualLocation);
		}
	}

	/**
	 * Returns a copy, so callers cannot change the stored fix.
	 */
	public Location getLocation() {
		return new Location(actualLocation); 
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Writes the current buffers and finishes the GPX file, then restarts logging under the same
	 * names with a new GPX conversion.
	 */
	public void flushNMEALogging() {
		stopNMEALogging();
		startNMEALogging(nmeaFileName, gpxFileName);
	}

	/**
	 * _nmeaFileName must be non-null and contain ".nmea", or substring throws. For example,
	 * "track.nmea" gives "track_2nd.nmea". A GPX conversion is started only when GPX logging is on
	 * and a GPX name is given.
	 */
	public void startNMEALogging(String _nmeaFileName, String _gpxFileName) {
		nmeaFileName = _nmeaFileName;
		nmeaFileName2nd = nmeaFileName.substring(0, nmeaFileName.lastIndexOf(".nmea")) + "_2nd.nmea";
		gpxFileName = _gpxFileName;
		if (bGPXLogging && gpxFileName!=null) {
			nmea2gpx = new NMEA2GPXConversion(gpxFileName);
			if (nmea2gpx != null)
				nmea2gpx.start();
		}
		// Both buffers start empty for the new files.
		buffer = new String[maxBufferIndex];
		bufferIndex = 0;
		buffer2nd = new String[maxBuffer2ndIndex];
		buffer2ndIndex = 0;
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(getClass().getName(), "startNMEALogging() "
					+ System.currentTimeMillis() + " " + nmeaFileName);
	}

	/**
	 * Flushes under the old flag values first, then reloads DEBUG and both logging flags from
	 * preferences, and then starts logging with the new names.
	 */
	public void updateLoggingFileName(String _nmeaFileName, String _gpxFileName) {
		stopNMEALogging();

		System.setProperty("DEBUG",
				preferences.getString("DEBUG", "0"));
		// These reads set each flag from its preference, so logging can be turned on or off.
		bNMEALogging = preferences.getString("NMEALogging", "false").equals("true");
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "bNMEALogging =" + bNMEALogging);
		bGPXLogging = preferences.getString("GPXLogging", "false").equals("true");
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "bGPXLogging =" + bGPXLogging);
		startNMEALogging(_nmeaFileName, _gpxFileName);
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(getClass().getName(), "updateLoggingFileName() "
					+ System.currentTimeMillis());
	}

	/**
	 * Appends each non-empty buffer to its file only if NMEA logging is on. It then hands the main
	 * buffer's remaining sentences to the GPX converter's end.
	 */
	public void stopNMEALogging() {
		if (nmeaFileName != null && bufferIndex > 0 && bNMEALogging) {
			FileOutputStream fos = null;
			try {
				// Opened in append mode, so repeated flushes add to the same file. getFD().sync()
				// forces the data to storage before close.
				fos = new FileOutputStream(nmeaFileName, true);
				if (fos == null)
					return;
				for (int i = 0; i < bufferIndex; i++) {
					if (buffer[i] != null)
						fos.write((buffer[i] + "\n").getBytes());
				}
				fos.flush();
				fos.getFD().sync();
				fos.close();
			} catch (Exception e) {
				if (System.getProperty("DEBUG", "0").equals("1"))
					Log.w(getClass().getName() + " Exception ", e.toString());
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (Exception e) {
				}
			}
		}
		// The GPX file is finished whether or not NMEA file logging is on.
		if (nmea2gpx != null && bGPXLogging) {
			nmea2gpx.end(buffer, bufferIndex);
		}
		bufferIndex = 0;
		// The main buffer is replaced with an empty one; the second buffer stays null until
		// startNMEALogging allocates a new one.
		buffer = new String[maxBufferIndex];

		if (nmeaFileName2nd != null && buffer2ndIndex > 0 && bNMEALogging) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(nmeaFileName2nd, true);
				if (fos == null)
					return;
				for (int i = 0; i < buffer2ndIndex; i++) {
					if (buffer2nd[i] != null)
						fos.write((buffer2nd[i] + "\n").getBytes());
				}
				fos.flush();
				fos.getFD().sync();
				fos.close();
			} catch (Exception e) {
				if (System.getProperty("DEBUG", "0").equals("1"))
					Log.w(getClass().getName() + " Exception ", e.toString());
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (Exception e) {
				}
			}
		}
		buffer2ndIndex = 0;
		buffer2nd = null;
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(getClass().getName(), "stopNMEALogging() "
					+ System.currentTimeMillis());
	}

	/**
	 * Synchronized because it is reached from the NMEA listener, the Bluetooth handler and
	 * RecordPointOfInterest. It writes into the buffer allocated by the constructor,
	 * startNMEALogging or stopNMEALogging.
	 */
	public synchronized void logNmea(String nmea) {
		// Stores the trimmed sentence. When the buffer is full, it appends all entries to the
		// file, passes the batch to the GPX converter, clears the buffer, and stores the incoming
		// sentence as the first entry of the next batch. With capacity 2971, the 2972nd sentence
		// triggers the flush and lands at index 0.
		if (nmea == null)
			return;
		if (bufferIndex < maxBufferIndex) {
			buffer[bufferIndex++] = new String(nmea.trim());
		} else {
			// Without a file name, or with NMEA logging off, the batch is not written and is
			// dropped after the GPX step.
			if (nmeaFileName != null && bNMEALogging) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(nmeaFileName, true);
					if (fos == null)
						return;
					for (int i = 0; i < bufferIndex; i++) {
						fos.write((buffer[i] + "\n").getBytes());
					}
					fos.flush();
					fos.getFD().sync();
					fos.close();
				} catch (Exception e) {
					if (System.getProperty("DEBUG", "0").equals("1"))
						Log.w("NMEADisplay",
								"logNmea() Exception: " + e.toString());
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (Exception e) {
					}
				}
			}
			// GPX conversion of the batch runs whether or not the NMEA file is written.
			if (nmea2gpx != null && bGPXLogging)
				nmea2gpx.convert(buffer, bufferIndex);
			for (int i = 0; i < bufferIndex; i++)
				buffer[i] = null;
			bufferIndex = 0;
			buffer[bufferIndex++] = new String(nmea.trim());
		}
	}

	/**
	 * Same batching as logNmea, but for the second file, with no GPX step, and only while NMEA
	 * logging is on.
	 */
	private void log2ndNmea(String nmea) {
		if (nmea == null || !bNMEALogging)
			return;
		if (buffer2ndIndex < maxBuffer2ndIndex) {
			buffer2nd[buffer2ndIndex++] = new String(nmea.trim());
		} else {
			if (nmeaFileName2nd != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(nmeaFileName2nd, true);
					if (fos == null)
						return;
					for (int i = 0; i < buffer2ndIndex; i++) {
						fos.write((buffer2nd[i] + "\n").getBytes());
					}
					fos.flush();
					fos.getFD().sync();
					fos.close();
				} catch (Exception e) {
					if (System.getProperty("DEBUG", "0").equals("1"))
						Log.w("NMEADisplay",
								"log2ndNmea() Exception: " + e.toString());
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (Exception e) {
					}
				}
			}
			for (int i = 0; i < buffer2ndIndex; i++)
				buffer2nd[i] = null;
			buffer2ndIndex = 0;
			buffer2nd[buffer2ndIndex++] = new String(nmea.trim());
		}
	}

	/**
	 * Passes the raw sentence to the callback, then splits it on commas and dispatches on the
	 * sentence type. Each field is read only after checking the array length. In Bluetooth mode,
	 * selected fields are also cached so that an RMC can build bluetoothGPSLocation.
	 */
	public void consumeNMEAString(String NMEAsentence) {

		if (NMEAsentence == null)
			return;
		if (ncb != null)
			ncb.NMEASentence(NMEAsentence);

		String[] words = NMEAsentence.split(",");
		if (words == null || words.length <= 0)
			return;

		// "GGA,," excludes sentences with an empty time field.
		if ((words[0].equals("$GPGGA") || words[0].equals("$GNGGA"))
				&& NMEAsentence.indexOf("GGA,,") == -1) {
			// GGA fields:
			// UTC of Position
			// Latitude
			// N or S (North or South)
			// Longitude
			// E or W (East or West)
			// GPS Quality Indicator,
			// 0 - fix not available,
			// 1 - GPS fix,
			// 2 - Differential GPS fix
			// Number of satellites
			// Horizontal Dilution of precision
			// Antenna Altitude above/below mean-sea-level (geoid)
			// Units of antenna altitude, meters
			// Geoidal separation, the difference between the WGS-84 earth
			// ellipsoid and mean-sea-level (geoid), "-" means mean-sea-level
			// below ellipsoid
			// Units of geoidal separation, meters
			// Age of differential GPS data, time in seconds since last SC104
			// type 1 or 9 update, null field when DGPS is not used
			// Differential reference station ID

			int i = 1;
			if (words.length > i && ncb != null) { // UTC Time
				ncb.NMEATimeStamp(words[i]);
				if(bUsingBlueToothGPS)
					NMEATimeStamp = words[i];
			}
			i++;
			if (words.length > i + 1 && ncb != null) {
				// Value and hemisphere are joined. For example, "4807.038" and "N" give
				// "4807.038N".
				ncb.NMEALatitude(words[i] + words[i + 1]); // Latitude
			}
			i += 2;
			if (words.length > i + 1 && ncb != null) {
				ncb.NMEALongitude(words[i] + words[i + 1]); // Longitude
			}
			i += 2;
			if (words.length > i && ncb != null) {
				ncb.NMEAQuality(words[i]); // GPS Quality
			}
			i++;
			if (words.length > i && ncb != null) {
				ncb.NMEANumberOfSatellitesTracked(words[i]); // Sats tracked
			}
			// Skips HDOP in field 8, so that i reaches the altitude in field 9.
			i += 2;
			if (words.length > i && ncb != null) {
				ncb.NMEAAltitude(words[i]); // Altitude in metres
				if(bUsingBlueToothGPS)
					NMEAAltitude = words[i];
			}
		} 
		else if ((words[0].equals("$GPRMC") || words[0].equals("$GNRMC"))
				&& NMEAsentence.indexOf("RMC,,V,") == -1) {
			// RMC = Recommended minimum specific GPS/Transit data
			// UTC Time
			// A = navigation receiver warning A = OK, V = warning
			// Latitude
			// N or S (North or South)
			// Longitude
			// E or W (East or West)
			// Speed over ground, knots
			// Track made good, degrees true
			// Date, ddmmyy
			// Magnetic Variation, degrees
			// Mode indicator (NMEA 2.3 and later)
			// Checksum
			int i = 1;
			// RMC fields: 1 time, 2 status, 3 and 4 latitude, 5 and 6 longitude, 7 speed, 8 track,
			// 9 date.
			if (words.length > i + 0 && ncb != null) {
				ncb.NMEATimeStamp(words[i]);
				if(bUsingBlueToothGPS)
					NMEATimeStamp = words[i];
			}
			if (words.length > i + 3 && ncb != null) {
				ncb.NMEALatitude(words[i + 2] + words[i + 3]);
				if(bUsingBlueToothGPS) {
					NMEALatitude = words[i + 2];
					LatitudeDirection = words[i + 3];
				}
			}
			if (words.length > i + 5 && ncb != null) {
				ncb.NMEALongitude(words[i + 4] + words[i + 5]);
				if(bUsingBlueToothGPS) {
					NMEALongitude = words[i + 4];
					LongitudeDirection = words[i + 5];
				}
			}
			if (words.length > i + 6 && ncb != null) {
				ncb.NMEASpeed(words[i + 6]);
				if(bUsingBlueToothGPS)
					NMEASpeed = words[i + 6];
			}	
			if (words.length > i + 7 && ncb != null) {
				ncb.NMEABearing(words[i + 7]);
				if(bUsingBlueToothGPS)
					NMEABearing = words[i + 7];
			}
			// The Location is built only when the date field is present. It uses this sentence's
			// time and position plus the altitude and HDOP cached from the latest GGA and GSA.
			if (words.length > i + 8 && ncb != null) {
				ncb.NMEADateStamp(words[i + 8]);
				if(bUsingBlueToothGPS) {
					NMEADateStamp = words[i + 8];
					bluetoothGPSLocation.setTime(
							MediaMapperVMSUtil.convertDateTime2MillisSeconds(NMEADateStamp, NMEATimeStamp));
					bluetoothGPSLocation.setLatitude(
							MediaMapperVMSUtil.convertNMEALatLon2Decimal(NMEALatitude,LatitudeDirection));
					bluetoothGPSLocation.setLongitude(
							MediaMapperVMSUtil.convertNMEALatLon2Decimal(NMEALongitude,LongitudeDirection));
					bluetoothGPSLocation.setAltitude(MediaMapperVMSUtil.getDoubleValue(NMEAAltitude));
					// knots to metres per second
					bluetoothGPSLocation.setSpeed(MediaMapperVMSUtil.getFloatValue(NMEASpeed) * 0.5144445f);
					bluetoothGPSLocation.setBearing(MediaMapperVMSUtil.getFloatValue(NMEABearing));
					// The HDOP number is used directly as the accuracy value.
					bluetoothGPSLocation.setAccuracy(MediaMapperVMSUtil.getFloatValue(NMEAHDOP));
					if (ncb != null)
						ncb.LocationUpdate(bluetoothGPSLocation);
				}
			}
		} 
		else if (words[0].equals("$GPGSA") || words[0].equals("$GNGSA")) {
			// $GPGSA,A,3,07,02,26,27,09,04,15, , , , , ,1.8,1.0,1.5*33
			// GSA Satellite status
			// Auto selection of 2D or 3D fix (M = manual)
			// 3D fix - values include: 1 = no fix
			// 2 = 2D fix
			// 3 = 3D fix
			// PRNs of satellites used for fix (space for 12)
			// Position Dilution of Precision
			// Horizontal Dilution of Precision
			// Vertical Dilution of Precision
			if (words.length > 3 && ncb != null) {
				// Field 2 "3" gives "3D", and "1" gives "No".
				if (MediaMapperVMSUtil.getIntValue(words[2]) > 1)
					ncb.NMEAFixType(words[2] + "D"); // 2D or 3D fix
				else
					ncb.NMEAFixType("No");
			}
			// With a 2D or 3D fix, the table is cleared and refilled from the twelve PRN fields 3
			// to 14. PRNs at or above GSV_MAX_SATELLITES-1 are skipped.
			if ( MediaMapperVMSUtil.getIntValue(words[2]) > 1) {
				for(int i = 0; i < GSV_MAX_SATELLITES; i++)
					gsaSatFixes[i] = 0;
				// More than fifteen fields guarantees that all twelve PRN slots and the PDOP field
				// are present.
				if (words.length > 15) {
					for(int i = 3; i < 15; i++) {
						int satIndex = MediaMapperVMSUtil.getIntValue(words[i]);
						if(satIndex < GSV_MAX_SATELLITES-1) 
							gsaSatFixes[satIndex] = satIndex;
					}
				}
				if (ncb != null)
					ncb.NMEAGSASatelliteFixes(gsaSatFixes);
			}
			// Field 15 holds PDOP.
			if (words.length > 15 && ncb != null)
				ncb.NMEADOP(words[15]);
			if (words.length > 16 && ncb != null) {
				ncb.NMEAHDOP(words[16]);
				if(bUsingBlueToothGPS)
					NMEAHDOP = words[16];
			}
			// VDOP is the last field and carries the "*hh" checksum suffix.
			if (words.length > 17 && ncb != null) {
				// strip the checksum from the last field
				if(words[17].contains("*")) {
					if(!words[17].startsWith("*")) {
						words[17] = words[17].substring(0, words[17].indexOf("*"));
					} else
						words[17] = "";
				}
				ncb.NMEAVDOP(words[17]);		
			}
		} 
		else if (words[0].equals("$GPGSV")) {
			// $GPGSV,2,1,07,07,79,048,45,02,51,062,43,26,36,256,42,27,27,138,42*71
			// $GPGSV,2,2,07,09,23,313,42,04,19,159,41,15,12,041,42*41
			// $GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74
			// GSV Satellites in view
			// Number of message fragments (1-9)
			// Message fragment number
			// 07 Total number of satellites in view
			// 01 Satellite number (1-32)
			// 79 Elevation, degrees (max 90)
			// 048 Azimuth, degrees true (000 to 359)
			// 45 SNR (signal to noise ratio) in dB (00-99)
			// Next sat
			// 02,51,062,43 26,36,256,42 27,27,138,42*71 Repeat for up to 4
			// satellites per sentence
			// 71 Checksum
			// $ - Start delimiter
			// GP - Identifier (Talker ID)
			// GSV - Identifier (Sentence Type)
			currentPRN = 0;
			if (words.length > 3) {
				if (ncb != null)
					ncb.NMEANumberOfSatellitesViewed(words[3]);
				// The first fragment resets the table and counter, so data from the previous cycle
				// does not mix in.
				if (words[2].equals("1")) {
					for(int i=0;i<GSV_MAX_SATELLITES;i++) {
						gsvSatData[i].Azimuth = 0;
						gsvSatData[i].Elevation = 0;
						gsvSatData[i].PRN = 0;
						gsvSatData[i].SNR = 0;
					}
					gsvCounter = 0;
				}
				// Parsed only when at least one complete satellite group, fields 4 to 7, is
				// present.
				if (words.length > 7) {
					wordIndex = 4;
					for(int i = 0; i < 4; i++) {

						// A group with an empty PRN field keeps the previous group's currentPRN (0
						// at the start of a sentence) and does not advance the counter.
						if (wordIndex < words.length && !words[wordIndex].trim().equals("")) {
							if(words[wordIndex].contains("*")) {
								if(!words[wordIndex].startsWith("*")) {
									words[wordIndex] = words[wordIndex].substring(0, words[wordIndex].indexOf("*"));
								} else
									words[wordIndex] = "";
							}
							currentPRN = MediaMapperVMSUtil.getIntValue(words[wordIndex]);
							// Keeps the index within the table.
							if(currentPRN > GSV_MAX_SATELLITES-1)
								currentPRN = GSV_MAX_SATELLITES-1;
							gsvCounter++;
						}

						if (wordIndex < words.length)
							gsvSatData[currentPRN].PRN = MediaMapperVMSUtil.getIntValue(words[wordIndex]);
						wordIndex++;

						if (wordIndex < words.length) {
							if(words[wordIndex].contains("*")) {
								if(!words[wordIndex].startsWith("*")) {
									words[wordIndex] = words[wordIndex].substring(0, words[wordIndex].indexOf("*"));
								} else
									words[wordIndex] = "";
							}
							gsvSatData[currentPRN].Elevation = MediaMapperVMSUtil.getIntValue(words[wordIndex]);
						}
						wordIndex++;

						if (wordIndex < words.length) {
							if(words[wordIndex].contains("*")) {
								if(!words[wordIndex].startsWith("*")) {
									words[wordIndex] = words[wordIndex].substring(0, words[wordIndex].indexOf("*"));
								} else
									words[wordIndex] = "";
							}
							gsvSatData[currentPRN].Azimuth = MediaMapperVMSUtil.getIntValue(words[wordIndex]);
						}
						wordIndex++;

						if (wordIndex < words.length) {
							if(words[wordIndex].contains("*")) {
								if(!words[wordIndex].startsWith("*")) {
									words[wordIndex] = words[wordIndex].substring(0, words[wordIndex].indexOf("*"));
								} else
									words[wordIndex] = "";
							}
							gsvSatData[currentPRN].SNR = MediaMapperVMSUtil.getIntValue(words[wordIndex]);
						}
						wordIndex++;

						// Checked after each group. Once the collected count equals the satellites
						// in view, the table is sent for that group and again for any later group
						// in the same sentence. For example, with 7 in view, it fires after the
						// third group of fragment 2.
						if (gsvCounter == MediaMapperVMSUtil.getIntValue(words[3]) && ncb != null)
							ncb.NMEAGSVSatelliteData(gsvSatData);
					}
				}
			}
		} else if ((words[0].equals("$GPGLL") || words[0].equals("$GNGLL"))
				&& words.length > 5) {
			if (ncb != null) {
				ncb.NMEATimeStamp(words[5]);
				if(bUsingBlueToothGPS)
					NMEATimeStamp = words[5];
			}
		} 
	}
	
	/**
	 * When true, state-change messages are logged regardless of the DEBUG property.
	 */
	boolean D = true;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothConnection mBluetoothConnection = null;

    // Message types sent from the BluetoothConnection Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothConnection Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
	private String mConnectedDeviceName = null;
    /**
     * Receives BluetoothConnection events. State 3 switches to Bluetooth mode, read chunks go to
     * bluetoothNmeaReceived, the device name is announced, and the two failure texts trigger a
     * reconnect through startBlueToothGPS, which builds a new connection.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(D) Log.w(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                case 3: // connected
                	if(System.getProperty("DEBUG", "0").equals("1"))
                		Log.w(getClass().getName(), " socket connected !!!");
                	bUsingBlueToothGPS = true;
                    break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                if(System.getProperty("DEBUG", "0").equals("1"))
                    Log.w(getClass().getName(), " wrote to bluetooth = " + writeMessage);
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
            	bluetoothNmeaReceived(System.currentTimeMillis(), readMessage);
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
            	mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(context, "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                if(ncb!=null)
        			ncb.NMEABluetoothGPSConnected(mConnectedDeviceName);
                break;
            case MESSAGE_TOAST:
                Toast.makeText(context, msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                // Only these two exact texts cause a reconnect.
                if("Device connection was lost".equals(msg.getData().getString(TOAST))
                		|| "Unable to connect device".equals(msg.getData().getString(TOAST))) {
                	if(ncb!=null)
            			ncb.NMEABluetoothGPSDisconnected();
                	// Try to connect again
                	startBlueToothGPS(preferences.getString("BlueToothAddress", ""));
                }
                break;
        	}
        }
    };
	
	/**
	 * Bluetooth counterpart of the built-in listener, with the handler's receive time as the
	 * timestamp. Syncing and logging happen only while NMEA or GPX logging is on, but every
	 * sentence is still parsed.
	 */
	public void bluetoothNmeaReceived(long timestamp, String nmea) {
		prhsGPRMC_BT = null;
		
		try {
			if (bNMEALogging || bGPXLogging) {
				if (bSyncTime) 
					syncTime(timestamp, nmea);
				logNmea(nmea);
				if (nmea.startsWith("$GPRMC")
						|| nmea.startsWith("$GNRMC")) {
					prhsGPRMC_BT = timedNMEA(timestamp);
					logNmea(prhsGPRMC_BT);
				}
			}
			consumeNMEAString(nmea);
			if (prhsGPRMC_BT != null) {
				consumeNMEAString(prhsGPRMC_BT);
			}

			if(System.getProperty("DEBUG", "0").equals("1")) 
				Log.w(getClass().getName(), "bluetoothNmeaReceived() " + nmea + " " + timestamp);

		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(getClass().getName(),
						"Exception in bluetoothNmeaReceived() nmea = "
								+ (nmea == null ? "null" : nmea)
								+ " " + e.toString());
		}
	}

	/**
	 * Builds a connection whose type depends on bLegacy, starts it if it is in state 0, and then
	 * connects on a new thread, so this returns without waiting. An address that is not a valid
	 * Bluetooth hardware address makes getRemoteDevice throw.
	 */
	private void startBlueToothGPS(String address) {

		if(System.getProperty("DEBUG", "0").equals("1")) 
			Log.w(getClass().getName(), "startBlueToothGPS() address = " + address + " bLegacy = " + bLegacy);
		
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        } else {
   			if(bLegacy)
   				mBluetoothConnection = new BluetoothConnection(context, mHandler, true, true, true);
   			else
   				mBluetoothConnection = new BluetoothConnection(context, mHandler, true);
            if (mBluetoothConnection != null) {
                // State 0: the connection has not been started yet
                if (mBluetoothConnection.getState() == 0) {
                	mBluetoothConnection.start();
                }
    			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
    			new Thread(new Runnable() {
    				public void run() {
    					mBluetoothConnection.connect(device);
    				}
    			}).start();
            }
        }
	}

	/**
	 * Does nothing if no connection was ever created.
	 */
	private void stopBlueToothGPS() {
        if (mBluetoothConnection != null) mBluetoothConnection.stop();
	}

	
	/**
	 * Adds a caller-built sentence to the main log buffer, so it is written and converted along
	 * with the receiver's sentences. Exceptions from logNmea are caught here.
	 */
	public void RecordPointOfInterest(String nmeaString){
		if(nmeaString != null) {
			try {
				logNmea(nmeaString);
			} catch (Exception e) {
				if (System.getProperty("DEBUG", "0").equals("1"))
					Log.w(getClass().getName(), "Exception in RecordPointOfInterest()" + e.toString());
			}
		}
	}
}
