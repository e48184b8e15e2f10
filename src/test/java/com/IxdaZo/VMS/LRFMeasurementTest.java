package com.IxdaZo.VMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.GeomagneticField;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that turn a laser range finder reading and a position into the target. */
@RunWith(RobolectricTestRunner.class)
public class LRFMeasurementTest {

    static final double LAT = 48.1173, LON = 11.516666666666667, ALT = 545.4;
    static final long TIME = Instant.parse("2025-06-15T12:00:00Z").toEpochMilli();
    static final String GPS = "$GPS," + LAT + "," + LON + "," + ALT + "," + TIME;

    static String nmea(String body) {
        return "$" + body + "*" + checksum(body);
    }

    static String checksum(String body) {
        int c = 0;
        for (char ch : body.toCharArray()) {
            c ^= ch;
        }
        return String.format("%02X", c);
    }

    /** One '*' and the checksum of the text between '$' and it. */
    static boolean checksumValid(String sentence) {
        int star = sentence.indexOf('*');
        return star > 0 && star == sentence.lastIndexOf('*')
                && sentence.substring(star + 1).equals(checksum(sentence.substring(1, star)));
    }

    static double declination(double lat, double lon, double alt, long ms) {
        return new GeomagneticField((float) lat, (float) lon, (float) alt, ms).getDeclination();
    }

