package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stands in for Google's map projection: Web Mercator with 256-px tiles, the camera target
 * at the centre of a view of the given size, north up.
 */
public class Projection {

    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.target = camera.target;
        this.worldSize = 256 * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double x = width / 2.0 + (worldX(location.longitude) - worldX(target.longitude)) * worldSize;
        double y = height / 2.0 + (worldY(location.latitude) - worldY(target.latitude)) * worldSize;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(target.longitude) + (point.x - width / 2.0) / worldSize;
        double y = worldY(target.latitude) + (point.y - height / 2.0) / worldSize;
        double longitude = x * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }

    /** The corners of the view: near is the bottom edge, far the top edge. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(
                fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, height)),
                fromScreenLocation(new Point(0, 0)),
                fromScreenLocation(new Point(width, 0)));
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
