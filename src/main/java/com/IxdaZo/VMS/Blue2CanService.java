/*
 * Runs an Android service that connects to Bluetooth devices found in saved preferences and by
 * discovery, relays NMEA sentences from a bound GPS service to them, and serves an AIDL binder to
 * client apps. Commands arrive as a byte-array "B2CCommand" extra in onStart. "start" seeds
 * BTAddressQueue and launches the address scanner, the B2CAddressProcessor thread and the
 * WhileRunning thread. The processor takes queued addresses, filters them against preferences and
 * posts StartB2C on mHandler, which adds an NMEABlue2Can to the shared mNMEABlue2Can set.
 * Discovery results are saved and fed back into the same queue, and the volatile bEmitting flag
 * ends every loop, after which WhileRunning calls stop(). A separate VMS333MessageRepeater thread
 * lives for the whole service and resends one client-chosen message to VMS connections.
 */
package com.IxdaZo.VMS;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

public class Blue2CanService extends Service implements Blue2CanCallBack, B2CAddressListener
{
	static final String TAG = "Blue2CanService";
	/**
	 * Last command seen. It is read from preferences in onCreate and replaced by each intent's
	 * extra; onStart acts only on "snap", "start", "stop" and "restart".
	 */
	String B2CCommand;
	String VMS333Command;
	
	Context context;
	private NotificationManager mNM;	
    /**
     * Built by startNotification and reused by startForeground and postBlue2CanMessage, so it
     * stays null until the first start.
     */
    Notification notification = null;
    PendingIntent contentIntent = null;
    /**
     * Id of the ongoing notification. The same id is passed to startForeground, so the ongoing
     * notification becomes the foreground one.
     */
    int notifyUniqueNumber = 12;
    int notifyLEDNumber = 13579;
    MMMSharedPreferences preferences = null; 
	
	/**
	 * While true, the processor, WhileRunning and StartB2C keep working. Clearing it makes those
	 * loops exit within one pass.
	 */
	volatile boolean bEmitting = false;
	/**
	 * True only inside a restart. It keeps stop() from cancelling the notification, leaving the
	 * foreground or stopping the service, and keeps WhileRunning from calling stop().
	 */
	volatile boolean bRestarting = false;
	
	PowerManager pm;
	/**
	 * Acquired by WhileRunning at the start of its loop and released when the loop ends or when a
	 * "stop" arrives while not emitting.
	 */
	PowerManager.WakeLock wl;
	/**
	 * Shown after the fixed title text of the ongoing notification.
	 */
	String Blue2CanMessage = "Connecting...";	
	/**
	 * Set by postBlue2CanMessage. It makes WhileRunning start a discovery on its next one-second
	 * tick instead of waiting out the 30-tick interval.
	 */
	volatile boolean bNotificationPending = false;
	volatile boolean bLegacy = false;	
	/**
	 * Created on the thread that builds the service, so delayed StartB2C runnables, LED cancels
	 * and discovery extraction run on that thread.
	 */
	final Handler mHandler = new Handler();	
	
	B2CAddressScanner B2C_AS = null;
	B2CAddressProcessor B2C_AP = null;	
	/**
	 * Filled by startNMEABlue2Can and onB2CAddressListUpdate, drained by B2CAddressProcessor. A
	 * fresh queue is made on each start and set to null by stop().
	 */
	private BlockingQueue<String> BTAddressQueue = null;
	// Copy-on-write, because the GPS callbacks and the repeater thread iterate it while devices
	// are added and removed.
	private Set<NMEABlue2Can> mNMEABlue2Can = null;
	/**
	 * Incremented for every device start. Taken modulo GPSService.maxB2CCount, it gives indexes
	 * that cycle from 0 up to that count minus one and then wrap.
	 */
	int BTAddressIndex = 0;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Until binding finishes it is
	 * null, so every caller checks it first.
	 */
	IGPSService mGPSServiceService = null;
	/**
	 * Scratch flag of gpsNMEASentenceUpdate: reset for each sentence and set when that sentence
	 * should be relayed.
	 */
	volatile boolean bSendSentence = false;
	
	/**
	 * Switch flags below are read from preferences in onCreate and read again on every onStart, so
	 * a preference change takes effect with the next command.
	 */
	volatile boolean bVMS333 = false;
	/**
	 * Also switched at run time by the "$UseAndroidGPS_ON\r\n" and "$UseAndroidGPS_OFF\r\n"
	 * messages in sendVMS333Message.
	 */
	volatile boolean bVMS333UseMMMGPS = false;
	volatile boolean bVMS333UseBluetoothGPS = false;	
	volatile boolean bVMS333UseLRF = false;	
	volatile boolean bLRF2Blue2CanEXIF = false;	
	/**
	 * Chooses which sentence family gpsNMEASentenceUpdate relays: ordinary GPS sentences when
	 * false, "$PRHS,AGL" sentences when true.
	 */
	volatile boolean bSwitchHAGLData = false;
	volatile boolean bEXIFImageDirection = false;
	
	/**
	 * Stamped in onStart when the laser switch is on. The count goes up in postBlue2CanConnected
	 * each time the connected address equals "LRF" plus BTLRFAddress.
	 */
	volatile long LRFConnectionTimer = 0L;
	volatile int LRFConnectionCount = 0;
	/**
	 * Address without its "LRF" prefix, recorded by the StartB2C constructor.
	 */
	String BTLRFAddress = null;
	/**
	 * 5 * 60 * 1000 = 300000 milliseconds.
	 */
	static final long LRF_CONNECTION_TIMEOUT = 5L * 60 * 1000;	// 5 minutes
	
	MediaMapperVMSApplication MediaMapperVMSApp = null;
	
	/**
	 * Picks notification ids for the short LED notifications posted by showVMS333NotificationLED.
	 */
	Random randLED = null;
	/**
	 * Guarded by the service monitor through the synchronized getter and setter.
	 */
	String gpsString = null;
	
	/**
	 * Fans the GPS service's Bluetooth-connected event out to every registered client. It is
	 * called from the GPS callback stub.
	 */
	public void notifyGPSNMEABluetoothConnected(String DeviceName)
	{
		if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"notifyGPSNMEABluetoothConnected() " + DeviceName + " **************");
		// beginBroadcast takes a snapshot of the registered clients; it must be matched by the
		// finishBroadcast call after the loop.
		final int N = mVMSCallbacks.beginBroadcast();
        for (int i=0; i<N; i++)
        {
            try
            {
                mVMSCallbacks.getBroadcastItem(i).gpsNMEABluetoothConnected(DeviceName);
            }
            catch (RemoteException e)
            {
              // The RemoteCallbackList will take care of removing
              // the dead object for us.
            }
        }
        