    /** The point the given metres away along the great circle leaving at the bearing (degrees). */
    static double[] destination(double lat, double lon, double metres, double bearing) {
        double p = Math.toRadians(lat), b = Math.toRadians(bearing), d = metres / 6371000.0;
        double p2 = Math.asin(Math.sin(p) * Math.cos(d) + Math.cos(p) * Math.sin(d) * Math.cos(b));
        double l2 = Math.toRadians(lon) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p),
                Math.cos(d) - Math.sin(p) * Math.sin(p2));
        return new double[] {Math.toDegrees(p2), Math.toDegrees(l2)};
    }

    private static LaserRangeFinderMeasurement.RetainLRFMeasurement reading(String sentence) {
        LaserRangeFinderMeasurement m = new LaserRangeFinderMeasurement();
        m.setLRFDeviceName("LRF");
        m.measurementReceived(sentence, GPS);
        return m.retained;
    }

    private static void assertTarget(LaserRangeFinderMeasurement.RetainLRFMeasurement r, double metres, double azimuth, double alt) {
        double[] t = destination(LAT, LON, metres, azimuth + declination(LAT, LON, ALT, TIME));
        assertEquals(t[0], r.gpsTargetLatitude, 1e-8);
        assertEquals(t[1], r.gpsTargetLongitude, 1e-8);
        assertEquals(alt, r.gpsTargetAltitude, 1e-6);
    }

    @Test
    public void unitsAndSignsOfInclinationPlaceTheTarget() {
        // level, metres: the whole slope is horizontal and the target is at the source's height
        assertTarget(reading(nmea("PLTIT,HV,100.0,M,90.0,D,0.0,D,100.0,M")), 100.0, 90.0, ALT);
        // uphill, feet: 200 ft at 30 degrees is 173.2 ft (52.8 m) out and 100 ft (30.48 m) up
        assertTarget(reading(nmea("PTNLA,HV,173.2,F,10.0,D,30.0,D,200.0,F")), 200 * Math.cos(Math.PI / 6) * 0.3048, 10.0, ALT + 30.48);
        // downhill, metres: 100 m at -30 degrees is 86.6 m out and 50 m down
        assertTarget(reading(nmea("PLTIT,HV,86.6,M,270.0,D,-30.0,D,100.0,M")), 100 * Math.cos(Math.PI / 6), 270.0, ALT - 50.0);
        // the split used for the VMS's own readings keeps magnitudes for either sign
        assertEquals(100.0, MediaMapperVMSUtil.calcHorizontalFromSlopeAngle(100.0, 0.0), 1e-9);
        assertEquals(0.0, MediaMapperVMSUtil.calcVerticalFromSlopeAngle(100.0, 0.0), 1e-9);
        assertEquals(50.0, MediaMapperVMSUtil.calcHorizontalFromSlopeAngle(100.0, -60.0), 1e-9);
        assertEquals(50.0, MediaMapperVMSUtil.calcVerticalFromSlopeAngle(100.0, -30.0), 1e-9);
    }

    @Test
    public void vectronixReplyFormatsAndBadChecksums() {
        VectronixMeasurement vm = new VectronixMeasurement();
        // key-click replies: distance in cm, angles in counts of 62832 a turn, past half a turn below level
        add(vm, "$d00575095", "<$a03825699", "$e0614569B");
        assertTrue(vm.measurementComplete() && vm.measurementIsValid());
        assertArrayEquals(new double[] {57.5, 219.19, -7.88}, vm.getMeasurementData(), 0.01);
        // a key-click reply whose checksum does not match gives no value
        vm.clear();
        add(vm, "$d00575096", "$a03825699", "$e0614569B");
        assertTrue(Double.isNaN(vm.getMeasurementData()[0]));
        // labelled replies: the longest distance
        vm.clear();
        add(vm, "Distance1250cm", "Distance2312cm", "Distance3275cm", "Azimuth123.4", "Elevation-5.2");
        assertTrue(vm.measurementIsValid());
        assertArrayEquals(new double[] {312.0, 123.4, -5.2}, vm.getMeasurementData(), 1e-9);
        // MEAS replies: only values flagged 0 count
        vm.clear();
        add(vm, "MEAS;DIST,0,0,123.4f", "MEAS;DIST,1,1,999.0f", "MEAS;ANGL,0,0,45.5f", "MEAS;ANGL,1,0,-2.5f");
        assertArrayEquals(new double[] {123.4, 45.5, -2.5}, vm.getMeasurementData(), 1e-9);

        // key-click values from a PLRF25C make the target, downhill; a bad checksum is ignored
        LaserRangeFinderMeasurement m = new LaserRangeFinderMeasurement();
        m.setLRFDeviceName("PLRF25C BT S/N 11-004");
        m.measurementVectronixReceived("d00575095", "a03825699", "e0614569B", GPS);
        double incl = Math.toRadians(6145.6 / 6283.2 * 360.0 - 360.0);
        assertTarget(m.retained, 57.5 * Math.cos(incl), 3825.6 / 6283.2 * 360.0, ALT + 57.5 * Math.sin(incl));
        m.measurementVectronixReceived("d00575096", "a03825699", "e0614569B", GPS);
        assertEquals(0.0, m.retained.measureSlope, 0.0);
    }

    private static void add(VectronixMeasurement vm, String... replies) {
        for (String reply : replies) {
            vm.addMeasurement(reply);
        }
    }

    @Test
    public void targetSentencesFromRmcAndGgaInEitherOrder() {
        new LRF2GPSTargetConversion();
        String lti = nmea("PLTIT,HV,86.6,M,45.0,D,30.0,D,100.0,M");
        String rmc = nmea("GPRMC,120000,A,4807.0380,N,01131.0000,E,000.0,000.0,150625,003.1,E");
        String gga = nmea("GPGGA,120000,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,");
        String[] target = LRF2GPSTargetConversion.getLRF2GPSTargetGPRMC(lti, rmc, gga);
        assertArrayEquals(target, LRF2GPSTargetConversion.getLRF2GPSTargetGPRMC(lti, gga, rmc));
        assertTrue(target[0], checksumValid(target[0]) && target[0].startsWith("$GPRMC,120000,A,"));
        assertTrue(target[1], checksumValid(target[1]));
        double[] t = destination(LAT, LON, 100 * Math.cos(Math.PI / 6), 45.0 + declination(LAT, LON, ALT, TIME));
        String[] rmcFields = target[0].split("[,*]");
        assertEquals(t[0], MediaMapperVMSUtil.convertNMEALatLon2Decimal(rmcFields[3], rmcFields[4]), 1e-8);
        assertEquals(t[1], MediaMapperVMSUtil.convertNMEALatLon2Decimal(rmcFields[5], rmcFields[6]), 1e-8);
        assertEquals("150625,003.1,E", rmcFields[9] + "," + rmcFields[10] + "," + rmcFields[11]);
        String[] ggaFields = target[1].split(",");
        assertEquals("1,8,0.9", ggaFields[6] + "," + ggaFields[7] + "," + ggaFields[8]);
        assertEquals(ALT + 50.0, Double.parseDouble(ggaFields[9]), 1e-6);
        // with no GGA the RMC alone places the target, at 50 m above height 0
        String[] rmcOnly = LRF2GPSTargetConversion.getLRF2GPSTargetGPRMC(lti, rmc, null);
        assertTrue(checksumValid(rmcOnly[0]) && checksumValid(rmcOnly[1]));
        assertEquals(50.0, Double.parseDouble(rmcOnly[1].split(",")[9]), 1e-6);
        // a remainder of minutes too small for plain decimals still reads back
        assertEquals(51.0000083, MediaMapperVMSUtil.convertNMEALatLon2Decimal(
                MediaMapperVMSUtil.convertLatLonDecimal2NMEALatLon(51.0000083), "N"), 1e-9);
    }
}
