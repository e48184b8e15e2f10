package com.IxdaZo.VMS;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity
                          implements KMLReaderFinished, TextToSpeech.OnInitListener
{
	MediaMapperVMSApplication 	MediaMapperVMSApp = null;
	MMMSharedPreferences		preferences = null;
    ButtonColorImageTextView[] 	buttonCITV = null;
    ColorImageTextViewHolder[] 	citvHolder = null;
    String						featureDefinitionFileName = null;
    
	Context 					context;
	boolean 					bRetainedInstance = false;
	final Handler 				mHandler = new Handler();
	MapView 					map;
	GoogleMap 					googleMap;
    Vector<List<LatLng>> 		polyLineVector = new Vector<List<LatLng>>(32);
    Vector<List<LatLng>> 		lrfLineVector = new Vector<List<LatLng>>(2);
	int 						showDialog = 0;
	Retain 						retained = null;
	volatile boolean 			bGSI = false;
	volatile boolean 			bGSILRF = false;
	
	AsyncMapUpdater 			amu = null;
	
	volatile int 				currentMenu = 0;
	
	boolean						bSwitchRangeFinder = false;

	int							historicalGPSDataIndex = 0;
	GPSData[]					historicalGPSData = new GPSData[256];
	int							historicalPhotoDataIndex = 0;
	GPSData[]					historicalPhotoData = new GPSData[256];
	
	IVMSService 				mService = null;
	
	int							googleMapType = 4;
	boolean						bHideMainMenu = false;
	boolean						bGetVMSErrorValues = false;
	
	LatLng						lastTarget = null;
	float 						lastZoom = 3;
	LatLng						loadMapLatLng = new LatLng(0.0d,0.0d);
	double						loadMapLatBounds = 3.0d;
	double						loadMapLongBounds = 3.0d;
	float 						loadMapZoom = 0.0f;
	/**
	 * Read by the SDCardCheck thread; clearing it ends that thread's wait loop.
	 */
	public volatile 
	boolean						bAppRunning = false;
	volatile
	boolean						bSwitchTextToSpeechEnabled = false;
	String						IMEI = null;
	
	private BluetoothAdapter 	mBluetoothAdapter = null;
	private String 				helpFileName = null;
	boolean 					bMadeFolders = false;
	int							loadMapMode = 1;
	int							surroundingTileCount = 3;

    class SDCardCheck extends Thread implements Runnable
    {
    	public SDCardCheck() {};
    	@Override
        public void run()
        {
    		int 		count = 3;
    		
    		// Records the mount state in bSDCardOk on every pass. The loop ends once storage is
    		// mounted or bAppRunning turns false.
    		while ( !(bSDCardOk = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
            {
    			// count starts at 3, so the first pass only raises it to 4. The first toast comes
    			// on the second pass, about one second in, and after that on every fifth pass,
    			// roughly every five seconds.
    			if (count++ > 3)
    			{
    				postToastMessage("Insert SD card...");
    				count = 0;
    			}
    			try{Thread.sleep(1000);}catch(Exception e) { };
    			if (!bAppRunning) break;
            }
    	};
    };

	/**
	 * Writes an empty ".nomedia" marker, which tells the Android media scanner to skip the folder,
	 * only if it is absent. The sync forces the file to storage, and I/O errors are ignored.
	 */
	private void createNoMediaFile(String path)
	{
		try
		{
			File nomedia = new File(path+File.separator + ".nomedia");
			if (!nomedia.exists())
			{
		    	FileOutputStream fOut = new FileOutputStream(path+File.separator + ".nomedia");
				fOut.flush();
				fOut.getFD().sync();
				fOut.close();
			}
		} catch (IOException e)
		{
		}
	}

	
	@Override
	public void onStart()
	{
		super.onStart();
        // Dereferences mBluetoothAdapter, so it must be assigned before onStart. Request code 321
        // identifies the result of the enable request.
        if (!mBluetoothAdapter.isEnabled())
        {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 321);
        }
	};
	
    @Override
    protected void onPause()
    {
        super.onPause();
        map.onPause();

        // Menu 5 keeps its own camera under the loadMap* keys, and every other menu shares the
        // Map* keys; onResume reads back the same keys. Values are stored as strings and parsed
        // back with fallbacks.
        if (currentMenu == 5)
        {
        	putPref("loadMapZoom", "" + loadMapZoom);
        	if (lastTarget != null)
        	{
				putPref("loadMapLatitude", "" + lastTarget.latitude);
		    	putPref("loadMapLongitude", "" + lastTarget.longitude);
        	}
       		putPref("loadMapLatBounds", "" + loadMapLatBounds);
       		putPref("loadMapLongBounds", "" + loadMapLongBounds);
        }
        else
        {
        	putPref("MapZoom", "" + lastZoom);
        	if (lastTarget != null)
        	{
				putPref("MapLatitude", "" + lastTarget.latitude);
		    	putPref("MapLongitude", "" + lastTarget.longitude);
		        if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MainActivity", "onPause() " + lastTarget.latitude+" "+lastTarget.longitude+" "+lastZoom+" "+System.currentTimeMillis());
        	}
        }
        // The callback is removed before unbinding, pairing with the bindService in onResume. The
        // updater is cancelled here, and a new one is started on every resume.
        if (mService != null)
        {
            try
            {
              mService.unregisterCallback(mCallback);
            } catch (RemoteException e)
            {}
        }
        unbindService(mConnection);
        if (amu != null) amu.cancel();
        if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MainActivity", "onPause() " + System.currentTimeMillis());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        init();

        if (preferences.getString("SwitchTextToSpeechEnabled", "false").equals("true"))
        {
        	bSwitchTextToSpeechEnabled = true;
        }
        else
        	bSwitchTextToSpeechEnabled = false;

        try
        {
        	// "start" is written only when the preference has never been set. Both logging
        	// switches are forced on at every resume.
        	if (preferences.getString("NMEACommand", "notyetset").equals("notyetset"))
        			putPref("NMEACommand", "start");
        	putPref("NMEALogging", "true");
        	putPref("GPXLogging", "true");
        	Intent intent = new Intent(context,GPSService.class);
        	// The command travels as a byte array, not a String extra.
        	intent.putExtra("com.IxdaZo.VMS.GPSCommand", "start".getBytes());
        	context.startService(intent);
        }
        catch(Exception e)
        {
        	if (System.getProperty("DEBUG", "0").equals("1")) Log.e("MainActivity", "Exception starting GPSService: " + e.toString());
        }
        
        startBlue2Can();
        bindService(new Intent(context,Blue2CanService.class),mConnection,Context.BIND_AUTO_CREATE);
        
        // Restores the retained state before the dialog switch and map positioning below, because
        // they read currentMenu, showDialog and the load-map fields. The flag is cleared so the
        // restore happens only once.
        if (bRetainedInstance)
        {
        	bRetainedInstance = false;
	        currentMenu = retained.currentMenu;
	        showDialog = retained.showDialog;
	        historicalGPSData = retained.gpsData;
	        historicalGPSDataIndex = retained.gpsIndex;
			historicalPhotoData = retained.photoData;
			historicalPhotoDataIndex = retained.photoIndex;
			googleMapType = retained.googleMapType;
			bHideMainMenu = retained.bHideMainMenu;
			loadMapLatLng = retained.loadMapLatLng;
			loadMapLatBounds = retained.loadMapLatBounds;
			loadMapLongBounds = retained.loadMapLongBounds;
			loadMapZoom = retained.loadMapZoom;
	        lastZoom = retained.lastZoom;
	        loadMapMode = retained.loadMapMode;
	        polyLineVector = retained.polyLineVector;
	        lrfLineVector = retained.lrfLineVector;
	        surroundingTileCount = retained.surroundingTileCount;
        }

        map.onResume();
        if ((map != null) && (googleMap == null)) googleMap = map.getMap();
        if (map != null) setMapType(preferences.getInt("VMS333_MAP_TYPE", 4));

        // GSI is on only when the stored command is exactly "$PRHS,CMD,I,1"; a missing preference
        // counts as off.
        if (preferences.getString("GSI_ON_OFF", "$PRHS,CMD,I,0").equals("$PRHS,CMD,I,1"))
        	bGSI = true;
        else
        	bGSI = false;
        if (preferences.getString("GSITarget", "Camera").equals("Laser Range Finder"))
        	bGSILRF = true;
        else
        	bGSILRF = false;
        if (preferences.getString("SwitchRangeFinder", "false").equals("true"))
        	bSwitchRangeFinder = true;
        else
        	bSwitchRangeFinder = false;
        
        switch(showDialog)
        {
	        case 1:
	        	startVMSDataConfigureDialog(-1);
	        	break;
	        case 2:
	        	getVMSParametersValues();
	        	break;
	        case 3:
	        	getVMSSwitchValues();
	        	break;
	        case 4:
	        	startVMSTriggersConfigureDialog();
	        	break;
	        case 6:
	        	try
	        	{
		        	bGetVMSErrorValues = true;
		        	sendVMS333Message("$E\r\n");
	        	}
	        	catch (Exception e)
	        	{
	        		e.printStackTrace();
	        	}
	        	break;
	        case 7:
	        	startLoad_FT_DefinitionsDialog(true);
	        	break;
        }
        // Reset so a saved dialog is reopened only on the first resume after it was saved.
        showDialog = 0;
        
        if (googleMap != null)
        {
	        if (currentMenu == 5)
	        {
   				if (loadMapLatLng != null)
   				{
					try
					{
						delayedMapPosition(loadMapLatLng, loadMapZoom);
			        	moveLoadMap(loadMapLatLng,loadMapLatBounds,loadMapLongBounds);
					}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        		}
	        	}
   				else
   				{
	    	    	loadMapZoom = MediaMapperVMSUtil.getFloatValue(preferences.getString("loadMapZoom", "3"), 3.0f);
	    	    	double latitude = MediaMapperVMSUtil.getDoubleValue(preferences.getString("loadMapLatitude", "0"), 0.0d);
	    	    	double longitude = MediaMapperVMSUtil.getDoubleValue(preferences.getString("loadMapLongitude", "0"), 0.0d);
	    	       	loadMapLatLng = new LatLng(latitude,longitude);
	           		loadMapLatBounds = MediaMapperVMSUtil.getDoubleValue(preferences.getString("loadMapLatBounds", "0"), 0.0d);
	           		loadMapLongBounds = MediaMapperVMSUtil.getDoubleValue(preferences.getString("loadMapLongBounds", "0"), 0.0d);
	        		try
					{
	        			// A stored 0 is the default for "never saved", so the camera moves only
	        			// when both coordinates are non-zero. The bounds are applied either way.
	        			if (!((loadMapLatLng.latitude == 0.0d) || (loadMapLatLng.longitude == 0.0d)))
	        			{
	        				delayedMapPosition(loadMapLatLng, loadMapZoom);
	        			}
	        			moveLoadMap(loadMapLatLng,loadMapLatBounds,loadMapLongBounds);
					}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        		}
   				}
	        }
	        else
	        {
	        	delayedMapPosition(new LatLng(MediaMapperVMSUtil.getDoubleValue(preferences.getString("MapLatitude", "0"), 0.0d),
	        									MediaMapperVMSUtil.getDoubleValue(preferences.getString("MapLongitude", "0"), 0.0d)),
	        						MediaMapperVMSUtil.getFloatValue(preferences.getString("MapZoom", "3"), 3.0f));
	        }
	        googleMap.setOnCameraChangeListener(cameraChangeListener);
        }
        else
        {
            if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MainActivity", "onResume() googleMap == null !!!" + System.currentTimeMillis());        	
        }
        amu = new AsyncMapUpdater();
        amu.start();
    }
    
    private void init()
    {
        bAppRunning = true;
        System.gc();
        setUpDisplay();
        
    	new SDCardCheck().start();
    	// The stack-trace prompt is only attempted when external storage is mounted.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) check4StackTrace();
        // Folder creation and the copying of the help file and feature template run once per
        // activity instance. The help file is copied only when absent, but the template is
        // rewritten every time.
        if (!bMadeFolders)
        {
        	bMadeFolders = true;
        	makeFolders(MediaMapperVMSApp.SDCardPath+File.separator);
        	
			helpFileName = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathHelp + File.separator + "vms333_user_guide.pdf";
			setupHelpFile(helpFileName);
		    
	        featureDefinitionFileName = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathFTDefinitions + File.separator + "mark_features_template.txt";
	        setupDefaultUserDefinedFeatureTriggers(featureDefinitionFileName);
        }
        StorageCheck		sc = new StorageCheck();
        sc.start();
    	// A file name saved in preferences takes the place of the default template path.
    	featureDefinitionFileName = preferences.getString("featureDefinitionFileName", featureDefinitionFileName);
        loadUserDefinedFeatureTriggers(featureDefinitionFileName);
    }
    
	private void setupHelpFile(final String helpFileName)
    {
		new Thread(new Runnable()
		{
			public void run()
			{
		    	if (System.getProperty("DEBUG", "0").equals("1")) Log.w(this.getClass().getName(), "setupHelpFile() helpFileName = " + helpFileName);
				if (!MediaMapperVMSUtil.checkFileExists(helpFileName))
				{
					try
					{
						InputStream is = getResources().openRawResource(R.raw.vms333_user_guide);
		    	    	OutputStream os = new FileOutputStream(helpFileName);
						MediaMapperVMSUtil.copyFile(is,os);
					}
					catch(Exception e)
					{
						if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MainActivity", "ExternalStorage Error writing " + helpFileName, e);
					}
				}
			}
		}).start();
    }
    
    private void setupDefaultUserDefinedFeatureTriggers(final String featureDefinitionFileName)
    {
		new Thread(new Runnable()
		{
			public void run()
			{
		    	if (System.getProperty("DEBUG", "0").equals("1")) Log.w(this.getClass().getName(), "setupDefaultUserDefinedFeatureTriggers() featureDefinitionFileName = " + featureDefinitionFileName);
				try
				{
					InputStream is = getResources().openRawResource(R.raw.mark_features_template);
	    	    	OutputStream os = new FileOutputStream(featureDefinitionFileName);
					MediaMapperVMSUtil.copyFile(is,os);
				}
				catch(Exception e)
				{
					if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MainActivity", "ExternalStorage Error writing " + featureDefinitionFileName, e);
					e.printStackTrace();
				}
			}
		}).start();
    }
    
    private void loadUserDefinedFeatureTriggers(final String featureDefinitionFileName)
    {
		new Thread(new Runnable()
		{
			public void run()
			{
		    	if (System.getProperty("DEBUG", "0").equals("1")) Log.w(this.getClass().getName(), "loadUserDefinedFeatureTriggers() featureDefinitionFileName = " + featureDefinitionFileName);
		        int 			definitionIndex = 0;
		        if (featureDefinitionFileName != null) try
		        {
		        	String 		def = readTextFile(featureDefinitionFileName);
	        		if (def != null)
		        	{
		        		String[] 	defs = def.split("\n");
		        		if (defs != null)
			        	{
		        			for (int i = 0; i < defs.length; i++)
		        			{
		        				// At most 12 slots are filled. '*' comment lines take no slot, but
		        				// every other line does, including blank lines and invalid
		        				// colours, so each line's position maps to a button position.
		        				if (definitionIndex >= 12) break;
		        				String definition = defs[i].trim();
		        				// lines starting with '*' are comments
		        				if (definition.startsWith("*"))
		        					continue;
		        				else if (definition.startsWith("#"))
		        				{
		        					String[] parms = definition.split(" ");
		        					boolean bValid = false;
		        					String text = null;
		        					int colorValue = -9876;
		        					if ((parms != null) && (parms.length > 0))
		        					{
		        						String color = parms[0];
		        						if (parms.length > 1)
		        						{
			        						int firstSpaceIndex = definition.indexOf(" ");
			        						if (firstSpaceIndex != -1)
			        						{
			        							// A short-hand "#RGB" colour allows 15 characters of
			        							// label text; any other colour token allows 12.
			        							if (color.length() == 4)
			        								text = validateTriggersText(definition.substring(firstSpaceIndex).trim(),15);
			        							else
			        								text = validateTriggersText(definition.substring(firstSpaceIndex).trim(),12);
			        						}
			        						else
			        							text = "";
		        						}
		        						else
		        							text = "";
		        						// A lone "#" or hex that does not parse leaves bValid
		        						// false, and the slot is stored blank.
		        						if (color.length() > 1)
			        					{
		        							if (color.length() == 4) color = expandShortHandHexValue(color);
		        							colorValue = MediaMapperVMSUtil.getIntFromHexValue(color.substring(1),-9876);
		        							if (colorValue != -9876)
		        							{
		        								// Forces the alpha byte to 0xff so the colour is
		        								// fully opaque. For example, "#F80" expands to
		        								// "#FF8800", parses to 0xFF8800 and ends as
		        								// 0xFFFF8800.
		        								colorValue = (colorValue|0xff000000);
			            						bValid = true;
		        							}
			        					}
		        					}
		        					if (bValid)
		        					{
		        						citvHolder[definitionIndex] = new ColorImageTextViewHolder(1,colorValue,text,0,null);
		        					}
		        					else
		        					{
		        						citvHolder[definitionIndex] = new ColorImageTextViewHolder(0,0,null,0,null);
		        					}
		        					definitionIndex++;
		        				}
		        				else
		        				{
		        					int test4Int = MediaMapperVMSUtil.getIntValue(definition, -9876);
		        					// A bare whole number from 1 to 40 becomes a numbered button
		        					// (type 4). 0, 41 or anything unparseable falls through to the
		        					// text cases below.
		        					if ((test4Int != -9876) && (test4Int > 0) && (test4Int < 41))
		        					{
		        						citvHolder[definitionIndex] = new ColorImageTextViewHolder(4,0,""+test4Int,test4Int,null);
		        						definitionIndex++;
		        					}
		        					else if (definition.equals(""))
		        					{
		        						citvHolder[definitionIndex] = new ColorImageTextViewHolder(0,0,null,0,null);
		        						definitionIndex++;
		        					}
		        					else
		        					{
		        						String text = validateTriggersText(definition,20);
		        						// Text that trims to nothing still uses its slot, as a
		        						// blank button.
		        						if (text.equals(""))
			        					{
		        							citvHolder[definitionIndex] = new ColorImageTextViewHolder(0,0,null,0,null);
			        						definitionIndex++;
			        					}
			        					else
			        					{
			        						citvHolder[definitionIndex] = new ColorImageTextViewHolder(2,0,text,0,getCITVBitmapPath(text));
			        						definitionIndex++;
			        					}
		        					}
		        				}
		        			}
			        	}
		        	}
		        }
		        catch (Exception e)
		        {
					if (System.getProperty("DEBUG", "0").equals("1")) Log.w(this.getClass().getName(), "Exception loadUserDefinedFeatureTriggers() featureDefinitionFileName = " + featureDefinitionFileName);
		        	e.printStackTrace();
		        }

	        	// Pads the unused slots with blank holders so that all 12 entries are non-null
	        	// before the log loop and completeUserDefinedFeatureTriggersSetup read them.
	        	if (definitionIndex < 12)
	        	{
	        		for (int i = definitionIndex; i < 12; i++)
	        		{
	        			citvHolder[i] = new ColorImageTextViewHolder(0,0,null,0,null);
	        		}
	        	}
	        	for (int i = 0; i < 12; i++)
	        	{
			        if (System.getProperty("DEBUG", "0").equals("1")) Log.w(this.getClass().getName(), "loadUserDefinedFeatureTriggers() ["+i+"] = " + citvHolder[i].toString());
	        	}
				try
				{
		    		// Parsing runs on a worker thread. The buttons are updated through mHandler,
		    		// so the change runs on the thread that created the handler, which is the
		    		// activity's thread.
		    		mHandler.post(new Runnable()
		    		{
		    			public void run()
		    			{
		    				try
							{
		    					completeUserDefinedFeatureTriggersSetup();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
		    			}
		    		});
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
			}
		    private String validateTriggersText(String text, int maxLength)
		    {
	    		String triggerText = text.trim();
	    		if (!triggerText.equals(""))
	    		{
	    			if (triggerText.length() > maxLength) triggerText = triggerText.substring(0,maxLength);
		    		// Truncation happens before the replacements, and the final trim can shorten
		    		// the result further. "$", "*", ",", CR and LF become spaces, so the label
		    		// holds none of the separators used in the $-prefixed, comma-separated command
		    		// strings.
		    		triggerText = triggerText.
	    					replace('$',' ').
	    					replace('*',' ').
	    					replace(',',' ').
	    					replace('\r',' ').
	    					replace('\n',' ');
	    		}
		    	return triggerText.trim();
		    }
		}).start();
    }
    
    // expands a short-hand "#RGB" value to "#RRGGBB"
    private String expandShortHandHexValue(String shortHandHEX)
    {
    	// The first character is copied once and each digit twice. For example, "#F80" gives
    	// "#FF8800".
    	StringBuffer		sb = new StringBuffer();
    	for (int i = 0; i < shortHandHEX.length(); i++)
    	{
    		char c = shortHandHEX.charAt(i);
    		if (i == 0)
    		{
    			sb.append(c);
    		}
    		else
    		{
    			sb.append(c);
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    private void completeUserDefinedFeatureTriggersSetup()
    {
		for (int i = 0; i < 12; i++)
		{
			if (buttonCITV[i] != null)
				if (!buttonCITV[i].getHash().equals(citvHolder[i].getHash()) || (citvHolder[i].buttonType == 0))
				{
					buttonCITV[i].setTypeColorTextNumber(citvHolder[i].buttonType,
															citvHolder[i].buttonColor,
															citvHolder[i].buttonText,
															citvHolder[i].buttonNumber,
															citvHolder[i].bitmapFilePath);
					buttonCITV[i].stop();
					buttonCITV[i].start();
				}
		}
		setActiveColorTriggerButton();
    }
    
    private String getCITVBitmapPath(String text)
    {
    	// For example, "Road Sign" maps to road_sign.png in the feature-icon folder. Only spaces
    	// are replaced, so any other characters pass into the file name unchanged.
    	String path = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathFTIcons + File.separator;
    	String fileName = text.toLowerCase().replace(' ', '_');
    	return path + fileName + ".png";
    }

    private void check4StackTrace()
    {
    	final File f = new File(MediaMapperVMSApp.SDCardPath + File.separator +
				    			"VMSMobile" + File.separator +
				    			"VMS_MOBILE_stack.trace");
    	if (f.exists())
    	{
    		new AlertDialog.Builder(this).setTitle("Send Error Message To Developer ?").setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
		        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        	sendIntent.setType("text/plain");
		        	sendIntent.putExtra(Intent.EXTRA_SUBJECT,"VMS_MOBILE_stack.trace"+" "+IMEI);
		        	String[] address = {"support@mail.example"};
		        	sendIntent.putExtra(Intent.EXTRA_EMAIL, address);
		        	sendIntent.putExtra(Intent.EXTRA_TEXT,"Please fix this error !\n\n"+
	    		        												IMEI+"\n\n"+
	    																readTextFile(MediaMapperVMSApp.SDCardPath + File.separator + 
									    			  												"VMSMobile" + File.separator +
									    			  												"VMS_MOBILE_stack.trace")
			    							);
		        	startActivity(Intent.createChooser(sendIntent, "Email Error Message:"));
			        // The trace text was already read into the intent before this delete, so
			        // removing the file does not empty the message. Either answer deletes the
			        // file, so each trace file prompts only once.
			        f.delete();
				}
    		}).setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					f.delete();
				}
    		}).create().show();
    	}
    }
};
