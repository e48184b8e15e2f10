package com.IxdaZo.VMS;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener
{
	
	GoogleMap googleMap;

	MediaMapperVMSApplication MediaMapperVMSApp = null;

	MMMSharedPreferences preferences = null;

	int screenWidth = 0;
	int screenHeight = 0;
	LatLng point = null;
	
	final Handler mHandler = new Handler();

	volatile boolean bPortraitOrientation = false;
	
	volatile int currentMenu = 0;
	
	volatile boolean bServiceConnected = false;
	IVMSService mService = null;
	
	// holds the byte array of the connected services GPS history 
	byte[] GPSDataHistoryBytes = null;
	
	// holds the byte array of the connected services photo location history
	byte[] PhotoLocationHistoryBytes = null;
	
	// holds the byte array of the connected services FT history 
	byte[] FTPressHistoryBytes = null;
	
	// holds the byte array of the connected services FT release history 
	byte[] FTReleaseHistoryBytes = null;
	
	volatile DisplayDetails dd = null;
	
	// serves OSM tiles from the local cache, downloading missing ones first
	TileProvider tileProvider = new UrlTileProvider(256, 256) {
        // Synchronized, so only one tile lookup or download runs at a time and two requests never
        // write the same file together.
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
        	URL url = null;
        	// Returning null gives no tile for zoom levels above 18.
        	if (zoom > 18) 
        		url = null;
        	else
        	{
	            String s = String.format(Locale.US, "http://a.tile.openstreetmap.org/%d/%d/%d.png", zoom, x, y);
	
            	// The cache mirrors the OSM layout, e.g. zoom 5, x 17, y 11 is stored as
            	// 5/17/11.png under the OSM folder.
            	File fileOSMTile = new File(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathOSM + File.separator + zoom + File.separator + x + File.separator + y + ".png");
	            if (fileOSMTile.exists()) {
	            	try {
	            		url = fileOSMTile.toURI().toURL();
	            	} catch (MalformedURLException e) {
	            		e.printStackTrace();
	            	}
	            } else {
	                File dirTileLevel = new File(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathOSM + File.separator + zoom + File.separator + x);
	                if (!dirTileLevel.exists())
	                {
	                	dirTileLevel.mkdirs();
	                }
	            	
	                try {
	                    httpGetTile(s, fileOSMTile.getAbsolutePath());
	                    // Existence is rechecked, so a download that leaves no file falls through
	                    // to the online URL.
	                    if (fileOSMTile.exists()) {
	                        try {
	                            url = fileOSMTile.toURI().toURL();
	                        } catch (MalformedURLException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	            // fall back to the online tile
	            if (url == null)
	            {
		            try {
		                url = new URL(s);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
	            }
        	}
            return url;
        }
    };

	CameraPosition lastCameraPosition = null;
	float lastBearing = 0f;
	LatLng lastTarget = null;
	float lastTilt = 0f;
	/**
	 * Zoom used until the first camera change arrives.
	 */
	float lastZoom = 3f;
	
	GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {

		@Override
		public void onCameraChange(CameraPosition cp) {
			lastCameraPosition = cp;
			lastBearing = lastCameraPosition.bearing;
			lastTarget = lastCameraPosition.target;
			lastTilt = lastCameraPosition.tilt;
			lastZoom = lastCameraPosition.zoom;
			
			// Logging happens only when the system property DEBUG is "1".
			if(System.getProperty("DEBUG", "0").equals("1"))
            {
				Log.w("MainActivity", "onCameraChange() lastBearing = " + lastBearing + " lastTarget lat = " + lastTarget.latitude + " lon = " + lastTarget.longitude + " lastTilt = " + lastTilt + " lastZoom = " + lastZoom); 
            }
			
			// In menu 5 the load-map area follows the camera centre and zoom.
			if (currentMenu == 5)
			{
				loadMapZoom = lastZoom;
				moveLoadMap(lastTarget, loadMapLatBounds, loadMapLongBounds);
			}
		}
	
	};
	
	PolygonOptions loadMapPolygon = null;
	LatLng loadMapLatLng = new LatLng(0, 0);
	double loadMapLatBounds = 3d;
	double loadMapLongBounds = 3d;
	
	float loadMapZoom = 0;
	
	int B2CConnectedDeviceCount = 0;
	
	long lastColorFT_timestamp = 0;
	
	// class for interaction with the main interface of the service.
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // get a client-side representation of the service's IDL interface
	        mService = IVMSService.Stub.asInterface(service);
	        
	        try {
				mService.registerCallback(mCallback);
				bServiceConnected = true;
				
				// Runs on its own thread because each command is followed by a 200 ms sleep; the
				// ten sends take about two seconds and would otherwise block the connection
				// callback.
				Thread th = new Thread(new Runnable()
				{
					public void run()
					{
						// dd is volatile and read from this thread; if no display details exist
						// yet, the orientation notice is skipped.
						if (dd != null)
						{
							try {
								mService.notifyOrientationChanged(dd.screenOrientation, dd.screenRotation, dd.screenWidth, dd.screenHeight, dd.bPortraitOrientation);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					
						try
						{
			                // The order is kept: the four plain commands go first, then Q and S
			                // are forced on and the rest are replayed from stored switches.
			                mService.sendVMS333Message("$R\r\n");
			                snooze();
							mService.sendVMS333Message("$n\r\n");
			                snooze();
							mService.sendVMS333Message("$e\r\n");
			                snooze();
							mService.sendVMS333Message("$I\r\n");        
			                snooze();
							mService.sendVMS333Message("$PRHS,CMD,Q,1\r\n");
							// The forced value is saved so the stored switch matches what the
							// device was just sent.
							putPref("SwitchLoggedData", "$PRHS,CMD,Q,1");
			                snooze();
							mService.sendVMS333Message("$PRHS,CMD,S,1\r\n");
							putPref("SwitchDSLRShutterEvents", "$PRHS,CMD,S,1");
			                snooze();
							// Stored switches default to their ",0" form when nothing has been
							// saved yet.
							mService.sendVMS333Message(preferences.getString("SwitchGPSData", "$PRHS,CMD,G,0") + "\r\n");
			                snooze();
							mService.sendVMS333Message(preferences.getString("SwitchNavigationEvents", "$PRHS,CMD,N,0") + "\r\n");
			                snooze();
							mService.sendVMS333Message(preferences.getString("SwitchLaserData", "$PRHS,CMD,L,0") + "\r\n");
			                snooze();
							mService.sendVMS333Message(preferences.getString("SwitchBeepsEnabled", "$PRHS,CMD,b,0") + "\r\n");
			                snooze();
							mService.sendVMS333Message(preferences.getString("SwitchRedLED", "$PRHS,CMD,l,0") + "\r\n");
			                snooze();
						}
						catch (Exception e)
						{
			            	e.printStackTrace();
						}
					}
				});
				th.start();
			
				// The histories are fetched on the calling thread while the command thread may
				// still be sending.
				GPSDataHistoryBytes = mService.getGPSDataHistory();
				processGPSDataHistoryBytes(GPSDataHistoryBytes);
				PhotoLocationHistoryBytes = mService.getPhotoLocationHistory();
				processPhotoLocationHistoryBytes(PhotoLocationHistoryBytes);
				FTPressHistoryBytes = mService.getFTPressHistory();
				processFTPressHistoryBytes(FTPressHistoryBytes);
				FTReleaseHistoryBytes = mService.getFTReleaseHistory();
				processFTReleaseHistoryBytes(FTReleaseHistoryBytes);
				
				updateConnectedDeviceCount();

				// The arrays are dropped once processed so they are not kept for the life of the
				// activity.
				GPSDataHistoryBytes = null;
				PhotoLocationHistoryBytes = null;
				FTPressHistoryBytes = null;
				FTReleaseHistoryBytes = null;
				
				if (currentMenu != 5)
				{
					try
					{
						// The camera move waits 3000 ms and runs on mHandler's thread.
						mHandler.postDelayed(new Runnable()
						{
							@Override
							public void run() {
								try
								{
									googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, lastZoom));
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}, 3000);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			} catch (RemoteException e) {
				// the service is no longer reachable; ignored
			}
	        
			if(System.getProperty("DEBUG", "0").equals("1"))
            {
				Log.w("MainActivity", "onServiceConnected() " + System.currentTimeMillis());
            }
	    }

		// A 200 ms gap between device commands; an interrupt only cuts the wait short.
		private void snooze()
		{
			try
			{
				Thread.sleep(200);
			}
			catch (Exception e) {}
		}

	    // Clearing bServiceConnected tells other code not to call the service until it reconnects.
	    public void onServiceDisconnected(ComponentName className) {
	        mService = null;
	        bServiceConnected = false;
	        
	        if(System.getProperty("DEBUG", "0").equals("1"))
            {
				Log.w("MainActivity", "onServiceDisconnected() " + System.currentTimeMillis());
            }
	    }
	};
	
}
