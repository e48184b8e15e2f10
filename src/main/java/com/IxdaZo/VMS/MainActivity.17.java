package com.IxdaZo.VMS;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {

	MediaMapperVMSApplication MediaMapperVMSApp = null;
	
	MapView map;
	LatLng point = null;
	GoogleMap googleMap;
	final Handler mHandler = new Handler();
	volatile boolean bDrawPending = false;
	private ImageMapOverlay imageMapOverlay;
	Vector<List<LatLng>> polyLineVector = new Vector<List<LatLng>>( 32 );
	Vector<List<LatLng>> lrfLineVector = new Vector<List<LatLng>>( 2 );	
	volatile int currentMenu = 0;
	
	GPSData gd = null;
		
	volatile boolean bGPSData = false;
	double dLatitude = 0.0;
	double dLongitude = 0.0;

	SimpleDateFormat sdfDate = null;
	SimpleDateFormat sdfTime = null;
	String formattedDate = "";
	String formattedTime = "";
		
	AtomicInteger watchDogCounter = new AtomicInteger( 0 );	
	
	public volatile boolean bAppRunning = false;
	public volatile boolean bSDCardOk = false;
	volatile boolean bScreenWHLT720 = false;
	
	/**
	 * Starts with room for 32 events and grows 32 at a time. Vector is synchronized, so adding
	 * from the UI thread is serialized with other users.
	 */
	Vector<SavedEvent> vecSavedEvents = new Vector<MainActivity.SavedEvent>( 32, 32 );			    
		
	int loadMapMode = 1;
	boolean bMapLocked = false;
    
	class ImageMapOverlay extends View {

	    private Paint   mPaint;
	    private MaskFilter  mEmboss;
	    private MaskFilter  mBlur;	        
	    private Path mPath;
	    private float mX, mY;
	    int currentColor = Color.RED;
	    float penWidth = 8;
	    boolean bBlurOn = false;
	    boolean bEmbossOn = false;
	    boolean bLineCapRoundOn = true;
	    boolean bFastRedrawing = false;
	    int mapLoadPolyLineStartX = 0;
	    int mapLoadPolyLineStartY = 0;
	    int mapLoadPolyLineEndX = 0;
	    int mapLoadPolyLineEndY = 0;	    
		/**
		 * Computed once from the initial pen width, so it stays 4 px when penWidth changes later.
		 */
		private float TOUCH_TOLERANCE = penWidth / 2;	    
	    
		public ImageMapOverlay( Context context ) {
			super( context );
			mPath = new Path();
		}
		
		// Shrinks the text size until the text fits into the given width
		private float getTextSize(String text, int width, Paint p) {
			float textSize = 720;
			Rect r = new Rect();			
			do {
				p.setTextSize( textSize-- );		    
				p.getTextBounds(text, 0, text.length(), r);
			} while( ( r.right - r.left ) > width );
			return textSize;
		}
		
		
		/**
		 * Measures the glyph bounds, not the advance width, so surrounding spacing is not
		 * included.
		 */
		private int getTextWidth(String text, Paint p) {
			Rect r = new Rect();			
			p.getTextBounds(text, 0, text.length(), r);
			return (r.right - r.left);
		}
		
		
		public boolean performClick()
		{
 
			//call the super implementation
			return super.performClick();
 
		}
	    
	    @Override 
	    public boolean onTouchEvent(MotionEvent event) {
	    	
	    	float x = event.getX();
	    	float y = event.getY();
	        int w = getWidth();
	        int h = getHeight();
	        
	        long eventTime = System.currentTimeMillis();
	        
            if ( System.getProperty("DEBUG","0").equals("1") ) Log.w("MainActivity", "ImageMapOverlay onTouchEvent() Action = " + event.getAction() + " X = " + x + " Y = " + y );
            
            boolean bHandled = false;
            
	        
	        switch( event.getAction() ) {
	        
		        case MotionEvent.ACTION_DOWN:

		            if ( System.getProperty("DEBUG","0").equals("1") ) Log.w("MainActivity", "ImageMapOverlay onTouchEvent( MotionEvent.ACTION_DOWN ) X = " + x + " Y = " + y );		            

		            // Drawing needs menu 5, load mode 2 and a locked map together. Returning true
		            // on ACTION_DOWN is what makes the later MOVE and UP events of the gesture
		            // reach this view.
		            if( currentMenu == 5 && MainActivity.this.loadMapMode == 2 && MainActivity.this.bMapLocked == true ) {
		            	mapLoadPolyLineStartX = (int)x;
		            	mapLoadPolyLineStartY = (int)y;
			        	saveEvent( 1, eventTime, x, y, event.getPressure() );
			            touch_start(x, y);
			            invalidate();
			            return true;
		            }
		            else if( (int)y > h-128 && (int)x > w/4 && (int)x < w/4*3 ) {
		            	if( MainActivity.this.googleMap.getMapType() == GoogleMap.MAP_TYPE_NONE && currentMenu !=5 )
		            		MainActivity.this.showOSMCopyrightPage();
		            	return true;
		            }
		            break;

		        case MotionEvent.ACTION_MOVE:
		            if ( System.getProperty("DEBUG","0").equals("1") ) Log.w("MainActivity", "ImageMapOverlay onTouchEvent( MotionEvent.ACTION_MOVE ) X = " + x + " Y = " + y );
		            
		            if( currentMenu == 5 && MainActivity.this.loadMapMode == 2 && MainActivity.this.bMapLocked == true ) {
		            	mapLoadPolyLineEndX = (int)x;
		            	mapLoadPolyLineEndY = (int)y;		            	
			        	saveEvent( 2, eventTime, x, y, event.getPressure() );
			            touch_move(x, y);
			            invalidate();
			            return true;
		            }		            		            
		            break;

		        case MotionEvent.ACTION_UP:
		            if ( System.getProperty("DEBUG","0").equals("1") ) Log.w("MainActivity", "ImageMapOverlay onTouchEvent( MotionEvent.ACTION_UP ) X = " + x + " Y = " + y );
		            
		            if( currentMenu == 5 && MainActivity.this.loadMapMode == 2 && MainActivity.this.bMapLocked == true ) {
		            	mapLoadPolyLineEndX = (int)x;
		            	mapLoadPolyLineEndY = (int)y;		            	
			        	saveEvent( 3, eventTime, x, y, event.getPressure() );
			            touch_up();
			            invalidate();
			            
			        	// Only the DOWN point and the last MOVE/UP point are passed, so the path
			        	// drawn in between never reaches the polyline.
			        	MainActivity.this.mapLoadAddPolyline( mapLoadPolyLineStartX, mapLoadPolyLineStartY, mapLoadPolyLineEndX, mapLoadPolyLineEndY );
				            
			            return true;
		            }		            		            
		            break;
	        }
	        
			// The masked action also matches an UP that was not consumed above. Handled UPs return
			// earlier and never get here.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
			{
				/*
				 * Call this method to handle the response, and
				 * thereby enable accessibility services to perform
				 * this action for a member of the disabled group.
				 */
				performClick();
			}

	        // Stays false for everything not consumed above, so those gestures are not claimed by
	        // this overlay.
	        return bHandled;
	    }

	    public void touch_start(float x, float y) {
	        mPath.reset();
	        mPath.moveTo(x, y);
	        mX = x;
	        mY = y;
	    }
	    public void touch_move(float x, float y) {
	        float dx = Math.abs(x - mX);
	        float dy = Math.abs(y - mY);
	        // Small moves are skipped. Curving to the midpoint of the last and current points
	        // smooths the stroke.
	        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	            mX = x;
	            mY = y;
	        }
	    }
	    public void touch_up() {
	        mPath.lineTo(mX, mY);
	        mPath.reset();
	    }	    
	    
		private void saveEvent( int type, long eventTime, float x, float y, float pressure ) {
					
			// Event types used here: 1 down, 2 move, 3 up, 12 pen width.
			vecSavedEvents.add( new SavedEvent( type, eventTime, x, y, pressure ) );				    		
							
		}		    
		
		
	    private void updatePaint() {
	    	mPaint = new Paint();
	    	mPaint.setAntiAlias(true);
	    	mPaint.setDither(true);
	    	mPaint.setColor(currentColor);
	    	mPaint.setStyle(Paint.Style.STROKE);
	    	if( bLineCapRoundOn ) setLineJoinCapRoundOn( mPaint );
	    	else setLineJoinCapRoundOff( mPaint );
	    	mPaint.setStrokeWidth(penWidth);

	    	mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
	                                        0.4f, 6, penWidth/3 );

	    	mBlur = new BlurMaskFilter(penWidth/2, BlurMaskFilter.Blur.NORMAL);
	    	
	    	// event type 12: pen width change
	    	if( !bFastRedrawing ) saveEvent( 12, System.currentTimeMillis(), penWidth, 0.0f, 0.0f );
	    	
	    	// Emboss wins over blur when both flags are set. With penWidth 8 the emboss radius is
	    	// about 2.67 and the blur radius is 4.
	    	if( bEmbossOn ) mPaint.setMaskFilter(mEmboss);
	    	else if( bBlurOn ) mPaint.setMaskFilter(mBlur);
			else mPaint.setMaskFilter( null );	    	

	    }
	    
	        
	    private void setLineJoinCapRoundOn( Paint paint ) {
	    	paint.setStrokeJoin(Paint.Join.ROUND);
	    	paint.setStrokeCap(Paint.Cap.ROUND);  	
	    }

	    private void setLineJoinCapRoundOff( Paint paint ) {
	    	paint.setStrokeJoin(Paint.Join.MITER);
	    	paint.setStrokeCap(Paint.Cap.SQUARE);  	
	    }

					
	}		
	
	
	
	class AsyncMapUpdater extends Thread implements Runnable {
		
		volatile boolean bRunning = false;
		
		public void run() {
			
			bRunning = true;
			
			double lastLatitude = 0.0;
			double lastLongitude = 0.0;
			
			int updateCounter = 0;
			
			while( bRunning ) {
				
				
				// The counter rises once per pass, about every 200 ms, so unless it is reset it
				// passes 15 after roughly 3 s. Then GPS is marked absent and the date and time
				// strings are rebuilt from the device clock, with the short prefixes when
				// bScreenWHLT720 is set.
				if ( null == gd || MainActivity.this.watchDogCounter.incrementAndGet() > 15 ) {
									
						MainActivity.this.bGPSData = false;
						
						if( bScreenWHLT720 ) {
							MainActivity.this.formattedDate = "d" + sdfDate.format( new Date() );
							MainActivity.this.formattedTime = "u" + sdfTime.format( new Date() );
						} else {							
							MainActivity.this.formattedDate = "D*" + sdfDate.format( new Date() );
							MainActivity.this.formattedTime = "U*" + sdfTime.format( new Date() );
						}
				}					
					
					
				
				// Runs on the first pass (0 % 10 == 0) and then every tenth pass, roughly every 2
				// s.
				if( updateCounter++ % 10 == 0 ) updateConnectedDeviceCount();
				
				try {
					Thread.sleep(200);
				} catch( Exception e ) {				
				}				

				if( map != null ) {
					try {

						// The map view and overlay are only touched on the handler's thread. The
						// handler is created with the activity, so that is its thread.
						mHandler.post( new Runnable() {
							public void run() {
								
								try {							
									
									map.invalidate();
									bDrawPending = true;
									imageMapOverlay.invalidate();
									imageMapOverlay.requestFocus();

								} catch( Exception e ) {
									e.printStackTrace();
								}

							}
						});						
					} catch( Exception e ) {
						e.printStackTrace();
					}


					if( currentMenu != 5 ) {
					
						if( googleMap != null && point != null ) {
							
							// The camera is only animated when the stored coordinates changed
							// since the last pass. The posted task reads point when it runs, not
							// when it is posted.
							if( dLatitude != lastLatitude || dLongitude != lastLongitude ) {
								
								lastLatitude = dLatitude;
								lastLongitude = dLongitude;
							
								try {							
									mHandler.post( new Runnable() {
										public void run() {
											try {											
												googleMap.animateCamera( CameraUpdateFactory.newLatLng( point ) );
											} catch( Exception e ) {
												e.printStackTrace();
											}
										}
									});				
								} catch( Exception e ) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		
		
		public void cancel() {
			bRunning = false;
		}
	}
		
	
	private class OSMBatchUpdater extends Thread implements Runnable {
		
		Vector<OSMTile> tileList = null;		
		String urlFormat = null;		
		
		
		public OSMBatchUpdater( Vector<OSMTile> _tileList, String _urlFormat ) {			
			tileList = _tileList;
			urlFormat = _urlFormat;
		}
		
		
		public void run() {
			
			OSMTile tile;			
			int downloadCount = 0;
			
			for( int i=0; i<tileList.size(); i++ ) {
				
				tile = tileList.get( i );
				
				// Up to three attempts per tile. A false return and an exception both count as a
				// failed attempt.
				for( int retry=0; retry<3; retry++ ) {
					try {
						if( downloadOSMTile( tile.x, tile.y, tile.zoom ) ) {
							downloadCount++;
							break;
						}
					} catch( Exception e ) {
						e.printStackTrace();
					}
				}
			}
			
		    if ( System.getProperty("DEBUG","0").equals("1") ) Log.w("MainActivity", "OSMBatchUpdater downloadCount = " + downloadCount );			
		}
		
		
		private boolean downloadOSMTile( int x,  int y,  int zoom ) {		
			
			// urlFormat must take zoom, x and y in that order. Locale.US keeps the formatted
			// numbers in ASCII digits.
			String s = String.format( Locale.US, urlFormat, zoom, x, y );		
						
			File f = new File( MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathOSM
			+ File.separator + zoom + File.separator + x + File.separator + y );
			// Success is judged by the file existing after the request, so an old tile is deleted
			// first and cannot count as a new download.
			if( f.exists() ) f.delete();
			
			File folder = new File( MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathOSM
					+ File.separator + zoom + File.separator + x );
			if( !folder.exists() ) folder.mkdirs();
			
			try {
				httpGetTile( s, f.getAbsolutePath() );
			} catch( Exception e ) {
				e.printStackTrace();
			}
			
			return f.exists();
		}			
	}	
	
	
	
	
	
	class SavedEvent {
		int type = 0;
		public SavedEvent( int _type, long _eventTime, float _x, float _y, float _pressure ) {
			type = _type;
			eventTime = _eventTime;
			x = _x;
			y = _y;
			pressure = _pressure;
		}
		long eventTime;
		float x;
		float y;		
		float pressure;
	}
	
	
	
	

	
	class StorageCheck extends Thread implements Runnable {
		public StorageCheck() {
		}
		public void run() {
			if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
				StatFs sfs = new StatFs( Environment.getExternalStorageDirectory().getAbsolutePath() );	      
				if( sfs != null ) {
					if ( System.getProperty("DEBUG","0").equals("1") ) Log.w("MainActivity", " getAvailableBlocks() = " + sfs.getAvailableBlocks() );
					if ( System.getProperty("DEBUG","0").equals("1") ) Log.w("MainActivity", " getBlockCount() = " + sfs.getBlockCount() );
					if ( System.getProperty("DEBUG","0").equals("1") ) Log.w("MainActivity", " getFreeBlocks() = " + sfs.getFreeBlocks() );
					// Percentage of blocks still available, truncated: 29 free of 1000 gives 2.9
					// and then 2, so the warning fires and reports 98 % full. The float cast keeps
					// the division from rounding to zero.
					int available = (int)( ( (float)sfs.getAvailableBlocks() / sfs.getBlockCount() ) * 100.0f );
					if( available < 3 ) {
						postToastMessage( "!!! WARNING: SDCARD NEARLY FULL = " + (100-available) + " % !!!" );
						if ( System.getProperty("DEBUG","0").equals("1") ) Log.w("MainActivity", "!!! WARNING: SDCARD NEARLY FULL = " + (100-available) + " % !!!" );	
					}	      				
				}				
			}
		}
	}
	
	
	
	
	
	class SDCardCheck extends Thread implements Runnable {
		public SDCardCheck() {
		}
		public void run() {
			// Starting at 3 makes the first check pass without a toast and the second one show it.
			// After the reset to 0 it shows again every fifth one-second pass, until the card is
			// mounted or bAppRunning goes false.
			int count = 3;
			do {
				bSDCardOk = Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED );				
				if( !bSDCardOk ) {
					if( count++ > 3 ) {
						postToastMessage( "Insert SD card..." );
						count = 0;
					}
					try {
						Thread.sleep( 1000 );
					} catch( Exception e ) {
					}					
				}				
			} while( !bSDCardOk && bAppRunning );			
		}
	}	






	private class GeoData {
		public double latitude = 0.0;
		public double longitude = 0.0;
		public double speed = 0.0;
		public double bearing = 0.0;
		public long time_stamp_milliseconds = 0;
		public GeoData() {
		}
		public String toString() {
			return latitude + "," + longitude + "," + speed + "," + bearing + "," + time_stamp_milliseconds;
		}
		
		
		public void fromString( String from ) {		
			if ( from != null ) {
				String delimiter = ",";
				String[] split = from.split( delimiter );		
				// Needs exactly the five fields in toString order. Other counts, or a null input,
				// leave every field unchanged. split drops trailing empty fields, so "1,2,3,4,"
				// has four parts and is ignored.
				if( split != null && 5 == split.length ) {
					latitude = MediaMapperVMSUtil.getDoubleValue( split[0] );
					longitude = MediaMapperVMSUtil.getDoubleValue( split[1] );
					speed = MediaMapperVMSUtil.getDoubleValue( split[2] );
					bearing = MediaMapperVMSUtil.getDoubleValue( split[3] );
					time_stamp_milliseconds = MediaMapperVMSUtil.getLongValue( split[4] );			
				}
			}
		}
	}	
	
	
	private class GPSData {
		public LatLng gp = null;
		public double speed = 0.0f;
		public double bearing = 0.0f;
		public long time_stamp_milliseconds = 0;		
		public GPSData( LatLng _gp, double _speed, double _bearing, long _time_stamp_milliseconds ) {
			gp = _gp;
			speed = _speed;
			bearing = _bearing;
			time_stamp_milliseconds = _time_stamp_milliseconds;
		}

	}
	
	
	private class Retain {
		public int currentMenu = 0;			
		int showDialog = 0;
		GPSData[] gpsData = null;
		int gpsIndex = 0;
		GPSData[] photoData = null;
		int photoIndex = 0;
		int googleMapType = GoogleMap.MAP_TYPE_HYBRID;
		boolean bHideMainMenu = false;
		LatLng loadMapLatLng = null;
		double loadMapLatBounds = 0.0f;
		double loadMapLongBounds = 0.0f;
		float loadMapZoom = 3.0f;
		float lastZoom = 3.0f;
		int loadMapMode = 1;
		Vector<List<LatLng>> polyLineVector = null;
		Vector<List<LatLng>> lrfLineVector = null;
		int surroundingTileCount = 3;
		public Retain() {
		}
	}
	
	

		
}