        mVMSCallbacks.finishBroadcast();
	}
	
	public void notifyGPSNMEABluetoothDisconnected()
	{
		if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"notifyGPSNMEABluetoothDisconnected() **************");
		final int N = mVMSCallbacks.beginBroadcast();
        for (int i=0; i<N; i++)
        {
            try {
                mVMSCallbacks.getBroadcastItem(i).gpsNMEABluetoothDisconnected();
            } catch (RemoteException e) {
              // The RemoteCallbackList will take care of removing
              // the dead object for us.
            }
        }
        
        mVMSCallbacks.finishBroadcast();	
	}
	
	/**
	 * Returns 0.0 when the GPS service is not bound or the remote call fails, so the repeater then
	 * uses its slow interval.
	 */
	public double getCurrentSpeedKPH()
	{
		double currentSpeedKPH = 0.0D;
		try
		{
			if(mGPSServiceService != null) currentSpeedKPH = mGPSServiceService.getCurrentSpeedKPH();
		}
		catch (RemoteException e) {}
		
		return currentSpeedKPH;
	}
	
	@Override
	public void onCreate()
	{
		// The application context is used for binding, for the scanner's receivers and for each
		// NMEABlue2Can.
		context = getApplicationContext();
		MediaMapperVMSApp = (MediaMapperVMSApplication)getApplication();
		
    	preferences = new MMMSharedPreferences(context);    	    	
    	if(Build.VERSION.RELEASE.startsWith("2.2") || (preferences.getString("BlueToothDevice","").equals("Bluetooth User Address")))
    	{
    		bLegacy = true;
    	}
    	bLegacy = true;
     	
    	// Copies the DEBUG preference into a system property. Every log line in this class checks
    	// that property for "1", so this switches logging for the whole process.
    	String debug = preferences.getString("DEBUG", "0");
    	System.setProperty("DEBUG",debug);    	
    	// Defaults to "stop" when nothing is stored.
    	B2CCommand = preferences.getString("B2CCommand", "stop");
    	VMS333Command = preferences.getString("VMS333Command", "stop");
    	// Switches are stored as strings and compared with literal tokens; any value other than
    	// the "on" token counts as off.
    	if(preferences.getString("SwitchHAGLData", "false").equals("true"))
    	{
    		bSwitchHAGLData = true;
    	}
    	else
    	{
    		bSwitchHAGLData = false;
    	}    	
    	// This switch stores a command token, and only "$UseAndroidGPS_ON" turns it on.
    	if(preferences.getString("SwitchUseAndroidGPS","$UseAndroidGPS_OFF").equals("$UseAndroidGPS_ON"))
    	{
    		bVMS333UseMMMGPS = true;
    	}
    	else
    	{
    		bVMS333UseMMMGPS = false;
    	}
    	if(preferences.getString("SwitchUseBluetoothGPS","$UseBluetoothGPS_OFF").equals("$UseBluetoothGPS_ON"))
    	{
    		bVMS333UseBluetoothGPS = true;
    	}
    	else
    	{
    		bVMS333UseBluetoothGPS = false;
    	}     	 
    	if(preferences.getString("SwitchLRFTarget2Blue2CanEXIF","OFF").equals("ON"))
    	{
    		bLRF2Blue2CanEXIF = true;
    	}
    	else
    	{
    		bLRF2Blue2CanEXIF = false;
    	}    	 
    	if(preferences.getString("SwitchEXIFImageDirection","false").equals("true"))
    	{
    		bEXIFImageDirection = true;
    	}
    	else
    	{
    		bEXIFImageDirection = false;
    	}    	     	    	
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onCreate() B2CCommand = " + B2CCommand + " bLegacy = " + bLegacy);
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onCreate() VMS333Command = " + VMS333Command + " bLegacy = " + bLegacy);
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onCreate() bEXIFImageDirection = " + bEXIFImageDirection);
    	// Used for the ongoing notification and for the LED notifications.
    	mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    	pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	
    	// Seeded with the clock so LED notification ids differ between service instances.
    	randLED = new Random();
    	randLED.setSeed(System.currentTimeMillis());
    	
    	// The repeater thread starts once per service creation, whether or not devices are
    	// emitting. It only sends after activateRepeatingVMS333Message sets a message and starts
    	// it.
    	try
    	{
    		if(vms333MR != null) vms333MR.cancel();
    		vms333MR = new VMS333MessageRepeater();            	
            vms333MR.start();    		
    	}
    	catch(Exception e)
    	{
    		if(System.getProperty("DEBUG","0").equals("1"))	Log.w(TAG,"onCreate() Exception starting VMS333MessageRepeater() " + e.getMessage());
    		e.printStackTrace();
    	}
    	    	
    	
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","onCreate() " + System.currentTimeMillis());
    	// Binding is asynchronous, so mGPSServiceService stays null until onServiceConnected runs.
    	context.bindService(new Intent(context, GPSService.class), mGPSServiceConnection, Context.BIND_AUTO_CREATE);		
	}
	
	@Override
	public void onStart(Intent intent, int startId)    
	{		
		super.onStart(intent, startId);
		
		// A null intent, as when the system restarts the service, leaves B2CCommand at its
		// previous value, which may be the one read from preferences in onCreate.
		if(intent != null)
    	{
    		try
    		{
    			// A missing extra makes new String(null) throw. The command then becomes null and
    			// the request is ignored in the else branch at the end.
    			B2CCommand = new String(intent.getByteArrayExtra("B2CCommand"));
    		}
    		catch(Exception e)
    		{
    			B2CCommand = null;
    		}
    	}	
    	
    	// Switches are read again on each command so preference edits apply without recreating the
    	// service.
    	if(preferences.getString("SwitchHAGLData", "false").equals("true"))
    	{
    		bSwitchHAGLData = true;
    	}
    	else
    	{
    		bSwitchHAGLData = false;
    	} 
    	
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onStart() bSwitchHAGLData = " + bSwitchHAGLData);
    	
    	if(preferences.getString("SwitchUseAndroidGPS","$UseAndroidGPS_OFF").equals("$UseAndroidGPS_ON"))
    	{
    		bVMS333UseMMMGPS = true;
    	}
    	else
    	{
    		bVMS333UseMMMGPS = false;
    	}  
    	
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onStart() bVMS333UseMMMGPS = " + bVMS333UseMMMGPS);
    	
    	if(preferences.getString("SwitchUseBluetoothGPS","$UseBluetoothGPS_OFF").equals("$UseBluetoothGPS_ON"))
    	{
    		bVMS333UseBluetoothGPS = true;
    	}
    	else
    	{
    		bVMS333UseBluetoothGPS = false;
    	}  
    	
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onStart() bVMS333UseBluetoothGPS = " + bVMS333UseBluetoothGPS);
    	
    	if(preferences.getString("SwitchLRFTarget2Blue2CanEXIF","OFF").equals("ON"))
    	{
    		bLRF2Blue2CanEXIF = true;
    	}
    	else
    	{
    		bLRF2Blue2CanEXIF = false;
    	}  
    	
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onStart() bLRF2Blue2CanEXIF = " + bLRF2Blue2CanEXIF);
    	
    	if(preferences.getString("SwitchEXIFImageDirection","false").equals("true"))
    	{
    		bEXIFImageDirection = true;
    	}
    	else
    	{
    		bEXIFImageDirection = false;
    	}  
    	
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onStart() bEXIFImageDirection = " + bEXIFImageDirection);
    	
    	// Enabling the laser switch also restarts the LRF connection timer from now.
    	if(preferences.getString("SwitchLaserData","$PRHS,CMD,L,0").equals("$PRHS,CMD,L,1"))
    	{
    		bVMS333UseLRF  = true;
    		LRFConnectionTimer = System.currentTimeMillis();
    	}
    	else
    	{
    		bVMS333UseLRF  = false;
    	}   
    	
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onStart() bVMS333UseLRF = " + bVMS333UseLRF);
    	
    	if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","onStart() " + System.currentTimeMillis());
    	
		// Each command is an independent if, but equals lets only one of them match.
		if (B2CCommand != null)
		{
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","onStart() B2CCommand = " + B2CCommand);
			// "snap" works only while emitting with a live set. It sends the compass extra, if
			// present, with CRLF to every connection, then "$Z\r\n" to every connection, in that
			// order.
			if(B2CCommand.equals("snap"))
			{
				if(bEmitting && (mNMEABlue2Can != null))
    			{		
    				if(intent != null)
    				{	
    					byte[] extras = intent.getByteArrayExtra("com.IxdaZo.VMS.Compass");
    					if(extras != null)
    					{
    						String compass = new String(extras);
    						if(compass != null)
    						{
    							if((mNMEABlue2Can != null) && (!mNMEABlue2Can.isEmpty()))
        						{
        							for(NMEABlue2Can b2c : mNMEABlue2Can)
        							{
        								b2c.sendNMEAsentence(compass + "\r\n");
        							}
        						}
    							
    							if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","snap compass = " + compass + " " + System.currentTimeMillis());
    						}    					
    					}
    					else
    					{
    						if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","EXTRAS = NULL !!!!!!!!!!!!!!!!!!!!!!!!");
    					}
    				}
    				
    				if((mNMEABlue2Can != null) && (!mNMEABlue2Can.isEmpty()))
    				{
    					for(NMEABlue2Can b2c : mNMEABlue2Can)
    					{
    						b2c.sendNMEAsentence("$Z\r\n");
    					}
    				}
    			}
			}
			
			// Ignoring a second "start" while emitting keeps a second set of threads and devices
			// from being created.
			if(B2CCommand.equals("start"))
			{
				if (!bEmitting)
				{
					bEmitting = true;
					bRestarting = false;
					startNMEABlue2Can();
					if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","start logging " + System.currentTimeMillis());
				}
				else
				{
					if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","start invalid !!! already runing so just ignoring " + System.currentTimeMillis());
				}
			}
			
			// When not emitting there is no WhileRunning loop left to release the wake lock, so it
			// is released here. stop() runs in both branches.
			if(B2CCommand.equals("stop"))
			{
				if (bEmitting)
				{
					bEmitting = false;
					bRestarting = false;
					if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","stop valid logging " + System.currentTimeMillis());
				}
				else
				{
					if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","stop invalid !!! logging " + System.currentTimeMillis());
					
					if((wl != null) && (wl.isHeld()))
			    	{
			    		wl.release();
			    	}	
				}
				
				stop();
			}
			
			// bRestarting is set before stop() so the notification, foreground state and service
			// survive the teardown.
			if(B2CCommand.equals("restart"))
			{
				if (bEmitting)
				{
					bRestarting = true;
					bEmitting = false;
					if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","restarting !!! " + System.currentTimeMillis());
					stop();					
					// This blocks the thread that delivered the command for 2345 ms, more than two
					// of WhileRunning's one-second ticks. The old loop can then see bEmitting
					// false and exit while bRestarting is still true, so it does not call stop().
					try { Thread.sleep(2345); } catch(Exception e) {};
					bEmitting = true;
					// bRestarting is still true here, so startNMEABlue2Can skips startNotification
					// and startForeground and keeps the existing notification.
					startNMEABlue2Can();
					bRestarting = false;
				}
				else
				{
					if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","restarting invalid !!! " + System.currentTimeMillis());
				}
			}			
		}
		else
		{
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService", "onStart() B2CCommand IS NULL !!! - ignoring request...");
		}		
	}
	
	/**
	 * Builds one emitting session. The notification must exist before startForeground at the end.
	 * Fresh collections are made before the scanner and processor use them, and init registers the
	 * receivers before WhileRunning starts the first discovery. Any exception is only logged.
	 */
	private void startNMEABlue2Can()
	{
		try
    	{
			if(!bRestarting) startNotification();
			BTAddressQueue = new LinkedBlockingQueue<String>();
			mNMEABlue2Can = new CopyOnWriteArraySet<NMEABlue2Can>();
			// Saved addresses are queued first, so known devices start before any discovery
			// finishes.
			String[] deviceAddresses = getB2CAddresses();
			if(deviceAddresses != null)
			{
				for(int i=0;i<deviceAddresses.length;i++)
				{
					try
					{						
						BTAddressQueue.put(deviceAddresses[i]);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}	
			
			B2C_AS = new B2CAddressScanner(this,context);
			B2C_AP = new B2CAddressProcessor(this,context);
			
			B2C_AS.init();
			B2C_AP.start();			
					
			WhileRunning wr = new WhileRunning(this);
	    	wr.start();
			
	    	if(!bRestarting) startForeground(notifyUniqueNumber, notification);
	    	
	    	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "startNMEABlue2Can()");
    	}
		catch(Exception e)
		{		
			if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "startNMEABlue2Can() Exception: " + e.toString());
		}
	}
	
	/**
	 * Counts the non-null keys "Blue2CanAddress_1" through "Blue2CanAddress_<count>", then reads
	 * that many keys from 1 upward. For example, count "2" with both keys present gives a
	 * two-element array. Returns null when there are none or the count cannot be parsed.
	 */
	private String[] getB2CAddresses()
	{
		int deviceCount = 0;
		String Blue2CanAddress = null;
		String[] BlueToothDeviceArray = null;
		int addressCount = 0;
		try
		{
			// A non-numeric count is caught and leaves addressCount at 0, so the method returns
			// null.
			addressCount = Integer.parseInt(preferences.getString("Blue2CanAddressCount", "0"));
		}
		catch(Exception e) {}
		
		// stored addresses are numbered 1..addressCount
		for(int i=1;i <= addressCount;i++)
		{
			Blue2CanAddress = preferences.getString("Blue2CanAddress_" + i,null);
			if(Blue2CanAddress != null)
			{
				deviceCount++;
			}
		}
		
		if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "getB2CAddresses() Count: " + deviceCount);
		
		if(deviceCount > 0) 
		{			
			BlueToothDeviceArray = new String[deviceCount];
			
			for(int i=0;i < deviceCount;i++)
			{
				BlueToothDeviceArray[i] = preferences.getString("Blue2CanAddress_" + (i+1),null);
				if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "getB2CAddresses() [" + i + "] " + BlueToothDeviceArray[i]);
			}
		}
		
		return BlueToothDeviceArray;
	}
	
	/**
	 * Listener callback from the scanner, run on mHandler. Address i is stored at key
	 * "Blue2CanAddress_<i+1>", so a list of two writes keys _1 and _2 and a count of "2". Each
	 * address is also added to its comma list and queued; the processor skips any address already
	 * running.
	 */
	public void onB2CAddressListUpdate(String[] B2CAddressList)
	{	
		if(B2CAddressList != null)
		{
			for(int i=0;i < B2CAddressList.length;i++)
			{
				try
				{
					putPref("Blue2CanAddress_" + (i+1),B2CAddressList[i]);
					saveB2CAddress2List(B2CAddressList[i]);
					saveVMSAddress2List(B2CAddressList[i]);
					
					// The queue is null after stop(), so addresses found then are saved but not
					// queued.
					if(BTAddressQueue != null) BTAddressQueue.put(B2CAddressList[i]);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}	
				
				if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "onB2CAddressListUpdate() [" + i + "] " + B2CAddressList[i]);
				
			}
			
			putPref("Blue2CanAddressCount","" + B2CAddressList.length);
		}
	}
	
	/**
	 * Keeps a comma-joined history of plain addresses, skipping those with a "VMS" or "LRF"
	 * prefix. The substring test in indexOf keeps an address from being appended twice.
	 */
	private void saveB2CAddress2List(String b2cAddress)
	{
		String Blue2CanAddressList = null;
		if((b2cAddress != null) && (!b2cAddress.startsWith("VMS")) && (!b2cAddress.startsWith("LRF")))
		{
			Blue2CanAddressList = preferences.getString("Blue2CanAddressList",null);
			if(Blue2CanAddressList == null)
			{
				putPref("Blue2CanAddressList", b2cAddress);
			}
			else if(Blue2CanAddressList.indexOf(b2cAddress) == -1)
			{
				putPref("Blue2CanAddressList", Blue2CanAddressList + "," + b2cAddress);
			}
		}
	}
	
	/**
	 * Same history for "VMS"-prefixed entries, kept with their prefix in a separate key.
	 */
	private void saveVMSAddress2List(String b2cAddress)
	{
		String VMSAddressList = null;
		if((b2cAddress != null) && (b2cAddress.startsWith("VMS")))
		{
			VMSAddressList = preferences.getString("VMSAddressList",null);
			if(VMSAddressList == null)
			{
				putPref("VMSAddressList", b2cAddress);
			}
			else if(VMSAddressList.indexOf(b2cAddress) == -1)
			{
				putPref("VMSAddressList", VMSAddressList + "," + b2cAddress);
			}
		}
	}
	
	/**
	 * Tears down one connection: stops its updates, tells clients, resets the scanner's discovery
	 * limit for non-LRF devices, tells the GPS service for non-LRF devices and removes the
	 * connection from the set. Once removed, the processor will start that address again when it
	 * is queued again.
	 */
	public void postBlue2CanDisconnected(String BTAddress,int btIndex)
	{
		// Disconnects are ignored while not emitting, and only the first device whose address
		// and index match is handled.
		if((mNMEABlue2Can != null) && (!mNMEABlue2Can.isEmpty()) && (bEmitting))
		{
			for(NMEABlue2Can b2c : mNMEABlue2Can)
			{
				// BTAddress must be non-null, since equals is called on it.
				if(BTAddress.equals(b2c.getBTAddress()) && (btIndex == b2c.getIndex()))
				{
					try
					{
						b2c.stopLocationUpdates();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					broadcastBluetoothDeviceConnectionStatusChanged(BTAddress,false);
					
					if(!BTAddress.startsWith("LRF"))
					{
						try
						{
							// The scanner is null after stop(); the exception this raises is
							// caught so the rest of the teardown still runs.
							B2C_AS.resetDiscoveryCounter();
						}
						catch(Exception e) { e.printStackTrace(); }
					}
					
					if((mGPSServiceService != null) && (!b2c.bLRFDevice))
					{
						try
						{
							mGPSServiceService.setBlue2CanConnectionStatus(false,btIndex);
						}
						catch(Exception e) { e.printStackTrace(); }
					}
					
					// The break ends the loop after the first match.
					mNMEABlue2Can.remove(b2c);
					break;
				}				
			}
		}
	}
	
	/**
	 * Counts reconnects of the recorded laser device, then reports the connection to clients and
	 * to the GPS service with its slot index.
	 */
	public void postBlue2CanConnected(String address, int index)
	{	
		if((address != null) && (BTLRFAddress != null) && (address.equals("LRF" + BTLRFAddress)))
		{
			LRFConnectionCount++;
		}
		
		broadcastBluetoothDeviceConnectionStatusChanged(address,true);
		if(mGPSServiceService != null)
		{
			try
			{
				mGPSServiceService.setBlue2CanConnectionStatus(true,index);
			}
			catch(Exception e) { e.printStackTrace(); }
		}
	}	

	/**
	 * Relays a message to clients and logs it; the next line does the same for sent messages.
	 */
	public void postVMS333MessageReceived(String message)	{ broadcastVMS333MessageReceived(message); if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"postVMS333MessageReceived() " + message); }
	public void postVMS333MessageSent(String message)	{ broadcastVMS333MessageSent(message); if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"postVMS333MessageSent() " + message); }	
	/**
	 * Serializes the three broadcast methods, because a RemoteCallbackList allows only one
	 * beginBroadcast and finishBroadcast pair at a time.
	 */
	final Object syncLock = new Object();
	
	public void broadcastBluetoothDeviceConnectionStatusChanged(String DeviceAddress, boolean Connected)
	{
		synchronized(syncLock)
		{
			final int N = mVMSCallbacks.beginBroadcast();
	        for (int i=0; i<N; i++)
	        {
	            try
	            {
	                mVMSCallbacks.getBroadcastItem(i).BluetoothDeviceConnectionStatusChanged(DeviceAddress,Connected);
	                if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"mVMSCallbacks.getBroadcastItem(i).BluetoothDeviceConnectionStatusChanged() " + DeviceAddress + " " + Connected);
	            }
	            catch (RemoteException e)
	            {
	              // The RemoteCallbackList will take care of removing
	              // the dead object for us.
	            }
	        }
	        
	        mVMSCallbacks.finishBroadcast();
		}
	}
	
	public void broadcastVMS333MessageReceived(String message)
	{
		synchronized(syncLock)
		{
			final int N = mVMSCallbacks.beginBroadcast();
	        for (int i=0; i<N; i++)
	        {
	            try
	            {
	                mVMSCallbacks.getBroadcastItem(i).VMS333MessageReceived(message);
	                if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"mVMSCallbacks.getBroadcastItem(i).VMS333MessageReceived() " + message);
	            }
	            catch (RemoteException e)
	            {
	              // The RemoteCallbackList will take care of removing
	              // the dead object for us.
	            }
	        }
	        
	        mVMSCallbacks.finishBroadcast();
		}
	}
	
	public void broadcastVMS333MessageSent(String message)
	{
		synchronized(syncLock)
		{
			final int N = mVMSCallbacks.beginBroadcast();
	        for (int i=0; i<N; i++)
	        {
	            try
	            {
	                mVMSCallbacks.getBroadcastItem(i).VMS333MessageSent(message);
	                if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"mVMSCallbacks.getBroadcastItem(i).VMS333MessageSent() " + message);
	            }
	            catch (RemoteException e)
	            {
	              // The RemoteCallbackList will take care of removing
	              // the dead object for us.
	            }
	        }
	        
	        mVMSCallbacks.finishBroadcast();
		}
	}
	
	/**
	 * Writes only when the value is non-null and differs from the stored one, and commit writes it
	 * at once. A null value is skipped but still logged.
	 */
	private void putPref(String key, String value)
	{
		try
		{
			if((value != null) && (!value.equals(preferences.getString(key, ""))))
			{
				preferences.edit().putString(key, value).commit();
			}
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","putPref() "+ key + " " + value);
		}
		catch(Exception e)
		{
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","Exception putPref() "+ key + " " + value);
			e.printStackTrace();
		}		
	}
	
	/**
	 * Unregisters from the GPS service and ends the repeater's loop, then waits 4321 ms before
	 * killing its own process. The wait is longer than the repeater's longest 2999 ms sleep, and
	 * killing the process ends every thread that is still running.
	 */
	@Override
	public void onDestroy()
	{		
		if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","onDestroy() " + System.currentTimeMillis());
		if(mGPSServiceService != null)
		{
			try
			{
				mGPSServiceService.unregisterCallback(mGPSServiceCallback);
			}
			catch (RemoteException e) { }
		}
		
		try
    	{
			if(vms333MR != null) vms333MR.cancel();
    	}
    	catch(Exception e)
    	{
    		if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onCreate() Exception stopping VMS333MessageRepeater() " + e.getMessage());
    		e.printStackTrace();
    	}
    	
		try { Thread.sleep(4321); } catch(Exception e) {};
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Returns the same binder for every intent, whether or not the action names IVMSService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","onBind() "  + System.currentTimeMillis() + " " + intent.getAction() + " " + intent.toString());
		if (IVMSService.class.getName().equals(intent.getAction())) {       
			return mVMSBinder;
		}
		
        return mVMSBinder;
	}
	
	/**
	 * Posts an ongoing notification that auto-cancel does not remove. Tapping it opens
	 * Blue2CanServiceStopActivity; FLAG_UPDATE_CURRENT reuses any existing PendingIntent for that
	 * activity.
	 */
	private void startNotification()
	{
        contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Blue2CanServiceStopActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.blue2can_notify)
		.setContentTitle("VMS Mobile - Blue2Can/VMS-333 " + Blue2CanMessage)
		.setContentText("VMS Mobile - Stop Blue2Can/VMS-333")
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(false)
		.setOngoing(true);
        builder.setContentIntent(contentIntent);
        notification = builder.build();              
        mNM.notify(notifyUniqueNumber, notification);
	}
	
	/**
	 * Ends a session: stops every connection, and stops logging on VMS ones. It then stops the
	 * scanner's discovery and receivers, interrupts the processor and drops the queue. Each stage
	 * has its own catch, so one failure does not skip the others. Outside a restart it also leaves
	 * the foreground and stops the service.
	 */
	private void stop()
	{
		bEmitting = false;
        try
        {    
        	// The notification survives a restart so the user keeps one ongoing entry.
        	if ((mNM != null) && (!bRestarting)) mNM.cancel(notifyUniqueNumber);
        	
        	if((mNMEABlue2Can != null) && (!mNMEABlue2Can.isEmpty()))
        	{
        		for(NMEABlue2Can b2c : mNMEABlue2Can)
        		{
        			try
        			{
        				if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","stop() NMEABlue2Can " + b2c.getBTAddress());
						b2c.stopLocationUpdates();
						if(b2c.bVMSDevice)
						{
							b2c.stopNMEALogging();		
						}
        			}
        			catch(Exception e)
        			{
        				e.printStackTrace();
        			}
        		}
        		
        		mNMEABlue2Can.clear();
    			mNMEABlue2Can = null;        		
        	}
        	
        	try
	    	{
        		B2C_AS.stop();
        		B2C_AS = null;
	    	} 
	    	catch(Exception e) {e.printStackTrace(); }       	
	    	
        	try
        	{
        		// The interrupt wakes the processor from take(); with bEmitting already false, its
        		// loop then ends.
        		B2C_AP.cancel();
        		B2C_AP = null;
        	}
        	catch(Exception e) { e.printStackTrace(); }
    		
        	if(BTAddressQueue != null) { BTAddressQueue.clear(); BTAddressQueue = null; }
    		// When the set was empty, the block above was skipped, so the set is cleared and
    		// dropped here.
    		if(mNMEABlue2Can != null) { mNMEABlue2Can.clear(); mNMEABlue2Can = null; }    	
    		
    		if(!bRestarting) 
    		{
    			stopForeground(true);
    			stopSelf();
    			if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "stop()");
    		}
        }
        catch(Exception e)
        {        	
        	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "Exception stop()" + System.currentTimeMillis() + " " + e.toString());
        	e.printStackTrace();
        }
	}
	
	/**
	 * Updates the title with the deprecated setLatestEventInfo on the stored notification. It
	 * needs startNotification to have run first, because notification is null before that. The
	 * pending flag makes WhileRunning start a discovery on its next tick.
	 */
	public void postBlue2CanMessage(String message)
	{		
		Blue2CanMessage = message;
		notification.setLatestEventInfo(this, "VMS Mobile - Blue2Can/VMS-333 " + Blue2CanMessage, "VMS Mobile - Stop Blue2Can/VMS-333", contentIntent);    			        		        	
		mNM.notify(notifyUniqueNumber, notification);
        bNotificationPending = true;		
	}	

	/**
	 * Acts only while the screen is off. It posts a notification with a random id from 0 to 65535
	 * that lights the LED in the given ARGB colour, then cancels it on mHandler after the given
	 * number of milliseconds.
	 */
	public void showVMS333NotificationLED(int color, long duration)
	{
		if(!isScreenOn(context))
		{			
			final int ledNumber = randLED.nextInt(65536);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			Notification notif = builder.build();
			
			notif.ledARGB = color;
			notif.flags |= Notification.FLAG_SHOW_LIGHTS;  
			// On 1 ms and off 0 ms keeps the LED lit for as long as the notification exists.
			notif.ledOnMS = 1;
			notif.ledOffMS = 0;
			mNM.notify(ledNumber,notif);
			mHandler.postDelayed(new Runnable() 
			{
				public void run() 
				{						
					mNM.cancel(ledNumber);
				}
			}, duration);			
		}
	}
	
	/**
	 * On API 20 and later, any display whose state is not STATE_OFF counts as on, and no displays
	 * means off. Older releases ask PowerManager.
	 */
	@SuppressLint("NewApi")
	public boolean isScreenOn(Context context)
	{		
	       if (Build.VERSION.SDK_INT >= 20) {
	        // API 20
	        DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
	        boolean screenOn = false;
	        for (Display display : dm.getDisplays()) {
	            if (display.getState() != Display.STATE_OFF) {
	                screenOn = true;
	            }
	        }
	        return screenOn;
	    } else {
	        //noinspection deprecation
	        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	        //noinspection deprecation
	        return pm.isScreenOn();
	    }
	}
	
	/**
	 * Sends to every connection that is not a VMS device, which includes LRF connections, since
	 * only bVMSDevice is checked.
	 */
	public void postVMS333Message2B2C(String message)
	{
		if(mNMEABlue2Can != null)
		{
			for(NMEABlue2Can b2c : mNMEABlue2Can)
			{
				try
				{
					if(!b2c.bVMSDevice)
					{
						b2c.sendNMEAsentence(message);
						if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","postVMS333Message2B2C() " + message);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends only to laser connections. Unlike sendLRFMessage, it ignores pending measurements.
	 */
	public void postVMS333Message2LRF(String message)
	{
		if(mNMEABlue2Can != null)
		{
			for(NMEABlue2Can b2c : mNMEABlue2Can)
			{
				try
				{
					if(b2c.bLRFDevice)
					{
						b2c.sendNMEAsentence(message);
						if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService"," postVMS333Message2LRF() " + message);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}	
	
	/**
	 * Hands the message to each VMS connection's log and does not transmit it.
	 */
	public void forwardVMS333LogMessage(String message)
	{
		if(mNMEABlue2Can != null)
		{
			for(NMEABlue2Can b2c : mNMEABlue2Can)
			{
				try
				{
					if(b2c.bVMSDevice)
					{
						b2c.logForwardedMessage(message);
						if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","forwardVMS333LogMessage() " + message);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}	
	
	public void forwardMessageToVMS333(String message)
	{
		if(mNMEABlue2Can != null)
		{
			for(NMEABlue2Can b2c : mNMEABlue2Can)
			{
				try
				{
					if(b2c.bVMSDevice)
					{
						b2c.sendNMEAsentence(message);
						if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","forwardMessageToVMS333() " + message);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}		
	
	/**
	 * The setter copies its argument and throws on null, because new String(null) throws.
	 */
	public synchronized String getGPSString() { return gpsString; }	
	public synchronized void setGPSString(String _gpsString) { gpsString = new String(_gpsString); }
	
	//----------------------------------------------------------------------------
	class B2CAddressScanner
	{
		/**
		 * The scanner finds bonded and newly discovered devices by name and reports their
		 * addresses to the listener, limited to six discoveries until resetDiscoveryCounter is
		 * called.
		 */
		private BluetoothAdapter mBtAdapter;
		private static final int REQUEST_ENABLE_BT = 321;
		private static final int REQUEST_CONNECT_BLUETOOTH_GPS_DEVICE = 1;
		private static final int REQUEST_CONNECT_BLUE2CAN_DEVICE = 2;
		private static final int REQUEST_CONNECT_LRF_DEVICE = 4;
		private static final int REQUEST_CONNECT_WIMM_DEVICE = 5;		
		int requestCode = 0;
		Set<BluetoothDevice> pairedDevices = null;
		HashSet<BluetoothDevice> NewDevices = null;
		volatile boolean bDiscovering = false;
		B2CAddressListener B2C_AL = null;
		Context context = null;
		/**
		 * Counts startDiscovery calls; only the first six start a Bluetooth discovery.
		 */
		volatile int discoveryCount = 0;
		
		public B2CAddressScanner(B2CAddressListener _B2C_AL,Context _context)
		{
			B2C_AL = _B2C_AL;
			context = _context;
		}
		
		public void resetDiscoveryCounter()
		{
			discoveryCount = 0;
		}
		
		/**
		 * Registers one receiver for both found and finished actions and gets the default adapter.
		 * It must run before startDiscovery, which uses mBtAdapter.
		 */
		public void init()
		{
			try
			{
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				if(context != null)
				{
					context.registerReceiver(mReceiver, filter);
				}
				else
				{
					System.err.println("CONTEXT IS NULL !!! context.registerReceiver(mReceiver, filter) !!!!!!!!!!!!");
				}
				
				filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				context.registerReceiver(mReceiver, filter);
				mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			catch(Exception e) { e.printStackTrace(); }
		}
		
		/**
		 * Cancels any discovery in progress, snapshots bonded devices and clears new ones. With
		 * the post-increment, calls 1 to 6 start discovery; later calls only refresh the sets, so
		 * no finished event and no extraction follow. With WhileRunning's 30 s tick, discovery
		 * runs at about 0, 30, 60, 90, 120 and 150 s.
		 */
		public void startDiscovery()
		{
			if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();			
			pairedDevices = mBtAdapter.getBondedDevices();
			NewDevices = new HashSet<BluetoothDevice>();
			
			if(discoveryCount++ < 6)
			{
				bDiscovering = mBtAdapter.startDiscovery();
			}
		}		
		
		/**
		 * Names decide the entry form. An exact "Blue2CAN" yields the bare address, while
		 * "Blue2Can", "VMS-333" or a name starting with "RHS_VMS" yields "VMS" plus the address.
		 * Case matters, so the two Blue2Can spellings differ. Found devices also have their name
		 * saved under their address key. The listener is called only when at least one entry was
		 * made.
		 */
		private void extractB2CBTAddresses()
		{		
			String VMSString = null;				
			Vector<String> B2Cvec = new Vector<String>();
			if (pairedDevices!= null)
			{
				for (BluetoothDevice device : pairedDevices)
				{
					try
					{
						// A bonded device with a null name throws here; the catch skips just that
						// device.
						if(device.getName().equals("Blue2CAN")) 
						{								
							B2Cvec.add(device.getAddress());
						}
						
						if(device.getName().equals("Blue2Can") || device.getName().equals("VMS-333") || device.getName().startsWith("RHS_VMS"))
						{
							VMSString = "VMS" + device.getAddress();
							B2Cvec.add(VMSString);
						}			
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
			if (NewDevices!= null)
			{
				for (BluetoothDevice device : NewDevices)
				{
					if(device != null)
					{
						try
						{
							if(device.getName() != null)
							{
								if(device.getName().equals("Blue2CAN"))
								{								
									B2Cvec.add(device.getAddress());
								}
									
								if(device.getName().equals("Blue2Can") || device.getName().equals("VMS-333") || device.getName().startsWith("RHS_VMS"))
								{										
									VMSString = "VMS" + device.getAddress();
									B2Cvec.add(VMSString);	
									putPref(device.getAddress(),device.getName());
								}			
							}					
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			
			if(B2Cvec.size() > 0) B2C_AL.onB2CAddressListUpdate(B2Cvec.toArray(new String[B2Cvec.size()]));
		}			
		
		/**
		 * Cancels discovery and unregisters the receiver. Unregistering twice throws, and that is
		 * caught.
		 */
		public void stop()
		{			
			if(mBtAdapter != null) mBtAdapter.cancelDiscovery();
			if(mReceiver != null)
			{
				try
				{
					context.unregisterReceiver(mReceiver);
				} catch(Exception e) { e.printStackTrace(); }
			}
			
			if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "stopping B2CAddressScanner");
		}

		/**
		 * Found devices are kept only when not bonded, because bonded ones come from
		 * getBondedDevices. When discovery finishes, extraction is scheduled on mHandler one
		 * second later.
		 */
		private final BroadcastReceiver mReceiver = new BroadcastReceiver()
		{
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	        	String action = intent.getAction();
	            if (BluetoothDevice.ACTION_FOUND.equals(action))
	            {
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
	                {
	                    NewDevices.add(device);
	                }
	            }
	            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	            {
	            	bDiscovering = false;
	            	mHandler.postDelayed(new Runnable()
	            	{
	            		public void run() { extractB2CBTAddresses(); }}, 1000
	            	);	            	
	            }
	        }
	    };
	}
	
	//----------------------------------------------------------------------------
	class StartB2C implements Runnable
	{
		/**
		 * Holds the address with its prefix removed. For example, "VMS" plus an address sets
		 * bVMSDevice and keeps only the address, and "LRF" plus an address sets bLRFDevice and
		 * also records BTLRFAddress on the service.
		 */
		String BTAddress = null;
		Blue2CanService b2cS = null;
		int btIndex = 0;
		boolean bVMSDevice = false;
		boolean bLRFDevice = false;
		
		public StartB2C(String _BTAddress, Blue2CanService _b2cS,int _btIndex)
		{
			BTAddress=new String(_BTAddress);
			if(BTAddress.startsWith("VMS")) 
			{
				bVMSDevice = true;
				BTAddress = BTAddress.substring(3);
			}
			if(BTAddress.startsWith("LRF")) 
			{
				bLRFDevice = true;				
				BTAddress = BTAddress.substring(3);
				BTLRFAddress = BTAddress;
			}
			b2cS = _b2cS;
			btIndex = _btIndex;
			
		}
		
		/**
		 * Runs on mHandler after the processor's random delay. If emitting has stopped since it
		 * was posted, nothing is created. The connection joins the set before its updates start,
		 * and VMS connections also start logging to timestamped .nmea and .kml files under the log
		 * and KML folders.
		 */
		public void run()
		{
			if(bEmitting)
			{
				try
				{
					NMEABlue2Can nmeaB2C = new NMEABlue2Can(context,b2cS,bLegacy,BTAddress,btIndex,bVMSDevice,bLRFDevice,bEXIFImageDirection);
					// If stop() nulled the set after this was posted, this throws and the catch
					// below drops the start.
					mNMEABlue2Can.add(nmeaB2C);
					nmeaB2C.startLocationUpdates();
					
					if(bVMSDevice)
					{
						String fileName = MediaMapperVMSApp.SDCardPath + File.separator +
							  	Constants.PathLOG + File.separator +
							  	"VMSMobile_"+
							  	MediaMapperVMSUtil.getDateTimeString(new Date(System.currentTimeMillis())) + ".nmea";
						
						String kmlFileName = MediaMapperVMSApp.SDCardPath + File.separator +
							  	Constants.PathKML + File.separator +
							  	"VMSMobile_"+
							  	MediaMapperVMSUtil.getDateTimeString(new Date(System.currentTimeMillis())) + ".kml";
						
						nmeaB2C.startNMEALogging(MediaMapperVMSApp.SDCardPath,fileName,kmlFileName);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	//----------------------------------------------------------------------------
	private class B2CAddressProcessor extends Thread implements Runnable
	{	
		/**
		 * The processor consumes BTAddressQueue one entry at a time and decides which devices may
		 * start.
		 */
		Context context = null;
		Random rand = null;
		Blue2CanService b2cS;
				
		public B2CAddressProcessor(Blue2CanService _b2cS,Context _context)
		{
			b2cS = _b2cS;
			context = _context;
			rand = new Random();
			rand.setSeed(System.currentTimeMillis());
		}
        
		/**
		 * Loops while emitting. Catching InterruptedException clears the interrupt status, so the
		 * loop ends after cancel() only because stop() has already cleared bEmitting.
		 */
		public void run()
		{
			int delay;
			while(!Thread.currentThread().isInterrupted() && bEmitting)
			{
				try
				{									
					if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","waiting for next BTAddressQueue element ...");
					String BTAddress = BTAddressQueue.take();
					
					boolean bRunning = false;
					// Compares the queued string with each connection's getBTAddress() and skips
					// the start on a match.
					if((mNMEABlue2Can != null) && (!mNMEABlue2Can.isEmpty()))
					{
						for(NMEABlue2Can b2c : mNMEABlue2Can)
						{
							if(BTAddress.equals(b2c.getBTAddress()))
							{
								bRunning = true;
								break;
							}
						}
					}
					
					if(!bRunning)
					{
						// Blocked unless a rule below allows it. LRF entries are always allowed.
						// VMS entries are allowed when the chosen device is empty, starts with
						// "Any" or is a substring of the entry. Plain addresses follow the two
						// Blue2Can device preferences; for example, device 1 equal to X with
						// device 2 "None" allows X through the equality branch.
						boolean bBlockAddress = true;
						if(BTAddress.startsWith("LRF"))
						{
							bBlockAddress = false;
							if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","Allow starting LRF device for BTAddress = " + BTAddress);
						}
						else if(BTAddress.startsWith("VMS"))
						{
							String VMS33DMRTDevice = preferences.getString("VMS33DMRTDevice","");
							if((VMS33DMRTDevice.equals("")) || (VMS33DMRTDevice.startsWith("Any")) || (BTAddress.indexOf(VMS33DMRTDevice) != -1))
							{
								bBlockAddress = false;
								if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","Allow starting VMS33DMRTDevice = " +  VMS33DMRTDevice + " for BTAddress = " + BTAddress);
							}							
						}	
						else
						{
							String Blue2Can_1_Device = preferences.getString("Blue2Can_1_Device","");
							String Blue2Can_2_Device = preferences.getString("Blue2Can_2_Device","");
							
							if((Blue2Can_1_Device.startsWith("Any")) && (Blue2Can_2_Device.startsWith("Any")))
							{
								bBlockAddress = false;
								if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","Allow starting ANY Blue2Can device for BTAddress = " + BTAddress);
							}
							else if((Blue2Can_1_Device.equals(BTAddress)) || (Blue2Can_2_Device.equals(BTAddress)))
							{
								bBlockAddress = false;
								if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","Allow starting Blue2Can_1_Device = " +  Blue2Can_1_Device + " OR Blue2Can_2_Device = " + Blue2Can_2_Device + " for BTAddress = " + BTAddress);
							}
							else if(Blue2Can_1_Device.equals("") && Blue2Can_2_Device.equals(""))
							{
								bBlockAddress = false;
								if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","Blue2Can_1_Device && Blue2Can_1_Device NOT SET Allow starting Blue2Can device for BTAddress = " + BTAddress);
							}	
							else if(Blue2Can_1_Device.equals("None") && Blue2Can_2_Device.equals("None"))
							{
								bBlockAddress = true;
								if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","NOT Allow starting (NONE) Blue2Can device for BTAddress = " + BTAddress);
							}								
						}
						
						if(!bBlockAddress)
						{
							// The delay is 1000 to 3999 ms. The thread then sleeps delay + 1000
							// ms, so with a delay of 2500 the start runs at 2.5 s and the next
							// take comes at 3.5 s, at least a second after the previous start.
							delay = rand.nextInt(3000) + 1000;					    	
							StartB2C s = new StartB2C(BTAddress,b2cS,BTAddressIndex++ % GPSService.maxB2CCount);
							mHandler.postDelayed(s, delay);
							
							if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","starting NMEABlue2Can() [" + BTAddressIndex + "] " + BTAddress);
							
							Thread.sleep(delay + 1000);
						}
						else
						{
							if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","NOT ALLOWING START FOR BTAddress = " + BTAddress);
						}
					}				
				}
				catch(InterruptedException e)
				{
					if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","InterruptedException received...");
				}				
				
				if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "stopping B2CAddressProcessor");
			}
		}
		
		public void cancel()
		{
			interrupt();
		}
    }
	
	
	//----------------------------------------------------------------------------
	private class WhileRunning extends Thread implements Runnable
	{						
		/**
		 * WhileRunning holds a wake lock, drives periodic discovery and ends the session when
		 * emitting stops.
		 */
		Blue2CanService b2cS;
				
		public WhileRunning(Blue2CanService _b2cS)
		{
			b2cS = _b2cS;
		}
        
		public void run()
		{
			int notifyCounter = 0;			
			try
	    	{
	    		// Any lock left from an earlier session is released before a new one is taken, so
	    		// only one is held.
	    		if((wl != null) && (wl.isHeld()))
		    	{
		    		wl.release();
		    	}
		    	// A dim-screen lock with ON_AFTER_RELEASE, acquired without a timeout and released
		    	// after the loop below.
		    	wl = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK |PowerManager.ON_AFTER_RELEASE), "VMS-Mobile");	
		    	wl.acquire(); 	
	    	}
	    	catch(Exception e)
	    	{    		
	    		if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService"," Exception: " + e.toString());
	    	} 
			
			if(B2C_AS != null) B2C_AS.startDiscovery();
			
			while(bEmitting)
			{				
				try { Thread.sleep(1000); } catch(Exception e) {};
				
				// The counter is pre-incremented and tested against 29, so discovery repeats on
				// every 30th one-second tick, or on the next tick after postBlue2CanMessage.
				if(((++notifyCounter) > 29) || (bNotificationPending))
				{
					notifyCounter = 0;	
					bNotificationPending = false;
					if(B2C_AS != null)
					{
						if(bEmitting) B2C_AS.startDiscovery();
					}
				}
			}
			
			try
	    	{
		    	if((wl != null) && (wl.isHeld()))
		    	{
		    		wl.release();
		    	}		    		
	    	}
	    	catch(Exception e)
	    	{    		
	    		if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService"," Exception: " + e.toString());
	    	}         
	    	
	    	// During a restart, onStart handles the teardown itself, so stop() is skipped here.
	    	if(!bRestarting)
	    	{
		    	if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","b2cS stopping...");
		        b2cS.stop();
	    	}
		}		
    }
	
	/**
	 * Client callbacks registered through the binder. The notify and broadcast methods above
	 * iterate them.
	 */
	final RemoteCallbackList<IVMSServiceCallback> mVMSCallbacks = new RemoteCallbackList<IVMSServiceCallback>();	

    // BEGIN Remote Interface
    private final IVMSService.Stub mVMSBinder = new IVMSService.Stub()
    {
		@Override
		public void registerCallback(IVMSServiceCallback cb)
		{
			// Null callbacks are ignored on both register and unregister.
			if (cb != null) mVMSCallbacks.register(cb);			
		}

		@Override
		public void unregisterCallback(IVMSServiceCallback cb)
		{
			if (cb != null) mVMSCallbacks.unregister(cb);			
		}

		// Messages starting with "$UseAndroidGPS" are handled here and never sent; only the exact
		// ON or OFF forms with CRLF change the flag. Every other non-null message goes to each VMS
		// connection.
		@Override
		public void sendVMS333Message(String message) throws RemoteException
		{			
			if(message != null)
			{
				if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","received request sendVMS333Message() " + message);
				if(message.startsWith("$UseAndroidGPS"))
				{
					if(message.equals("$UseAndroidGPS_ON\r\n"))
					{
						bVMS333UseMMMGPS = true;
						if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","bVMS333UseMMMGPS = true " + message);
					}
					else if(message.equals("$UseAndroidGPS_OFF\r\n"))
					{
						bVMS333UseMMMGPS = false;
						if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","bVMS333UseMMMGPS = false " + message);
					}
				}
				else if(mNMEABlue2Can != null)
				{
					for(NMEABlue2Can b2c : mNMEABlue2Can)
					{
						if(b2c != null)
						{
							try
							{
								if(b2c.bVMSDevice) b2c.sendNMEAsentence(message);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		@Override
		public void sendVMS333LogMessage(String message) throws RemoteException
		{			
			forwardVMS333LogMessage(message);
		}

		// Sends to laser connections that have no measurement pending.
		@Override
		public void sendLRFMessage(String message) throws RemoteException
		{		
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","received request sendLRFMessage() " + message);
				
			if(mNMEABlue2Can != null)
			{
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					if(b2c != null)
					{
						try
						{
							if((b2c.bLRFDevice) && (!b2c.bLRFMeasurementsPending)) b2c.sendNMEAsentence(message);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}			
		}

		// Returns the first VMS connection's data in insertion order, which CopyOnWriteArraySet
		// keeps. A failing connection falls through to the next one, and the result is null when
		// there is none; the next three history getters work the same way.
		@Override
		public byte[] getGPSDataHistory() throws RemoteException
		{
			if(mNMEABlue2Can != null)
			{
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					try
					{
						if(b2c.bVMSDevice) return b2c.getHistoricalGeoDataAsBytes();
					}
					catch(Exception e) { e.printStackTrace(); }
				}
			}
			return null;
		}
		
		@Override
		public byte[] getPhotoLocationHistory() throws RemoteException
		{
			if(mNMEABlue2Can != null)
			{
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					try
					{
						if(b2c.bVMSDevice) return b2c.getHistoricalGeoDataPhotoDataAsBytes();
					}
					catch(Exception e) { e.printStackTrace(); }
				}
			}
			return null;
		}

		@Override
		public void setHeartBeatCharacter(String hbc) throws RemoteException
		{
			if(mNMEABlue2Can != null)
			{
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					try
					{
						if(b2c.bVMSDevice) { b2c.setHeartBeatCharacter(hbc); }
					}
					catch(Exception e) { e.printStackTrace(); }
				}
			}
		}		
		

		@Override
		public byte[] getFTPressHistory() throws RemoteException
		{
			if(mNMEABlue2Can != null)
			{
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					try
					{
						if(b2c.bVMSDevice) return b2c.getHistoricalGeoDataFTPressAsBytes();
					}
					catch(Exception e) { e.printStackTrace(); }
				}
			}
			return null;
		}

		@Override
		public byte[] getFTReleaseHistory() throws RemoteException
		{
			if(mNMEABlue2Can != null)
			{
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					try
					{
						if(b2c.bVMSDevice) return b2c.getHistoricalGeoDataFTReleaseAsBytes();
					}
					catch(Exception e) { e.printStackTrace(); }
				}
			}
			return null;
		}

		// Counts connections of every kind whose isConnected is true.
		@Override
		public int getB2CConnectionCount() throws RemoteException
		{
			int count = 0;
			if(mNMEABlue2Can != null)
			{
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					if((b2c != null) && (b2c.isConnected())) count++;
				}
			}
			return count;
		}

		@Override
		public boolean getBluetoothGPSConnectionStatus() throws RemoteException
		{
			boolean bConnected = false;
			if(mGPSServiceService != null) bConnected = mGPSServiceService.getBluetoothConnectionStatus();
			return bConnected;
		}

		// With no filter, or a blank or "Any" filter, any connected VMS device gives true. With a
		// filter, a non-matching device resets the result and the loop goes on; a device whose
		// address contains the filter stops it. For A and B both connected with filter "B", A sets
		// true then false, and B sets true and breaks.
		@Override
		public boolean getVMS333DMRTConnectionStatus(String address) throws RemoteException
		{
			boolean bConnected = false;
			if(mNMEABlue2Can != null)
			{
				int index = 0;
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					if((b2c != null) && (b2c.isVMS()) && (b2c.isVMSConnected()))
					{
						bConnected = true;
						if((address != null) && (!address.equals("")) && (!address.startsWith("Any")))
						{
							if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"getVMS333DMRTConnectionStatus() index = [" + index + "] b2c.getBTAddress() = " + b2c.getBTAddress() + " address = " + address);
							if(b2c.getBTAddress().indexOf(address) != -1) break;
							else bConnected = false;						
						}						
					}
					
					index++;
				}
			}
			return bConnected;
		}	

		// Same scan over plain Blue2Can connections, leaving out VMS and LRF ones. "None" also
		// counts as no filter here.
		@Override
		public boolean getBlue2Can_ConnectionStatus(String address) throws RemoteException 
		{
			boolean bConnected = false;
			if(mNMEABlue2Can != null)
			{
				int index = 0;
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					if((b2c != null) && (!b2c.isVMS()) && (!b2c.isLRF()) && (b2c.isConnected()))
					{
						bConnected = true;
						if((address != null) && (!address.equals("")) && (!address.startsWith("Any")) && (!address.startsWith("None"))) 
						{
							if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"getBlue2Can_ConnectionStatus() index = [" + index + "] b2c.getBTAddress() = " + b2c.getBTAddress() + " address = " + address);
							if(b2c.getBTAddress().indexOf(address) != -1) break;
							else bConnected = false;						
						}						
					}
					
					index++;
				}
			}
			return bConnected;
		}

		@Override
		public void notifyOrientationChanged(int screenOrientation,int screenRotation, int screenWidth, int screenHeight, boolean bPortraitOrientation)
		{
			// Forwarded only while the GPS service is bound.
			if(mGPSServiceService != null)
			{
				try
				{
					mGPSServiceService.notifyOrientationChanged(screenOrientation, screenRotation, screenWidth, screenHeight, bPortraitOrientation);
				}
				catch(RemoteException e) { e.printStackTrace(); }
			}
			
			if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"notifyOrientationChanged() screenOrientation = " + screenOrientation + " screenRotation = " + screenRotation + " screenWidth = " + screenWidth + " screenHeight = " + screenHeight + " bPortraitOrientation = " + bPortraitOrientation);
		}

		// This and the following getters pass through to the GPS service and return 0 or null
		// while it is unbound.
		@Override
		public float getCompassValue() throws RemoteException
		{
			float compassValue = 0.0F;
			if(mGPSServiceService != null) compassValue = mGPSServiceService.getCompassValue();
			return compassValue;
		}

		@Override
		public float getFusedCompassValue() throws RemoteException
		{
			float fusedCompassValue = 0.0F;
			if(mGPSServiceService != null) fusedCompassValue = mGPSServiceService.getFusedCompassValue();
			return fusedCompassValue;
		}
		
		@Override
		public double getScalarMagneticFieldValue() throws RemoteException
		{
			double scalarMagneticFieldValue = 0;
			if(mGPSServiceService != null) scalarMagneticFieldValue = mGPSServiceService.getScalarMagneticFieldValue();
			return scalarMagneticFieldValue;
		}

		@Override
		public float[] getOrientationData() throws RemoteException
		{
			float[] OrientationData = null;
			if(mGPSServiceService != null) OrientationData = mGPSServiceService.getOrientationData();
			return OrientationData;
		}

		@Override
		public float[] getFusedOrientationData() throws RemoteException
		{
			float[] FusedOrientationData = null;
			if(mGPSServiceService != null) FusedOrientationData = mGPSServiceService.getFusedOrientationData();
			return FusedOrientationData;
		}
    
		// Null messages are ignored. The repeater is paused while the message is replaced, then
		// sending is turned back on.
		@Override
		public void activateRepeatingVMS333Message(String message) throws RemoteException
		{			
			if(message != null)
			{
				if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","received request activateRepeatingVMS333Message() " + message);
				
				try
	        	{
					if(vms333MR != null)
					{
						vms333MR.pause_running();
						vms333MR.setRepeatingMessage(message);
		            	vms333MR.start_running();
					}
					else
					{
		            	if(System.getProperty("DEBUG","0").equals("1"))	Log.w(TAG,"onCreate() Exception in activateRepeatingVMS333Message() vms333MR = null !!!");
					}
	        	}
	        	catch(Exception e)
	        	{
	        		if(System.getProperty("DEBUG","0").equals("1"))	Log.w(TAG,"onCreate() Exception in activateRepeatingVMS333Message() " + e.getMessage());
	        		e.printStackTrace();
	        	}				
			}
		}
		
		// Returns the message only while the repeater is sending; when paused it returns null even
		// if a message is stored.
		@Override
		public String getActiveRepeatingVMS333Message() throws RemoteException
		{			
			String repeatingMessage = null;				
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","received request getActiveRepeatingVMS333Message()");
			
			try
        	{
				if(vms333MR != null)
				{
					repeatingMessage = vms333MR.getActiveRepeatingMessage();
				}
        	}
        	catch(Exception e)
        	{
        		if(System.getProperty("DEBUG","0").equals("1"))	Log.w(TAG,"Exception in getActiveRepeatingVMS333Message() " + e.getMessage());
        		repeatingMessage = null;
        		e.printStackTrace();
        	}							
				
			return repeatingMessage;
		}

		// The argument is only logged. Pausing keeps the stored message, but
		// getActiveRepeatingVMS333Message reports null until it is activated again.
		@Override
		public void deactivateRepeatingVMS333Message(String message) throws RemoteException
		{			
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","received request deactivateRepeatingVMS333Message() " + message);
			
			try
        	{
				if(vms333MR != null)
				{
					vms333MR.pause_running();						
				}
        	}
        	catch(Exception e)
        	{
        		if(System.getProperty("DEBUG","0").equals("1"))	Log.w(TAG,"onCreate() Exception in deactivateRepeatingVMS333Message() " + e.getMessage());
        		e.printStackTrace();
        	}						
		}		
    };
    
    VMS333MessageRepeater vms333MR = null;
    
	/**
	 * bRunning decides whether the thread lives, and bStarted decides whether it sends. Only
	 * cancel() in onCreate and onDestroy ends the thread.
	 */
	class VMS333MessageRepeater extends Thread implements Runnable
	{
		volatile boolean bRunning = false;
		volatile boolean bStarted = false;
		String repeatingMessage = null;

		public VMS333MessageRepeater()
		{
			
		}
		
		public void setRepeatingMessage(String _repeatingMessage)
		{
			if(_repeatingMessage != null)
			{
				repeatingMessage = new String(_repeatingMessage);
				if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","VMS333MessageRepeater setRepeatingMessage() repeatingMessage = " + repeatingMessage);
			}			
		}
		
		public String getActiveRepeatingMessage()
		{
			if(bStarted) return repeatingMessage;
			else return null;
		}
		
		public void start_running()
		{
			bStarted = true;
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","VMS333MessageRepeater start_running() bStarted = " + bStarted);
		}	
		
		public void pause_running()
		{
			bStarted = false;
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","VMS333MessageRepeater pause_running() bStarted = " + bStarted);
		}	
		
		public void cancel()
		{
			bRunning = false;
		}		
		
		/**
		 * Each pass sends the message to VMS connections when started, then sleeps about 1 s above
		 * 3 km/h and about 3 s otherwise. For example, 10 km/h gives 999 ms and 2.5 km/h gives
		 * 2999 ms; with the GPS service unbound the speed reads 0.0 and the slow rate is used.
		 */
		public void run()	
		{
			bRunning = true;
			
			while(bRunning)
			{
				double currentSpeedKPH;
				try 
				{
					if(bStarted && (repeatingMessage != null) && (mNMEABlue2Can != null))
					{							
						for(NMEABlue2Can b2c : mNMEABlue2Can)
						{
							if(b2c != null)
							{
								try
								{
									if(b2c.bVMSDevice) b2c.sendNMEAsentence(repeatingMessage);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}						
					}	
					
					currentSpeedKPH = getCurrentSpeedKPH();
				}
				catch (Exception e)
				{
					if(System.getProperty("DEBUG","0").equals("1"))	Log.w(TAG,"Exception in VMS333MessageRepeater " + e.getMessage());
					e.printStackTrace();
					// After an exception the loop starts over at once, without the sleep below.
					continue;
				}
				
				// repeat faster while moving
				try
				{
					if(currentSpeedKPH > 3.0D)	Thread.sleep(999);
					else Thread.sleep(2999);
				}
				catch (Exception e) {}
			}
		}
	}
	
	// Class for interacting with the main interface of the service.
    private ServiceConnection mGPSServiceConnection = new ServiceConnection()
    {
        @Override
		public void onServiceConnected(ComponentName className, IBinder service)
        {      		
        	// Registering the callback here is what makes NMEA sentences start arriving in
        	// gpsNMEASentenceUpdate.
        	mGPSServiceService = IGPSService.Stub.asInterface(service);
        	try
        	{        		
                // Register our receiver for GPS service
        		mGPSServiceService.registerCallback(mGPSServiceCallback);
        		Location loc = mGPSServiceService.getLocation();					
				if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "**************************************** GPSService Location " + loc.getProvider() + " " + loc.getTime() + " ! " + System.currentTimeMillis());
        	}
        	catch (RemoteException e)
        	{
        		if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "**************************************** GPSService Remote Exception " + e.toString());
        	}

        	if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "ServiceConnection.onServiceConnected() " + System.currentTimeMillis());
        }

        
        @Override
		public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
        	mGPSServiceService = null;
            if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "ServiceConnection.onServiceDisconnected() " + System.currentTimeMillis());
        }
    };
    
    private IGPSServiceCallback mGPSServiceCallback =  new IGPSServiceCallback.Stub()
    {
		@Override
		public void gpsLocationUpdate(Location update) throws RemoteException
		{
		}
		
		// Hex digits for byte2Hex, indexed by nibble value.
		final String [] hex = { "0", "1", "2", "3", "4", "5", "6", "7",
				 "8", "9", "A", "B", "C", "D", "E", "F" };
		
		// Nothing is relayed without connections. Normally RMC sentences pass unless they have an
		// empty time and status V. GGA sentences pass unless the time is empty, GSA passes unless
		// it has mode 1 (no position) and an empty first satellite, and "$BM" passes and also goes
		// to clients. In HAGL mode only "$PRHS,AGL" passes, also to clients. All other sentences
		// are dropped.
		@Override
		public void gpsNMEASentenceUpdate(String NMEASentence) throws RemoteException
		{			
			if((mNMEABlue2Can == null) || (mNMEABlue2Can.isEmpty())) return;
			
			bSendSentence = false;
			
			if(NMEASentence != null)
			{
				if(!bSwitchHAGLData)
				{
					if(NMEASentence.startsWith("$GPRMC")) 
					{
						if(NMEASentence.indexOf("RMC,,V,") == -1) bSendSentence = true;
					}
					else if(NMEASentence.startsWith("$GPGGA"))
					{
						if(NMEASentence.indexOf("GGA,,") == -1) bSendSentence = true;
					}
					else if(NMEASentence.startsWith("$GPGSA"))
					{
						if(NMEASentence.indexOf("$GPGSA,A,1,,") == -1) bSendSentence = true;;
					}
					else if(NMEASentence.startsWith("$BM"))
					{
						bSendSentence = true;	
						postVMS333MessageReceived(NMEASentence);
						if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "gpsNMEASentenceUpdate() HAGL ? " + NMEASentence);
					}
				}
				else
				{
					if(NMEASentence.startsWith("$PRHS,AGL"))	
					{
						bSendSentence = true;	
						postVMS333MessageReceived(NMEASentence);
						if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "gpsNMEASentenceUpdate() HAGL ? " + NMEASentence);
					}
				}
			}			
					
			// When any connection reports isVMSConnected, only VMS devices receive the sentence,
			// and only with either GPS switch on. Otherwise every connection receives it.
			if(bSendSentence)
			{		
				boolean bVMSRunning = false;
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					try
					{
						if(b2c.isVMSConnected())
						{
							bVMSRunning = true;
							break;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
				if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG, "gpsNMEASentenceUpdate() bVMSRunning = " + bVMSRunning);
				
				for(NMEABlue2Can b2c : mNMEABlue2Can)
				{
					try
					{										
						if(bVMSRunning)
						{
							if((b2c.bVMSDevice) && (bVMS333UseMMMGPS)) 
							{
								b2c.sendNMEAsentence(NMEASentence);
							}
							else if((b2c.bVMSDevice) && (bVMS333UseBluetoothGPS)) 
							{
								b2c.sendNMEAsentence(NMEASentence);
							}
							
						}
						else
						{
							b2c.sendNMEAsentence(NMEASentence);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}			
		}
		
		// Builds a fixed HCHDG heading sentence with "$" in front and "*" plus its checksum after.
		private String getTest4KenCompassData()
		{
			String compass_data = "HCHDG,359.1234,,,12.0,E";
			String compassNMEA = "$" + compass_data + "*" + computeChecksum(compass_data);
			
			if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"getTest4KenCompassData() = " + compassNMEA);
			
			return compassNMEA;
		}
		
	  	// XORs every character of the body passed in, which excludes "$" and "*". For "AB", 0x41
	  	// XOR 0x42 = 0x03, giving "03".
	  	private String computeChecksum(String s)
	  	{
	  		int checksum = 0;
	  		
	  		for (char c : s.toCharArray())
	  		{
	  			checksum ^= c;
	  		}
	  		
	  		return byte2Hex(checksum);
	  	}
	  	
	  	// Splits a value from 0 to 255 into its high and low nibbles; 60 gives 60/16 = 3 and 60%16
	  	// = 12, so "3C". Larger values would index past the table.
	  	private String byte2Hex(int b)
	  	{
	  		return hex[b/16] + hex[b % 16];
	  	}

		// Bluetooth GPS connect and disconnect events are passed on to this service's own clients.
		@Override
		public void gpsNMEABluetoothConnected(String DeviceName)
				throws RemoteException 
		{
			notifyGPSNMEABluetoothConnected(DeviceName);			
		}

		@Override
		public void gpsNMEABluetoothDisconnected() throws RemoteException
		{
			notifyGPSNMEABluetoothDisconnected();			
		}
		

		// Connection events for these other device kinds are accepted and ignored.
		@Override
		public void NMEABlue2CanConnected(String DeviceName) throws RemoteException
		{
			
		}

		@Override
		public void NMEABlue2CanDisconnected() throws RemoteException
		{
			
		}

		@Override
		public void LRFConnected(String DeviceName) throws RemoteException
		{
			
		}

		@Override
		public void LRFDisconnected() throws RemoteException
		{
			
		}

		@Override
		public void CANConnected(String DeviceName) throws RemoteException
		{
			
		}

		@Override
		public void CANDisconnected() throws RemoteException
		{
			
		}

		@Override
		public void WimmConnected(String DeviceName) throws RemoteException
		{
			
		}

		@Override
		public void WimmDisconnected() throws RemoteException
		{
			
		}

		@Override
		public void HTTPConnected(String DeviceName) throws RemoteException
		{
			
		}

		@Override
		public void HTTPDisconnected() throws RemoteException
		{
			
		}

		@Override
		public void RelayServerConnected(String DeviceName)	throws RemoteException
		{
			
		}

		@Override
		public void RelayServerDisconnected() throws RemoteException
		{
			
		}
    };
    
    /**
     * Forwards the declination only while the GPS service is bound, and otherwise does nothing.
     */
    public void setDeclination(float declination)
    {
    	if(mGPSServiceService != null)
		{
			try
			{
				mGPSServiceService.setDeclination(declination);
			} catch (RemoteException e)	{ e.printStackTrace(); }
		}
    }
    
    /**
     * Returns null when the GPS service is unbound or the remote call fails.
     */
    public String getNMEACompassData()
	{
		String nmeaCompassData = null;
		if(mGPSServiceService != null)
		{
			try
			{
				nmeaCompassData = mGPSServiceService.getNMEACompassData();
			}
			catch (RemoteException e) { e.printStackTrace(); }
		}
		else if(System.getProperty("DEBUG","0").equals("1")) Log.w("Blue2CanService","getNMEACompassData() mGPSServiceService == null !!! ");
		return nmeaCompassData;
	}

}
