/*
 * Static helpers with no shared state beyond constants, covering file deletion and copying, date
 * stamps for file names, subsampled bitmap decoding and JPEG thumbnail writing, connectivity
 * checks, lenient number parsing, NMEA coordinate and timestamp conversion, magnetic declination
 * and slope trigonometry. The thumbnail path runs decodeSampledBitmapFromFile, which relies on
 * calculateInSampleSize. createVMSMobileScaledBitmap then stretches that result to the exact size
 * before it is compressed. The NMEA converters parse their fields with the one-argument number
 * helpers, which fall back to zero. Log output happens only when the DEBUG system property equals
 * "1".
 */
package com.IxdaZo.VMS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.GeomagneticField;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/*******************************************************************************
 * Utility class.
 ******************************************************************************/ 

public class MediaMapperVMSUtil {

    //
    // Utility Methods
    //

    static final double PIDiv180 = (double)Math.PI/180.0D;

    public static final String TAG = "MediaMapperVMSUtil";

    /**
     * Removes only regular files directly inside the folder, leaving subfolders and their contents
     * in place. A path that is missing or not a directory does nothing.
     */
    public static void deleteAllFilesInFolder(String folderName) {

	File folder = new File(folderName);

	if ((folder != null) && (folder.exists()) && (folder.isDirectory())) {

	    // listFiles returns null on an I/O error, hence the check below.
	    File [] fileList = folder.listFiles();

	    if (fileList != null) {

		for (int i = 0; i < fileList.length; i++) {
							
		    if ((fileList[i] != null) && fileList[i].isFile()) {

			deleteFile(fileList[i].getAbsolutePath());

		    }

		}

	    }

	}

    }

    /**
     * The boolean from delete is not checked, so the caller gets no signal either way. A missing
     * file is skipped without error.
     */
    public static void deleteFile(String fileName) {

	if (checkFileExists(fileName)) {

	    File deleteFile = new File(fileName);
	    
	    deleteFile.delete();
	    
            if (System.getProperty("DEBUG", "0").equals("1")) Log.w("deleteFile() fileName=", fileName); 

	}

    }

    /**
     * Returns false for a null name instead of throwing.
     */
    public static boolean checkFileExists(String fileName) {

	boolean bExistFlag = false;

	if (fileName != null) {

	    File file = new File(fileName);

            if (System.getProperty("DEBUG", "0").equals("1")) Log.w("TAG", "checkFileExists() "+fileName+" "+file.exists());

	    bExistFlag = file.exists();

	}

        return(bExistFlag);

    }

    /**
     * Reports true only after the whole source has been written and synced. A missing source
     * returns false without opening the destination. With append set to true, the bytes go after
     * any existing content instead of replacing it.
     */
    public static boolean copyFile(String sourceFile, String destinationFile, boolean append) {

	boolean bCopyOk = false;
	FileInputStream fis = null;
	FileOutputStream fos = null;

	try {

            if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG, "copyFile() "+sourceFile+" "+destinationFile);

            int length;
	    // Copies in 16 KiB chunks. read returns -1 at end of stream and may fill less than the
	    // buffer, so each pass writes only length bytes.
	    byte[] buffer = new byte[16 * 1024];                     

	    File file = new File(sourceFile);

	    if (file.exists()) {
		fis = new FileInputStream(sourceFile);
		fos = new FileOutputStream(destinationFile, append);
           
		while((length = fis.read(buffer, 0, buffer.length)) != -1){                 
		    fos.write(buffer, 0, length);                 
		}                   
           
		fis.close();                 

		fos.flush();
		// sync pushes the bytes to the storage device, not just to OS buffers, before success is
		// reported.
		fos.getFD().sync();

		fos.close();                 
		
		bCopyOk = true;

	    }

	} catch (Exception e) {
	    
            if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG, "copyFile() Exception "+e.toString());

