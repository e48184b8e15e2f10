/*
 * Shows a single-choice list of parameter values and stores the chosen value as a shared
 * preference under a key given by the launching intent. onCreate reads the key, the value source,
 * the heading and the default from byte-array extras. onResume builds the radio list from that
 * source, marking the stored or default value. OK and Back both save the checked value and return
 * it in the result intent; Cancel returns RESULT_CANCELED. The fields parameterValues and
 * radioGroup tie the list building to the save step, because each radio button's id is its index
 * in parameterValues.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;

public class SelectBlue2CanDeviceActivity extends Activity
{
	static final String TAG = "SelectBlue2CanDeviceActivity";
	/**
	 * Marker entry in the value list; initView shows a grey separator in its place instead of a
	 * radio button.
	 */
	static final String DUMMY_LINE = "---";

	Context context   = null;
	PowerManager pm   = null;
	PowerManager.WakeLock wl = null;
	MMMSharedPreferences preferences = null;
	DisplayDetails dd = null;

	RadioGroup radioGroup = null;
	Button okButton = null;
	Button cancelButton = null;
	/**
	 * Built by getParameterValues in sorted order, with DUMMY_LINE entries inserted; radio button
	 * ids are indexes into this array.
	 */
	String[] parameterValues = null;
	String preferenceName = null;
	String parameterValuesName = null;
	String dialogHeading = null;
	TextView titleTextView = null;
	String parameterDefaultValue = null;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    this.context = getApplicationContext ();
	    this.preferences = new MMMSharedPreferences(context);
	    
	    Intent intent = getIntent();

	    try
	    {
	    	// A missing extra makes new String(null) throw, so all three required fields are reset
	    	// to null in the catch block.
	    	preferenceName = new String(intent.getByteArrayExtra("ParameterPrefName"));
	    	parameterValuesName = new String(intent.getByteArrayExtra("ParameterValuesName"));
	    	dialogHeading = new String(intent.getByteArrayExtra("DialogHeading"));
	    	parameterDefaultValue = new String(intent.getByteArrayExtra("ParameterDefaultValue"));
	        if(System.getProperty("DEBUG", "0").equals("1"))
	            Log.w(TAG, "getIntent() "+ "preferenceName = " + preferenceName + " parameterValuesName = " + parameterValuesName);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	preferenceName = null;
	    	parameterValuesName = null;
	    	parameterDefaultValue = null;
	    }

	    if(preferenceName == null || parameterValuesName == null || parameterDefaultValue == null)
	    {
	        if(System.getProperty("DEBUG", "0").equals("1"))
	            Log.w(TAG, "getIntent() "+ "preferenceName = NULL !!! OR parameterValuesName = NULL OR parameterDefaultValue = NULL !!!" );
	    	// finish() does not leave this method, so the rest of onCreate still runs.
	    	finish();
	    }

		// Get the DEBUG property from the shared preferences.
        String debugProperty = preferences.getString ("DEBUG", "0");
        // Copies the stored DEBUG flag into the system property read by every later log check; the
        // log check above still saw the earlier property value.
        System.setProperty("DEBUG", debugProperty);

        getWindow ().setFormat (PixelFormat.RGBA_8888);
        getWindow ().addFlags  (WindowManager.LayoutParams.FLAG_DITHER);
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(
        		PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MediaMapperMobile");

        // requestWindowFeature must come before any content is set, which happens only later in
        // onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(System.getProperty("DEBUG", "0").equals("1"))
            Log.w(TAG, "onCreate() "+ System.currentTimeMillis());
    }

    @Override
	protected void onResume ()
    {
        super.onResume ();

	    setUpDisplay();
		// The view is rebuilt on every resume, so the radio list reflects the current preference
		// values each time.
		setContentView (initView());

       	// Make sure the screen doesn't turn off.
		wl.acquire();
        if(System.getProperty("DEBUG", "0").equals("1"))
            Log.w(TAG, "onResume() "+ System.currentTimeMillis());
	}

    @Override
	protected void onPause ()
    {
        super.onPause ();

		wl.release ();

        if(System.getProperty("DEBUG", "0").equals("1"))
            Log.w(TAG, "onPause() "+ System.currentTimeMillis());
	}

    @Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		boolean bKeyProcessed = false;

		try
		{
	        switch(event.getKeyCode())
	        {
	            case KeyEvent.KEYCODE_BACK:
	            	if (event.getAction() == KeyEvent.ACTION_DOWN)
	            	{
	       				// Back saves the checked value just like OK, instead of cancelling.
	       				doSaveOk();
	            	}
	                break;

	            default:
	            	bKeyProcessed = false;
	                break;
	        }

	        // If the key was not processed by this method, let the default handling process it.
	        if (bKeyProcessed == false)
	        	bKeyProcessed = super.onKeyDown(keyCode, event);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bKeyProcessed;
	}

	    private void setUpDisplay()
	    {
	    	dd = ActivityDisplay.getDisplayDetails(this);
	    }

	    private View initView()
		{
	    	RadioButton[] rb = initParameterRadioButtons();

			View view = getLayoutInflater().inflate(R.layout.select_parameter_generic, null);

			// Set up the title.
			titleTextView = (TextView) view.findViewById(R.id.select_parameter_generic_title);
			titleTextView.setText(dialogHeading);

			// Set up the 'OK' button.
			okButton = (Button) view.findViewById(R.id.select_parameter_generic_button_ok);
			okButton.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View view)
				{
	    			if(System.getProperty("DEBUG", "0").equals("1"))
		                Log.w(TAG, "onClick() " + "okButton");

					doSaveOk();
				}
	    	});

			// Set up the 'CANCEL' button.
			cancelButton = (Button) view.findViewById(R.id.select_parameter_generic_button_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View view)
				{
	    			if(System.getProperty("DEBUG", "0").equals("1"))
		                Log.w(TAG, "onClick() " + "cancelButton");

					setResult(Activity.RESULT_CANCELED);
					finish();
				}
	    	});

	        // Set up the radiogroup to display the complete parameter list.
			if(rb != null)
			{
		        radioGroup = (RadioGroup) view.findViewById(R.id.select_parameter_generic_radiogroup);
				radioGroup.setOnCheckedChangeListener(radioGroupListener);

				if(rb != null && radioGroup != null)
			    {
				    for (int i=0; i < rb.length; i++)
				    {
				        // Buttons whose text is DUMMY_LINE take a separator's place at the same
				        // position, so child positions still match indexes in parameterValues.
				        if(!rb[i].getText().toString().equals(DUMMY_LINE))
				        {
				        	radioGroup.addView(rb[i], i);
				        }
				        else
				        {
				        	radioGroup.addView(getLineSeparator(), i);
				        }
				    }
			    }

				// Looks up the stored value, or the default when none is stored,
				// case-insensitively; the rb.length bound excludes a trailing marker that
				// initParameterRadioButtons dropped.
				int index = getParameterIndex(getPref(preferenceName, parameterDefaultValue));
			    if(index != -1 && index < rb.length)
					rb[index].setChecked(true);
			}

			return view;
		}

		private View getLineSeparator()
		{
	        View lineSeperator = new View(context);
	        // The cast binds before the modulo, so the truncated millisecond count can be negative
	        // and the id lies between -123455 and 123455.
	        lineSeperator.setId((int)System.currentTimeMillis()%123456);
	        lineSeperator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        lineSeperator.setMinimumHeight(3);
	        lineSeperator.setBackgroundColor(0xFFAAAAAA);
	        return lineSeperator;
		}

		private void doSaveOk()
		{
			Intent intent = new Intent();

			if(radioGroup != null)
			{
				// Because each button's id was set to its index, the checked id indexes
				// parameterValues directly; -1 means nothing is checked.
				int index = radioGroup.getCheckedRadioButtonId();
				if(index != -1)
				{
					String parameterValue;

					if(parameterValuesName.indexOf(',') == -1)
						parameterValue = parameterValues[index];
					else
						parameterValue = parameterValues[index];

					putPref(preferenceName, parameterValue);

					// The value goes back to the caller as bytes under the same key as the
					// preference it was saved to.
					intent.putExtra(preferenceName, parameterValue.getBytes());
				}
			}

			// RESULT_OK is returned even when no list was built or nothing was checked; the intent
			// then carries no extra.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

	    private RadioButton[] initParameterRadioButtons()
		{
	    	RadioButton[] rb = null;

	    	parameterValues = getParameterValues();

	    	if(parameterValues != null && parameterValues.length > 0)
	    	{
	    		int length = parameterValues.length;

	            // If last item in the list is a 'null' line for spacing, reset "length".
	            // Don't assume that line = "---" either!
	            if(parameterValues[length-1] == null)
	            {
	            	length--;
	            }
	            else if(parameterValues[length-1].equals(DUMMY_LINE))
            	{
	            	length--;
            	}

		    	rb = new RadioButton[length];

		        for(int i=0; i < length; i++)
		        {
		            rb[i] = new RadioButton(this);
		            rb[i].setText(parameterValues[i]);
		            rb[i].setId(i);
		            rb[i].setBackgroundColor(Color.WHITE);
		            rb[i].setTextColor(Color.BLACK);
		            rb[i].setTextSize(20);
		        }
	    	}

	        return rb;
		}

		private int getParameterIndex(String s)
		{
		    int index = -1;

	    	if(s != null)
	    	{
		    	for(int i=0; i < parameterValues.length; i++)
		    	{
		    		// The first case-insensitive match wins, so duplicates differing only in case
		    		// resolve to the earlier sorted entry.
		    		if(parameterValues[i].equalsIgnoreCase(s))
		    		{
		    			index = i;
		    			break;
		    		}
		    	}
	    	}

	    	return index;
		}

	    private String[] getParameterValues()
	    {
	        String[] tmpList = null;

	        // If this is the name of a preference holding the parameter list, read it and convert it to an array.
	        if(parameterValuesName.indexOf(',') == -1)
        	{
        		String list = preferences.getString(parameterValuesName, null);

        		if (list != null)
            	{
        			// Split the parameters into parameter array and sort them.
            		String[] tmp = list.split(",");
            		// String natural order sorts case-sensitively, so uppercase entries come
            		// before lowercase ones.
            		Arrays.sort(tmp);

            		// Include extra line separators 1 for every 3rd parameter.
                	tmpList = new String[tmp.length + (tmp.length / 3)];
                	int j = 0;
                	for (int i = 0; i < tmpList.length; i++)
                	{
            			tmpList[i] = tmp[j++];
                		if(j%3 == 0)
                		{
                			// Stops a marker being written past the end of the array when the
                			// values run out exactly at a group of three.
                			if(i+1 < tmpList.length)
                			{
                    			i++;
                    			tmpList[i] = DUMMY_LINE;
                			}
                		}
                	}
            	}
        	}
	        else // The passed string is the parameter list itself so convert it to an array.
	        {
        		// This list gets no separators, unlike the one read from a preference.
        		tmpList = parameterValuesName.split(",");
        		Arrays.sort(tmpList);
	        }

	        return tmpList;
	    }

	    private String getPref(String key, String defaultValue)
	    {
	        // Returns defaultValue only when the key is absent from the preferences.
	        String preferenceValue = preferences.getString(key, defaultValue);

	        if(System.getProperty("DEBUG", "0").equals("1"))
                Log.w(TAG, "preferences.getString(): " +
						   "key: " + key + " = " + preferenceValue + " defaultValue =" + defaultValue);

	        return preferenceValue;
	    }

		private void putPref(String key, String value)
		{
			try
			{
				// Only change the item in the preference file if it has changed.
		        if(value != null &&
		           !value.equals(preferences.getString(key, "")))
		        {
			    	 // commit() writes synchronously, so the value is stored before doSaveOk calls
			    	 // finish().
			    	 preferences.edit().putString(key, value).commit();
		        }

			    if(System.getProperty("DEBUG", "0").equals("1"))
		            Log.w(TAG, "putPref() " + key + " " + value );
			}
			catch(Exception e)
			{
				if(System.getProperty("DEBUG", "0").equals("1"))
		            Log.w(TAG, "Exception putPref() " + key + " " + value );
				e.printStackTrace();
			}
		}

		RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener()
		{
			// Only logs the change; the selection is read from the group when OK or Back is
			// pressed.
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
		        if(System.getProperty("DEBUG", "0").equals("1"))
					Log.w(TAG, "onCheckedChanged() checkedId = " + checkedId);
			}
		};

}
