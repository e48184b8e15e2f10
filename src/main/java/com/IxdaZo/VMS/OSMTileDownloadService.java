/*
 * Downloads, refreshes or deletes cached map tiles in the background and reports progress to bound
 * clients. Each start intent is queued, and a queue thread reads it as a bounding box, a tile list
 * or a refresh-all or delete-all command. The tiles are split three ways and one batch thread is
 * started per share; the queue thread then blocks until a monitor thread sees every batch flag set
 * and clears bProcessing. Batch threads write tiles under the SD card path as zoom/x/y.png, bump
 * the shared counters and push progress through the callback list. The monitor also holds a wake
 * lock, cycles the notification and stops the service once bRunning goes false.
 */
package com.IxdaZo.VMS;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as its own download callback: every batch thread calls downloadCountUpdated after each tile
 * it finishes.
 */
public class OSMTileDownloadService extends Service implements OSMTileDownloadCallBack {
	static final String TAG = "OSMTileDownloadService";
	/**
	 * Sets the number of batch threads and the size of bBatchDownLoadComplete; the share switches
	 * and server choices have exactly three branches, so tiles whose remainder is 3 or more would
	 * go to no share.
	 */
	static final int THREAD_COUNT = 3;
	static final int BUFFER_SIZE = 65536;
	private NotificationManager mNM;
	Notification notification = null;
	PendingIntent contentIntent = null;
	/**
	 * One id is used for startForeground, notify and cancel, so every call acts on the same
	 * notification.
	 */
	int NOTIFY_UNIQUE_NUMBER = 12987;
	MediaMapperVMSApplication MediaMapperVMSApp = null;
	Context context;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	MMMSharedPreferences preferences = null;
	/**
	 * Connect and read timeout in milliseconds for each tile request.
	 */
	static final int TIME_OUT = 15000;
	/**
	 * When true, the monitor cancels the notification on its next tick and restarts its cycle.
	 */
	volatile boolean bNotificationPending = false;
	final Handler mHandler = new Handler();
	/**
	 * Keeps the monitor thread looping; stop() clears it.
	 */
	volatile boolean bRunning = false;
	/**
	 * Batch threads of the current request, one slot per share and null where a share was empty;
	 * kept so a STOP can cancel them.
	 */
	OSMBatchDownLoader[] obdl = null;
	/**
	 * One flag per share, set by a batch thread when it ends or by the starter when the share is
	 * empty; the monitor counts them every second.
	 */
	boolean [] bBatchDownLoadComplete = new boolean[THREAD_COUNT];
	boolean bDeleteOSMFoldersPending = false;

	Queue <ServiceRequest> serviceQueue = null;
	QueueProcessor queueProcessor = null;

	/**
	 * Set by the queue thread before each request starts and cleared by the monitor once all three
	 * batch flags are true.
	 */
	volatile boolean bProcessing = false;

	/**
	 * Polls once a second, so a request is seen as finished up to about two seconds after its last
	 * batch ends: one tick for the monitor, one for this loop.
	 */
	private void waitForProcessingCompleted() {
		while( bProcessing ) {
			try { Thread.sleep(1000); } catch(Exception ee) {}
		}
	}

	/**
	 * Runs before each request and replaces the counters with fresh objects so progress starts at
	 * zero. The batch flags are cleared, so the monitor waits for the new request's batches.
	 */
	private void resetDownLoadCounts() {
		downloadCount = new AtomicInteger(0);
		downloadTime = new AtomicLong(0);
		totalDownloadCount = 0;
		Arrays.fill(bBatchDownLoadComplete, false);
		progressUpdate(0,0,0,0);
	}

	/**
	 * The DEBUG preference is copied into a system property that every log check reads; turning
	 * off HTTP keep-alive makes each tile request open its own connection.
	 */
	public void onCreate() {
		context = getApplicationContext();
		MediaMapperVMSApp = (MediaMapperVMSApplication) getApplication();
		preferences = new MMMSharedPreferences(context);
		String debug = preferences.getString("DEBUG", "0");
		System.setProperty("DEBUG",debug);
		mNM = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		System.setProperty("http.keepAlive", "false");
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.w(TAG, "onCreate() " + System.currentTimeMillis() );
		}
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// The start id is dropped; only the intent is kept.
		ServiceRequest serviceRequest = new ServiceRequest(intent,startId);
		// STOP cancels the batch under way here: the queue processor only reaches it after the batch.
		byte[] stop = intent != null ? intent.getByteArrayExtra("com.IxdaZo.VMS.OSMCommand") : null;
		if( stop != null && new String(stop).equals("STOP") && obdl != null ) {
			for( OSMBatchDownLoader b : obdl ) { if( b != null ) b.cancel(); }
		}
	
