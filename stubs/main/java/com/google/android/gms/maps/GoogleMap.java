package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google's map object. Nothing is drawn: it keeps the map type, the camera
 * (camera updates apply at once and are reported to the camera change listener) and the
 * options of everything added to the map, until {@link #clear()}.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Told the new camera position after every camera move. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private OnCameraChangeListener onCameraChangeListener;

    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private final List<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private final List<GroundOverlayOptions> groundOverlays = new ArrayList<GroundOverlayOptions>();
    private final List<TileOverlayOptions> tileOverlays = new ArrayList<TileOverlayOptions>();

    /** The map of the given view, whose size the projection uses. */
    GoogleMap(View view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    /** Moves at once, like {@link #moveCamera(CameraUpdate)}; there is no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Screen mapping for the current camera and the view's current size. */
    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        return new Polyline();
    }

    public Polygon addPolygon(PolygonOptions options) {
        polygons.add(options);
        return new Polygon();
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker();
    }

    public Circle addCircle(CircleOptions options) {
        circles.add(options);
        return new Circle();
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        groundOverlays.add(options);
        return new GroundOverlay();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
        return new TileOverlay();
    }

    /** Removes everything added to the map. */
    public void clear() {
        polylines.clear();
        polygons.clear();
        markers.clear();
        circles.clear();
        groundOverlays.clear();
        tileOverlays.clear();
    }

    // What is on the map, for tests to read.

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public List<PolygonOptions> getPolygons() {
        return polygons;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<CircleOptions> getCircles() {
        return circles;
    }

    public List<GroundOverlayOptions> getGroundOverlays() {
        return groundOverlays;
    }

    public List<TileOverlayOptions> getTileOverlays() {
        return tileOverlays;
    }
}
