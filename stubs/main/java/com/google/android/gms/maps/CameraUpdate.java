package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stands in for Google's camera update: a new target and/or zoom, or a zoom step, applied to
 * the camera of a {@link GoogleMap}. Made by {@link CameraUpdateFactory}.
 */
public class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final float zoomBy;

    /** A null target or a NaN zoom keeps the camera's own; zoomBy is added to the zoom. */
    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition applyTo(CameraPosition camera) {
        LatLng newTarget = target != null ? target : camera.target;
        float newZoom = (Float.isNaN(zoom) ? camera.zoom : zoom) + zoomBy;
        return new CameraPosition(newTarget, newZoom, camera.tilt, camera.bearing);
    }
}
