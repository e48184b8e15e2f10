package com.IxdaZo.VMS;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows OSMTileDownloadService progress while visible. It binds in onResume and unbinds in
 * onPause, and it closes at 100 percent or on cancel.
 */
public class OSMTileDownloadServiceStatusActivity extends Activity {
	static final String TAG = "OSMTileDownloadServiceStatusActivity";
	Context context = null;
	ProgressBar pb;
	int progressValue;
	int downloadCount;
	int totalDownloadCount;
	long downloadTime;
	int remaining;
	TextView tvDownloadStatus;
	Button buCancelDownload;

	// Estimated remaining download time in minutes, rounded up
	int calcRemainingDownloadTime( int activeCount, int totalCount, long time)
	{
		// The subtraction is done in long, after widening.
		long remaining = (long) totalCount - activeCount;
		long time_remaining = 0;
	
		if (activeCount>0) {
			// The per-tile time uses integer division. Example: 20 tiles in 60000 ms with 100 in
			// total gives 3000 ms × 80 = 240000 ms, which shows as 4 + 1 = 5 minutes.
			time_remaining = (time/activeCount)*remaining;
		}
		// The +1 means an estimate under a minute, or no completed tiles, still shows 1.
		return (int) ((time_remaining/1000)/60) + 1;
	}
	
	final Handler handler = new Handler();
	/**
	 * Runs on the thread that created the handler, so the views are touched there and not on the
	 * binder thread.
	 */
	final Runnable mUpdateProgress = new Runnable() {
        public void run() {
            if (pb != null) {
            	pb.setProgress( progressValue );
            	
            	if (tvDownloadStatus != null) {
            		if (progressValue != 100) {
            			// The estimate is refreshed only when the count is a multiple of 10 (0
            			// included). Otherwise the previous value is shown.
            			if ((downloadCount%10)==0) {
            				remaining = calcRemainingDownloadTime(downloadCount, totalDownloadCount, downloadTime);
            			}
            		}
            		tvDownloadStatus.setText("Downloading: " + downloadCount + " of " + totalDownloadCount + " (~" + remaining + "mins)");
            	}
            	
            	// Closes at 100 only after the final text has been set.
            	if (progressValue == 100) {
            		finish();
            	}
            } else {
            	if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
            		Log.w(TAG, "pb == null ??? !!! " + System.currentTimeMillis() );
            	}
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
    	// Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is the communication channel to the service.
        	mService = IOSMService.Stub.asInterface(service);
            try {
            	mService.registerCallback(mCallback);
            	// On RemoteException the total stays unchanged and no first update is posted; the
            	// display waits for a callback.
            	totalDownloadCount = mService.getMapTileDownloadCount();
            	// Posted once at connect so the status appears before the first callback arrives.
            	handler.post( mUpdateProgress );
            }
            catch (RemoteException e) {
            }
            if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
            	Log.w(TAG, "onServiceConnected() " + System.currentTimeMillis() );
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
            	Log.w(TAG, "onServiceDisconnected() " + System.currentTimeMillis() );
            }
        }
    };

	// This is the actual service object.
	IOSMService mService = null;
	
    // This implementation is used to receive callbacks from the remote service.
	private IOSMServiceCallback mCallback = new IOSMServiceCallback.Stub() {
        /**
         * This is called by the remote service regularly to tell us about new values.  Note that IPC calls
         * are dispatched through a thread pool running in each process, so the code executing here will
         * NOT be running in our main thread like most other things -- so, to update the user
         * interface, we should post a message to the main
         * thread.
         */
    	public void valueChanged(int _progressValue, int _downloadCount, int _totalDownloadCount, long _downloadTime) throws RemoteException {
    		progressValue = _progressValue;
    		downloadCount = _downloadCount;
    		totalDownloadCount = _totalDownloadCount;
    		downloadTime = _downloadTime;
    		// Hands the new values to the main thread; views are never touched here.
    		handler.post(mUpdateProgress);
    		if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
    			Log.w(TAG, "valueChanged() " + progressValue + " " + downloadCount + " " + totalDownloadCount + " " + downloadTime + " " + System.currentTimeMillis() );
    		}
    	}
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	context = this.getApplicationContext();
		if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
			Log.w(TAG, "onCreate() " + System.currentTimeMillis() );
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
		// Bind to OSMTileDownloadService
    	bindService(new Intent(context, OSMTileDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
	    // The layout is set on each resume, so the view references are fetched again every time.
	    this.setContentView(R.layout.osm_progress);
	    this.setTitle("VMS Mobile Maps Download");
	    pb = (ProgressBar) findViewById(R.id.progress_horizontal_1);
	    if (pb==null) {
	    	if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
	    		Log.w(TAG, "pb == null !!! in onResume() " + System.currentTimeMillis() );
	    	}
	    }
        tvDownloadStatus = (TextView) findViewById(R.id.download_status);
        buCancelDownload = (Button) findViewById(R.id.button_cancel_downloads);
        buCancelDownload.setOnClickListener( new View.OnClickListener() {
            public void onClick(View arg0) {
            	try {
        			Intent svcIntent = new Intent(context, OSMTileDownloadService.class);
        			// The stop command goes through startService as the bytes of "STOP". The
        			// screen closes whether or not this call throws.
        			svcIntent.putExtra("com.IxdaZo.VMS.OSMCommand", ("STOP").getBytes());
        			context.startService(svcIntent);
        		} catch (Exception e) {
        			if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
        				Log.e(TAG, "Exception starting OSMTileDownloadService: " + e.toString());
        			}
        		}
            	finish();
            }
         });
		if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
			Log.w(TAG, "onResume() " + System.currentTimeMillis() );
		}
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// Unbind from OSMTileDownloadService
        if (mService != null) {
            try {
            	mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has
                // crashed.
            }
        }

        // Detach our existing connection.
        unbindService(mConnection);
        if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
        	Log.w("ServiceProgressActivity", "onPause() " + System.currentTimeMillis() );
        }
	}
}
