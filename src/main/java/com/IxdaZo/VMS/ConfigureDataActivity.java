/*
 * Drives a settings screen for a VMS-333 unit, a Bluetooth GPS and two Blue2Can devices. It builds
 * a view of toggles and device selectors from stored preferences and writes each change back to
 * preferences; most toggles also send a matching command line to the device through the bound
 * IVMSService. onResume starts the GPS and Blue2Can services, rebuilds the view, binds to
 * Blue2CanService and takes a screen wake lock; onPause pushes an edited device name, restarts
 * Blue2Can when the EXIF direction setting changed, then releases the lock and unbinds. Service
 * callbacks never touch views directly: they post runnables to a Handler that flip the red/green
 * status indicators or open the error dialog.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DecimalFormat;

/**
 * Every field below is shared between the lifecycle methods, the view listeners built in initView
 * and the service callback, so a field set in one place is often read only in another.
 */
public class ConfigureDataActivity extends Activity {
	
	static final String TAG = "ConfigureDataActivity";
	
	Context context = null;
	/**
	 * Single preference store used by every toggle, selector and status lookup; created in
	 * onCreate, so any code that runs before onCreate finds it null, which is why the callback
	 * checks it.
	 */
	MMMSharedPreferences preferences = null;
	DisplayDetails dd = null;
	Button okButton = null;
	Button cancelButton = null;
	EditText addressEditText = null;
	String preferenceDeviceName = null;
	String preferenceAddressName = null;
	String deviceType = null;
	/**
	 * Raw text of the ShowAdvanced extra; only the exact value "true" turns on bLongPress.
	 */
	String showAdvanced = null;	
	/**
	 * Chooses between the two layouts in initView: false hides the Advanced section and forces two
	 * device settings on, true shows and wires the advanced toggles.
	 */
	private boolean bLongPress = false;
	private boolean bSwitchRangeFinder = false;
	/**
	 * Set by the Return Errors button and cleared by the first error reply that follows, so an
	 * error reply that arrives with no request pending still updates errors[] but opens no dialog.
	 */
	private boolean bGetVMSErrorValues = false;
	/**
	 * Set only after registerCallback succeeds in onServiceConnected; sendVMS333Message needs both
	 * this flag and mService, so commands issued before that point are dropped without notice.
	 */
	private boolean bServiceConnected = false;
	/**
	 * Written only by the EXIF toggle listener; onPause compares it with the value read at view
	 * build time to decide whether Blue2Can needs a restart.
	 */
	private volatile boolean bSwitchEXIFImageDirection = false;
	/**
	 * EXIF direction setting as it was restored from preferences when the view was last built, the
	 * reference value for the comparison in onPause.
	 */
	private volatile boolean bBeforeUpdateSwitchEXIFImageDirection = false;
	
	/**
	 * Records whether the errors dialog is showing: ERRORS_DIALOG just before show, NO_DIALOG
	 * again on dismiss or cancel.
	 */
	int showDialog = 0;
	static final int NO_DIALOG = 0;
	static final int ERRORS_DIALOG = 6;
	/**
	 * One flag per bit of errorValue, bit 0 in errors[0] up to bit 15 in errors[15];
	 * startVMSErrorsDialog maps each entry to one check box.
	 */
	boolean [] errors = new boolean[16];
	
	/**
	 * Last error word parsed from a "$PRHS,VAL,E," reply, shown in the dialog title.
	 */
	int errorValue = 0;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_ENABLE_BT,
	 * so results under the three selector codes are ignored here.
	 */
	private static final int SELECT_BLUETOOTH_DEVICE_ACTIVITY = 3;
	private static final int SELECT_VMS_DEVICE_ACTIVITY = 4;
	private static final int SELECT_BLUE2CAN_DEVICE_ACTIVITY = 5;
    private static final int REQUEST_ENABLE_BT = 321;
	/**
	 * The four indicators stay null until initView assigns them, and the status runnables and
	 * onServiceConnected check for null because a service event can arrive before the view exists.
	 */
	RedGreenStatusButton gpsStatus = null;
	RedGreenStatusButton vmsStatus = null;
	RedGreenStatusButton blue2Can_1_Status = null;
	RedGreenStatusButton blue2Can_2_Status = null;
	EditText VMS333SetDeviceName = null;
	/**
	 * Device name as shown when the view was built, without its "RHS_VMS_" prefix;
	 * check4UpdatedDeviceName sends a rename only when the edited text differs from it.
	 */
	String beforeUpdateSetDeviceName = null;

	/**
	 * Screen-bright wake lock created in onCreate, acquired in every onResume and released in the
	 * matching onPause, which keeps the screen on only while this screen is in front.
	 */
	PowerManager.WakeLock wl;
	PowerManager pm;

