/*
 * Shows an HTML help text chosen by a string resource id from the intent, with an optional title
 * and a Close button. Taps on links come back through onTextLinkClick. "#Pairing" and "#Pair" open
 * the system Bluetooth settings. "#Manually" opens AddDeviceManuallyActivity, but only when all
 * three Bluetooth extras were supplied. Both link actions finish this screen. A screen-bright wake
 * lock is held from onResume to onPause.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends Activity implements TextLinkClickListener {
	
	static final String TAG = "HelpActivity";

	Context context = null;
	MMMSharedPreferences preferences = null;
	MediaMapperVMSApplication MediaMapperVMSApp = null;
	
	DisplayDetails dd = null;
	
	String helpTitle = null;
	int helpStringId = 0;
	LinkEnabledTextView helpText = null;
	Button closeButton = null;
	
	String preferenceDeviceName = null;
	String preferenceAddressName = null;
	String deviceType = null;	
	
	PowerManager pm;
	WakeLock wl;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();
        MediaMapperVMSApp = (MediaMapperVMSApplication)this.getApplication();
        preferences = new MMMSharedPreferences(context);
 		
		final Intent intent = getIntent();
				
		try {
			// Falls back to R.string.help_content when no id is passed, with or without a title.
			helpStringId = intent.getIntExtra("HelpStringId", R.string.help_content);
			// A missing title throws here and the catch nulls only helpTitle. helpStringId was
			// read on the line above and keeps its value.
			helpTitle = new String(intent.getByteArrayExtra("HelpTitle"));
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "getIntent() " + " helpTitle = " + helpTitle + " helpStringId = " + helpStringId);
		}
		catch (final Exception e) { e.printStackTrace(); helpTitle = null; }
		
		try {
			// All three extras are needed. If any is missing, the catch clears all three, which
			// turns off the "#Manually" link.
			preferenceDeviceName = new String(intent.getByteArrayExtra("BlueToothDevicePrefName"));
			preferenceAddressName = new String(intent.getByteArrayExtra("BlueToothAddressPrefName"));
			deviceType = new String(intent.getByteArrayExtra("DeviceType"));
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "getIntent() " + "preferenceDeviceName = " + preferenceDeviceName + " " + preferenceAddressName + " deviceType = " + deviceType);
		}
		catch (final Exception e) { e.printStackTrace(); preferenceDeviceName = null; preferenceAddressName = null; deviceType = null; }
		
		String debug = preferences.getString("DEBUG", "0");
		System.setProperty("DEBUG", debug);

        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
        pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Released in onPause, which balances the acquire in onResume.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
        					PowerManager.ON_AFTER_RELEASE, "MediaMapperVMS");

        // Requested before any content is set, because setContentView only runs in onResume.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	    
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "onCreate() " + System.currentTimeMillis()); 
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setUpDisplay();
		setContentView(initView());
		
		wl.acquire();
		
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "onResume() " + System.currentTimeMillis()); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		wl.release();
		
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "onPause() " + System.currentTimeMillis()); 
	}
	
	private void setUpDisplay() {
		dd = ActivityDisplay.getDisplayDetails(this);
	}
		
	private View initView() {
		
		View v = getLayoutInflater().inflate(R.layout.help_container, null);
		
		TextView title = (TextView)v.findViewById(R.id.help_title);
		title.setText(helpTitle);
    	
		helpText = (LinkEnabledTextView)v.findViewById(R.id.help_text); 
		
		// The resource holds HTML, which is parsed once for display and once more for
		// gatherLinksForText.
		final String helpTextContext = context.getString(helpStringId);
		
		helpText.setText(Html.fromHtml(helpTextContext));
		helpText.setOnTextLinkClickListener(this);
		helpText.gatherLinksForText(Html.fromHtml(helpTextContext));
		helpText.setTextColor(Color.BLACK);
		helpText.setLinkTextColor(Color.BLUE);
		
		MovementMethod m = helpText.getMovementMethod();
		// Installs LinkMovementMethod only when no such method is already set and links are
		// clickable. Without a movement method, taps on links do nothing.
		if ((m == null || !(m instanceof LinkMovementMethod))) {
			if (helpText.getLinksClickable()) {
				helpText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		
		closeButton = (Button)v.findViewById(R.id.help_button_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (System.getProperty("DEBUG", "0").equals("1"))
					Log.w(TAG, "onClick() closeButton");
				finish();
			}		
		});
		
		return v;
	}
	
	public void onTextLinkClick(View textView, String clickedString) { 

		if (clickedString != null) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "onTextLinkClick() clickedString = " + clickedString);
			
			// Anchors are matched exactly, so "#pairing" or any other string is ignored.
			if (clickedString.equals("#Pairing") ||
				clickedString.equals("#Pair")) {
				
		        final Intent intentSettings = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		        
		        startActivity(intentSettings);
				// Finishing here means that returning from the settings screen goes back to the
				// screen that opened the help.
				finish();  
			}
			else if (clickedString.equals("#Manually")	
					 && preferenceDeviceName != null 
					 && preferenceAddressName != null 
					 && deviceType != null)	{
				final Intent intent = new Intent(context, AddDeviceManuallyActivity.class);
		        
				// Passed on as byte arrays, the same encoding onCreate reads, so
				// AddDeviceManuallyActivity receives them in the form this activity expects.
				intent.putExtra("BlueToothDevicePrefName", preferenceDeviceName.getBytes());
				intent.putExtra("BlueToothAddressPrefName", preferenceAddressName.getBytes());
	    		intent.putExtra("DeviceType", deviceType.getBytes());
				
				startActivity(intent);
				finish();  
			}
		}
    }  
}
