package com.IxdaZo.VMS;

/**
 * Great-circle geometry on a sphere of the earth's mean radius.
 */
public class LocationUtil {

    /** Earth radius in kilometres. */
    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * The point reached from (latitude, longitude) after distanceKm along the great circle that
     * starts at bearingDegrees (clockwise from north; a negative bearing turns west).
     *
     * @return {latitude, longitude} in degrees
     */
    public static double[] getLatLonFromLatLonDistanceAndBearing(double latitude, double longitude, double distanceKm, double bearingDegrees) {
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        double bearing = Math.toRadians(bearingDegrees);
        double angle = distanceKm / EARTH_RADIUS_KM;

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle)
                + Math.cos(lat1) * Math.sin(angle) * Math.cos(bearing));
        double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat1),
                Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        return new double[] { Math.toDegrees(lat2), Math.toDegrees(lon2) };
    }
}
