/*
 * Runs as an Android foreground service that reads GPS through NMEADisplay and device sensors
 * through Sensors, and relays what they report to remote clients registered through the
 * IGPSService binder. Commands arrive in onStart as a byte-array extra. "start" posts the ongoing
 * notification, creates or resumes NMEADisplay, optionally starts NMEA/GPX logging, launches the
 * WhileRunning keep-alive thread and starts the sensors. "stop" clears bRunning, and the loop then
 * releases its wake lock and calls stop. Parsed NMEA fields arrive through the callback methods
 * and are stored in fields. Under syncObject they are packed into a Bundle on each Location before
 * it is broadcast to clients.
 */
package com.IxdaZo.VMS;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class GPSService extends Service implements NMEACallBack,SensorsCallBack
{
	final String TAG="GPSService";
    MediaMapperVMSApplication MediaMapperVMSApp=null;
	/**
	 * notify, startForeground, cancel and postGPSMessage all use this one id, so they all act on
	 * the same notification.
	 */
	int notifyUniqueNumber=1234;
	
	MMMSharedPreferences preferences=null;
	
	String GPSCommand=null;
	String GPSMessage="";
	
	/**
	 * onStart sets this flag and WhileRunning polls it once per second; clearing it ends that
	 * loop, which then tears the service down.
	 */
	volatile boolean bRunning=false;
	/**
	 * Set by postGPSMessage and cleared by the loop, which also resets its notify counter when it
	 * sees the flag.
	 */
	volatile boolean bNotificationPending=false;
	volatile boolean bServerStarted=false;
	volatile boolean bClientStarted=false;
	
	NMEADisplay nmeaDisp=null;
	
    /**
     * Holds the "hh:mm:ss" form built by NMEATimeStamp, or null when no usable stamp has arrived;
     * LocationUpdate leaves the key out while it is null.
     */
    String nmeaUTCTime=null;
    String nmeaUTCDate=null;
	String nmeaLatitude="";
	String nmeaLongitude="";
	String nmeaAltitude="";
	/**
	 * "No" is also the fallback NMEAFixType stores when it receives a null or blank type.
	 */
	String nmeaFixType="No";
	String nmeaSatellitesInView="";
	String nmeaSatellitesTracked="";
	/**
	 * A compacted copy that keeps only satellites with a nonzero PRN. It is replaced as a whole
	 * under syncObject and read by LocationUpdate.
	 */
	NMEAGSVSatellites[] gsvSatDataCopy=null;
	/**
	 * Allocated in onCreate and later replaced only by arrays of exactly GSA_MAX_SATELLITES
	 * entries, so its length is always 256 once created.
	 */
	int[] NMEAGSASatelliteFixes=null;
	final int GSA_MAX_SATELLITES=256;
	float NMEAdop=(float)0;
	float NMEAhdop=(float)0;
	float NMEAvdop=(float)0;
	volatile float NMEASpeed=(float)0;
	volatile float NMEABearing=(float)0;
	String NMEAQuality="";
	
	volatile boolean bBlueToothGPSConnected=false;
	volatile boolean bBlue2CanConnected=false;
	volatile boolean bLRFConnected=false;
	volatile boolean bWimmConnected=false;
	volatile boolean bCANConnected=false;
	
	/**
	 * Set in onCreate when Android 2.2 is running or the BlueToothDevice preference still holds
	 * its placeholder text; it is passed on to the NMEADisplay constructor.
	 */
	volatile boolean bLegacy=false;
	
	/**
	 * Holds the last broadcast location; getLocation returns it, or creates a placeholder when it
	 * is null.
	 */
	Location location=null;

	Context context;
    private NotificationManager mNM;
    
	/**
	 * Per-device connected flags, indexed by the id the client passes to
	 * setBlue2CanConnectionStatus. The count is recomputed from these flags only when a device
	 * disconnects.
	 */
	int numberOfConnectedB2CDevices=0;
	static final int maxB2CCount=8;
	boolean B2CStatus[]=new boolean[maxB2CCount];

	/**
	 * Set by the client in degrees. Its sign picks E or W in the HCHDG sentence, and its magnitude
	 * is written to one decimal.
	 */
	float declination=0;

	PowerManager pm=null;
	/**
	 * Acquired by the WhileRunning thread. It is released when that loop exits, or by a "stop"
	 * command that arrives while the service is not running.
	 */
	PowerManager.WakeLock wl=null;
	/**
	 * Keep-alive thread. It holds the wake lock for as long as bRunning stays true, ticks about
	 * once a second, and calls stop on its way out.
	 */
	private class WhileRunning extends Thread implements Runnable
    {
        GPSService service;
        public WhileRunning(GPSService _service)
        {
            super();
            this.service=_service;
        }

        public void run()
        {
        	int notifyCounter=0;
        	
        	// With sensor logging on, the screen-dim lock keeps the screen on, dimmed; otherwise
        	// only the CPU is kept awake. ON_AFTER_RELEASE counts the release as user activity, so
        	// the screen stays on for a while afterwards.
        	if(preferences.getString("SensorLogging", "false").equals("true"))
        	{
        	    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "VMS-Mobile");
        	}
        	else
        	{
        	    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "VMS-Mobile");
        	}
    	    wl.acquire();

    	    int timeSyncCounter=0;
        	while(bRunning)
            {
        		try
        		{
        			// An interrupt is swallowed; the loop simply checks bRunning again, so the
        			// only way to end it is to clear that flag.
        			Thread.sleep(1000);
        		}
        		catch(Exception ex)
        		{
        			
        		}

        		// The counter wraps after 30 one-second ticks, or at once when postGPSMessage has
        		// raised the pending flag, which is cleared here.
        		if(++notifyCounter>29 || bNotificationPending)
        		{
        			notifyCounter=0;
        			bNotificationPending=false;
        		}

        		// periodically resynchronise the clock with the GPS time
        		if(++timeSyncCounter>890)
        		{
            		// The counter must pass 890, so a sync is requested every 891 ticks, about
            		// 14.9 minutes. Before NMEADisplay exists, only the counter is reset.
            		if(nmeaDisp!=null)
            			nmeaDisp.startTimeSync();
        			
        			timeSyncCounter=0;
        		}
            }

        	try
        	{
        		// The lock may already have been released by the "stop" branch of onStart, so
        		// isHeld is checked first to avoid releasing it twice.
        		if (wl != null && wl.isHeld())
        			wl.release();
        	}
            catch(Exception e)
            {
            	if(System.getProperty("DEBUG","0").equals("1"))
            	{
                	Log.w(TAG,"WhileRunning() Exception:" + e.toString());
            	}
            }
        	
        	if(System.getProperty("DEBUG","0").equals("1"))
        	{
            	Log.w(TAG,"service stopping...");
        	}
        	
        	// Runs stop on this thread after the loop ends. A running "stop" command also calls
        	// stop directly from onStart, so stop can run twice.
        	service.stop();
        }
    }
    final Object syncLockLocationUpdate=new Object();
	/**
	 * Keeps a copy of the location for getLocation, but broadcasts the caller's object. A
	 * RemoteException from one client is ignored so the remaining clients still receive the
	 * update.
	 */
	public void gpsLocationUpdate(Location location)
	{
		// All notifier methods share one lock object, so beginBroadcast and finishBroadcast
		// stay paired and broadcasts on the callback list never overlap.
		synchronized(syncLockLocationUpdate)
		{
			// The copy stored here is the one getLocation returns, so what the caller does with
			// its own object afterwards does not change it.
			this.location=new Location(location);
			
			// beginBroadcast returns how many live callbacks there are, and getBroadcastItem is
			// valid only for indexes below that count until finishBroadcast is called.
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++)
			{
				try
				{
					mCallbacks.getBroadcastItem(i).gpsLocationUpdate(location);
				}
				catch(RemoteException e)
				{
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	/**
	 * Every syncLock* field below refers to this same object, so the notifiers exclude each other
	 * even though their locks have different names.
	 */
	final Object syncLock = syncLockLocationUpdate;
	/**
	 * Relays one raw NMEA sentence to every registered client. Besides the listener callbacks, log
	 * and RecordPointOfInterest also call it.
	 */
	public void gpsNMEASentenceUpdate(String NMEASentence)
	{
		synchronized(syncLock)
		{
			try
			{
				int N = mCallbacks.beginBroadcast();
				for(int i=0;i<N;i++)
				{
					try
					{
						mCallbacks.getBroadcastItem(i).gpsNMEASentenceUpdate(NMEASentence);
					}
					catch(RemoteException e)
					{
					}
				}
				mCallbacks.finishBroadcast();
			}
			catch(Exception e)
			{
		        if(System.getProperty("DEBUG","0").equals("1"))
        		{
		        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).gpsNMEASentenceUpdate() Exception " + e);
		        }
			}
		}
	}

    final Object syncLockConnected=syncLockLocationUpdate;
	/**
	 * Sends the connected device's name to every client. The caller, NMEABluetoothGPSConnected,
	 * has already set bBlueToothGPSConnected before this runs.
	 */
	public void BluetoothGPSConnected(final String DeviceName)
	{
		synchronized(syncLockConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).gpsNMEABluetoothConnected(DeviceName); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).gpsNMEABluetoothConnected(" + DeviceName + "); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}
    final Object syncLockDisConnected=syncLockLocationUpdate;
	/**
	 * Called after bBlueToothGPSConnected has been cleared, so a client that queries the status
	 * during this callback already sees false.
	 */
	public void BluetoothGPSDisconnected()
	{
		synchronized(syncLockDisConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).gpsNMEABluetoothDisconnected(); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).gpsNMEABluetoothDisonnected(); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}

    final Object syncLockBlue2CanConnected=syncLockLocationUpdate;
	/**
	 * The name argument is passed straight through to clients; the binder setter always calls this
	 * with "???".
	 */
	public void Blue2CanConnected(final String DeviceName)
	{
		synchronized(syncLockBlue2CanConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).NMEABlue2CanConnected(DeviceName); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).NMEABlue2CanConnected(DeviceName); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}
    final Object syncLockBlue2CanDisConnected=syncLockLocationUpdate;
	public void Blue2CanDisconnected()
	{
		synchronized(syncLockBlue2CanDisConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).NMEABlue2CanDisconnected(); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).NMEABlue2CanDisconnected(); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}
    final Object syncLockLRFConnected=syncLockLocationUpdate;
	/**
	 * Turns a boolean status into a connect or disconnect broadcast. The binder setter carries no
	 * device name, so "???" is sent in its place.
	 */
	private void LRFStatusUpdate(boolean status)
	{
		if(status)
		{
			LRFConnected("???");
		}
		else
		{
			LRFDisconnected();
		}
	}
	public void LRFConnected(final String DeviceName)
	{
		synchronized(syncLockLRFConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).LRFConnected(DeviceName); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).LRFConnected(DeviceName); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}
    final Object syncLockLRFDisConnected=syncLockLocationUpdate;
	public void LRFDisconnected()
	{
		synchronized(syncLockLRFDisConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).LRFDisconnected(); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).LRFDisconnected(); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}
    final Object syncLockWimmConnected=syncLockLocationUpdate;
	/**
	 * Works like LRFStatusUpdate, but for the Wimm status.
	 */
	private void WimmStatusUpdate(boolean status)
	{
		if(status)
		{
			WimmConnected("???");
		}
		else
		{
			WimmDisconnected();
		}
	}
	public void WimmConnected(final String DeviceName)
	{
		synchronized(syncLockWimmConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).WimmConnected(DeviceName); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).WimmConnected(DeviceName); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}
    final Object syncLockWimmDisConnected=syncLockLocationUpdate;
	public void WimmDisconnected()
	{
		synchronized(syncLockWimmDisConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).WimmDisconnected(); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).WimmDisconnected(); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}
    final Object syncLockCANConnected=syncLockLocationUpdate;
	/**
	 * Works like LRFStatusUpdate, but for the CAN status.
	 */
	private void CANStatusUpdate(boolean status)
	{
		if(status)
		{
			CANConnected("???");
		}
		else
		{
			CANDisconnected();
		}
	}
	public void CANConnected(final String DeviceName)
	{
		synchronized(syncLockCANConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).CANConnected(DeviceName); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).CANConnected(DeviceName); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}
    final Object syncLockCANDisConnected=syncLockLocationUpdate;
	public void CANDisconnected()
	{
		synchronized(syncLockCANDisConnected) 
		{ 
			int N = mCallbacks.beginBroadcast();
			for(int i=0;i<N;i++) 
			{ 
				try
				{
					mCallbacks.getBroadcastItem(i).CANDisconnected(); 
			        if(System.getProperty("DEBUG","0").equals("1"))
			        	Log.w(this.getClass().getName(),"mCallbacks.getBroadcastItem(i).CANDisconnected(); **************"); 
				}
				catch(RemoteException e){} 
			} 
			mCallbacks.finishBroadcast();
		}
	}
	
	Notification notification=null;
	PendingIntent contentIntent=null;
	/**
	 * RemoteCallbackList drops a callback once its client process dies, so clients that crash
	 * without unregistering do not pile up.
	 */
	final RemoteCallbackList<IGPSServiceCallback> mCallbacks = new RemoteCallbackList<IGPSServiceCallback>();
	/**
	 * Binder interface handed to every client by onBind. Its methods run on binder threads, which
	 * is why the status flags and sensors they read are volatile.
	 */
	private final IGPSService.Stub mBinder=new IGPSService.Stub()
	{
        // Digit table used by byte2Hex; index n holds the uppercase hex digit for n.
        final String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
        
		public void registerCallback(IGPSServiceCallback cb) throws RemoteException
		{
			// A null callback is ignored rather than registered.
			if(cb!=null)
			{
				mCallbacks.register(cb);
			}
	        if(System.getProperty("DEBUG","0").equals("1"))
	        	Log.w(TAG,"IGPSService.registerCallback() " + System.currentTimeMillis());
		}
		public void unregisterCallback(IGPSServiceCallback cb) throws RemoteException 
		{
			if(cb!=null)
			{
				mCallbacks.unregister(cb);
			}
	        if(System.getProperty("DEBUG","0").equals("1"))
	        	Log.w(TAG,"IGPSService.unregisterCallback() " + System.currentTimeMillis());
		}
		// Before any fix arrives, it creates a placeholder Location with provider "test_gps"
		// stamped with the current time, and stores it, so later calls return that same object
		// until gpsLocationUpdate replaces it.
		public Location getLocation() throws RemoteException 
		{
			if(location==null)
			{
				location=new Location("test_gps");
				location.setTime(System.currentTimeMillis());
			}
			return location; 
		}
		public void RecordPointOfInterest(String nmeaString) throws RemoteException
		{
			// Does nothing before startGPS has created NMEADisplay. The re-broadcast runs on a new
			// thread, so this binder call returns without waiting on the broadcast lock.
			if(nmeaDisp!=null)
			{
				nmeaDisp.RecordPointOfInterest(nmeaString);
                new Thread(new Runnable(){ public void run(){ gpsNMEASentenceUpdate(nmeaString); }}).start();
			}
		}
		public boolean getBluetoothConnectionStatus() throws RemoteException
		{
			return bBlueToothGPSConnected; 
		}
		public boolean getBlue2CanConnectionStatus() throws RemoteException
		{
			return bBlue2CanConnected; 
		}
		// A connect always sets the flag and broadcasts, even if another device is already
		// connected. A disconnect broadcasts only when no device is left. Example: devices 0 and 2
		// are connected; device 0 drops, leaving a count of 1, so nothing is sent; device 2 drops,
		// leaving 0, so the flag is cleared and Blue2CanDisconnected is broadcast.
		public void setBlue2CanConnectionStatus(boolean status, int idB2C) throws RemoteException
		{
			B2CStatus[idB2C]=status;

			if(status)
			{
				bBlue2CanConnected=status;
				Blue2CanConnected("???");
			}
			else
			{
				numberOfConnectedB2CDevices = 0;
		        for(int i=0;i<maxB2CCount;i++)
		        {
		        	if(B2CStatus[i])
		        	{
		        		numberOfConnectedB2CDevices++;
		        	}
		        }

		        if(numberOfConnectedB2CDevices==0)
		        {
		        	bBlue2CanConnected=status;
		        	Blue2CanDisconnected();
		        }
			}
		}
		public boolean getLRFConnectionStatus() throws RemoteException
		{
			return bLRFConnected; 
		}
		public void setLRFConnectionStatus(boolean status) throws RemoteException
		{
			// Only a change in status is acted on, and the broadcast goes out before the new value
			// is stored, so a client that reads the status inside its callback still gets the old
			// value.
			if(status!=bLRFConnected)
			{
				LRFStatusUpdate(status);
				bLRFConnected=status;
			}
		}
		public boolean getCANConnectionStatus() throws RemoteException
		{
			return bCANConnected; 
		}
		public void setCANConnectionStatus(boolean status) throws RemoteException
		{
			// Same change-only rule as the LRF setter, applied to the CAN flag.
			if(status!=bCANConnected)
			{
				CANStatusUpdate(status);
				bCANConnected=status;
			}
		}
		public boolean getWimmConnectionStatus() throws RemoteException
		{
			return bWimmConnected; 
		}
		public void setWimmConnectionStatus(boolean status) throws RemoteException
		{
			// Same change-only rule as the LRF setter, applied to the Wimm flag.
			if(status!=bWimmConnected)
			{
				WimmStatusUpdate(status);
				bWimmConnected=status;
			}
		}
		@Override
		public void sendBytes2Service(byte[] sent) throws RemoteException
		{
			if(sent!=null)
			{
				Log.w(this.getClass().getName(),"sendBytes2Service() received start = " + System.currentTimeMillis());
				byte[] received=new byte[sent.length];
				System.arraycopy(sent, 0, received, 0, sent.length);
				Log.w(this.getClass().getName(),"sendBytes2Service() received copied = " + System.currentTimeMillis());
			
				Log.w(this.getClass().getName(),"sendBytes2Service() len = " + sent.length + " value = " + new String(received));
			
				Log.w(this.getClass().getName(),"sendBytes2Service() received end = " + System.currentTimeMillis());
			}
		}
		// The HTTP and relay-server status methods hold no state; the getters always return false
		// and the setters ignore their argument.
		@Override
		public boolean getHTTPConnectionStatus() throws RemoteException 
		{
			return false;
		}
		@Override
		public void setHTTPConnectionStatus(boolean status)	throws RemoteException 
		{
		}
		@Override
		public boolean getRelayServerConnectionStatus()	throws RemoteException 
		{
			return false;
		}
		@Override
		public void setRelayServerConnectionStatus(boolean status) throws RemoteException 
		{
		}
		
		@Override
		public void setDeclination(float _declination) 
		{
			declination=_declination;
		}

		// Returns null when the sensors have not been created, or when reading or formatting the
		// value throws.
		@Override
		public String getNMEACompassData() throws RemoteException
		{
	      try			 
	      {
	          if(sensors!=null)
	          {
		          return getNMEACompassData(sensors.getFusedCompassValue());
	          }
	          else
	          {
			      if(System.getProperty("DEBUG","0").equals("1"))
			      {
		              	Log.w(TAG,"getNMEACompassData() sensors = null !!!");
			      }
	          }
	      }
	      catch(Exception e)
	      {
	    	  e.printStackTrace();
	      }
	     
	      return null;
		}

		// Both values are cut to one decimal toward zero, not rounded. Example: a compass value of
		// 123.456 and a declination of -2.37 give 1234 and -23, hence "HCHDG,123.4,,,2.3,W", which
		// is wrapped in "$" and "*" plus a checksum. The declination field is always written
		// positive.
		private String getNMEACompassData(float compassPointer) 
		{
			String direction="E";
			
			if(declination<0)
				direction="W";
			
        	int compass=(int)(compassPointer*10);
        	float f=compass/(float)10.0;
        	int iDeclinationX10=(int)(declination*10);
        	float declinationPointer=iDeclinationX10/(float)10.0;
        	
        	String compass_data="HCHDG," + f + ",,," + Math.abs(declinationPointer) + "," + direction;
        	String compassNMEA="$" + compass_data + "*" + computeChecksum(compass_data);
        	
		    if(System.getProperty("DEBUG","0").equals("1"))
		    {
		       	Log.w(TAG,"getNMEACompassData() = " + compassNMEA);
		    }

			return compassNMEA;
		}

		// XORs every character of the text between "$" and "*". Example: "AB" gives 0x41 ^ 0x42 =
		// 0x03, which is written as "03".
		private String computeChecksum(String s)
        {
        	int chk=0;
        	char[] ca=s.toCharArray();

        	for(char c : ca)
        	{
        		chk ^= c;
        	}
        	
        	return byte2Hex(chk);
        }

		private String byte2Hex(int code)
		{
			 
			// Writes the high nibble, then the low one, e.g. 58 becomes hex[3] + hex[10] = "3A".
			// Indexing stays inside the table only for codes from 0 to 255.
			return hex[code/16] + hex[code%16];
 
		}

		@Override
		public void notifyOrientationChanged(int screenOrientation, int screenRotation, int screenWidth, int screenHeight, boolean bPortraitOrientation) 
		{
	          // The orientation is forwarded only once startGPS has created the sensors; until
	          // then the call is only logged.
	          if(sensors!=null)
	          {
	        	  try
	        	  {
	        		  sensors.notifyOrientationChanged(screenOrientation,screenRotation,screenWidth,screenHeight,bPortraitOrientation);
	        	  }
	        	  catch(Exception e)
	        	  {
	        		  e.printStackTrace();
	        	  }
	          }
	          else
	          {
			      if(System.getProperty("DEBUG","0").equals("1"))
			    	  Log.w(this.getClass().getName(),"notifyOrientationChanged() sensors is NULL !!!");
	          }
	          
			  if(System.getProperty("DEBUG","0").equals("1"))
			    	  Log.w(this.getClass().getName(),"notifyOrientationChanged() screenOrientation = " + screenOrientation + " screenRotation = " + screenRotation + " screenWidth = " + screenWidth + " screenHeight = " + screenHeight + " bPortraitOrientation = " + bPortraitOrientation);
		}

		@Override
		public float getCompassValue() throws RemoteException 
		{
			// All the sensor getters below return 0 or null until startGPS has created the
			// sensors.
			if(sensors!=null)
			{
				return sensors.getCompassValue();
			}
			return 0;
		}

		@Override
		public float getFusedCompassValue() throws RemoteException 
		{
			if(sensors!=null)
			{
				return sensors.getFusedCompassValue();
			}
			return 0;
		}

		@Override
		public double getScalarMagneticFieldValue() throws RemoteException 
		{
			if(sensors!=null)
			{
				return sensors.getScalarMagneticFieldValue();
			}
			return 0;
		}

		@Override
		public float[] getOrientationData() throws RemoteException 
		{
			if(sensors!=null)
			{
				return sensors.getOrientationData();
			}
			return null;
		}

		@Override
		public float[] getFusedOrientationData() throws RemoteException 
		{
			if(sensors!=null)
			{
				return sensors.getFusedOrientationData();
			}
			return null;
		}

		@Override
		public double getCurrentSpeedKPH() throws RemoteException 
		{
			// NMEASpeed is in knots so return KPH
			return NMEASpeed*1.852;
		}

	};
	public IBinder onBind(Intent intent) 
	{
        if(System.getProperty("DEBUG","0").equals("1"))
        	Log.w(TAG,"onBind() " + System.currentTimeMillis());

        // Every client receives the same binder instance, so they all share one callback list and
        // one set of state.
        return mBinder;
	}
	
    /**
     * The DEBUG preference is copied into a JVM system property here, and every later logging
     * check in the process reads that property.
     */
    public void onCreate()
    {
    	context=this.getApplicationContext();
    	preferences=new MMMSharedPreferences(context);
    	MediaMapperVMSApp = (MediaMapperVMSApplication) getApplication();
    	
        if(Build.VERSION.RELEASE.startsWith("2.2") || preferences.getString("BlueToothDevice", "").equals("Bluetooth User Address"))
        {
            bLegacy=true;
        }

    	String debug = preferences.getString("DEBUG", "0");
    	System.setProperty("DEBUG",debug);
    	
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

        // Pre-allocated so the Bundle built by LocationUpdate carries a fix array, of all zeros,
        // even before the first GSA sentence arrives.
        NMEAGSASatelliteFixes=new int[GSA_MAX_SATELLITES];
        
        // Every Blue2Can device starts out disconnected.
        for(int i=0;i<maxB2CCount;i++)
        {
        	B2CStatus[i]=false;
        }
        
	    if(System.getProperty("DEBUG","0").equals("1"))
        	Log.w(TAG,"onCreate() " + System.currentTimeMillis());		
    }
	
	/**
	 * A missing extra, or one that cannot be read, is treated as "stop". The command comparisons
	 * are independent ifs, but the command strings differ, so at most one branch runs.
	 */
	public void onStart(Intent intent,int startId)
	{
		super.onStart(intent,startId);
		
		GPSCommand=null;
		
		if(intent!=null)
		{
			try
			{
				// Decoded with the platform's default charset. A null byte array makes the String
				// constructor throw, which is caught here and leads to the "stop" fallback.
				GPSCommand = new String(intent.getByteArrayExtra("com.IxdaZo.VMS.GPSCommand"));
			}
			catch(Exception e)
			{
				GPSCommand=null;
			}
		}
		
		if(GPSCommand==null)
		{
			GPSCommand="stop";
		}
		
	    if(System.getProperty("DEBUG","0").equals("1"))
	    	Log.w(TAG,"onStart() " + System.currentTimeMillis());
	    if(System.getProperty("DEBUG","0").equals("1"))
	    	Log.w(TAG,"onStart() GPSCommand = " + GPSCommand);
	    
	    if(GPSCommand.equals("start"))
	    {
	    	// A second "start" while the loop is running is ignored, so NMEADisplay, the thread
	    	// and the sensors are not created twice.
	    	if(!bRunning)
	    	{
	    		bRunning=true;
	    		startGPS();
	    		
	    		if(System.getProperty("DEBUG","0").equals("1"))
	    			Log.w(TAG,"start running " + System.currentTimeMillis());
	    	}
	    	else
	    	{
	    		if(System.getProperty("DEBUG","0").equals("1"))
	    			Log.w(TAG,"start invalid !!! already runing so just ignoring " + System.currentTimeMillis());
	    	}
	    }
	    
	    if(GPSCommand.equals("stop"))
	    {
	    	// Clearing the flag makes the loop exit within about a second and call stop itself.
	    	// When the service is not running there is no loop, so any wake lock still held is
	    	// released here.
	    	if(bRunning)
	    	{
	    		bRunning=false;
	    		
	    		if(System.getProperty("DEBUG","0").equals("1"))
	    			Log.w(TAG,"stop valid running " + System.currentTimeMillis());
	    	}
	    	else
	    	{
	    		if(System.getProperty("DEBUG","0").equals("1"))
	    			Log.w(TAG,"stop invalid !!! running " + System.currentTimeMillis());

	        	if (wl != null && wl.isHeld())
	        		wl.release();
	    	}
    		stop();
	    }
	    
	    if(GPSCommand.equals("update_logging_filename"))
	    {
	    	// Passes the NMEAPath preference to NMEADisplay; this has no effect before GPS has
	    	// been started.
	    	updateLoggingFileName();
	    	
    		if(System.getProperty("DEBUG","0").equals("1"))
    			Log.w(TAG,"update_logging_filename " + System.currentTimeMillis());
	    }
	    
	    if(GPSCommand.equals("video_logging_filename"))
	    {
	    	// Does the same for the NMEAVideoPath preference.
	    	videoLoggingFileName();
	    	
    		if(System.getProperty("DEBUG","0").equals("1"))
    			Log.w(TAG,"update_logging_filename " + System.currentTimeMillis());
	    }
		
	}

	/**
	 * Order matters here: the notification and foreground state come first, then NMEADisplay
	 * (reused and resumed on a restart), logging and the loop thread. The sensor setup sits
	 * outside the try, so it still runs if an earlier step throws.
	 */
	private void startGPS()
	{
		try
		{
	        context=this.getApplicationContext();
	            
	        startNotification();

        	if(nmeaDisp==null)
        	{
        		nmeaDisp=new NMEADisplay(context,0,this,bLegacy);
        	}
        	else
        	{
        		nmeaDisp.startLocationUpdates();
        	}

            String NMEACommand=preferences.getString("NMEACommand", "stop");
            
            // The path is built from the SD card root, the GPS folder and a timestamped name; the
            // matching GPX path replaces the final ".nmea" with ".gpx".
            String NMEAPath=MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathGPS + File.separator + "gps_" + MediaMapperVMSUtil.getDateTimeString(new Date()) + ".nmea";
            
            // A new log file is started only when the NMEACommand preference holds anything other
            // than "stop".
            if(!NMEACommand.equals("stop"))
            {
            	nmeaDisp.startNMEALogging(NMEAPath,NMEAPath.substring(0,NMEAPath.lastIndexOf(".nmea"))+".gpx");
            }
 
        	new WhileRunning(this).start();
        	
            if(System.getProperty("DEBUG","0").equals("1"))
            {
                Log.w(TAG,"startCAN()");
            }
		}
		catch(Exception e)
		{
            if(System.getProperty("DEBUG","0").equals("1"))
            {
                Log.w(TAG,"startGPS() Exception:" + e.toString());
            }
		}
        
    	// Each delay preference maps "FASTEST", "GAME" or "UI" to the matching SensorManager
    	// constant; any other text, including a missing value, leaves NORMAL in place.
    	String sensorDelay=preferences.getString("sensorDelay", "NORMAL");
    	int iSensorDelay=SensorManager.SENSOR_DELAY_NORMAL;
    	if(sensorDelay.equals("FASTEST"))
    		iSensorDelay=SensorManager.SENSOR_DELAY_FASTEST;
    	if(sensorDelay.equals("GAME"))
    		iSensorDelay=SensorManager.SENSOR_DELAY_GAME;
    	if(sensorDelay.equals("UI"))
    		iSensorDelay=SensorManager.SENSOR_DELAY_UI;

    	String sensorDelayACC=preferences.getString("sensorDelayACC", "NORMAL");
    	int iSensorDelayACC=SensorManager.SENSOR_DELAY_NORMAL;
    	if(sensorDelayACC.equals("FASTEST"))
    		iSensorDelayACC=SensorManager.SENSOR_DELAY_FASTEST;
    	if(sensorDelayACC.equals("GAME"))
    		iSensorDelayACC=SensorManager.SENSOR_DELAY_GAME;
    	if(sensorDelayACC.equals("UI"))
    		iSensorDelayACC=SensorManager.SENSOR_DELAY_UI;
    	
    	String sensorDelayGYR=preferences.getString("sensorDelayGYR", "NORMAL");
    	int iSensorDelayGYR=SensorManager.SENSOR_DELAY_NORMAL;
    	if(sensorDelayGYR.equals("FASTEST"))
    		iSensorDelayGYR=SensorManager.SENSOR_DELAY_FASTEST;
    	if(sensorDelayGYR.equals("GAME"))
    		iSensorDelayGYR=SensorManager.SENSOR_DELAY_GAME;
    	if(sensorDelayGYR.equals("UI"))
    		iSensorDelayGYR=SensorManager.SENSOR_DELAY_UI;
        
    	boolean bMillisecondTimestamp=false;
    	String sensorMillisecond=preferences.getString("SensorMillisecond", "false");
    	if(sensorMillisecond.equals("true"))
    		bMillisecondTimestamp=true;
    	
        long log_delay;
        
        // Text that is not a number falls back to 999 by way of getLongValue.
        String value = preferences.getString("SensorLogDelay", "999");
        log_delay=getLongValue(value, 999);
    	
    	// A new Sensors instance is created on every start, and it receives nmeaDisp and this
    	// service as collaborators. The field is volatile so binder threads see the new instance.
    	sensors = new Sensors(context, true, System.getProperty("DEBUG", "0").equals("1"), this, iSensorDelay, iSensorDelayACC, iSensorDelayGYR, bMillisecondTimestamp, nmeaDisp, log_delay);
        if(sensors!=null)
        {
        	sensors.startSensor();
        }
	}

	/**
	 * Any parse failure, including null input, returns the default, e.g. "250" gives 250 and "abc"
	 * gives 999.
	 */
	private long getLongValue(String value, long defaultValue) 
	{
		long iValue;
		try
		{
			iValue = Long.parseLong(value);
		}
		catch(Exception e)
		{
			iValue=defaultValue;
		}
		
		return iValue;
	}

	/**
	 * Broadcasts the sentence to clients first, then writes it to the NMEA log if NMEADisplay
	 * exists.
	 */
	@Override
    public void log(String nmea)
    {
		gpsNMEASentenceUpdate(nmea);
		if (nmeaDisp != null)
			nmeaDisp.logNmea(nmea);
    }
	
	/**
	 * Both preferences must be set to something other than "stop"; the GPX name is derived from
	 * the NMEA path by replacing its final ".nmea".
	 */
	private void updateLoggingFileName() 
	{
        if(nmeaDisp!=null)
        {
            String NMEACommand=preferences.getString("NMEACommand","stop");
        	String NMEAPath=preferences.getString("NMEAPath", "stop");
            
            if(!NMEACommand.equals("stop") && !NMEAPath.equals("stop"))
            {
            	nmeaDisp.updateLoggingFileName(NMEAPath,NMEAPath.substring(0,NMEAPath.lastIndexOf(".nmea"))+".gpx");
            }
        	
            if(System.getProperty("DEBUG","0").equals("1"))
            {
	            Log.w(TAG,"updateLoggingFileName():" + NMEAPath);
            }		
		}
	}
	
	/**
	 * Same as updateLoggingFileName, but it switches NMEADisplay's output to the NMEAVideoPath
	 * preference.
	 */
	private void videoLoggingFileName() 
	{
        if(nmeaDisp!=null)
        {
            String NMEACommand=preferences.getString("NMEACommand","stop");
        	String NMEAVideoPath=preferences.getString("NMEAVideoPath", "stop");
            
            if(!NMEACommand.equals("stop") && !NMEAVideoPath.equals("stop"))
            {
            	nmeaDisp.updateLoggingFileName(NMEAVideoPath,NMEAVideoPath.substring(0,NMEAVideoPath.lastIndexOf(".nmea"))+".gpx");
            }
        	
            if(System.getProperty("DEBUG","0").equals("1"))
            {
	            Log.w(TAG,"videoLoggingFileName():" + NMEAVideoPath);
            }		
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Location updates and logging are stopped before the wait, so they have time to finish
		// before the process is killed.
		if(nmeaDisp!=null)
		{
			nmeaDisp.stopLocationUpdates();
			nmeaDisp.stopNMEALogging();
		}
	    if(System.getProperty("DEBUG","0").equals("1"))
	    	Log.w(TAG,"onDestroy() " + System.currentTimeMillis());

		try 
		{
			Thread.sleep(3210);
		}
		catch(Exception ex) {}
		
        // Kills the whole process, so every field, the callback list and any threads are gone; the
        // next start runs onCreate again in a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
    /**
     * Posts an ongoing notification that cannot be swiped away and opens GPSServiceActivity when
     * tapped, then moves the service to the foreground under the same id.
     */
    private void startNotification()
    {
    	contentIntent = PendingIntent.getActivity(this, 0,new Intent(this,GPSServiceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        	.setSmallIcon(R.drawable.gpstracklog)
            .setContentTitle("VMS Mobile - GPS")
            .setContentText("VMS Mobile - Stop GPS")
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setOngoing(true);
        
        builder.setContentIntent(contentIntent);

        notification = builder.build();
    	mNM.notify(notifyUniqueNumber,notification);
    	startForeground(notifyUniqueNumber, notification);
    }

    /**
     * Cancels the notification, stops the sensors, leaves the foreground and ends the service. Any
     * exception is only logged, and only when DEBUG is on.
     */
    private void stop()
    {
    	try
    	{
    		if(mNM!=null)
        		mNM.cancel(notifyUniqueNumber);
    		
	    	if(sensors!=null)
	        	sensors.stopSensor();
        
	    	// Android ignores the cancel above while the service is in the foreground, so the
	    	// notification is removed here.
	    	stopForeground(true);
	    	stopSelf();
        
	    	if(System.getProperty("DEBUG","0").equals("1"))
	        	Log.w(TAG,"stop()");
    	}
    	catch(Exception e)
    	{
	    	if(System.getProperty("DEBUG","0").equals("1"))
	        	Log.w(TAG,"exception stop()" + System.currentTimeMillis() + " " + e.toString());
    	}
    }

	public void postGPSMessage(String message)
	{
        GPSMessage=message;
	    // Valid only after startNotification has built the notification, since notification is
	    // null before that. The updated notification is posted again under the same id. The flag
	    // makes the loop restart its count.
	    notification.setLatestEventInfo(this, "VMS Mobile - GPS " + GPSMessage, "VMS Mobile - GPS",contentIntent);
	    mNM.notify(notifyUniqueNumber,notification);
		bNotificationPending=true;
	}

	/**
	 * Expects "hhmmss" followed by any fraction; for example "123519.00" becomes "12:35:19.00".
	 * Input of five characters or fewer, or null, clears the stored time.
	 */
	@Override
	public void NMEATimeStamp(String utcTime)
	{
		if(utcTime!=null)
		{
			if(utcTime.length()>5)
			{
				nmeaUTCTime=utcTime.substring(0,2) + ":" + utcTime.substring(2,4) + ":" + utcTime.substring(4);
			}
			else
			{
				nmeaUTCTime=null;
			}
		}
		else
		{
			nmeaUTCTime=null;
		}
    }

	@Override
	public void NMEADateStamp(String utcDate)
	{
		if(utcDate!=null)
		{
			if(utcDate.length()>5)
			{
				// Reorders "ddmmyy" into "mm/dd/20yy", so the year is always placed in the 2000s.
				nmeaUTCDate=utcDate.substring(2,4) + "/" + utcDate.substring(0,2) + "/20" + utcDate.substring(4);
			}
			else
			{
				nmeaUTCDate=null;
			}
		}
		else
		{
			nmeaUTCDate=null;
		}
    }

	@Override
	public void NMEALatitude(String latitude)
	{
		// Null becomes "" rather than null. LocationUpdate then still adds the key, with an empty
		// value.
		if(latitude!=null)
		{
			nmeaLatitude=latitude;
		}
		else
		{
			nmeaLatitude="";
		}
	}

	@Override
	public void NMEALongitude(String longitude)
	{
		if(longitude!=null)
		{
			nmeaLongitude=longitude;
		}
		else
		{
			nmeaLongitude="";
		}
	}

	@Override
	public void NMEAAltitude(String altitude)
	{
		if(altitude!=null)
		{
			nmeaAltitude=altitude;
		}
		else
		{
			nmeaAltitude="";
		}
	}

	@Override
	public void NMEAFixType(String type)
	{
		// A null or whitespace-only type resets the value to "No".
		if(type!=null && !type.trim().equals(""))
		{
			nmeaFixType=type;
		}
		else
		{
			nmeaFixType="No";
		}
	}

	@Override
	public void NMEANumberOfSatellitesViewed(String satellites)
	{
		if(satellites!=null)
		{
			nmeaSatellitesInView=satellites;
		}
		else
		{
			nmeaSatellitesInView="";
		}
	}

	@Override
	public void NMEANumberOfSatellitesTracked(String satellites)
	{
		if(satellites!=null)
		{
			nmeaSatellitesTracked=satellites;
		}
		else
		{
			nmeaSatellitesTracked="";
		}
	}

	/**
	 * Entries with PRN 0 are empty slots and are skipped, so twelve slots with seven nonzero PRNs
	 * yield a seven-element copy. When every slot is empty, the previous copy is kept.
	 */
	@Override
    public void NMEAGSVSatelliteData(NMEAGSVSatellites[] gsvSatData)
    {
		if(gsvSatData!=null)
		{
			int satCount=0;
			for(int i=0;i<gsvSatData.length;i++)
			{
				if(gsvSatData[i].PRN!=0)
				{
					satCount++;
				}
			}

			if(satCount>0)
			{
				int index=0;
				synchronized(syncObject)
				{
		    		gsvSatDataCopy=null;
					gsvSatDataCopy=new NMEAGSVSatellites[satCount];
					for(int i=0;i<gsvSatData.length;i++)
					{
						if(gsvSatData[i].PRN!=0)
						{
							gsvSatDataCopy[index]=new NMEAGSVSatellites();
							gsvSatDataCopy[index].Azimuth=gsvSatData[i].Azimuth;
							gsvSatDataCopy[index].Elevation=gsvSatData[i].Elevation;
							gsvSatDataCopy[index].PRN=gsvSatData[i].PRN;
							gsvSatDataCopy[index].SNR=gsvSatData[i].SNR;
							index++;
						}
					}
				}
			}
		}
    }

	@Override
	public void NMEAGSASatelliteFixes(int[] satellitePRNFixes)
	{
		// Only arrays of exactly 256 entries are accepted; any other length leaves the last fixes
		// in place. The values are copied, so later changes to the caller's array do not show.
		if(satellitePRNFixes!=null && satellitePRNFixes.length==GSA_MAX_SATELLITES)
		{
			synchronized(syncObject) 
			{ 
	    		NMEAGSASatelliteFixes=new int[GSA_MAX_SATELLITES];
	    		for(int i=0;i<GSA_MAX_SATELLITES;i++)
	    		{
	    			NMEAGSASatelliteFixes[i]=satellitePRNFixes[i];
	    		}
			}
		}
	}

	@Override
	public void NMEADOP(String dop)
	{
		// Unparsable text gives 0, which LocationUpdate reads as "no value" and leaves out of the
		// Bundle.
		NMEAdop=getFloatValue(dop);
	}

	@Override
	public void NMEAHDOP(String hdop)
	{
		NMEAhdop=getFloatValue(hdop);
	}

	@Override
	public void NMEAVDOP(String vdop)
	{
		NMEAvdop=getFloatValue(vdop);
	}

	@Override
	public void NMEABearing(String bearing)
	{
		NMEABearing=getFloatValue(bearing);
	}

	@Override
	public void NMEASpeed(String speed)
	{
		NMEASpeed=getFloatValue(speed);
	}

	@Override
	public void NMEAQuality(String quality)
	{
		// Stored as received, even if null; LocationUpdate leaves the key out while it is null.
		NMEAQuality=quality;
	}

	/**
	 * Returns 0 when the text cannot be parsed as a float.
	 */
	private float getFloatValue(String number)
	{
		float value=0;
		try
		{
			value=Float.parseFloat(number);
		}
		catch(NumberFormatException e)
		{
		}
		return value;
	}

	@Override
    public void LocationUpdate(Location update)
    {
		// The string fields go into the Bundle whenever they are non-null, which after the setters
		// above means nearly always. The float fields are added only when nonzero, so a true
		// reading of 0, such as standing still, looks the same as no data.
		Bundle extras=new Bundle();
		boolean bHasExtras=false;
		synchronized(syncObject)
		{
			if(NMEAGSASatelliteFixes!=null && NMEAGSASatelliteFixes.length>0)
			{
				bHasExtras=true;
				extras.putIntArray("NMEAGSASatelliteFixes", NMEAGSASatelliteFixes);
			}
			if(gsvSatDataCopy!=null && gsvSatDataCopy.length>0)
			{
				bHasExtras=true;
				// Flattens the satellite objects into four parallel arrays, where index i in each
				// one describes the same satellite.
				int[] Azimuth=new int[gsvSatDataCopy.length];
				int[] Elevation=new int[gsvSatDataCopy.length];
				int[] PRN=new int[gsvSatDataCopy.length];
				int[] SNR=new int[gsvSatDataCopy.length];
				for(int i=0;i<gsvSatDataCopy.length;i++)
				{
					Azimuth[i]=gsvSatDataCopy[i].Azimuth;
					Elevation[i]=gsvSatDataCopy[i].Elevation;
					PRN[i]=gsvSatDataCopy[i].PRN;
					SNR[i]=gsvSatDataCopy[i].SNR;
				}
				extras.putIntArray("Azimuth", Azimuth);
				extras.putIntArray("Elevation", Elevation);
				extras.putIntArray("PRN", PRN);
				extras.putIntArray("SNR", SNR);
			}
			if(nmeaUTCTime!=null)
			{
				bHasExtras=true;
				extras.putString("nmeaUTCTime", nmeaUTCTime);
			}
			if(nmeaUTCDate!=null)
			{
				bHasExtras=true;
				extras.putString("nmeaUTCDate", nmeaUTCDate);
			}
			if(nmeaLatitude!=null)
			{
				bHasExtras=true;
				extras.putString("nmeaLatitude", nmeaLatitude);
			}
			if(nmeaLongitude!=null)
			{
				bHasExtras=true;
				extras.putString("nmeaLongitude", nmeaLongitude);
			}
			if(nmeaAltitude!=null)
			{
				bHasExtras=true;
				extras.putString("nmeaAltitude", nmeaAltitude);
			}
			if(nmeaFixType!=null)
			{
				bHasExtras=true;
				extras.putString("nmeaFixType", nmeaFixType);
			}
			if(nmeaSatellitesInView!=null)
			{
				bHasExtras=true;
				extras.putString("nmeaSatellitesInView", nmeaSatellitesInView);
			}
			if(nmeaSatellitesTracked!=null)
			{
				bHasExtras=true;
				extras.putString("nmeaSatellitesTracked", nmeaSatellitesTracked);
			}
			if(NMEAdop!=0.0)
			{
				bHasExtras=true;
				extras.putFloat("NMEAdop", NMEAdop);
			}
			if(NMEAhdop!=0.0)
			{
				bHasExtras=true;
				extras.putFloat("NMEAhdop", NMEAhdop);
			}
			if(NMEAvdop!=0.0)
			{
				bHasExtras=true;
				extras.putFloat("NMEAvdop", NMEAvdop);
			}
			if(NMEASpeed!=0.0)
			{
				bHasExtras=true;
				extras.putFloat("NMEASpeed", NMEASpeed);
			}
			if(NMEABearing!=0.0)
			{
				bHasExtras=true;
				extras.putFloat("NMEABearing", NMEABearing);
			}
			if(NMEAQuality!=null)
			{
				bHasExtras=true;
				extras.putString("NMEAQuality", NMEAQuality);
			}
		}
		
		if(bHasExtras)
		{
			// Replaces any extras the update already carried.
			update.setExtras(extras);
		}
		
		// The broadcast runs after syncObject has been released, so satellite updates are not held
		// up while clients are notified.
		gpsLocationUpdate(update);
    }

	@Override
    public void NMEASentence(String NMEASentence)
    {
		gpsNMEASentenceUpdate(NMEASentence);
    }

	@Override
    public void NMEABluetoothGPSConnected(String DeviceName)
    {
		// The flag is set before the broadcast, so a client that checks the status inside its
		// callback already sees true.
		bBlueToothGPSConnected=true;
    	BluetoothGPSConnected(DeviceName);
    }

	@Override
    public void NMEABluetoothGPSDisconnected()
    {
		bBlueToothGPSConnected=false;
    	BluetoothGPSDisconnected();
    }

	/**
	 * Guards the satellite arrays and the building of the Bundle. It is separate from the
	 * broadcast lock, so parsing never waits on clients.
	 */
	Object syncObject=new Object();

	/**
	 * Null until startGPS creates it; the binder methods and NMEAClockSync check for that before
	 * using it.
	 */
	volatile Sensors sensors=null;
	@Override
	public void NMEAClockSync(long time) 
	{
		  if(System.getProperty("DEBUG","0").equals("1"))
		  {
              Log.w(this.getClass().getName(),"NMEAClockSync() received " + time);
		  }
		
		// A sync that arrives before the sensors exist is dropped, and only logged when DEBUG is
		// on.
		if(sensors!=null)
		{
			sensors.clockSync(time);
		}
		else
		{
			if(System.getProperty("DEBUG","0").equals("1"))
            Log.w(this.getClass().getName(),"NMEAClockSync() sensors == null !!! " + time);
		}
	}
}
