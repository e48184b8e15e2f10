package com.IxdaZo.VMS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends FragmentActivity implements 
		KMLReaderFinished,
		TextToSpeech.OnInitListener
{
	// general variables
	MediaMapperVMSApplication MediaMapperVMSApp         = null;
	MMMSharedPreferences preferences                    = null;
    /**
     * One flag per error bit, 0 through 15; startVMSErrorsDialog copies entry i into the i-th
     * checkbox, so the order here must match that list.
     */
    boolean[] errors                                    = new boolean[16];
	/**
	 * 0 means no dialog is open. The buttons dialog sets 3 and the errors dialog sets 6, and both
	 * reset it to 0 on dismiss or cancel.
	 */
	int showDialog                                      = 0;
	int errorValue                                      = 0;
	/**
	 * These switch values choose which spinner label is preselected when the buttons dialog opens.
	 * A value with no matching case leaves the spinner's default selection.
	 */
	int internalFTSwitch                                = 0;
	int externalFTSwitch                                = 0;
	int dmrtHandleFTSwitch                              = 0;

	// Dialog    
    Dialog d                                            = null;
    LinearLayout l2, l3, l4, l5;
	
    // internal FT Buttons Spinner value
    String ButtonsInternalFTSpinnerValue                = null;

    // internal FT Buttons Spinner adapter
	ArrayAdapter<CharSequence> ButtonsInternalFTAdapter = null;

	// internal FT Buttons Spinner
	Spinner ButtonsInternalFTSpinner                    = null;

    // external FT Buttons Spinner value
    String ButtonsExternalFTSpinnerValue                = null;

    // external FT Buttons Spinner adapter
	ArrayAdapter<CharSequence> ButtonsExternalFTAdapter = null;

	// external FT Buttons Spinner
	Spinner ButtonsExternalFTSpinner                    = null;

	 // DMRT handle FT Buttons Spinner value
    String ButtonsDMRTHandleFTSpinnerValue                = null;

    // DMRT handle FT Buttons Spinner adapter
	ArrayAdapter<CharSequence> ButtonsDMRTHandleFTAdapter = null;

	// DMRT handle FT Buttons Spinner
	Spinner ButtonsDMRTHandleFTSpinner                    = null;
	
 	// kml files
	
	volatile boolean bKML                       = false;
	ArrayList<String> alKMLFiles = null;
    /**
     * The two arrays run in parallel: KMLFileSelected[i] is the checked state of KMLFileList[i].
     * getKMLFileList always builds them with the same length.
     */
    class KMLFileSelection {
     	String[] KMLFileList        = null;
     	boolean[] KMLFileSelected   = null;
        KMLFileSelection(String[] _KMLFileList, boolean[] _KMLFileSelected) {
        	KMLFileList = _KMLFileList;
        	KMLFileSelected = _KMLFileSelected;
        }
    }	
	
	/**
	 * VMS333 Buttons Dialog window
	 *    
	 */
	private void startVMSButtonsConfigureDialog() {
 		try {
 			// This local Dialog shadows the field d, so the field is not set by this method.
 			Dialog d = new Dialog(MainActivity.this);
 	        d.setTitle("Configure Feature Triggers");
 	        LayoutInflater factory=getLayoutInflater();
 	        View tld=factory.inflate(R.layout.vms333_buttons_dialog, null);

 	        // internal button spinner
 	        ButtonsInternalFTSpinner = (Spinner)tld.findViewById(R.id.ButtonsInternalFTSpinner);
 	       ButtonsInternalFTAdapter = ArrayAdapter.createFromResource(MainActivity.this, R.array.ButtonsInternalFT, android.R.layout.simple_spinner_item);
 	        ButtonsInternalFTAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 	        ButtonsInternalFTSpinner.setAdapter(ButtonsInternalFTAdapter);
 	        ButtonsInternalFTSpinner.setOnItemSelectedListener(ButtonsInternalFTSpinnerListener);
 	        // The numbers must match the codes sent in onDismiss (1 is "Mom. FT & Hold Toggle
 	        // Interval.", 2 is "Hold Toggle Intervalometry"). Each label must match the array
 	        // resource exactly, or getSpinnerPosition returns -1.
 	        switch ( internalFTSwitch ) {
 	        case 0:
 	        	ButtonsInternalFTSpinner.setSelection(getSpinnerPosition(ButtonsInternalFTAdapter,"Momentary Feature Trigger"));
 	        	break;
 	        case 1:
 	        	ButtonsInternalFTSpinner.setSelection(getSpinnerPosition(ButtonsInternalFTAdapter,"Mom. FT & Hold Toggle Interval."));
 	        	break;
 	        case 2:
 	        	ButtonsInternalFTSpinner.setSelection(getSpinnerPosition(ButtonsInternalFTAdapter,"Hold Toggle Intervalometry"));
 	        	break;
 	        case 3:
 	        	ButtonsInternalFTSpinner.setSelection(getSpinnerPosition(ButtonsInternalFTAdapter,"Take Photo"));
 	        	break;
 	        case 4:
 	        	ButtonsInternalFTSpinner.setSelection(getSpinnerPosition(ButtonsInternalFTAdapter,"Trigger LRF"));
 	        	break;
 	        }

 	        // external button spinner
 	        ButtonsExternalFTSpinner = (Spinner)tld.findViewById(R.id.ButtonsExternalFTSpinner);
 	       ButtonsExternalFTAdapter = ArrayAdapter.createFromResource(MainActivity.this, R.array.ButtonsExternalFT, android.R.layout.simple_spinner_item);
 	        ButtonsExternalFTAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 	        ButtonsExternalFTSpinner.setAdapter(ButtonsExternalFTAdapter);
 	        ButtonsExternalFTSpinner.setOnItemSelectedListener(ButtonsExternalFTSpinnerListener);
 	        switch ( externalFTSwitch ) {
 	        case 0:
 	        	ButtonsExternalFTSpinner.setSelection(getSpinnerPosition(ButtonsExternalFTAdapter,"Momentary Feature Trigger"));
 	        	break;
 	        case 1:
 	        	ButtonsExternalFTSpinner.setSelection(getSpinnerPosition(ButtonsExternalFTAdapter,"Intervalometry On/Off (SPST)"));
 	        	break;
 	        case 2:
 	        	ButtonsExternalFTSpinner.setSelection(getSpinnerPosition(ButtonsExternalFTAdapter,"Flash Feedback Cable"));
 	        	break;
 	        case 3:
 	        	ButtonsExternalFTSpinner.setSelection(getSpinnerPosition(ButtonsExternalFTAdapter,"Take Photo"));
 	        	break;
 	        case 4:
 	        	ButtonsExternalFTSpinner.setSelection(getSpinnerPosition(ButtonsExternalFTAdapter,"Trigger LRF"));
 	        	break;
 	        }
	       
 	        // DMRT handle button spinner
 	        ButtonsDMRTHandleFTSpinner = (Spinner)tld.findViewById(R.id.ButtonsDMRTHandleFTSpinner);
 	       ButtonsDMRTHandleFTAdapter = ArrayAdapter.createFromResource(MainActivity.this, R.array.ButtonsDMRTHandleFT, android.R.layout.simple_spinner_item);
 	        ButtonsDMRTHandleFTAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 	        ButtonsDMRTHandleFTSpinner.setAdapter(ButtonsDMRTHandleFTAdapter);
 	        ButtonsDMRTHandleFTSpinner.setOnItemSelectedListener(ButtonsDMRTHandleFTSpinnerListener);
 	        switch ( dmrtHandleFTSwitch ) {
 	        case 0:
 	        	ButtonsDMRTHandleFTSpinner.setSelection(getSpinnerPosition(ButtonsDMRTHandleFTAdapter,"Momentary Feature Trigger"));
 	        	break;
 	        case 1:
 	        	ButtonsDMRTHandleFTSpinner.setSelection(getSpinnerPosition(ButtonsDMRTHandleFTAdapter,"Trigger LRF"));
 	        	break;
 	        case 2:
 	        	ButtonsDMRTHandleFTSpinner.setSelection(getSpinnerPosition(ButtonsDMRTHandleFTAdapter,"Trigger LRF & Mom. FT"));
 	        	break;
 	        case 3:
 	        	ButtonsDMRTHandleFTSpinner.setSelection(getSpinnerPosition(ButtonsDMRTHandleFTAdapter,"Take Photo"));
 	        	break;
 	        }
 	        
 	        d.addContentView(tld, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
 	 
 	        d.setOnDismissListener(new DialogInterface.OnDismissListener()
 	        {
 	        	// Android also calls this after a cancel, so the three configuration commands are
 	        	// sent whether the dialog is closed or cancelled.
 	        	public void onDismiss(DialogInterface arg0)
 	        	{
 	        		showDialog = 0;	        		
 	        		int iValue = 0;
 	        		// The spinner label is mapped back to its numeric code. A label that matches
 	        		// none of these leaves the code at 0.
 	        		if ( ButtonsInternalFTSpinnerValue.equals("Momentary Feature Trigger") )
 	        			iValue = 0;
 	        		else if ( ButtonsInternalFTSpinnerValue.equals("Hold Toggle Intervalometry") )
 	        			iValue = 2;
 	        		else if ( ButtonsInternalFTSpinnerValue.equals("Mom. FT & Hold Toggle Interval.") )
 	        			iValue = 1;
 	        		else if ( ButtonsInternalFTSpinnerValue.equals("Take Photo") )
 	        			iValue = 3;
 	        		else if ( ButtonsInternalFTSpinnerValue.equals("Trigger LRF") )
 	        			iValue = 4;
 	        		else if ( ButtonsInternalFTSpinnerValue.equals("Trigger LRF & Mom. FT") )
 	        			iValue = 5;
 	        		// Each command pair has its own try, so a failure sending one setting does not
 	        		// stop the next from being sent.
 	        		try {
 						// Each setting is written with its value, then the same command is sent
 						// without a value after a 200 ms pause. For example, "$PRHS,CMD,i,2\r\n"
 						// is followed by "$PRHS,CMD,i\r\n". The three pauses hold this callback
 						// for about 600 ms.
 						sendVMS333Message( "$PRHS,CMD,i," + (iValue) + "\r\n" );
  						Thread.sleep(200);
 						sendVMS333Message( "$PRHS,CMD,i\r\n" );
 					} catch (Exception e) {
 					}

 	        		iValue = 0;
 	        		if ( ButtonsExternalFTSpinnerValue.equals("Momentary Feature Trigger") )
 	        			iValue = 0;
 	        		else if ( ButtonsExternalFTSpinnerValue.equals("Intervalometry On/Off (SPST)") )
 	        			iValue = 1;
 	        		else if ( ButtonsExternalFTSpinnerValue.equals("Flash Feedback Cable") )
 	        			iValue = 2;			
 	        		else if ( ButtonsExternalFTSpinnerValue.equals("Take Photo") )
	        			iValue = 3;
 	        		else if ( ButtonsExternalFTSpinnerValue.equals("Trigger LRF") )
 	        			iValue = 4;
 	        		try {
 						sendVMS333Message( "$PRHS,CMD,e," + (iValue) + "\r\n" );						
 						Thread.sleep(200);
 						sendVMS333Message( "$PRHS,CMD,e\r\n" );
 					} catch (Exception e) {
 					}

 	        		// DMRT handle FT button
 	        		iValue = 0;
 	        		if ( ButtonsDMRTHandleFTSpinnerValue.equals("Momentary Feature Trigger") )
 	        			iValue = 0;
 	        		else if ( ButtonsDMRTHandleFTSpinnerValue.equals("Trigger LRF") )
 	        			iValue = 1;
 	        		else if ( ButtonsDMRTHandleFTSpinnerValue.equals("Trigger LRF & Mom. FT") )
 	        			iValue = 2;
 	        		else if ( ButtonsDMRTHandleFTSpinnerValue.equals("Take Photo") )
 	        			iValue = 3;
 	        		try {
 						sendVMS333Message( "$PRHS,CMD,x," + (iValue) + "\r\n" );						
 						Thread.sleep(200);
 						sendVMS333Message( "$PRHS,CMD,x\r\n" );
 					} catch (Exception e) {
 					}

 	        	}
 	        });
 	        // Cancel only clears showDialog; the commands are left to onDismiss, which follows.
 	        d.setOnCancelListener(new DialogInterface.OnCancelListener()
 	        {
 	        	public void onCancel(DialogInterface arg0)
 	        	{
 	        		showDialog = 0;
 	        	}
 	        });
	        // The flag is set before show() so it already reads 3 while the dialog is visible.
	        showDialog = 3;
 	        d.show();
 		}
 		catch(Exception e){
 			e.printStackTrace();
 	  	}
	}

    /**
     * VMS333 Triggers Configure Dialog window
     *    
     */
    private void startVMSTriggersConfigureDialog() {
		// The false argument is passed through unchanged; this dialog only delegates.
		startLoad_FT_DefinitionsDialog( false );
	}

	/**
	 * VMS333 Errors Dialog window
	 *    
	 */

	private void startVMSErrorsDialog() {
		try {
			Dialog d = new Dialog(MainActivity.this);			
			d.setTitle("VMS-333 Error Value: " + errorValue);
			LayoutInflater factory=getLayoutInflater();
			View tld=factory.inflate(R.layout.vms333_errors_dialog, null);

			CheckBox sio0_in_bfr_overflow        = (CheckBox)tld.findViewById(R.id.sio0_in_bfr_overflow);
			CheckBox sio0_out_bfr_overflow       = (CheckBox)tld.findViewById(R.id.sio0_out_bfr_overflow);
			CheckBox sio1_in_bfr_overflow        = (CheckBox)tld.findViewById(R.id.sio1_in_bfr_overflow);
			CheckBox sio1_out_bfr_overflow       = (CheckBox)tld.findViewById(R.id.sio1_out_bfr_overflow);
			CheckBox wired_gps_in_bfr_overflow   = (CheckBox)tld.findViewById(R.id.wired_gps_in_bfr_overflow);
			CheckBox spi_in_bfr_overflow         = (CheckBox)tld.findViewById(R.id.spi_in_bfr_overflow);
			CheckBox spi_out_bfr_overflow        = (CheckBox)tld.findViewById(R.id.spi_out_bfr_overflow);
			CheckBox Bluetooth_Timeout_Error     = (CheckBox)tld.findViewById(R.id.Bluetooth_Timeout_Error);
			CheckBox BuildCtrlStr_Overflow       = (CheckBox)tld.findViewById(R.id.BuildCtrlStr_Overflow);
			CheckBox BuildLinkStr_Overflow       = (CheckBox)tld.findViewById(R.id.BuildLinkStr_Overflow);
			CheckBox BuildGpStr_Overflow         = (CheckBox)tld.findViewById(R.id.BuildGpStr_Overflow);
			CheckBox BuildAuxStr_Overflow        = (CheckBox)tld.findViewById(R.id.BuildAuxStr_Overflow);
			CheckBox BuildUsbCtrlStr_Overflow    = (CheckBox)tld.findViewById(R.id.BuildUsbCtrlStr_Overflow);
			CheckBox BuildSpiStr_Overflow        = (CheckBox)tld.findViewById(R.id.BuildSpiStr_Overflow);
			CheckBox bit14unused                 = (CheckBox)tld.findViewById(R.id.bit14unused);
			CheckBox GEM_Audio_output_buffer_overflow = (CheckBox)tld.findViewById(R.id.GEM_Audio_output_buffer_overflow);

			// Index order matters: errors[14] still drives the checkbox named bit14unused, and
			// errors[15] drives the last one.
			sio0_in_bfr_overflow.setChecked(errors[0]);
			sio0_out_bfr_overflow.setChecked(errors[1]);
			sio1_in_bfr_overflow.setChecked(errors[2]);
			sio1_out_bfr_overflow.setChecked(errors[3]);
			wired_gps_in_bfr_overflow.setChecked(errors[4]);
			spi_in_bfr_overflow.setChecked(errors[5]);
			spi_out_bfr_overflow.setChecked(errors[6]);
			Bluetooth_Timeout_Error.setChecked(errors[7]);
			BuildCtrlStr_Overflow.setChecked(errors[8]);
			BuildLinkStr_Overflow.setChecked(errors[9]);
			BuildGpStr_Overflow.setChecked(errors[10]);
			BuildAuxStr_Overflow.setChecked(errors[11]);
			BuildUsbCtrlStr_Overflow.setChecked(errors[12]);
			BuildSpiStr_Overflow.setChecked(errors[13]);
			bit14unused.setChecked(errors[14]);
			GEM_Audio_output_buffer_overflow.setChecked(errors[15]);

			d.addContentView(tld, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					showDialog = 0;
				}
			});
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					showDialog = 0;
				}
			});
			showDialog = 6;
			d.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * KML Dialog window
	 *    
	 */
	private void startKMLDialog() {
		// The list is rebuilt each time the dialog opens, so choices from an earlier dialog do not
		// carry over.
		alKMLFiles = new ArrayList<String>();
		
		final KMLFileSelection kfs = getKMLFileList();
		
		if( kfs != null && kfs.KMLFileList != null && kfs.KMLFileList.length > 0 ) {
			// start with the files that are shown as already selected
			if( kfs.KMLFileSelected != null ) {
				// The list starts with the files already shown as checked, so pressing Load
				// without touching anything keeps the previous selection. The bound on both
				// lengths keeps a shorter flag array from being overrun.
				for( int i=0; i < kfs.KMLFileList.length && i < kfs.KMLFileSelected.length; i++ ) {
					if( kfs.KMLFileSelected[i] )
						alKMLFiles.add(kfs.KMLFileList[i]);
				}
			}
	 		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	 		builder.setTitle("Select KML files to load")
	 			.setMultiChoiceItems(
	 					kfs.KMLFileList, 
	 					kfs.KMLFileSelected,
	 	                new DialogInterface.OnMultiChoiceClickListener() {
	 	                    @Override
	 						public void onClick(DialogInterface dialog, int which,
	 	                            boolean isChecked) {
	 	                        // A row shown as checked must be unchecked before it can be
	 	                        // checked again, so one name is not added twice. remove() drops
	 	                        // the first match.
	 	                        if (isChecked) {
	 	                            // If the user checked the item, add it to the selected items
	 	                            alKMLFiles.add(kfs.KMLFileList[which]);
	 	                        } else if (alKMLFiles.contains(kfs.KMLFileList[which])) {
	 	                            // Else, if the item is already in the array, remove it 
	 	                            alKMLFiles.remove(kfs.KMLFileList[which]);
	 	                        }
	 	                    }
	 	            })
				.setPositiveButton("Load", new DialogInterface.OnClickListener() {
	 	    		@Override
	 	    		public void onClick(DialogInterface dialog, int id) {
	 	    			// An empty selection is still passed on; processSelectedKMLFiles treats it
	 	    			// as "clear the KML layer".
	 	    			processSelectedKMLFiles(alKMLFiles);
	 	    		}
	 	    	})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	 	    		@Override
	 	    		public void onClick(DialogInterface dialog, int id) {
	 	    			// User cancelled the dialog
	 	    		}
	 	    	});
	 		AlertDialog ad = builder.create();
	 		ad.show();
		} else
			postToastMessage("No KML Files available to load");
	}
	
	/**
	 * processSelectedKMLFiles - process the KML files that were chosen from the dialog
	 *    
	 * @param alSelectedKMLFiles
	 */
	private void processSelectedKMLFiles(ArrayList<String> alSelectedKMLFiles) {
		FileOutputStream KMLWriter = null;
		
		// A non-empty selection overwrites the list file with one file name per line. If writing
		// throws, loadKML is skipped.
		if( alSelectedKMLFiles != null && alSelectedKMLFiles.size() > 0 ) {
			try {
				// try and write the KML file list
				KMLWriter = new FileOutputStream(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathKML + File.separator + "kml_file_list.txt");
				if( KMLWriter != null) {
					for( Iterator<String> entries = alSelectedKMLFiles.iterator(); entries.hasNext();) {
						String s = entries.next();
						String outputStr = s + "\n";
						KMLWriter.write(outputStr.getBytes());
 					}
				    KMLWriter.flush();
				    // Flushing and syncing forces the list to storage before the KML files are
				    // loaded.
				    KMLWriter.getFD().sync();
					KMLWriter.close();
				}
				loadKML(alSelectedKMLFiles);
			} catch (Exception e) {
	      		e.printStackTrace();
			} finally {
				// Closing a FileOutputStream a second time has no effect, so this is harmless
				// after the close above.
				try {
					if( KMLWriter != null )
						KMLWriter.close();
				} catch(Exception e) { }
			}
		} else {
			// With nothing selected, the saved list is deleted so the next dialog opens with no
			// file checked.
			File f = new File(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathKML + File.separator + "kml_file_list.txt");
			if( f.exists() )
				f.delete();
			bKML = false;
			// The map type comes back from preferences, with 4 used when VMS333_MAP_TYPE was never
			// stored.
			setMapType(preferences.getInt("VMS333_MAP_TYPE",4));
		} // if KML file(s) chosen from the list		
	}

	/**
	 * Returns null when the KML folder is missing or holds no file ending in ".kml" in any letter
	 * case. Only bare names are kept, so saved selections are matched by name, not by path.
	 */
	private KMLFileSelection getKMLFileList() {
	 	KMLFileSelection kfs = null;
		ArrayList<String> al = new ArrayList<String>();
		String folder = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathKML;
		File f = new File( folder );
  		if( f.exists() && f.isDirectory() ) {
  			File[] files = f.listFiles();
  			if( files != null ) {
  				for( int i=0; i<files.length; i++ ) {
  					if( files[i] != null ) {
  						String fileName = files[i].getAbsolutePath();
 						if( fileName.toLowerCase().endsWith(".kml") )
  							al.add(files[i].getName());
  					}
  				}
  			}
  		}
  		if( al.size() > 0 ) {
  			String[] kmlFiles = new String[al.size()];
  			al.toArray(kmlFiles);
  			boolean[] kmlFilesSelected = new boolean[al.size()];
  			for( int i=0; i < al.size(); i++ )
  				kmlFilesSelected[i] = false;
  			
  			// Names in the saved list that no longer exist in the folder simply match nothing and
  			// are dropped.
  			ArrayList<String> alSelected = loadSelectedKMLFiles();
  			if( alSelected.size() > 0 ) {
  	  			for( int i=0; i < al.size(); i++ ) {
  	  				if( alSelected.contains(kmlFiles[i]))
  	  					kmlFilesSelected[i] = true;
  	  			}
  	 		}
  	 		kfs = new KMLFileSelection(kmlFiles,kmlFilesSelected);
  		}
  		
  		return kfs;
  	}
	
  	private ArrayList<String> loadSelectedKMLFiles() {
   		ArrayList<String> alSelected = new ArrayList<String>();

		try {
			// A missing list file throws here and is caught, so the caller gets an empty list.
			BufferedReader in = new BufferedReader(new FileReader(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathKML + File.separator + "kml_file_list.txt"));
			if( in != null ) {
			    String line = null;
			    while( (line = in.readLine()) != null ) {
			    	alSelected.add(line);
			    }
			    in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

  		return alSelected;
  	}

	/**
	 * Returns the index of the first item equal to value, or -1 when none matches. The search is a
	 * linear scan.
	 */
	private int getSpinnerPosition(ArrayAdapter<?> aa, String value ) {
  		int position = -1;
  		for ( int i = 0; i < aa.getCount(); i++ ) {
  			if ( aa.getItem(i).equals(value) ) {
  				position = i;
  				break;
  			}
  		}		
  		return position;
  	}
 }
