package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stands in for Google's maps initializer. There is no map service to set up here.
 */
public class MapsInitializer {

    /** Does nothing; 0 means success. */
    public static int initialize(Context context) {
        return 0;
    }
}
