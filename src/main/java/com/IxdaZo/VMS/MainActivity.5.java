package com.IxdaZo.VMS;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {
	
	MediaMapperVMSApplication		MediaMapperVMSApp = null;
	MMMSharedPreferences			preferences = null;
	Context							context;
	TextToSpeech					tts = null;
	Vibrator						vibrator;
    
	ButtonColorImageTextView[]				buttonCITV = null;
	ColorImageTextViewHolder[]				citvHolder = null;
	boolean									bRetainedInstance = false;
	Object									retainedInstance = null;
	int										showDialog;
    Retain									retained = null;
    /**
     * The initial capacity is 32. The vector still grows past that as needed.
     */
    Vector<List<LatLng>>					polyLineVector = new Vector<List<LatLng>>(32);
    Vector<List<LatLng>>					lrfLineVector = new Vector<List<LatLng>>(2);
	volatile boolean						bGSI = false;
	volatile boolean						bGSILRF = false;
	MapView									map;
	volatile int							currentMenu = 0;
	int										historicalGPSDataIndex = 0;
	/**
	 * Each history array holds 256 entries and is used as a ring with its matching index.
	 */
	GPSData[]								historicalGPSData = new GPSData[256];
	int										historicalPhotoDataIndex = 0;
	GPSData[]								historicalPhotoData = new GPSData[256];	
	int										historicalFTPressIndex = 0;
	GPSData[]								historicalFTPress = new GPSData[256];
	int										historicalFTReleaseIndex = 0;
	GPSData[]								historicalFTRelease = new GPSData[256];
	byte[]									PhotoLocationHistoryBytes = null;	
	byte[]									FTPressHistoryBytes = null;
	byte[]									FTReleaseHistoryBytes = null;
	volatile boolean						bSuspendGPSUpdates = false;
	SimpleDateFormat						sdfDate = null;
	SimpleDateFormat						sdfTime = null;
	int										googleMapType = GoogleMap.MAP_TYPE_HYBRID;
	boolean									bHideMainMenu = false;
	float									lastZoom = 3f;
	LatLng									loadMapLatLng = new LatLng(0, 0);
	double									loadMapLatBounds = 3;
	double									loadMapLongBounds = 3;
	float									loadMapZoom = 0;
	MainActivity							mainActivity = null;
	/**
	 * Lookup table for byte2Hex. Each entry is one uppercase hex digit.
	 */
	final String[]							hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
	String									IMEI = null;
    private BluetoothAdapter				mBluetoothAdapter = null;
	int										loadMapMode = 1;
	int										surroundingTileCount = 3;

    private class GeoData {
    	// used for processing PhotoLocationHistory etc
    	public double latitude = 0;
    	public double longitude = 0;
    	public double speed = 0;
    	public double bearing = 0;
    	public long time_stamp_milliseconds = 0;
    	
    	public GeoData() {
    	}
    	
    	public String toString() {
    		return latitude + "," + longitude + "," + speed + "," + bearing + "," + time_stamp_milliseconds;
    	}
    	
    	/**
    	 * Field order must match toString(): latitude, longitude, speed, bearing, timestamp. Any
    	 * other field count leaves every value unchanged.
    	 */
    	public void fromString(String s) {
    		if (s != null) {
            	String[] parms = s.split(",");
            	if (parms != null && parms.length == 5) {
            		latitude = MediaMapperVMSUtil.getDoubleValue(parms[0]);
            		longitude = MediaMapperVMSUtil.getDoubleValue(parms[1]);
            		speed = MediaMapperVMSUtil.getDoubleValue(parms[2]);
            		bearing = MediaMapperVMSUtil.getDoubleValue(parms[3]);
            		time_stamp_milliseconds = MediaMapperVMSUtil.getLongValue(parms[4]);
            	}
    		}
    	}
    }
    
    private class GPSData {
    	public LatLng		gp = null;
    	public double		speed = 0;
    	public double		bearing = 0;
    	public long			time_stamp_milliseconds = 0;
    	public GPSData(LatLng _gp, double _speed, double _bearing, long _time_stamp_milliseconds) {
    		gp = _gp;
    		speed = _speed;
    		bearing = _bearing;
    		time_stamp_milliseconds = _time_stamp_milliseconds;
    	}
    }
    
    private class Retain {
    	public int currentMenu = 0;
    	int showDialog = 0;
    	GPSData[] gpsData = null;
    	int gpsIndex = 0;
    	GPSData[] photoData = null;
    	int photoIndex = 0;
    	int googleMapType = GoogleMap.MAP_TYPE_HYBRID;
    	boolean bHideMainMenu = false;
    	LatLng loadMapLatLng = null;
    	double loadMapLatBounds = 0;
    	double loadMapLongBounds = 0;
    	float loadMapZoom = 3;
    	float lastZoom = 3;
    	int loadMapMode = 1;
    	Vector<List<LatLng>>	polyLineVector=null;
    	Vector<List<LatLng>>	lrfLineVector=null;
    	int						surroundingTileCount = 3;
    }
    
    private void processPhotoLocationHistoryBytes(byte[] PhotoLocationHistoryBytes) {
    	try {
        	if (PhotoLocationHistoryBytes != null) {
		    	String s = new String(PhotoLocationHistoryBytes);
		    	String[] lines = s.split("\n");
		    	if (lines != null) {
		    		// GPS updates are held off while the history array is rewritten.
		    		bSuspendGPSUpdates = true;
		    		historicalPhotoDataIndex = 0;
		    		for (int i=0; i < lines.length; ++i) {
		    			GeoData gid = new GeoData();
		    			// A line without exactly five comma fields leaves the GeoData at its
		    			// defaults, so it still takes a slot at 0,0 with a zero timestamp. An
		    			// empty input gives one such entry.
		    			gid.fromString(lines[i]);
		            	// The history is a 256-slot ring. The 257th line wraps back to slot 0 and
		            	// overwrites the oldest entry. Slots beyond the new line count keep
		            	// whatever they held before.
		            	if (historicalPhotoDataIndex >= 256)
		            		historicalPhotoDataIndex = 0;
		            	historicalPhotoData[historicalPhotoDataIndex++] = new GPSData(new LatLng(gid.latitude, gid.longitude), gid.speed, gid.bearing, gid.time_stamp_milliseconds);
			    		if (System.getProperty("DEBUG", "0").equals("1"))
			    			Log.w("MainActivity", "processPhotoLocationHistoryBytes(" + i + ") " + lines[i]);
		    		}
		    	} else {
		    		if (System.getProperty("DEBUG", "0").equals("1"))
		    			Log.w("MainActivity", "processPhotoLocationHistoryBytes() LINES IS NULL !!!");
		    	}
        	} else {
        		if (System.getProperty("DEBUG", "0").equals("1"))
        			Log.w("MainActivity", "processPhotoLocationHistoryBytes() BYTES IS NULL !!!");
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		if (System.getProperty("DEBUG", "0").equals("1"))
    			Log.w("MainActivity", "processPhotoLocationHistoryBytes() Exception " + e.getMessage());
    	}
		// This runs after the try/catch, so GPS updates are resumed even when parsing throws.
		bSuspendGPSUpdates = false;
    }

    private void processFTPressHistoryBytes(byte[] FTPressHistoryBytes) {
    	try {
        	if (FTPressHistoryBytes != null) {
		    	String s = new String(FTPressHistoryBytes);
		    	String[] lines = s.split("\n");
		    	if (lines != null) {
		    		bSuspendGPSUpdates = true;
		    		historicalFTPressIndex = 0;
		    		for (int i=0; i < lines.length; ++i) {
		    			GeoData gid = new GeoData();
		    			gid.fromString(lines[i]);
		            	if (historicalFTPressIndex >= 256)
		            		historicalFTPressIndex = 0;
		            	historicalFTPress[historicalFTPressIndex++] = new GPSData(new LatLng(gid.latitude, gid.longitude), gid.speed, gid.bearing, gid.time_stamp_milliseconds);
			    		if (System.getProperty("DEBUG", "0").equals("1"))
			    			Log.w("MainActivity", "processFTPressHistoryBytes(" + i + ") " + lines[i]);
		    		}
		    	} else {
		    		if (System.getProperty("DEBUG", "0").equals("1"))
		    			Log.w("MainActivity", "processFTPressHistoryBytes() LINES IS NULL !!!");
		    	}
        	} else {
        		if (System.getProperty("DEBUG", "0").equals("1"))
        			Log.w("MainActivity", "processFTPressHistoryBytes() BYTES IS NULL !!!");
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		if (System.getProperty("DEBUG", "0").equals("1"))
    			Log.w("MainActivity", "processFTPressHistoryBytes() Exception " + e.getMessage());
    	}
		bSuspendGPSUpdates = false;
    }
    
    private void processFTReleaseHistoryBytes(byte[] FTReleaseHistoryBytes) {
    	try {
        	if (FTReleaseHistoryBytes != null) {
		    	String s = new String(FTReleaseHistoryBytes);
		    	String[] lines = s.split("\n");
		    	if (lines != null) {
		    		bSuspendGPSUpdates = true;
		    		historicalFTReleaseIndex = 0;
		    		for (int i=0; i < lines.length; ++i) {
		    			GeoData gid = new GeoData();
		    			gid.fromString(lines[i]);
		            	if (historicalFTReleaseIndex >= 256)
		            		historicalFTReleaseIndex = 0;
		            	historicalFTRelease[historicalFTReleaseIndex++] = new GPSData(new LatLng(gid.latitude, gid.longitude), gid.speed, gid.bearing, gid.time_stamp_milliseconds);
			    		if (System.getProperty("DEBUG", "0").equals("1"))
			    			Log.w("MainActivity", "processFTReleaseHistoryBytes(" + i + ") " + lines[i]);
		    		}
		    	} else {
		    		if (System.getProperty("DEBUG", "0").equals("1"))
		    			Log.w("MainActivity", "processFTReleaseHistoryBytes() LINES IS NULL !!!");
		    	}
        	} else {
        		if (System.getProperty("DEBUG", "0").equals("1"))
        			Log.w("MainActivity", "processFTReleaseHistoryBytes() BYTES IS NULL !!!");
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		if (System.getProperty("DEBUG", "0").equals("1"))
    			Log.w("MainActivity", "processFTReleaseHistoryBytes() Exception " + e.getMessage());
    	}
		bSuspendGPSUpdates = false;
    }
    
	private void httpGetTile(String serverUrl, String fileName) throws MalformedURLException, IOException {
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w("MainActivity", "httpGet() request = " + serverUrl);
		HttpURLConnection con = null;
		long start = System.currentTimeMillis();
        FileOutputStream fos=null;
        BufferedInputStream bis=null;
		try {
			URL url = new URL(serverUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
		    con.setDoOutput(true); 
		    con.setUseCaches (false);
		    con.setDoInput(true);     
		    // Waits at most 15 seconds to connect and 15 seconds between reads. On timeout, an
		    // IOException reaches the caller.
		    con.setConnectTimeout(15000);
		    con.setReadTimeout(15000);
		    byte[] buffer = new byte[65536];
		    bis = new BufferedInputStream(con.getInputStream());
		    fos = new FileOutputStream(fileName);
		    if (fos != null) {
                int i=0;
                while(true) {
  		    	   i = bis.read(buffer, 0, buffer.length);
  		    	   if (i == -1) break;
  		    	   fos.write(buffer,0,i);
                } 
                fos.flush();    
                // Forces the tile bytes to storage before close, so a file that exists on disk is
                // complete.
                fos.getFD().sync();
                fos.close();
                fos=null;
		    }
		} finally {
			// Runs on both success and exception, so the connection is always released.
			con.disconnect();
		}
		long end = System.currentTimeMillis();
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w("MainActivity", "httpGet() elapsed milliseconds = " + (end - start));
	}
    
    private void logCurrentCompassMagnetometer(final String newFormatTimestamp) {
    	try {
	    	// Runs on its own thread so the sensor reads and the log send stay off the caller's
	    	// thread. Any exception inside is printed and the sentence is dropped.
	    	new Thread(new Runnable() { public void run() {
		    	try {
		    				    		
		    		float[] fusedOrientation = getFusedOrientationData();
		    		
		    		StringBuffer sb = new StringBuffer();
		    		sb.append("PRHS,ACM,");
		    		// Locale.US forces "." as the decimal mark, so a locale that uses "," cannot
		    		// add extra fields to the comma-separated sentence. Indexes 1 to 3 are read,
		    		// so the orientation array must hold at least four values.
		    		sb.append(String.format(Locale.US, "%.1f", fusedOrientation[1]) + ",");
		    		sb.append(String.format(Locale.US, "%.1f", fusedOrientation[2]) + ",");
		    		sb.append(String.format(Locale.US, "%.1f", fusedOrientation[3]) + ",");
		    		sb.append(String.format(Locale.US, "%.1f", getScalarMagneticFieldValue()) + ",");
		    		sb.append(newFormatTimestamp);
		    		String checkSum = computeChecksum(sb.toString());
		    		sb.append("*" + checkSum);
		    		sendVMS333LogMessage("$" + sb.toString());
		    	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
	    	}}).start();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * XORs every char of the sentence body. The leading "$" is added by the caller after this
     * runs, so it is not part of the sum. For example, "AB" gives 0x41 ^ 0x42 = 0x03, which is
     * returned as "03".
     */
    private String computeChecksum(String s) {
    	int checksum = 0;
    	char[] charArray = s.toCharArray();
    	for(char c : charArray)
    		checksum ^= c;
    	return byte2Hex(checksum);
    }
    
    private String byte2Hex(int b) {
    	// Expects b in 0..255. For example, 75 gives hex[4] + hex[11] = "4B". A value of 256 or
    	// more would index past the 16-entry table.
    	return hex[b/16] + hex[b % 16]; 
    }
    
    private void startBlue2Can() {
    	// The command is stored in preferences and also sent as bytes in the intent. Stop uses
    	// startService with a "stop" extra rather than stopService.
    	putPref("B2CCommand", "start");
		try {
			Intent blue2CanIntent = new Intent(context, Blue2CanService.class);
	    	blue2CanIntent.putExtra("B2CCommand", "start".getBytes());
	    	context.startService(blue2CanIntent);
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w("Exception starting Blue2CanService: ", e.toString());
		}
    }
    
    private void stopBlue2Can() {
    	putPref("B2CCommand", "stop");
    	try {
    		Intent blue2CanIntent = new Intent(context, Blue2CanService.class);
    		blue2CanIntent.putExtra("B2CCommand", "stop".getBytes());
    		context.startService(blue2CanIntent);
    	} catch (Exception e) {
    		if (System.getProperty("DEBUG", "0").equals("1"))
    			Log.w("Exception stopping Blue2CanService: ", e.toString());
    	}		
    }
    
    private void stopGPS() {
    	putPref("com.IxdaZo.VMS.GPSCommand", "stop");
    	try {
    		Intent GPSIntent = new Intent(context, GPSService.class);
    		GPSIntent.putExtra("com.IxdaZo.VMS.GPSCommand", "stop".getBytes());
    		context.startService(GPSIntent);
    	} catch (Exception e) {
    		if (System.getProperty("DEBUG", "0").equals("1"))
    			Log.w("MainActivity", "Exception stopping : " + e.toString());
    	}	
    }
    
    /**
     * Writes only when the value differs from what is stored, and commit() writes synchronously. A
     * null value is never written, but it is still logged.
     */
    private void putPref(String key, String value) {
    	try {
	    	if (value != null)
	    		if (!value.equals(preferences.getString(key, "")))
	    			preferences.edit().putString(key, value).commit();
	    	if (System.getProperty("DEBUG", "0").equals("1"))
    			Log.w("MainActivity", "putPref() " + key + " " + value);
    	} catch (Exception e) {
    		if (System.getProperty("DEBUG", "0").equals("1"))
    			Log.w("MainActivity", "Exception putPref() " + key + " " + value);
    		e.printStackTrace();
    	}
    }
    
    private void putIntPref(String key, int value) {
    	try {
	    	// -9876 is the default for an absent key, so any other value is written on the first
	    	// call.
	    	if (preferences.getInt(key, -9876) != value)
	    		preferences.edit().putInt(key, value).commit();
	    	if (System.getProperty("DEBUG", "0").equals("1"))
    			Log.w("MainActivity", "putIntPref() " + key + " " + value);
    	} catch (Exception e) {
    		if (System.getProperty("DEBUG", "0").equals("1"))
    			Log.w("MainActivity", "Exception putIntPref() " + key + " " + value);
    		e.printStackTrace();
    	}
    }
    
	public void onInit(int status) {
		Log.d("Speech", "TextToSpeech OnInit - Status [" + status + "]");
        // The language is set only after a successful engine start. On failure, tts keeps its
        // default language.
        if (status == TextToSpeech.SUCCESS) {
            Log.d("Speech", "Success!");
            tts.setLanguage(Locale.US);
        }
	}    
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	mainActivity = this;
    	context = getApplicationContext();
    	preferences = new MMMSharedPreferences(context);
       	vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
       	MediaMapperVMSApp = (MediaMapperVMSApplication)getApplication();
    	Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	// Check device for Bluetooth support    	
        if (mBluetoothAdapter == null) {
	        // Device does not support Bluetooth
        	Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        	finish();
        	return;
	    }       
    	// This has to run before any later DEBUG check in this class. Until then,
    	// System.getProperty("DEBUG") falls back to "0".
    	String debug = preferences.getString("DEBUG", "0");
    	System.setProperty("DEBUG", debug);
    	
    	// save the IMEI
		if (preferences.getString("IMEI", "").equals("")) {
    		// get IMEI and save in prefs. If no IMEI, generate a random IMEI.
			final TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = tm.getDeviceId();
			if (IMEI == null || IMEI.trim().equals(""))
				IMEI = UUID.randomUUID().toString().toUpperCase();
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w("IMEI:", IMEI);
			putPref("IMEI", IMEI);
		} 
       	
		// init speech
		try {
			tts = new TextToSpeech(this, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	// A non-null result means this is a configuration change, not a fresh start. The previous
    	// activity's state is restored by reference instead of starting from field defaults. Only
    	// the GPS and photo histories are carried over. The FT press and release arrays start
    	// empty.
    	retainedInstance = getLastCustomNonConfigurationInstance();
        if (retainedInstance != null) {
			bRetainedInstance = true;
			retained = (Retain)retainedInstance;
        	currentMenu = retained.currentMenu;
        	showDialog = retained.showDialog;
        	historicalGPSData = retained.gpsData;
        	historicalGPSDataIndex = retained.gpsIndex;
        	historicalPhotoData = retained.photoData;
        	historicalPhotoDataIndex = retained.photoIndex;
        	googleMapType = retained.googleMapType;
        	bHideMainMenu = retained.bHideMainMenu;
        	loadMapLatLng = retained.loadMapLatLng;
        	loadMapLatBounds = retained.loadMapLatBounds;
        	loadMapLongBounds = retained.loadMapLongBounds;
        	loadMapZoom = retained.loadMapZoom;
        	lastZoom = retained.lastZoom;
        	loadMapMode = retained.loadMapMode;
        	polyLineVector = retained.polyLineVector;
        	lrfLineVector = retained.lrfLineVector;
        	surroundingTileCount = retained.surroundingTileCount;
        } else {
			bRetainedInstance = false;
			retained = new Retain();
        }
    	getIntent();
    	// Both formats use UTC so date and time stamps do not depend on the device time zone.
    	sdfDate = new SimpleDateFormat("MM/dd/yyyy");
    	sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
    	sdfTime = new SimpleDateFormat("HH:mm:ss");
    	sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
	    // set display
	    setUpDisplay();
		// initialize Google Maps
		try {
			MapsInitializer.initialize(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// initialize map
		initMap();
		// The holders must exist before createVMSView builds the view that uses them.
		buttonCITV = new ButtonColorImageTextView[12];
		citvHolder = new ColorImageTextViewHolder[12];
		for (int i=0; i < 12; ++i)
			citvHolder[i] = new ColorImageTextViewHolder(2, 0x80808080, "Loading...", i, null);
	    setContentView(createVMSView(context));
	    // The map view needs the saved state forwarded after the content view is set.
	    map.onCreate(savedInstanceState);
		// Only an exact match of the stored command string turns GSI on. Anything else, including
		// the default, leaves it off.
		if (preferences.getString("GSI_ON_OFF", "$PRHS,CMD,I,0").equals("$PRHS,CMD,I,1"))
			bGSI = true;
		else
			bGSI = false;
		if (preferences.getString("GSITarget", "Camera").equals("Laser Range Finder"))
			bGSILRF = true;
		else
			bGSILRF = false;
		ArrayList<String> al = loadSelectedKMLFiles();
		if (al.size() > 0)
			loadKML(al);
    }
    
    @Override
  	public Object onRetainCustomNonConfigurationInstance() {
    	// The same Retain object is reused each time. Arrays and vectors are handed over by
    	// reference, so the next instance shares them rather than getting copies.
    	retained.currentMenu = currentMenu;
    	retained.showDialog = showDialog;
    	retained.gpsData = historicalGPSData;
    	retained.gpsIndex = historicalGPSDataIndex;
    	retained.photoData = historicalPhotoData;
    	retained.photoIndex = historicalPhotoDataIndex;
    	retained.googleMapType = googleMapType;
    	retained.bHideMainMenu = bHideMainMenu;
    	retained.loadMapLatLng = loadMapLatLng;
    	retained.loadMapLatBounds = loadMapLatBounds;
    	retained.loadMapLongBounds = loadMapLongBounds;
    	retained.loadMapZoom = loadMapZoom;
    	retained.lastZoom = lastZoom;
    	retained.loadMapMode = loadMapMode;
    	retained.polyLineVector = polyLineVector;
    	retained.lrfLineVector = lrfLineVector;
    	retained.surroundingTileCount = surroundingTileCount;
    	return retained;
  	} 
  	
    /**
     * SD_ROOT is joined by plain concatenation, so it must end with a path separator. Nothing is
     * created unless external storage is mounted.
     */
    private void makeFolders(String SD_ROOT) {
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	File file = new File(SD_ROOT + "VMSMobile");
	        if (!file.exists())
           		file.mkdirs();
	    	file = new File(SD_ROOT + Constants.PathGPS);
	        if (!file.exists()) {
           		file.mkdirs();
           		// The .nomedia file is written only when the folder is newly created, not for
           		// folders that already exist.
           		createNoMediaFile(SD_ROOT + Constants.PathGPS);
        	}    		
	    	file = new File(SD_ROOT + Constants.PathLOG);
	        if (!file.exists()) {
           		file.mkdirs();
           		createNoMediaFile(SD_ROOT + Constants.PathLOG);
        	}    		
	    	file = new File(SD_ROOT + Constants.PathOSM);
	        if (!file.exists()) {
           		file.mkdirs();
           		createNoMediaFile(SD_ROOT + Constants.PathOSM);
        	}    		
	    	file = new File(SD_ROOT + Constants.PathKML);
	        if (!file.exists()) {
           		file.mkdirs();
           		createNoMediaFile(SD_ROOT + Constants.PathKML);
        	}    		
	    	file = new File(SD_ROOT + Constants.PathKMLIcon);
	        if (!file.exists()) {
           		file.mkdirs();
           		createNoMediaFile(SD_ROOT + Constants.PathKMLIcon);
        	}    	
	    	file = new File(SD_ROOT + Constants.PathHelp);
	        if (!file.exists())
           		file.mkdirs();
	    	file = new File(SD_ROOT + Constants.PathFTDefinitions);
	        if (!file.exists())
           		file.mkdirs();
	    	file = new File(SD_ROOT + Constants.PathFTIcons);
	        if (!file.exists())
           		file.mkdirs();
		}
    }
}
