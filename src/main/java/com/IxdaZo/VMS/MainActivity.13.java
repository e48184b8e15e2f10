package com.IxdaZo.VMS;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {
	Context context;
	MMMSharedPreferences preferences = null;

	ButtonColorImageTextView[] buttonCITV = null;

	ColorImageTextViewHolder[] citvHolder = null;

	/**
	 * Set to 2 while the parameters dialog is showing and back to 0 when it closes.
	 */
	int showDialog = 0;
	
	Spinner AUXPortBaudRateSpinner;
	ArrayAdapter<CharSequence> AUXPortBaudRateAdapter;
	String AUXPortBaudRateSpinnerValue;
	int baudRate = 0;
	
	Spinner GSITargetSpinner;
	ArrayAdapter<CharSequence> GSITargetAdapter;
	String GSITargetSpinnerValue;
	
	Spinner GSIModeSpinner;
	ArrayAdapter<CharSequence> GSIModeAdapter;
	String GSIModeSpinnerValue;

	EditText GSITimeMode;
	TextView GSITimeModeText;
	EditText GSIDistMode;
	TextView GSIDistModeText;
	EditText GSIFOVMode;
	TextView GSIFOVModeText;
	EditText GSIFOVAltitude;
	TextView GSIFOVAltitudeText;
	
	EditText DLSRFocusTime;
	EditText DLSRShutterTime;
	EditText LRFDataHold;
	
	Spinner LRFPhotoModeSpinner;
	ArrayAdapter<CharSequence> LRFPhotoModeAdapter;
	
	EditText HeartBeatCharacter;
	
	Button ResetAllButton;
	
	int gsiTime = 0;
	int gsiDistance = 0;
	int gsiFOV = 0;
	int gsiAltitude = 0;
	
	int focusTime = 0;
	int lrfHoldTime = 0;
	int shutterTime = 0;

	volatile int LRFPhotoState = 0;

	/**
	 * Set by Reset All so the dialog's dismiss handler skips saving and sending.
	 */
	boolean bResetAll = false;
	
	private OnClickListener ResetAllButtonListener = new OnClickListener() {
		public void onClick(View v) {
            // The reset command is sent before the dialog is cancelled.
            sendVMS333Message("$0\r\n");
            if(d != null) {
    			bResetAll = true;
    			d.cancel();
            }
		}
	};

	IVMSService mService = null;
	
    /**
     * Rebuilds the button in slot buttonno from its holder entry at the given width and height,
     * and attaches that slot's listeners.
     */
    private void setupCITVButton(int buttonno, int buttonwidth, int buttonheight) {
    	// An existing button is stopped before it is replaced, so two instances never run for the
    	// same slot.
    	if(buttonCITV[buttonno] != null) {
    		buttonCITV[buttonno].stop();
    		buttonCITV[buttonno] = null;
    	}
		buttonCITV[buttonno] = new ButtonColorImageTextView(context);
		buttonCITV[buttonno].setWidthHeight(buttonwidth, buttonheight);
		// citvHolder must already hold an entry for buttonno, or this line throws.
		buttonCITV[buttonno].setTypeColorTextNumber(citvHolder[buttonno].buttonType, citvHolder[buttonno].buttonColor, 
				citvHolder[buttonno].buttonText, citvHolder[buttonno].buttonNumber, citvHolder[buttonno].bitmapFilePath);
		// Slots 0..11 map to listeners 1..12. Any other index gets a button with no click or touch
		// listeners.
		switch(buttonno)
		{
			case 0:
				buttonCITV[buttonno].setOnClickListener(mButton1Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton1TouchListener);
				break;
			case 1:
				buttonCITV[buttonno].setOnClickListener(mButton2Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton2TouchListener);
				break;
			case 2:
				buttonCITV[buttonno].setOnClickListener(mButton3Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton3TouchListener);
				break;
			case 3:
				buttonCITV[buttonno].setOnClickListener(mButton4Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton4TouchListener);
				break;
			case 4:
				buttonCITV[buttonno].setOnClickListener(mButton5Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton5TouchListener);
				break;
			case 5:
				buttonCITV[buttonno].setOnClickListener(mButton6Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton6TouchListener);
				break;
			case 6:
				buttonCITV[buttonno].setOnClickListener(mButton7Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton7TouchListener);
				break;
			case 7:
				buttonCITV[buttonno].setOnClickListener(mButton8Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton8TouchListener);
				break;
			case 8:
				buttonCITV[buttonno].setOnClickListener(mButton9Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton9TouchListener);
				break;
			case 9:
				buttonCITV[buttonno].setOnClickListener(mButton10Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton10TouchListener);
				break;
			case 10:
				buttonCITV[buttonno].setOnClickListener(mButton11Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton11TouchListener);
				break;
			case 11:
				buttonCITV[buttonno].setOnClickListener(mButton12Listener);
				buttonCITV[buttonno].setOnTouchListener(mButton12TouchListener);
				break;
				
		}
		// start() comes last so the button runs with its size, content and listeners already set.
		buttonCITV[buttonno].start();

    }

	//----------------------------------------------------------------------
	// Function Name: startVMSDataConfigureDialog
	//
	// Function Description: Start Configuration of Data Dialog
	//
	// Function Arguments: PressDuration: Duration of Button Press
	//----------------------------------------------------------------------
	private void startVMSDataConfigureDialog(int PressDuration)
	{
		try
		{
			// Logging happens only when the DEBUG system property is "1".
			if(System.getProperty("DEBUG","0").equals("1"))
				Log.w("MainActivity","startVMSDataConfigureDialog() duration = "+PressDuration);

			boolean showAdvancedOptions = false;
			// Only a press longer than 2000 ms opens advanced options. Exactly 2000 ms does not.
			if(PressDuration > 2000) {
				showAdvancedOptions = true;
			}

			Intent dataConfigureIntent = new Intent(context, ConfigureDataActivity.class);
			// All extras are put as byte arrays, not strings, so the receiving activity has to
			// read them that way.
			if(showAdvancedOptions)
				dataConfigureIntent.putExtra("ShowAdvanced", "true".getBytes());
			else
				dataConfigureIntent.putExtra("ShowAdvanced", "false".getBytes());
			dataConfigureIntent.putExtra("BlueToothDevicePrefName", "BlueToothDevice".getBytes());
			dataConfigureIntent.putExtra("BlueToothAddressPrefName", "BlueToothAddress".getBytes());
			dataConfigureIntent.putExtra("DeviceType", "GPS".getBytes());
			// Request code 3 identifies this result when it comes back.
			startActivityForResult(dataConfigureIntent, 3);    	 

		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
	
	//----------------------------------------------------------------------
	// Function Name: startVMSParametersConfigureDialog
	//
	// Function Description: Start Configuration of Parameters Dialog
	//
	// Function Arguments: none
	//----------------------------------------------------------------------
	private void startVMSParametersConfigureDialog()
	{
		try
		{
	        Dialog d = new Dialog(MainActivity.this);
			d.setTitle("Configure Parameters");
			LayoutInflater li = getLayoutInflater();
			View tld = li.inflate(R.layout.vms333_parameters_dialog, null);
			
			AUXPortBaudRateSpinner = (Spinner) tld.findViewById(R.id.AUXPortBaudRateSpinner);
		    AUXPortBaudRateAdapter = ArrayAdapter.createFromResource(this, R.array.AUXBaudRate, android.R.layout.simple_spinner_item);
		    AUXPortBaudRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    AUXPortBaudRateSpinner.setAdapter(AUXPortBaudRateAdapter);
		    AUXPortBaudRateSpinner.setOnItemSelectedListener(AUXPortBaudRateSpinnerListener);
		    // baudRate is matched against the adapter entries as text.
		    AUXPortBaudRateSpinner.setSelection(getSpinnerPosition(AUXPortBaudRateAdapter, ""+baudRate));
			
			GSITargetSpinner = (Spinner) tld.findViewById(R.id.GSITargetSpinner);
		    GSITargetAdapter = ArrayAdapter.createFromResource(this, R.array.GSITarget, android.R.layout.simple_spinner_item);
		    GSITargetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    GSITargetSpinner.setAdapter(GSITargetAdapter);
		    GSITargetSpinner.setOnItemSelectedListener(GSITargetSpinnerListener);
		    GSITargetSpinner.setSelection(getSpinnerPosition(GSITargetAdapter, preferences.getString("GSITarget", "Camera")));
		    
			GSIModeSpinner = (Spinner) tld.findViewById(R.id.GSIModeSpinner);
		    GSIModeAdapter = ArrayAdapter.createFromResource(this, R.array.GSIMode, android.R.layout.simple_spinner_item);
		    GSIModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    GSIModeSpinner.setAdapter(GSIModeAdapter);
		    GSIModeSpinner.setOnItemSelectedListener(GSIModeSpinnerListener);
		    GSIModeSpinner.setSelection(getSpinnerPosition(GSIModeAdapter, preferences.getString("GSIMode", "Time")));
		    
			GSITimeMode = (EditText) tld.findViewById(R.id.GSITimeMode);
			GSITimeModeText = (TextView ) tld.findViewById(R.id.GSITimeModeText);
			// Time fields are shown at ten times the stored value and divided by 10 again when
			// sent. For example, gsiTime 25 shows as 250, and typing 255 sends T,25 because
			// integer division drops the remainder.
			GSITimeMode.setText(""+(gsiTime * 10));
			GSIDistMode = (EditText) tld.findViewById(R.id.GSIDistMode);
			GSIDistModeText = (TextView ) tld.findViewById(R.id.GSIDistModeText);
			GSIDistMode.setText(""+gsiDistance);
			GSIFOVMode = (EditText) tld.findViewById(R.id.GSIFOVMode);
			GSIFOVModeText = (TextView ) tld.findViewById(R.id.GSIFOVModeText);
			GSIFOVMode.setText(""+gsiFOV);
			GSIFOVAltitude = (EditText) tld.findViewById(R.id.GSIFOVAltitude);
			GSIFOVAltitudeText = (TextView ) tld.findViewById(R.id.GSIFOVAltitudeText);
			GSIFOVAltitude.setText(""+gsiAltitude);
			
			DLSRFocusTime = (EditText) tld.findViewById(R.id.DLSRFocusTime);
			DLSRFocusTime.setText(""+(focusTime * 10));
			DLSRShutterTime = (EditText) tld.findViewById(R.id.DLSRShutterTime);
			DLSRShutterTime.setText(""+(shutterTime * 10));
		    
			LRFPhotoModeSpinner = (Spinner) tld.findViewById(R.id.LRFPhotoModeSpinner);
		    LRFPhotoModeAdapter = ArrayAdapter.createFromResource(this, R.array.LRFPhotoMode, android.R.layout.simple_spinner_item);
		    LRFPhotoModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    LRFPhotoModeSpinner.setAdapter(LRFPhotoModeAdapter);
		    LRFPhotoModeSpinner.setOnItemSelectedListener(LRFPhotoModeSpinnerListener);
		    // The spinner position is taken directly from LRFPhotoState, so the order of the
		    // LRFPhotoMode array must match the state numbers.
		    LRFPhotoModeSpinner.setSelection(LRFPhotoState);

			LRFDataHold = (EditText) tld.findViewById(R.id.LRFDataHold);
			LRFDataHold.setText(""+lrfHoldTime);
		    
			HeartBeatCharacter = (EditText) tld.findViewById(R.id.HeartBeatCharacter);
			HeartBeatCharacter.setText(preferences.getString("HeartBeatCharacter", "X"));
			
			ResetAllButton = (Button) tld.findViewById(R.id.ResetAllButton);
			// Clears any flag left from an earlier dialog before the new one can be dismissed.
			bResetAll = false;
			ResetAllButton.setOnClickListener(ResetAllButtonListener);
			
			d.addContentView(tld, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			d.setOnDismissListener(new Dialog.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					showDialog = 0;
					// A Reset All press sets bResetAll before cancelling, so this handler neither
					// saves nor sends anything. The flag is then cleared in the else branch so the
					// next dismiss behaves normally.
					if(bResetAll == false)
					{
						putPref("AUXPortBaudRate", AUXPortBaudRateSpinnerValue);
						putPref("GSITarget", GSITargetSpinnerValue);
						putPref("GSIMode", GSIModeSpinnerValue);
						// The saved preference keeps the value as typed (the ×10 figure), not the
						// divided value sent to the device. Negative entries are stored as 0.
						int number = MediaMapperVMSUtil.getIntValue( GSITimeMode.getText().toString().trim(),0);
						if(number < 0) number = 0;
						putPref("GSITimeMode", ""+number);
						
						number = MediaMapperVMSUtil.getIntValue(GSIDistMode.getText().toString().trim(), 0);
						if(number < 0) number = 0;
						putPref("GSIDistMode", ""+number);
						
						number = MediaMapperVMSUtil.getIntValue(GSIFOVMode.getText().toString().trim(), 0);
						if(number < 0) number = 0;
						putPref("GSIFOVMode", ""+number);
						
						number = MediaMapperVMSUtil.getIntValue(GSIFOVAltitude.getText().toString().trim(), 0);
						if(number < 0) number = 0;
						putPref("GSIFOVAltitude", ""+number);

						number = MediaMapperVMSUtil.getIntValue(DLSRFocusTime.getText().toString().trim(), 0);
						if(number < 0) number = 0;
						putPref("DLSRFocusTime", ""+number);
						
						number = MediaMapperVMSUtil.getIntValue(DLSRShutterTime.getText().toString().trim(), 0);
						if(number < 0) number = 0;
						putPref("DLSRShutterTime", ""+number);
						
						number = MediaMapperVMSUtil.getIntValue(LRFDataHold.getText().toString().trim(), 0);
						// Hold time is clamped to 5..99 both here and before sending. For example,
						// 3 becomes 5 and 150 becomes 99.
						if(number < 5) number = 5;
						if(number > 99) number = 99;
						putPref("LRFDataHold", ""+number);
						String hbc = HeartBeatCharacter.getText().toString().trim();
						// Only a single character is accepted. An empty or longer entry falls back
						// to "X".
						if(hbc.equals("") || hbc.length() > 1) hbc = "X";
						putPref("HeartBeatCharacter", hbc);
						
						// A failure here is swallowed so that the device commands below are still
						// sent.
						try
						{
							if(mService != null)
								mService.setHeartBeatCharacter(hbc);
						}
						catch(Exception e)
						{
							
						}
						
						// Preferences are already saved at this point. An exception in this block
						// stops only the remaining commands, not the saved values.
						try {
							// The auto-baud label is not a number, so it is mapped to 0. Any other
							// selection is sent as its label text.
							if(AUXPortBaudRateSpinnerValue.equals("0 (Auto-Baud)")) 
								sendVMS333Message("$PRHS,CMD,B,0\r\n");
							else
								sendVMS333Message("$PRHS,CMD,B,"+AUXPortBaudRateSpinnerValue+"\r\n");
							// Each command is followed by a 100 ms pause, so consecutive commands
							// go out at least that far apart and in this order.
							Thread.sleep(100);
							
							number = MediaMapperVMSUtil.getIntValue(GSIFOVAltitude.getText().toString().trim(), 0);
							if(number < 0) number = 0;
							// Altitude is sent whatever GSI mode is selected.
							sendVMS333Message("$PRHS,CMD,A,"+number+"\r\n");
							Thread.sleep(100);
							
							// Only these two target labels send anything. Each selects its target
							// code and then follows it with "$I".
							if(GSITargetSpinnerValue.equals("Camera")) {
								sendVMS333Message("$PRHS,CMD,I,10\r\n");
								Thread.sleep(100);
								sendVMS333Message("$I\r\n");
								Thread.sleep(100);
							}
							if(GSITargetSpinnerValue.equals("Laser Range Finder")) {
								sendVMS333Message("$PRHS,CMD,I,11\r\n");
								Thread.sleep(100);
								sendVMS333Message("$I\r\n");
								Thread.sleep(100);
							}
							
							// Only the selected mode's value is sent. The other two mode fields
							// are still saved to preferences above.
							if(GSIModeSpinnerValue.equals("Time")) {
								number = MediaMapperVMSUtil.getIntValue( GSITimeMode.getText().toString().trim(),0)/10;
								if(number < 0) number = 0;
								sendVMS333Message("$PRHS,CMD,T,"+number+"\r\n");
								Thread.sleep(100);
							}
							if(GSIModeSpinnerValue.equals("Distance")) {
								number = MediaMapperVMSUtil.getIntValue(GSIDistMode.getText().toString().trim(), 0);
								if(number < 0) number = 0;
								sendVMS333Message("$PRHS,CMD,D,"+number+"\r\n");
								Thread.sleep(100);
							}
							if(GSIModeSpinnerValue.equals("Field Of View")) {
								number = MediaMapperVMSUtil.getIntValue(GSIFOVMode.getText().toString().trim(), 0);
								if(number < 0) number = 0;
								sendVMS333Message("$PRHS,CMD,V,"+number+"\r\n");
								Thread.sleep(100);
							}
							
							number = MediaMapperVMSUtil.getIntValue( DLSRFocusTime.getText().toString().trim(),0)/10;
							if(number < 0) number = 0;
							sendVMS333Message("$PRHS,CMD,h,"+number+"\r\n");
							Thread.sleep(100);
							number = MediaMapperVMSUtil.getIntValue( DLSRShutterTime.getText().toString().trim(),0)/10;
							if(number < 0) number = 0;
							sendVMS333Message("$PRHS,CMD,f,"+number+"\r\n");
							Thread.sleep(100);
							
							// The spinner position is sent directly as the state number.
							sendVMS333Message("$PRHS,CMD,s,"+LRFPhotoState+"\r\n");
							if(System.getProperty("DEBUG","0").equals("1"))
								Log.w("MainActivity","Set CMD LRFPhotoState = "+LRFPhotoState+" "+System.currentTimeMillis());
							Thread.sleep(100);
							
							number = MediaMapperVMSUtil.getIntValue( LRFDataHold.getText().toString().trim(),0);
							if(number < 5) number = 5;
							if(number > 99) number = 99;
							sendVMS333Message("$PRHS,CMD,q,"+number+"\r\n");
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
					{
						bResetAll = false;
					}
				}
			});
			d.setOnCancelListener(new Dialog.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showDialog = 0;
				}
			});
			// showDialog is 2 while this dialog is open. It goes back to 0 on either dismiss or
			// cancel.
			showDialog = 2;
			d.show();    	 

		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
	/**
	 * Each listener only forwards to the matching buttonNAction method. The slot mapping is set in
	 * setupCITVButton.
	 */
	private OnClickListener mButton1Listener = new OnClickListener() {
		public void onClick(View v) {
			button1Action();
		}
	};
	private OnClickListener mButton11Listener = new OnClickListener() {
		public void onClick(View v) {
			button11Action();
		}
	};
	private OnClickListener mButton2Listener = new OnClickListener() {
		public void onClick(View v) {
			button2Action();
		}
	};
	private OnClickListener mButton12Listener = new OnClickListener() {
		public void onClick(View v) {
			button12Action();
		}
	};
	private OnClickListener mButton3Listener = new OnClickListener() {
		public void onClick(View v) {
			button3Action();
		}
	};
	private OnClickListener mButton4Listener = new OnClickListener() {
		public void onClick(View v) {
			button4Action();
		}
	};
	private OnClickListener mButton5Listener = new OnClickListener() {
		public void onClick(View v) {
			button5Action();
		}
	};
	private OnClickListener mButton6Listener = new OnClickListener() {
		public void onClick(View v) {
			button6Action();
		}
	};
	private OnClickListener mButton7Listener = new OnClickListener() {
		public void onClick(View v) {
			button7Action();
		}
	};
	private OnClickListener mButton8Listener = new OnClickListener() {
		public void onClick(View v) {
			button8Action();
		}
	};
	private OnClickListener mButton9Listener = new OnClickListener() {
		public void onClick(View v) {
			button9Action();
		}
	};
	private OnClickListener mButton10Listener = new OnClickListener() {
		public void onClick(View v) {
			button10Action();
		}
	};

}
