package com.IxdaZo.VMS;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {

	GoogleMap googleMap;
    LatLng point = null;
	final Handler mHandler = new Handler();
    /**
     * Vectors because tracks are added from a worker thread as well as the main thread.
     */
    Vector<List<LatLng>> polyLineVector = new Vector<List<LatLng>>(32);
    Vector<List<LatLng>> lrfLineVector = new Vector<List<LatLng>>(2);

	int showDialog = 0;
	volatile int currentMenu = 0;
	int googleMapType = GoogleMap.MAP_TYPE_HYBRID;

	LatLng lastTarget = null;
	PolygonOptions loadMapPolygon = null;
    /**
     * Default centre and bounds. A latitude bound of 3.0 tells initialiseLoadMap to use the
     * default view.
     */
    LatLng loadMapLatLng = new LatLng(0,0);
    double loadMapLatBounds = 3.0;
    double loadMapLongBounds = 3.0;
	KMLReader kr = null;

	volatile boolean bKML = false;

	/**
	 * Starts with room for 32 events and grows by 32.
	 */
	Vector<SavedEvent> vecSavedEvents = new Vector<SavedEvent>(32,32);

	/**
	 * 1 draws the load-map rectangle, 2 draws the stored tracks.
	 */
	int loadMapMode = 1;
	int surroundingTileCount = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == 1234) {
				// NMEAFileDetails is a comma separated string whose last field is the NMEA log file name
                final String NMEAFileDetails = data.getStringExtra("NMEAFileDetails");

				// Debug logging is on only when the system property DEBUG is "1".
				if (System.getProperty("DEBUG","0").equals("1")) Log.w("MainActivity","onActivityResult() completed... NMEAFileDetails = " + NMEAFileDetails + " " + System.currentTimeMillis());

				final Runnable r = new Runnable() {
					public void run() {
						// Reading the log runs on this worker thread. Only the part after the last
						// comma is used as the path; with no comma, lastIndexOf gives -1 and the
						// whole string is used.
						ArrayList<LatLng> gpsPoints=processNMEALogFile(NMEAFileDetails.substring(NMEAFileDetails.lastIndexOf(",")+1));
                        // processNMEALogFile never returns null, so even an empty track is added
                        // here. polyLineVector is a Vector, so this add from a worker thread is
                        // synchronized.
                        polyLineVector.add(gpsPoints);
						// Mode 2 makes moveLoadMap redraw the stored tracks instead of the
						// selection rectangle.
						loadMapMode = 2;
						if (gpsPoints!=null && gpsPoints.size()>0) {
							try {
								final LatLng moveTo = new LatLng(gpsPoints.get(0).latitude, gpsPoints.get(0).longitude);

								final Runnable runnable = new Runnable() {

									@Override
									public void run() {
										try {
											// Scroll to the first logged position and zoom in.
                                            MainActivity.this.moveLoadMap(moveTo, 3.0, 3.0);
											MainActivity.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(moveTo, 16));

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};

								// mHandler is created with the activity, so the map calls in the
								// runnable run on the main thread rather than this worker thread.
								MainActivity.this.mHandler.postDelayed(runnable, 1000);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};

				final Thread t=new Thread(r);
				t.start();
			}
		}
		
		// Result of the Bluetooth enable request
		if (requestCode == 321 && resultCode != RESULT_OK) {
			Log.w("MainActivity","BT not enabled");
			Toast.makeText(this, "Bluetooth is not enabled, please enable from Android Settings", Toast.LENGTH_SHORT).show();
			// Exit
			stopBlue2Can();
			stopGPS();
			MainActivity.this.finish();
		}

		// Result of the edit feature definition file activity
		if (resultCode == RESULT_OK && requestCode == 6) {

			String fromMenuButtonOption="false";

			try {
				fromMenuButtonOption = data.getStringExtra("bFromMenuButtonOption");

			} catch (Exception e) {
				// Ignore
			}

			// The constant is compared first, so a missing extra (null) counts as false.
			if ("true".equals(fromMenuButtonOption)) {
				// 7 is set only when the edit was opened from the menu button. Otherwise no dialog
				// is pending.
				showDialog=7;
			} else {
				showDialog=0;
			}

			if (System.getProperty("DEBUG","0").equals("1")) Log.w("MainActivity","onActivityResult() completed for EDIT_FEATURE_DEFINITION_FILE_ACTIVITY fromMenuButtonOption = " + fromMenuButtonOption + " " + System.currentTimeMillis());
		}
	}
	
	private ArrayList<LatLng> processNMEALogFile(String gpsFileName) {

		if (System.getProperty("DEBUG","0").equals("1")) Log.w("MainActivity","processNMEALogFile(() gpsFileName = " + gpsFileName + " " + System.currentTimeMillis());

		BufferedReader in = null;
		String line = null;
		ArrayList<LatLng> al=new ArrayList<LatLng>();
		
		// On an IOException, the points read before the failure are still returned.
		try	{
			in = new BufferedReader(new FileReader(gpsFileName));
			
			while ((line = in.readLine()) != null) {            
				// RMC sentences from GPS ($GP) or multi-system ($GN) talkers are accepted, and
				// also $GPRMC lines that start with '<'.
				if (line.startsWith("$GPRMC") || line.startsWith("$GNRMC") || (line.startsWith("<$GPRMC") ))	{
						
					String[] split = line.split(",");
					
					// RMC fields 3 to 6 are latitude, N/S, longitude and E/W. More than 10 fields,
					// at least 11, is required before they are read.
					if (split!=null && split.length>10) {
						String sLat=split[3];
						String snLat=split[4];
						String sLon=split[5];
						String swLon=split[6];
						
						double lat=MediaMapperVMSUtil.convertNMEALatLon2Decimal(sLat, snLat);
						double lon=MediaMapperVMSUtil.convertNMEALatLon2Decimal(sLon, swLon);
						
						if (System.getProperty("DEBUG","0").equals("1")) Log.w("MainActivity","processNMEALogFile() lat=" + lat + " lon=" + lon);
						
						// A point exactly on the equator or the prime meridian is dropped along
						// with zero fields.
						if (lat!=0.0 && lon != 0.0) {
							// Skip positions marked invalid (-9876.0)
							if (Math.abs(lat) != Math.abs(-9876.0) && Math.abs(lon) != Math.abs(-9876.0)) { 
								al.add(new LatLng(lat,lon));
							}
						}
					}
				}
			}
			
			// Closing again in finally has no effect on an already closed BufferedReader.
			in.close();

		} catch (IOException e)	{
			// Ignore IOExceptions
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// Ignore close() exceptions
				}
			}
		}

		return al;
	}
	
	private void initialiseLoadMap() {
		//
		// Reset the Load Map to its default position, or redraw it at the last target
		//
		if (this.googleMap != null) {

			// 3.0 is the default bound. An exact double comparison works because only the literal
			// 3.0 is ever assigned.
			if (loadMapLatBounds == 3.0) {			
				final LatLng target = new LatLng(0, 0);
				this.moveLoadMap(target, 3.0, 3.0);
				this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 3.0f));
			} else {
				this.moveLoadMap(lastTarget, loadMapLatBounds, loadMapLongBounds);
			}
		}
	}

	private void moveLoadMap(LatLng moveLatLng, double moveLat, double moveLong) {
		if (this.googleMap != null) {

			// clear() removes every shape, so each move redraws everything, and the map type is
			// set again.
			this.googleMap.clear();
			this.setMapType(googleMapType);
	
			try {

				// Only mode 1 records the new target and bounds. Mode 2 keeps the previous ones.
				if (loadMapMode == 1) {
					this.loadMapPolygon = new PolygonOptions();
					
					loadMapLatLng = moveLatLng;
					loadMapLatBounds = moveLat;
					loadMapLongBounds = moveLong;
	
					this.loadMapPolygon.addAll(createCWRectangle(loadMapLatLng, loadMapLatBounds, loadMapLongBounds)).fillColor(0x8000FFFF).strokeColor(Color.BLUE).strokeWidth((float) 2.0).zIndex((float) 1);
					this.googleMap.addPolygon(this.loadMapPolygon);
					
				} else if (loadMapMode == 2) {
				
					mapLoadDrawPolyLines();				
				}
				
			} catch (Exception e) {
				if (System.getProperty("DEBUG","0").equals("1")) Log.e("MainActivity","Exception in moveLoadMap() " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	private void mapLoadAddPolyline(int mapLoadPolyLineStartX, int mapLoadPolyLineStartY, int mapLoadPolyLineEndX, int mapLoadPolyLineEndY) {
		this.mapLoadAddPolyLines();
	}

	/**
	 * Builds a track from the saved touch events: from the most recent type 1 event up to and
	 * including the first type 3 event after it. Returns null when there are no events.
	 */
	private List<LatLng> mapLoadGetLatLngPolyLineList() {
		Vector<LatLng> locVec=new Vector<LatLng>(32);

		int index = 0;
		boolean stopDrawing=false;
		
		if (vecSavedEvents!= null && vecSavedEvents.size()>0) {
			// Seek back from last item in Vector to find the most recent event of type 1
			for (index = vecSavedEvents.size()-1; index >= 0; index--) {
				SavedEvent se = vecSavedEvents.elementAt(index);
				if (se.type == 1) {
					break;
				}
			}

			// Convert the screen positions from there up to the first event of type 3
			Projection projection = this.googleMap.getProjection();
			for (int i = index; i < vecSavedEvents.size() && !stopDrawing; i++) {
				SavedEvent se = vecSavedEvents.elementAt(i);
				final LatLng loc = projection.fromScreenLocation(new Point((int) se.x, (int) se.y));
				locVec.add(loc);

				if (se.type == 3) {
					stopDrawing=true;
				}
			}
		}

		List<LatLng> locList=null;
		if (locVec.size()>0) {
			LatLng[] locArray = new LatLng[locVec.size()];
			// Arrays.asList returns a fixed-size list backed by the array.
			locList = Arrays.asList(locVec.toArray(locArray));

		} else {
			locList=null;
		}

		return locList;
	}
	
	private void mapLoadAddPolyLines() {
		
		if (this.googleMap != null) {

			this.googleMap.clear();
			this.setMapType(googleMapType);

			polyLineVector.add(mapLoadGetLatLngPolyLineList());

			mapLoadDrawPolyLines();
		}
	}

	private void mapLoadDrawPolyLines() {
		PolylineOptions plo=null;
		
		try {
		
			// Menu 5 shows only the recorded tracks. Other menus show the loaded KML and the LRF
			// line.
			if (currentMenu == 5) {

				for (int i = 0; i < polyLineVector.size(); i++) {

					// Tracks are drawn 10 wide when surroundingTileCount is 3, otherwise 20.
					if (surroundingTileCount == 3) {
						googleMap.addPolyline(new PolylineOptions().addAll(polyLineVector.elementAt(i)).width(10).color(-R.attr.adSize).zIndex(1));
					} else {
						googleMap.addPolyline(new PolylineOptions().addAll(polyLineVector.elementAt(i)).width(20).color(-R.attr.adSize).zIndex(1));
					}
				}
			} else {

				if (bKML && kr!=null) {
					// Draw the placemarks and ground overlays of the loaded KML
					
					for (int i = 0; i < kr.placeMarks.size(); i++) {
						KMLReader.PlaceMark placeMark = kr.placeMarks.get(i);
						KMLReader.Style placemarkStyle = null;
						
						if (placeMark!=null) { 
							// A '#' style reference wins over an embedded style. If the reference
							// is not found in styles, placemarkStyle stays null and the defaults
							// are used.
							if (placeMark.styleURL!=null && placeMark.styleURL.startsWith("#") && kr.styles!=null) {
								placemarkStyle = kr.styles.get(placeMark.styleURL.substring(1));
							} else if (placeMark.embeddedStyle!=null) {
								placemarkStyle = placeMark.embeddedStyle;
							} 
							
							if (placeMark.lineString!=null) {
								ArrayList<LatLng> placeMarkLatLng = placeMark.getLineStringLatLngList();
								if (placeMarkLatLng!=null && placeMarkLatLng.size()>0) {
									// Defaults when the style gives no line values: width 2 and
									// half-transparent white (alpha 0x80).
									float width=(float) 2.0;
									int lineColour=0x80FFFFFF;
									
									if (placemarkStyle!=null && placemarkStyle.lineStyle!=null) {
										if (placemarkStyle.lineStyle.width!=null) { width = placemarkStyle.lineStyle.width.width; }
										if (placemarkStyle.lineStyle.colour!=null) { lineColour = placemarkStyle.lineStyle.colour.getARGB(); }
									}
									plo = new PolylineOptions().addAll(placeMarkLatLng).width(width).color(lineColour).zIndex((float) 1);
									googleMap.addPolyline(plo);
								}
							}

							if (placeMark.polygon!=null) {
								ArrayList<LatLng> placeMarkLatLng = placeMark.getPolygonOuterLatLngList();
								if (placeMarkLatLng!=null && placeMarkLatLng.size()>0) {
									float width=(float) 2.0;
									int lineColour=0x80FFFFFF;
									// The default fill is half-transparent grey.
									int polyColour=0x80808080;

									if (placemarkStyle!=null && placemarkStyle.lineStyle!=null) {
										if (placemarkStyle.lineStyle.width!=null) { width = placemarkStyle.lineStyle.width.width; }
										if (placemarkStyle.lineStyle.colour!=null) { lineColour = placemarkStyle.lineStyle.colour.getARGB(); }
									}

									if (placemarkStyle!=null && placemarkStyle.polyStyle!=null) {
										if (placemarkStyle.polyStyle.colour!=null) { polyColour = placemarkStyle.polyStyle.colour.getARGB(); }
									}

									if (placeMark.getPolygonHoleCount()==0) {
										googleMap.addPolygon(new PolygonOptions().addAll(placeMarkLatLng).fillColor(polyColour).strokeColor(lineColour).strokeWidth(width).zIndex((float) 1));
									} else {
										PolygonOptions po=new PolygonOptions();
										po.addAll(placeMarkLatLng);
										po.fillColor(polyColour);
										po.strokeColor(lineColour);
										po.strokeWidth(width);
										po.zIndex((float) 1);

										for (int j=0; j<placeMark.getPolygonHoleCount(); j++) {
											po.addHole(placeMark.getPolygonHoleLatLngList(j));
										}
										googleMap.addPolygon(po);
									}
								}
							}							

							if (placeMark.point!=null) {
								LatLng placeMarkLatLng = placeMark.getPointLatLng();
								if (placeMarkLatLng!=null) {
									MarkerOptions mo = new MarkerOptions();
									mo.position(placeMarkLatLng);

									if (placeMark.name!=null) { mo.title(placeMark.name); }
									if (placeMark.description!=null) { mo.snippet(placeMark.description); }

									// If making the icon bitmap runs out of memory, the marker is
									// still added with the default icon.
									try {
										if (placemarkStyle!=null && placemarkStyle.iconStyle!=null && placemarkStyle.iconStyle.icon!=null && placemarkStyle.iconStyle.icon.bitmap!=null) { mo.icon(BitmapDescriptorFactory.fromBitmap(placemarkStyle.iconStyle.icon.bitmap)); }
									} catch (OutOfMemoryError oome) {
										if (System.getProperty("DEBUG","0").equals("1")) { Log.w("MainActivity", "mapLoadDrawPolyLines() OutOfMemoryError loading " + placemarkStyle.iconStyle.icon.href + " " + placemarkStyle.iconStyle.icon.hash ); }
									}
									googleMap.addMarker(mo);
								}
							}

							// A MultiGeometry's lines, polygons and points are drawn like the
							// single ones, using the placemark's style. Other element types are
							// only logged.
							if (placeMark.multiGeometry!=null) {

								for(int j=0;j < placeMark.multiGeometry.elements.size(); j++) {
									Object object=placeMark.multiGeometry.elements.get(j);
									
									if (object instanceof KMLReader.LineString) {
										KMLReader.LineString lineString=(KMLReader.LineString) object;
										ArrayList<LatLng> placeMarkLatLng = placeMark.getLineStringLatLngList(lineString);
										if (placeMarkLatLng!=null && placeMarkLatLng.size()>0) {
											float width=(float) 2.0;
											int lineColour=0x80FFFFFF;

											if (placemarkStyle!=null && placemarkStyle.lineStyle!=null) {
												if (placemarkStyle.lineStyle.width!=null) { width = placemarkStyle.lineStyle.width.width; }
												if (placemarkStyle.lineStyle.colour!=null) { lineColour = placemarkStyle.lineStyle.colour.getARGB(); }
											}

											plo = new PolylineOptions().addAll(placeMarkLatLng).width(width).color(lineColour).zIndex((float) 1);
											googleMap.addPolyline(plo);
										}
									} else if (object instanceof KMLReader.Polygon) {
										KMLReader.Polygon polygon=(KMLReader.Polygon) object;
										ArrayList<LatLng> placeMarkLatLng = placeMark.getPolygonOuterLatLngList(polygon);
										if (placeMarkLatLng!=null && placeMarkLatLng.size()>0) {
											float width=(float) 2.0;
											int lineColour=0x80FFFFFF;
											int polyColour=0x80808080;

											if (placemarkStyle!=null && placemarkStyle.lineStyle!=null) {
												if (placemarkStyle.lineStyle.width!=null) { width = placemarkStyle.lineStyle.width.width; }
												if (placemarkStyle.lineStyle.colour!=null) { lineColour = placemarkStyle.lineStyle.colour.getARGB(); }
											}

											if (placemarkStyle!=null && placemarkStyle.polyStyle!=null) {
												if (placemarkStyle.polyStyle.colour!=null) { polyColour = placemarkStyle.polyStyle.colour.getARGB(); }
											}

											if (placeMark.getPolygonHoleCount(polygon)==0) {
												googleMap.addPolygon(new PolygonOptions().addAll(placeMarkLatLng).fillColor(polyColour).strokeColor(lineColour).strokeWidth(width).zIndex((float) 1));
											} else {
												PolygonOptions po=new PolygonOptions();
												
												po.addAll(placeMarkLatLng);
												po.fillColor(polyColour);
												po.strokeColor(lineColour);
												po.strokeWidth(width);
												po.zIndex((float) 1);
												
												for (int k=0; k<placeMark.getPolygonHoleCount(polygon); k++) {
													po.addHole(placeMark.getPolygonHoleLatLngList(polygon,k));
												}
												googleMap.addPolygon(po);
											}
										}

									} else if (object instanceof KMLReader.Point) {
										KMLReader.Point point=(KMLReader.Point) object;
										LatLng placeMarkLatLng = placeMark.getPointLatLng(point);
										
										if (placeMarkLatLng!=null) {
											MarkerOptions mo = new MarkerOptions();
											mo.position(placeMarkLatLng);

											if (placeMark.name!=null) { mo.title(placeMark.name); }
											if (placeMark.description!=null) { mo.snippet(placeMark.description); }

											try {
												if (placemarkStyle!=null && placemarkStyle.iconStyle!=null && placemarkStyle.iconStyle.icon!=null && placemarkStyle.iconStyle.icon.bitmap!=null) { mo.icon(BitmapDescriptorFactory.fromBitmap(placemarkStyle.iconStyle.icon.bitmap)); }
											} catch (OutOfMemoryError oome) {
												if (System.getProperty("DEBUG","0").equals("1")) { Log.w("MainActivity", "mapLoadDrawPolyLines() OutOfMemoryError loading " + placemarkStyle.iconStyle.icon.href + " " + placemarkStyle.iconStyle.icon.hash ); }
											}
											googleMap.addMarker(mo);
										}
									} else {
										if (System.getProperty("DEBUG","0").equals("1")) { Log.w("MainActivity", "MultiGeometry Unknown Object Class = " + object.getClass().getName()); }
									}
								}
							}
						}
					}

					for (int i = 0; i < kr.groundOverlays.size(); i++) {
						KMLReader.GroundOverlay groundOverlay = kr.groundOverlays.get(i);
						if (groundOverlay!=null && groundOverlay.icon.bitmap!=null) {
							try {
								// If building the overlay image runs out of memory, only this
								// overlay is skipped.
								googleMap.addGroundOverlay(new GroundOverlayOptions().image(BitmapDescriptorFactory.fromBitmap(groundOverlay.icon.bitmap)).positionFromBounds(groundOverlay.latLngBounds).bearing(groundOverlay.bearing).zIndex((float) 1));
							} catch (OutOfMemoryError oome) {
								if (System.getProperty("DEBUG","0").equals("1")) { Log.w("MainActivity", "mapLoadDrawPolyLines() OutOfMemoryError loading " + groundOverlay.icon.href + " " + groundOverlay.icon.hash ); }
							}
						}
					}

					delayedMapPosition(kr.finalLatLng, 17);
				}
				
				if (lrfLineVector!= null && lrfLineVector.size()>0) {
					// Draw the LRF line and a circle at its second point

					googleMap.addPolyline(new PolylineOptions().addAll(lrfLineVector.elementAt(0)).width(10).color(0xCC00FFFF).zIndex(1));
					// The first LRF line must hold at least two points. The circle, 1.5 m in
					// radius, marks its second point.
					googleMap.addCircle(new CircleOptions().center(lrfLineVector.elementAt(0).get(1)).radius(1.5).fillColor(0x4000FFFF).strokeColor(0xCC00FFFF).zIndex(1));

				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError e) {
			if (System.getProperty("DEBUG","0").equals("1")) Log.w("MainActivity","mapLoadDrawPolyLines() OutOfMemoryError ...");
		}
	}
	
	/**
	 * One saved touch sample. x and y are screen pixels. Type 1 starts a track and type 3 ends it.
	 */
	class SavedEvent {
		int type = 0;
		long eventTime = 0;
		float x = 0.0f;
		float y = 0.0f;
		float pressure = 0.0f;

		public SavedEvent(int _type, long _eventTime, float _x, float _y, float _pressure) {
			this.type = _type;
			this.eventTime = _eventTime;
			this.x = _x;
			this.y = _y;
			this.pressure = _pressure;
		}
	}
}
