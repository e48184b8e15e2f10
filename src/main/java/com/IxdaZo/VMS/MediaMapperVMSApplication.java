package com.IxdaZo.VMS;

import android.app.Application;
import android.os.Environment;

/**
 * The application object: it holds the root of external storage under which every part of the
 * app keeps its VMSMobile folder.
 */
public class MediaMapperVMSApplication extends Application {

    /** External storage root, with no trailing separator. */
    public String SDCardPath = null;

    @Override
    public void onCreate() {
        super.onCreate();
        SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
