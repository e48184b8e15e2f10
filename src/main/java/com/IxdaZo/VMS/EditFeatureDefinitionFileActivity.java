/*
 * Lets the user view and edit a feature definition text file kept under the application's
 * definitions folder, then save it under a name, delete it, or leave. onCreate reads the file name
 * and a pass-through option from the intent and ends the activity when either is missing. onResume
 * builds the editor from the file on disk and holds a screen wake lock until onPause. Save As and
 * Delete each run through a confirmation dialog that finishes the activity. Every path the code
 * reads, writes or deletes is first checked by isInFeatureDefinitionFolder.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class EditFeatureDefinitionFileActivity extends Activity {
	
	static final String TAG = "EditFeatureDefinitionFileActivity";

	Context context = null;
	MMMSharedPreferences preferences = null;
	MediaMapperVMSApplication MediaMapperVMSApp = null;
	
	DisplayDetails dd = null;
	
	RadioGroup radioGroup = null;

	Button saveAsButton = null;
	Button deleteButton = null;
	Button cancelButton = null;
	
	EditText edit_text_feature_definition_file = null;
	TextView edit_feature_definition_file_name = null;
	
	/**
	 * Name relative to the definitions folder. It is shown above the editor, used to load the
	 * text, prefilled in Save As, and is the file removed by Delete.
	 */
	String feature_definition_file_name = null;
	
	/**
	 * Snapshot of the editor taken just before the Save As dialog opens;
	 * saveFeatureDefinitionFileAs writes this value, not the live editor text, and writes nothing
	 * while it is null.
	 */
	String editedFeatureDefinitionText = null;
	
	/**
	 * Not used here except to be handed back unchanged in the RESULT_OK intent.
	 */
	String fromMenuButtonOption = null;
	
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
			// Both extras arrive as byte arrays and are decoded with the default charset; a
			// missing extra makes new String(null) throw, which the catch turns into nulls.
			feature_definition_file_name = new String(intent.getByteArrayExtra("feature_definition_file_name"));
			fromMenuButtonOption = new String(intent.getByteArrayExtra("bFromMenuButtonOption"));
			// The DEBUG property is only refreshed from preferences further down, so this log
			// depends on whatever value the process already holds.
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "getIntent() " +
						"feature_definition_file_name = " + feature_definition_file_name + " fromMenuButtonOption = " + fromMenuButtonOption);
		}
		catch (Exception e) { 
			e.printStackTrace(); 
			feature_definition_file_name = null;
			fromMenuButtonOption = null;
		}
		
		if (feature_definition_file_name == null ||
			fromMenuButtonOption == null)
		{
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "getIntent() " +
					   "feature_definition_file_name = NULL or fromMenuButtonOption = NULL !!!");
			// Calling finish() inside onCreate makes Android skip onResume, so initView never runs
			// with a null name, although the rest of onCreate still executes.
			finish();		
		}
		
		String debug = preferences.getString("DEBUG", "0");
		System.setProperty("DEBUG", debug);

        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Created once; onResume acquires it and onPause releases it, so each acquire has a
        // matching release. ON_AFTER_RELEASE keeps the screen lit briefly after release.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
        					PowerManager.ON_AFTER_RELEASE, "MediaMapperMobile");
        
		// Has to be requested before any content is set, which is safe here because setContentView
		// only runs in onResume.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	    
		// Default result. Only a successful Save or a confirmed Delete replaces it with RESULT_OK.
		this.setResult(RESULT_CANCELED);
		
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w(TAG, "onCreate() " + System.currentTimeMillis()); 
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setUpDisplay();
		// Each resume inflates a fresh view and reloads the text from disk, so after a pause the
		// editor shows the saved file, not text typed before it.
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

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bKeyProcessed = false;
		
		try
		{
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: 
						// Offer to save pending edits before leaving
			    		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
			    			!edit_text_feature_definition_file.getText().toString().equals(loadFeatureDefinitionFile(feature_definition_file_name))) {
					    	editedFeatureDefinitionText = edit_text_feature_definition_file.getText().toString();
					    	doSaveAs();
					    	bKeyProcessed = true;
					    }
						break;
			}
			
			// bKeyProcessed is only set to true when the save prompt is shown; otherwise the default key handling runs as well.
			if (!bKeyProcessed)
				bKeyProcessed = super.onKeyDown(keyCode, event);
			
		}
		catch (Exception e) { e.printStackTrace(); }
	     
		return bKeyProcessed;		
	}
	
	private void setUpDisplay() {
		dd = ActivityDisplay.getDisplayDetails(this);
	}
		
	private View initView() {
		View v = getLayoutInflater().inflate(R.layout.edit_feature_definition_file, null);
		
		edit_feature_definition_file_name = (TextView)v.findViewById(R.id.edit_feature_definition_file_name);
		edit_feature_definition_file_name.setText(feature_definition_file_name);
		
		edit_text_feature_definition_file = (EditText)v.findViewById(R.id.edit_text_feature_definition_file);
		// Gets "" when the name resolves outside the folder or the file can't be read.
		edit_text_feature_definition_file.setText(loadFeatureDefinitionFile(feature_definition_file_name));
        edit_text_feature_definition_file.setHorizontallyScrolling(true);
 	    
        saveAsButton = (Button)v.findViewById(R.id.edit_feature_definition_file_saveas_button);
        saveAsButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
        	if (System.getProperty("DEBUG", "0").equals("1"))
        		Log.w(TAG, "onClick() saveAsButton");
        	editedFeatureDefinitionText = edit_text_feature_definition_file.getText().toString();
        	doSaveAs();
			}	
	    });
        
        deleteButton = (Button)v.findViewById(R.id.edit_feature_definition_file_delete_button);
	    deleteButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
        	if (System.getProperty("DEBUG", "0").equals("1"))
        		Log.w(TAG, "onClick() deleteButton");
        	doDelete();
			}	
	    });
	    
	    cancelButton = (Button)v.findViewById(R.id.edit_feature_definition_file_cancel_button);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
        	if (System.getProperty("DEBUG", "0").equals("1"))
        		Log.w(TAG, "onClick() cancelButton");
        	// Leaves without touching the result, so the caller sees RESULT_CANCELED and any
        	// unsaved edits are dropped.
        	finish();
			}	
	    });
	    
	    return v;
	}
	
	/**
	 * Every outcome of this dialog (Save, Cancel, or dismissing it) finishes the activity, except a
	 * Save whose write fails.
	 */
	private void doSaveAs() {
	    
	    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
		  																   LayoutParams.WRAP_CONTENT);
	    lp.setMargins(8, 8, 8, 8);
	    
	    final LinearLayout titleLayout = new LinearLayout(context);
	    titleLayout.setLayoutParams(lp);
	    titleLayout.setPadding(8, 8, 8, 8);
	    titleLayout.setOrientation(LinearLayout.HORIZONTAL);
	    titleLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	    titleLayout.setBackgroundColor(0xFFC40C19);
	    
	    final LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
																 		    LayoutParams.WRAP_CONTENT);
	    lpi.setMargins(4, 4, 4, 4);
	    
	    final TextView tvTitle = new TextView(context);
	    tvTitle.setText("Save As");
	    tvTitle.setTextSize(20);
	    tvTitle.setBackgroundColor(0xFFC40C19);
	    tvTitle.setTextColor(Color.WHITE);
	    tvTitle.setGravity(Gravity.CENTER);
	    tvTitle.setLayoutParams(lpi);

	    titleLayout.addView(tvTitle);
	    
	    final LinearLayout bodyLayout = new LinearLayout(context);
	    bodyLayout.setLayoutParams(lpi);
	    bodyLayout.setPadding(8, 8, 8, 8);
	    bodyLayout.setOrientation(LinearLayout.VERTICAL);
	    bodyLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	    bodyLayout.setBackgroundColor(Color.BLACK);
	
	    final TextView tvInstructions = new TextView(context);
	    tvInstructions.setText("To create a new Feature Definition file, save the file under a new name.");
	    tvInstructions.setTextSize(20);
	    tvInstructions.setBackgroundColor(Color.BLACK);
	    tvInstructions.setTextColor(Color.WHITE);	 
	    tvInstructions.setGravity(Gravity.LEFT);
	    tvInstructions.setLayoutParams(lpi);
	    tvInstructions.setPadding(8, 8, 8, 8);
	    
	    // Set an EditText view to get user input
	    final EditText et = new EditText(context);
	    // Prefilled with the current name, so pressing Save without changing it overwrites the
	    // file being edited.
	    et.setText(feature_definition_file_name);
	    et.setLayoutParams(lpi);
	    
	    bodyLayout.addView(tvInstructions);
        bodyLayout.addView(et);
	    
	    // The builder needs the activity as its context to show a dialog window. The child views
	    // were built with the application context.
	    new AlertDialog.Builder(this)
	    	    .setCustomTitle(titleLayout)
	    	    .setView(bodyLayout)
	        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          // The entered name is taken relative to the definitions folder. A name that resolves
	          // outside it is silently not written, and RESULT_OK is still returned. A failed write
	          // keeps the editor open with the edits.
	          if (!saveFeatureDefinitionFileAs(et.getText().toString()))
	            return;
	          Intent intent = new Intent();
	          // Returned as a String extra, while onCreate reads the incoming value as a byte
	          // array.
	          intent.putExtra("bFromMenuButtonOption", fromMenuButtonOption);
	          setResult(RESULT_OK, intent);
	          finish();
	        }
	      })
	      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Finishing here discards the edits and keeps RESULT_CANCELED.
              finish();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              finish();
            }
        })
        .create().show();
	}
	
	/**
	 * Returns false only when writing the file fails; a refused name returns true unwritten.
	 */
	private boolean saveFeatureDefinitionFileAs(final String feature_definition_file_name) {
		
		// The template check ignores case, so "Mark_Features_Template.TXT" is refused too.
		// Returning true makes the caller finish with RESULT_OK.
		if (editedFeatureDefinitionText == null ||
			feature_definition_file_name == null ||
			feature_definition_file_name.toLowerCase().equals("mark_features_template.txt")) {
			return true;
		}
				
		// The name may contain sub-folders. If a parent folder doesn't exist, FileOutputStream
		// throws and the method returns false.
		String pathName = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathFTDefinitions + File.separator + feature_definition_file_name;
		if (!isInFeatureDefinitionFolder(pathName))
			return true;

		FileOutputStream fileOutputStream = null;

		try {
			// Creates the file, or truncates an existing one before writing.
			fileOutputStream = new FileOutputStream(pathName);    	     
			if (fileOutputStream != null) {		
				// Encoded with the platform default charset.
				fileOutputStream.write(editedFeatureDefinitionText.getBytes());
				fileOutputStream.flush();
				// Forces the bytes to storage before the stream is closed.
				fileOutputStream.getFD().sync();
				fileOutputStream.close();	          
				// Setting the stream to null here keeps the finally block from closing it a second
				// time.
				fileOutputStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
		    // The stream is still non-null only when write, flush or sync threw before close ran.
		    if (fileOutputStream != null) {
		        try {
		        	fileOutputStream.close();
		        } catch (Exception e) { }
		    }
		}
					
		return true;
	}
	
	private void doDelete() {
		
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
																		   LayoutParams.WRAP_CONTENT);
		lp.setMargins(8, 8, 8, 8);
		
		final LinearLayout titleLayout = new LinearLayout(context);
		titleLayout.setLayoutParams(lp);
		titleLayout.setPadding(8, 8, 8, 8);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		titleLayout.setBackgroundColor(0xFFC40C19);
		
		final LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
																			LayoutParams.WRAP_CONTENT);
		lpi.setMargins(4, 4, 4, 4);
		
		final TextView tvTitle = new TextView(context);
		tvTitle.setText("Delete Feature Definition File");
		tvTitle.setTextSize(20);
		tvTitle.setBackgroundColor(0xFFC40C19);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setLayoutParams(lpi);

		titleLayout.addView(tvTitle);
		
		final LinearLayout bodyLayout = new LinearLayout(context);
		bodyLayout.setLayoutParams(lpi);
		bodyLayout.setPadding(8, 8, 8, 8);
		bodyLayout.setOrientation(LinearLayout.VERTICAL);
		bodyLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		bodyLayout.setBackgroundColor(Color.BLACK);
	
		final TextView tvInstructions = new TextView(context);
		tvInstructions.setText("Are you sure ?");
		tvInstructions.setTextSize(20);
		tvInstructions.setBackgroundColor(Color.BLACK);
		tvInstructions.setTextColor(Color.WHITE);	 
		tvInstructions.setGravity(Gravity.LEFT);
		tvInstructions.setLayoutParams(lpi);
		tvInstructions.setPadding(8, 8, 8, 8);
		
		// Read-only display of the file to be deleted
		final EditText et = new EditText(context);
		// The name shown, and passed to deleteFeatureDefinitionFile, is always the current file
		// name, because the field is disabled.
		et.setText(feature_definition_file_name);
		et.setLayoutParams(lpi);
		et.setEnabled(false);
		et.setBackgroundColor(Color.WHITE);
				
		bodyLayout.addView(tvInstructions);
	    bodyLayout.addView(et);
		
		new AlertDialog.Builder(this)
    	    .setCustomTitle(titleLayout)
    	    .setView(bodyLayout)
		   .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          // RESULT_OK follows whether or not a file was removed, for example when the name is
	          // the template or resolves outside the folder.
	          deleteFeatureDefinitionFile(et.getText().toString());
	          Intent intent = new Intent();
		      intent.putExtra("bFromMenuButtonOption", fromMenuButtonOption);
		      setResult(RESULT_OK, intent);
	          finish();
	        }
	      })
	      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
             finish();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              finish();
            }
        })
        .create().show();
	}
	
	private void deleteFeatureDefinitionFile(final String feature_definition_file_name) {
		if (feature_definition_file_name == null ||
			feature_definition_file_name.toLowerCase().equals("mark_features_template.txt")) {
			return;
		}
				
		String pathName = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathFTDefinitions + File.separator + feature_definition_file_name;
		if (!isInFeatureDefinitionFolder(pathName))
			return;

		File file = new File(pathName);
		// Only regular files are removed. A missing path or a directory is left as it is.
		if (file.exists() && file.isFile())
			file.delete();
	}
	
	private String loadFeatureDefinitionFile(String feature_definition_file_name) {		
		String pathName = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathFTDefinitions + File.separator + feature_definition_file_name;
		if (!isInFeatureDefinitionFolder(pathName))
			return "";
		return readTextFile(pathName);	
	}
	
	private boolean isInFeatureDefinitionFolder(String pathName) {
		try {
			// getCanonicalPath resolves ".." and symbolic links. For example, with base B, the
			// name "../x.txt" resolves to B's parent plus "x.txt" and fails the prefix test.
			String basePath = new File(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathFTDefinitions).getCanonicalPath();
			String filePath = new File(pathName).getCanonicalPath();
			// Adding the separator stops a sibling such as B+"2/a.txt" from matching base B. An
			// empty name resolves to B itself, which has no trailing separator, so it returns
			// false.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			// A path that can't be resolved is treated as outside the folder.
			return false;
		}
	}
	
	private String readTextFile(String fileName) {
		// Each line is stored with "\n", so "\r\n" endings become "\n" and a last line without a
		// newline gains one.
		StringBuffer sb = new StringBuffer();
		String line;
		BufferedReader in;
        try {
        	in = new BufferedReader(new FileReader(fileName));
        	while((line = in.readLine()) != null)
        		sb.append(line + "\n"); 
        	in.close();
        } catch(IOException e) {
        	;
        }
        return sb.toString();
	}	
}
