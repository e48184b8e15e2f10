/*
 * Shows a single-choice list of values for one stored preference and writes the chosen value back.
 * The launching intent supplies, as byte-array extras, the preference key, a values source, a
 * heading and a default. The values source is either a comma-separated list itself or, when it
 * holds no comma, the key of another preference that stores such a list. Each onResume rebuilds
 * the radio list from those values and preselects the stored or default value. OK or Back saves
 * the checked value to preferences and returns it in the result intent under the preference key,
 * while Cancel returns RESULT_CANCELED.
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

public class SelectVMSDeviceActivity extends Activity
{
    static final String TAG = "SelectVMSDeviceActivity";
    
    Context context = null;
    MMMSharedPreferences preferences = null;
    
    DisplayDetails dd = null;
    
    RadioGroup radioGroup = null;
    Button okButton = null;
    Button cancelButton = null;
    
    /**
     * Values in display order, "---" separator entries included; each radio button's id is its
     * index in this array, which doSaveOk relies on when it maps the checked id back to a value.
     */
    String[] parameterValues = null;
    
    String preferenceName = null;    
    String parameterValuesName = null;
    String dialogHeading = null;
    TextView titleTextView = null;
    
    String parameterDefaultValue = null;
    
    /**
     * Marks an entry that is shown as a grey line instead of a selectable choice.
     */
    static final String DUMMY_LINE = "---";
    
    PowerManager pm;
    PowerManager.WakeLock wl;
    
    RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener()
    {
        // Only logs the change; the selection is read from the group at save time, not tracked
        // here.
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            if (System.getProperty("DEBUG", "0").equals("1"))
                Log.w(TAG, "onCheckedChanged() checkedId = " + checkedId);
        }
    };
  
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        context = getApplicationContext();
        preferences = new MMMSharedPreferences(context);
        
        Intent intent = getIntent();
        try
        {
            // Each extra is decoded with the platform default charset; a missing extra yields a
            // null array, and new String on null throws, which the catch below turns into null
            // fields.
            preferenceName = new String(intent.getByteArrayExtra("ParameterPrefName"));
            parameterValuesName = new String(intent.getByteArrayExtra("ParameterValuesName"));
            dialogHeading = new String(intent.getByteArrayExtra("DialogHeading"));
            parameterDefaultValue = new String(intent.getByteArrayExtra("ParameterDefaultValue"));
            
            if (System.getProperty("DEBUG", "0").equals("1"))
                Log.w(TAG, "getIntent() preferenceName = " + preferenceName +
                   " parameterValuesName = " + parameterValuesName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            preferenceName = null;
            parameterValuesName = null;
            parameterDefaultValue = null;
        }
        
        // Without a key, a values source and a default there is nothing to show or save, so the
        // activity is asked to close.
        if ((preferenceName == null) || (parameterValuesName == null) ||
        	(parameterDefaultValue == null))
        {
            if (System.getProperty("DEBUG", "0").equals("1"))
                Log.w(TAG, "getIntent() preferenceName = NULL !!!" + 
                " OR parameterValuesName = NULL OR parameterDefaultValue = NULL !!!");
             
            finish();
        }
        
        // Copies the stored DEBUG flag into a system property, which each later debug-logging
        // check in this process reads.
        String debug = preferences.getString("DEBUG", "0");
        System.setProperty("DEBUG", debug);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
        // Disable screen saver...
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        
        // The lock is acquired in onResume and released in onPause, so the screen stays bright
        // only while this activity is in front; ON_AFTER_RELEASE keeps the screen on for a while
        // after the release.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
        					PowerManager.ON_AFTER_RELEASE, 
        					"MediaMapperMobile");
        
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if (System.getProperty("DEBUG", "0").equals("1"))
            Log.w(TAG, "onCreate() " + System.currentTimeMillis());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        setUpDisplay();
        
        // The content view is set here, after onCreate has requested no title, because window
        // features must be requested before content is set; rebuilding on each resume reloads the
        // values and the stored choice.
        setContentView(initView());
        
        wl.acquire();
        
        if (System.getProperty("DEBUG", "0").equals("1"))
            Log.w(TAG, "onResume() " + System.currentTimeMillis());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        wl.release();
        
        if (System.getProperty("DEBUG", "0").equals("1"))
            Log.w(TAG, "onPause() " + System.currentTimeMillis());
    }

    
    /**
     * Handles key down events; returns true if the key was handled, false if not.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bKeyProcessed = false;
        
        try     
        {
            switch(event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        doSaveOk(); // Back saves the selection like OK
                    break;
                     
                default:
                    bKeyProcessed = false;
            }
             
            // bKeyProcessed stays false on every path above, so each key, Back included, is also
            // passed to Activity.onKeyDown, whose answer is returned.
            if (!bKeyProcessed)
                bKeyProcessed = super.onKeyDown(keyCode, event);
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
         
         // If anything above throws, the key is reported as not handled.
         return bKeyProcessed;
    }
    
    private void setUpDisplay()
    {
        dd = ActivityDisplay.getDisplayDetails(this);
    }
    
    private View initView()
    {
	    // Fills parameterValues as a side effect, so it must run before getParameterIndex and
	    // doSaveOk read that array.
	    RadioButton deviceRadioButtons[] = initParameterRadioButtons();
	    
	    View view = getLayoutInflater().inflate(R.layout.select_parameter_generic, null);
	    
	    titleTextView = (TextView) view.findViewById(R.id.select_parameter_generic_title);
	    titleTextView.setText(dialogHeading);
	    
	    // Save button
	    okButton = (Button) view.findViewById(R.id.select_parameter_generic_button_ok);
	    okButton.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	            if (System.getProperty("DEBUG", "0").equals("1"))
	                Log.w(TAG, "onClick() okButton");
	            
	            doSaveOk();
	        }
	    });
	    
	    // Cancel button
	    cancelButton = (Button) view.findViewById(R.id.select_parameter_generic_button_cancel);
	    cancelButton.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	            if (System.getProperty("DEBUG", "0").equals("1"))
	                Log.w(TAG, "onClick() cancelButton");
	            
	            setResult(RESULT_CANCELED);
	            finish();
	        }
	    });
	    
	    // With no values only the heading and buttons appear and the radio group is not filled or
	    // assigned here.
	    if (deviceRadioButtons != null)
	    {
		    radioGroup = (RadioGroup) view.findViewById(R.id.select_parameter_generic_radiogroup);
		    
			radioGroup.setOnCheckedChangeListener(radioGroupListener);
		    
		    if ((deviceRadioButtons != null) && (radioGroup != null))
		    {
			    for (int i = 0; i < deviceRadioButtons.length; i++)
			    {
			        // A "---" entry becomes a separator view at the same position, so each child's
			        // position in the group still equals its index in parameterValues.
			        if (!deviceRadioButtons[i].getText().toString().equals(DUMMY_LINE))
		            {
		            	radioGroup.addView(deviceRadioButtons[i], i);
		            }
			        else
			        {
			        	radioGroup.addView(getLineSeparator(), i);
			        }
		        }
		    }
		    
	        // The stored value, or the default when unset, is matched ignoring case; the bound
	        // check keeps the index inside the buttons array, which is one shorter than
	        // parameterValues when a trailing "---" was dropped.
	        int index = getParameterIndex(getPref(preferenceName, parameterDefaultValue));
            if ((index != -1) && (index < deviceRadioButtons.length))
                deviceRadioButtons[index].setChecked(true);
	    }
	    
	    return view;
    }
    
    private View getLineSeparator()
    {
		View lineSeperator = new View(context);
		
		// Generate an ID from the clock
		lineSeperator.setId((int) System.currentTimeMillis() % 123456);
		
		// Set layout to fill available width & wrap content height
		ViewGroup.LayoutParams lineParam =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		lineSeperator.setLayoutParams(lineParam);
		
		// The view has no content, so this 3-pixel minimum height is what makes the WRAP_CONTENT
		// line visible.
		lineSeperator.setMinimumHeight(3);
		
		// Opaque light grey in ARGB form.
		lineSeperator.setBackgroundColor(0xffaaaaaa);
		
		return lineSeperator;
    }
    
    private void doSaveOk()
    {
		Intent intent = new Intent();
		
		if (radioGroup != null)
		{
			// The checked id is the button's id, set to its index in parameterValues; -1 means
			// nothing is checked, and then RESULT_OK is returned with an intent carrying no extra.
			int index = radioGroup.getCheckedRadioButtonId();
			
			if (index != -1) // buttonId must be >= 0
			{
				String parameterValue = null;
				
				if (parameterValuesName.indexOf(',') == -1)
				{
					parameterValue = parameterValues[index];
				}
				else
				{
					parameterValue = parameterValues[index];
				}
				
				// Set in-memory and saved preference...
				putPref(preferenceName, parameterValue);
				
				// The value is returned as bytes under the preference key itself, matching the
				// byte-array extras this activity reads on start.
				intent.putExtra(preferenceName, parameterValue.getBytes());
			}
		}
		
		setResult(RESULT_OK, intent);
		finish();
    }
    
    /**
     * Returns one radio button per entry, separators included, or null when there are no values.
     * Only a trailing null or "---" is dropped, so a b c --- d e f --- yields 7 buttons.
     */
    private RadioButton[] initParameterRadioButtons()
    {
	    parameterValues = getParameterValues();
	    
	    RadioButton[] buttons = null;
	    int buttonCount = 0;
	    
	    if ((parameterValues != null) && (parameterValues.length > 0))
	    {
	    	buttonCount = parameterValues.length;
	    	
	    	// Check last entry in array is not null or ---
	    	if (parameterValues[buttonCount - 1] == null)
	    	{
	    		buttonCount--;
	    	}
	    	else if (parameterValues[buttonCount - 1].equals(DUMMY_LINE))
	    	{
	    		buttonCount--;
	    	}
	    	
		    buttons = new RadioButton[buttonCount];
		    
		    // Separator entries get buttons too; initView swaps them for line views by their text.
		    for (int i = 0; i < buttonCount; i++)
		    {
		        buttons[i] = new RadioButton(this);
		        buttons[i].setText(parameterValues[i]);
		        buttons[i].setId(i);
		        buttons[i].setBackgroundColor(Color.WHITE);
		        buttons[i].setTextColor(Color.BLACK);
		        buttons[i].setTextSize(20);
		    }
	    }
		    
	    return buttons;
    }
    
    /**
     * Returns the first index whose entry equals the value ignoring case, or -1 for a null value
     * or no match; separator entries are searched as well.
     */
    private int getParameterIndex(String parameterValue)
    {
        int index = -1;
        
        if (parameterValue != null)
        {
            for (int i = 0; i < parameterValues.length; i++)
                if (parameterValues[i].equalsIgnoreCase(parameterValue))
                {
                    index = i;
                    break;
                }
        }
        
        return index;
    }
    
    private String[] getParameterValues()
    {
    	String parameterValuesStr = null;
    	String[] parameterValues = null;
    	
    	// No comma: the name is a preference key holding the values
    	if (parameterValuesName.indexOf(',') == -1)
    	{
    		// A missing preference leaves the result null, and the dialog then shows no choices.
    		parameterValuesStr = preferences.getString(parameterValuesName, null);
            
            if (parameterValuesStr != null)
            {
	            String[] tempParameterValues = parameterValuesStr.split(",");
	            // Sorting happens before separators are inserted, so the lines cut the sorted list
	            // into groups of three.
	            Arrays.sort(tempParameterValues);
	            
	            // Add a --- separator line every 3 rows
	            parameterValues = new String[tempParameterValues.length + (tempParameterValues.length / 3)];
		    	
		    	int tempIndex = 0;
		    	
		    	for (int i = 0; i < parameterValues.length; i++)
		    	{
		    		parameterValues[i] = tempParameterValues[tempIndex++];
		    		
		    		// Add --- separator line if there is room left in the array
		    		if ((tempIndex % 3) == 0) 
		    		{
		    			// A separator is written only if a slot remains; with 6 values the 8 slots
		    			// end in "---", which initParameterRadioButtons then drops.
		    			if (i + 1 < parameterValues.length)
		    				parameterValues[++i] = DUMMY_LINE;
		    		}
		    	}
            }
    	}
    	else // Comma seperated values...
    	{
	        // Values given inline are only sorted; no separators are added.
	        parameterValues = parameterValuesName.split(",");
	        Arrays.sort(parameterValues);
    	}
    	
    	return parameterValues;
    }
    
    // Get string preference
    private String getPref(String key, String defaultValue)
    {
        String value = preferences.getString(key, defaultValue);
        
        if (System.getProperty("DEBUG", "0").equals("1"))
            Log.w(TAG, "preferences.getString(): key: " + key + " = " + value
                    + " defaultValue =" + defaultValue);
        
        return value;
    }
    
    // Put string preference
    private void putPref(String key, String value)
    {
        try
        {
            if (value != null)
            {
                // Writes only when the value differs from the stored one, an unset key comparing
                // as ""; a null value is never written.
                String prefValue = preferences.getString(key, "");
                if (!value.equals(prefValue))
                    preferences.edit().putString(key, value).commit();
            }
            
            if (System.getProperty("DEBUG", "0").equals("1"))
                Log.w(TAG, "putPref() " + key + " " + value);
        }
        catch (Exception e)
        {
            if (System.getProperty("DEBUG", "0").equals("1"))
                Log.w(TAG, "Exception putPref() " + key + " " + value);
            e.printStackTrace();
        }
    }
}
