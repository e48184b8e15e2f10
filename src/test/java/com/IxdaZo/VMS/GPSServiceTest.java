package com.IxdaZo.VMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import standin.VMS333Device;

/** The jobs of GPSService, run through the app as MainActivity and Blue2CanService join it. */
public class GPSServiceTest extends AppTestCase {

    static final String GGA = "$GPGGA,123519.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*69";
    static final String RMC = "$GPRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,150324,003.1,W*4A";
    static final String GSA = "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39";
    static final String GSV = "$GPGSV,1,1,02,04,45,120,40,05,30,200,35*7B";
    static final String RMC_VOID = "$GPRMC,,V,,,,,,,,,,N*53";
    static final String RMC_BAD_CHECKSUM = "$GPRMC,123520.00,A,4807.040,N,01131.000,E,022.4,084.4,150324,003.1,W*00";

    private void pref(String key, String value) {
        new MMMSharedPreferences(host.app).edit().putString(key, value).commit();
    }

    private ShadowLocationManager phoneGps() {
        ShadowLocationManager lm = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private String logFile(String suffix) throws Exception {
        File[] files = new File(host.sdCard(), Constants.PathGPS).listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(suffix, 1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void phoneGpsReachesTheVmsDeviceAndTheLogsThatExitFlushes() throws Exception {
        pref("SwitchUseAndroidGPS", "$UseAndroidGPS_ON");
        ShadowLocationManager lm = phoneGps();
        VMS333Device device = bondVMS333();
        MainActivity activity = startConnected(device);
        Blue2CanService b2c = host.service(Blue2CanService.class);

        for (String nmea : new String[] {GGA, RMC, GSA, GSV, RMC_VOID, RMC_BAD_CHECKSUM}) {
            lm.simulateNmeaMessage(nmea, System.currentTimeMillis());
        }
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.1173, 11.5167));
        assertTrue(device.received().toString(),
                host.runUntil(() -> device.received().contains(RMC_BAD_CHECKSUM), 10000));
        host.run(300);
        // fix-bearing sentences are relayed to the VMS device; GSV and the void RMC are not
        List<String> received = device.received();
        assertTrue(received.contains(GGA) && received.contains(RMC) && received.contains(GSA));
        assertFalse(received.contains(GSV) || received.contains(RMC_VOID));

        // the fix that Blue2CanService asks for carries the parsed NMEA as extras
        Location location = b2c.mGPSServiceService.getLocation();
        assertEquals(48.1173, location.getLatitude(), 1e-9);
        Bundle extras = location.getExtras();
        assertEquals("4807.040N", extras.getString("nmeaLatitude"));
        assertEquals("03/15/2024", extras.getString("nmeaUTCDate"));
        assertEquals("12:35:20.00", extras.getString("nmeaUTCTime"));
        assertEquals("545.4", extras.getString("nmeaAltitude"));
        assertEquals("3D", extras.getString("nmeaFixType"));
        assertEquals("02", extras.getString("nmeaSatellitesInView"));
        assertArrayEquals(new int[] {4, 5}, extras.getIntArray("PRN"));
        assertEquals(1.3f, extras.getFloat("NMEAhdop"), 1e-6);
        assertEquals(22.4 * 1.852, b2c.getCurrentSpeedKPH(), 1e-4);

        // Exit & Stop Services: Blue2CanService ends first, then GPSService, which writes its logs
        shadowOf(activity).clickMenuItem(13);
        assertTrue(host.runUntil(() -> !host.isRunning(GPSService.class), 30000));
        String nmea = logFile(".nmea");
        assertTrue(nmea, nmea.startsWith(GGA + "\n" + RMC + "\n$PRHS ,RMC,"));
        assertTrue(nmea, nmea.contains(GSV + "\n" + RMC_VOID + "\n$PRHS ,RMC,"));
        assertTrue(nmea, nmea.contains(RMC_BAD_CHECKSUM + "\n$PRHS ,RMC,"));
        String gpx = logFile(".gpx");
        assertEquals(gpx, 2, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx, gpx.contains("<ele>545.4</ele><time>2024-03-15T12:35:19.00Z</time>"));
        assertTrue(gpx, gpx.endsWith("</trkseg>\n</trk>\n</gpx>\n"));
    }
}
