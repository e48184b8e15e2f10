package com.google.android.gms.maps;

/**
 * Stands in for Google's map UI settings: holds whether the zoom buttons are on.
 */
public class UiSettings {

    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
