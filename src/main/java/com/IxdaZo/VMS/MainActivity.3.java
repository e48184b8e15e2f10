package com.IxdaZo.VMS;

import android.os.Handler;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {

	/**
	 * Snapshot of one fix: position, speed, bearing and fix time in milliseconds.
	 */
	private class GPSData {
		public LatLng gp = null;
		public double speed = 0.0d;
		public double bearing = 0.0d;
		public long time_stamp_milliseconds = 0L;

		public GPSData(LatLng _gp, double _speed, double _bearing, long _time_stamp_milliseconds) {
			this.gp = _gp;
			this.speed = _speed;
			this.bearing = _bearing;
			this.time_stamp_milliseconds = _time_stamp_milliseconds;
		}
	}

	volatile float compass = 0f;

	LatLng point = null;

	// error status values to pass around
	boolean errors[] = new boolean[16];

	final Handler mHandler = new Handler();

	volatile String RangeValue = "0.0";
	volatile long rangeAge = 0L;

	volatile boolean bGSI = false;
	volatile boolean bGSILRF = false;

	volatile int currentMenu = 0;

	final Handler handler = new Handler();

	int errorValue = 0x0;
	int baudRate = 0;

	int gsiTime = 0;
	int gsiDistance = 0;
	int gsiFOV = 0;
	int gsiAltitude = 0;

	Button but3;

	int internalFTSwitch = 0;
	int externalFTSwitch = 0;

	int dmrtHandleFTSwitch = 0;

	int focusTime = 0;
	int lrfHoldTime = 0;
	int shutterTime = 0;

	volatile int LRFPhotoState = 0;

	TextView terminalText = null;
	/**
	 * Holds up to 11 terminal lines in order, oldest first. terminalLineIndex counts the filled
	 * slots up to 11.
	 */
	volatile String[] terminalLines = new String[11];
	volatile int terminalLineIndex = 0;
	StringBuffer terminalSB = new StringBuffer();

	final Runnable mShowErrorDialog = new Runnable() {

		@Override
		public void run() {
			startVMSErrorsDialog();
		}

	};

	final Runnable mParametersDialog = new Runnable() {

		@Override
		public void run() {
			startVMSParametersConfigureDialog();
		}

	};

	final Runnable mSwitchesDialog = new Runnable() {

		@Override
		public void run() {
			startVMSButtonsConfigureDialog();
		}

	};

	final Runnable mUpdateProgress = new Runnable() {
		@Override
		public void run() {
		}
	};

	GPSData gd = null;

	int historicalGPSDataIndex = 0;
	/**
	 * Each history array is a ring of 256 entries with its own index, written only while updates
	 * are not suspended.
	 */
	GPSData[] historicalGPSData = new GPSData[256];

	int historicalPhotoDataIndex = 0;
	GPSData[] historicalPhotoData = new GPSData[256];

	int historicalFTPressIndex = 0;
	GPSData[] historicalFTPress = new GPSData[256];

	int historicalFTReleaseIndex = 0;
	GPSData[] historicalFTRelease = new GPSData[256];

	long rmcCounter = 0L;

	volatile boolean bShutterPressed = false;
	volatile boolean bGPSData = false;
	volatile boolean bSuspendGPSUpdates = false;
	volatile boolean bShutterACK = false;
	volatile boolean bGasData = false;

	double dLatitude = 0.0;
	double dLongitude = 0.0;
	double dAltitude = 0.0;
	double dBearing = 0.0;
	double dSpeed = 0.0;
	double dFixQuality = 0.0;
	double dSatellitesTracked = 0.0;

	SimpleDateFormat sdfDate = null;
	SimpleDateFormat sdfTime = null;

	String formattedDate = "";
	String formattedTime = "";
	String formattedLatitude = "";
	String formattedLongitude = "";
	String formattedAltitude = "";
	String formattedBearing = "";
	String formattedSpeed = "";
	String formattedFixTrack = "";

	AtomicInteger watchDogCounter = new AtomicInteger(0);

	boolean bGetVMSSwitchValues = false;
	boolean bGetVMSParametersValues = false;
	boolean bGetVMSErrorValues = false;

	long fixMilliseconds = 0L;

	LatLng lastTarget = null;

	long lastColorFT_timestamp = 0L;

	volatile boolean bScreenHGTScreenW = false;
	volatile boolean bScreenWHLT720 = false;

	private IVMSServiceCallback mCallback = new IVMSServiceCallback.Stub() {

		DecimalFormat df = new DecimalFormat("##,###.0");

		@Override
		public void valueChanged(int value) {

			handler.post(mUpdateProgress);

			// Logging in these callbacks only happens when the system property DEBUG is "1".
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w("MMSProgressActivity", "valueChanged() " + value + " " + System.currentTimeMillis());
			}
		}

		@Override
		public void imageUploadOkCount(int value) throws RemoteException {

			handler.post(mUpdateProgress);

			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w("MMSProgressActivity", "imageUploadOkCount() " + value + " " + System.currentTimeMillis());
			}
		}

		@Override
		public void imageUploadTotalCount(int value) throws RemoteException {

			handler.post(mUpdateProgress);

			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w("MMSProgressActivity", "imageUploadTotalCount() " + value + " " + System.currentTimeMillis());
			}

		}

		@Override
		public void imageUploadeDuplicateCount(int value) throws RemoteException {

			handler.post(mUpdateProgress);

			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w("MMSProgressActivity", "imageUploadeDuplicateCount() " + value + " " + System.currentTimeMillis());
			}

		}

		@Override
		public void imageUploadNBGCount(int value) throws RemoteException {

			handler.post(mUpdateProgress);

			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w("MMSProgressActivity", "imageUploadNBGCount() " + value + " " + System.currentTimeMillis());
			}
		}

		@Override
		public void valuesChanged(int value, int imageUploadOk, int imageUploadNBG, int imageUploadeDuplicate, int imageUploadTotal) throws RemoteException {

			handler.post(mUpdateProgress);

			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w("MMSProgressActivity", "valueChanged() " + value + " " + System.currentTimeMillis());
			}
		}

		@Override
		public void VMS333MessageSent(String message) throws RemoteException {

			// Each message is handled on its own new thread, so two messages may be processed at
			// the same time and finish in any order.
			new Thread(new Runnable() {
				String statusMessage = new String(message);

				@Override
				public void run() {

					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w("MainActivity", "VMS333MessageSent() " + message + " " + System.currentTimeMillis());
					}

					if (currentMenu == 4) {
						if ((terminalText != null)) {

							// Only sent messages have a trailing "\r\n" removed before display.
							if (statusMessage.endsWith("\r\n")) {
								statusMessage = statusMessage.substring(0, statusMessage.length() - 2);
							}

							// Once 10 or more lines are shown, sent messages starting with "$R"
							// are dropped from the terminal.
							if (statusMessage.startsWith("$R") && (terminalLineIndex >= 10)) {
								return;
							} else {
								// This keeps a window of the last 11 lines. The index stops at 11,
								// and from then on each new line shifts 1..10 down to 0..9 and is
								// written to slot 10.
								if (terminalLineIndex > 10) {
									for (int i = 0; i < 10; i++) {
										terminalLines[i] = terminalLines[i + 1];
									}
								}

								if (terminalLineIndex < 11) {
									terminalLines[terminalLineIndex++] = "> " + statusMessage;
								} else {
									terminalLines[10] = "> " + statusMessage;
								}

								terminalSB = new StringBuffer();

								for (int i = 0; i < 11; i++) {
									if (terminalLines[i] != null) {
										terminalSB.append(terminalLines[i] + "\n");
									}
								}

								try {
									// The posted runnable reads terminalSB when it runs, so it
									// shows whatever buffer was built last, possibly by a later
									// message.
									mHandler.post(new Runnable() {
										public void run() {
											terminalText.setText(terminalSB.toString());
										}
									});
								} catch (Exception E) {

								}
							}
						}
					}
				}
			}).start();

		}

		@Override
		public void VMS333MessageReceived(String message) throws RemoteException {

			new Thread(new Runnable() {
				String statusMessage = new String(message);

				@Override
				public void run() {

					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w("MainActivity", "VMS333MessageReceived() " + statusMessage + " " + System.currentTimeMillis());
					}

					if (currentMenu == 4) {
						if (terminalText != null) {

							// Received "$Rev." lines are kept out of the terminal once 10 lines
							// are shown. Parsing below still runs for every message.
							if (statusMessage.startsWith("$Rev.") && (terminalLineIndex >= 10)) {

							} else {
								if (terminalLineIndex > 10) {
									for (int i = 0; i < 10; i++) {
										terminalLines[i] = terminalLines[i + 1];
									}
								}

								if (terminalLineIndex < 11) {
									terminalLines[terminalLineIndex++] = "< " + statusMessage;
								} else {
									terminalLines[10] = "< " + statusMessage;
								}

								terminalSB = new StringBuffer();

								for (int i = 0; i < 11; i++) {
									if (terminalLines[i] != null) {
										terminalSB.append(terminalLines[i] + "\n");
									}
								}

								try {
									mHandler.post(new Runnable() {
										public void run() {
											terminalText.setText(terminalSB.toString());
										}
									});
								} catch (Exception E) {

								}

							}
						}
					}

					if (statusMessage.startsWith("$GPRMC") || statusMessage.startsWith("$GNRMC")) {
						if (!bSuspendGPSUpdates) {
							// An RMC with an empty time field and status V carries no fix and is
							// skipped.
							if (statusMessage.indexOf("RMC,,V,") == -1) {
								// RMC: time, status, lat, N/S, lon, E/W, speed, bearing, date

								String[] listGPS = statusMessage.split(",");

								// Fields up to index 9 are read; fewer than 11 fields means the
								// sentence is ignored.
								if ((listGPS != null) && (listGPS.length > 10)) {
									// Every accepted RMC resets the watchdog count.
									watchDogCounter.set(0);

									String time = listGPS[1];
									String lat = listGPS[3];
									String n_s = listGPS[4];
									String lon = listGPS[5];
									String e_w = listGPS[6];
									String speed = listGPS[7];

									String bearing = listGPS[8];
									String date = listGPS[9];

									dLatitude = MediaMapperVMSUtil.convertNMEALatLon2Decimal(lat, n_s);

									formattedLatitude = n_s + " " + Math.abs(dLatitude);

									if (bScreenHGTScreenW) {
										// Narrow layouts keep 12 characters, others 13; e.g. "N
										// 45.123456789" becomes "N 45.1234567" here.
										if (formattedLatitude.length() > 12) {
											formattedLatitude = formattedLatitude.substring(0, 12);
										}
									} else {
										if (formattedLatitude.length() > 13) {
											formattedLatitude = formattedLatitude.substring(0, 13);
										}
									}

									// When the converted latitude has magnitude 9876, the latitude
									// text is blanked and bShutterPressed is pulsed for 500 ms
									// instead of setting bGPSData.
									if (Math.abs(dLatitude) != Math.abs(-9876)) {
										bGPSData = true;

										// dFixQuality comes from the latest GGA and starts at 0,
										// so bGPSData only flashes for 500 ms until a GGA reports
										// quality 2 or higher. After that it stays set.
										if (dFixQuality < 2.0) {
											mHandler.postDelayed(new Runnable() {
												public void run() {
													bGPSData = false;
												}
											}, 500);
										}
									} else {
										formattedLatitude = "";

										bShutterPressed = true;
										mHandler.postDelayed(new Runnable() {
											public void run() {
												bShutterPressed = false;
											}
										}, 500);
									}

									dLongitude = MediaMapperVMSUtil.convertNMEALatLon2Decimal(lon, e_w);

									formattedLongitude = e_w + " " + Math.abs(dLongitude);

									if (bScreenHGTScreenW) {
										if (formattedLongitude.length() > 12) {
											formattedLongitude = formattedLongitude.substring(0, 12);
										}
									} else {
										if (formattedLongitude.length() > 13) {
											formattedLongitude = formattedLongitude.substring(0, 13);
										}
									}

									if (Math.abs(dLongitude) == Math.abs(-9876)) {
										formattedLongitude = "";
									}

									dSpeed = MediaMapperVMSUtil.getDoubleValue(speed);
									// Speed and bearing are truncated for display; 12.9 shows as
									// "K 12".
									formattedSpeed = "K " + (int) dSpeed;

									dBearing = MediaMapperVMSUtil.getDoubleValue(bearing);
									formattedBearing = "B " + (int) dBearing;

									LatLng gp = new LatLng(dLatitude, dLongitude);
									point = gp;
									compass = (float) dBearing;

									fixMilliseconds = MediaMapperVMSUtil.convertDateTime2MillisSeconds(date, time);

									if (bScreenWHLT720) {
										formattedDate = "D" + sdfDate.format(new Date(fixMilliseconds));
										formattedTime = "U" + sdfTime.format(new Date(fixMilliseconds));
									} else {
										formattedDate = "D " + sdfDate.format(new Date(fixMilliseconds));
										formattedTime = "U " + sdfTime.format(new Date(fixMilliseconds));
									}

									// gd is the latest fix. Photo and FT records store this same
									// object.
									gd = new GPSData(point, dSpeed, dBearing, fixMilliseconds);

									// The first RMC and every 15th after it are stored, because
									// the counter is tested before it is incremented.
									if ((rmcCounter % 15) == 0) {
										// The index wraps before writing, so it is always 1 to 256
										// after a write and the oldest entry is overwritten.
										if (historicalGPSDataIndex >= 256) {
											historicalGPSDataIndex = 0;
										}
										historicalGPSData[historicalGPSDataIndex++] = gd;
									}

									rmcCounter++;

									if (System.getProperty("DEBUG", "0").equals("1")) {
										Log.w("MainActivity", "VMS333MessageReceived() $GPRMC lat=" + gp.latitude + " lon=" + gp.longitude + " speed = " + dSpeed + " bearing = " + dBearing
												+ " date = " + date + " time = " + time);
									}

								}
							}
						}
					} else if (statusMessage.startsWith("$GPGGA") || statusMessage.startsWith("$GNGGA")) {
						// A GGA with an empty time field is skipped.
						if ((statusMessage.indexOf("GGA,,") == -1) && (!bSuspendGPSUpdates)) {
							// GGA: fix quality at index 6, satellites tracked at 7, altitude at 9

							String[] listGGAGPS = statusMessage.split(",");

							if ((listGGAGPS != null) && (listGGAGPS.length > 9)) {
								// This fix quality decides whether the next RMC keeps bGPSData
								// set.
								dFixQuality = MediaMapperVMSUtil.getDoubleValue(listGGAGPS[6]);

								dSatellitesTracked = MediaMapperVMSUtil.getDoubleValue(listGGAGPS[7]);

								formattedFixTrack = "Q" + (int) dFixQuality + "T" + (int) dSatellitesTracked;

								dAltitude = MediaMapperVMSUtil.getDoubleValue(listGGAGPS[9]);
								formattedAltitude = "A " + dAltitude;

								// The test uses the longitude from the latest RMC, not anything in
								// this GGA.
								if (Math.abs(dLongitude) == Math.abs(-9876)) {
									formattedAltitude = "";
								}
							}
						}
					} else if (statusMessage.startsWith("$GPGSA") || statusMessage.startsWith("$GNGSA") || statusMessage.startsWith("$HCHDG") || statusMessage.startsWith("$Rev")
							|| statusMessage.startsWith("$PRHS,AOK")) {
					} else {
						if (statusMessage.startsWith("$X")) {
							// "$X" pulses bShutterPressed for 500 ms and records the latest fix as
							// a photo position.
							bShutterPressed = true;
							mHandler.postDelayed(new Runnable() {
								public void run() {
									bShutterPressed = false;
								}
							}, 500);

							if ((gd != null) && (!bSuspendGPSUpdates)) {
								if (historicalPhotoDataIndex >= 256) {
									historicalPhotoDataIndex = 0;
								}
								historicalPhotoData[historicalPhotoDataIndex++] = gd;
							}
						} else if (statusMessage.startsWith("$x")) {

						} else if (statusMessage.startsWith("$F")) {
							// The shutter acknowledge from "$F" lasts 1500 ms, longer than the 250
							// ms colour-code pulse.
							bShutterACK = true;
							mHandler.postDelayed(new Runnable() {
								public void run() {
									bShutterACK = false;
								}
							}, 1500);
						} else if (statusMessage.startsWith("$GFDTA")) {
							bGasData = true;
							mHandler.postDelayed(new Runnable() {
								public void run() {
									bGasData = false;
								}
							}, 500);
						} else if (statusMessage.startsWith("$PRHS,RMT,")) {
							// $PRHS,RMT,1*2A

							if (statusMessage.startsWith("$PRHS,RMT,1")) {
								// startsWith only checks the first character after "$PRHS,RMT,",
								// so two-digit codes beginning with 1, 2, 3 or 0 are taken by
								// these four branches; e.g. "$PRHS,RMT,20*3F" is recorded here as
								// a release.
								if ((gd != null) && (!bSuspendGPSUpdates)) {
									if (historicalFTPressIndex >= 256) {
										historicalFTPressIndex = 0;
									}
									historicalFTPress[historicalFTPressIndex++] = gd;
								}
							} else if (statusMessage.startsWith("$PRHS,RMT,3")) {
								if ((gd != null) && (!bSuspendGPSUpdates)) {
									if (historicalFTPressIndex >= 256) {
										historicalFTPressIndex = 0;
									}
									historicalFTPress[historicalFTPressIndex++] = gd;
								}
							} else if (statusMessage.startsWith("$PRHS,RMT,0")) {
								if ((gd != null) && (!bSuspendGPSUpdates)) {
									if (historicalFTReleaseIndex >= 256) {
										historicalFTReleaseIndex = 0;
									}
									historicalFTRelease[historicalFTReleaseIndex++] = gd;

									// A release sends "$e", then "$I" 200 ms later, starting 200
									// ms after the release. The sleep runs inside the posted
									// runnable, so it holds the handler's thread for those 200 ms.
									mHandler.postDelayed(new Runnable() {
										public void run() {
											try {
												sendVMS333Message("$e\r\n");
												Thread.sleep(200);
												sendVMS333Message("$I\r\n");
											} catch (Exception E) {
												E.printStackTrace();
											}
										}
									}, 200);
								}
							} else if (statusMessage.startsWith("$PRHS,RMT,2")) {
								if ((gd != null) && (!bSuspendGPSUpdates)) {
									if (historicalFTReleaseIndex >= 256) {
										historicalFTReleaseIndex = 0;
									}
									historicalFTRelease[historicalFTReleaseIndex++] = gd;

									mHandler.postDelayed(new Runnable() {
										public void run() {
											try {
												sendVMS333Message("$e\r\n");
												Thread.sleep(200);
												sendVMS333Message("$I\r\n");
											} catch (Exception E) {
												E.printStackTrace();
											}
										}
									}, 200);
								}
							} else if ((statusMessage.length() > "$PRHS,RMT,".length() + 3) && Character.isDigit(statusMessage.charAt("$PRHS,RMT,".length() + 0))
									&& Character.isDigit(statusMessage.charAt("$PRHS,RMT,".length() + 1))
									&& ((statusMessage.charAt("$PRHS,RMT,".length() + 2) == '*') || (statusMessage.charAt("$PRHS,RMT,".length() + 2) == ','))) {
								// $PRHS,RMT,20*3F
								// $PRHS,RMT,21*3E
								// $PRHS,RMT,22*3D

								if (System.getProperty("DEBUG", "0").equals("1")) {
									Log.w("MainActivity", "VMS333MessageReceived() NUMERIC FT ??? statusMessage = " + statusMessage);
								}

								// handle as FT here
								String[] msg = statusMessage.replace('*', ',').split(",");

								if ((msg != null) && (msg.length > 2)) {
									// Codes whose first digit is 0 to 3 were already taken above,
									// so only codes whose first digit is 4 to 9 reach here. After
									// '*' becomes ',', "$PRHS,RMT,45*xx" splits as [$PRHS, RMT,
									// 45, xx], so msg[2] is the code.
									int asNumber = MediaMapperVMSUtil.getIntValue(msg[2], -1);

									// even values are releases, odd values are presses

									if (asNumber != -1) {

										// remap to FT here
										int ftValue = (asNumber - 8) / 2;

										// ftValue is positive only for codes of 10 or more, since
										// integer division makes 9 give 0. E.g. 45 gives (45 - 8)
										// / 2 = 18 and is odd, so it is a press. ftValue itself is
										// only used for this check and the log.
										if (ftValue > 0) {
											if ((asNumber % 2) == 0) {
												// here for release
												if ((gd != null) && (!bSuspendGPSUpdates)) {
													if (historicalFTReleaseIndex >= 256) {
														historicalFTReleaseIndex = 0;
													}
													historicalFTRelease[historicalFTReleaseIndex++] = gd;
												}
											} else {
												// here for press
												if ((gd != null) && (!bSuspendGPSUpdates)) {
													if (historicalFTPressIndex >= 256) {
														historicalFTPressIndex = 0;
													}
													historicalFTPress[historicalFTPressIndex++] = gd;
												}
											}

											if (System.getProperty("DEBUG", "0").equals("1")) {
												Log.w("MainActivity", "VMS333MessageReceived() NUMERIC FT ??? msg = " + statusMessage + " asNumber = " + asNumber + " ftNumber = " + ftValue);
											}
										}
									}
								}

							} else if (statusMessage.startsWith("$PRHS,RMT,#")) {
								// $PRHS,RMT,#*6C

								// a colour-code FT counts as a shutter acknowledge
								// only when the previous one is more than 2.749 seconds old

								long ts = System.currentTimeMillis();
								// Only a colour code more than 2749 ms after the previous one
								// raises the 250 ms acknowledge pulse.
								if (ts > (lastColorFT_timestamp + 2749L)) {
									bShutterACK = true;
									mHandler.postDelayed(new Runnable() {
										public void run() {
											bShutterACK = false;
										}
									}, 250);
								}

								// The timestamp moves on every colour code, acknowledged or not,
								// so codes arriving less than 2749 ms apart keep suppressing the
								// pulse after the first one.
								lastColorFT_timestamp = ts;

							} else if ((gd != null) && (!bSuspendGPSUpdates)) {
								// Any other RMT code records the same fix as both a press and a
								// release.
								if (historicalFTPressIndex >= 256) {
									historicalFTPressIndex = 0;
								}
								historicalFTPress[historicalFTPressIndex++] = gd;

								if (historicalFTReleaseIndex >= 256) {
									historicalFTReleaseIndex = 0;
								}
								historicalFTRelease[historicalFTReleaseIndex++] = gd;

							}
						} else if (statusMessage.startsWith("$PRHS,AGL")) {

							// $PRHS,AGL,xx.xxM*CS

							String[] msg = statusMessage.split(",");

							if ((msg != null) && (msg.length > 2)) {
								float value = MediaMapperVMSUtil.getFloatValue(msg[2], 0.0f);

								// The pattern groups thousands and keeps one decimal; e.g. 1234.56
								// shows as "1,234.6".
								RangeValue = df.format(value);

								rangeAge = System.currentTimeMillis();

								if (System.getProperty("DEBUG", "0").equals("1")) {
									Log.w("MainActivity", "VMS333MessageReceived() $PRHS,AGL LRF/HAGL Value =" + RangeValue + " " + System.currentTimeMillis());
								}
							}
						} else if (statusMessage.startsWith("$PRHS,RAI,")) {
							// $PRHS,RAI,1.98,352.439,5.649,,,,*69

							// 1.98 LRF Laser Range Finder Slope distance in
							// meters
							// 352.439 external compass azimuth angle in degrees
							// 5.649 external inclinometer angle in degrees
							// the field at index 6 holds a timestamp up to the '*'

							String[] msg = statusMessage.split(",");
							double slopeDistance = 0.0;

							if ((msg != null) & (msg.length > 5)) {
								slopeDistance = MediaMapperVMSUtil.getDoubleValue(msg[2], 0.0);

								// here with LRF data
								if (lastTarget != null) {
									double theta = MediaMapperVMSUtil.getDoubleValue(msg[3], 0.0);
									double phi = MediaMapperVMSUtil.getDoubleValue(msg[4], 0.0);

									// horizontal distance from slope distance and inclination
									double horizontal = MediaMapperVMSUtil.calcHorizontalFromSlopeAngle(slopeDistance, phi);

									// Declination is taken at the last target position using the
									// altitude from the latest GGA.
									float declination = MediaMapperVMSUtil.getDeclination(lastTarget.latitude, lastTarget.longitude, dAltitude, System.currentTimeMillis());

									// The horizontal distance is divided by 1000 to go from metres
									// to kilometres, and the bearing is reduced modulo 360; e.g.
									// declination 10 plus azimuth 352.439 gives 2.439.
									double lat_lon[] = LocationUtil.getLatLonFromLatLonDistanceAndBearing(lastTarget.latitude, lastTarget.longitude, horizontal / 1000.0, ((declination + theta) % 360.0));

									double target_lt = lat_lon[0];
									double target_lng = lat_lon[1];

									LatLng source = new LatLng(lastTarget.latitude, lastTarget.longitude);
									LatLng target = new LatLng(target_lt, target_lng);

									updateMapLRFSourceTarget(slopeDistance, source, target);

								}

								try {
									// The timestamp is the text of field 6 up to '*'. If that
									// field is absent or has no '*', the exception only skips the
									// magnetometer logging.
									String timeStamp = msg[6].substring(0, msg[6].indexOf("*"));

									logCurrentCompassMagnetometer(timeStamp);

								} catch (Exception E) {
									E.printStackTrace();
								}
							}

							// The range and its age update even when the message had too few
							// fields, and then slopeDistance is still 0.
							RangeValue = df.format(slopeDistance);

							rangeAge = System.currentTimeMillis();

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() (K1 firmware normalized) $PRHS,RAI, slopeDistance =" + RangeValue + " " + System.currentTimeMillis());
							}

						} else if (statusMessage.startsWith("$PRHS,VAL,E,")) {

							// $PRHS,VAL,E,#*cs
							// = errorValue, one bit per error

							errorValue = MediaMapperVMSUtil.getIntFromHexValue(statusMessage.substring("$PRHS,VAL,E,".length()), 0x0);

							// Only the low 16 bits are used; e.g. 0x5 sets errors[0] and errors[2]
							// and clears all the rest.
							for (int i = 0; i < 16; i++) {
								errors[i] = ((errorValue >> i) & 0x1) != 0x0;
							}

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() errorValue =" + errorValue + " " + System.currentTimeMillis());
							}

							// The flag is cleared before posting, so each request opens the errors
							// dialog at most once.
							if (bGetVMSErrorValues) {
								bGetVMSErrorValues = false;

								handler.post(mShowErrorDialog);
							}

						} else if (statusMessage.startsWith("$PRHS,VAL,B,")) {

							// $PRHS,VAL,B,#*cs

							baudRate = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,B,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() baudRate =" + baudRate + " " + System.currentTimeMillis());
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,T,")) {

							// $PRHS,VAL,T,#*cs

							gsiTime = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,T,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() gsiTime =" + gsiTime + " " + System.currentTimeMillis());
							}

						} else if (statusMessage.startsWith("$PRHS,VAL,D,")) {

							// $PRHS,VAL,D,#*CS

							gsiDistance = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,D,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333Message() gsiDistance =" + gsiDistance + " " + System.currentTimeMillis());
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,V,")) {

							// $PRHS,VAL,V,#*CS

							gsiFOV = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,V,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() gsiFOV =" + gsiFOV + " " + System.currentTimeMillis());
							}

						} else if (statusMessage.startsWith("$PRHS,VAL,A,")) {

							// $PRHS,VAL,A,#*CS

							gsiAltitude = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,A,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() gsiAltitude =" + gsiAltitude + " " + System.currentTimeMillis());
							}

						} else if (statusMessage.startsWith("$PRHS,VAL,h,")) {

							// $PRHS,VAL,h,#*cs

							focusTime = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,h,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() focusTime =" + focusTime + " " + System.currentTimeMillis());
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,q,")) {

							// $PRHS,VAL,q,#*cs

							lrfHoldTime = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,q,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() lrfHoldTime =" + lrfHoldTime + " " + System.currentTimeMillis());
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,f,")) {

							// $PRHS,VAL,f,#*cs

							shutterTime = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,f,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() shutterTime =" + shutterTime + " " + System.currentTimeMillis());
							}

							// The parameters dialog opens when the shutterTime value arrives, not
							// on the other parameter values.
							if (bGetVMSParametersValues) {
								bGetVMSParametersValues = false;

								handler.post(mParametersDialog);
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,i,")) {

							// $PRHS,VAL,i,#*cs
							internalFTSwitch = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,i,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() internalFTSwitch =" + internalFTSwitch + " " + System.currentTimeMillis());
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,x,")) {
							// $PRHS,VAL,x,#*cs
							dmrtHandleFTSwitch = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,x,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() dmrtHandleFTSwitch =" + dmrtHandleFTSwitch + " " + System.currentTimeMillis());
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,e,")) {

							// $PRHS,VAL,e,#*cs
							externalFTSwitch = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,e,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() externalFTSwitch =" + externalFTSwitch + " " + System.currentTimeMillis());
							}

							// The switches dialog opens when the external FT switch value arrives.
							if (bGetVMSSwitchValues) {
								bGetVMSSwitchValues = false;

								handler.post(mSwitchesDialog);
							}

							if ((currentMenu == 0) && (but3 != null)) {
								// The grey colour is applied 250 ms later, after checking again
								// that the menu and the switch value still hold.
								if (externalFTSwitch == 1) {
									mHandler.postDelayed(new Runnable() {
										public void run() {
											try {
												if ((currentMenu == 0) && (but3 != null)) {
													if (externalFTSwitch == 1) {
														but3.setTextColor(0xff808080);
													}
												}
											} catch (Exception E) {
												E.printStackTrace();
											}
										}
									}, 250);
								}
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,b,")) {

							// $PRHS,VAL,b,#*cs

							int GSIValue = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,b,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "VMS333MessageReceived() Beep =" + GSIValue + " " + System.currentTimeMillis());
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,I,")) {

							// $PRHS,VAL,I,(0=OFF|1=ON),(0=CAMERA|1=LRF)*cs

							String[] strGSIValues = statusMessage.substring("$PRHS,VAL,I,".length()).split(",");

							int GSIState = 0, GSITarget = 0;

							if ((strGSIValues != null) && (strGSIValues.length > 0)) {
								GSIState = MediaMapperVMSUtil.getIntValue(strGSIValues[0]);
								if (strGSIValues.length > 1) {
									GSITarget = MediaMapperVMSUtil.getIntValue(strGSIValues[1]);
								}
							}

							// A missing target field leaves GSITarget at 0 and selects the camera.
							// Values other than 0 or 1 change neither the preference nor bGSILRF.
							if (GSITarget == 0)// camera
							{
								putPref("GSITarget", "Camera");

								bGSILRF = false;
							} else if (GSITarget == 1)// laser range finder
							{
								putPref("GSITarget", "Laser Range Finder");

								bGSILRF = true;
							}

							if (GSIState == 0) {
								putPref("GSI_ON_OFF", "$PRHS,CMD,I,0");

								bGSI = false;

								if ((currentMenu == 0) && (but3 != null)) {
									mHandler.postDelayed(new Runnable() {
										public void run() {
											try {
												but3.setTextColor(0xffaa0000);
												but3.setText("Intervalometry\nOFF");
												// With the external FT switch on, the grey colour
												// replaces the red or green just set.
												if (externalFTSwitch == 1) {
													but3.setTextColor(0xff808080);
												}
											} catch (Exception E) {
												E.printStackTrace();
											}
										}
									}, 250);
								}

								if (bGSILRF) {
									// GSI LRF
									if (System.getProperty("DEBUG", "0").equals("1")) {
										Log.w("MainActivity", "VMS333MessageReceived GSI LRF State OFF $PRHS,CMD,I,0 " + System.currentTimeMillis());
									}

								} else {
									// GSI camera
									if (System.getProperty("DEBUG", "0").equals("1")) {
										Log.w("MainActivity", "VMS333MessageReceived GSI CAMERA State OFF $PRHS,CMD,I,0 " + System.currentTimeMillis());
									}
								}

							} else if (GSIState == 1) {
								putPref("GSI_ON_OFF", "$PRHS,CMD,I,1");

								bGSI = true;

								if ((currentMenu == 0) && (but3 != null)) {
									mHandler.postDelayed(new Runnable() {
										public void run() {
											try {
												but3.setTextColor(0xff00aa00);
												but3.setText("Intervalometry\nON");
												if (externalFTSwitch == 1) {
													but3.setTextColor(0xff808080);
												}
											} catch (Exception E) {
												E.printStackTrace();
											}
										}
									}, 250);
								}

								if (bGSILRF) {
									// GSI LRF
									if (System.getProperty("DEBUG", "0").equals("1")) {
										Log.w("MainActivity", "VMS333MessageReceived GSI LRF State ON $PRHS,CMD,I,1 " + System.currentTimeMillis());
									}

								} else {
									// GSI camera
									if (System.getProperty("DEBUG", "0").equals("1")) {
										Log.w("MainActivity", "VMS333MessageReceived GSI CAMERA State ON $PRHS,CMD,I,1 " + System.currentTimeMillis());
									}
								}
							}
						} else if (statusMessage.startsWith("$PRHS,VAL,n,")) {

							// $PRHS,VAL,n,<BLUETOOTH NAME>*cs

							try {
								// The stored name is everything after the prefix, including any
								// '*' checksum.
								String bluetoothDeviceFriendlyName = statusMessage.substring("$PRHS,VAL,n,".length());

								putPref("RHS_VMS_", bluetoothDeviceFriendlyName);

								if (System.getProperty("DEBUG", "0").equals("1")) {
									Log.w("MainActivity", "VMS333MessageReceived bluetoothDeviceFriendlyName = " + bluetoothDeviceFriendlyName);
								}

							} catch (Exception E) {

							}
						} else if (statusMessage.startsWith("$PRHS,VAL,s,")) {

							// $PRHS,VAL,s,0*5E

							LRFPhotoState = MediaMapperVMSUtil.getIntValue(statusMessage.substring("$PRHS,VAL,s,".length()), 0x0);

							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w("MainActivity", "Read Value LRFPhotoState = " + LRFPhotoState + " " + System.currentTimeMillis());
							}
						}

					}
				}
			}).start();

		}

		@Override
		public void gpsNMEABluetoothConnected(String DeviceName) throws RemoteException {
		}

		@Override
		public void gpsNMEABluetoothDisconnected() throws RemoteException {
		}

		@Override
		public void BluetoothDeviceConnectionStatusChanged(String DeviceAddress, boolean ConnectionStatus) throws RemoteException {
		}

	};

}