		// The first request creates the queue, adds itself before the queue thread starts so the
		// thread's first isEmpty check sees it, goes foreground and starts the monitor. Later
		// requests are only appended.
		if( serviceQueue == null ) {
			serviceQueue = new ConcurrentLinkedQueue <ServiceRequest>();
			serviceQueue.add(serviceRequest);
			queueProcessor = new QueueProcessor(this,getApplicationContext());
			queueProcessor.start();
		    startNotification();
		    bRunning = true;
			WhileRunning wr = new WhileRunning(this);
			wr.start();
		} else {
			serviceQueue.add(serviceRequest);
		}
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.w(TAG, "onStart() " + System.currentTimeMillis() );
		}
	}

	/**
	 * Drains the queue one request at a time, blocking on each until its batches finish, and stops
	 * the service once the queue is empty or after a STOP.
	 */
	private class QueueProcessor extends Thread implements Runnable {
		OSMTileDownloadService otdls;
		Context context;
		public QueueProcessor(OSMTileDownloadService _otdls, Context _context) {
			otdls = _otdls;
			context = _context;
		}
		public void run() {
			while( !serviceQueue.isEmpty() ) {
				ServiceRequest sr = serviceQueue.remove();
				// A request without an intent carries no command and is skipped.
				if( sr.intent == null ) {
					continue;
				}
		    	// Clears the counters and batch flags before each command, so the monitor does not
		    	// count flags left over from the previous request.
		    	resetDownLoadCounts();
				byte [] command = sr.intent.getByteArrayExtra("com.IxdaZo.VMS.OSMCommand");
				// Without the main command extra, the tile-list, refresh-all and delete-all extras
				// are checked in turn, so one intent can run more than one of them, one after
				// another.
				if( command == null) { 
			    	byte[] commandMapTiles = sr.intent.getByteArrayExtra("com.IxdaZo.VMS.OSMCommandMapTiles");
					if(commandMapTiles != null ) {
						String osmTiles = new String(commandMapTiles);
			    		if (System.getProperty("DEBUG", "0").equals("1")) {
			    			Log.w(TAG, "onStart() with com.IxdaZo.VMS.OSMCommandMapTiles");
			    		}
				    	if( osmTiles != null ) {
	    					List<OSMTile> tiles = getMapTilesFromString(osmTiles);
	    					if( tiles != null ) {
					    		bProcessing = true;
	    						startOSMProcessorFromMapTileList(tiles);
	    						waitForProcessingCompleted();
	    					}
				    	}
					}
			    	commandMapTiles = sr.intent.getByteArrayExtra("com.IxdaZo.VMS.OSMCommandRefreshALLMapTiles");
					if( commandMapTiles != null ) {
						String request = new String(commandMapTiles);
						if( request.equals("RefreshALLMapTiles")) {
					    	bProcessing = true;
							startOSMProcessorRefreshAllMapTiles();
							waitForProcessingCompleted();
						}
			    		if (System.getProperty("DEBUG", "0").equals("1")) {
			    			Log.w(TAG, "onStart() with com.IxdaZo.VMS.OSMCommandRefreshALLMapTiles");
			    		}
					}
			    	commandMapTiles = sr.intent.getByteArrayExtra("com.IxdaZo.VMS.OSMCommandDeleteALLMapTiles");
					if( commandMapTiles != null ) {
						String request = new String(commandMapTiles);
						if( request.equals("DeleteALLMapTiles")) {
					    	bProcessing = true;
							startOSMProcessorDeleteAllMapTiles();
							waitForProcessingCompleted();
					    }
			    		if (System.getProperty("DEBUG", "0").equals("1")) {
			    			Log.w(TAG, "onStart() with com.IxdaZo.VMS.OSMCommandDeleteALLMapTiles");
			    		}
					}
					continue; 
				}
				String osm = new String(command);
				if( osm == null ) {
					continue;
				} else if( osm.equals("STOP")) {
					if( bProcessing && obdl != null ) {
						for( int i=0; i < obdl.length; i++ ) {
							if( obdl[i] != null ) {
								obdl[i].cancel();
							}
						}
					}
					bProcessing = false;
					serviceQueue.clear();
		    		if (System.getProperty("DEBUG", "0").equals("1")) {
		    			Log.w(TAG, "onStart() STOP CALLED!!!");
		    		}
			    	break;
				}
			    // Any other command text is read as four corner lines; if it does not split into
			    // exactly four, nothing runs for this request.
			    List<LatLng> bounds = getLatLngBoundsFromString(osm);
			    if( bounds != null ) {
		    		bProcessing = true;
					startOSMProcessor(bounds);
					waitForProcessingCompleted();
			    } 
			}
			otdls.stop();
		}
	}

	/**
	 * If building or starting the batches throws, all flags are set true so the monitor clears
	 * bProcessing and the queue thread does not wait forever.
	 */
	private void startOSMProcessor(List<LatLng> bounds) {
		try { 
			obdl = performOSMDownload(bounds);
	    	if (System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.w(TAG, "startOSMProcessor()" );
	    	} 
		} catch( Exception e) { 
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "startOSMProcessor() Exception: " + e.toString() );
			}
			Arrays.fill(bBatchDownLoadComplete, true);
		}
	}
	
	private void startOSMProcessorFromMapTileList(List<OSMTile> tiles) {
		try { 
			obdl = performOSMDownloadFromMapTileList(tiles, false, false);
	    	if (System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.w(TAG, "startOSMProcessor()" );
	    	} 
		} catch( Exception e) { 
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "startOSMProcessorFromMapTileList() Exception: " + e.toString() );
			}
			Arrays.fill(bBatchDownLoadComplete, true);
		}
	}

	private void startOSMProcessorRefreshAllMapTiles() {
		try { 
			obdl = performOSMDownloadRefreshAllMapTiles();
	    	if (System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.w(TAG, "startOSMProcessorRefreshAllMapTiles()" );
	    	} 
		} catch( Exception e) { 
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "startOSMProcessorRefreshAllMapTiles() Exception: " + e.toString() );
			}
			Arrays.fill(bBatchDownLoadComplete, true);
		}
	}
	private void startOSMProcessorDeleteAllMapTiles() {
		try { 
			obdl = performOSMDownloadDeleteAllMapTiles();
			// Per-tile deletes have already started; this flag makes the monitor thread remove the
			// emptied directories on the first one-second tick after every batch completes.
			bDeleteOSMFoldersPending = true;
	    	if (System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.w(TAG, "startOSMProcessorDeleteAllMapTiles()" );
	    	} 
		} catch( Exception e) { 
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "startOSMProcessorDeleteAllMapTiles Exception: " + e.toString() );
			}
			Arrays.fill(bBatchDownLoadComplete, true);
		}
	}

	/**
	 * Removes directories beneath the tile root; the root itself stays.
	 */
	private void deleteOSMFolders() {
		File f = new File(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathOSM );

		if( f.exists() && f.isDirectory() ) {
			deleteSubFolders(f);
		}
	}


	/**
	 * Depth-first, so each directory has its subdirectories removed before its own delete. Files
	 * are not removed here, and File.delete fails on a directory that still holds any.
	 */
	private void deleteSubFolders(File folder) {
	    File[] files = folder.listFiles();
	    if(files != null) {
	        for(int i = 0; i < files.length; i++) {
	            if(files[i].isDirectory()) {
	            	deleteSubFolders(files[i]);
			    	if (System.getProperty("DEBUG", "0").equals("1")) {
			    		Log.w(TAG, "deleteSubFolder() folderName = " + files[i].getAbsolutePath() );
			    	} 
		            files[i].delete();
	            }
	        }
	    }
	}

	// four lines, each "lat,lon"

	private List<LatLng> getLatLngBoundsFromString(String osm) {
		List<LatLng> list = null;
		String [] splitLine = osm.split("\n");
		if( splitLine != null && splitLine.length == 4 ) {
			LatLng [] LL = new LatLng[ splitLine.length];
			for( int i=0; i < splitLine.length; ++i ) {
				String [] splitLL = splitLine[i].split(",");
				if( splitLL != null && splitLL.length == 2 ) {
					double latitude = MediaMapperVMSUtil.getDoubleValue(splitLL[0]);
					double longitude = MediaMapperVMSUtil.getDoubleValue(splitLL[1]);
					LL[i] = new LatLng(latitude, longitude);
				}
			}
			list = Arrays.asList(LL);
		}
		return list;
	}

	// one tile per line, each "x,y,zoom"
	private List<OSMTile> getMapTilesFromString(String mapTiles) {
		List<OSMTile> list = null;
		Vector<OSMTile> vec = new Vector<OSMTile>(32);
		String [] splitLine = mapTiles.split("\n");
		if( splitLine != null ) {
			for( int i=0; i < splitLine.length; ++i ) {
				String [] splitTile = splitLine[i].split(",");
				if( splitTile != null && splitTile.length == 3 ) {
					int x = MediaMapperVMSUtil.getIntValue(splitTile[0]);
					int y = MediaMapperVMSUtil.getIntValue(splitTile[1]);
					int zoom = MediaMapperVMSUtil.getIntValue(splitTile[2]);
					vec.add(new OSMTile(x,y,zoom));
				}
			}
		}
		if( vec != null && vec.size() > 0 ) {
			OSMTile [] tiles = new OSMTile[vec.size()];
			vec.toArray(tiles);
			list = Arrays.asList(tiles);
		}
		return list;
	}

	/**
	 * For each zoom from 3 to 17, converts the corners to tiles, takes the box spanning them and
	 * adds every tile in it to a share by (x+y)%3. Example: corners spanning x 4..5 and y 2..3
	 * give four tiles; (4,2) goes to share 0, (4,3) and (5,2) to share 1, (5,3) to share 2.
	 */
	private OSMBatchDownLoader [] performOSMDownload(List<LatLng> bounds) {
		
		tiles0 = new Vector<OSMTile>();
		tiles1 = new Vector<OSMTile>();
		tiles2 = new Vector<OSMTile>();
		totalDownloadCount = 0;

		progressUpdate(0,0,0,0);

		for( int zoom = 3; zoom < 18; ++zoom ) {
			List<OSMTile> cornerTiles = getOSMTileList(bounds, zoom); 

			int minX = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxY = Integer.MIN_VALUE;
	
			for( OSMTile tile : cornerTiles ) {
		    	if (System.getProperty("DEBUG", "0").equals("1")) {
		    		Log.w(TAG, "OSM TILE x = " + tile.x + " y = " + tile.y + " zoom " + tile.zoom );
		    	} 
				if( tile.x < minX ) {
					minX = tile.x;
				}
				if( tile.x > maxX ) {
					maxX = tile.x;
				}
				if( tile.y < minY ) {
					minY = tile.y;
				}
				if( tile.y > maxY ) {
					maxY = tile.y;
				}
			}
			// Makes the upper bounds exclusive, so a box with minX 4 and maxX 5 covers 2 columns.
			maxX += 1;
			maxY += 1;
	    	if (System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.w(TAG, "OSM TOTAL TILES  x = " + (maxX-minX) + " y = " + (maxY-minY) + " total = " + ((maxX-minX)*(maxY-minY)) );
	    	} 
			// Sums every zoom level's box, giving the total that progress is measured against.
			totalDownloadCount = totalDownloadCount + (maxX-minX)*(maxY-minY);
			// spread the tiles over the three tile servers
			for( int i=minX; i < maxX; ++i ) {
				for( int j=minY; j < maxY; ++j ) {
						switch( (i+j)%THREAD_COUNT ) {
							case 0:
								tiles0.add(new OSMTile(i,j,zoom));
								break;
							case 1:
								tiles1.add(new OSMTile(i,j,zoom));
								break;
							case 2:
								tiles2.add(new OSMTile(i,j,zoom));
								break;
						}
				}
			}
		}

		// One batch per non-empty share, each with its own tile server; an empty share is flagged
		// complete at once so the monitor does not wait on it.
		OSMBatchDownLoader [] bdl = new OSMBatchDownLoader[THREAD_COUNT];
		for( int i=0; i < bdl.length; ++i ) {
			bdl[i] = null;
			switch( i ) {
				case 0:
					if( tiles0.size() > 0 ) {
						bdl[i] = new OSMBatchDownLoader(tiles0, "http://a.tile.openstreetmap.org/%d/%d/%d.png", i, this, false, false);
					}
					break;
				case 1:
					if( tiles1.size() > 0 ) {
						bdl[i] = new OSMBatchDownLoader(tiles1, "http://b.tile.openstreetmap.org/%d/%d/%d.png", i, this, false, false);
					}
					break;
				case 2:
					if( tiles2.size() > 0 ) {
						bdl[i] = new OSMBatchDownLoader(tiles2, "http://c.tile.openstreetmap.org/%d/%d/%d.png", i, this, false, false);
					}
					break;
			}
			if( bdl[i] != null ) {
				bBatchDownLoadComplete[i] = false;
				bdl[i].start();
			} else {
				bBatchDownLoadComplete[i] = true;
			}
		}
		return bdl;
	}

	/**
	 * The total is the list size and shares are chosen by (x+y+zoom)%3. bRefresh fetches tiles
	 * again even if the file exists; bDelete removes the files instead of downloading.
	 */
	private OSMBatchDownLoader [] performOSMDownloadFromMapTileList(List<OSMTile> tiles, boolean bRefresh, boolean bDelete) {
		tiles0 = new Vector<OSMTile>();
		tiles1 = new Vector<OSMTile>();
		tiles2 = new Vector<OSMTile>();
		totalDownloadCount = tiles.size();

		progressUpdate(0,0,0,0);

		for( OSMTile tile : tiles ) {
			switch( (tile.x+tile.y+tile.zoom)%THREAD_COUNT ) {
				case 0:
					tiles0.add(tile);
					break;
				case 1:
					tiles1.add(tile);
					break;
				case 2:
					tiles2.add(tile);
					break;
			}
		}

		OSMBatchDownLoader [] bdl = new OSMBatchDownLoader[THREAD_COUNT];
		for( int i=0; i < bdl.length; ++i ) {
			bdl[i] = null;
			switch( i ) {
				case 0:
					if( tiles0.size() > 0 ) {
						bdl[i] = new OSMBatchDownLoader(tiles0, "http://a.tile.openstreetmap.org/%d/%d/%d.png", i, this, bRefresh, bDelete);
					}
					break;
				case 1:
					if( tiles1.size() > 0 ) {
						bdl[i] = new OSMBatchDownLoader(tiles1, "http://b.tile.openstreetmap.org/%d/%d/%d.png", i, this, bRefresh, bDelete);
					}
					break;
				case 2:
					if( tiles2.size() > 0 ) {
						bdl[i] = new OSMBatchDownLoader(tiles2, "http://c.tile.openstreetmap.org/%d/%d/%d.png", i, this, bRefresh, bDelete);
					}
					break;
			}
			if( bdl[i] != null ) {
				bBatchDownLoadComplete[i] = false;
				bdl[i].start();
			} else {
				bBatchDownLoadComplete[i] = true;
			}
		}
		return bdl;
	}

	/**
	 * Refresh-all re-fetches every tile found on disk.
	 */
	private OSMBatchDownLoader [] performOSMDownloadRefreshAllMapTiles() {
		ArrayList<OSMTile> al = getOSMMapTileList();
		return performOSMDownloadFromMapTileList(al, true, false);
	}

	/**
	 * Delete-all removes every tile found on disk; startOSMProcessorDeleteAllMapTiles then
	 * schedules the directory cleanup.
	 */
	private OSMBatchDownLoader [] performOSMDownloadDeleteAllMapTiles() {
		ArrayList<OSMTile> al = getOSMMapTileList();
		return performOSMDownloadFromMapTileList(al, false, true);
	}

	private ArrayList<OSMTile> getOSMMapTileList() {
		ArrayList<OSMTile> al = new ArrayList<OSMTile>(32);
		File f = new File(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathOSM );
		if( f.exists() && f.isDirectory() ) {
			getOSMFolderTiles(f,al);
		}
		return al;
	}
	
	/**
	 * Walks the tile tree recursively and rebuilds a tile from each file's path relative to the
	 * tile root.
	 */
	private void getOSMFolderTiles(File folder, ArrayList<OSMTile> al) {
	    File[] files = folder.listFiles();
	    if(files != null) {
	        for(int i = 0; i < files.length; i++) {
	            if(files[i].isDirectory()) {
	            	getOSMFolderTiles(files[i],al);
	            } else if(files[i].isFile() ) {
	            	try {
	            		// tile files are stored as <SDCardPath>/<PathOSM>/zoom/x/y.png
	            		String fullPath = files[i].getAbsolutePath();
	            		// Strips the root prefix, e.g. "12/2048/1361.png", which splits into zoom
	            		// 12, x 2048 and y 1361.
	            		String fileName = fullPath.substring((MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathOSM + File.separator).length());
	            		String [] split = fileName.split(File.separator);
	            		// Paths that are not exactly three levels deep are skipped. A name with no
	            		// dot makes substring throw; the catch below skips that file.
	            		if( split != null && split.length == 3 ) {
	            			int zoom = MediaMapperVMSUtil.getIntValue(split[0]);
	            			int x = MediaMapperVMSUtil.getIntValue(split[1]);
	            			int y = MediaMapperVMSUtil.getIntValue(split[2].substring(0, split[2].indexOf(".")));
	        		    	if (System.getProperty("DEBUG", "0").equals("1")) {
	        		    		Log.w(TAG, "getOSMFolderTiles() fileName = " + fileName + "x = " + x + " y = " + y + " zoom = " + zoom ); 
	        		    	}
	        		    	al.add(new OSMTile(x,y,zoom));
	            		}
	            	} catch( Exception e ) {
	            		if (System.getProperty("DEBUG", "0").equals("1")) {
	            			Log.w(TAG, "Exception in getOSMFolderTiles() " + e.getMessage() ); 
	            		}
	            		e.printStackTrace();
	            	}
	            }
	        }
	    }
	
	}

	/**
	 * Ticks once a second: counts finished batches, runs the pending folder cleanup, releases the
	 * queue thread and cycles the notification until bRunning is cleared.
	 */
	private class WhileRunning extends Thread implements Runnable {
		OSMTileDownloadService otds;
		public WhileRunning(OSMTileDownloadService _otds) {
			otds = _otds;
		}
		public void run() {
			int notifyCounter = 0;
			// A partial wake lock keeps the CPU running while the screen is off; it is released
			// after the loop.
			wakeLock = powerManager.newWakeLock(  (PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE),"VMS-Mobile");
			wakeLock.acquire();

			while( bRunning ) {
				try { Thread.sleep(1000); } catch(Exception ee) {}
				int complete = 0;
				for( int i=0; i < THREAD_COUNT; ++i ) {
					if( bBatchDownLoadComplete[i] ) {
						complete++;
					}
				}
				// Cleanup waits for all three flags, so directories are removed only after every
				// per-tile delete has ended.
				if( bDeleteOSMFoldersPending && complete == THREAD_COUNT ) {
					if( bRunning ) {
						bDeleteOSMFoldersPending = false;
				    	deleteOSMFolders();
					}
				}
				if( complete == THREAD_COUNT ) {
					bProcessing = false;
				}
				// The counter reaches 2 after two seconds and shows the notification; on the 30th
				// tick it is cancelled and the count restarts, giving a cycle of about 30 seconds.
				if( ++notifyCounter > 29  || bNotificationPending ) {
					notifyCounter = 0;
					bNotificationPending = false;
					mNM.cancel(NOTIFY_UNIQUE_NUMBER);
				} else if( notifyCounter == 2 ) {
					mNM.notify(NOTIFY_UNIQUE_NUMBER, notification);
				}

			}
			if( wakeLock != null && wakeLock.isHeld() ) {
				wakeLock.release();
			}
			// Sends a final 100% so clients see completion even if the last per-tile update was
			// missed.
			progressUpdate(100,totalDownloadCount,totalDownloadCount,0);
	    	if (System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.w(TAG, " stopping...");
	    	}
			otds.stop();
		}

	}

	/**
	 * After a short pause the app's own process is killed, which also ends any download threads
	 * still running.
	 */
	public void onDestroy() {
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.w(TAG, "onDestroy() " + System.currentTimeMillis() );
		}
        try { Thread.sleep(321); } catch( Exception ee ) {}
        android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Returns the same binder whatever the intent's action.
	 */
	public IBinder onBind(Intent intent) {
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.w(TAG, "onBind() " + System.currentTimeMillis() + " " + intent.getAction() + " " + intent.toString());
		}
		if (IOSMService.class.getName().equals(intent.getAction())) {
			return mOSMBinder;
		}
		return mOSMBinder;
	}

	private class ServiceRequest {
		Intent intent;
		public ServiceRequest(Intent _intent, int _startId) {
			intent = _intent;
		}
	}
   
	/**
	 * Builds an ongoing notification that opens the status activity when tapped and makes the
	 * service a foreground service with it.
	 */
	private void startNotification() {
		contentIntent = PendingIntent.getActivity(this, 0,
			new Intent(this, OSMTileDownloadServiceStatusActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
  		  		.setSmallIcon(R.drawable.download)
  		  		.setContentTitle("VMS Mobile - Maps Download")
  		  		.setContentText("VMS Mobile - Maps Download")
  		  		.setWhen(System.currentTimeMillis())
  		  		.setAutoCancel(false)
  		  		.setOngoing(true);
	        builder.setContentIntent(contentIntent);
            notification = builder.build();
            mNM.notify(NOTIFY_UNIQUE_NUMBER, notification);
	        startForeground( NOTIFY_UNIQUE_NUMBER, notification);
			
	}

	/**
	 * Clearing bRunning ends the monitor loop, which calls stop() again on its way out; both the
	 * queue thread and the monitor reach this method.
	 */
	private void stop() {
		bRunning = false;
		try { 
			if( mNM != null ) {
				mNM.cancel(NOTIFY_UNIQUE_NUMBER);
			}
			// Leaves foreground state and removes the notification, whose cancel above Android
			// ignores while the service is in the foreground.
			stopForeground(true);
			stopSelf();
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "stop()");
			}
		} catch( Exception e ) { 
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "Exception stop()" + System.currentTimeMillis() + " " + e.toString());
			}
			e.printStackTrace(); 
		}
	}

	/**
	 * Tiles finished (downloaded or deleted) in the current request; atomic because up to three
	 * batch threads increment it.
	 */
	AtomicInteger downloadCount = new AtomicInteger(0);
	/**
	 * Total milliseconds spent in successful tile requests, summed across threads.
	 */
	AtomicLong downloadTime = new AtomicLong(0);
	/**
	 * Tiles planned for the current request, written by the queue thread and read by the batch
	 * threads and clients.
	 */
	int totalDownloadCount = 0;

	/**
	 * The three shares; each is handed to one batch thread and replaced, not cleared, when the
	 * next request starts.
	 */
	Vector<OSMTile> tiles0 = null;
	Vector<OSMTile> tiles1 = null;
	Vector<OSMTile> tiles2 = null;

    @Override
	public void downloadCountUpdated() {
		if( totalDownloadCount != 0 ) {
			if( downloadCount.get() < totalDownloadCount ) {
				int progress = (int)((100.0/(double)totalDownloadCount)*(double)downloadCount.get());
				progressUpdate(progress,downloadCount.get(),totalDownloadCount,downloadTime.get());
			} else {
				progressUpdate(100,totalDownloadCount,totalDownloadCount,0);
			}
		}
	}

	final RemoteCallbackList<IOSMServiceCallback> mOSMCallbacks = new RemoteCallbackList<IOSMServiceCallback>();
	/**
	 * Broadcasts progress to every registered client. The lock keeps broadcasts from overlapping,
	 * since several batch threads report and a RemoteCallbackList allows only one broadcast at a
	 * time.
	 */
	public void progressUpdate(int progressValue, int downloaded, int total, long downloadTime) {
    	// progressValue    0 - 100
        synchronized( syncLock ) {
        final int N = mOSMCallbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                mOSMCallbacks.getBroadcastItem(i).valueChanged(progressValue,downloaded,total,downloadTime);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mOSMCallbacks.finishBroadcast();
        }
    }

    final Object syncLock = new Object();
	/**
	 * Processes one share in list order on its own thread, downloading or deleting each tile.
	 */
	private class OSMBatchDownLoader extends Thread implements Runnable {
		Vector<OSMTile> tileList = null;
		String urlFormat = null;
		/**
		 * This flag belongs to the batch thread and hides the service's field of the same name;
		 * cancel() clears it, and the loop stops before the next tile.
		 */
		volatile boolean bRunning = false;
		int index = 0;
		OSMTileDownloadCallBack otdcb = null;
		boolean bRefresh = false;
		boolean bDelete = false;

		public OSMBatchDownLoader(Vector<OSMTile> _tileList, String _urlFormat, int _index, OSMTileDownloadCallBack _otdcb, boolean _bRefresh, boolean _bDelete) {
			tileList = _tileList;
			urlFormat = _urlFormat;
			index = _index;
			otdcb = _otdcb;
			bRefresh = _bRefresh;
			bDelete = _bDelete;
		}
		public void run() {
			bRunning = true;
			for(int i = 0; i < tileList.size() && bRunning; ) {
				OSMTile tile = tileList.get(i);
				// Each tile gets up to three tries; a tile is counted only on success and is
				// skipped after three failures.
				for( int retry = 0; retry < 3; ++retry ) {
					try {
						if( !bDelete ) {		// download or refresh
							if( downloadOSMTile(tile.x, tile.y, tile.zoom) ) {
								downloadCount.incrementAndGet();
								if( otdcb != null ) {
									otdcb.downloadCountUpdated();
								}
								break;
							}
						} else {		// delete
							if( deleteOSMTile(tile.x, tile.y, tile.zoom) ) {
								downloadCount.incrementAndGet();
								if( otdcb != null ) {
									otdcb.downloadCountUpdated();
								}
								break;
							}
						}
					} catch( Exception e ) { e.printStackTrace(); }
				}
				++i;
			}
			// Set even after a cancel, so the monitor still sees the batch as finished.
			bBatchDownLoadComplete[index] = true;
	    	if (System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.w(TAG, "OSMBatchDownLoader() downloadCount = " + downloadCount.get() );
	    	}
		}
		/**
		 * Skips the request when the file exists unless refreshing; success means the file exists
		 * afterwards, whether it was just written or already there.
		 */
		private boolean downloadOSMTile(int x, int y, int zoom ) {
			String s = String.format(Locale.US, urlFormat, zoom, x, y);
			File f = new File(MediaMapperVMSApp.SDCardPath + File.separator +  Constants.PathOSM +  File.separator + zoom + File.separator + x + File.separator + y + ".png");
			if( !f.exists() || bRefresh) {
				File folder = new File(MediaMapperVMSApp.SDCardPath + File.separator +  Constants.PathOSM +  File.separator + zoom + File.separator + x);
				if( !folder.exists() ) {
					folder.mkdirs();
				}
				try {
					httpGetTile(s, f.getAbsolutePath() );
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			return f.exists();
		}
		/**
		 * Returns false for a missing file, so deleting an absent tile is retried three times and
		 * never counted.
		 */
		private boolean deleteOSMTile(int x, int y, int zoom ) {
			File f = new File(MediaMapperVMSApp.SDCardPath + File.separator +  Constants.PathOSM +  File.separator + zoom + File.separator + x + File.separator + y + ".png");
			return f.exists() ? f.delete() : false;
		}
		public void cancel() {
			bRunning = false;
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "called cancel()");
			} 
		}
	}
	

    /**
     * Compares by value on x, y and zoom; hashCode hashes the same three fields, keeping it
     * consistent with equals.
     */
    private class OSMTile {
    	public int x = 0;
    	public int y = 0;
    	public int zoom = 0;
    	public OSMTile( int _x, int _y, int _z ) {
    		x = _x;
    		y = _y;
    		zoom = _z;
    	}
    	public String toString() {
    		return "OSMTile x = " + x + " y = " + y + " zoom = " + zoom + " hashCode = " + this.hashCode();
    	}
    	public boolean equals( Object toCompare ) {
    		boolean bEquals = false;
    		try {
    			OSMTile compare = (OSMTile)toCompare;
    			if( compare.x == x && compare.y == y && compare.zoom == zoom ) {
    				bEquals = true;
    			}
    		}
    		catch( Exception e ) {}
    		return bEquals;
    	}
    	/**
    	 * Folds x, y and zoom into a 48-bit seed in turn, with a multiply-add after each, and
    	 * returns the seed's upper 32 bits.
    	 */
    	public int hashCode() {// from java.util.Random()
    		long seed = x;
    		seed = (seed ^ 0x5deece66dL) & ((1L << 48) - 1);
    		seed = (seed * 0x5deece66dL + 0xbL) & ((1L << 48) - 1);
    		seed = ((seed + (y^0x5deece66dL)) & ((1L << 48) - 1));
    		seed = (seed * 0x5deece66dL + 0xbL) & ((1L << 48) - 1);	// 0xbL = 11
    		seed = ((seed + (zoom^0x5deece66dL)) & ((1L << 48) - 1));
    		seed = (seed * 0x5deece66dL + 0xbL) & ((1L << 48) - 1);	// 0xbL = 11
    		return (int)(seed >>> 16);
    	}
    }

    /**
     * Converts each corner to its tile at the given zoom, keeping the corner order.
     */
    private List<OSMTile> getOSMTileList(List<LatLng> bounds, int zoom ) {
    	OSMTile [] ot = new OSMTile[bounds.size()];
    	int index = 0;
    	for( LatLng coord : bounds ) {
    		ot[index++] = getTileNumber(coord.latitude, coord.longitude, zoom);
    	}
    	return Arrays.asList(ot);
    }

	/**
	 * Example: latitude 0, longitude 0 at zoom 1 gives x = floor(180/360*2) = 1 and y = floor((1 -
	 * ln(0+1)/π)/2*2) = 1.
	 */
	public OSMTile getTileNumber(final double lat, final double lon, final int zoom) {
		final int xtile = (int)Math.floor( (lon + 180) / 360 * (1 << zoom) );
		final int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom) );
		return new OSMTile(xtile,ytile,zoom);
    }

	/**
	 * Copies the response body into the file in 64 KB chunks.
	 */
	private void httpGetTile(String serverUrl, String fileName ) throws MalformedURLException,IOException {
    	if (System.getProperty("DEBUG", "0").equals("1")) {
    		Log.w(TAG, "httpGet() request = "	+ serverUrl );
    	}
        HttpURLConnection con = null; 
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        long start = System.currentTimeMillis();
        try { 
	        URL url = new URL(serverUrl);
	        con = (HttpURLConnection) url.openConnection();
	        con.setRequestMethod("GET");
	        con.setDoOutput(false); 
	        con.setUseCaches(false); 
	        con.setDoInput(true);
	        con.setConnectTimeout(TIME_OUT);
	        con.setReadTimeout(TIME_OUT);
	        byte[] buffer = new byte[BUFFER_SIZE];
	        bis = new BufferedInputStream(con.getInputStream());
	        
	        fos = new FileOutputStream(fileName);
	        
	        if( fos != null ) {
	        	for(;;) {
	        		int i = bis.read(buffer, 0, buffer.length);
	        		if( i == -1 ) {
	        			break;
	        		}
	        		fos.write(buffer, 0, i );
	        	}
	        	fos.flush();
	    	    // Forces the data to storage before closing, so an existing file holds the whole
	    	    // tile.
	    	    fos.getFD().sync();
	        	fos.close();
	        	fos = null;
	        }
 
        } finally {
        	// fos is still set only when the copy failed: a cut-off download leaves no partial tile.
        	if( fos != null ) {
        		try { fos.close(); } catch( IOException e ) {}
        		new File(fileName).delete();
        	}
        	if( bis != null ) {
        		try { bis.close(); } catch( IOException e ) {}
        	}
        	con.disconnect();
        }

        long end = System.currentTimeMillis();
        // Reached only when no exception was thrown, so failed requests add no time.
        downloadTime.addAndGet(end-start);
    	if (System.getProperty("DEBUG", "0").equals("1")) {
    		Log.w(TAG, "httpGet() elapsed milliseconds = " + (end-start));
    	}
	}

	/**
	 * Lets bound clients register for progress callbacks and read the planned tile count.
	 */
	private final IOSMService.Stub mOSMBinder = new IOSMService.Stub() {
        public void registerCallback(IOSMServiceCallback cb) {
            if (cb != null) {
            	mOSMCallbacks.register(cb);
            }
        }
        public void unregisterCallback(IOSMServiceCallback cb) {
            if (cb != null) {
            	mOSMCallbacks.unregister(cb);
            }
        }
		// Returns the planned total for the current request, not the number finished.
		public int getMapTileDownloadCount() throws RemoteException {
			return totalDownloadCount;
		}
 	};

}