	/**
	 * Each of these eight runnables sets one indicator green (true) or red (false); they are
	 * posted through handler so the view change runs on the thread that owns the views.
	 */
	final Runnable mBluetoothGPSConnected = new Runnable() {
		public void run() {
			if (gpsStatus != null)
			gpsStatus.setState(true);	
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"**************************************** Runnable mBluetoothGPSConnected TRUE ! "+System.currentTimeMillis());
	}};
	
	final Runnable mBluetoothGPSDisconnected = new Runnable() {
		public void run() {
			if (gpsStatus != null)
			gpsStatus.setState(false);	
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"**************************************** Runnable mBluetoothGPSDisconnected TRUE ! "+System.currentTimeMillis());
	}};
	
	final Runnable mVMS333Connected = new Runnable() {	
		public void run() {
			if (vmsStatus != null)
			vmsStatus.setState(true);	
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"**************************************** Runnable mVMS333Connected TRUE ! "+System.currentTimeMillis());
	}};
	
	final Runnable mVMS333Disconnected = new Runnable() {
		public void run() {
			if (vmsStatus != null)
			vmsStatus.setState(false);	
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"**************************************** Runnable mVMS333Disconnected TRUE ! "+System.currentTimeMillis());
	}};
	
	final Runnable mBlue2Can_1_Connected = new Runnable() {
		public void run() {
			if (blue2Can_1_Status != null)
			blue2Can_1_Status.setState(true);	
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"**************************************** Runnable mBlue2Can_1_Connected TRUE ! "+System.currentTimeMillis());
	}};
	
	final Runnable mBlue2Can_1_Disconnected = new Runnable() {
		public void run() {
			if (blue2Can_1_Status != null)
			blue2Can_1_Status.setState(false);	
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"**************************************** Runnable mBlue2Can_1_Disconnected TRUE ! "+System.currentTimeMillis());
	}};
	
	final Runnable mBlue2Can_2_Connected = new Runnable() {
		public void run() {
			if (blue2Can_2_Status != null)
			blue2Can_2_Status.setState(true);	
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"**************************************** Runnable mBlue2Can_2_Connected TRUE ! "+System.currentTimeMillis());
	}};
	
	final Runnable mBlue2Can_2_Disconnected = new Runnable() {
		public void run() {
			if (blue2Can_2_Status != null)
			blue2Can_2_Status.setState(false);	
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"**************************************** Runnable mBlue2Can_2_Disconnected TRUE ! "+System.currentTimeMillis());
	}};
	
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper, the main
	 * thread, which is where the status runnables and the error dialog must run.
	 */
	final Handler handler = new Handler();

	/**
	 * Lets the service callback open the errors dialog, which must be built on the main thread, by
	 * posting this runnable instead of calling startVMSErrorsDialog directly.
	 */
	final Runnable mShowErrorDialog = new Runnable() {
		
		public void run() {
			startVMSErrorsDialog();
	}};
	String toastMessage = null;
	
	final Handler mHandler = new Handler();	
			
    /**
     * Reads toastMessage when it runs, not when it is posted, so it shows whatever the field holds
     * at that moment.
     */
    final Runnable mPostToastMessage = new Runnable() {
		
		public void run() {
			Toast.makeText(getApplication(), toastMessage, Toast.LENGTH_LONG).show();
	}};
	String statusMessage = null;
	
	/**
	 * Remote interface to the bound service; null until onServiceConnected and set back to null by
	 * onServiceDisconnected, and every caller checks for null before use.
	 */
	IVMSService mService = null;
	private ServiceConnection mConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mService = IVMSService.Stub.asInterface(service);
			
            try {
            	
            	// The callback is registered before bServiceConnected is set; if registerCallback
            	// throws, the catch below leaves the flag false and skips the initial status
            	// refresh.
            	mService.registerCallback(mCallback);
            	bServiceConnected = true;
            	// Refreshes each indicator that already exists from the service's current view of
            	// its device, because the indicators were first drawn in initView before the
            	// service was bound and so all started red.
            	if (gpsStatus != null) {
            		if (getBlueToothGPSConnectionStatus()) handler.post(mBluetoothGPSConnected);
            		else handler.post(mBluetoothGPSDisconnected);
            	}
            	if (vmsStatus != null && preferences != null) {
            		if (getVMS333DMRTConnectionStatus(preferences.getString("VMS33DMRTDevice", ""))) handler.post(mVMS333Connected);
            		else handler.post(mVMS333Disconnected);
            	}
            	if (blue2Can_1_Status != null && preferences != null) {
            		if (getBlue2Can_ConnectionStatus(preferences.getString("Blue2Can_1_Device", ""))) handler.post(mBlue2Can_1_Connected);
            		else handler.post(mBlue2Can_1_Disconnected);
            	}            	
            	if (blue2Can_2_Status != null && preferences != null) {
            		if (getBlue2Can_ConnectionStatus(preferences.getString("Blue2Can_2_Device", ""))) handler.post(mBlue2Can_2_Connected);
            		else handler.post(mBlue2Can_2_Disconnected);
            	}            	

    	    } catch (RemoteException re) {
    	    	// Do nothing
    	    }

			if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onServiceConnected() "+System.currentTimeMillis());
		}
		
		// Clearing both mService and the flag makes sendVMS333Message and the three status getters
		// fall back to dropping messages and reporting false.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
			bServiceConnected = false;
			if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onServiceDisconnected() "+System.currentTimeMillis());

		}
	};
		
	/**
	 * Service-to-activity callback; the methods that matter here store a reply, parse the error
	 * word, or post an indicator change, while the upload-count methods only log.
	 */
	private IVMSServiceCallback mCallback = new IVMSServiceCallback.Stub() {

		DecimalFormat df = new DecimalFormat("##,###.0");

		public void valueChanged(int value) {
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("MMSProgressActivity","valueChanged() "+value+" "+System.currentTimeMillis());
	    
		}		

		// Upload counters are logged under the tag "MMSProgressActivity" and otherwise ignored by
		// this screen.
		public void imageUploadOkCount(int value) throws RemoteException {
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w("MMSProgressActivity","imageUploadOkCount() "+value+" "+System.currentTimeMillis());
			
		}

		public void imageUploadTotalCount(int value) throws RemoteException {
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w("MMSProgressActivity","imageUploadTotalCount() "+value+" "+System.currentTimeMillis());
			
		}

		public void imageUploadeDuplicateCount(int value) throws RemoteException {
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("MMSProgressActivity","imageUploadeDuplicateCount() "+value+" "+System.currentTimeMillis());
			
		}

		public void imageUploadNBGCount(int value) throws RemoteException {			
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("MMSProgressActivity","imageUploadNBGCount() "+value+" "+System.currentTimeMillis());
			
		}

		public void valuesChanged(int value, int _imageUploadOk, int _imageUploadNBG,
				int _imageUploadDuplicate, int _imageUploadTotal)
				throws RemoteException {
			if(System.getProperty("DEBUG","0").equals("1")) Log.w("MMSProgressActivity","valueChanged() "+value+" "+System.currentTimeMillis());
			
		}
		
		// Keeps the last outgoing message text in statusMessage; nothing else happens on a send.
		public void VMS333MessageSent(String message) throws RemoteException {

			statusMessage = message;
			
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"VMS333MessageSent() "+message+" "+System.currentTimeMillis());
			
		}
		
		// Every received line overwrites statusMessage; only lines that start with the error reply
		// prefix are acted on.
		public void VMS333MessageReceived(String message) throws RemoteException {

			statusMessage = message;			
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"VMS333MessageReceived() "+message+" "+System.currentTimeMillis());
		    
		    if (statusMessage.startsWith("$PRHS,VAL,E,")) {
		    	
		    	// Everything after the prefix is handed to the hex helper, so a reply
		    	// "$PRHS,VAL,E,85" passes "85" and the result becomes errorValue.
		    	errorValue = MediaMapperVMSUtil.getIntFromHexValue(statusMessage.substring("$PRHS,VAL,E,".length()), 0);
		    	// Splits the word into 16 flags; with errorValue 133 (binary 10000101) bits 0, 2
		    	// and 7 are set, so errors[0], errors[2] and errors[7] become true and the other
		    	// 13 false.
		    	for  (int i=0; i < 16; i++) errors[i] = ((errorValue >> i) & 1) != 0;

			    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"VMS333MessageReceived() errorValue ="+errorValue+" "+System.currentTimeMillis());

				// Clearing the flag before posting means only the first error reply after a button
				// press opens a dialog; later replies refresh errors[] silently.
				if (bGetVMSErrorValues) {					
					bGetVMSErrorValues = false;
					handler.post(mShowErrorDialog);
				}
		    }
		}

		// Any Bluetooth GPS connect or disconnect event turns the single GPS indicator green or
		// red; the device name is only logged.
		public void gpsNMEABluetoothConnected(String DeviceName) throws RemoteException {	
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"gpsNMEABluetoothConnected() "+DeviceName+" **************");
		    handler.post(mBluetoothGPSConnected);
			
		}

		public void gpsNMEABluetoothDisconnected() throws RemoteException {
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w(getClass().getName(),"gpsNMEABluetoothDisconnected() **************");
		    handler.post(mBluetoothGPSDisconnected);
			
		}

		// Routes a per-device connection change to one indicator by matching the reported address
		// against the stored device preferences, VMS first, then Blue2Can #1, then Blue2Can #2.
		public void BluetoothDeviceConnectionStatusChanged(String DeviceAddress,
				boolean Connected) throws RemoteException {
		    
			if (DeviceAddress != null && preferences != null) {
		    	
		    	// An unset "VMS33DMRTDevice" is not matched, because indexOf with an empty stored
		    	// address would return 0 for every address. Addresses starting with "VMS" also
		    	// land here, so the Blue2Can branches below only see other addresses.
		    	String VMS33DMRTDevice = preferences.getString("VMS33DMRTDevice", "");
		    	if (DeviceAddress.startsWith("VMS") || (!"".equals(VMS33DMRTDevice) && DeviceAddress.indexOf(VMS33DMRTDevice) != -1)) {
		    		if (Connected) handler.post(mVMS333Connected);
		    		else handler.post(mVMS333Disconnected);
		    	}
		    	else {
		    		// An empty stored "Blue2Can_1_Device" makes indexOf return 0, so every non-VMS
		    		// address then lands on Blue2Can #1 and the #2 branch is reached only when #1
		    		// holds a non-empty value that the address does not contain.
		    		if (DeviceAddress.indexOf(preferences.getString("Blue2Can_1_Device", "")) != -1) {
			    		if (Connected) handler.post(mBlue2Can_1_Connected);
			    		else handler.post(mBlue2Can_1_Disconnected);
		    		}
		    		else if (DeviceAddress.indexOf(preferences.getString("Blue2Can_2_Device", "")) != -1) {
			    		if (Connected) handler.post(mBlue2Can_2_Connected);
			    		else handler.post(mBlue2Can_2_Disconnected);
		    		}		    		
		    	}

			}	
			
		}

		
	}; 
	
	/**
	 * Reads the launch extras, copies the DEBUG preference into the system property that gates
	 * every debug log in this class, and prepares the window and wake lock; the view itself is
	 * built later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		preferences = new MMMSharedPreferences(context);
		Intent intent = getIntent();
		try {

			// The extras arrive as byte arrays and are turned into Strings with the platform
			// default charset; a missing extra gives a null array, the String constructor throws,
			// and the catch below nulls all three device fields.
			showAdvanced = new String(intent.getByteArrayExtra("ShowAdvanced"));
			if (showAdvanced != null && showAdvanced.equals("true")) bLongPress = true;
			preferenceDeviceName = new String(intent.getByteArrayExtra("BlueToothDevicePrefName"));
			preferenceAddressName = new String(intent.getByteArrayExtra("BlueToothAddressPrefName"));
			deviceType = new String(intent.getByteArrayExtra("DeviceType"));			
			if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"getIntent() preferenceDeviceName = "+preferenceDeviceName+" "+preferenceAddressName+" deviceType = "+deviceType);
			
		}
		catch (Exception e) {
			e.printStackTrace();
			preferenceDeviceName = null;
			preferenceAddressName = null;
			deviceType = null;
		}
		
		// Any of the three missing means the launch was incomplete, so the activity asks to
		// finish.
		if (preferenceDeviceName == null || preferenceAddressName == null ||deviceType == null) {
			if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"getIntent() preferenceDeviceName = NULL !!! OR preferenceDeviceName = NULL !!! OR deviceType = NULL !!!");
			finish();
		}
		
		// Copying the stored DEBUG value into the system property here makes every later
		// System.getProperty("DEBUG") check in this class follow the user's setting, "1" to log
		// and anything else to stay quiet.
		String debug = preferences.getString("DEBUG", "0");
		System.setProperty("DEBUG",debug);
			
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DITHER);
		
		pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen on briefly after release in onPause instead of letting
		// it dim at once.
		wl=pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,"MediaMapperVMS");
		
		// requestWindowFeature must come before any setContentView call; setContentView only
		// happens in onResume, so this order holds.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onCreate() "+System.currentTimeMillis());

	}
	
	/**
	 * Refreshes the display details each resume; initView reads dd.scaledDensity and
	 * dd.bLargeScreen for every button size, so it must run first.
	 */
	private void setUpDisplay() {
		dd = ActivityDisplay.getDisplayDetails(this);
	}
	

	/**
	 * Rebuilds the whole view on every resume, so any preference change made while a selector
	 * activity was in front is shown when this screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setUpDisplay();
		// initView runs before bindService below, so sends it issues in the non-advanced layout
		// only reach the device if mService and bServiceConnected are already set at this point.
		setContentView(initView());		
		try {
			
			// Starts GPSService with the command "start" as bytes; a failure is only logged when
			// DEBUG is "1", and the rest of the resume still runs.
			Intent intent = new Intent(context,GPSService.class);
			intent.putExtra("com.IxdaZo.VMS.GPSCommand","start".getBytes());
			context.startService(intent);
			
		}
		catch (Exception e ) {
			if(System.getProperty("DEBUG","0").equals("1")) Log.e(TAG,"Exception starting GPSService: "+e.toString());
		}
		startBlue2Can();
		// BIND_AUTO_CREATE creates Blue2CanService if it is not already running; mConnection then
		// receives the binder and registers mCallback.
		bindService(new Intent(context, Blue2CanService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Balanced by wl.release() in onPause; each resume acquires once and each pause releases
		// once.
		wl.acquire();
	    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onResume() "+System.currentTimeMillis());

	}
	
	/**
	 * Order matters here: the device name check and the Blue2Can restart happen while the service
	 * is still bound, and unregistering and unbinding come last.
	 */
	protected void onPause() {
		super.onPause();
		// Runs before unbindService because sendVMS333Message needs mService and bServiceConnected
		// to deliver the rename.
		check4UpdatedDeviceName();
		// A differing pair means the EXIF toggle ended in a different state from the one restored
		// when the view was built, for example restored false and switched on.
		if (bBeforeUpdateSwitchEXIFImageDirection != bSwitchEXIFImageDirection) {
			restartBlue2Can();
			// Pauses the calling thread for 1234 ms after sending the restart command and before
			// the callback is unregistered and the service unbound; any exception from the sleep
			// is ignored.
			try {Thread.sleep(1234);} catch (Exception e) {}		
		}		
		wl.release();
		if (mService != null) {
	        try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
		// Always called, even if mService is null, matching the bindService made in every
		// onResume.
		unbindService(mConnection);
		if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onPause() "+System.currentTimeMillis());
	}


	/**
	 * Sends a rename command only when the name field exists, its validated text is non-empty, and
	 * that text differs from the name shown at build time.
	 */
	private void check4UpdatedDeviceName() {
		if (VMS333SetDeviceName != null && beforeUpdateSetDeviceName != null) {
			String updatedDeviceName = validateDeviceNameText(VMS333SetDeviceName.getText().toString().trim());
			// Example: stored "RHS_VMS_Truck1" was shown as "Truck1"; editing it to "Truck2" sends
			// "$PRHS,CMD,n,Truck2\r\n", while clearing it or typing "T2" validates to "" and sends
			// nothing.
			if (!updatedDeviceName.equals("") && !updatedDeviceName.equals(beforeUpdateSetDeviceName)) {
				sendVMS333Message("$PRHS,CMD,n,"+updatedDeviceName+"\r\n");
				if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"check4UpdatedDeviceName() Set New Bluetooth Friendly name = "+updatedDeviceName+" Old name = " +beforeUpdateSetDeviceName);
			}
		}
	}


	/**
	 * Normalises a proposed device name: empty stays empty, fewer than 3 characters becomes "",
	 * more than 12 is cut to 12, and the field separators '$', ',', CR and LF become spaces so the
	 * name cannot break the command line.
	 */
	private String validateDeviceNameText(String text) {
		
		
	    String deviceText = text;

	    if (!deviceText.equals("")) {
	    	// Returning "" here is how check4UpdatedDeviceName learns to skip the rename; "AB"
	    	// becomes "" while "ABC" passes.
	    	if (deviceText.length() < 3) deviceText = "";
	    	else {
	    		// "MyVehicleCamera01" has 17 characters and becomes "MyVehicleCam"; truncation
	    		// happens before the character replacement, so the result is never longer than 12.
	    		if (deviceText.length() > 12) deviceText = deviceText.substring(0, 12);
	    		// sanitise -- no $, ',', \r, or \n
			    deviceText = deviceText.replace('$',' ');
			    deviceText = deviceText.replace(',',' ');
			    deviceText = deviceText.replace('\r',' ');
			    deviceText = deviceText.replace('\n',' ');
			    
	    	}
	    }
	    return deviceText;
	}
	
	/**
	 * Removes a leading "RHS_VMS_" so only the user-editable part of the name is shown; a null or
	 * unprefixed name comes back unchanged.
	 */
	private String stripDeviceNamePrefix(String fullName) {
		
		String noPrefixName = fullName;
		
		if (fullName != null && fullName.startsWith("RHS_VMS_")) {
			noPrefixName = fullName.substring("RHS_VMS_".length());
		}
		
		return noPrefixName;
	}


	/**
	 * Records the command in the "B2CCommand" preference and also passes it as a byte-array extra,
	 * then starts Blue2CanService; a failure is only logged when DEBUG is "1".
	 */
	private void startBlue2Can() {
		putPref("B2CCommand", "start");
		try {
			
			Intent intent = new Intent(context,Blue2CanService.class);
			intent.putExtra("B2CCommand","start".getBytes());
			
			context.startService(intent);
			
		}
		catch (Exception e ) {
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w("Exception starting Blue2CanService: ",e.toString());
		}
		
	}

	
	/**
	 * Same path as startBlue2Can but with "restart"; onPause calls it when the EXIF direction
	 * setting changed.
	 */
	private void restartBlue2Can() {
		putPref("B2CCommand", "restart");
		try {
			
			Intent intent = new Intent(context,Blue2CanService.class);
			intent.putExtra("B2CCommand","restart".getBytes());
			
			context.startService(intent);
			
		}
		catch (Exception e ) {
		    if(System.getProperty("DEBUG","0").equals("1")) Log.w("Exception restarting Blue2CanService: ",e.toString());
		}
	}

	/**
	 * Inflates the settings layout and wires every control; each toggle follows one pattern:
	 * attach a listener that recolours the button, sends a command and stores it, then restore the
	 * checked state from the stored preference.
	 */
	private View initView() {
		
		View tld = getLayoutInflater().inflate(R.layout.vms333_data_dialog, null);

		LinearLayout advanced = (LinearLayout) tld.findViewById(R.id.Advanced);
		// Without the long-press flag the advanced controls are hidden and logged data and DSLR
		// shutter events are forced on, both sent to the device and stored so later sessions
		// restore them as on.
		if (bLongPress == false) {
			advanced.setVisibility(View.GONE);
			sendVMS333Message("$PRHS,CMD,Q,1\r\n");
			putPref("SwitchLoggedData", "$PRHS,CMD,Q,1");
			sendVMS333Message("$PRHS,CMD,S,1\r\n");
			putPref("SwitchDSLRShutterEvents", "$PRHS,CMD,S,1");
		}
		else {
			
			ToggleButton SwitchGPSData = (ToggleButton) tld.findViewById(R.id.SwitchGPSData);
			if (SwitchGPSData != null) {
				
				SwitchGPSData.setTextAppearance(context, R.style.ToggleTextStyle);
				// Green with " ON " when checked and red with "OFF" otherwise; the stored value is
				// the exact command line without CR LF, which lets the restore code below compare
				// against it.
				SwitchGPSData.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
										
						if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchGPSData.setOnCheckedChangeListener() "+isChecked);
	    	    		
						if (isChecked) {
							SwitchGPSData.setBackgroundColor(Color.rgb(0, 221, 0)); 
							SwitchGPSData.setTextOn(" ON ");
							sendVMS333Message("$PRHS,CMD,G,1\r\n");
							putPref("SwitchGPSData", "$PRHS,CMD,G,1");
							
						}	
						else {
							SwitchGPSData.setBackgroundColor(Color.rgb(204, 0, 0)); 
							SwitchGPSData.setTextOn("OFF");
							sendVMS333Message("$PRHS,CMD,G,0\r\n");
							
							putPref("SwitchGPSData", "$PRHS,CMD,G,0");
							
						}
					}
					
				});
			
				// A missing preference defaults to the off command, so a fresh install shows this
				// toggle off.
				String SwitchGPSDataStatusString = preferences.getString("SwitchGPSData", "$PRHS,CMD,G,0");
				if(SwitchGPSDataStatusString.equals("$PRHS,CMD,G,1")) {
					SwitchGPSData.setBackgroundColor(Color.rgb(0, 221, 0)); 
					SwitchGPSData.setTextOn(" ON ");
					// The listener is already attached, so if the layout starts unchecked this
					// setChecked(true) fires it, which resends the on command to the device;
					// putPref then writes nothing because the value is unchanged.
					SwitchGPSData.setChecked(true);
				}
				else {
					SwitchGPSData.setBackgroundColor(Color.rgb(204, 0, 0)); 
					SwitchGPSData.setTextOn("OFF");
					SwitchGPSData.setChecked(false);
				}
			
			}
			
			ToggleButton SwitchLoggedData = (ToggleButton) tld.findViewById(R.id.SwitchLoggedData);
			if (SwitchLoggedData != null) {
				
				SwitchLoggedData.setTextAppearance(context, R.style.ToggleTextStyle);
				SwitchLoggedData.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
										
						if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchLoggedData.setOnCheckedChangeListener() "+isChecked);
	    	    		
						if (isChecked) {
							SwitchLoggedData.setBackgroundColor(Color.rgb(0, 221, 0)); 
							SwitchLoggedData.setTextOn(" ON ");
							sendVMS333Message("$PRHS,CMD,Q,1\r\n");
							putPref("SwitchLoggedData", "$PRHS,CMD,Q,1");
							
						}	
						else {
							SwitchLoggedData.setBackgroundColor(Color.rgb(204, 0, 0)); 
							SwitchLoggedData.setTextOn("OFF");
							sendVMS333Message("$PRHS,CMD,Q,0\r\n");
							putPref("SwitchLoggedData", "$PRHS,CMD,Q,0");
							
						}
					}
					
				});
			
				String SwitchLoggedDataStatusString = preferences.getString("SwitchLoggedData", "$PRHS,CMD,Q,0");
				if(SwitchLoggedDataStatusString.equals("$PRHS,CMD,Q,1")) {
					SwitchLoggedData.setBackgroundColor(Color.rgb(0, 221, 0)); 
					SwitchLoggedData.setTextOn(" ON ");
					SwitchLoggedData.setChecked(true);
				}
				else {
					SwitchLoggedData.setBackgroundColor(Color.rgb(204, 0, 0)); 
					SwitchLoggedData.setTextOn("OFF");
					SwitchLoggedData.setChecked(false);
				}
			}
			
			ToggleButton SwitchDSLRShutterEvents = (ToggleButton) tld.findViewById(R.id.SwitchDSLRShutterEvents);
			if (SwitchDSLRShutterEvents != null) {
				
				SwitchDSLRShutterEvents.setTextAppearance(context, R.style.ToggleTextStyle);
				SwitchDSLRShutterEvents.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
										
						if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchDSLRShutterEvents.setOnCheckedChangeListener() "+isChecked);
	    	    		
						if (isChecked) {
							SwitchDSLRShutterEvents.setBackgroundColor(Color.rgb(0, 221, 0)); 
							SwitchDSLRShutterEvents.setTextOn(" ON ");
							sendVMS333Message("$PRHS,CMD,S,1\r\n");
							putPref("SwitchDSLRShutterEvents", "$PRHS,CMD,S,1");
							
						}	
						else {
							SwitchDSLRShutterEvents.setBackgroundColor(Color.rgb(204, 0, 0)); 
							SwitchDSLRShutterEvents.setTextOn("OFF");
							sendVMS333Message("$PRHS,CMD,S,0\r\n");
							putPref("SwitchDSLRShutterEvents", "$PRHS,CMD,S,0");
							
						}
					}
					
				});
			
				String SwitchDSLRShutterEventsStatusString = preferences.getString("SwitchDSLRShutterEvents", "$PRHS,CMD,S,0");
				if(SwitchDSLRShutterEventsStatusString.equals("$PRHS,CMD,S,1")) {
					SwitchDSLRShutterEvents.setBackgroundColor(Color.rgb(0, 221, 0)); 
					SwitchDSLRShutterEvents.setTextOn(" ON ");
					SwitchDSLRShutterEvents.setChecked(true);
				}
				else {
					SwitchDSLRShutterEvents.setBackgroundColor(Color.rgb(204, 0, 0)); 
					SwitchDSLRShutterEvents.setTextOn("OFF");
					SwitchDSLRShutterEvents.setChecked(false);
				}
			}

			ToggleButton SwitchNavigationEvents = (ToggleButton) tld.findViewById(R.id.SwitchNavigationEvents);
			if (SwitchNavigationEvents != null) {
				
				SwitchNavigationEvents.setTextAppearance(context, R.style.ToggleTextStyle);
				SwitchNavigationEvents.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
										
						if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchNavigationEvents.setOnCheckedChangeListener() "+isChecked);
	    	    		
						if (isChecked) {
							SwitchNavigationEvents.setBackgroundColor(Color.rgb(0, 221, 0)); 
							SwitchNavigationEvents.setTextOn(" ON ");
							sendVMS333Message("$PRHS,CMD,N,1\r\n");
							putPref("SwitchNavigationEvents", "$PRHS,CMD,N,1");
							
						}	
						else {
							SwitchNavigationEvents.setBackgroundColor(Color.rgb(204, 0, 0)); 
							SwitchNavigationEvents.setTextOn("OFF");
							sendVMS333Message("$PRHS,CMD,N,0\r\n");
							putPref("SwitchNavigationEvents", "$PRHS,CMD,N,0");
							
						}
					}
					
				});
			
				String SwitchNavigationEventsStatusString = preferences.getString("SwitchNavigationEvents", "$PRHS,CMD,N,0");
				if(SwitchNavigationEventsStatusString.equals("$PRHS,CMD,N,1")) {
					SwitchNavigationEvents.setBackgroundColor(Color.rgb(0, 221, 0)); 
					SwitchNavigationEvents.setTextOn(" ON ");
					SwitchNavigationEvents.setChecked(true);
				}
				else {
					SwitchNavigationEvents.setBackgroundColor(Color.rgb(204, 0, 0)); 
					SwitchNavigationEvents.setTextOn("OFF");
					SwitchNavigationEvents.setChecked(false);
				}
			}
			ToggleButton SwitchLaserData = (ToggleButton) tld.findViewById(R.id.SwitchLaserData);
			if (SwitchLaserData != null) {
				
				SwitchLaserData.setTextAppearance(context, R.style.ToggleTextStyle);
				SwitchLaserData.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
										
						if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchLaserData.setOnCheckedChangeListener() "+isChecked);
	    	    		
						if (isChecked) {
							SwitchLaserData.setBackgroundColor(Color.rgb(0, 221, 0)); 
							SwitchLaserData.setTextOn(" ON ");
							sendVMS333Message("$PRHS,CMD,L,1\r\n");
							putPref("SwitchLaserData", "$PRHS,CMD,L,1");
							
						}	
						else {
							SwitchLaserData.setBackgroundColor(Color.rgb(204, 0, 0)); 
							SwitchLaserData.setTextOn("OFF");
							sendVMS333Message("$PRHS,CMD,L,0\r\n");
							putPref("SwitchLaserData", "$PRHS,CMD,L,0");
							
						}
					}
					
				});
			
				String SwitchLaserDataStatusString = preferences.getString("SwitchLaserData", "$PRHS,CMD,L,0");
				if(SwitchLaserDataStatusString.equals("$PRHS,CMD,L,1")) {
					SwitchLaserData.setBackgroundColor(Color.rgb(0, 221, 0)); 
					SwitchLaserData.setTextOn(" ON ");
					SwitchLaserData.setChecked(true);
				}
				else {
					SwitchLaserData.setBackgroundColor(Color.rgb(204, 0, 0)); 
					SwitchLaserData.setTextOn("OFF");
					SwitchLaserData.setChecked(false);
				}
			}
			ToggleButton SwitchHAGLData = (ToggleButton) tld.findViewById(R.id.SwitchHAGLData);
			if (SwitchHAGLData != null) {
				
				SwitchHAGLData.setTextAppearance(context, R.style.ToggleTextStyle);
				SwitchHAGLData.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
										
						if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchHAGLData.setOnCheckedChangeListener() "+isChecked);
	    	    		
						if (isChecked) {
							SwitchHAGLData.setBackgroundColor(Color.rgb(0, 221, 0)); 
							SwitchHAGLData.setTextOn(" ON ");
							// HAGL is stored as a plain "true"/"false" preference only; no device
							// command is sent for it.
							putPref("SwitchHAGLData", "true");
							
						}	
						else {
							SwitchHAGLData.setBackgroundColor(Color.rgb(204, 0, 0)); 
							SwitchHAGLData.setTextOn("OFF");
							putPref("SwitchHAGLData", "false");
							
						}
					}
					
				});
			
				String SwitchHAGLDataStatusString = preferences.getString("SwitchHAGLData", "false");
				if(SwitchHAGLDataStatusString.equals("true")) {
					SwitchHAGLData.setBackgroundColor(Color.rgb(0, 221, 0)); 
					SwitchHAGLData.setTextOn(" ON ");
					SwitchHAGLData.setChecked(true);
				}
				else {
					SwitchHAGLData.setBackgroundColor(Color.rgb(204, 0, 0)); 
					SwitchHAGLData.setTextOn("OFF");
					SwitchHAGLData.setChecked(false);
				}
			}
			
		}

		
		// Beeps and text-to-speech sit outside the advanced branch, so they are wired in both
		// layouts.
		ToggleButton SwitchBeepsEnabled = (ToggleButton) tld.findViewById(R.id.SwitchBeepsEnabled);
		if (SwitchBeepsEnabled != null) {
			
			SwitchBeepsEnabled.setTextAppearance(context, R.style.ToggleTextStyle);
			SwitchBeepsEnabled.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {							
					if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchBeepsEnabled.setOnCheckedChangeListener() "+isChecked);
					
					if (isChecked) {
						SwitchBeepsEnabled.setBackgroundColor(Color.rgb(0, 221, 0)); 
						SwitchBeepsEnabled.setTextOn(" ON ");
						sendVMS333Message("$PRHS,CMD,b,1\r\n");
						putPref("SwitchBeepsEnabled", "$PRHS,CMD,b,1");
						
					}	
					else {
						SwitchBeepsEnabled.setBackgroundColor(Color.rgb(204, 0, 0)); 
						SwitchBeepsEnabled.setTextOn("OFF");
						sendVMS333Message("$PRHS,CMD,b,0\r\n");
						putPref("SwitchBeepsEnabled", "$PRHS,CMD,b,0");
						
					}
				}
				
			});
		
			String SwitchBeepsEnabledStatusString = preferences.getString("SwitchBeepsEnabled", "$PRHS,CMD,b,0");
			if(SwitchBeepsEnabledStatusString.equals("$PRHS,CMD,b,1")) {
				SwitchBeepsEnabled.setBackgroundColor(Color.rgb(0, 221, 0)); 
				SwitchBeepsEnabled.setTextOn(" ON ");
				SwitchBeepsEnabled.setChecked(true);
			}
			else {
				SwitchBeepsEnabled.setBackgroundColor(Color.rgb(204, 0, 0)); 
				SwitchBeepsEnabled.setTextOn("OFF");
				SwitchBeepsEnabled.setChecked(false);
			}
		}		

		ToggleButton SwitchTextToSpeechEnabled = (ToggleButton) tld.findViewById(R.id.SwitchTextToSpeechEnabled);
		if (SwitchTextToSpeechEnabled != null) {
			
			SwitchTextToSpeechEnabled.setTextAppearance(context, R.style.ToggleTextStyle);
			SwitchTextToSpeechEnabled.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {							
					if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchTextToSpeechEnabled.setOnCheckedChangeListener() "+isChecked);
					
					if (isChecked) {
						SwitchTextToSpeechEnabled.setBackgroundColor(Color.rgb(0, 221, 0)); 
						SwitchTextToSpeechEnabled.setTextOn(" ON ");
						// Text-to-speech is a preference only, stored as "true"/"false", with
						// nothing sent to the device.
						putPref("SwitchTextToSpeechEnabled", "true");
						
					}	
					else {
						SwitchTextToSpeechEnabled.setBackgroundColor(Color.rgb(204, 0, 0)); 
						SwitchTextToSpeechEnabled.setTextOn("OFF");
						putPref("SwitchTextToSpeechEnabled", "false");
						
					}
				}
				
			});
		
			String SwitchTextToSpeechEnabledStatusString = preferences.getString("SwitchTextToSpeechEnabled", "false");
			if(SwitchTextToSpeechEnabledStatusString.equals("true")) {
				SwitchTextToSpeechEnabled.setBackgroundColor(Color.rgb(0, 221, 0)); 
				SwitchTextToSpeechEnabled.setTextOn(" ON ");
				SwitchTextToSpeechEnabled.setChecked(true);
			}
			else {
				SwitchTextToSpeechEnabled.setBackgroundColor(Color.rgb(204, 0, 0)); 
				SwitchTextToSpeechEnabled.setTextOn("OFF");
				SwitchTextToSpeechEnabled.setChecked(false);
			}
		}		

		
		// Base button unit scaled for the screen: with scaledDensity 1.5, i1 is 48, so selectors
		// are 240 by 48 with text size (48/3)*2 = 32; integer division drops remainders, so i1 of
		// 50 also gives 32.
		int i1 = (int) (32 * dd.scaledDensity);

		VMS333SetDeviceName = (EditText) tld.findViewById(R.id.VMS333SetDeviceName);		
		// The device name preference is keyed "RHS_VMS_" and holds the full prefixed name; an
		// absent key gives "" and an empty field.
		beforeUpdateSetDeviceName = stripDeviceNamePrefix(preferences.getString("RHS_VMS_", ""));
		VMS333SetDeviceName.setText(beforeUpdateSetDeviceName);		
		
		ButtonSelectView selectVMS33DMRT = (ButtonSelectView) tld.findViewById(R.id.setup_select_VMS333DMRTDevice);
		selectVMS33DMRT.setWidthHeight(i1*5, i1, dd.bLargeScreen);
		selectVMS33DMRT.setTextSize((i1/3)*2);   	
		// An empty stored VMS address shows the generic label instead of an address.
		String BlueToothDevice = preferences.getString("VMS33DMRTDevice", "");		
		if (!"".equals(BlueToothDevice)) {
			selectVMS33DMRT.setText(BlueToothDevice);			
		}		
		else selectVMS33DMRT.setText("Any VMS33");						

		selectVMS33DMRT.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {

			    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onClick() selectVMS33DMRT");
			    
    	    	
				Intent intent = new Intent(context,SelectVMSDeviceActivity.class);
				intent.putExtra("ParameterPrefName", "VMS33DMRTDevice".getBytes());
				// The picker gets a comma list built from the stored address list with every "VMS"
				// removed plus a trailing ",Any VMS333"; for example "VMSA,VMSB" becomes "A,B,Any
				// VMS333".
				String VMSAddressList = preferences.getString("VMSAddressList", null);
				StringBuffer sb = new StringBuffer();
				if (VMSAddressList != null) {					
					sb.append(VMSAddressList.replaceAll("VMS", ""));
					sb.append(",Any VMS333");
				}
				else {
					// With no stored list the picker offers only the generic choice, followed by a
					// trailing comma.
					sb.append("Any VMS333,");
					
				}
				intent.putExtra("ParameterValuesName", sb.toString().getBytes());

				intent.putExtra("ParameterDefaultValue", "Any VMS333".getBytes());				
				intent.putExtra("DialogHeading", "Select VMS device".getBytes());
				startActivityForResult(intent,SELECT_VMS_DEVICE_ACTIVITY);
					
			}});

		vmsStatus = (RedGreenStatusButton) tld.findViewById(R.id.setup_status_VMS333DMRT);
		if (dd.bLargeScreen) vmsStatus.setWidthHeight(64, 64, dd.bLargeScreen);
		else vmsStatus.setWidthHeight(48, 48, dd.bLargeScreen);		
		// Drawn before the service is bound on a fresh resume, so with mService null this starts
		// red until onServiceConnected refreshes it.
		vmsStatus.setState(getVMS333DMRTConnectionStatus(BlueToothDevice));
		
		ButtonSelectView selectBlue2Can_1 = (ButtonSelectView) tld.findViewById(R.id.setup_select_Blue2Can_1_Device);
		selectBlue2Can_1.setWidthHeight(i1*5, i1, dd.bLargeScreen);
		selectBlue2Can_1.setTextSize((i1/3)*2);   	
		// BlueToothDevice is reused for each selector in turn, so each status call below must stay
		// directly after the matching getString.
		BlueToothDevice = preferences.getString("Blue2Can_1_Device", "");		
		if (!"".equals(BlueToothDevice)) {
			selectBlue2Can_1.setText(BlueToothDevice);			
		}		
		else selectBlue2Can_1.setText("Any Blue2Can");						

		selectBlue2Can_1.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {

			    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onClick() selectBlue2Can_1");
			    
    	    	
				Intent intent = new Intent(context,SelectBlue2CanDeviceActivity.class);
				intent.putExtra("ParameterPrefName", "Blue2Can_1_Device".getBytes());
				
				String Blue2CanAddressList = preferences.getString("Blue2CanAddressList", null);
				StringBuffer sb = new StringBuffer();
				if (Blue2CanAddressList != null) {					
					// Unlike the VMS list, the Blue2Can list is passed without prefix stripping
					// and always gains "None" and "Any Blue2Can" choices.
					sb.append(Blue2CanAddressList);
					sb.append(",None,Any Blue2Can");
				}
				else {
					sb.append("None,Any Blue2Can");
					
				}						
				intent.putExtra("ParameterValuesName", sb.toString().getBytes());

				intent.putExtra("ParameterDefaultValue", "Any Blue2Can".getBytes());
				intent.putExtra("DialogHeading", "Select Blue2Can #1 device".getBytes());
				startActivityForResult(intent,SELECT_BLUE2CAN_DEVICE_ACTIVITY);
					
			}});

		blue2Can_1_Status = (RedGreenStatusButton) tld.findViewById(R.id.setup_status_Blue2Can_1);
		if (dd.bLargeScreen) blue2Can_1_Status.setWidthHeight(64, 64, dd.bLargeScreen);
		else blue2Can_1_Status.setWidthHeight(48, 48, dd.bLargeScreen);		
		// A stored "None" short-circuits to red in getBlue2Can_ConnectionStatus without asking the
		// service.
		blue2Can_1_Status.setState(getBlue2Can_ConnectionStatus(BlueToothDevice));
		
		ButtonSelectView selectBlue2Can_2 = (ButtonSelectView) tld.findViewById(R.id.setup_select_Blue2Can_2_Device);
		selectBlue2Can_2.setWidthHeight(i1*5, i1, dd.bLargeScreen);
		selectBlue2Can_2.setTextSize((i1/3)*2);   	
		BlueToothDevice = preferences.getString("Blue2Can_2_Device", "");		
		if (!"".equals(BlueToothDevice)) {
			selectBlue2Can_2.setText(BlueToothDevice);			
		}		
		else selectBlue2Can_2.setText("Any Blue2Can");						

		selectBlue2Can_2.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {

			    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onClick() selectBlue2Can_2");
			    
    	    	
				Intent intent = new Intent(context,SelectBlue2CanDeviceActivity.class);
				intent.putExtra("ParameterPrefName", "Blue2Can_2_Device".getBytes());
				
				String Blue2CanAddressList = preferences.getString("Blue2CanAddressList", null);
				StringBuffer sb = new StringBuffer();
				if (Blue2CanAddressList != null) {					
					sb.append(Blue2CanAddressList);
					sb.append(",None,Any Blue2Can");
				}
				else {
					sb.append("None,Any Blue2Can");
					
				}						
				intent.putExtra("ParameterValuesName", sb.toString().getBytes());

				intent.putExtra("ParameterDefaultValue", "Any Blue2Can".getBytes());
				intent.putExtra("DialogHeading", "Select Blue2Can #2 device".getBytes());
				startActivityForResult(intent,SELECT_BLUE2CAN_DEVICE_ACTIVITY);
					
			}});

		blue2Can_2_Status = (RedGreenStatusButton) tld.findViewById(R.id.setup_status_Blue2Can_2);
		if (dd.bLargeScreen) blue2Can_2_Status.setWidthHeight(64, 64, dd.bLargeScreen);
		else blue2Can_2_Status.setWidthHeight(48, 48, dd.bLargeScreen);		
		blue2Can_2_Status.setState(getBlue2Can_ConnectionStatus(BlueToothDevice));
		
		// This toggle also maintains bSwitchEXIFImageDirection, and its restore step records
		// bBeforeUpdateSwitchEXIFImageDirection for the change check in onPause.
		ToggleButton SwitchEXIFImageDirection = (ToggleButton) tld.findViewById(R.id.SwitchEXIFImageDirection);
		if (SwitchEXIFImageDirection != null) {
			
			SwitchEXIFImageDirection.setTextAppearance(context, R.style.ToggleTextStyle);
			SwitchEXIFImageDirection.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
									
					if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchEXIFImageDirection.setOnCheckedChangeListener() "+isChecked);
    	    		
					if (isChecked) {
						SwitchEXIFImageDirection.setBackgroundColor(Color.rgb(0, 221, 0)); 
						SwitchEXIFImageDirection.setTextOn(" ON ");
						bSwitchEXIFImageDirection = true;
						putPref("SwitchEXIFImageDirection", "true");
					}	
					else {
						SwitchEXIFImageDirection.setBackgroundColor(Color.rgb(204, 0, 0)); 
						SwitchEXIFImageDirection.setTextOn("OFF");
						bSwitchEXIFImageDirection = false;
						putPref("SwitchEXIFImageDirection", "false");
					}
				}
				
			});
		
			String SwitchEXIFImageDirectionStatusString = preferences.getString("SwitchEXIFImageDirection", "false");
			if(SwitchEXIFImageDirectionStatusString.equals("true")) {
				SwitchEXIFImageDirection.setBackgroundColor(Color.rgb(0, 221, 0)); 
				SwitchEXIFImageDirection.setTextOn(" ON ");
				SwitchEXIFImageDirection.setChecked(true);
				// Only the restore step sets the "before" value, while bSwitchEXIFImageDirection
				// changes only through the listener; when a restored true fires the listener both
				// end up true, so no restart is triggered just by opening the screen.
				bBeforeUpdateSwitchEXIFImageDirection = true;
			}
			else {
				SwitchEXIFImageDirection.setBackgroundColor(Color.rgb(204, 0, 0)); 
				SwitchEXIFImageDirection.setTextOn("OFF");
				SwitchEXIFImageDirection.setChecked(false);
				bBeforeUpdateSwitchEXIFImageDirection = false;
			}
		}
		
		ToggleButton SwitchRangeFinder = (ToggleButton) tld.findViewById(R.id.SwitchRangeFinder);
		if (SwitchRangeFinder != null) {
			
			SwitchRangeFinder.setTextAppearance(context, R.style.ToggleTextStyle);
			SwitchRangeFinder.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
									
					if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchRangeFinder.setOnCheckedChangeListener() "+isChecked);
    	    		
					if (isChecked) {
						SwitchRangeFinder.setBackgroundColor(Color.rgb(0, 221, 0)); 
						SwitchRangeFinder.setTextOn(" ON ");
						// Range finder is a local flag plus a "true"/"false" preference; nothing
						// is sent to the device.
						bSwitchRangeFinder = true;
						putPref("SwitchRangeFinder", "true");
					}	
					else {
						SwitchRangeFinder.setBackgroundColor(Color.rgb(204, 0, 0)); 
						SwitchRangeFinder.setTextOn("OFF");
						bSwitchRangeFinder = false;
						putPref("SwitchRangeFinder", "false");
					}
				}
				
			});
		
			String SwitchRangeFinderStatusString = preferences.getString("SwitchRangeFinder", "false");
			if(SwitchRangeFinderStatusString.equals("true")) {
				SwitchRangeFinder.setBackgroundColor(Color.rgb(0, 221, 0)); 
				SwitchRangeFinder.setTextOn(" ON ");
				SwitchRangeFinder.setChecked(true);
			}
			else {
				SwitchRangeFinder.setBackgroundColor(Color.rgb(204, 0, 0)); 
				SwitchRangeFinder.setTextOn("OFF");
				SwitchRangeFinder.setChecked(false);
			}
		}
		
		ToggleButton SwitchRedLED = (ToggleButton) tld.findViewById(R.id.SwitchRedLED);
		if (SwitchRedLED != null) {
			
			SwitchRedLED.setTextAppearance(context, R.style.ToggleTextStyle);
			SwitchRedLED.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
									
					if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchRedLED.setOnCheckedChangeListener() "+isChecked);
    	    		
					if (isChecked) {
						SwitchRedLED.setBackgroundColor(Color.rgb(0, 221, 0)); 
						SwitchRedLED.setTextOn(" ON ");
						sendVMS333Message("$PRHS,CMD,l,1\r\n");
						putPref("SwitchRedLED", "$PRHS,CMD,l,1");
						
					}	
					else {
						SwitchRedLED.setBackgroundColor(Color.rgb(204, 0, 0)); 
						SwitchRedLED.setTextOn("OFF");
						sendVMS333Message("$PRHS,CMD,l,0\r\n");						
						putPref("SwitchRedLED", "$PRHS,CMD,l,0");
						
					}
				}
				
			});
		
			String SwitchRedLEDStatusString = preferences.getString("SwitchRedLED", "$PRHS,CMD,l,0");
			if(SwitchRedLEDStatusString.equals("$PRHS,CMD,l,1")) {
				SwitchRedLED.setBackgroundColor(Color.rgb(0, 221, 0)); 
				SwitchRedLED.setTextOn(" ON ");
				SwitchRedLED.setChecked(true);
			}
			else {
				SwitchRedLED.setBackgroundColor(Color.rgb(204, 0, 0)); 
				SwitchRedLED.setTextOn("OFF");
				SwitchRedLED.setChecked(false);
			}
		}
		
		// The two GPS source toggles exclude each other: both are looked up first so each listener
		// can reach the other.
		ToggleButton SwitchUseAndroidGPS = (ToggleButton) tld.findViewById(R.id.SwitchUseAndroidGPS);
		ToggleButton SwitchUseBluetoothGPS = (ToggleButton) tld.findViewById(R.id.SwitchUseBluetoothGPS);
		if (SwitchUseAndroidGPS != null) {
			
			SwitchUseAndroidGPS.setTextAppearance(context, R.style.ToggleTextStyle);
			SwitchUseAndroidGPS.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
									
					if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchUseAndroidGPS.setOnCheckedChangeListener() "+isChecked);
    	    		
					if (isChecked) {
						SwitchUseAndroidGPS.setBackgroundColor(Color.rgb(0, 221, 0)); 
						SwitchUseAndroidGPS.setTextOn(" ON ");
						sendVMS333Message("$UseAndroidGPS_ON\r\n");
						putPref("SwitchUseAndroidGPS", "$UseAndroidGPS_ON");
						// Unchecking the Bluetooth toggle fires its own listener, which sends
						// "$UseBluetoothGPS_OFF" and stores the off state and "BlueToothGPS"
						// false, so both the device and preferences end with only one source on.
						if (SwitchUseBluetoothGPS != null && SwitchUseBluetoothGPS.isChecked()) {
							// uncheck it
							SwitchUseBluetoothGPS.setChecked(false);
						}
					}	
					else {
						SwitchUseAndroidGPS.setBackgroundColor(Color.rgb(204, 0, 0)); 
						SwitchUseAndroidGPS.setTextOn("OFF");
						sendVMS333Message("$UseAndroidGPS_OFF\r\n");						
						putPref("SwitchUseAndroidGPS", "$UseAndroidGPS_OFF");
						
					}
				}
				
			});
		
			String SwitchUseAndroidGPSStatusString = preferences.getString("SwitchUseAndroidGPS", "$UseAndroidGPS_OFF");
			if(SwitchUseAndroidGPSStatusString.equals("$UseAndroidGPS_ON")) {
				SwitchUseAndroidGPS.setBackgroundColor(Color.rgb(0, 221, 0)); 
				SwitchUseAndroidGPS.setTextOn(" ON ");
				SwitchUseAndroidGPS.setChecked(true);
			}
			else {
				SwitchUseAndroidGPS.setBackgroundColor(Color.rgb(204, 0, 0)); 
				SwitchUseAndroidGPS.setTextOn("OFF");
				SwitchUseAndroidGPS.setChecked(false);
			}
		}
		if (SwitchUseBluetoothGPS != null) {
			
			SwitchUseBluetoothGPS.setTextAppearance(context, R.style.ToggleTextStyle);
			SwitchUseBluetoothGPS.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
									
					if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"SwitchUseBluetoothGPS.setOnCheckedChangeListener() "+isChecked);
    	    		
					if (isChecked) {
						SwitchUseBluetoothGPS.setBackgroundColor(Color.rgb(0, 221, 0)); 
						SwitchUseBluetoothGPS.setTextOn(" ON ");
						sendVMS333Message("$UseBluetoothGPS_ON\r\n");
						putPref("SwitchUseBluetoothGPS", "$UseBluetoothGPS_ON");
						// Also keeps the separate "BlueToothGPS" preference in step with this
						// toggle as "true" or "false".
						putPref("BlueToothGPS","true");
						if (SwitchUseAndroidGPS != null && SwitchUseAndroidGPS.isChecked()) {
							// uncheck it
							SwitchUseAndroidGPS.setChecked(false);
						}
					}	
					else {
						SwitchUseBluetoothGPS.setBackgroundColor(Color.rgb(204, 0, 0)); 
						SwitchUseBluetoothGPS.setTextOn("OFF");
						sendVMS333Message("$UseBluetoothGPS_OFF\r\n");						
						putPref("SwitchUseBluetoothGPS", "$UseBluetoothGPS_OFF");
						putPref("BlueToothGPS","false");
						
					}
				}
				
			});
		
			String SwitchUseBluetoothGPSStatusString = preferences.getString("SwitchUseBluetoothGPS", "$UseBluetoothGPS_OFF");
			if(SwitchUseBluetoothGPSStatusString.equals("$UseBluetoothGPS_ON")) {
				SwitchUseBluetoothGPS.setBackgroundColor(Color.rgb(0, 221, 0)); 
				SwitchUseBluetoothGPS.setTextOn(" ON ");
				SwitchUseBluetoothGPS.setChecked(true);
			}
			else {
				SwitchUseBluetoothGPS.setBackgroundColor(Color.rgb(204, 0, 0)); 
				SwitchUseBluetoothGPS.setTextOn("OFF");
				SwitchUseBluetoothGPS.setChecked(false);
			}
		}

		// Shows the stored GPS device name or a prompt when none is stored; the picker is told
		// which preference keys to use and that the device type is GPS.
		ButtonSelectView selectBTGPS = (ButtonSelectView) tld.findViewById(R.id.setup_select_BT_GPS);
		selectBTGPS.setWidthHeight(i1*5, i1, dd.bLargeScreen);
		selectBTGPS.setTextSize((i1/3)*2);   	
		BlueToothDevice = preferences.getString("BlueToothDevice", "");		
		if (!"".equals(BlueToothDevice)) {
			selectBTGPS.setText(BlueToothDevice);			
		}		
		else selectBTGPS.setText("Select Device");						

		selectBTGPS.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {

			    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"onClick() selectBTGPS");
			    
    	    	
				Intent intent = new Intent(context,SelectBluetoothDeviceActivity.class);
				intent.putExtra("BlueToothDevicePrefName", "BlueToothDevice".getBytes());
				intent.putExtra("BlueToothAddressPrefName", "BlueToothAddress".getBytes());
				intent.putExtra("DeviceType", "GPS".getBytes());
				startActivityForResult(intent,SELECT_BLUETOOTH_DEVICE_ACTIVITY);
					
			}});

		gpsStatus = (RedGreenStatusButton) tld.findViewById(R.id.setup_status_GPS);
		if (dd.bLargeScreen) gpsStatus.setWidthHeight(64, 64, dd.bLargeScreen);
		else gpsStatus.setWidthHeight(48, 48, dd.bLargeScreen);		
		// Same rule as the other indicators: false while mService is null, corrected once the
		// service connects.
		gpsStatus.setState(getBlueToothGPSConnectionStatus());

		// Arms the one-shot flag before sending the error query so the reply handled in
		// VMS333MessageReceived opens the dialog; if the service is not connected the query is
		// dropped and the flag stays armed for the next error reply.
		Button ReturnErrorsButton = (Button) tld.findViewById(R.id.ReturnErrorsButton);
	    ReturnErrorsButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {		    	
		    	bGetVMSErrorValues = true;
		    	sendVMS333Message("$E\r\n");
		    }
	    });

		return tld;
	}
		

	/**
	 * Returns the service's answer, or false when there is no service or the remote call throws.
	 */
	boolean getBlueToothGPSConnectionStatus() {
		boolean bStatus = false;
		
		if (mService != null) {
			try {
				bStatus = mService.getBluetoothGPSConnectionStatus();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		else if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"getBlueToothGPSConnectionStatus() mService = NULL !!!");
		
		if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"getBlueToothGPSConnectionStatus() = "+bStatus);

		return bStatus;
	}
	
	/**
	 * Same fallback as the GPS check: false without a service or on a remote failure; the address
	 * is passed through as stored, including "".
	 */
	boolean getVMS333DMRTConnectionStatus(String address) {
		boolean bStatus = false;
		
		if (mService != null) {
			try {
				bStatus = mService.getVMS333DMRTConnectionStatus(address);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		else if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"getVMS333DMRTConnectionStatus() mService = NULL !!!");
		
		if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"getVMS333DMRTConnectionStatus() = "+bStatus);

		return bStatus;
	}

	/**
	 * Null or "None" returns false without a remote call; any other value, including "", is passed
	 * to the service.
	 */
	boolean getBlue2Can_ConnectionStatus(String address) {
		boolean bStatus = false;
		
		if (address != null && !address.equals("None")) {
			if (mService != null) {
				try {
					bStatus = mService.getBlue2Can_ConnectionStatus(address);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			else if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"getBlue2Can_ConnectionStatus() mService = NULL !!!");
		}
		if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"getBlue2Can_ConnectionStatus() = "+bStatus);

		return bStatus;
	}


	/**
	 * Builds and shows a dialog with one check box per error bit, titled with the decimal
	 * errorValue; any failure while building it is printed and no dialog appears.
	 */
	private void startVMSErrorsDialog() {
		
		try {
			Dialog d = new Dialog(this);
			d.setTitle("VMS-333 Error Value: "+errorValue);

			View tld = getLayoutInflater().inflate(R.layout.vms333_errors_dialog, null);
		    CheckBox sio0_in_bfr_overflow = (CheckBox) tld.findViewById(R.id.sio0_in_bfr_overflow);
		    CheckBox sio0_out_bfr_overflow = (CheckBox) tld.findViewById(R.id.sio0_out_bfr_overflow);
		    CheckBox sio1_in_bfr_overflow = (CheckBox) tld.findViewById(R.id.sio1_in_bfr_overflow);
		    CheckBox sio1_out_bfr_overflow = (CheckBox) tld.findViewById(R.id.sio1_out_bfr_overflow);
		    CheckBox wired_gps_in_bfr_overflow = (CheckBox) tld.findViewById(R.id.wired_gps_in_bfr_overflow);
		    CheckBox spi_in_bfr_overflow = (CheckBox) tld.findViewById(R.id.spi_in_bfr_overflow);
		    CheckBox spi_out_bfr_overflow = (CheckBox) tld.findViewById(R.id.spi_out_bfr_overflow);
		    CheckBox Bluetooth_Timeout_Error = (CheckBox) tld.findViewById(R.id.Bluetooth_Timeout_Error);
		    CheckBox BuildCtrlStr_Overflow = (CheckBox) tld.findViewById(R.id.BuildCtrlStr_Overflow);
		    CheckBox BuildLinkStr_Overflow = (CheckBox) tld.findViewById(R.id.BuildLinkStr_Overflow);
		    CheckBox BuildGpStr_Overflow = (CheckBox) tld.findViewById(R.id.BuildGpStr_Overflow);
		    CheckBox BuildAuxStr_Overflow = (CheckBox) tld.findViewById(R.id.BuildAuxStr_Overflow);
		    CheckBox BuildUsbCtrlStr_Overflow = (CheckBox) tld.findViewById(R.id.BuildUsbCtrlStr_Overflow);
		    CheckBox BuildSpiStr_Overflow = (CheckBox) tld.findViewById(R.id.BuildSpiStr_Overflow);
		    CheckBox bit14unused = (CheckBox) tld.findViewById(R.id.bit14unused);
		    CheckBox GEM_Audio_output_buffer_overflow = (CheckBox) tld.findViewById(R.id.GEM_Audio_output_buffer_overflow);

		    // errors[i] holds bit i of errorValue, so each check box here reflects one bit, 0
		    // through 15 in order.
		    sio0_in_bfr_overflow.setChecked(errors[0]);
		    sio0_out_bfr_overflow.setChecked(errors[1]);
		    sio1_in_bfr_overflow.setChecked(errors[2]);
		    sio1_out_bfr_overflow.setChecked(errors[3]);
		    wired_gps_in_bfr_overflow.setChecked(errors[4]);
		    spi_in_bfr_overflow.setChecked(errors[5]);
		    spi_out_bfr_overflow.setChecked(errors[6]);
		    Bluetooth_Timeout_Error.setChecked(errors[7]);

		    BuildCtrlStr_Overflow.setChecked(errors[8]);
		    BuildLinkStr_Overflow.setChecked(errors[9]);
		    BuildGpStr_Overflow.setChecked(errors[10]);
		    BuildAuxStr_Overflow.setChecked(errors[11]);
		    BuildUsbCtrlStr_Overflow.setChecked(errors[12]);
		    BuildSpiStr_Overflow.setChecked(errors[13]);
		    bit14unused.setChecked(errors[14]);
		    GEM_Audio_output_buffer_overflow.setChecked(errors[15]);
		    
			d.addContentView(tld, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		    d.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface arg0) {
					showDialog = NO_DIALOG;
				}
		    	
		    });
		    
		    d.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface arg0) {
					showDialog = NO_DIALOG;
				}
		    	
		    });
			
		    // Marked as showing just before show(); the dismiss and cancel listeners reset it to
		    // NO_DIALOG.
		    showDialog = ERRORS_DIALOG;
		    d.show();
			
		}
		catch (Exception e ) {
			
			e.printStackTrace();
			
		}
	}	


	/**
	 * Only the Bluetooth enable request is handled: any result other than RESULT_OK shows a short
	 * toast and closes the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode != Activity.RESULT_OK) {
				String str = "Bluetooth is not enabled, please enable from Android Settings";
				Log.w(TAG,"BT not enabled");
				Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}
	
	/**
	 * Writes a string preference only when the value is non-null and differs from the stored one,
	 * with "" used as the stored default; commit writes synchronously, and any exception is
	 * printed without reaching the caller.
	 */
	private void putPref(String key, String value) {
		
		try {
				
			// Because "" counts as the stored default, writing "" to an absent key is skipped, and
			// rewriting an unchanged value costs no disk write.
			if (value != null && !value.equals(preferences.getString(key, ""))) preferences.edit()
					.putString(key, value)
					.commit();		
		if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"putPref() "+key+" "+value);

		}
		catch (Exception e) {
			
		if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"Exception putPref() "+key+" "+value);

			e.printStackTrace();
		}
	}
	
    /**
     * Can be called from any thread; the message is stored in a shared field and the toast is
     * shown later on the handler's thread.
     */
    public void postToastMessage(String message) {
    	
    	toastMessage = message;
    	mHandler.post(mPostToastMessage);
    	
    }

	/**
	 * Delivers a command only when the service is both set and marked connected; otherwise, or
	 * when the remote call throws, the message is silently lost, so callers get no signal either
	 * way.
	 */
	private void sendVMS333Message(String message) {
		if (mService != null && bServiceConnected) {
			try {
				mService.sendVMS333Message(message);
			    if(System.getProperty("DEBUG","0").equals("1")) Log.w(TAG,"sendVMS333Message() "+message+" "+System.currentTimeMillis());
			} catch (RemoteException e) {
				// Do nothing
			}
		}
		
	}

	
}
