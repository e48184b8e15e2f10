/*
 * A plain mutable holder for screen size, orientation, rotation, density and inch measurements,
 * with no logic; every field starts at zero or false.
 */
package com.IxdaZo.VMS;

public class DisplayDetails {
	
 public int screenWidth = 0;
 public int screenHeight = 0;
 public int screenOrientation = 0;
 public int screenRotation = 0;
 public int degrees = 0;
 public boolean bPortraitOrientation = false;
 public boolean bLargeScreen = false;
 public boolean bVerySmallScreen = false;
 public float scaledDensity = 0;
 float xdpi = 0;
 float ydpi = 0;
 int widthPixels = 0;
 int heightPixels = 0;
 float widthInches = 0;
 float heightInches = 0;
 int statusBarHeight = 0;

}
