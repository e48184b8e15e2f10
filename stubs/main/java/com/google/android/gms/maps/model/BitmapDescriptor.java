package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stands in for Google's map image: wraps a bitmap. Made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
