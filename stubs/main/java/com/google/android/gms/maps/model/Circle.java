package com.google.android.gms.maps.model;

/**
 * Stands in for a circle added to Google's map. The app keeps no hold on it; what was
 * added is read from the map's list of CircleOptions.
 */
public final class Circle {
}