	    e.printStackTrace();

	} finally {

	    // A second close after a normal close has no effect. These calls matter when an exception
	    // skipped the closes above, and their own errors are swallowed.
	    try { if (fis != null) fis.close(); } catch (Exception e) { }
	    try { if (fos != null) fos.close(); } catch (Exception e) { }

	}

	return(bCopyOk);

    }

    /**
     * Closes both streams, also on failure, so the caller must not reuse them afterwards.
     */
    public static boolean copyFile(InputStream sourceFile, OutputStream destinationFile) {

	boolean bCopyOk = false;

	try {
            
            if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG, "copyFile()");

            int length;
	    byte[] buffer = new byte[16 * 1024];                     

	    while((length = sourceFile.read(buffer, 0, buffer.length)) != -1){                 
		destinationFile.write(buffer, 0, length);                 
	    }                   
           
	    sourceFile.close();                 

	    // A generic OutputStream has no file descriptor, so unlike the path version there is no
	    // sync. flush only passes buffered bytes to the wrapped stream.
	    destinationFile.flush();

	    destinationFile.close();                 
		
	    bCopyOk = true;

	} catch (Exception e) {

            if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG, "copyFile() Exception "+e.toString());
	    
	    e.printStackTrace();

	} finally {

	    try { sourceFile.close(); } catch (Exception e) { }
	    try { destinationFile.close(); } catch (Exception e) { }

	}

	return(bCopyOk);

    }

    /**
     * Builds a stamp of the form YYYY-MM-DD_HH-MM-SS_mmm in the default time zone using the Date
     * getters. Each field is padded with leading zeros, so 9:05:03 and 7 ms give the tail
     * 09-05-03_007. A null date yields an empty string.
     */
    public static String getDateTimeString(Date dateTime) {

	StringBuffer sb = new StringBuffer();

	if (dateTime != null) {

	    sb.append((dateTime.getYear()+1900)+"-");

	    if ((dateTime.getMonth()+1) < 10) {

		sb.append("0"+(dateTime.getMonth()+1)+"-");

	    } else {

		sb.append((dateTime.getMonth()+1)+"-");

	    }

	    if (dateTime.getDate() < 10) {

		sb.append("0"+dateTime.getDate()+"_");

	    } else {

		sb.append(dateTime.getDate()+"_");

	    }

	    if (dateTime.getHours() < 10) {

		sb.append("0"+dateTime.getHours()+"-");

	    } else {

		sb.append(dateTime.getHours()+"-");

	    }

	    if (dateTime.getMinutes() < 10) {

		sb.append("0"+dateTime.getMinutes()+"-");

	    } else {

		sb.append(dateTime.getMinutes()+"-");

	    }

	    if (dateTime.getSeconds() < 10) {

		sb.append("0"+dateTime.getSeconds()+"_");

	    } else {

		sb.append(dateTime.getSeconds()+"_");

	    }

	    // Milliseconds are the epoch value modulo 1000, padded to three digits: 7 becomes 007 and
	    // 45 becomes 045.
	    if ((dateTime.getTime()%1000) < 10) {

		sb.append("00"+(dateTime.getTime()%1000));

	    } else if ((dateTime.getTime()%1000) < 100) {

		sb.append("0"+(dateTime.getTime()%1000));

	    } else {

		sb.append(dateTime.getTime()%1000);

	    }

	}

	return(sb.toString());

    }

    /**
     * Uses the same padding as getDateTimeString but stops after the day, giving YYYY-MM-DD, or an
     * empty string for null.
     */
    public static String getDateString(Date dateStamp) {

	StringBuffer sb = new StringBuffer();

	if (dateStamp != null) {

	    sb.append((dateStamp.getYear()+1900)+"-");

	    if ((dateStamp.getMonth()+1) < 10) {

		sb.append("0"+(dateStamp.getMonth()+1)+"-");

	    } else {

		sb.append((dateStamp.getMonth()+1)+"-");

	    }

	    if (dateStamp.getDate() < 10) {

		sb.append("0"+dateStamp.getDate());

	    } else {

		sb.append(dateStamp.getDate());

	    }

	}

	return(sb.toString());

    }

    /**
     * Scale bitmap (bilinear filtering) to new screen width and height
     * @param bitmapImage bitmap image
     * @param screenWidth screen width
     * @param screenHeight screen height
     * @return scaled bitmap
     */
    public static Bitmap createVMSMobileScaledBitmap(Bitmap bitmapImage, int screenWidth, int screenHeight) {

	// Scales each axis separately to hit the exact target, so the aspect ratio is not kept: a
	// 1000x500 bitmap asked for 500x500 gets factors 0.5 and 1.0. Null input returns null.
	if (bitmapImage != null) {

	    Bitmap bitmap = bitmapImage;

	    int width = bitmap.getWidth();

	    int height = bitmap.getHeight();

	    float scaleWidth = ((float) screenWidth) / width;

	    float scaleHeight = ((float) screenHeight) / height;

	    // create a matrix for the manipulation

	    Matrix matrix = new Matrix();

	    // resize the bit map
   
	    matrix.postScale(scaleWidth, scaleHeight);

	    // recreate the new Bitmap

	    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

	    // return resized bitmap to caller
   
	    return (resizedBitmap);

	} else {

	    return(null);

	}

    }

    /**
     * Reads the bounds BitmapFactory stored in options, so it must run after a decode with
     * inJustDecodeBounds set. If either side exceeds the request, the factor is the rounded ratio
     * of the image's shorter side to the matching requested side; otherwise it is 1. Example:
     * 4000x3000 requested at 800x600 gives round(3000/600) = 5.
     */
    public static int calculateInSampleSize(
							    BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    
	    // Raw height and width of image

	    final int height = options.outHeight;

	    final int width = options.outWidth;

	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

		if (width > height) {

		    inSampleSize = Math.round((float)height / (float)reqHeight);

		} else {

		    inSampleSize = Math.round((float)width / (float)reqWidth);

		}

	    }

	    return inSampleSize;

	}
 

    /**
     * Decodes in two passes so the full-size pixels are never loaded. The first pass reads only
     * the dimensions and the second decodes at the computed sample size. Any exception or
     * OutOfMemoryError gives null.
     */
    public static Bitmap decodeSampledBitmapFromFile(String file, int reqWidth, int reqHeight) {

	    Bitmap thumbnail = null;

	    if (file != null) {

		try {

		    FileInputStream fis = new FileInputStream(file);

		    if (fis != null) {

			// First decode with inJustDecodeBounds=true to check dimensions

			final BitmapFactory.Options options = new BitmapFactory.Options();
	    
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(fis, null, options);

			// Calculate inSampleSize

			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			fis.close();

			// Decode bitmap with inSampleSize set

			options.inJustDecodeBounds = false;

			// A new stream is needed because the bounds pass has already consumed and closed the
			// first one.
			FileInputStream fis2 = new FileInputStream(file);

			if (fis2 != null) {

			    thumbnail = BitmapFactory.decodeStream(fis2, null, options);

			    fis2.close();

			}

		    }

		} catch (Exception e) {
		    if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG, "decodeSampledBitmapFromFile() Exception "+file+" "+e.toString());
		    thumbnail = null;
		} catch (OutOfMemoryError e) {
		    if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG, "decodeSampledBitmapFromFile() Caught OutOfMemoryError "+file);
		    thumbnail = null;
		}

	    }

	    return thumbnail;

	}

    /**
     * Returns only the subsampled decode, which is not yet at the exact requested size. A null
     * name returns null.
     */
    public static Bitmap createVMSMobileScaledBitmapFromFile(String file, int screenWidth, int screenHeight) {

	if (file != null) {

	    Bitmap bitmap= decodeSampledBitmapFromFile(file, screenWidth, screenHeight);

	    return(bitmap);

	} else {

	    return(null);

	}

    }

    /**
     * Writes fileName as a JPEG at quality 97, decoded with subsampling and then stretched to
     * exactly screenWidth by screenHeight. Errors, including OutOfMemoryError, are only logged. If
     * decoding yields null, the destination is still opened, creating or truncating it, before the
     * null bitmap throws.
     */
    public static void createVMSMobileScaledBitmapFromFile(String fileName, String toFileName, int screenWidth, int screenHeight) {

	try {

	    Bitmap bitmap = createVMSMobileScaledBitmapFromFile(fileName, screenWidth, screenHeight);
							
	    // Save scaled bitmap to image store directory
	    
	    Bitmap thumbnail = createVMSMobileScaledBitmap(bitmap, screenWidth, screenHeight);

	    FileOutputStream fileOut = null;

	    try {

		fileOut = new FileOutputStream(toFileName);

		thumbnail.compress(Bitmap.CompressFormat.JPEG, 97, fileOut);
		
		fileOut.flush();
		// Syncs before closing so the thumbnail is on the device when the call returns.
		fileOut.getFD().sync();
		fileOut.close();

	    } catch (Exception e) {

		if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "thumbnail Exception: "+e.toString());

	    } finally {

		if (fileOut != null) {

		    try {

			fileOut.close();

		    } catch (Exception e) {

		    }

		}

	    }

	    // Releases the pixel memory of the scaled copy now instead of at garbage collection.
	    thumbnail.recycle();

	} catch (Exception e) {

	    if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "createVMSMobileScaledBitmapFromFile() Exception: "+e.toString());

	} catch (OutOfMemoryError e) {

	    if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "createVMSMobileScaledBitmapFromFile() Caught OutOfMemoryError "+fileName);

	}

    }

    /*
     * return the width and height dimensions of an image 
     */
    public static int [] getImageDimensions(String file) {

	// Returns {width, height} from a bounds-only decode. The result stays {0, 0} for a null name
	// or an exception such as a missing file. Content BitmapFactory cannot decode can leave -1 in
	// both entries.
	int [] dimensions = new int [] {0, 0};

	if (file != null) {

	    try {

		FileInputStream fis = new FileInputStream(file);

		if (fis != null) {

		    final BitmapFactory.Options options = new BitmapFactory.Options();
	    
		    options.inJustDecodeBounds = true;

		    BitmapFactory.decodeStream(fis, null, options);

		    fis.close();

		    dimensions[0] = options.outWidth;
		    dimensions[1] = options.outHeight;

		}

	    } catch (Exception e) {

		if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "getImageDimensions Exception "+file+" "+e.toString());

	    }

	}

	return dimensions;

    }

    /**
     * True only when there is an active network and it reports connected. context must be
     * non-null.
     */
    static public boolean getNetworkConnected(Context context) {

	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

	if ((networkInfo != null) && (networkInfo.isConnected())) {

	    return(true);

	} else {

	    return(false);

	}

    }

    /**
     * Only the active network is examined, so a connected Wi-Fi link that is not the active
     * network counts as not connected.
     */
    static public boolean getWIFINetworkConnected(Context context) {

	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

	if ((networkInfo != null) && (networkInfo.isConnected()) && (networkInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI)) {

	    return(true);

	} else {

	    return(false);

	}

    }

    /**
     * Same test as getWIFINetworkConnected, but for the mobile network type.
     */
    static public boolean getMOBILENetworkConnected(Context context) {

	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

	if ((networkInfo != null) && (networkInfo.isConnected()) && (networkInfo.getType() == android.net.ConnectivityManager.TYPE_MOBILE)) {

	    return(true);

	} else {

	    return(false);

	}

    }

    /**
     * The defaultValue overloads catch every exception, so null and malformed text both yield
     * defaultValue. They do not trim, so surrounding spaces also fall back to the default.
     */
    static public int getIntValue(String convert, int defaultValue) {
	
        int iValue = 0;

	try {
	
            iValue = Integer.parseInt(convert);

	} catch (Exception e) {

	    iValue = defaultValue;

	}

	return(iValue);

    }

    static public float getFloatValue(String convert, float defaultValue) {
	
        float dValue = 0.0F;

	try {
	
            dValue = Float.parseFloat(convert);

	} catch (Exception e) {

	    dValue = defaultValue;

	}

	return(dValue);

    }

    static public double getDoubleValue(String convert, double defaultValue) {
	
        double dValue = 0.0D;

	try {
	
            dValue = Double.parseDouble(convert);

	} catch (Exception e) {

	    dValue = defaultValue;

	}

	return(dValue);

    }

    /**
     * Parses base-16 text without a prefix: "ff" gives 255, while "0xff" or "ffffffff" (beyond int
     * range) gives defaultValue.
     */
    static public int getIntFromHexValue(String hexValue, int defaultValue) {
	
        int value = 0;

	try {
	
            value = Integer.parseInt(hexValue, 16);

	} catch (Exception e) {

	    value = defaultValue;

	}

	return(value);

    }

    /**
     * Works like getIntFromHexValue over the long range, but prints the parse failure's stack
     * trace before falling back.
     */
    static public long getLongFromHexValue(String hexValue, long defaultValue) {
	
        long value = 0;

	try {
	
            value = Long.parseLong(hexValue, 16);

	} catch (Exception e) {

	    e.printStackTrace();

	    value = defaultValue;

	}

	return(value);

    }

    /**
     * Turns an NMEA date (ddmmyy) and time (hhmmss) into UTC epoch milliseconds. The date is split
     * into day at 0-1, month at 2-3 and a two-digit year from 4 on, which gets "20" in front.
     * Hour, minute and second come from the first six time characters, so fractional seconds are
     * dropped. A null or too-short string throws, which is caught and returns 0.
     */
    public static long convertDateTime2MillisSeconds(String NMEADateStamp, String NMEATimeStamp) {

	long milliseconds = 0;

	try {

	    // Convert NMEA 

	    Calendar convert = Calendar.getInstance();
	    // clear resets every field, milliseconds included, so the current time from getInstance
	    // does not leak into the result. GMT is used because NMEA times are UTC.
	    convert.clear();
	    convert.setTimeZone(TimeZone.getTimeZone("GMT"));

	    // The one-argument getIntValue trims and returns 0 for non-numeric text, so a malformed
	    // field becomes 0 rather than aborting the conversion.
	    int year = getIntValue("20"+NMEADateStamp.substring(4));
	    int month = getIntValue(NMEADateStamp.substring(2,4));
	    int dayOfMonth = getIntValue(NMEADateStamp.substring(0,2));

	    int hourOfDay = getIntValue(NMEATimeStamp.substring(0,2));
	    int minutes = getIntValue(NMEATimeStamp.substring(2,4));
	    int seconds = getIntValue(NMEATimeStamp.substring(4,6));

	    // Month is 0 base in Calendar
	    convert.set(year, month-1, dayOfMonth, hourOfDay, minutes, seconds);
	    
	    milliseconds = convert.getTimeInMillis();

	} catch (Exception e) {

	    if (System.getProperty("DEBUG", "0").equals("1")) Log.w(TAG, "convertDateTime2MillisSeconds() Exception: "+e.toString());

	    milliseconds = 0;

	}

	return(milliseconds);

    }

    /**
     * Converts ddmm.mmmm or dddmm.mmmm into signed decimal degrees: the integer part of value/100
     * is degrees, and the remainder is minutes divided by 60. Example: "4530.0" with "S" gives 45
     * + 30/60 = 45.5, then -45.5. direction must be non-null, and anything other than "S" or "W"
     * leaves the sign unchanged.
     */
    public static double convertNMEALatLon2Decimal(String latlon, String direction) {

	double decimalDegrees = -9876D;

	if ((latlon != null) && (!latlon.equals("")) && (!latlon.equals("-"))) {

	    double dLatLon = getDoubleValue(latlon);

	    int degrees = (int)(dLatLon / 100D);

	    decimalDegrees = degrees + (dLatLon - (((double)degrees) * 100D)) / 60D;

	}

	if ((direction.equals("S")) || (direction.equals("W"))) {

	    decimalDegrees = 0D - decimalDegrees;

	}

	return(decimalDegrees);

    }

    /**
     * Does the same conversion with no hemisphere, so the sign comes only from the text itself.
     * Null, empty or "-" returns the initial value unchanged.
     */
    public static double convertNMEALatLon2Decimal(String latlon) {

	double decimalDegrees = -9876D;

	if ((latlon != null) && (!latlon.equals("")) && (!latlon.equals("-"))) {

	    double dLatlon = getDoubleValue(latlon);

	    int degrees = (int)(dLatlon / 100D);

	    decimalDegrees = degrees + (dLatlon - (((double)degrees) * 100D)) / 60D;

	}

	return(decimalDegrees);

    }

    /**
     * Writes the absolute value as whole degrees followed by two-digit minutes and their fraction.
     * The sign is dropped, so the hemisphere must travel separately. Example: 45.5 gives 45 and
     * 30.0, result "4530.0"; -7.25 gives 7 and 15.0, result "715.0".
     */
    public static String convertLatLonDecimal2NMEALatLon(double dLatLon) {

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "convertLatLonDecimal2NMEALatLon() dLatLon = "+dLatLon);

	// NMEA degrees and decimal minutes (ddmm.mmmm) format

	double dDecDegrees = dLatLon;

	if (dDecDegrees < 0D) {

	    dDecDegrees = 0D - dLatLon;

	}

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "convertLatLonDecimal2NMEALatLon() dDecDegrees = "+dDecDegrees);

	int degrees = (int)dDecDegrees;

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "convertLatLonDecimal2NMEALatLon() degrees = "+degrees);

	double dMinSec = dDecDegrees - degrees;

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "convertLatLonDecimal2NMEALatLon() dMinSec = "+dMinSec);

	double dMin = dMinSec * 60D;

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "convertLatLonDecimal2NMEALatLon() dMin = "+dMin);

	int min = (int)dMin;

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "convertLatLonDecimal2NMEALatLon() min = "+min);

	double dSec = dMin - min;

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "convertLatLonDecimal2NMEALatLon() dSec = "+dSec);

	// The fraction lies in [0, 1), and toPlainString avoids exponent notation for tiny values, so
	// the text always starts with "0." and substring(2) below keeps just the digits. Cutting to 11
	// characters keeps at most nine of them.
	String sSec = java.math.BigDecimal.valueOf(dSec).toPlainString();

	if (sSec.length() > 11) {

	    sSec = sSec.substring(0, 11);

	}

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "convertLatLonDecimal2NMEALatLon() sSec = "+sSec);

	String sMin = ""+min+"."+sSec.substring(2);

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", "convertLatLonDecimal2NMEALatLon() sMin = "+sMin);

	StringBuffer sb = new StringBuffer();

	sb.append(""+degrees);
	// Pads minutes below 10 to two integer digits, so 5.25 minutes becomes "05.25".
	if (dMin < 10) {

	    sb.append("0"+sMin);

	} else {

	    sb.append(""+sMin);

	}

	return(sb.toString());

    }

    /**
     * Trims, then parses, turning malformed text into 0. Because only NumberFormatException is
     * caught, null throws NullPointerException from trim. The one-argument getFloatValue,
     * getIntValue and getLongValue below behave the same way.
     */
    public static double getDoubleValue(String number) {

	double dValue = 0D;

	try {

	    dValue = Double.parseDouble(number.trim());

	} catch (NumberFormatException nfe) {

	}

	return(dValue);

    }

    public static float getFloatValue(String number) {

	float dValue = 0.0F;

	try {

	    dValue = Float.parseFloat(number.trim());

	} catch (NumberFormatException nfe) {

	}

	return(dValue);

    }

    /**
     * Truncates toward zero rather than rounding: 2.567 at 2 places becomes 256.7, cut to 256,
     * giving 2.56, and -2.567 gives -2.56. Scaled values beyond the long range saturate at
     * Long.MAX_VALUE or Long.MIN_VALUE.
     */
    public static double roundDouble(double dToRound, int iDecimalPlaces) {

	double dPowerOf10 = Math.pow(10D, (double)iDecimalPlaces);

	long lValueToRound = (long)(dToRound * dPowerOf10);

	return((double)lValueToRound / (double)dPowerOf10);

    }

    /**
     * Uses the same truncation for floats; the product is computed as a double before the cast.
     */
    public static float roundFloat(float fToRound, int iDecimalPlaces) {

	double dPowerOf10 = Math.pow(10D, (double)iDecimalPlaces);

	long lValueToRound = (long)(fToRound * dPowerOf10);

	return((float)lValueToRound / (float)dPowerOf10);

    }

    public static int getIntValue(String number) {

	int iValue = 0;

	try {

	    iValue = Integer.parseInt(number.trim());

	} catch (NumberFormatException nfe) {

	}

	return(iValue);

    }

 
    public static long getLongValue(String number) {

	long iValue = 0;

	try {

	    iValue = Long.parseLong(number.trim());

	} catch (NumberFormatException nfe) {

	}

	return(iValue);

    }

    /**
     * Unlike the one-argument version, this one neither trims nor throws: null, spaces or bad text
     * give defaultValue.
     */
    public static long getLongValue(String number, long defaultValue) {

	long iValue = 0;

	try {

	    iValue = Long.parseLong(number);

	} catch (Exception e) {

	    iValue = defaultValue;

	}

	return(iValue);

    }


    /**
     * Declination is in degrees east of true north, from the GeomagneticField model for that
     * position, altitude in metres and epoch-millisecond time. Any exception yields 0.
     */
    public static float getDeclination(double latitude, double longitude, double altitude, long timeStamp) {

	float declination = 0;

	try {

	    GeomagneticField gmf = new GeomagneticField((float)latitude, (float)longitude, (float)altitude, timeStamp);

	    declination = gmf.getDeclination();

	} catch (Exception e) {

	}

	return(declination);

    }

    /**
     * Rise equals slope times sin(|angle|), with the angle in degrees, so negative angles give the
     * same positive rise. Example: slope 10 at 30 degrees gives 10 * 0.5 = 5.
     */
    public static double calcVerticalFromSlopeAngle(double dSlope, double dAngle) {

	double angle = dAngle;

	if (angle < 0) {

	    // abs(angle)
	    angle = 0-dAngle;

	}

	double deg = Math.sin(PIDiv180*angle);

	double vertical_calc = (dSlope * deg);
        
        if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", 
							       "calcVerticalFromSlopeAngle() dSlope="+dSlope+" dAngle="+dAngle+" deg="+deg+" angle="+angle+" vertical_calc="+vertical_calc);

	if (dAngle == 0D) {

	    vertical_calc = 0D;

	}

	return(vertical_calc);

    }

    /**
     * Run equals the rise divided by tan(|angle|), which works out to slope times cos(|angle|).
     * Example: slope 10 at 60 degrees gives rise 8.66 and tan 1.732, so the run is 5.
     */
    public static double calcHorizontalFromSlopeAngle(double dSlope, double dAngle) {

	double angle = dAngle;

	if (angle < 0) {
	    
	    // abs(angle)
	    angle = 0-dAngle;

	}

	// Horizontal_dist = Vertical_dist divided by the cotangent of angle from Vertical

	// Cosec = Slope / Vertical
	// Sec = Slope / Horizontal
	// Cot = Horizontal / Vertical
	// Tan = Vertical / Horizontal

	// vertical = sin(angle) * slope
	// horizontal = vertical / tan(angle)

	double vertical = Math.sin(PIDiv180*angle) * dSlope;

 	double deg = Math.tan(PIDiv180*angle);

	double horizontal_calc = (vertical / deg);

	if (System.getProperty("DEBUG", "0").equals("1")) Log.w("MediaMapperVMSUtil", 
							       "calcHorizontalFromSlopeAngle "+"dSlope="+dSlope+" dAngle="+dAngle+" deg="+deg+" angle="+angle+" horizontal_calc="+horizontal_calc);

	// At 0 degrees both the rise and tan are 0, so the division yields NaN. The whole slope is
	// returned instead, since a flat slope's run equals its length.
	if (dAngle == 0D) {

	    horizontal_calc = dSlope;

	}

	return(horizontal_calc);

    }

}
