package com.IxdaZo.VMS;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Main screen: hosts the map, KML overlays and the menus, and rebuilds its whole content view
 * whenever currentMenu changes; calls to the service all go through mService.
 */
public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {

	Context context = null;
	MediaMapperVMSApplication MediaMapperVMSApp = null;
	MMMSharedPreferences preferences = null;

	MapView map;
	TextToSpeech tts = null;

	int screenWidth = 0;
	int screenHeight = 0;
	int screenW = 0;
	int screenH = 0;
	int screenO = 0;

	/**
	 * Placeholder until setUpDisplay replaces it with the real status bar height.
	 */
	int TITLE_HEIGHT = 48;

	LatLng point = null;

	final Handler mHandler = new Handler();

	/**
	 * Holds at most one two-point line, because updateMapLRFSourceTarget clears it before each
	 * add.
	 */
	Vector <List<LatLng>> lrfLineVector = new Vector <List<LatLng>> (2);

	volatile boolean bPortraitOrientation = false;
	int degrees = 0;

	/**
	 * Screen state read by the key and menu handlers; Back goes from 1, 2 or 3 to 0, and from 4 or
	 * 5 to 1, while Volume Up goes from 1 to 4.
	 */
	volatile int currentMenu = 0;

	volatile boolean bServiceConnected = false;
	FrameLayout fl = null;

	IVMSService mService = null;

	/**
	 * Starts at 4, the same default used when reading VMS333_MAP_TYPE from the preferences.
	 */
	int googleMapType = 4;
	float lastZoom = 3.0f;

	KMLReader kr = null;
	volatile boolean bKML = false;

	MainActivity mainActivity = null;

	volatile DisplayDetails dd = null;

	volatile boolean bScreenHGTScreenW = false;
	volatile boolean bScreenWHLT720 = false;

	GoogleMap googleMap = null;
	private ImageMapOverlay imageMapOverlay;

    /**
     * Returns an empty string if the file cannot be read; every line, including the last, gets a
     * trailing newline.
     */
    private String readTextFile(String fn) {

    	StringBuffer sb = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader
            (new FileReader(fn));
            String s = null;
            while ((s = in.readLine()) != null) {
                sb.append(s + "\n");
            }
            in.close();
            
        } catch (IOException e) {
        }

        return sb.toString();
    }

	/**
	 * The map view must get onDestroy too; the KML overlay bitmaps are freed by hand before the
	 * reader is dropped.
	 */
	@Override
	protected void onDestroy() {

		map.onDestroy();

		if (tts != null) tts.shutdown();

			if (kr != null) {
				
				if (kr.groundOverlays != null) {
					
					if (kr.groundOverlays.size() > 0) {
						
						for (int i=0; i < kr.groundOverlays.size(); i++) {
							
							// Each overlay is guarded on its own so that one failure does not
							// leave the remaining bitmaps unrecycled.
							try {
								
								if (kr.groundOverlays.get(i).icon != null) {
									
									if (kr.groundOverlays.get(i).icon.bitmap != null) {

										kr.groundOverlays.get(i).icon.bitmap.recycle();

										// Nulled after recycling so any later check sees null
										// rather than a recycled bitmap.
										kr.groundOverlays.get(i).icon.bitmap = null;
									}
								}
							}
							catch (Exception e) {
							}
						}
					}
				}
				
				kr = null;
			}

		super.onDestroy();
	}	

	@Override
	public void onLowMemory() {

		super.onLowMemory();
		map.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		map.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);

		// Must run before the overlay is rebuilt, since the overlay is sized from the new screenW
		// and screenH/2.
		setUpDisplay();

		fl.removeAllViews();

		imageMapOverlay = new ImageMapOverlay(context, null, screenW, (screenH/2), map);
		imageMapOverlay.setClickable(true);

		setContentView(createVMSView(getApplicationContext()));
	}
	
	/**
	 * Reads the selected KML files on a worker thread; KMLcompleted is expected to bring the
	 * results back to the UI thread.
	 */
	private void loadKML(final ArrayList <String> selectedKMLFiles) {
		
		new Thread(new Runnable() {
			public void run() {
					
					String folder = MediaMapperVMSApp.SDCardPath+File.separator+Constants.PathKML;
					File f = new File(folder);
					
					if (f.exists() && f.isDirectory()) {
						
						String fileName = "";
						
						// listFiles returns null when the folder cannot be listed, which is
						// treated as having no files.
						File [] files = f.listFiles();
						
						if (files != null) {
							
							for (int i=0; i<files.length; i++) {
								
								if (files[i] != null) {
									
									fileName = files[i].getAbsolutePath();
									
									if (fileName.toLowerCase().endsWith(".kml")) {
										
										// The selection holds bare file names, not paths; the
										// ".kml" check ignores case.
										if (selectedKMLFiles.contains(files[i].getName())) {

											processKMLFile(fileName);
										}
									}
								}
							}
						}
					}
			}

			private void processKMLFile(String fileName) {

				try {
									
					// One reader is created lazily and shared by every file in the selection, so
					// results build up across files.
					if (kr == null) kr = new KMLReader(mainActivity, MediaMapperVMSApp);
			
					kr.readKMLDocument(fileName);
					kr.debug();

				} catch (Exception e) {
					// A bad file is logged and the loop moves on to the next one.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * May be called off the UI thread, so the map work is posted to mHandler, which belongs to the
	 * thread that created the activity.
	 */
	public void KMLcompleted() {
		
		try {
			
			mHandler.post(new Runnable() {
				public void run() {
				
					try {
				
						bKML = false;
						
						if (kr != null) {
							
							if (kr.placeMarks != null) {
								
								if (kr.placeMarks.size() > 0) {
									
									bKML = true;
								}
							}
						}
						
						if (kr != null) {
							
							if (kr.groundOverlays != null) {
								
								if (kr.groundOverlays.size() > 0) {
									
									bKML = true;
								}
							}
						}

						// The map is redrawn only if at least one placemark or ground overlay was
						// loaded.
						if (bKML) {
							
							setMapType(preferences.getInt("VMS333_MAP_TYPE", 4));
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the camera after a fixed 4000 ms delay; a zoom of 2.0 or less keeps the current zoom
	 * level.
	 */
	private void delayedMapPosition(final LatLng location, final float zoom) {

		try {

			mHandler.postDelayed(new Runnable() {
				public void run() {
				
					try {
					
						if (System.getProperty("DEBUG", "0").equals("1")) {

							Log.w("MainActivity", "delayedMapPosition() "+location.latitude+" "+location.longitude+" "+zoom+" "+System.currentTimeMillis());
						}
					
						if (zoom > 2.0f) {

							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
						
						} else {

							googleMap.animateCamera(CameraUpdateFactory.newLatLng(location));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}, 4000L);

		} catch (Exception e) {
			e.printStackTrace();
		}  
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bKeyProcessed = false;

		try {
			
			// Switches on the event's own key code rather than the keyCode argument.
			switch (event.getKeyCode()) {

				case KeyEvent.KEYCODE_VOLUME_DOWN:
					
					// On the top screen the volume keys set the DEBUG flag both in the preferences
					// and in the system property that the logging checks read; they are not marked
					// processed, so the default volume handling still runs.
					if (currentMenu == 0) {

						putPref("DEBUG", "0");

						System.setProperty("DEBUG", "0");
					}

					break;

				case KeyEvent.KEYCODE_VOLUME_UP:
				{
					if (currentMenu == 0) {

						putPref("DEBUG", "1");

						System.setProperty("DEBUG", "1");
					}

					if (currentMenu == 1) {
						
						currentMenu = 4;
						
						fl.removeAllViews();

						setContentView(createVMSView(getApplicationContext()));
					}

					break;
				}

				case KeyEvent.KEYCODE_BACK:
					
					// Only key-down events count, so one press changes the screen once.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						
						if (currentMenu == 1 || currentMenu == 3 || currentMenu == 2) {
						
							currentMenu = 0;
							
							fl.removeAllViews();
	
							setContentView(createVMSView(getApplicationContext()));
							
							bKeyProcessed = true;
						}
						else
							if (currentMenu == 4) {
	
								try {
									
									if (mService != null) {
									
										// Heartbeat failures are ignored so that leaving screen 4
										// always succeeds.
										mService.setHeartBeatCharacter("X");
									}
									
								} catch (Exception e) {
								}
								
								currentMenu = 1;
								
								fl.removeAllViews();
	
								setContentView(createVMSView(getApplicationContext()));
								
								bKeyProcessed = true;
							}
							else
								if (currentMenu == 5) {
									
									// Drops everything drawn on the map before the map type is
									// reapplied.
									googleMap.clear();
								
									setMapType(googleMapType);
									
									currentMenu = 1;
									
									fl.removeAllViews();
		
									setContentView(createVMSView(getApplicationContext()));
									
									bKeyProcessed = true;
								}
					}

					break;
			}

			if (!bKeyProcessed) {
				// Keys not handled above fall through to the default handling, such as finishing
				// the activity on Back from screen 0.
				bKeyProcessed = super.onKeyDown(keyCode, event);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bKeyProcessed;
	}

	/**
	 * This helper and the ones that follow do nothing unless the service is bound and connected,
	 * and they drop RemoteException silently.
	 */
	private void sendVMS333Message(String vms333Message) {

		if (mService != null) {

			if (bServiceConnected) {

				try {

					mService.sendVMS333Message(vms333Message);

					if (System.getProperty("DEBUG", "0").equals("1")) {

						Log.w("MainActivity", "sendVMS333Message() "+vms333Message+" "+System.currentTimeMillis());
					}

				} catch (RemoteException re) {
				}
			}
		}
	}

	private void activateRepeatingVMS333Message(String vms333Message) {

		if (mService != null) {

			if (bServiceConnected) {

				try {

					mService.activateRepeatingVMS333Message(vms333Message);

					if (System.getProperty("DEBUG", "0").equals("1")) {

						Log.w("MainActivity", "activateRepeatingVMS333Message() "+vms333Message+" "+System.currentTimeMillis());
					}

				} catch (RemoteException re) {
				}
			}
		}
	}

	private void deactivateRepeatingVMS333Message(String vms333Message) {

		if (mService != null) {

			if (bServiceConnected) {

				try {

					mService.deactivateRepeatingVMS333Message(vms333Message);

					if (System.getProperty("DEBUG", "0").equals("1")) {

						Log.w("MainActivity", "deactivateRepeatingVMS333Message() "+vms333Message+" "+System.currentTimeMillis());
					}

				} catch (RemoteException re) {
				}
			}
		}
	}

	/**
	 * Returns null when not connected or when the remote call fails.
	 */
	private String getActiveRepeatingVMS333Message() {

		String msg = null;

		if (mService != null) {

			if (bServiceConnected) {

				try {

					msg = mService.getActiveRepeatingVMS333Message();

					if (System.getProperty("DEBUG", "0").equals("1")) {

						Log.w("MainActivity", "getActiveRepeatingVMS333Message() "+msg+" "+System.currentTimeMillis());
					}

				} catch (RemoteException re) {
					msg = null;
				}
			}
		}

		return msg;
	}

	private void sendVMS333LogMessage(String vms333Message) {

		if (mService != null) {

			if (bServiceConnected) {

				try {

					mService.sendVMS333LogMessage(vms333Message);

					if (System.getProperty("DEBUG", "0").equals("1")) {

						Log.w("MainActivity", "sendVMS333LogMessage() "+vms333Message+" "+System.currentTimeMillis());
					}

				} catch (RemoteException re) {
				}
			}
		}	
	}

	private void setUpDisplay() {

		dd = ActivityDisplay.getDisplayDetails(this);

		screenO = dd.screenOrientation;
		screenW = dd.screenWidth;
		screenH = dd.screenHeight;
		screenWidth = screenW;
		screenHeight = screenH;

		bPortraitOrientation = dd.bPortraitOrientation;

		// The status bar height becomes the title offset.
		TITLE_HEIGHT = dd.statusBarHeight;

		if (screenH > screenW) {

			bScreenHGTScreenW = true;

		} else {

			bScreenHGTScreenW = false;
		}

		if (dd.bVerySmallScreen) {

			bScreenWHLT720 = true;

		} else {

			bScreenWHLT720 = false;
		}

		// The service is told the new geometry every time the display is measured, including on
		// rotation.
		if (mService != null) {

			try {

				mService.notifyOrientationChanged(dd.screenOrientation, dd.screenRotation, dd.screenWidth, dd.screenHeight, dd.bPortraitOrientation);

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (System.getProperty("DEBUG", "0").equals("1")) {

			Log.w("MainActivity", "screenWidth="+screenWidth+" screenHeight="+screenHeight+" rotation ="+degrees+" bPortraitOrientation ="+bPortraitOrientation);
		}
	}
	
	private void initMap () {
		
		View view = getLayoutInflater().inflate(R.layout.vms333_map_view_v2, null);
		map = (MapView) view.findViewById(R.id.map);
		
		if (map != null) {

			// The GoogleMap is fetched only once and kept across view rebuilds.
			if (googleMap == null) {
				
				googleMap = map.getMap();
			}
		}
		
		map.setMinimumWidth(screenW);
		// The map takes the full width and half the screen height, the same size given to the
		// overlay.
		map.setMinimumHeight(screenH/2);

		if (googleMap != null) {

			setMapType(preferences.getInt("VMS333_MAP_TYPE", 4));
		}

		map.forceLayout();
		
		// The camera starts at 0,0 with lastZoom, which defaults to 3.0.
		point = new LatLng(0.0, 0.0);

		if (googleMap != null) {
		
			if (point != null) {
			
				try {
				
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, lastZoom));
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		imageMapOverlay = new ImageMapOverlay(context, null, screenW, (screenH/2), map);
		imageMapOverlay.setClickable(true);
		
		if (googleMap != null) {
		
			googleMap.getUiSettings().setZoomControlsEnabled(false);
		}

		map.setClickable(true);
	}

	private void showOSMCopyrightPage() {

			try {

				Intent intent = new Intent("android.intent.action.VIEW");
				Uri u = Uri.parse("http://www.openstreetmap.org/copyright");    		
				intent.setData(u);
				startActivity(intent);

				goodVibrations();

			} catch (Exception e) {

				if (System.getProperty("DEBUG", "0").equals("1")) {

					Log.w("Exception showOSMCopyrightPage()", e.toString());
					e.printStackTrace();
				}
			}
	}

	/**
	 * Does nothing until the map is available; moveCamera zooms by one level without animation.
	 */
	private void zoomIn() {
		
		if (googleMap != null) {
			
			googleMap.moveCamera(CameraUpdateFactory.zoomIn());
		}
	}

	private void zoomOut () {
		
		if (googleMap != null) {

			googleMap.moveCamera(CameraUpdateFactory.zoomOut());
		}
	}
	
	private void updateMapLRFSourceTarget(double appxDistToMktToLRF, LatLng source, LatLng target) {
		
		try {
			
			// Cleared first so that a distance of zero or less removes the line instead of keeping
			// the old one.
			lrfLineVector.clear();
			
			if (appxDistToMktToLRF > 0.0) {

				ArrayList <LatLng> al = new ArrayList<LatLng>();
            			
            	al.add(source);
            	al.add(target);
            			
            	lrfLineVector.add(al);
            }

			// The redraw is posted so that the map is only touched from the handler's thread.
			mHandler.post(new Runnable() {
				public void run() {
				
					try {
			
						setMapType(googleMapType);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilt on every open because the items depend on currentMenu and googleMapType; this must
	 * stay in step with onCreateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);

	    MenuItem mi;
	    SubMenu sm;

	    menu.clear();
	    
		if (currentMenu != 5) {

			mi = menu.add(0, 13, 0, "Exit & Stop Services");
			mi.setShortcut('1', 'x');
			mi.setIcon(R.drawable.shutdown);

			mi = menu.add(0, 2, 0, "Toggle Map View");
			mi.setShortcut('1', 't');
			mi.setIcon(R.drawable.toggle_street);

			sm = menu.addSubMenu("Map Views");
			sm.setIcon(R.drawable.togglesatellite);
		    sm.setHeaderIcon(R.drawable.togglesatellite);
			sm.add(0, 3, 0, "Satellite Map");
			sm.add(0, 4, 0, "Street Map");
			sm.add(0, 5, 0, "Offline Map");

			// Shown only while googleMapType is MAP_TYPE_NONE.
			if (googleMapType == GoogleMap.MAP_TYPE_NONE) {
				mi = menu.add(0, 6, 0, "Refresh Map View");
				mi.setShortcut('2', 'r');
				mi.setIcon(R.drawable.maketour);
			}
			
			if (currentMenu == 1) {
				
				mi = menu.add(0, 12, 0, "Help");
				mi.setShortcut('3', 'h');
				mi.setIcon(R.drawable.help);
			}

			if (currentMenu == 2) {
				
				mi = menu.add(0, 14, 0, "Load Feature Definitions");
				mi.setShortcut('4', 'l');
				mi.setIcon(R.drawable.load_ft_definitions);
			}

		}
		else { // currentMenu == 5
		
			sm = menu.addSubMenu("Map Views");
			sm.setIcon(R.drawable.togglesatellite);
		    sm.setHeaderIcon(R.drawable.togglesatellite);
			sm.add(0, 3, 0, "Satellite Map");
			sm.add(0, 4, 0, "Street Map");
			sm.add(0, 5, 0, "Offline Map");

			mi = menu.add(0, 7, 0, "Define Map Area");
			mi.setShortcut('1', 'a');
			mi.setIcon(R.drawable.map_define_area);

			mi = menu.add(0, 8, 0, "Draw Map Lines");
			mi.setShortcut('2', 'd');
			mi.setIcon(R.drawable.map_draw_lines);

			mi = menu.add(0, 9, 0, "Load GPS Data");
			mi.setShortcut('3', 'g');
			mi.setIcon(R.drawable.map_load_gps);

			mi = menu.add(0, 11, 0, "Refresh All Map Tiles");
			mi.setShortcut('4', 'r');
			mi.setIcon(R.drawable.refresh_all_map_tiles);

			mi = menu.add(0, 10, 0, "Delete All Map Tiles");
			mi.setShortcut('5', 'x');
			mi.setIcon(R.drawable.map_delete_tiles);
		}
		
		return true;
	}
	
	/**
	 * Builds the same items as onPrepareOptionsMenu for the first display of the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);

	    MenuItem mi;
	    SubMenu sm;

	    menu.clear();
	    
		if (currentMenu != 5) {

			mi = menu.add(0, 13, 0, "Exit & Stop Services");
			mi.setShortcut('1', 'x');
			mi.setIcon(R.drawable.shutdown);

			mi = menu.add(0, 2, 0, "Toggle Map View");
			mi.setShortcut('1', 't');
			mi.setIcon(R.drawable.toggle_street);

			sm = menu.addSubMenu("Map Views");
			sm.setIcon(R.drawable.togglesatellite);
		    sm.setHeaderIcon(R.drawable.togglesatellite);
			sm.add(0, 3, 0, "Satellite Map");
			sm.add(0, 4, 0, "Street Map");
			sm.add(0, 5, 0, "Offline Map");

			if (googleMapType == GoogleMap.MAP_TYPE_NONE) {
				mi = menu.add(0, 6, 0, "Refresh Map View");
				mi.setShortcut('2', 'r');
				mi.setIcon(R.drawable.maketour);
			}
			
			if (currentMenu == 1) {
				
				mi = menu.add(0, 12, 0, "Help");
				mi.setShortcut('3', 'h');
				mi.setIcon(R.drawable.help);
			}

			if (currentMenu == 2) {
				
				mi = menu.add(0, 14, 0, "Load Feature Definitions");
				mi.setShortcut('4', 'l');
				mi.setIcon(R.drawable.load_ft_definitions);
			}

		}
		else { // currentMenu == 5

			sm = menu.addSubMenu("Map Views");
			sm.setIcon(R.drawable.togglesatellite);
		    sm.setHeaderIcon(R.drawable.togglesatellite);
			sm.add(0, 3, 0, "Satellite Map");
			sm.add(0, 4, 0, "Street Map");
			sm.add(0, 5, 0, "Offline Map");

			mi = menu.add(0, 7, 0, "Define Map Area");
			mi.setShortcut('1', 'a');
			mi.setIcon(R.drawable.map_define_area);

			mi = menu.add(0, 8, 0, "Draw Map Lines");
			mi.setShortcut('2', 'd');
			mi.setIcon(R.drawable.map_draw_lines);
			
			mi = menu.add(0, 9, 0, "Load GPS Data");
			mi.setShortcut('3', 'g');
			mi.setIcon(R.drawable.map_load_gps);

			mi = menu.add(0, 11, 0, "Refresh All Map Tiles");
			mi.setShortcut('4', 'r');
			mi.setIcon(R.drawable.refresh_all_map_tiles);

			mi = menu.add(0, 10, 0, "Delete All Map Tiles");
			mi.setShortcut('5', 'x');
			mi.setIcon(R.drawable.map_delete_tiles);
		}
	    		
		return true;
	}
}
