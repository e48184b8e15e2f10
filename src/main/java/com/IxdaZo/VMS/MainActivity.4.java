package com.IxdaZo.VMS;
import android.bluetooth.BluetoothAdapter;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Vector;

public class MainActivity extends FragmentActivity
              implements KMLReaderFinished, TextToSpeech.OnInitListener {
	/**
	 * The touch listeners read this value on each event, and only values 1 and 2 select an action.
	 */
	volatile int currentMenu = 0;

	/**
	 * This holds one history sample: position, speed, bearing and a time in milliseconds.
	 */
	private class GPSData {
		public LatLng gp = null;
		public double speed = .0;
		public double bearing = .0;
		public long time_stamp_milliseconds = 0L;

		public GPSData(LatLng _gp, double _speed, double _bearing,
					   long _time_stamp_milliseconds) {
			gp = _gp;
			speed = _speed;
			bearing = _bearing;
			time_stamp_milliseconds = _time_stamp_milliseconds;
		}
	}

	//
	int historicalGPSDataIndex = 0;
	/**
	 * This is a circular buffer of the latest history entries. Its length is the wrap limit used
	 * in processGPSDataHistoryBytes.
	 */
	GPSData[] historicalGPSData = new GPSData[256];
	//
	IVMSService mService = null;
	byte[] GPSDataHistoryBytes = null;

	/**
	 * It is volatile, so a change made on one thread is visible to others without locking.
	 */
	volatile boolean bSuspendGPSUpdates = false;
	int B2CConnectedDeviceCount = 0;

	private void updateConnectedDeviceCount() {
		try {
			if (mService != null) {
				// If this call throws, the previous count is kept. Only a null service resets the
				// count to 0.
				B2CConnectedDeviceCount = mService.getB2CConnectionCount();
			} else {
				B2CConnectedDeviceCount = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// Parses newline-separated GeoData records into the circular history buffer.
	private void processGPSDataHistoryBytes(byte[] GPSDataHistoryBytes) {
		try {
			if (GPSDataHistoryBytes != null) {
				// split drops trailing empty strings, so a final newline adds no entry. An empty
				// byte array still yields one empty line and so one zero entry. The bytes are
				// decoded with the platform default charset.
				String lines[] = new String(GPSDataHistoryBytes).split("\n");
				if (lines != null) {
					// The flag is set before any slot is overwritten, so code that checks it can
					// hold off while the buffer is being rewritten.
					bSuspendGPSUpdates = true;
					// Each call starts again at slot 0 without clearing the buffer. If the new
					// history has fewer lines than the last one, the later slots keep their old
					// entries.
					historicalGPSDataIndex = 0;
					for (int i = 0; i < lines.length; i++) {
						// Debug logging is on only when the system property DEBUG is exactly "1".
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "processGPSDataHistoryBytes("+i+") "+lines[i]);
						}
						GeoData gid = new GeoData();
						gid.fromString(lines[i]);
						if (historicalGPSDataIndex >= 256) {
							historicalGPSDataIndex = 0;
						}
						// An entry is stored for every line, whether it parsed or not. A line that
						// fromString rejects becomes a 0,0 position with zero speed, bearing and
						// time.
						historicalGPSData[historicalGPSDataIndex++] = new GPSData(
								new LatLng(gid.latitude, gid.longitude),
								gid.speed, gid.bearing, gid.time_stamp_milliseconds);
					}
				}
				else {
					if(System.getProperty("DEBUG","0").equals("1")) {
						Log.w("MainActivity", "processGPSDataHistoryBytes() LINES IS NULL !!!");
					}
				}
			}
			else {
				if(System.getProperty("DEBUG","0").equals("1")) {
					Log.w("MainActivity", "processGPSDataHistoryBytes() BYTES IS NULL !!!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(System.getProperty("DEBUG","0").equals("1")) {
				Log.w("MainActivity", "processGPSDataHistoryBytes() Exception "+e.getMessage());
			}
		}
		// This runs after the try/catch, so updates resume even when parsing throws partway. In
		// that case the buffer may hold a mix of new and old entries.
		bSuspendGPSUpdates = false;
	}

	/**
	 * This is the text form of one sample, five comma-separated fields. processGPSDataHistoryBytes
	 * reads it one line at a time.
	 */
	private class GeoData {
		public double latitude = 0;
		public double longitude = 0;
		public double speed = 0;
		public double bearing = 0;
		public long time_stamp_milliseconds = 0L;

		public GeoData() {
			latitude = 0d;
			longitude = 0d;
			speed = 0d;
			bearing = 0d;
			time_stamp_milliseconds = 0L;
		}

		public String toString() {
			return (latitude + "," + longitude + "," + speed + "," + bearing
					+ "," + time_stamp_milliseconds);
		}

		public void fromString(String from) {
			if (from != null) {
				String[] split = from.split(",");
				if (split != null) {
					// Only a record with exactly five comma-separated fields is applied; any other
					// count leaves every field unchanged. The field order matches toString, for
					// example "1.5,2.5,0.0,90.0,1000".
					if (split.length == 5) {
						latitude = MediaMapperVMSUtil.getDoubleValue(split[0]);
						longitude = MediaMapperVMSUtil.getDoubleValue(split[1]);
						speed = MediaMapperVMSUtil.getDoubleValue(split[2]);
						bearing = MediaMapperVMSUtil.getDoubleValue(split[3]);
						time_stamp_milliseconds = MediaMapperVMSUtil
								.getLongValue(split[4]);
					}
				}
			}
		}
	}

	KMLReader kr = null;
	volatile boolean bKML = false;
	MainActivity mainActivity = null;

	final Runnable mStartBlue2Can = new Runnable() {
		public void run() {
			// The flag is already true when startBlue2Can() runs, so code inside that method sees
			// it set.
			bBlue2Can = true;
			if (bBlue2Can) {
				startBlue2Can();
				if(System.getProperty("DEBUG","0").equals("1")) {
					Log.w("MainActivity", "called startBlue2Can().......................... " + System.currentTimeMillis());
				}
			}
			else {
				stopBlue2Can();
				if(System.getProperty("DEBUG","0").equals("1")) {
					Log.w("MainActivity", "called stopBlue2Can()........................... " + System.currentTimeMillis());
				}
			}
		}
	};

	/**
	 * Indexing with a 4-bit value from 0 to 15 gives its uppercase hex digit; for example, 11
	 * gives "B".
	 */
	final String[] hex = {
			"0",
			"1",
			"2",
			"3",
			"4",
			"5",
			"6",
			"7",
			"8",
			"9",
			"A",
			"B",
			"C",
			"D",
			"E",
			"F"
	};

	public volatile boolean bAppRunning = false;
	public volatile boolean bBlue2Can = false;
	public volatile boolean bSDCardOk = false;
	volatile boolean bSwitchTextToSpeechEnabled = false;
	volatile DisplayDetails dd = null;
	String IMEI = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private String helpFileName = null;
	boolean bMadeFolders = false;
	volatile boolean bScreenHGTScreenW = false;
	volatile boolean bScreenWHLT720 = false;
	String toastMessage = null;
	/**
	 * toastMessage is read when the runnable runs, not when it is posted. An assignment made after
	 * posting but before it runs replaces the text that is shown.
	 */
	final Runnable mPostToastMessage = new Runnable() {
		public void run() {
			Toast.makeText(MainActivity.this.getApplication(), toastMessage,
					Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * The vector starts with room for 32 events and grows by 32 at a time.
	 */
	Vector<SavedEvent> vecSavedEvents = new Vector<SavedEvent>(32, 32);

	class SavedEvent {
		int type = MotionEvent.ACTION_DOWN;
		long eventTime = 0;
		float x = 0;
		float y = 0;
		float pressure = 0;

		public SavedEvent(int _type, long _eventTime, float _x, float _y,
						  float _pressure) {
			type = _type;
			eventTime = _eventTime;
			x = _x;
			y = _y;
			pressure = _pressure;
		}
	}

	private View.OnClickListener mButton1Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button1Action();
		}
	};
	private View.OnClickListener mButton2Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button2Action();
		}
	};
	private View.OnClickListener mButton3Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button3Action();
		}
	};
	private View.OnClickListener mButton4Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button4Action();
		}
	};
	private View.OnClickListener mButton5Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button5Action();
		}
	};
	private View.OnClickListener mButton6Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button6Action();
		}
	};
	private View.OnClickListener mButton7Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button7Action();
		}
	};
	private View.OnClickListener mButton8Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button8Action();
		}
	};
	private View.OnClickListener mButton9Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button9Action();
		}
	};
	private View.OnClickListener mButton10Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button10Action();
		}
	};
	private View.OnClickListener mButton11Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button11Action();
		}
	};
	private View.OnClickListener mButton12Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button12Action();
		}
	};
	long configureDataDownTimestamp = 0L;
	// -------------------------------------------
	// Start ------ BUTTON 1 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton1TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			// Touches act only in menus 1 and 2; in any other menu they are ignored.
			if (currentMenu == 2) {
				// Masking strips the pointer index bits, so the action can be compared against the
				// plain constants. Only press and release are handled, so a cancelled gesture
				// produces no release call.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button1Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton1TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button1Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton1TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			// menu 1: report how long the button was held down
			else if (currentMenu == 1) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						configureDataDownTimestamp = System.currentTimeMillis();
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton1TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						// This passes the hold time in milliseconds from the wall clock, narrowed
						// to int: a press at 1000 and a release at 1750 passes 750. A release with
						// no earlier menu-1 press measures from the stored start, which is 0 at
						// startup.
						button1Action((int) (System.currentTimeMillis() - configureDataDownTimestamp));
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton1TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			// Returning false leaves the event unconsumed, so the view's own handling, including
			// its click listener, still receives it.
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 1 TOUCH LISTENER-----
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 2 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton2TouchListener = new View.OnTouchListener() {
		// Buttons 2 to 12 all use this scheme: in menu 2 a press sends 0 and a release sends 1.
		// Every other menu, including menu 1, does nothing.
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button2Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton2TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button2Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton2TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 2 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 3 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton3TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button3Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton3TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button3Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton3TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 3 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 4 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton4TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button4Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton4TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button4Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton4TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 4 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 5 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton5TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button5Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton5TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button5Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton5TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 5 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 6 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton6TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button6Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton6TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button6Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton6TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 6 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 7 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton7TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button7Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton7TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button7Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton7TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 7 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 8 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton8TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button8Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton8TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button8Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton8TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 8 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 9 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton9TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button9Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton9TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button9Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton9TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 9 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 10 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton10TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button10Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton10TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button10Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton10TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 10 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 11 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton11TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button11Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton11TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button11Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton11TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 11 TOUCH LISTENER---
	// -------------------------------------------
	// -------------------------------------------
	// Start ------ BUTTON 12 TOUCH LISTENER---
	// -------------------------------------------
	private View.OnTouchListener mButton12TouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (currentMenu == 2) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						button12Action(0);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton12TouchListener: MotionEvent.ACTION_DOWN " + event.getEventTime());
						}
						break;
					case MotionEvent.ACTION_UP:
						button12Action(1);
						if(System.getProperty("DEBUG","0").equals("1")) {
							Log.w("MainActivity", "mButton12TouchListener: MotionEvent.ACTION_UP " + event.getEventTime());
						}
						break;
				}
			}
			return false;
		}
	};

	// -------------------------------------------
	// End ------ BUTTON 12 TOUCH LISTENER---
	// -------------------------------------------
	float twentycharacterPortraitTextSize = -1;
	float twentycharacterLandscapeTextSize = -1;
	Button buttonUP = null;
	Button buttonDOWN = null;
	Button buttonLEFT = null;
	Button buttonRIGHT = null;
	Button buttonCENTER = null;
	int loadMapMode = 1;
	boolean bMapLocked = false;
	Vector<PolylineOptions> mapLines = new Vector<PolylineOptions>();
	int surroundingTileCount = 3;
	ArrayList<String> alKMLFiles = null;
	String[] FTDefinitionFiles = null;

}
