/*
 * Lists the non-empty .nmea files found in two directories under the application's SD card path,
 * and hands the chosen file's record back to the calling activity. Each file becomes a
 * "lastModified,length,absolutePath" string; these strings are sorted and kept in nmeaFiles. Each
 * list row shows a 1-based index, the file name and the size. A click reads that index back out of
 * the row text to find the record in nmeaFiles. The record is returned as the "NMEAFileDetails"
 * extra with RESULT_OK, and nmeaFiles must stay in step with the rows for this lookup to work.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class NMEAFileListActivity extends Activity {
	private static final String TAG = "NMEAFileListActivity";
	Context context = null;
	MediaMapperVMSApplication MediaMapperVMSApp = null;
	int requestCode = 0;
	String[] nmeaFiles = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		MediaMapperVMSApp = (MediaMapperVMSApplication) getApplication(); 
		Intent i = getIntent();
		if (null != i) {
			try {
				requestCode = i.getIntExtra("requestCode", 0);
			} catch (Exception e) {
				requestCode = 0;
			}
		}
		this.setContentView(R.layout.nmea_file_list);
		// The cancelled result is set before any input, so the cancel button or back leaves
		// RESULT_CANCELED; only a row click replaces it.
		this.setResult(RESULT_CANCELED);
		
        Button cancelButton = (Button) this.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
		mNMEAFileListArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		NMEAListView = (ListView) findViewById(R.id.nmea_file_list_view);
		NMEAListView.setAdapter(mNMEAFileListArrayAdapter);
        NMEAListView.setOnItemClickListener(mNMEAFileListClickListener);
        
        populateNMEAFileListView();
	}
	
	private ArrayAdapter<String> mNMEAFileListArrayAdapter;
	ListView NMEAListView = null;
	private AdapterView.OnItemClickListener mNMEAFileListClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			String fileSelected = ((TextView) v).getText().toString();
			// Entries start with "[n] ", n being the 1-based index into nmeaFiles
			String idxStr = fileSelected.substring( 1, fileSelected.indexOf("]") );
			// For the row "[12] a.nmea 2048", idxStr is "12" and index is 11.
			int index = MediaMapperVMSUtil.getIntValue(idxStr) - 1;
			// The row number comes from the loop counter i, not from the row's position, so it
			// still points at the right record when some entries were skipped.
			String fileDetails = nmeaFiles[index];
			Intent intent = new Intent();
			intent.putExtra("NMEAFileDetails", fileDetails);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	private void populateNMEAFileListView() {
		nmeaFiles = getNMEAFileList();
		if ( null != nmeaFiles ) {
			for ( int i = 0; i < nmeaFiles.length; i++ ) {
				// The split stops at three fields, so a path that contains a comma stays whole in
				// the last field.
				String Files[] = nmeaFiles[i].split(",", 3);
				if (Files != null) {
					if ( Files.length == 3 ) {
						// The record "1000,2048,/sd/log/a.nmea" becomes the row "[1] a.nmea 2048".
						mNMEAFileListArrayAdapter.add( "[" + (i+1) + "] " + Files[2].substring( 1 + Files[2].lastIndexOf(File.separator) ) + " " + Files[1] );
					}
				}
	        }
			// Moves the list to its last row, which holds the last record after the sort.
			NMEAListView.setSelection( nmeaFiles.length - 1 );
		}
    }
	
	private String[] getNMEAFileList() {
		Vector<String> fileList = new Vector<String>(32);
		String fileName = null;
		
		// Get *.nmea files from log dir
		fileName = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathLOG;
		File dirList = new File( fileName );
		if ( dirList.exists() ) {
			File logfiles[] = dirList.listFiles();
			if ( null != logfiles ) {
				for ( int i =0; i < logfiles.length; i++) {
					// Only regular, non-empty files whose names end in ".nmea" are kept.
					if ((logfiles[i].isFile() == true) && (logfiles[i].getName().endsWith( ".nmea" ) == true) && ( logfiles[i].length() > 0 ) ) {
						// The timestamp comes first so that the string sort below orders the
						// records by time.
						fileList.add( logfiles[i].lastModified() + "," + logfiles[i].length() + "," + logfiles[i].getAbsolutePath() );				
					}
				}
			}
		}
		
		// Get *.nmea files from gps dir
		fileName = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathGPS;
		dirList = new File( fileName );
		if ( dirList.exists() ) {
			File gpsfiles[] = dirList.listFiles();
			if ( null != gpsfiles ) {
				for ( int i =0; i < gpsfiles.length; i++) {
					if ((gpsfiles[i].isFile() == true) && (gpsfiles[i].getName().endsWith( ".nmea" ) == true) && ( gpsfiles[i].length() > 0 ) ) {
						fileList.add( gpsfiles[i].lastModified() + "," + gpsfiles[i].length() + "," + gpsfiles[i].getAbsolutePath() );				
					}
				}
			}
		}
		String tempList[] = new String[ fileList.size() ];
		fileList.toArray(tempList);
		// This is a string sort, so records whose timestamps have the same number of digits come
		// out oldest first.
		Arrays.sort( tempList );
		return tempList;
	}
}
