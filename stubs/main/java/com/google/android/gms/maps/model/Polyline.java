package com.google.android.gms.maps.model;

/**
 * Stands in for a line added to Google's map. The app keeps no hold on it; what was
 * added is read from the map's list of PolylineOptions.
 */
public final class Polyline {
}
