/*
 * Shows a single button that stops GPS tracking and then closes the screen. Stopping first records
 * "stop" under the GPSCommand preference key, then sends the same command to GPSService as a
 * byte-array intent extra. Preferences also supply the DEBUG property that controls all logging
 * here.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class GPSServiceActivity extends Activity {
	
	Context context;
	MMMSharedPreferences preferences = null;
	MediaMapperVMSApplication MediaMapperVMSApp = null;
	
	Button gps_disable;
	Button gps_stop;
   
	private static final String TAG = "GPSServiceActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	context = this.getApplicationContext();
        preferences = new MMMSharedPreferences(context);
        MediaMapperVMSApp = (MediaMapperVMSApplication) this.getApplication();
        
        String debug = preferences.getString("DEBUG", "0");
   	    System.setProperty("DEBUG", debug);
   	    
   	    if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "onCreate() " + System.currentTimeMillis());
    }
    
    @Override
    protected void onResume() {
       super.onResume();
       
       // Inflated again on every resume, and the stop listener is attached to the new button each
       // time.
       setContentView(R.layout.stop_gps);
       
       setTitle("VMS Mobile >> GPS");
       
       gps_stop = (Button) this.findViewById(R.id.button_stop_gps);
       gps_stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopGPS();
                finish();  
            }
       }); 
       
       if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "onResume() " + System.currentTimeMillis());
    }
    
    @Override
    protected void onPause() {
       super.onPause();
       
       if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "onPause() " + System.currentTimeMillis());
    }
    
	private void stopGPS() {
		
		// Written to preferences before the intent, so the command is recorded even if starting
		// the service throws.
		putPref("com.IxdaZo.VMS.GPSCommand", "stop");
			
		try {
			Intent messageIntent = new Intent(context, GPSService.class);
			// Sent as bytes rather than a String extra.
			messageIntent.putExtra("com.IxdaZo.VMS.GPSCommand", "stop".getBytes());
			// Any failure to start the service is only logged, and only when DEBUG is "1". The
			// activity still finishes.
			context.startService(messageIntent);
		}
		catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "Exception stopping : " + e.toString());
		}
		
	}
	
	private void putPref(String name, String value) {  	
		try {
			// Writes only when the value differs from the stored one, where a missing key counts
			// as "". A null value is never stored. commit() writes synchronously.
			if (value != null && !value.equals(preferences.getString(name, ""))) {
				preferences.edit().putString(name, value).commit();
			}
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "putPref() " + name + " " + value);
		}
		catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "Exception putPref() " + name + " " + value);
			e.printStackTrace();
		}
	}

}
