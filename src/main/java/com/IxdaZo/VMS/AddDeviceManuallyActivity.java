/*
 * Lets the user type a device address, checks it, stores it in preferences and hands it back to
 * the activity that started this one. The caller supplies two preference key names and a device
 * type as byte array extras. OK saves the name and address under those keys and returns them with
 * RESULT_OK, and Cancel returns RESULT_CANCELED. A screen wake lock is held between onResume and
 * onPause, and error toasts are shown through a handler.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class AddDeviceManuallyActivity extends Activity {
	
	static final String TAG = "AddDeviceManuallyActivity";
	
	Context context = null;
	PowerManager pm;
	PowerManager.WakeLock wl;
	MMMSharedPreferences preferences = null;
	DisplayDetails dd = null;
	
	Button okButton = null;
	Button cancelButton = null;
	EditText addressEditText = null;
	
	String preferenceDeviceName = null;
	String preferenceAddressName = null;
	String deviceType = null;
	
	String toastMessage = null;
	
	final Handler mHandler = new Handler();
	
	// Create runnable for posting
	final Runnable mPostToastMessage = new Runnable() {
	    // Reads toastMessage when it runs, so a second postToastMessage before this runs replaces
	    // the text of both toasts.
	    public void run() {
	    	Toast.makeText(getApplication(), toastMessage, Toast.LENGTH_LONG).show();
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		
		preferences = new MMMSharedPreferences(context);
		
		Intent intent = getIntent();
		
        // A missing extra makes new String throw on the null array, and the catch then sets all
        // three fields to null.
        try {
        	preferenceDeviceName = new String(intent.getByteArrayExtra("BlueToothDevicePrefName"));
        	preferenceAddressName = new String(intent.getByteArrayExtra("BlueToothAddressPrefName"));
        	deviceType = new String(intent.getByteArrayExtra("DeviceType"));
        	if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "getIntent() preferenceDeviceName = "+preferenceDeviceName+" "+preferenceAddressName+" deviceType = "+deviceType);
        } catch (Exception e) {
        	e.printStackTrace();
        	preferenceDeviceName = null;
        	preferenceAddressName = null;
        	deviceType = null;
        }
        
        if ((preferenceDeviceName == null) || (preferenceAddressName == null) || (deviceType == null)) {
           	if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "getIntent() preferenceDeviceName = NULL !!! OR preferenceDeviceName = NULL !!! OR deviceType = NULL !!!");
        	this.finish();
        }
        
		// Copies the stored DEBUG setting into the system property that the logging checks read.
		String debug = preferences.getString("DEBUG", "0");
		System.setProperty("DEBUG", debug);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, so the two calls must stay paired.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MediaMapperVMS");
		
		// Must run before setContentView, which here happens only in onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "onCreate() "+System.currentTimeMillis());

	}
	
	private void setUpDisplay() {
		dd = ActivityDisplay.getDisplayDetails(this);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		setUpDisplay();

		// The view and its listeners are rebuilt on every resume, after fresh display details have
		// been read.
		setContentView(initView());
		
		wl.acquire();
		
		if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "onResume() "+System.currentTimeMillis());

	}

	@Override
	protected void onPause() {
		super.onPause();
		wl.release();
		if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "onPause() "+System.currentTimeMillis());
	}
	
	private View initView() {
				
		View view = getLayoutInflater().inflate(R.layout.add_manually, null);
		
		addressEditText = (EditText)view.findViewById(R.id.add_manually_address);
		
		okButton = (Button) view.findViewById(R.id.add_manually_button_ok);
		
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "onClick() okButton");
				
				String address = addressEditText.getText().toString();
				
				// For device type X the stored and returned name is "Manual X Address", and the
				// name, address and type go back as byte array extras.
				if (checkHexAddress(address)) {

					saveBlueToothDeviceAddress( "Manual "+deviceType+" Address", address);
					
					Intent intent = new Intent();
					intent.putExtra("BlueToothDevice", ("Manual "+deviceType+" Address").getBytes());
					intent.putExtra("BlueToothAddress", address.getBytes());
					intent.putExtra("DeviceType", deviceType.getBytes());
					AddDeviceManuallyActivity.this.setResult(Activity.RESULT_OK, intent);
				
					AddDeviceManuallyActivity.this.finish();
					
				} else {
					postToastMessage("Invalid Address, Please try again...");
				}
				
			}
			
		});
		
		cancelButton = (Button) view.findViewById(R.id.add_manually_button_cancel);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "onClick() cancelButton");
				AddDeviceManuallyActivity.this.setResult(Activity.RESULT_CANCELED);
				AddDeviceManuallyActivity.this.finish();
			}
		});
		
		return view;

	}
	
	// Accepts a 17 character address made only of hex digits and colons
	private boolean checkHexAddress(String address) {

		int c;
		
		boolean bOK = false;
		
		// Only length and character set are checked: 00:1A:2B:3C:4D:5E passes, and so does any
		// other 17 characters drawn from hex digits and colons. Null or any other length fails.
		if ((address == null) || (address.length() != 17)) return bOK;
		
		bOK = true;
		
		for(int i = 0; i < address.length(); i++) {
			c = address.charAt(i);
			if (":ABCDEFabcdef1234567890".indexOf(c) == -1) {
				bOK = false;
				break;
			}
		}
		
		return bOK;
		
	}

	/**
	 * Writes the display name and the address under the two preference keys received in the
	 * intent.
	 */
	private void saveBlueToothDeviceAddress(String deviceName, String address) {
		putPref(preferenceDeviceName, deviceName);
		putPref(preferenceAddressName, address);
	}
	
	/**
	 * Writes only when the value is non-null and differs from the stored one, with a missing key
	 * compared as the empty string. Commit writes synchronously and its result is ignored.
	 */
	private void putPref(String key, String value) {
		try {
			if ((value != null) && (!value.equals(preferences.getString(key, "")))) {
				preferences.edit().putString(key, value).commit();
			}
			if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG,"putPref() "+key+" "+value);
		} catch (Exception e) {
			if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG,"Exception putPref() "+key+" "+value);
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the text in the shared field and posts the runnable, so the toast is shown on the
	 * handler's thread.
	 */
	public void postToastMessage(String message) {
		toastMessage = message;
		mHandler.post(mPostToastMessage);
	}

}
