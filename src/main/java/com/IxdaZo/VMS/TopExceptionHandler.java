/*
 * Builds a text report of an uncaught exception from the date, its stack trace, its direct cause
 * with that cause's trace, and package and device details. The report is written to a fixed file
 * on external storage, replacing any earlier one. The exception is then handed to the handler that
 * was the default when this object was built, so that handler's normal crash handling still runs.
 */
package com.IxdaZo.VMS;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler defaultUEH;
	
    private String versionName;
    private String packageName;
    private String buildModel;
    private String buildRelease;
	 
	public TopExceptionHandler(Activity app)
	{
		// The handler that is default at construction time; each crash is passed on to it after
		// the report is written.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		getPackageDetails(app.getApplicationContext());
	}
	 
	public void uncaughtException(Thread t, Throwable e)
	{
		StackTraceElement[] arr = e.getStackTrace();
		StringBuffer sb = new StringBuffer();
		sb.append(new Date().toString() + "\n\n");
		sb.append(e.toString() + "\n\n");
		sb.append("--------- Stack trace ---------\n\n");
		
		for (int i = 0; i < arr.length; i++)
		{
			sb.append("    " + arr[i].toString() + "\n");
		}
		
		sb.append("-------------------------------\n\n");
	 
		// Include the cause and its stack trace, if any
		sb.append("--------- Cause ---------\n\n");
		// Only the direct cause is written; deeper causes are not followed.
		Throwable cause = e.getCause();
		if (cause != null)
		{
			sb.append(cause.toString() + "\n\n");
			
			arr = cause.getStackTrace();
			
			for (int i = 0; i < arr.length; i++)
			{
				sb.append("    " + arr[i].toString() + "\n");
			}
		}
		
		sb.append("-------------------------------\n\n");
		
		sb.append("packageName = " + packageName + "\n");
		sb.append("versionName = " + versionName + "\n");
		sb.append("buildModel = " + buildModel + "\n");
		sb.append("buildRelease = " + buildRelease + "\n");
		
		sb.append("-------------------------------\n\n");
	 
		// Save info to SD card
		try
		{
			// FileOutputStream truncates, so each crash replaces the previous report; a missing
			// VMSMobile folder or unwritable storage makes this throw, and the report is dropped.
			FileOutputStream trace = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "VMSMobile" + File.separator + "VMS_MOBILE_stack.trace");
			trace.write(sb.toString().getBytes());
			trace.close();
		}
		catch (IOException ioe)
		{
		}
		
		// Now call the default handler to go ahead and kill the app
		defaultUEH.uncaughtException(t, e);
	}
	
	private void getPackageDetails(Context context)
	{
		PackageManager pm = context.getPackageManager();
	
		try
		{
			// If the lookup fails, all four fields stay null, including the Build values set after
			// it, and the report shows null for each.
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),0);
			
			versionName = pi.versionName;
			packageName = pi.packageName;
			
			buildModel = Build.MODEL;
			buildRelease = Build.VERSION.RELEASE;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
