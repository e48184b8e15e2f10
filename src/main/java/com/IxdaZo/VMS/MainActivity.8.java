package com.IxdaZo.VMS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {
	// ////////////////////////////////////////////////////////////////////////////
	// member variables
	// ////////////////////////////////////////////////////////////////////////////
	MediaMapperVMSApplication MediaMapperVMSApp = null;

	Context context;
	GoogleMap googleMap;
	MapView map;
	private ImageMapOverlay imageMapOverlay;
	TextToSpeech tts = null;
	ButtonColorImageTextView[] buttonCITV = null;
	ColorImageTextViewHolder[] citvHolder = null;
	final Handler mHandler = new Handler();
	/**
	 * Holds the LRF polylines drawn on the map. A non-empty vector triggers a redraw after a map
	 * type change.
	 */
	Vector<List<LatLng>> lrfLineVector = new Vector<List<LatLng>>(2);
	volatile boolean bHalfPress = false;
	volatile boolean bPortraitOrientation = false;
	int degrees = 0;
	volatile int currentMenu = 0;
	Button but1;
	FrameLayout fl = null;
	IVMSService mService = null;
	int googleMapType = GoogleMap.MAP_TYPE_HYBRID;
	boolean bHideMainMenu = false;
	boolean bGetVMSSwitchValues = false;
	boolean bGetVMSParametersValues = false;
	/**
	 * Initial zoom, used for tile refresh until the map reports another value.
	 */
	float lastZoom = 3.0f;
	volatile boolean bKML = false;
	volatile boolean bSwitchTextToSpeechEnabled = false;

	private String helpFileName = null;

	// ///////////////////////////////////////////////////////////////////////////////
	// Handle the menu selections
	// ///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			// Toggles whether the menu buttons are drawn over the map. The map itself stays.
			if (bHideMainMenu)
				bHideMainMenu = false;
			else
				bHideMainMenu = true;

			// Rebuild the VMS main view
			fl.removeAllViews();
			setContentView(createVMSView(this.getApplicationContext()));
			break;
		case 3:
			setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		case 4:
			setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case 5:
			setMapType(GoogleMap.MAP_TYPE_NONE);
			break;
		case 6:
			refreshMapPage();
			break;
		case 7:
			// Mode 1 and mode 2 both open menu 5, the Offline Maps menu. They differ only in
			// loadMapMode.
			loadMapMode = 1;
			currentMenu = 5;
			fl.removeAllViews();
			setContentView(createVMSView(this.getApplicationContext()));
			break;
		case 8:
			loadMapMode = 2;
			currentMenu = 5;
			fl.removeAllViews();
			setContentView(createVMSView(this.getApplicationContext()));
			break;
		case 9:
			// The view is rebuilt only when switching into mode 2. The NMEA file list always
			// opens.
			if (loadMapMode != 2) {
				loadMapMode = 2;
				currentMenu = 5;
				fl.removeAllViews();
				setContentView(createVMSView(this.getApplicationContext()));
			}
			// Open the NMEA file list
			Intent intent1 = new Intent(MainActivity.this, NMEAFileListActivity.class);
			// Request code 1234 identifies this result when the list activity returns.
			startActivityForResult(intent1, 1234);
			break;
		case 10:
			postToastMessage("Calculating Map Tiles, please wait ...");
			// The tile count walks the whole OSM folder tree, so it runs off the UI thread. The
			// dialog is then posted back through mHandler.
			new Thread(new Runnable() {
				public void run() {
					final long tileCount = getOSMMapTileCount();
					try {
						mHandler.post(new Runnable() {
							public void run() {
								try {
									new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.map_delete_tiles)
									.setTitle("Delete ALL " + tileCount + " Map Tiles ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											deleteAllMapTiles();
										}
									}).setNegativeButton("No", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											;
										}
									}).create().show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

			break;
		case 11:
			postToastMessage("Calculating Map Tiles, please wait ...");
			new Thread(new Runnable() {
				public void run() {
					final long tileCount = getOSMMapTileCount();
					try {
						mHandler.post(new Runnable() {
							public void run() {
								try {
									new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.refresh_all_map_tiles)
									.setTitle("Refresh ALL " + tileCount + " Map Tiles ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											refreshAllMapTiles();
										}
									}).setNegativeButton("No", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											;
										}
									}).create().show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

			break;
		case 12:
			openHelpDocument();
			break;
		case 13:
			doShutdown();
			break;
		case 14:
			startLoad_FT_DefinitionsDialog(true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Bluetooth and GPS are stopped before the activity finishes.
	 */
	private void doShutdown() {
		// free up resources here
		stopBlue2Can();

		stopGPS();

		finish();
	}

	public void postToastMessage(String message) {
		toastMessage = message;
		mHandler.post(mPostToastMessage);
	}

	final Runnable mPostToastMessage = new Runnable() {
		public void run() {
			Toast.makeText(MainActivity.this.getApplication(), toastMessage, Toast.LENGTH_LONG).show();
		}
	};

	String toastMessage = null;

	int loadMapMode = 1;

	private void openHelpDocument() {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse("file://" + helpFileName);
			i.setData(u);
			startActivity(i);
		} catch (Exception e) {
			// Debug logging happens only when the system property DEBUG is "1". The default is
			// "0".
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.e("MainActivity", "Exception openHelpDocument(): " + e.toString());
			e.printStackTrace();
			// Reached when no app can view the help file. The user is then sent to a store search
			// for a PDF reader.
			postToastMessage("Help requires a PDF reader app to be installed");
			loadPDFReader();
		}

	}

	private void loadPDFReader() {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse("market://search?q=pdf&c=apps");
			i.setData(u);
			startActivity(i);
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.e("MainActivity", "Exception loadPDFReader(): " + e.toString());
			e.printStackTrace();
		}
	}

	private void deleteAllMapTiles() {
		try {
			Intent osmDownloadService = new Intent(context, OSMTileDownloadService.class);
			osmDownloadService.putExtra("com.IxdaZo.VMS.OSMCommandDeleteALLMapTiles", "DeleteALLMapTiles".getBytes());
			context.startService(osmDownloadService);
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.e("MainActivity", "Exception startOSMDownloadService(): " + e.toString());
		}
	}

	private long getOSMMapTileCount() {
		long count = 0;

		// Count the OSM Tiles
		File osmDir = new File(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathOSM);
		// A missing OSM folder gives a count of 0.
		if (osmDir.exists() && osmDir.isDirectory()) {
			count += getFolderFileCount(osmDir);
		}

		return count;
	}

	// Helper function, counts all files in a folder recursively
	private long getFolderFileCount(File folder) {
		long count = 0;
		// listFiles() returns null on an I/O error or for a non-directory, and such a folder
		// counts as zero. Entries that are neither a file nor a directory are skipped.
		File[] files = folder.listFiles();
		if (files != null) {
			for (int index = 0; index < files.length; index++) {
				if (files[index].isDirectory())
					count += getFolderFileCount(files[index]);
				else if (files[index].isFile()) {
					count++;
				}
			}
		}

		return count;
	}

	private void refreshAllMapTiles() {
		try {
			Intent osmDownloadService = new Intent(context, OSMTileDownloadService.class);
			osmDownloadService.putExtra("com.IxdaZo.VMS.OSMCommandRefreshALLMapTiles", "RefreshALLMapTiles".getBytes());
			context.startService(osmDownloadService);
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.e("MainActivity", "Exception startOSMDownloadService(): " + e.toString());
		}
	}

	private void refreshMapPage() {
		VisibleRegion vr = googleMap.getProjection().getVisibleRegion();

		// Find the OSM Tiles for this screen
		int zoom = (int) lastZoom;
		// The corners of a rotated or tilted map need not line up, so tiles come from all four
		// corners and only their min and max are used.
		OSMTile farLeftTile = getTileNumber(vr.farLeft.latitude, vr.farLeft.longitude, zoom);
		OSMTile farRightTile = getTileNumber(vr.farRight.latitude, vr.farRight.longitude, zoom);
		OSMTile nearLeftTile = getTileNumber(vr.nearLeft.latitude, vr.nearLeft.longitude, zoom);
		OSMTile nearRightTile = getTileNumber(vr.nearRight.latitude, vr.nearRight.longitude, zoom);

		List<OSMTile> tiles1 = Arrays.asList(farLeftTile, farRightTile, nearRightTile, nearLeftTile);

		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (OSMTile t : tiles1) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w("MainActivity", "OSM TILE x = " + t.x + " y = " + t.y + " zoom " + t.zoom);

			if (t.x < minX)
				minX = t.x;
			if (t.x > maxX)
				maxX = t.x;
			if (t.y < minY)
				minY = t.y;
			if (t.y > maxY)
				maxY = t.y;
		}

		// Make the maxima exclusive so the loops below include the last column and row. For
		// example, corner tiles with x from 10 to 12 give maxX 13 and three columns: 10, 11 and
		// 12.
		maxX++;
		maxY++;

		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.w("MainActivity", "OSM TOTAL TILES  x = " + (maxX - minX) + " y = " + (maxY - minY) + " total = " + ((maxX - minX) * (maxY - minY)));

		Vector<OSMTile> vc = new Vector<OSMTile>();
		for (int x = minX; x < maxX; x++) {
			for (int y = minY; y < maxY; y++) {
				vc.add(new OSMTile(x, y, zoom));
			}
		}

		OSMBatchUpdater t = new OSMBatchUpdater(vc, "http://a.tile.openstreetmap.org/%d/%d/%d.png");
		t.start();
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Maps handling
	// ////////////////////////////////////////////////////////////////////////////

	// Helper function to set the Map Type
	private void setMapType(int type) {
		if (googleMap != null) {
			switch (type) {
			case GoogleMap.MAP_TYPE_HYBRID:
				googleMap.clear();
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				googleMapType = GoogleMap.MAP_TYPE_HYBRID;
				// The chosen map type is stored under this key.
				putIntPref("VMS333_MAP_TYPE", googleMapType);
				break;
			case GoogleMap.MAP_TYPE_NORMAL:
				googleMap.clear();
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMapType = GoogleMap.MAP_TYPE_NORMAL;
				putIntPref("VMS333_MAP_TYPE", googleMapType);
				break;
			case GoogleMap.MAP_TYPE_NONE:
				// Offline map: use the OSM tile provider
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				// clear() comes after the map type is set and before the OSM overlay is added, so
				// the new overlay is not removed by it.
				googleMap.clear();
				googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

				googleMapType = GoogleMap.MAP_TYPE_NONE;
				putIntPref("VMS333_MAP_TYPE", googleMapType);
				break;
			default:
				break;
			}

			// clear() also removed the polylines, so redraw them when KML data or LRF lines are
			// present. This also runs for an unknown type, even though the map is not changed.
			if ((bKML == true) || ((lrfLineVector != null) && (lrfLineVector.size() > 0)))
				mapLoadDrawPolyLines();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Build the VMS view for the current menu
	// /////////////////////////////////////////////////////////////////////////////
	private View createVMSView(Context context) {
		setCurrentTitle();
		fl = new FrameLayout(context);
		// A view can have only one parent, so callers clear the old FrameLayout before calling
		// this. Otherwise adding the map again throws.
		fl.addView(map);
		fl.addView(imageMapOverlay);
		if (!bHideMainMenu)
			switch (currentMenu) {
			case 0:
				fl.addView(mainMenuButtons(degrees, bPortraitOrientation));
				break;
			case 1:
				fl.addView(configureMenuButtons(degrees, bPortraitOrientation));
				break;
			case 2:
				fl.addView(triggersMenuButtons(degrees, bPortraitOrientation));
				break;
			case 3:
				fl.addView(dslrMenuButtons(degrees, bPortraitOrientation));
				break;
			case 4:
				fl.addView(btTerminal(degrees, bPortraitOrientation));
				break;
			case 5:
				fl.addView(loadMapMenuButtons());
				break;
			default:
				break;
			}
		return fl;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Set the current title
	// //////////////////////////////////////////////////////////////////////////////
	private void setCurrentTitle() {
		switch (currentMenu) {
		case 0:
			setTitle("VMS Mobile Home");
			break;
		case 1:
			setTitle("Configure");
			break;
		case 2:
			setTitle("Mark Features");
			break;
		case 3:
			setTitle("Camera Control");
			break;
		case 4:
			setTitle("Terminal");
			break;
		case 5:
			setTitle("Offline Maps");
			break;
		default:
			break;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Query the VMS switch values in a background thread
	// ////////////////////////////////////////////////////////////////////////////
	private void getVMSSwitchValues() {
		// Runs on a worker thread so the 100 ms pauses between commands do not block the UI.
		new Thread(new Runnable() {
			public void run() {
				try {
					sendVMS333Message("$x\r\n");
					Thread.sleep(100);
					sendVMS333Message("$i\r\n");
					Thread.sleep(100);
					// The flag is set only after the first two queries are sent and before the
					// last one. If a send throws first, the flag stays false and the error is
					// ignored.
					bGetVMSSwitchValues = true;
					sendVMS333Message("$e\r\n");

				} catch (Exception e) {
				}
			}
		}).start();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Query the VMS parameter values in a background thread
	// ////////////////////////////////////////////////////////////////////////////
	private void getVMSParametersValues() {
		new Thread(new Runnable() {
			public void run() {

				try {
					sendVMS333Message("$B\r\n");
					Thread.sleep(100);
					sendVMS333Message("$T\r\n");
					Thread.sleep(100);
					sendVMS333Message("$D\r\n");
					Thread.sleep(100);
					sendVMS333Message("$V\r\n");
					Thread.sleep(100);
					sendVMS333Message("$A\r\n");
					Thread.sleep(100);
					sendVMS333Message("$h\r\n");
					Thread.sleep(100);
					sendVMS333Message("$q\r\n");
					Thread.sleep(100);
					sendVMS333Message("$s\r\n");
					Thread.sleep(100);

					// Set only when every earlier query has been sent. Any exception leaves the
					// flag unchanged.
					bGetVMSParametersValues = true;

					sendVMS333Message("$f\r\n");
				} catch (Exception e) {
				}
			}
		}).start();
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Get the compass
	// ///////////////////////////////////////////////////////////////////////////////
	private float getFusedCompassValue() {
		float compass = 0.0f;

		// Returns 0 when the service is not bound or the remote call fails.
		if (mService != null) {
			try {
				compass = mService.getFusedCompassValue();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return (compass);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Get the orientation data
	// ///////////////////////////////////////////////////////////////////////////////
	private float[] getFusedOrientationData() {
		// Returns null when the service is not bound or the call fails, so callers must check for
		// null.
		float[] orientationData = null;
		if (mService != null) {
			try {
				orientationData = mService.getFusedOrientationData();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return (orientationData);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Get the magnetic field value
	// ///////////////////////////////////////////////////////////////////////////////
	private double getScalarMagneticFieldValue() {
		// Returns 0.0 when the service is not bound or the call fails.
		double magneticField = 0.0;
		if (mService != null) {
			try {
				magneticField = mService.getScalarMagneticFieldValue();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return (magneticField);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Send VMS 333 command
	// //////////////////////////////////////////////////////////////////////////////
	private void sendVMS333TriggerMessage(final int actionMotionEvent, final int buttonIndex) {

		// Start a thread to do the serial port I/O
		new Thread(new Runnable() {
			public void run() {
				try {
					if (buttonIndex > 0 && buttonIndex <= 12) {
						int arrayIndex = buttonIndex - 1;
						// Buttons 1 to 12 map to array slots 0 to 11. Other indexes, empty slots
						// and type 0 buttons send nothing.
						if (buttonCITV[arrayIndex] != null && buttonCITV[arrayIndex].getType() != 0) {

							// If the button is pressed, send a full message
							// for button types 2 and 4
							if (actionMotionEvent == MotionEvent.ACTION_DOWN && (buttonCITV[arrayIndex].getType() == 2 || buttonCITV[arrayIndex].getType() == 4)) {
								sendVMS333Message("$PRHS,CMD,t," + citvHolder[arrayIndex].getText4VMS(0) + "\r\n");

								if (buttonCITV[arrayIndex].getType() == 2) {
									// This flag is written on the UI thread and read here, so it
									// is declared volatile.
									if (bSwitchTextToSpeechEnabled)
										speak(citvHolder[arrayIndex].buttonText);
								} else {
									if (bSwitchTextToSpeechEnabled)
										speak(citvHolder[arrayIndex].buttonText + " pressed");
								}
							}

							// On release
							if (actionMotionEvent == MotionEvent.ACTION_UP) {

								// If this button toggles on or off, set the
								// appropriate repeat values
								if (buttonCITV[arrayIndex].getType() == 1) {

									if (buttonCITV[arrayIndex].isToggled()) {
										activateRepeatingVMS333Message("$PRHS,CMD,t," + citvHolder[arrayIndex].getText4VMS() + "\r\n");

										if (bSwitchTextToSpeechEnabled)
											speak(citvHolder[arrayIndex].buttonText);

									} else {
										String deactivateMessage = citvHolder[arrayIndex].getText4VMS();

										// The repeat is stopped with the full text, before the
										// text is cut to 19 characters for the "!" message.
										deactivateRepeatingVMS333Message("$PRHS,CMD,t," + deactivateMessage + "\r\n");

										// The deactivate message is limited
										// to 19 characters
										if (deactivateMessage.length() > 19)
											deactivateMessage = deactivateMessage.substring(0, 19);

										sendVMS333Message("$PRHS,CMD,t,!" + deactivateMessage + "\r\n");

										if (bSwitchTextToSpeechEnabled)
											speak(citvHolder[arrayIndex].buttonText + " deactivated");
									}
								} else if (buttonCITV[arrayIndex].getType() == 4) {
									sendVMS333Message("$PRHS,CMD,t," + citvHolder[arrayIndex].getText4VMS(1) + "\r\n");

									if (bSwitchTextToSpeechEnabled)
										speak(citvHolder[arrayIndex].buttonText + " released");
								}
							}
						}
					}
				} catch (Exception e) {
					if (System.getProperty("DEBUG", "0").equals("1"))
						Log.w("MainActivity", "Exception sendVMS333TriggerMessage() " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Text to speech
	// ///////////////////////////////////////////////////////////////////////////////
	private void speak(String s) {
		if (tts != null) {
			try {
				tts.setPitch(1.0f);
				tts.setSpeechRate(1.0f);
				// QUEUE_ADD lets announcements play one after another instead of cutting off the
				// one being spoken.
				tts.speak(s, TextToSpeech.QUEUE_ADD, null);
			} catch (Exception e) {
				if (System.getProperty("DEBUG", "0").equals("1"))
					Log.w("MainActivity", "Exception speak() " + e.getMessage());

				e.printStackTrace();
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// The action when the button one is pressed
	// ////////////////////////////////////////////////////////////////////////////
	private void button1Action() {
		// -1 means there is no touch action. Menu 1 passes it on to the configure dialog.
		button1Action(-1);
	}

	private void button1Action(int action) {
		switch (currentMenu) {
		case 0:
			currentMenu = 3;
			// Rebuild the VMS main view
			fl.removeAllViews();
			setContentView(createVMSView(this.getApplicationContext()));

			break;
		case 1:
			startVMSDataConfigureDialog(action);
			break;
		case 2:
			// Action 0 is MotionEvent.ACTION_DOWN and action 1 is ACTION_UP. The default of -1
			// from button1Action() sends no trigger.
			if (action == 0 || action == 1) {
				if (action == 0 && buttonCITV[0] != null)
					doCITVPressed(0);
				else if (action == 1 && buttonCITV[0] != null)
					doCITVToggle(0);
			}

			if (action == 0 || action == 1) {
				sendVMS333TriggerMessage(action, 1);
			}
			break;
		case 3:
			if (bHalfPress == true) {
				bHalfPress = false;
				but1.setText("Half Press\nOFF");
				// ARGB 0xFFAA0000, dark red, marks OFF. The green below is 0xFF00AA00.
				but1.setTextColor(-5636096);
				sendVMS333Message("$PRHS,CMD,H,0\r\n");
			} else {
				bHalfPress = true;
				but1.setText("Half Press\nON");
				but1.setTextColor(-16733696);
				sendVMS333Message("$PRHS,CMD,H,1\r\n");
			}
			break;
		default:
			break;
		}

		// Gives vibration feedback for every call, whatever the menu.
		goodVibrations();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// The action when the button two is pressed
	// ////////////////////////////////////////////////////////////////////////////
	private void button2Action() {
		button2Action(-1);
	}

}
