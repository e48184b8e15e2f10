/*
 * Sends commands to Blue2CanService: the trigger button sends snap, and the stop button sends stop
 * and then closes the screen. Each command is first stored under the B2CCommand preference, then
 * passed as a byte array extra in a startService intent, which also starts the service if it is
 * not running. The DEBUG preference is copied into the system property in onCreate.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class Blue2CanServiceStopActivity extends Activity {
	
	static final String TAG = "Blue2CanServiceStopActivity";
	
	Context context;
	MMMSharedPreferences preferences = null;
	MediaMapperVMSApplication MediaMapperVMSApp = null;
	
	Button blue2can_stop;
	Button blue2can_disable;
	Button blue2can_trigger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		preferences = new MMMSharedPreferences(context);
		MediaMapperVMSApp = (MediaMapperVMSApplication) getApplication();
		String debug = preferences.getString("DEBUG", "0");
		System.setProperty("DEBUG", debug);
		
		if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "onCreate() "+System.currentTimeMillis());

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Setting the layout here rather than in onCreate means the buttons are looked up and
		// wired again each time the activity resumes.
		setContentView(R.layout.stop_blue2can);
		
		// Set Activity Title
		setTitle("VMS Mobile >> Blue2Can/VMS-333");

		blue2can_trigger = (Button)findViewById(R.id.button_trigger_blue2can);
		blue2can_trigger.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				snapBlue2Can();
			}
			
		});

		blue2can_stop = (Button)findViewById(R.id.button_stop_blue2can);
		blue2can_stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopBlue2Can();
				Blue2CanServiceStopActivity.this.finish();
			}
			
		});

		
		if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "onResume() "+System.currentTimeMillis());

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "onPause() "+System.currentTimeMillis());
	}
	
	/**
	 * Exceptions from startService are only logged, so a failed send leaves the preference written
	 * but no intent delivered.
	 */
	private void snapBlue2Can() {
		putPref("B2CCommand", "snap");
		try {
			Intent intent = new Intent(context, Blue2CanService.class);
			intent.putExtra("B2CCommand", "snap".getBytes());
			context.startService(intent);
		} catch (Exception e) {
			if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "Exception snapBlue2Can(): "+e.toString());
		}
		return;
	}
	
	/**
	 * The click listener calls finish after this returns, whether or not the service start
	 * succeeded.
	 */
	private void stopBlue2Can() {
		putPref("B2CCommand", "stop");
		try {
			Intent intent = new Intent(context, Blue2CanService.class);
			intent.putExtra("B2CCommand", "stop".getBytes());
			context.startService(intent);
		} catch (Exception e) {
			if ((System.getProperty("DEBUG", "0")).equals("1")) Log.w(TAG, "Exception stopping Blue2CanService: "+e.toString());
		}
		return;
	}
	
	/**
	 * Skips null values and values equal to the stored one, with a missing key read as the empty
	 * string.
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

}
