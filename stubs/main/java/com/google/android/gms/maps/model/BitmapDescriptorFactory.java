package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stands in for Google's map image factory.
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
