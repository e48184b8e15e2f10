/*
 * Lets the user edit eleven trigger strings kept in shared preferences under the keys Triggers1 to
 * Triggers11. Each onResume inflates the layout, binds the eleven fields and fills each one from
 * preferences, defaulting to its own index. onPause runs each field through validateTriggersText
 * and saves it with putPref, storing the index instead when validation leaves nothing. The reset
 * button writes the index defaults at once. onPause reads the fields that initView binds, so it
 * relies on onResume having run first.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

// this activity is used to specify 11 different Strings for Feature Entry
public class ConfigureFeatureTriggersActivity extends Activity {

	final static String TAG="ConfigureFeatureTriggersActivity";

	Context context = null;
	MMMSharedPreferences preferences = null;
	
	DisplayDetails dd = null;
	
	EditText Triggers1 = null;
	EditText Triggers2 = null;
	EditText Triggers3 = null;
	EditText Triggers4 = null;
	EditText Triggers5 = null;
	EditText Triggers6 = null;
	EditText Triggers7 = null;
	EditText Triggers8 = null;
	EditText Triggers9 = null;
	EditText Triggers10 = null;
	EditText Triggers11 = null;
	Button  resetTriggersButton = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		preferences = new MMMSharedPreferences(context);
		// The stored DEBUG value is copied into a system property, and every logging check in this
		// class tests that property for "1".
		String debug = preferences.getString("DEBUG", "0");
		System.setProperty("DEBUG", debug);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		// Window features must be requested before any content is set, which holds here because
		// setContentView is only called in onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if ( System.getProperty("DEBUG","0").equals("1") ) Log.w(TAG,"onCreate() "+System.currentTimeMillis());
	}

	private void setUpDisplay() {
		dd = ActivityDisplay.getDisplayDetails(this);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setUpDisplay();
		// The view is rebuilt on every resume, so the fields are re-read from preferences and the
		// Triggers references are rebound before the next onPause uses them.
		setContentView(initView());
	    if ( System.getProperty("DEBUG","0").equals("1") ) Log.w(TAG,"onResume() "+System.currentTimeMillis());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Each field is trimmed, validated and, if validation returns empty, replaced by its
		// index; for example "0" in the first field fails the 1 to 89 range, becomes "" and is
		// saved as "1".
		String triggersText = validateTriggersText(Triggers1.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "1";
		putPref("Triggers1",triggersText);
		triggersText = validateTriggersText(Triggers2.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "2";
		putPref("Triggers2",triggersText);
		triggersText = validateTriggersText(Triggers3.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "3";
		putPref("Triggers3",triggersText);
		triggersText = validateTriggersText(Triggers4.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "4";
		putPref("Triggers4",triggersText);
		triggersText = validateTriggersText(Triggers5.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "5";
		putPref("Triggers5",triggersText);
		triggersText = validateTriggersText(Triggers6.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "6";
		putPref("Triggers6",triggersText);
		triggersText = validateTriggersText(Triggers7.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "7";
		putPref("Triggers7",triggersText);
		triggersText = validateTriggersText(Triggers8.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "8";
		putPref("Triggers8",triggersText);
		triggersText = validateTriggersText(Triggers9.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "9";
		putPref("Triggers9",triggersText);
		triggersText = validateTriggersText(Triggers10.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "10";
		putPref("Triggers10",triggersText);
		triggersText = validateTriggersText(Triggers11.getText().toString().trim());
		if ( triggersText.equals("") ) triggersText = "11";
		putPref("Triggers11",triggersText);
		
	    if ( System.getProperty("DEBUG","0").equals("1") ) Log.w(TAG,"onPause() "+System.currentTimeMillis());
	}

	private View initView() {

		// The inflated tree is passed straight to setContentView, so no parent is given here.
		View tld = getLayoutInflater().inflate(R.layout.vms333_triggers_dialog, null);
		
		Triggers1 = (EditText)tld.findViewById(R.id.Triggers1);
		Triggers2 = (EditText)tld.findViewById(R.id.Triggers2);
		Triggers3 = (EditText)tld.findViewById(R.id.Triggers3);
		Triggers4 = (EditText)tld.findViewById(R.id.Triggers4);
		Triggers5 = (EditText)tld.findViewById(R.id.Triggers5);
		Triggers6 = (EditText)tld.findViewById(R.id.Triggers6);
		Triggers7 = (EditText)tld.findViewById(R.id.Triggers7);
		Triggers8 = (EditText)tld.findViewById(R.id.Triggers8);
		Triggers9 = (EditText)tld.findViewById(R.id.Triggers9);
		Triggers10 = (EditText)tld.findViewById(R.id.Triggers10);
		Triggers11 = (EditText)tld.findViewById(R.id.Triggers11);
				
		// Each default matches the index the reset button and onPause fall back to.
		Triggers1.setText(preferences.getString("Triggers1","1"));
		Triggers2.setText(preferences.getString("Triggers2","2"));
		Triggers3.setText(preferences.getString("Triggers3","3"));
		Triggers4.setText(preferences.getString("Triggers4","4"));
		Triggers5.setText(preferences.getString("Triggers5","5"));
		Triggers6.setText(preferences.getString("Triggers6","6"));
		Triggers7.setText(preferences.getString("Triggers7","7"));
		Triggers8.setText(preferences.getString("Triggers8","8"));
		Triggers9.setText(preferences.getString("Triggers9","9"));
		Triggers10.setText(preferences.getString("Triggers10","10"));
		Triggers11.setText(preferences.getString("Triggers11","11"));
		
		resetTriggersButton = (Button)tld.findViewById(R.id.ResetTriggersButton);
		resetTriggersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset both shows and saves the defaults immediately, without waiting for
				// onPause; onPause later validates the same values, which pass unchanged.
				Triggers1.setText("1");
				putPref("Triggers1",Triggers1.getText().toString().trim());
				Triggers2.setText("2");
				putPref("Triggers2",Triggers2.getText().toString().trim());
				Triggers3.setText("3");
				putPref("Triggers3",Triggers3.getText().toString().trim());
				Triggers4.setText("4");
				putPref("Triggers4",Triggers4.getText().toString().trim());
				Triggers5.setText("5");
				putPref("Triggers5",Triggers5.getText().toString().trim());
				Triggers6.setText("6");
				putPref("Triggers6",Triggers6.getText().toString().trim());
				Triggers7.setText("7");
				putPref("Triggers7",Triggers7.getText().toString().trim());
				Triggers8.setText("8");
				putPref("Triggers8",Triggers8.getText().toString().trim());
				Triggers9.setText("9");
				putPref("Triggers9",Triggers9.getText().toString().trim());
				Triggers10.setText("10");
				putPref("Triggers10",Triggers10.getText().toString().trim());
				Triggers11.setText("11");
				putPref("Triggers11",Triggers11.getText().toString().trim());
			}
			});
		
		return tld;
	}
	
	/**
	 * Empty text stays empty. Text of one or two characters must parse through getIntValue to a
	 * number from 1 to 89 and is normalised, so "07" becomes "7", while "95" becomes "". Longer
	 * text is cut to 20 characters, and '$', ',', CR and LF are turned into spaces.
	 */
	private String validateTriggersText(String text) {
		String triggerText = text;
		if ( !triggerText.equals("") ) {
			if ( triggerText.length() < 3 ) {
				int numericValue = MediaMapperVMSUtil.getIntValue(text,0);
				if ( numericValue > 0 && numericValue < 90 ) {
					triggerText = "" + numericValue;
				} else {
					triggerText = "";
				}
			} else {
				if ( triggerText.length() > 20 ) {
					triggerText = triggerText.substring(0,20);
				}
				// replace any ',', '$', '\r', '\n' characters with spaces
				triggerText = triggerText.replace('$',' ').replace(',',' ').replace('\r',' ').replace('\n',' ');
			}
		}
		return triggerText;
	}

	/**
	 * Writes only when the value differs from what is stored, treating a missing key as "", so
	 * unchanged fields cause no commit; null values are ignored. commit saves synchronously, and
	 * any exception is logged and swallowed so one failed key does not stop the rest of onPause.
	 */
	private void putPref(String key,String value) {
		try {
			if ( value != null && !value.equals(preferences.getString(key, ""))) {
				preferences.edit().putString(key, value).commit();
			} 
			if ( System.getProperty("DEBUG","0").equals("1") ) Log.w(TAG,"putPref() "+key+" "+value);
		} catch (Exception e) {
			if ( System.getProperty("DEBUG","0").equals("1") ) Log.w(TAG,"Exception putPref() "+key+" "+value);
			e.printStackTrace();
		}
	
	}
}
