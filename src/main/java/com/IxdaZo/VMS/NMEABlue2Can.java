/*
 * Manages one Bluetooth serial link to a device that runs in one of three modes: VMS device, laser
 * range finder (LRF), or another sender. startLocationUpdates calls startBlueTooth, which builds a
 * BluetoothConnection around mHandler and connects without the caller waiting. mHandler then
 * drives the rest: a device-name message marks the link usable and starts the heartbeat thread,
 * read messages go through bluetoothReceived into processReceivedMessage, and two specific toast
 * texts mark it lost. Parsed GPS, footswitch and device-state sentences update position fields,
 * four 256-slot rings and stored preferences. Outgoing and incoming lines are filtered to the
 * callback and buffered into an NMEA log file and a KMLWriter. The volatile flags are shared with
 * the heartbeat thread, and sendNMEAsentence, forwardVMS333NMEAsentence2B2C and logNmea all lock
 * on this instance.
 */
package com.IxdaZo.VMS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

class NMEABlue2Can {
	private static final String TAG = "NMEABlue2Can";
	
	MMMSharedPreferences preferences = null;
	Blue2CanCallBack B2Ccb = null;
	
	/**
	 * Loop condition of the heartbeat thread; set by startHeartBeat and cleared by stopHeartBeat,
	 * so the loop ends at its next check.
	 */
	volatile boolean bHeartBeatRunning = false;
	/**
	 * Set true when a device-name message arrives and false on a lost or failed connection toast;
	 * while false, sendNMEAsentence drops every sentence and the is...Connected getters report
	 * false.
	 */
	volatile boolean bUsingBlue2Can = false;
	volatile boolean bLegacy = false;
	/**
	 * Result of the prefix filter in forwardVMS333NMEAsentence2B2C; reset to false at the start of
	 * each call, so it only holds the outcome of the latest call.
	 */
	volatile boolean bSendSentence = false;
	public volatile boolean bVMSDevice = false;
	public volatile boolean bLRFDevice = false;
	/**
	 * Set by startBlueTooth when the remote device name starts with "PLRF"; it switches reception
	 * to piecewise accumulation in vectronixLRFMeasurement and suppresses the heartbeat.
	 */
	public volatile boolean bVectronixLRF = false;
	
	String Blue2CanAddress = null;
	int idB2C = 0;
	
	String nmeaFileName = null;
	/**
	 * Log lines wait here until maxBufferIndex of them are held, then logNmea appends them all to
	 * nmeaFileName in one write.
	 */
	String[] buffer;
	int bufferIndex = 0;
	int maxBufferIndex = 2971;
	boolean bNMEALogging = false;
	/**
	 * Single character sent as "$" plus this character on each VMS heartbeat, so the default "X"
	 * gives "$X\r\n".
	 */
	String heartBeatCharacter = "X";
	
	/**
	 * Stays at the -9876 marker until the first RMC sentence with a usable latitude, which
	 * computes it once and hands it to the callback.
	 */
	int declination = -9876;
	
	KMLWriter kmlWriter = null;
	
	/**
	 * timestamp_LRF_Sent is stamped when a $GO or $ID command is written, and
	 * timestamp_LRF_Received when an accepted LRF reply or completed measurement arrives.
	 */
	volatile long timestamp_LRF_Received = 0;
	volatile long timestamp_LRF_Sent = 0;
	volatile boolean bLRFMeasurementsRunning = false;
	/**
	 * Raised when a $GO or $ID command goes out, cleared by any LRF reply and when the heartbeat
	 * thread starts.
	 */
	volatile boolean bLRFMeasurementsPending = false;
	
	volatile boolean bEXIFImageDirection = false;

	String btDeviceName = "";
	
	VectronixMeasurement vectronixLRFMeasurement = null;
	
