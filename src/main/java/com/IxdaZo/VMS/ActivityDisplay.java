/*
 * Collects screen size, density, rotation, orientation and status bar height for an activity into
 * one DisplayDetails object. It reads the default display through the window manager, derives size
 * flags, physical inches and a rotation in degrees, then works out portrait from size and rotation
 * together. When the DEBUG system property is "1" the results are logged.
 */
package com.IxdaZo.VMS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class ActivityDisplay {
	
	static final String TAG = "ActivityDisplay";
	
	
	@SuppressLint("NewApi")
	public static DisplayDetails getDisplayDetails(Activity activity) {
		
		DisplayDetails dd = new DisplayDetails();
				
		WindowManager w = activity.getWindowManager();

		Display d = w.getDefaultDisplay();
		
		// API 13 and later use getSize, and older releases fall back to getWidth and getHeight. On
		// an exception the sizes keep whatever values DisplayDetails starts with.
		try {
			if (Build.VERSION.SDK_INT > 12) {
				Point p = new Point();

				d.getSize(p);

				dd.screenWidth = p.x;
				dd.screenHeight = p.y;
			} else {
				dd.screenWidth = d.getWidth();
				dd.screenHeight = d.getHeight();
			} 
		} catch(Exception e) {
			e.printStackTrace();
			
		}

		// Either side above 1280 marks a large screen and either side below 720 a very small one,
		// so both flags can be set: 2000x700 sets both, while 1920x1080 sets only large.
		if (((dd.screenWidth > 1280) || (dd.screenHeight > 1280))) {
			dd.bLargeScreen = true;
		} else {
			dd.bLargeScreen = false;
		}
		
		if (((dd.screenWidth < 720) || (dd.screenHeight < 720))) {
			dd.bVerySmallScreen = true;
		} else {
			dd.bVerySmallScreen = false;
		}

		dd.screenOrientation = activity.getResources().getConfiguration().orientation;
		
		dd.screenRotation = d.getRotation();
		
		 DisplayMetrics metrics = new DisplayMetrics();
		 
		 d.getMetrics(metrics);
		 
		 dd.scaledDensity = metrics.scaledDensity;
		 
		 dd.xdpi = metrics.xdpi;
		 
		 dd.widthPixels = metrics.widthPixels;
		 
		 dd.ydpi = metrics.ydpi;
		 
		 dd.heightPixels = metrics.heightPixels;
		 
		 // Physical size is pixels divided by dots per inch, e.g. 1080 pixels at 420 dpi gives
		 // about 2.57 inches.
		 dd.widthInches = (float) (dd.widthPixels / dd.xdpi);
		 
		 dd.heightInches = (float) (dd.heightPixels / dd.ydpi);
		 
		 dd.degrees = 0;
		 
		 // Rotation values outside the four listed keep the default of 0 degrees.
		 switch (dd.screenRotation) {
		 	case Surface.ROTATION_0:
		 		dd.degrees = 0;
		 		break;
		 	case Surface.ROTATION_90:
		 		dd.degrees = 90;
		 		break;
		 	case Surface.ROTATION_180:
		 		dd.degrees = 180;
		 		break;
		 	case Surface.ROTATION_270:
		 		dd.degrees = 270;
		 		break;
		 	default:
		 		
		 		break;
		 }
		 
		 // Taller-than-wide at 0 or 180 degrees, or wider-than-tall at 90 or 270, sets the flag:
		 // 1080x1920 at 0 and 1920x1080 at 90 both give true, and 1920x1080 at 0 gives false.
		 // Equal sides count as wider.
		 if (dd.screenHeight > dd.screenWidth) {
			 if ((dd.degrees == 0) || (dd.degrees == 180)) {
				 dd.bPortraitOrientation = true;
			 } else {
				 dd.bPortraitOrientation = false;
			 }
		 } else {
			 if ((dd.degrees == 0) || (dd.degrees == 180)) {
				 dd.bPortraitOrientation = false;
			 } else {
				 dd.bPortraitOrientation = true;
			 }
		 }
		 
		 dd.statusBarHeight = getStatusBarHeight(activity);
		 
		 if ((System.getProperty("DEBUG", "0")).equals("1")) {
			 Log.w(TAG,
			 "screenWidth="+dd.screenWidth+" "+
			 "screenHeight="+dd.screenHeight+" "+
			 "rotation ="+dd.degrees+" "+
			 "bPortraitOrientation ="+dd.bPortraitOrientation+" "+
			 "statusBarHeight = "+dd.statusBarHeight);
		 }
		 
		 if ((System.getProperty("DEBUG", "0")).equals("1")) {
			 Log.w(TAG,
			 "xdpi="+dd.xdpi+" "+
			 "ydpi="+dd.ydpi+" "+
			 "widthPixels="+dd.widthPixels+" "+
			 "heightPixels="+dd.heightPixels+" "+
			 "widthInches="+dd.widthInches+" "+
			 "heightInches="+dd.heightInches+" "+
			 "scaledDensity = "+dd.scaledDensity);
		 }
		 
		return dd;
		
	}
	
	/**
	 * Looks up the platform dimension named status_bar_height and returns its pixel size, or 0
	 * when getIdentifier finds no such resource.
	 */
	private static int getStatusBarHeight(Activity activity) {
	      int result = 0;
	      int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = activity.getResources().getDimensionPixelSize(resourceId);
	      }
	      return result;
	}
	
	

}
