package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stands in for Google's map view. It is a plain view (the map itself is not drawn here)
 * that can be inflated from a layout, takes the lifecycle calls of its activity and hands
 * out its one {@link GoogleMap}.
 */
public class MapView extends FrameLayout {

    private final GoogleMap googleMap = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The map shown by this view; always the same one. */
    public GoogleMap getMap() {
        return googleMap;
    }

    // The lifecycle calls have nothing to start or stop here.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