	/**
	 * Stores the link identity and device mode. bLegacy and bVectronixLRF keep their defaults
	 * here; the latter is set later, at connect time. context has to be assigned before the
	 * preferences object is built from it. The stored heartbeat character is accepted only when it
	 * is exactly one character, so a null value, "" or "AB" all fall back to "X".
	 */
	public NMEABlue2Can(Context _context, Blue2CanCallBack _B2Ccb, boolean _bLegacy, 
		String _Blue2CanAddress, int _idB2C, boolean _bVMSDevice, boolean _bLRFDevice,
		boolean _bEXIFImageDirection) {
		context = _context;
		B2Ccb = _B2Ccb;
		
		Blue2CanAddress = _Blue2CanAddress;
		idB2C = _idB2C;
		
		bVMSDevice = _bVMSDevice;
		bLRFDevice = _bLRFDevice;
		
		bEXIFImageDirection = _bEXIFImageDirection;
		
		preferences = new MMMSharedPreferences(context);
		heartBeatCharacter = preferences.getString("HeartBeatCharacter", "X");
		if (heartBeatCharacter == null || heartBeatCharacter.equals("") || heartBeatCharacter.length() > 1) {
			heartBeatCharacter = "X";
		}
		
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.w(TAG, "running... " + System.currentTimeMillis());
		}
	}
	
	/**
	 * Builds the key the callback uses for this link: for example, address "00:11:22:33:44:55" on
	 * a VMS link gives "VMS00:11:22:33:44:55". VMS takes precedence if both flags are set, and
	 * with neither flag a null address yields the text "null".
	 */
	public String getBTAddress() {
		if (bVMSDevice) {
			return new String("VMS" + this.Blue2CanAddress);
		} else if (bLRFDevice) {
			return new String("LRF" + this.Blue2CanAddress);
		}
		return String.valueOf(Blue2CanAddress);
	}
	
	/**
	 * Removes the colons and passes the digits as a hex string, so "00:11:22:33:44:55" becomes
	 * "001122334455"; -1 is returned for a null address and given as the fallback to the parser.
	 */
	public long getBTAddressNumeric() {
		if (this.Blue2CanAddress != null) {
			return MediaMapperVMSUtil.getLongFromHexValue(this.Blue2CanAddress.replaceAll(":", ""), -1);
		}
		return -1;
	}
	
	public String getBTName() {
		return btDeviceName;
	}
	
	public int getIndex() {
		return idB2C;
	}
	
	int startLocationCount = 0;
	/**
	 * The counter is reset to 0 just before it is tested, so each call sets it to 1 and calls
	 * startBlueTooth with the stored address.
	 */
	public void startLocationUpdates() {
		startLocationCount = 0;
		if (startLocationCount == 0) {
			startLocationCount = 1;
			startBlueTooth(Blue2CanAddress);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(this.getClass().getName(), "startLocationUpdates()");
			}
		} else {
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(this.getClass().getName(), "NOT !!! startLocationUpdates()");
			}
		}
	}
	
	/**
	 * The counter is set to 1 just before it is tested, so each call resets it and calls
	 * stopBlueTooth.
	 */
	public void stopLocationUpdates() {
		startLocationCount = 1;
		if (startLocationCount == 1) {
			startLocationCount = 0;
			stopBlueTooth();
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(this.getClass().getName(), "stopLocationUpdates()");
			}
		} else {
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(this.getClass().getName(), "NOT !!! stopLocationUpdates()");
			}
		}
	}
	
	public boolean isVMS() {
		return bVMSDevice;
	}
	
	public boolean isVMSConnected() {
		return bUsingBlue2Can && bVMSDevice;
	}
	
	public boolean isLRF() {
		return bLRFDevice;
	}
	
	public boolean isLRFConnected() {
		return bUsingBlue2Can && bLRFDevice;
	}
	
	public boolean isConnected() {
		return bUsingBlue2Can;
	}
	
	boolean bNMEAstarted = false;
	long blueToothTimer = 0L;
	long blueToothDelay = 15000L;
	boolean bFire = false;
	/**
	 * Last compass heading sentence: on a non-VMS link it is taken from received $HCHDG lines, and
	 * on a VMS link it is refreshed from the callback before a $Z or $z is sent.
	 */
	String compassNMEA = null;
	
	/**
	 * While set, logNmea stops feeding kmlWriter; LogReplay writes replayed lines to kmlWriter
	 * directly.
	 */
	volatile boolean bLogReplay = false;
	
	/**
	 * Runs on mHandler's thread for each chunk read from the socket, with the local receipt time.
	 * A VMS chunk is offered to the forward filter, and a chunk starting with "$X" is followed by
	 * a forwarded "$Z\r\n", which passes that filter. It is then posted raw, parsed and logged
	 * with a "<" prefix. An LRF chunk is handled by the branch below, and any non-VMS link keeps
	 * the latest $HCHDG heading.
	 */
	public void bluetoothReceived(long timestamp, String msg) {
		if (B2Ccb != null && bVMSDevice) {
			forwardVMS333NMEAsentence2B2C(msg);
			if (msg.startsWith("$X")) {
				forwardVMS333NMEAsentence2B2C("$Z\r\n");
			}
			B2Ccb.postVMS333MessageReceived(msg);
			processReceivedMessage(msg);
			
			logNmea("<" + msg);
		}
		
		if (B2Ccb != null && bLRFDevice) {
			// any reply from the LRF ends the pending measurement
			bLRFMeasurementsPending = false;
			if (msg != null) {
				// The PLRF-named device sends a measurement in pieces: each chunk is added, and
				// only when the set is complete and valid is it turned into a
				// LaserRangeFinderMeasurement. That measurement is rendered as a message, which
				// takes the same post, parse and log path as a direct range-finder sentence.
				if (bVectronixLRF) {
					vectronixLRFMeasurement.addMeasurement(msg);
					if (vectronixLRFMeasurement.measurementComplete()) {
						if (vectronixLRFMeasurement.measurementIsValid()) {
							LaserRangeFinderMeasurement lrfm = new LaserRangeFinderMeasurement();
							lrfm.setLRFDeviceName(btDeviceName);
							lrfm.measurementVectronixReceived(vectronixLRFMeasurement.dMeasurement,
								vectronixLRFMeasurement.aMeasurement, vectronixLRFMeasurement.eMeasurement, B2Ccb.getGPSString());
							String LTILRFMessage = lrfm.generateLTICompatibleLRFMessageFromRetainedMeasurement();
							
							timestamp_LRF_Received = System.currentTimeMillis();
							B2Ccb.postVMS333MessageReceived(LTILRFMessage);
							
							processReceivedMessage(LTILRFMessage);
							
							B2Ccb.forwardVMS333LogMessage(LTILRFMessage);
							B2Ccb.forwardVMS333LogMessage(lrfm.saveMeasurement(false));
						}
						// The accumulator is cleared after every complete set, valid or not, so a
						// bad measurement does not leak into the next one.
						vectronixLRFMeasurement.clear(); // clear for next measurement
					}
				} else {
					// Only these three prefixes are accepted from other range finders. $ID replies
					// are posted and logged, but they do not create a measurement record.
					if (msg.startsWith("$PLTIT,HV,") || msg.startsWith("$PTNLA,HV,") || msg.startsWith("$ID,")) {
						timestamp_LRF_Received = System.currentTimeMillis();
						B2Ccb.postVMS333MessageReceived(msg);
						
						processReceivedMessage(msg);
						
						B2Ccb.forwardVMS333LogMessage(msg);
						if (!msg.startsWith("$ID,")) {
							LaserRangeFinderMeasurement lrfm = new LaserRangeFinderMeasurement();
							lrfm.setLRFDeviceName(btDeviceName);
							lrfm.measurementReceived(msg, B2Ccb.getGPSString());
							B2Ccb.forwardVMS333LogMessage(lrfm.saveMeasurement(false));
						}
					}
				} 
			}
		}

		// Only a non-VMS link adopts a received heading sentence here; on a VMS link, compassNMEA
		// comes from the callback in sendNMEAsentence.
		if (!bVMSDevice) {
			if (msg.startsWith("$HCHDG")) {
				compassNMEA = msg;
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.w(this.getClass().getName(), "bluetoothReceived() compass = " + compassNMEA);						 
				}
			}
		}

		try {
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(this.getClass().getName(), "bluetoothReceived() msg = " + msg + " " + BTAddress + " " + timestamp + " Thread ID= " + Thread.currentThread().getId());						
			}
		} catch (Exception ie) {
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(this.getClass().getName(), "Exception in bluetoothReceived() = " + (msg != null ? msg : "null") + " " + ie.toString());	
			}
		}
	}
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothConnection mBluetoothConnection = null;
	
	Context context;
	/**
	 * When true, every state-change message is logged regardless of the DEBUG property.
	 */
	boolean D = true;

	boolean bSocketConnected = false;
	/**
	 * Copy of the address passed to startBlueTooth; in the code shown it is read only by debug
	 * logging.
	 */
	String BTAddress = null;
	// Message types sent from the BluetoothConnection Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Message.what codes that mHandler switches on; MESSAGE_WRITE has no case, so such messages
	 * are ignored.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	// Key names received from the BluetoothConnection Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle keys that mHandler reads for the device name and the toast text.
	 */
	public static final String TOAST = "toast";

	// Name of the connected device
	private String mConnectedDeviceName = null;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs this object, and each case below runs there. A read message is decoded from bytes
	 * 0 to arg1 using the platform default charset.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(D)
					Log.w(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case 3: // connected
					bSocketConnected = true;
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(this.getClass().getName(), " socket connected !!!");
					}
					break;
				}
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				
				bluetoothReceived(System.currentTimeMillis(), readMessage);
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(context, "Connected to "
					+ mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				// This must be set before startHeartBeat, because sendNMEAsentence drops every
				// sentence while it is false, and the VMS setup sequence would otherwise be lost.
				bUsingBlue2Can = true;
				if (B2Ccb != null) {
					B2Ccb.postBlue2CanMessage("Connected to " + mConnectedDeviceName);
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(this.getClass().getName(), "Connected to " + mConnectedDeviceName + " address = " + getBTAddress());
					}
					B2Ccb.postBlue2CanConnected(getBTAddress(), getIndex());
				}
				// A heartbeat thread is started on each device-name message; only the PLRF-named
				// device runs without one.
				if (!bVectronixLRF) { // no heartbeat for the Vectronix LRF
					startHeartBeat();
				}
				break;
			case MESSAGE_TOAST:
				Toast.makeText(context, msg.getData().getString(TOAST) + " " + btDeviceName,
					Toast.LENGTH_SHORT).show();
				if (B2Ccb != null) {
					B2Ccb.postBlue2CanMessage(msg.getData().getString(TOAST));
				}
				// Only these two exact texts count as a disconnect; any other toast is shown and
				// posted but leaves the link state unchanged.
				if ("Device connection was lost".equals(msg.getData().getString(TOAST))
					|| "Unable to connect device".equals(msg.getData().getString(TOAST))) {
					// Clearing the flag first makes any heartbeat sentence still in flight a
					// no-op, and stopHeartBeat then ends the loop at its next check.
					bUsingBlue2Can = false;
					stopHeartBeat();
					if (B2Ccb != null) {
						B2Ccb.postBlue2CanDisconnected(getBTAddress(), getIndex());
					}
					
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(this.getClass().getName(), "Device connection was lost !!!!!!!!!!!!!!!!");						
					}
				}
				break;
			}
		}
	};

	/**
	 * Position built from the latest valid RMC sentence; it is null until one arrives. Each RMC
	 * creates a new object, so ring entries keep the reference to the position at the time they
	 * were stored.
	 */
	GeoData gid = null;
	
	/**
	 * Drops the sentence silently unless a connection exists and the link is marked connected. It
	 * is synchronized with forwardVMS333NMEAsentence2B2C and logNmea, so the heartbeat thread and
	 * other callers never interleave partial writes. A VMS forward from here re-enters the same
	 * monitor, which Java allows. Any exception, including one from a null sentence, is caught and
	 * printed.
	 */
	public synchronized void sendNMEAsentence(String NMEAsentence) {
		if (mBluetoothConnection != null && bUsingBlue2Can) {
			try {
				// With image direction enabled, a $Z or $z to a VMS device is preceded on the wire
				// by the current heading. That heading is also forwarded and logged with ">", just
				// like the sentence it accompanies.
				if ((NMEAsentence.startsWith("$z") || NMEAsentence.startsWith("$Z")) && bVMSDevice
					&& bEXIFImageDirection) {
					// send the compass heading along if EXIF image direction is enabled
					compassNMEA = B2Ccb.getNMEACompassData();
					if (compassNMEA != null) {
						if (System.getProperty("DEBUG", "0").equals("1")) {
							Log.w(this.getClass().getName(), "sendNMEAsentence() compass = " + compassNMEA);						 
						}
						mBluetoothConnection.write((compassNMEA + "\r\n").getBytes());
						forwardVMS333NMEAsentence2B2C(compassNMEA + "\r\n");
						logNmea(">" + compassNMEA + "\r\n");
					}
				}
				
				// Non-LRF links get a CRLF terminator only if it is missing, so "$R" and "$R\r\n"
				// both go out as "$R\r\n".
				if (!bLRFDevice) {
					if (NMEAsentence.endsWith("\r\n")) {
						mBluetoothConnection.write((NMEAsentence).getBytes());
					} else {
						mBluetoothConnection.write((NMEAsentence + "\r\n").getBytes());
					}
					
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(this.getClass().getName(), "sendNMEAsentence() = " + NMEAsentence + " " + BTAddress + " " 
						+ System.currentTimeMillis() + " Thread ID= " + Thread.currentThread().getId() + " bVMSDevice = " + bVMSDevice + " bLRFDevice = " + bLRFDevice);
					}							
				} else {
					// LRF: only $GO and $ID commands are sent
					if (NMEAsentence.startsWith("$GO") || NMEAsentence.startsWith("$ID")) {
						// The timestamp and the pending flag are set before the write, so a fast
						// reply handled on the other thread clears a flag that is already set.
						timestamp_LRF_Sent = System.currentTimeMillis();	
						
						bLRFMeasurementsPending = true;
									
						// LRF commands end in a bare LF: "$GO" goes out as "$GO\n", while
						// "$ID\r\n" already ends in "\n" and is written unchanged. Any other
						// command to an LRF is not written at all.
						if (NMEAsentence.endsWith("\n")) {
							mBluetoothConnection.write((NMEAsentence).getBytes());
						} else {
							mBluetoothConnection.write((NMEAsentence + "\n").getBytes());
						}
						
						if (System.getProperty("DEBUG", "0").equals("1")) {
							Log.w(this.getClass().getName(), "sendNMEAsentence() = " + NMEAsentence + " " + BTAddress + " " 
							+ System.currentTimeMillis() + " Thread ID= " + Thread.currentThread().getId() + " bVMSDevice = " + bVMSDevice + " bLRFDevice = " + bLRFDevice);
						}							
					}
				}
				
				// VMS bookkeeping runs after the write: the sentence is offered to the forward
				// filter, logged with ">" and posted as sent.
				if (bVMSDevice) {
					forwardVMS333NMEAsentence2B2C(NMEAsentence);
					
					logNmea(">" + NMEAsentence);
					
					if (B2Ccb != null) {
						B2Ccb.postVMS333MessageSent(NMEAsentence);
					}
					
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(this.getClass().getName(), "sendNMEAsentence() = " + NMEAsentence + " " + BTAddress + " " 
						+ System.currentTimeMillis() + " Thread ID= " + Thread.currentThread().getId() + " bVMSDevice = " + bVMSDevice + " bLRFDevice = " + bLRFDevice);						 
					}
				}
			} catch (Exception ie) {
				ie.printStackTrace();
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.w(this.getClass().getName(), "Exception in sendNMEAsentence() nmea = " + (NMEAsentence != null ? NMEAsentence : "null") + " " + ie.toString());
				}
			}
		}
	}
	
	/**
	 * Forwards only for a VMS link with a callback, and only sentences whose prefix passes the
	 * filter. For example, "$GPRMC,..." is forwarded, while "$GNRMC,..." and "$PRHS,..." are not,
	 * because the test is on "$GP" exactly. Exceptions are swallowed and logged only in DEBUG.
	 */
	public synchronized void forwardVMS333NMEAsentence2B2C(String NMEASentence) {
		if (B2Ccb != null && bVMSDevice) {
			try {
				bSendSentence = false;
				// only $GP..., $Z, $z and $HCHDG sentences are forwarded
				if (NMEASentence != null) {
					if (NMEASentence.startsWith("$GP")) {
						bSendSentence = true;
					} else if (NMEASentence.startsWith("$Z")) {
						bSendSentence = true;
					} else if (NMEASentence.startsWith("$z")) {
						bSendSentence = true;
					} else if (NMEASentence.startsWith("$HCHDG")) {
						bSendSentence = true;
					}
				}
				
				if (bSendSentence) {
					B2Ccb.postVMS333Message2B2C(NMEASentence);
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(this.getClass().getName(), "forwardVMS333NMEAsentence2B2C() to B2C = " + NMEASentence);						 
					}
				}
			} catch (Exception ie) {
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.w(this.getClass().getName(), "Exception in forwardVMS333NMEAsentence2B2C nmea = " + (NMEASentence != null ? NMEASentence : "null") + " " + ie.toString());							
				}
			}
		}
	}
	
	/**
	 * The "^" prefix marks forwarded lines in the log, next to "<" for received and ">" for sent
	 * lines.
	 */
	public void logForwardedMessage(String msg) {
		logNmea("^" + msg);
	}

	// Called by startLocationUpdates
	private void startBlueTooth(String address) {
		BTAddress = address;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Each of the three failure cases below shows a toast and reports the link as disconnected
		// to the callback. The null and blank address cases post "Bluetooth is not available" to
		// the callback while the toast reads "Bluetooth Address not specified.".
		if (mBluetoothAdapter == null) {
			Toast.makeText(context, "Bluetooth is not available",
				Toast.LENGTH_LONG).show();
			if (B2Ccb != null) {
				B2Ccb.postBlue2CanMessage("Bluetooth is not available");
				B2Ccb.postBlue2CanDisconnected(getBTAddress(), getIndex());
			}
		} else if (address == null) {
			Toast.makeText(context, "Bluetooth Address not specified.",
				Toast.LENGTH_LONG).show();
			if (B2Ccb != null) {
				B2Ccb.postBlue2CanMessage("Bluetooth is not available");
				B2Ccb.postBlue2CanDisconnected(getBTAddress(), getIndex());
			}
		} else if (address.trim().equals("")) {
			Toast.makeText(context, "Bluetooth Address not specified.",
				Toast.LENGTH_LONG).show();
			if (B2Ccb != null) {
				B2Ccb.postBlue2CanMessage("Bluetooth is not available");
				B2Ccb.postBlue2CanDisconnected(getBTAddress(), getIndex());
			}
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
			// Initialize the BluetoothConnection to perform bluetooth connections.
			if (bLegacy) {
				mBluetoothConnection = new BluetoothConnection(context, mHandler, true, true, true);
			} else {
				mBluetoothConnection = new BluetoothConnection(context, mHandler, true, true);
			}
			if (mBluetoothConnection != null) {
				// state 0: the connection has not been started yet
				if (mBluetoothConnection.getState() == 0) {
					// Start the Bluetooth connection services
					mBluetoothConnection.start();
				}
				
				// The device name is read once, here; it labels toasts and measurements and
				// decides whether the PLRF measurement mode is used.
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				if (device != null) {
					btDeviceName = device.getName();
					if (btDeviceName == null) {
						btDeviceName = "";
					}
					if (btDeviceName.startsWith("PLRF")) {
						vectronixLRFMeasurement = new VectronixMeasurement();
						bVectronixLRF = true;
					}
				} else {
					btDeviceName = "";
				}
				// The connect call runs on a new thread, so startLocationUpdates returns without
				// waiting for it.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Attempt to connect to the device
						mBluetoothConnection.connect(device);
					}
				});
				t.start();
			}
		}
	}

	/**
	 * Stops the connection and the heartbeat; bUsingBlue2Can is changed only by mHandler.
	 */
	private void stopBlueTooth() {
		if (mBluetoothConnection != null) {
			mBluetoothConnection.stop();
		}
		stopHeartBeat();
	}
	
	/**
	 * The flag is set before the thread starts so the loop condition holds on entry. A VMS link
	 * first starts kmlWriter and then sends a setup and status sequence, one sentence every 200
	 * ms. Six of these sentences come from preferences that processReceivedMessage rewrites from
	 * $PRHS,VAL replies, so the last reported switch states are sent back on each connect.
	 */
	private void startHeartBeat() {
		bHeartBeatRunning = true;
		Thread t = new Thread(new Runnable() {
			private void snooze() {
				try {
					Thread.sleep(200);
				} catch (Exception ie) {}
			}
		
			private void snooze(long sleep) {
				try {
					Thread.sleep(sleep);
				} catch (Exception ie) {}
			}
		
			@Override
			public void run() {
				if (bVMSDevice) {
					if (kmlWriter != null) {
						kmlWriter.start();
					}
					
					// initial setup and status queries
					try {
						sendNMEAsentence("$R\r\n");snooze();
						sendNMEAsentence("$E\r\n");snooze();
						sendNMEAsentence("$l,0\r\n");snooze();
						
						sendNMEAsentence("$n\r\n");snooze();
						
						// The defaults used when a preference is missing all end in ",0".
						sendNMEAsentence(preferences.getString("SwitchGPSData", "$PRHS,CMD,G,0") + "\r\n");snooze();
						sendNMEAsentence(preferences.getString("SwitchLoggedData", "$PRHS,CMD,Q,0") + "\r\n");snooze();
						sendNMEAsentence(preferences.getString("SwitchDSLRShutterEvents", "$PRHS,CMD,S,0") + "\r\n");snooze();
						sendNMEAsentence(preferences.getString("SwitchNavigationEvents", "$PRHS,CMD,N,0") + "\r\n");snooze();
						sendNMEAsentence(preferences.getString("SwitchLaserData", "$PRHS,CMD,L,0") + "\r\n");snooze();
						sendNMEAsentence(preferences.getString("SwitchBeepsEnabled", "$PRHS,CMD,b,0") + "\r\n");snooze();

						sendNMEAsentence("$Q\r\n");snooze();
						sendNMEAsentence("$b\r\n");snooze();
						sendNMEAsentence("$l\r\n");snooze();
						
						sendNMEAsentence("$i\r\n");snooze();
						sendNMEAsentence("$e\r\n");snooze();
						sendNMEAsentence("$I\r\n");snooze();
				
						sendNMEAsentence("$s\r\n");snooze();
						sendNMEAsentence("$q\r\n");snooze();
						sendNMEAsentence("$x\r\n");snooze();
						sendNMEAsentence("$h\r\n");snooze();
						sendNMEAsentence("$f\r\n");snooze();
					} catch (Exception ie) {}
				}

				// Clears any LRF command marked pending before this connection.
				bLRFMeasurementsPending = false;
				
				// Each pass sleeps 1000 ms after its sentences, so a VMS link sends "$" plus the
				// heartbeat character about once per second, and other non-LRF links send "$R". An
				// LRF link gets no periodic sentence. Exceptions inside the loop are swallowed so
				// the loop keeps running.
				while (bHeartBeatRunning) {
					try {
						if (bVMSDevice) {
							sendNMEAsentence("$" + heartBeatCharacter + "\r\n");
							if (bEXIFImageDirection) {
								// send the compass heading along if EXIF image direction is enabled
								String nmeaCompassData = B2Ccb.getNMEACompassData();
								if (nmeaCompassData != null) {
									sendNMEAsentence(nmeaCompassData + "\r\n");
								} else {
									if (System.getProperty("DEBUG", "0").equals("1")) {
										Log.w("NMEABlue2Can", "HeartBeat.run() nmeaCompassData == null !!! ");
									}
								}
							}
							snooze(1000);
						} else if (!bLRFDevice) {
							sendNMEAsentence("$R\r\n");
							if (bEXIFImageDirection) {
								// send the compass heading along if EXIF image direction is enabled
								String nmeaCompassData = B2Ccb.getNMEACompassData();
								if (nmeaCompassData != null) {
									sendNMEAsentence(nmeaCompassData + "\r\n");
								} else {
									if (System.getProperty("DEBUG", "0").equals("1")) {
										Log.w("NMEABlue2Can", "HeartBeat.run() nmeaCompassData == null !!! ");
									}
								}
							}
							snooze(1000);
						}
					} catch (Exception ie) {}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Unlike the constructor, this does not check the length, so "AB" produces "$AB\r\n"
	 * heartbeats; only null falls back to "X".
	 */
	public void setHeartBeatCharacter(String _heartBeatCharacter) {
		if (_heartBeatCharacter != null) {
			heartBeatCharacter = _heartBeatCharacter;
		} else {
			heartBeatCharacter = "X";
		}
	}
	
	/**
	 * The heartbeat thread notices the flag at its next check, so it may still send one more
	 * sentence; LRF measurements are flagged as stopped too.
	 */
	public void stopHeartBeat() {
		bHeartBeatRunning = false;
		stopLRFMeasurements();
	}
	
	public void stopLRFMeasurements() {
		bLRFMeasurementsRunning = false;
	}

	/**
	 * Allocates a fresh buffer, dropping any lines that were not yet flushed, and logNmea writes
	 * into this buffer, so this has to run before any line is logged. The new KMLWriter is started
	 * by the heartbeat thread on a VMS link. An "$ID" query is also sent through the callback for
	 * the range finder.
	 */
	public void startNMEALogging(String sdCardPath, String _nmeaFileName, String kmlFileName) {
		nmeaFileName = _nmeaFileName;
		buffer = new String[maxBufferIndex];
		bufferIndex = 0;
		
		kmlWriter = new KMLWriter(context, sdCardPath, kmlFileName);

		bNMEALogging = true;
		
		B2Ccb.postVMS333Message2LRF("$ID\r\n");

		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.w(this.getClass().getName(), "startNMEALogging() " + System.currentTimeMillis() + " " + nmeaFileName);						
		}
	}

	/**
	 * Trims each line, feeds it to kmlWriter unless a replay is running, and stores it in the
	 * buffer. For example, with 2971 slots the 2972nd line finds the buffer full: all 2971 lines
	 * are appended to the file and synced, the slots are cleared, and the new line becomes entry 0
	 * with bufferIndex at 1.
	 */
	public synchronized void logNmea(String nmea) {
		if (nmea != null) {
			String message = new String(nmea.trim()); // remove newline
			
			if (kmlWriter != null && !bLogReplay) {
				kmlWriter.writeToInputQueue(message);
			}
			
			if (bufferIndex < maxBufferIndex) {
				buffer[bufferIndex++] = message;
			} else {
				// buffer full: append it to the log file
				if (nmeaFileName != null && bNMEALogging) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(nmeaFileName, true);
						if (fos != null) {
							for (int ii = 0; ii < bufferIndex; ii++) {
								fos.write((buffer[ii] + "\n").getBytes());
							}
							fos.flush();
							fos.getFD().sync();
							fos.close();
						}
					} catch (Exception ioe) {
						if (System.getProperty("DEBUG", "0").equals("1")) {
							Log.w(TAG, "logNmea() Exception: "+ ioe.toString());				
						}
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception ie2) {}
						}
					}
				}
				
				// clear buffer for new message
				for (int ii = 0; ii < bufferIndex; ii++) {
					buffer[ii] = null;
				}
				bufferIndex = 0;
				
				buffer[bufferIndex++] = message;
			}
		}
	}

	/**
	 * Writes the remaining buffered lines, skipping null slots, and stops logging and the KML
	 * writer. When the buffer is empty or logging is already off, nothing happens; in the
	 * empty-buffer case logging stays on and kmlWriter keeps running.
	 */
	public void stopNMEALogging() {
		if (nmeaFileName != null && bufferIndex > 0 && bNMEALogging) {
			bNMEALogging = false;
			
			if (kmlWriter != null) {
				kmlWriter.stop();
			}
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(nmeaFileName, true);
				if (fos != null) {
					for (int ii = 0; ii < bufferIndex; ii++) {
						if (buffer[ii] != null) {
							fos.write((buffer[ii] + "\n").getBytes());
						}
					}
					fos.flush();
					fos.getFD().sync(); 
					fos.close();
				}
			} catch (Exception ie) {
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.w(this.getClass().getName() + " Exception ", ie.toString());				
				}
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ie2) {}
				}
			}
		}
	}
	
	/**
	 * Dispatches on the sentence prefix. RMC sets the position and fills the sampled ring, while
	 * GGA sets the fix quality and altitude and publishes a GPS string. $X records a photo
	 * position, $PRHS,RMT records footswitch positions, and $PRHS,VAL stores device switch states.
	 * Several of these prefixes also flash the callback's notification LED.
	 */
	private void processReceivedMessage(String msg) {
		if (msg.startsWith("$GPRMC") || msg.startsWith("$GNRMC")) {
			// A sentence containing "RMC,,V," has an empty time field and a void status; it is
			// skipped entirely, so position, rings and LED are left unchanged.
			if (msg.indexOf("RMC,,V,") == -1) { // skip sentences without a GPS fix
				String[] st = msg.split(",");
				// At least 11 comma fields are needed so that st[9], the date, exists. Latitude
				// and longitude each combine a value field with the hemisphere letter that follows
				// it, and speed is in knots.
				if (st != null && st.length > 10) {
					String strTime = st[1];
					String strLatitude = st[3];
					String strLatitudeNS = st[4];
					String strLongitude = st[5];
					String strLongitudeEW = st[6];
					String strSpeed_knots = st[7];
					String strBearing = st[8];
					String strDate = st[9];

					dLatitude = MediaMapperVMSUtil.convertNMEALatLon2Decimal(strLatitude, strLatitudeNS);
					dLongitude = MediaMapperVMSUtil.convertNMEALatLon2Decimal(strLongitude, strLongitudeEW);
				
					dSpeed = MediaMapperVMSUtil.getDoubleValue(strSpeed_knots);
					dBearing = MediaMapperVMSUtil.getDoubleValue(strBearing);
					lGPSTimeStamp = MediaMapperVMSUtil.convertDateTime2MillisSeconds(strDate, strTime);
					
					gid = new GeoData(dLatitude, dLongitude, dSpeed, dBearing, lGPSTimeStamp);
					
					// keep every 15th position
					if (rmcCounter % 15 == 0) {
						// The index wraps to 0 before writing, so the ring keeps the latest 256
						// samples. Only counts 0, 15, 30 and so on are stored, so those samples
						// span the last 3840 counted RMC sentences.
						if (historicalGeoDataIndex >= historicalGeoDataSize) {
							historicalGeoDataIndex = 0;
						}
						historicalGeoData[historicalGeoDataIndex++] = gid;
					}
					rmcCounter++;
					
					// A latitude whose absolute value is 9876 is treated as no position. The
					// declination is computed only while it still holds its -9876 marker.
					if (Math.abs(dLatitude) != Math.abs(-9876.0)) {
						if (declination == -9876.0) {
							declination = (int) MediaMapperVMSUtil.getDeclination(dLatitude, dLongitude, dAltitude, lGPSTimeStamp);
							
							B2Ccb.setDeclination(declination);
							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w(TAG, "processReceivedMessage() $GPRMC declination = " + declination);
							}							
						}
						if (B2Ccb != null) {
							// Fix quality comes from the most recent GGA: below 2, including
							// before any GGA, gives a 250 ms blue flash; 2 or more gives 750 ms.
							if (dFixQuality < 2) {
								B2Ccb.showVMS333NotificationLED(Color.BLUE, 250);
							} else {
								B2Ccb.showVMS333NotificationLED(Color.BLUE, 750);
							}
						}
					} else { // invalid position
						if (B2Ccb != null) {
							B2Ccb.showVMS333NotificationLED(Color.RED, 500);
						}
					}
					
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "processReceivedMessage() $GPRMC lat=" + gid.latitude + " lon=" + gid.longitude + " speed = " + dSpeed + " bearing = " + dBearing + " date = " + strDate + " time = " + strTime);						
					}
				}
			}
		} else if (msg.startsWith("$GPGGA") || msg.startsWith("$GNGGA")) {
			// A sentence containing "GGA,," has an empty time and is skipped. At least 10 fields
			// are needed to reach st[9], the altitude, and st[6] holds the fix quality.
			if (msg.indexOf("GGA,,") == -1) {
				String[] st = msg.split(",");
				if (st != null && st.length > 9) {
					String strFixQuality = st[6];  // 0 = invalid
					dFixQuality = MediaMapperVMSUtil.getDoubleValue(strFixQuality);
					
					String strAltitude = st[9]; 
					dAltitude = MediaMapperVMSUtil.getDoubleValue(strAltitude);

					if (B2Ccb != null) {
						// Combines the latest RMC position with this altitude, for example
						// "$GPS,48.1,11.5,545.4,<ms>"; before any RMC, latitude and longitude are
						// still -9876.0.
						String gpsString = "$GPS," + dLatitude + "," + dLongitude + "," + dAltitude + "," + lGPSTimeStamp;
						B2Ccb.setGPSString(gpsString);
					}
				}
			}
		} else if (msg.startsWith("$X")) {
			// Stores the current position in the photo ring using the same wrap-before-write rule,
			// then flashes red.
			if (historicalGeoDataPhotoDataIndex >= historicalGeoDataSize) {
				historicalGeoDataPhotoDataIndex = 0;
			}
			historicalGeoDataPhotoData[historicalGeoDataPhotoDataIndex++] = gid;			
			
			if (B2Ccb != null) {
				B2Ccb.showVMS333NotificationLED(Color.RED, 500);
			}
		} else if (msg.startsWith("$PRHS,RMT,")) {
			// Codes 1 and 3 count as presses, 0 and 2 as releases; two-digit codes are not theirs.
			boolean bTwoDigits = msg.length() > "$PRHS,RMT,".length() + 3
				&& Character.isDigit(msg.charAt("$PRHS,RMT,".length() + 0))
				&& Character.isDigit(msg.charAt("$PRHS,RMT,".length() + 1)) 
				&& (msg.charAt("$PRHS,RMT,".length() + 2) == '*' || msg.charAt("$PRHS,RMT,".length() + 2) == ',');
			// bTwoDigits needs two digits right after the prefix, followed by '*' or ',', plus at
			// least one more character. For example, "$PRHS,RMT,11*3F" qualifies, while in
			// "$PRHS,RMT,1*3F" the character after the 1 is '*', not a digit, so the single-digit
			// branches below handle it.
			if (!bTwoDigits && msg.startsWith("$PRHS,RMT,1")) {
				if (gid != null) {
					if (historicalGeoDataFTPressIndex >= historicalGeoDataSize) {
						historicalGeoDataFTPressIndex = 0;
					}
					historicalGeoDataFTPress[historicalGeoDataFTPressIndex++] = gid;
				}
			} else if (!bTwoDigits && msg.startsWith("$PRHS,RMT,3")) {
				if (gid != null) {
					if (historicalGeoDataFTPressIndex >= historicalGeoDataSize) {
						historicalGeoDataFTPressIndex = 0;
					}
					historicalGeoDataFTPress[historicalGeoDataFTPressIndex++] = gid;
				}
			} else if (!bTwoDigits && msg.startsWith("$PRHS,RMT,0")) {
				if (gid != null) {
					if (historicalGeoDataFTReleaseIndex >= historicalGeoDataSize) {
						historicalGeoDataFTReleaseIndex = 0;
					}
					historicalGeoDataFTRelease[historicalGeoDataFTReleaseIndex++] = gid;
				}
			} else if (!bTwoDigits && msg.startsWith("$PRHS,RMT,2")) {
				if (gid != null) {
					if (historicalGeoDataFTReleaseIndex >= historicalGeoDataSize) {
						historicalGeoDataFTReleaseIndex = 0;
					}
					historicalGeoDataFTRelease[historicalGeoDataFTReleaseIndex++] = gid;
				}
			} else if (bTwoDigits) {
				// two-digit footswitch number: odd = pressed, even = released
				
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.w(TAG, "processReceivedMessage() NUMERIC FT ??? msg = " + msg);						
				}
					
				// The '*' is turned into a comma so the checksum cannot stick to the code; st[2]
				// is the code. ftNumber = (code - 8) / 2 must be positive, so 10 and above count:
				// 11 gives 1 and, being odd, records a press; 12 gives 2 and records a release; 9
				// gives 0 and is ignored.
				String[] st = msg.replace('*', ',').split(",");
				if (st != null && st.length > 2) {
					int asNumber = MediaMapperVMSUtil.getIntValue(st[2], -1);
					if (asNumber != -1) {
						int ftNumber = (asNumber - 8)/2;

						if (ftNumber > 0) {
							if ((asNumber % 2) == 0) {
								if (gid != null) {
									if (historicalGeoDataFTReleaseIndex >= historicalGeoDataSize) {
										historicalGeoDataFTReleaseIndex = 0;
									}
									historicalGeoDataFTRelease[historicalGeoDataFTReleaseIndex++] = gid;
								}
							} else {
								if (gid != null) {
									if (historicalGeoDataFTPressIndex >= historicalGeoDataSize) {
										historicalGeoDataFTPressIndex = 0;
									}
									historicalGeoDataFTPress[historicalGeoDataFTPressIndex++] = gid;
								}
							}
							
							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w(TAG, "processReceivedMessage() NUMERIC FT ??? msg = " + msg + " asNumber = " + asNumber + " ftNumber = " + ftNumber);						
							}
						}
					}
				}
			} else if (msg.startsWith("$PRHS,RMT,#")) {
				// The timestamp is refreshed on every '#' event, even when no flash happens, so
				// events arriving less than 2749 ms apart keep the green flash suppressed until a
				// gap of more than 2749 ms.
				if (System.currentTimeMillis() > lastColorFT_timestamp + 2749) { // debounce repeated color FT events
					if (B2Ccb != null) {
						B2Ccb.showVMS333NotificationLED(Color.GREEN, 250);
					}
				}
				lastColorFT_timestamp = System.currentTimeMillis();
			} else {
				// Any other RMT code, such as "$PRHS,RMT,5", records the current position in both
				// the press and the release ring.
				if (gid != null) {
					if (historicalGeoDataFTPressIndex >= historicalGeoDataSize) {
						historicalGeoDataFTPressIndex = 0;
					}
					historicalGeoDataFTPress[historicalGeoDataFTPressIndex++] = gid;

					if (historicalGeoDataFTReleaseIndex >= historicalGeoDataSize) {
						historicalGeoDataFTReleaseIndex = 0;
					}
					historicalGeoDataFTRelease[historicalGeoDataFTReleaseIndex++] = gid;						
				}
			}
		} else if (msg.startsWith("$F")) {
			if (B2Ccb != null) {
				B2Ccb.showVMS333NotificationLED(Color.GREEN, 1500);
			}
		}  else if (msg.startsWith("$PRHS,VAL,")) {
			// Device-reported states are stored as the matching CMD string. A value ends at a comma,
			// '*' or white space; a missing or unparsable one reads as 0, so most switches fall to
			// their ",0" form. For I, the first field (on/off) is read, and only 0 and 1 change the
			// preference.
			if (msg.startsWith("$PRHS,VAL,I,")) {
				// This switch splits on commas only, unlike the others, and any value other than 0
				// or 1 leaves the stored preference untouched.
				int GSIState = MediaMapperVMSUtil.getIntValue(msg.substring("$PRHS,VAL,I,".length()).split(",")[0], 0);
				if (GSIState == 0) {
					putPref("GSI_ON_OFF", "$PRHS,CMD,I,0");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "GSI State OFF $PRHS,CMD,I,0 " + System.currentTimeMillis());
					}					
				} else if (GSIState == 1) {
					putPref("GSI_ON_OFF", "$PRHS,CMD,I,1");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "GSI State ON $PRHS,CMD,I,1 " + System.currentTimeMillis());
					}
				}
			} else if (msg.startsWith("$PRHS,VAL,G,")) {
				int val = MediaMapperVMSUtil.getIntValue(msg.substring("$PRHS,VAL,G,".length()).split("[,*\\s]")[0], 0);
				if (val == 1) {
					putPref("SwitchGPSData", "$PRHS,CMD,G,1");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchGPSData ON $PRHS,CMD,G,1 " + System.currentTimeMillis());
					}
				} else {
					putPref("SwitchGPSData", "$PRHS,CMD,G,0");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchGPSData OFF $PRHS,CMD,G,0 " + System.currentTimeMillis());
					}
				}
			} else if (msg.startsWith("$PRHS,VAL,Q,")) {
				int val = MediaMapperVMSUtil.getIntValue(msg.substring("$PRHS,VAL,Q,".length()).split("[,*\\s]")[0], 0);
				if (val == 1) {
					putPref("SwitchLoggedData", "$PRHS,CMD,Q,1");  
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchLoggedData ON $PRHS,CMD,Q,1 " + System.currentTimeMillis());
					}
				} else {
					putPref("SwitchLoggedData", "$PRHS,CMD,Q,0");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchLoggedData OFF $PRHS,CMD,Q,0 " + System.currentTimeMillis());
					}
				}
			} else if (msg.startsWith("$PRHS,VAL,N,")) {
				int NavigationState = MediaMapperVMSUtil.getIntValue(msg.substring("$PRHS,VAL,N,".length()).split("[,*\\s]")[0], 0);
				if (NavigationState == 1) {
					putPref("SwitchNavigationEvents", "$PRHS,CMD,N,1");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchNavigationEvents ON $N,1 " + System.currentTimeMillis());
					}					
				} else {
					putPref("SwitchNavigationEvents", "$PRHS,CMD,N,0");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchNavigationEvents OFF $PRHS,CMD,N,0 " + System.currentTimeMillis());
					}
				}
			} else if (msg.startsWith("$PRHS,VAL,L,")) {
				int LaserState = MediaMapperVMSUtil.getIntValue(msg.substring("$PRHS,VAL,L,".length()).split("[,*\\s]")[0], 0);
				if (LaserState == 1) {
					putPref("SwitchLaserData", "$PRHS,CMD,L,1");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchLaserData ON $PRHS,CMD,L,1 " + System.currentTimeMillis());
					}					
				} else {
					putPref("SwitchLaserData", "$PRHS,CMD,L,0");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchLaserData OFF $PRHS,CMD,L,0 " + System.currentTimeMillis());
					}
				}
			} else if (msg.startsWith("$PRHS,VAL,b,")) {
				int beepState = MediaMapperVMSUtil.getIntValue(msg.substring("$PRHS,VAL,b,".length()).split("[,*\\s]")[0], 0);
				if (beepState == 1) {
					putPref("SwitchBeepsEnabled", "$PRHS,CMD,b,1");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchBeepsEnabled ON $PRHS,CMD,b,1 " + System.currentTimeMillis());
					}					
				} else {
					putPref("SwitchBeepsEnabled", "$PRHS,CMD,b,0");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile SwitchBeepsEnabled OFF $PRHS,CMD,b,0 " + System.currentTimeMillis());
					}					
				}
			} else if (msg.startsWith("$PRHS,VAL,l,")) {
				// The LED state is stored under SwitchRedLED, which is not among the preferences
				// the heartbeat setup sends.
				int ledState = MediaMapperVMSUtil.getIntValue(msg.substring("$PRHS,VAL,l,".length()).split("[,*\\s]")[0], 0);
				if (ledState == 1) {
					putPref("SwitchRedLED", "$PRHS,CMD,l,1");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile LED ON $l,1 " + System.currentTimeMillis());
					}					
				} else {
					putPref("SwitchRedLED", "$PRHS,CMD,l,0");
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Volatile LED OFF $l,0 " + System.currentTimeMillis());
					}
				}
			}
		} else if (msg.startsWith("$PLTIT") || msg.startsWith("$PTNLA") || msg.startsWith("$PRHS,RAI") || msg.startsWith("$PRHS,AGL")) {
			// Each range-finder or matching $PRHS sentence starts a new ToneGenerator.
			ToneGenerator tg = new ToneGenerator(0.0, 123L);
			tg.startToneGenerator();
		}
	}

	/**
	 * Scans all 256 slots in slot order, skipping empty ones, so after a wrap the output is not in
	 * time order. Each kept entry becomes one GeoData.toString() line, and the text is encoded
	 * with the platform default charset; the three methods below work the same way on their own
	 * rings.
	 */
	public byte[] getHistoricalGeoDataAsBytes() {
		StringBuffer sb = new StringBuffer();
		for (int ii = 0; ii < historicalGeoDataSize; ii++) {
			if (historicalGeoData[ii] != null) {
				sb.append(historicalGeoData[ii] + "\n");
			}
		}
		return sb.toString().getBytes();
	}
	
	public byte[] getHistoricalGeoDataPhotoDataAsBytes() {
		StringBuffer sb = new StringBuffer();
		for (int ii = 0; ii < historicalGeoDataSize; ii++) {
			if (historicalGeoDataPhotoData[ii] != null) {
				sb.append(historicalGeoDataPhotoData[ii] + "\n");				
			}
		}
		return sb.toString().getBytes();
	}
	
	public byte[] getHistoricalGeoDataFTReleaseAsBytes() {
		StringBuffer sb = new StringBuffer();
		for (int ii = 0; ii < historicalGeoDataSize; ii++) {
			if (historicalGeoDataFTRelease[ii] != null) {
				sb.append(historicalGeoDataFTRelease[ii] + "\n");				
			}
		}
		return sb.toString().getBytes();
	}
	
	public byte[] getHistoricalGeoDataFTPressAsBytes() {
		StringBuffer sb = new StringBuffer();
		for (int ii = 0; ii < historicalGeoDataSize; ii++) {
			if (historicalGeoDataFTPress[ii] != null) {
				sb.append(historicalGeoDataFTPress[ii] + "\n");				
			}
		}
		return sb.toString().getBytes();
	}
	
	/**
	 * Reads a fixed file under sdCardPath and Constants.PathKML and feeds each line to kmlWriter,
	 * pausing 20 ms between lines. Lines read while kmlWriter is null are skipped but still paced.
	 * An IOException ends the replay and is printed.
	 */
	class LogReplay extends Thread implements Runnable {
		String replayLogFile = "";
		
		LogReplay(String sdCardPath) {
			replayLogFile = sdCardPath + File.separator + Constants.PathKML + File.separator + "VMSMobile_2013-05-31_12-27-54_438.nmea";
		}
		
		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new FileReader(replayLogFile));
				if (in != null) {
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(this.getClass().getName(), "LogReplay started " + System.currentTimeMillis());
					}

					String message = null;
					int messageCount = 0;
					
					while ((message = in.readLine()) != null) {
						if (kmlWriter != null) {
							if (System.getProperty("DEBUG", "0").equals("1")) {
								Log.w(this.getClass().getName(), "LogReplay message# " + ++messageCount + " " + message);						
							}
							kmlWriter.writeToInputQueue(message);					
						}
						try {
							Thread.sleep(20);
						} catch (Exception ie) {
						}
					}
				
					in.close();
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(this.getClass().getName(), "LogReplay ended " + System.currentTimeMillis());
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}		
		}
	}
			
	/**
	 * One position sample. toString gives comma-separated latitude, longitude, speed, bearing and
	 * milliseconds, for example "48.1,11.5,0.0,84.4,<ms>".
	 */
	private class GeoData {
		public double latitude = 0;
		public double longitude = 0;
		public double speed = 0;
		public double bearing = 0;
		public long time_stamp_milliseconds = 0;
		
		public GeoData(double _latitude, double _longitude, double _speed, double _bearing,
			long _time_stamp_milliseconds) {
			latitude = _latitude;
			longitude = _longitude;
			speed = _speed;
			bearing = _bearing;
			time_stamp_milliseconds = _time_stamp_milliseconds;
		}
		
		@Override
		public String toString() {
			return "" + latitude + "," + longitude + "," + speed + "," + bearing + "," + time_stamp_milliseconds; 
		}
	}
	
	/**
	 * Shared capacity of the four rings; each ring has its own write index, which wraps to 0
	 * before a write once it reaches 256.
	 */
	static final int historicalGeoDataSize = 256;
	int historicalGeoDataIndex = 0;
	GeoData[] historicalGeoData = new GeoData[historicalGeoDataSize];
	int historicalGeoDataPhotoDataIndex = 0;
	GeoData[] historicalGeoDataPhotoData = new GeoData[historicalGeoDataSize];
	int historicalGeoDataFTPressIndex = 0;
	GeoData[] historicalGeoDataFTPress = new GeoData[historicalGeoDataSize];
	int historicalGeoDataFTReleaseIndex = 0;
	GeoData[] historicalGeoDataFTRelease = new GeoData[historicalGeoDataSize];
	
	/**
	 * Taken from the latest GGA; it stays 0 until one arrives, which selects the short blue flash.
	 */
	double dFixQuality = 0;

	// -9876.0 marks an unknown value
	double dLatitude = -9876.0;
	double dLongitude = -9876.0;
	double dAltitude = -9876.0;
	double dSpeed = -9876.0;
	double dBearing = -9876.0;
	
	long lGPSTimeStamp = 0;
	/**
	 * Counts RMC sentences that passed the void and length checks; it is used only to pick every
	 * 15th one for the sampled ring.
	 */
	long rmcCounter = 0;
	/**
	 * Time of the last '#' footswitch event, used for the 2749 ms debounce.
	 */
	long lastColorFT_timestamp = 0;
	
	/**
	 * Commits only when the value differs from the stored one, using "" when the key is missing,
	 * so repeated identical device reports cause no writes. A null value is never stored, and
	 * exceptions are logged and printed, not thrown.
	 */
	private void putPref(String key, String value) {
		try {
			if (value != null && !value.equals(preferences.getString(key, ""))) {
				preferences.edit().putString(key, value).commit();
			}
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "putPref() " + key + " " + value);
			}
		} catch (Exception ie) {
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "Exception putPref() " + key + " " + value);
			}
			ie.printStackTrace();
		}		
	}
}
