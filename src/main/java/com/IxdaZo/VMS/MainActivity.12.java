package com.IxdaZo.VMS;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.google.android.gms.maps.model.LatLng;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class MainActivity  extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {
	Context context;
	LinearLayout l2;
	LinearLayout l3;
	LinearLayout l4;
	LinearLayout l5;
	LinearLayout l6;
	LinearLayout l7;
	LinearLayout ll;
	ButtonColorImageTextView[] buttonCITV = null;
	ColorImageTextViewHolder[] citvHolder = null;
	int screenWidth = 0;
	int screenHeight = 0; 
	LatLng point = null;
	Vector<List<LatLng>> polyLineVector = new Vector<List<LatLng>>(32);
	float lastZoom = 3.0F;
	LatLng loadMapLatLng = new LatLng(0, 0);
	double loadMapLatBounds = 3;
	double loadMapLongBounds = 3;
	volatile DisplayDetails dd = null;
	volatile boolean bScreenHGTScreenW = false;
	/**
	 * 1 downloads a box around loadMapLatLng. 2 downloads the tiles along polyLineVector.
	 */
	int loadMapMode = 1;
	int surroundingTileCount = 3;

	/*
	 * Collects the tiles around each polyline segment for the zoom levels 3 to 17.
	 */
	private HashSet<OSMTile> mapLoadGetPolyLineMapTiles(Vector<List<LatLng>> vecPolyLines)
	{
		// Stays null when the vector is null or empty. An exception is printed and whatever was
		// collected so far is returned.
		HashSet<OSMTile> hashSet = null;
		try {
			if(vecPolyLines != null )
			{
				if( vecPolyLines.size() > 0 )
				{
					hashSet = new HashSet<OSMTile>(32);
					if(System.getProperty("DEBUG", "0").equals("1"))
						Log.e("MainActivity","mapLoadGetPolyLineMapTiles() vecPolyLines.size() = " + vecPolyLines.size());
					OSMTile t1 = null;
					OSMTile t2 = null;
					OSMTile[] aOT = null;
					for (List<LatLng> llList : vecPolyLines) 
					{
						// (0,0) marks "no previous point", so each list's first point only starts
						// a segment. A real point at exactly 0,0 is treated the same way.
						LatLng lastLatLng = new LatLng(0.0,0.0);
						if(System.getProperty("DEBUG", "0").equals("1"))
							Log.e("MainActivity","mapLoadGetPolyLineMapTiles() listLatLng.size() = " + llList.size());
						for ( LatLng currentLatLng : llList) 
						{
							if( lastLatLng.latitude != 0.0 || lastLatLng.longitude != 0.0 )
							{
								if(System.getProperty("DEBUG", "0").equals("1"))
									Log.e("MainActivity","mapLoadGetPolyLineMapTiles() currentTile = " + getTileNumber(currentLatLng.latitude, currentLatLng.longitude, 17).toString() + " currentLL = " + currentLatLng.toString() );
								if(System.getProperty("DEBUG", "0").equals("1"))
									Log.e("MainActivity","mapLoadGetPolyLineMapTiles() lastTile = " + getTileNumber(lastLatLng.latitude, lastLatLng.longitude, 17).toString() + " lastLL = " + lastLatLng.toString() );
								/*
								 * Check how many tiles are between two points
								 */
								for(int z=3;z<18;z++)
								{
									t1 = getTileNumber(currentLatLng.latitude, currentLatLng.longitude, z);
									t2 = getTileNumber(lastLatLng.latitude, lastLatLng.longitude, z);
									// Euclidean distance in whole tiles, truncated to int. It also
									// sets how many interpolation steps are taken.
									int distance = (int) calcDistance(t1.x, t1.y, t2.x, t2.y);
									if(System.getProperty("DEBUG", "0").equals("1"))
										Log.e("MainActivity","mapLoadGetPolyLineMapTiles() distance = " + distance + " currentTile = " + t1.toString() + " lastTile = " + t2.toString() );
									int lastTileSum = -1;
									// distance is 0 only when both points fall in the same tile at
									// this zoom. Then just the blocks around the two tiles are
									// added.
									if(distance > 0)
									{
										// Steps run from 1 to distance, so the last step lands
										// exactly on t2, the tile of the previous point.
										for (int d=1;d<=distance;d++)
										{
											Point p = getPointAlongLine(new Point(t1.x,t1.y), new Point(t2.x,t2.y), d, distance);
											// Only x+y is compared with the previous step. This
											// skips a step that truncation left on the same tile
											// as the one before.
											if( (p.x+p.y) != lastTileSum )
											{
												OSMTile tileFromPoint = new OSMTile(p.x,p.y,z);
												// Zoom 16 and 17 use a wider block of
												// surroundingTileCount+2 per side. Lower zooms use
												// surroundingTileCount.
												if(z<16)
													aOT = getSurroundingOSMTiles(tileFromPoint, surroundingTileCount);
												else
													aOT = getSurroundingOSMTiles(tileFromPoint, surroundingTileCount+2);
												for(int i=0;i<aOT.length;i++)
												{
													// Each tile is kept once only if OSMTile compares by
													// value.
													if(!hashSet.contains(aOT[i]))
														hashSet.add(aOT[i]);
												}
											}
											lastTileSum = p.x+p.y;
										}
									}
									else
									{
										if(z<16)
											aOT = getSurroundingOSMTiles(t2, surroundingTileCount);
										else
											aOT = getSurroundingOSMTiles(t2, surroundingTileCount+2);
										for(int i=0;i<aOT.length;i++)
										{
											if(!hashSet.contains(aOT[i]))
												hashSet.add(aOT[i]);
										}
										if(z<16)
											aOT = getSurroundingOSMTiles(t1, surroundingTileCount);
										else
											aOT = getSurroundingOSMTiles(t1, surroundingTileCount+2);
										for(int i=0;i<aOT.length;i++)
										{
											if(!hashSet.contains(aOT[i]))
												hashSet.add(aOT[i]);
										}
									}
								}
							}
							lastLatLng = currentLatLng;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashSet;
	}

	private Point getPointAlongLine(Point point1, Point point2, int part, int total) 
	{
	  // Integer division truncates toward zero. For example, from (0,0) to (4,2) with part 1 of 4
	  // this gives (1,0), and part == total returns point2.
	  int newX = (point1.x + ((point2.x - point1.x) * part / total));
	  int newY = (point1.y + ((point2.y - point1.y) * part / total));
	  return new Point(newX, newY);
	}
	
	private double calcDistance(int x1, int y1, int x2, int y2)
	{
		int x, y;
		if(x1 > x2)
			x = x1 - x2;
		else
			x = x2 - x1;
		if(y1 > y2)
			y = y1 - y2;
		else
			y = y2 - y1;
		return Math.sqrt( x*x +y*y);
	}

	private OSMTile[] getSurroundingOSMTiles(OSMTile t1, int total)
	{
		// The loops fill (2*(total/2)+1) squared slots, which equals total*total only for an odd
		// total. The values used here are 3 (a 3x3 block) and 5 (a 5x5 block).
		OSMTile[] tiles = new OSMTile[ total * total ];
		int count = 0;
		int numTiles = total / 2;
		for(int x=t1.x - numTiles;x<=t1.x + numTiles;x++)
		{
			for(int y=t1.y - numTiles;y<=t1.y + numTiles;y++)
			{
				tiles[count++] = new OSMTile(x, y, t1.zoom);
			}
		}
		return tiles;
	}

	/**
	 * Returns the value moved by an increment that depends on the last zoom.
	 * @param currentIncrement
	 * @param incrementPos - true for increment and false for decrement 
	 * @return lat or long
	 */
	private double getMapIncrement(double currentIncrement, boolean incrementPos)
	{
		double incrementBy;

		// For example, lastZoom 3 gives 0.5/3, about 0.1667. The zero fallback of 1/6 is the same
		// value.
		if(lastZoom != 0)
			incrementBy = 0.5f/(double)lastZoom;
		else
			incrementBy = 1D/6D;
		if (incrementPos)
			return currentIncrement + incrementBy;
		else
		{
			// A decrement never yields a negative value, and negative input is first lifted to
			// 0.000001.
			if(currentIncrement < 0.0D)
				currentIncrement = 0.000001D;
			// If the full step would go below zero, steps of one tenth down to one
			// hundred-thousandth are tried. For example, 0.05 - 0.1667 < 0 but 0.05 - 0.01667 =
			// 0.0333, which is returned. If even the smallest step is too large, the value comes
			// back unchanged.
			if (currentIncrement - incrementBy < 0D)
			{
				if (currentIncrement - (incrementBy / 10D) < 0D) {
					if (currentIncrement - (incrementBy / 100D) < 0D) {
						if (currentIncrement - (incrementBy / 1000D) < 0D) {
							if (currentIncrement - (incrementBy / 10000D) < 0D) {
								if (currentIncrement - (incrementBy / 100000D) < 0D) {
									return currentIncrement;
								} else
									return currentIncrement - (incrementBy / 100000D);
							} else
								return currentIncrement - (incrementBy / 10000D);
						} else
							return currentIncrement - (incrementBy / 1000D);
					} else
						return currentIncrement - (incrementBy / 100D);
				} else
					return currentIncrement - (incrementBy / 10D);
			} else
				return currentIncrement - incrementBy;
		}
	}

	private List<LatLng> createRectangle(LatLng center, double halfWidth, double halfHeight) 
	{
	    // Closed ring of five points, with the first corner repeated at the end. The order is SW,
	    // SE, NE, NW when north is up. halfHeight offsets latitude and halfWidth offsets
	    // longitude.
	    return Arrays.asList(new LatLng[] {new LatLng(center.latitude - halfHeight, center.longitude - halfWidth),
	    		new LatLng(center.latitude - halfHeight, center.longitude + halfWidth),
	    		new LatLng(center.latitude + halfHeight, center.longitude + halfWidth),
	    		new LatLng(center.latitude + halfHeight, center.longitude - halfWidth),
	    		new LatLng(center.latitude - halfHeight, center.longitude - halfWidth)
	    });
	}
	
	private List<LatLng> createCWRectangle(LatLng center, double halfWidth, double halfHeight) 
	{
		List<LatLng> list = createRectangle(center, halfWidth, halfHeight);
		// Reversing the ring gives the opposite winding. Arrays.asList supports set, so reversing
		// in place works.
		Collections.reverse(list);
		return list;
	}

	private int getOSMDownloadTotalTileCount()
	{
		int totalTileCount = 0;
		if( loadMapMode == 1 )
		{
			List<LatLng> llList = getBounds(loadMapLatLng, loadMapLatBounds, loadMapLongBounds);
			for(int z=3;z<18;z++)
			{
				// Per zoom, the bounding box of the four corner tiles is counted, so every tile
				// inside the box counts.
				List<OSMTile> tList = getOSMTileList(llList, z);
				int minX = Integer.MAX_VALUE;
				int maxX = Integer.MIN_VALUE;
				int minY = Integer.MAX_VALUE;
				int maxY = Integer.MIN_VALUE;
                for(OSMTile t : tList)
                {
                	if(t.x < minX)
                		minX = t.x;
                	if(t.x > maxX)
                		maxX = t.x;
                	if(t.y < minY)
                		minY = t.y;
                	if(t.y > maxY)
                		maxY = t.y;
                }
        		// The increments make the span inclusive. For example, x from 4 to 5 and y from 3
        		// to 3 count as 2*1 = 2 tiles.
        		maxX++;
        		maxY++;
				if(System.getProperty("DEBUG", "0").equals("1"))
					Log.e("MainActivity","OSM TOTAL TILES  x = " + (maxX-minX) + " y = " + (maxY-minY) + " total = " +  (  (maxX-minX) * (maxY-minY) ) );
				totalTileCount += ( (maxX-minX) * (maxY-minY) );
			}
		}
		else if( loadMapMode == 2 )
		{
			HashSet<OSMTile> hashSet = mapLoadGetPolyLineMapTiles(polyLineVector);
			if(hashSet != null)
			{
				// Mode 2 counts the distinct tiles along the polylines. Any other mode returns 0.
				totalTileCount = hashSet.size();
			}
		}
		if(System.getProperty("DEBUG", "0").equals("1"))
			Log.e("MainActivity","getOSMDownloadTileCount() totalTileCount = " + totalTileCount);
		return totalTileCount;
	}
	
	private void startOSMDownloadService() 
	{
		if( loadMapMode == 1 )
		{
			String latLngBounds = getLatLngBoundsAsString(loadMapLatLng, loadMapLatBounds, loadMapLongBounds);
			try {
			    Intent msgIntent = new Intent(context, OSMTileDownloadService.class);
			    // Mode 1 sends one "lat,lon" line per corner, encoded with the platform default
			    // charset. Mode 2 sends one "x,y,zoom" line per tile under a different extra key.
			    // Any other mode starts nothing.
			    msgIntent.putExtra("com.IxdaZo.VMS.OSMCommand", latLngBounds.getBytes());
			    context.startService(msgIntent);
			} 
			catch(Exception e) {
				// Failures are only logged, and only when the DEBUG property is "1".
				if(System.getProperty("DEBUG", "0").equals("1"))
					Log.e("MainActivity","Exception startOSMDownloadService(): " + e.toString());
			}
		}
		else if( loadMapMode == 2 )
		{
			String mapTilesAsString = mapLoadGetPolyLineMapTilesAsString();
			try {
			    Intent msgIntent = new Intent(context, OSMTileDownloadService.class);
			    msgIntent.putExtra("com.IxdaZo.VMS.OSMCommandMapTiles", mapTilesAsString.getBytes());
			    context.startService(msgIntent);
			} 
			catch(Exception e) {
				if(System.getProperty("DEBUG", "0").equals("1"))
					Log.e("MainActivity","Exception startOSMDownloadService(): " + e.toString());
			}
		}
	}
	
	private String getLatLngBoundsAsString(LatLng latLng, double latBounds, double longBounds) 
	{
		List<LatLng> llList = getBounds(loadMapLatLng, loadMapLatBounds, loadMapLongBounds);
		StringBuffer sb = new StringBuffer();
		for(LatLng ll : llList)
		{
			sb.append(ll.latitude + "," + ll.longitude + "\n");
		}
		return sb.toString();
	}

	private String mapLoadGetPolyLineMapTilesAsString() 
	{
		StringBuffer sb = new StringBuffer();
		HashSet<OSMTile> hashSet = mapLoadGetPolyLineMapTiles(polyLineVector);
		if(hashSet != null)
		{
			for (OSMTile osmTile : hashSet) 
			{
				sb.append(osmTile.x + "," + osmTile.y + "," + osmTile.zoom + "\n");
			}
		}
		return sb.toString();
	}

	private List<OSMTile> getOSMTileList(List<LatLng> llList, int zoom) 
	{
		// One tile per input point, in the same order.
		OSMTile[] ot = new OSMTile[llList.size()];
		int count = 0;
        for(LatLng ll : llList)
        {
        	ot[count++] = getTileNumber(ll.latitude, ll.longitude, zoom);
        }
		return Arrays.asList(ot);
	}
	
	public OSMTile getTileNumber(final double lat, final double lon, final int zoom) 
	{
		// Standard slippy-map tile formula, where 1<<zoom is the tile count per axis. For example
		// lat 0, lon 0 at zoom 3 gives x = floor(0.5*8) = 4 and y = floor((1-0)/2*8) = 4.
		int xtile = (int)Math.floor( (lon + 180) / 360 * (1<<zoom) );
		int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<zoom) );
		return(new OSMTile(xtile, ytile, zoom));
	}

	private List<LatLng> getBounds(LatLng center, double halfWidth, double halfHeight) 
	{
	    // Same four corners as createRectangle but without the closing point.
	    return Arrays.asList(new LatLng[] {new LatLng(center.latitude - halfHeight, center.longitude - halfWidth),
	    		new LatLng(center.latitude - halfHeight, center.longitude + halfWidth),
	    		new LatLng(center.latitude + halfHeight, center.longitude + halfWidth),
	    		new LatLng(center.latitude + halfHeight, center.longitude - halfWidth)
	    });
	}
	
	private LinearLayout triggersMenuButtons(int orientation, boolean bPortraitOrientation)
	{
		if( bScreenHGTScreenW )
		{
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER_HORIZONTAL);
			// dd must be set before this branch runs. For example, screenHeight 800 with a 25 px
			// status bar gives 750/7 = 107 px per row.
			int height = (screenHeight- (dd.statusBarHeight*2) ) / 7;
       		// A release string starting with "2" uses a fixed top padding of screenHeight/16 - 40
       		// instead of one row height.
       		if(Build.VERSION.RELEASE.startsWith("2"))
       		{
       			ll.setPadding(0, ((screenHeight/16)*1)-40, 0, 0);
       		}
       		else
       		{
       			ll.setPadding(0, height, 0, 0);
       		}
			height = (screenHeight- (dd.statusBarHeight*2) ) / 7;
	        l2 = new LinearLayout(context);
	        l2.setOrientation(LinearLayout.HORIZONTAL);
	        l2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        l2.setGravity(Gravity.CENTER_HORIZONTAL);
	        // Tall layout has six rows of two half-width buttons. The other branch has three rows
	        // of four quarter-width buttons. Both use buttonCITV indices 0 to 11.
	        int width = screenWidth/2;

            setupCITVButton(0, width, height);
            setupCITVButton(1, width, height);
            l2.addView(buttonCITV[0]);
            l2.addView(buttonCITV[1]);

	        l3 = new LinearLayout(context);
	        l3.setOrientation(LinearLayout.HORIZONTAL);
	        l3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        l3.setGravity(Gravity.CENTER_HORIZONTAL);
            setupCITVButton(2, width, height);
            setupCITVButton(3, width, height);
            l3.addView(buttonCITV[2]);
            l3.addView(buttonCITV[3]);

	        l4 = new LinearLayout(context);
	        l4.setOrientation(LinearLayout.HORIZONTAL);
	        l4.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        l4.setGravity(Gravity.CENTER_HORIZONTAL);
            setupCITVButton(4, width, height);
            setupCITVButton(5, width, height);
            l4.addView(buttonCITV[4]);
            l4.addView(buttonCITV[5]);

	        l5 = new LinearLayout(context);
	        l5.setOrientation(LinearLayout.HORIZONTAL);
	        l5.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        l5.setGravity(Gravity.CENTER_HORIZONTAL);
            setupCITVButton(6, width, height);
            setupCITVButton(7, width, height);
            l5.addView(buttonCITV[6]);
            l5.addView(buttonCITV[7]);
            
	        l6 = new LinearLayout(context);
	        l6.setOrientation(LinearLayout.HORIZONTAL);
	        l6.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        l6.setGravity(Gravity.CENTER_HORIZONTAL);
            setupCITVButton(8, width, height);
            setupCITVButton(9, width, height);
            l6.addView(buttonCITV[8]);
            l6.addView(buttonCITV[9]);

	        l7 = new LinearLayout(context);
	        l7.setOrientation(LinearLayout.HORIZONTAL);
	        l7.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        l7.setGravity(Gravity.CENTER_HORIZONTAL);
            setupCITVButton(10, width, height);
            setupCITVButton(11, width, height);
            l7.addView(buttonCITV[10]);
            l7.addView(buttonCITV[11]);
            
            ll.addView(l2);
            ll.addView(l3);
            ll.addView(l4);
            ll.addView(l5);
            ll.addView(l6);
            ll.addView(l7);
  		}
  		else
		{
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			ll.setGravity(Gravity.BOTTOM);
			ll.setPadding(0, (screenHeight/4)-48, 0, 0); // left, top, right, bottom
	        l2 = new LinearLayout(context);
	        l2.setOrientation(LinearLayout.HORIZONTAL);
	        l2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        l2.setGravity(Gravity.CENTER_HORIZONTAL);
	        int width = screenWidth/4;
	        // The division runs first. For example, 800/32 = 25, times 7 gives 175.
	        int height = (screenHeight/32)*7;

            setupCITVButton(0, width, height);
            setupCITVButton(1, width, height);
            setupCITVButton(2, width, height);
            setupCITVButton(3, width, height);
            l2.addView(buttonCITV[0]);
            l2.addView(buttonCITV[1]);
            l2.addView(buttonCITV[2]);
            l2.addView(buttonCITV[3]);

	        l3 = new LinearLayout(context);
	        l3.setOrientation(LinearLayout.HORIZONTAL);
	        l3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        l3.setGravity(Gravity.CENTER_HORIZONTAL);
            setupCITVButton(4, width, height);
            setupCITVButton(5, width, height);
            setupCITVButton(6, width, height);
            setupCITVButton(7, width, height);
            l3.addView(buttonCITV[4]);
            l3.addView(buttonCITV[5]);
            l3.addView(buttonCITV[6]);
            l3.addView(buttonCITV[7]);
            
	        l4 = new LinearLayout(context);
	        l4.setOrientation(LinearLayout.HORIZONTAL);
	        l4.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        l4.setGravity(Gravity.CENTER_HORIZONTAL);
            setupCITVButton(8, width, height);
            setupCITVButton(9, width, height);
            setupCITVButton(10, width, height);
            setupCITVButton(11, width, height);
            l4.addView(buttonCITV[8]);
            l4.addView(buttonCITV[9]);
            l4.addView(buttonCITV[10]);
            l4.addView(buttonCITV[11]);
            
            ll.addView(l2);
            ll.addView(l3);
            ll.addView(l4);
  		}
        // Runs after the buttons exist so their toggle state matches the active message.
        setActiveColorTriggerButton();
		return ll;
	}

	private void setActiveColorTriggerButton() 
	{
		String activeMessage = getActiveRepeatingVMS333Message();
		if(System.getProperty("DEBUG", "0").equals("1"))
			Log.w(getClass().getName(), "setActiveColorTrigger() activeMessage = " + activeMessage );
		boolean bActiveSetOk = false;
		if( activeMessage != null && buttonCITV != null && citvHolder != null)
		{
			for(int i=0;i<12;i++)
			{
				if(buttonCITV[i] != null)
				{
					// Every button is cleared first. Then each toggle button whose text4VMS occurs
					// in the active message is toggled, so more than one can end up on.
					buttonCITV[i].unToggle();
					if(System.getProperty("DEBUG", "0").equals("1"))
						Log.w(getClass().getName(), "setActiveColorTrigger() activeMessage = " + activeMessage + " " + citvHolder[i].getText4VMS() );
					if( buttonCITV[i].isToggleButton() )
					{
						if( (citvHolder[i] != null) )
						{
							if(citvHolder[i].getText4VMS() != null )
							{
								if(activeMessage.indexOf(citvHolder[i].getText4VMS()) != -1)
								{
									buttonCITV[i].toggle();
									bActiveSetOk = true;
								}
							}
						}
					}
				}
			}
			// No button matched the active message, so the repeating message is turned off.
			if( !bActiveSetOk ) // Deactivate repeating VMS
			{
				deactivateRepeatingVMS333Message(activeMessage);
			}
		}
		// With no active message every button is left untoggled.
		if( activeMessage == null )
			if( buttonCITV != null &&citvHolder != null)
				for(int i=0;i<12;i++)
					if(buttonCITV[i] != null)
						buttonCITV[i].unToggle();
	}
}
