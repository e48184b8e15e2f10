/*
 * Lets the user pick one already-paired Bluetooth device, stores its name and address in shared
 * preferences under key names supplied by the caller, and returns them to the caller. onCreate
 * reads those key names and a device type from byte-array extras. onResume rebuilds the screen
 * through initView, which asks for Bluetooth to be turned on if it is off, loads bonded devices
 * into a name-sorted map and shows one radio button per name. Each radio button's id equals its
 * name's position in that map, so doSaveOk and the two lookup helpers move between ids and entries
 * by walking the map's keys in order. A screen-bright wake lock is held from onResume until
 * onPause.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Set;
import java.util.TreeMap;

public class SelectBluetoothDeviceActivity extends Activity {
	
	//
	// This activity enables the selection of a previously paired Bluetooth device.  If no devices have been
	// previously paired with the device a message is output notifying the user of that condition and a button
	// is enabled to select the Settings/Bluetooth menu.  Selecting devices from this menu allows for pairing.
	//
	
	static final String TAG = "SelectBluetoothDeviceActivity";
	
	/**
	 * Request codes for startActivityForResult; onActivityResult handles only REQUEST_ENABLE_BT.
	 */
	private static final int REQUEST_ENABLE_BT = 321;
	private static final int ADD_MANUALLY = 4;
	
	PowerManager pm;
	PowerManager.WakeLock wl;
	
	Context context = null;
	
	/**
	 * These hold preference key names under which the device name and address are read and
	 * written, not the name and address themselves.
	 */
	String preferenceDeviceName = null;
	String preferenceAddressName = null;
	String deviceType = null;
	
	MMMSharedPreferences preferences = null;
	DisplayDetails dd = null;
	
	private BluetoothAdapter mBtAdapter;
	/**
	 * Bonded devices keyed by name, kept in TreeMap string order. It stays null when no device is
	 * bonded, so initBluetoothDevicesRadioButtons queries the adapter again on the next resume.
	 */
	TreeMap<String, String> pairedDevices = null;
	String noPairedDevices = "";
	
	HelpButton addManuallyHelpButton = null;
	HelpButton pairDevicesHelpButton = null;
	HelpButton moreAboutDevicesHelpButton = null;
	
	RadioGroup radioGroup = null;
	Button okButton = null;
	Button cancelButton = null;
	Button addManuallyButton = null;
	Button pairDevicesButton = null;
	
	/**
	 * Values stored under the caller's keys, read each time the view is built; BlueToothDevice
	 * decides which radio button starts out checked.
	 */
	String BlueToothAddress = "";
	String BlueToothDevice = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		preferences = new MMMSharedPreferences(context);
		
		Intent intent = getIntent();
		
		try {
		
			// Extras arrive as byte arrays and are decoded with the platform default charset; a
			// missing extra makes the String constructor throw, and the catch below then nulls all
			// three fields.
			preferenceDeviceName = new String((byte[]) intent.getByteArrayExtra("BlueToothDevicePrefName"));
			preferenceAddressName = new String((byte[]) intent.getByteArrayExtra("BlueToothAddressPrefName"));
			deviceType = new String((byte[]) intent.getByteArrayExtra("DeviceType"));
			
			if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"getIntent() preferenceDeviceName = " + preferenceDeviceName + " " + preferenceAddressName + " deviceType = " + deviceType);
		
	    } catch(Exception e) {
	    	
	    	e.printStackTrace();
	    	preferenceDeviceName = null;
	    	preferenceAddressName = null;
	    	deviceType = null;
	    }
		
		if (preferenceDeviceName == null || preferenceAddressName == null || deviceType == null) {
			
			if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"getIntent() preferenceDeviceName = NULL !!! OR preferenceDeviceName = NULL !!! OR deviceType = NULL !!!");
			
			finish();  // This is so we set return result to RESULT_CANCELED...
		}
		
		//
		// Set the DEBUG system property from the stored preference
		//
	    String debug = preferences.getString("DEBUG", "0");
	    // The debug checks earlier in this method see whatever value the process already held
	    // before this line.
	    System.setProperty("DEBUG", debug);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created once per instance; onResume acquires it and onPause releases it, so each acquire
		// is matched by one release.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MediaMapperVMS");
		
		// Must run before any setContentView call, which is why the content is set later, in
		// onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onCreate() " + System.currentTimeMillis());
      	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setUpDisplay();
		
		// The whole view is rebuilt on every resume, so coming back from another screen shows the
		// current selection and button set.
		setContentView(initView());
        
        wl.acquire();
        
        if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onResume() " + System.currentTimeMillis());
	}
	
	@Override
	protected void onPause() {
	
		super.onPause();
		
	    wl.release();
	    
	    if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onPause() " + System.currentTimeMillis());
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean bKeyProcessed = false;
		
		try {
				
			// Back saves the current selection and returns it, the same as pressing OK.
			switch(event.getKeyCode()) {
								
				case KeyEvent.KEYCODE_BACK:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						
						doSaveOk();
					}
					break;
				
				default:
					bKeyProcessed = false;
					break;
			}
			if (!bKeyProcessed) {
				
				bKeyProcessed = super.onKeyDown(keyCode, event);
			}
			
		}
		catch (Exception e) { 
			
			e.printStackTrace();
		}
		
		return(bKeyProcessed);
	}
	
	private void setUpDisplay() {
		
		// initView reads dd to size the help buttons, so this must run before initView.
		dd = ActivityDisplay.getDisplayDetails(this);
	}
	
	private View initView() {
		
		View view = null;
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// The enable request is asynchronous: this method keeps building the view while the
		// adapter is still off, and the user's answer arrives later in onActivityResult.
		if (!mBtAdapter.isEnabled()) {
			
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
		
		noPairedDevices = getResources().getText(R.string.none_paired).toString();
		
		// An empty string means nothing is stored yet, which skips the preselection further down.
		BlueToothDevice = preferences.getString(preferenceDeviceName,"");
		BlueToothAddress = preferences.getString(preferenceAddressName,"");
		
		RadioButton[] rb = initBluetoothDevicesRadioButtons();
		
		// A null array means no bonded devices, so the layout without a device list is used
		// instead.
		if (rb != null) {
		
			view = getLayoutInflater().inflate(R.layout.select_bluetooth_device, null);
		
		}
		else {
			
			view = getLayoutInflater().inflate(R.layout.select_no_available_bluetooth_devices, null);
		}
		
		// Both layouts must contain this id and the other ids looked up below, because each lookup
		// result is used without a null check.
		addManuallyHelpButton = (HelpButton) view.findViewById(R.id.setup_SelectDevice_add_manually_help_button);
		// Large screens get 72 by 72 help buttons, other screens 64 by 64; the same rule is
		// repeated for the other two help buttons.
		if (dd.bLargeScreen) {
			
			addManuallyHelpButton.setWidthHeight(72, 72,dd.bLargeScreen);
		
		} else {

			addManuallyHelpButton.setWidthHeight(64, 64,dd.bLargeScreen);
		
		}
		
		addManuallyHelpButton.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {
                
				if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onClick() helpButton");
            	
            	Intent intent = new Intent(context,HelpActivity.class);
       	    	intent.putExtra("HelpTitle","More About Add Manually".getBytes());
       	    	intent.putExtra("HelpStringId",R.string.help_more_about_add_manually);
        	    // The three values are forwarded as byte arrays, the same form this activity
        	    // expects in its own incoming extras.
        	    intent.putExtra("BlueToothDevicePrefName",preferenceDeviceName.getBytes());
        	    intent.putExtra("BlueToothAddressPrefName",preferenceAddressName.getBytes());
        	    intent.putExtra("DeviceType",deviceType.getBytes());
        	    
        	    startActivity(intent);
        	    
        	    finish(); // This is so we set return result to RESULT_CANCELED...
            }
        });
		
		
		okButton = (Button)  view.findViewById(R.id.setup_SelectDevice_button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {
                
				if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onClick() okButton");
				
				doSaveOk();
            }
        });
		
		cancelButton = (Button)  view.findViewById(R.id.setup_SelectDevice_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {
                
				if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onClick() cancelButton");
				
				setResult(RESULT_CANCELED);
            	finish();
            }
        });
		
		addManuallyButton = (Button)  view.findViewById(R.id.setup_SelectDevice_add_manually);
		addManuallyButton.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {
                
				if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onClick() addManuallyButton");
				
            	Intent intent = new Intent(context,AddDeviceManuallyActivity.class);
            	intent.putExtra("BlueToothDevicePrefName",preferenceDeviceName.getBytes());
        	    intent.putExtra("BlueToothAddressPrefName",preferenceAddressName.getBytes());
        	    intent.putExtra("DeviceType",deviceType.getBytes());
        	    
            	// ADD_MANUALLY is not handled in onActivityResult, and this activity finishes
            	// right after the launch.
            	startActivityForResult(intent, ADD_MANUALLY);
            	
            	finish(); // This is so we set return result to RESULT_CANCELED...
            }
        });
		
		
		if (rb != null) {
		
			radioGroup = (RadioGroup) view.findViewById(R.id.setup_SelectDevice_radiogroup);
			radioGroup.setOnCheckedChangeListener(radioGroupListener);
		
			if (rb != null && radioGroup != null) {
				
				for (int i = 0; i < rb.length; i++) {
					
					// Buttons are added at position i, so their order in the group matches their
					// ids and the map's key order.
					radioGroup.addView(rb[i],i);
				}
			}
			
			if (!"".equals(BlueToothDevice)) {
				
				// For example, with paired names Alpha, Beta and Gamma and Beta stored, the lookup
				// returns 1, and rb[1] is checked.
				int index = getBlueToothDeviceNameIndex(BlueToothDevice);
        		// A stored name that is no longer paired gives -1, and then no button is checked.
        		if (index != -1 && index < rb.length) rb[index].setChecked(true);
			}
		}
		
		pairDevicesHelpButton = (HelpButton) view.findViewById(R.id.setup_SelectDevice_pair_devices_help_button);
		if (dd.bLargeScreen) {
			
			pairDevicesHelpButton.setWidthHeight(72, 72,dd.bLargeScreen);
		
		} else {

			pairDevicesHelpButton.setWidthHeight(64, 64,dd.bLargeScreen);
		
		}
		
		pairDevicesHelpButton.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {
                
				if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onClick() helpButton");
            	
            	Intent intent = new Intent(context,HelpActivity.class);
       	    	intent.putExtra("HelpTitle","More About Pairing".getBytes());
       	    	intent.putExtra("HelpStringId",R.string.help_pair_bluetooth_device);
        	    intent.putExtra("BlueToothDevicePrefName",preferenceDeviceName.getBytes());
        	    intent.putExtra("BlueToothAddressPrefName",preferenceAddressName.getBytes());
        	    intent.putExtra("DeviceType",deviceType.getBytes());
        	    
        	    startActivity(intent);
        	    
        	    finish(); // This is so we set return result to RESULT_CANCELED...
            }
        });
			
		
		pairDevicesButton = (Button)  view.findViewById(R.id.setup_SelectDevice_pair_devices);
		pairDevicesButton.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {
                
				if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onClick() pairDevicesButton");
				
				Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(settingsIntent);
        	    
        	    finish(); // This is so we set return result to RESULT_CANCELED...
            }
        });
		
		moreAboutDevicesHelpButton = (HelpButton) view.findViewById(R.id.setup_SelectDevice_more_about_devices_help_button);
		if (dd.bLargeScreen) {
			
			moreAboutDevicesHelpButton.setWidthHeight(72, 72,dd.bLargeScreen);
		
		} else {

			moreAboutDevicesHelpButton.setWidthHeight(64, 64,dd.bLargeScreen);
		
		}
		
		moreAboutDevicesHelpButton.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {
                
				if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onClick() moreAboutDevicesHelpButton");
            	
            	Intent intent = new Intent(context,HelpActivity.class);
       	    	intent.putExtra("HelpTitle","More About Devices".getBytes());
       	    	intent.putExtra("HelpStringId",R.string.help_more_about_devices);
        	    intent.putExtra("BlueToothDevicePrefName",preferenceDeviceName.getBytes());
        	    intent.putExtra("BlueToothAddressPrefName",preferenceAddressName.getBytes());
        	    intent.putExtra("DeviceType",deviceType.getBytes());
        	    
        	    startActivity(intent);
        	    
        	    finish(); // This is so we set return result to RESULT_CANCELED...
            }
        });
		
		return(view);
	}
	
	/**
	 * Only logs the change; the checked button is read when OK or Back is pressed.
	 */
	RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {

	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	        
    	if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onCheckedChanged() checkedId = " + checkedId);

	    }
	};
	
	private void doSaveOk() {
		
		// No radio group exists when there are no paired devices
		final int index = (radioGroup != null) ? radioGroup.getCheckedRadioButtonId() : -1;
		Intent intent = new Intent();
		
		// With nothing checked the result is still RESULT_OK, but the intent carries no extras and
		// no preference is written.
		if (index != -1) {
			
			// The checked id is also the key position, for example id 1 with Alpha, Beta, Gamma
			// yields Beta and its address.
			String BlueToothDeviceNameAddress[] = getBlueToothDeviceNameAddress(index);
			
			if (BlueToothDeviceNameAddress != null) {
				
				saveBlueToothDeviceAddress(BlueToothDeviceNameAddress[0],BlueToothDeviceNameAddress[1]);
				intent.putExtra("BlueToothDevice",BlueToothDeviceNameAddress[0].getBytes());
            	intent.putExtra("BlueToothAddress",BlueToothDeviceNameAddress[1].getBytes());
            	intent.putExtra("DeviceType",deviceType.getBytes());
			}
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void getBluetoothDevices() {

		Set<BluetoothDevice> btDevices = mBtAdapter.getBondedDevices();
		
		if (btDevices != null) {
			
			if (btDevices.size() > 0) {
				
				pairedDevices = new TreeMap<String, String>();
				
				for (BluetoothDevice device : btDevices) {
	                
					// Devices sharing a name collapse into one entry, and the address of the last
					// one iterated is kept.
					pairedDevices.put(device.getName(), device.getAddress());
				}
			}
		}
	}
	
	private RadioButton[] initBluetoothDevicesRadioButtons() {
		
		if (pairedDevices == null) { 
			
			getBluetoothDevices();
		}
		
		RadioButton[] rb = null;
		
		if (pairedDevices != null) {
		
			if (pairedDevices.size() > 0) {
				
				// The array is sized to the map, so the running index below stays within bounds.
				rb = new RadioButton[pairedDevices.size()];
				
				Set<String> pairedDeviceNames = pairedDevices.keySet();
				
				if (pairedDeviceNames != null) {
					
					int index = 0;
					
					for(String deviceName : pairedDeviceNames) {
						
						String s = pairedDevices.get(deviceName);
						
						rb[index] = new RadioButton(this);
						rb[index].setText(deviceName);
						// The id is the key's position in the map; doSaveOk depends on this to
						// find the chosen entry.
						rb[index].setId(index);
						rb[index].setBackgroundColor(android.graphics.Color.WHITE);
						rb[index].setTextColor(android.graphics.Color.BLACK);
						rb[index].setTextSize(20);
						index++; 
			        }
				}
			}
		}
		
		return(rb);
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	// Every result is logged, but only the enable-Bluetooth request is acted on.
	if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"onActivityResult " + resultCode);
		
		switch(requestCode) {
			
			case REQUEST_ENABLE_BT:
			
				// When the request to enable Bluetooth returns
				if (resultCode == RESULT_OK) {
					
				} else {
					
					// If the user declines to turn Bluetooth on, a short message is shown and the
					// activity closes.
					Log.w(TAG,"Bluetooth not enabled");
					Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			
			default:
				break;
		}
		
	}
	
	/**
	 * Walks the sorted keys and returns the zero-based position of the first exact, case-sensitive
	 * match, or -1 when there is no match or the map is null or empty.
	 */
	private int getBlueToothDeviceNameIndex(String searchDeviceName) {
		
		int index = -1;
		
		if (pairedDevices != null) {
			
			if (pairedDevices.size() > 0) {
				
				Set<String> pairedDeviceNames = pairedDevices.keySet();
				
				if (pairedDeviceNames != null) {
					
					int count = 0;
					
					for(String deviceName : pairedDeviceNames) {
						
						if (deviceName.equals(searchDeviceName)) {
							
							index = count;
							break;
						}
						
						count++;
			        }
				}
			}
		}
		
		return(index);
	}
	
	/**
	 * Walks the sorted keys to position index and returns a new two-element array of name then
	 * address; returns null when index is negative or past the last key, or the map is null or
	 * empty.
	 */
	private String[] getBlueToothDeviceNameAddress(int index) {
		
		String[] deviceNameAddress = null;
		
		if (pairedDevices != null) {
			
			if (pairedDevices.size() > 0) {
				
				Set<String> pairedDeviceNames = pairedDevices.keySet();
				
				if (pairedDeviceNames != null) {
					
					int count = 0;
					
					for(String deviceName : pairedDeviceNames) {
						
						if (count == index) {
							
							String deviceAddress = pairedDevices.get(deviceName);
							deviceNameAddress = new String[] { new String(deviceName), new String(deviceAddress) };
							break;
						}
						
						count++;
					}
				}
			}
		}
		
		return(deviceNameAddress);
	}
	
	/**
	 * Writes under the key names passed in by the caller, so the caller reads the saved device
	 * from those same keys.
	 */
	private void saveBlueToothDeviceAddress(String deviceName, String BlueToothAddress) {
		
		putPref(preferenceDeviceName,deviceName);
		putPref(preferenceAddressName,BlueToothAddress);
	}
	
	/**
	 * Skips a null value, and commits only when the value differs from the stored one (an absent
	 * key counts as an empty string). commit writes synchronously, and any exception is printed
	 * and swallowed so saving never stops the caller.
	 */
	private void putPref(String key, String value) {
		
		try {
			
			if (value != null) {
			
				if (!value.equals(preferences.getString(key, ""))) {
					
					preferences.edit().putString(key,value).commit();
				}
			}
			
			if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"putPref() " + key + " " + value);
			
		} catch(Exception e) {
			
			if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG,"Exception putPref() " + key + " " + value);
			
			e.printStackTrace();
		}
	}
}
