/*
 * Runs MainActivity and Blue2CanService against bonded VMS333Device and LaserRangeFinderDevice
 * objects and checks what a range reading turns into. A reading the VMS-333 sends must give a
 * line, circle and range label on the map. Readings from three range finders of different formats
 * must give checksummed target records in the VMS log. Every wait goes through host.runUntil with
 * a timeout, and both tests send a GPS fix first so a source position exists before any reading.
 */
package com.IxdaZo.VMS;

import static com.IxdaZo.VMS.LRFMeasurementTest.ALT;
import static com.IxdaZo.VMS.LRFMeasurementTest.LAT;
import static com.IxdaZo.VMS.LRFMeasurementTest.LON;
import static com.IxdaZo.VMS.LRFMeasurementTest.TIME;
import static com.IxdaZo.VMS.LRFMeasurementTest.checksumValid;
import static com.IxdaZo.VMS.LRFMeasurementTest.declination;
import static com.IxdaZo.VMS.LRFMeasurementTest.destination;
import static com.IxdaZo.VMS.LRFMeasurementTest.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import standin.LaserRangeFinderDevice;
import standin.ShadowSerialBluetoothDevice;
import standin.VMS333Device;

public class LaserRangeFinderTest extends AppTestCase {

    /**
     * The RMC and GGA place the source at 4807.0380 N, 01131.0000 E, that is 48 + 7.038/60 =
     * 48.1173 and 11 + 31/60 = 11.51667, matching LAT and LON, and the GGA carries ALT as the
     * height targets build on.
     */
    private static void sendFix(VMS333Device vms) {
        vms.send(nmea("GPRMC,120000,A,4807.0380,N,01131.0000,E,000.0,000.0,150625,,"));
        vms.send(nmea("GPGGA,120000,4807.0380,N,01131.0000,E,1,08,0.9," + ALT + ",M,46.9,M,,"));
    }

    @Test
    public void rangeReadingFromTheVMSDrawsLineAndCircleAndShowsTheRange() {
        // Turns the range finder switch on through the same preferences the app reads, before the
        // VMS is bonded and the activity started.
        new MMMSharedPreferences(host.app).edit().putString("SwitchRangeFinder", "true").commit();
        VMS333Device vms = bondVMS333();
        MainActivity activity = startConnected(vms);
        sendFix(vms);
        // Waits until the activity has taken the fix as its position, within 1e-9 of LAT and ALT,
        // so the reading below is placed from a known source.
        assertTrue(host.runUntil(() -> activity.lastTarget != null && Math.abs(activity.lastTarget.latitude - LAT) < 1e-9
                && Math.abs(activity.dAltitude - ALT) < 1e-9, 20000));

        // uphill: 100 m at 30 degrees is 86.6 m out
        vms.send(nmea("PRHS,RAI,100.0,45.0,30.0,V,1749988800"));
        assertTrue(host.runUntil(() -> !activity.googleMap.getCircles().isEmpty(), 20000));
        // The bearing is 45 plus declination taken at the current clock time, not at TIME, and the
        // distance is 100 cos 30° = 86.6 m.
        double[] t = destination(LAT, LON, 100 * Math.cos(Math.PI / 6), 45.0 + declination(LAT, LON, ALT, System.currentTimeMillis()));
        // Only the newest polyline is checked, and it must run from the source to the target.
        List<LatLng> line = activity.googleMap.getPolylines().get(activity.googleMap.getPolylines().size() - 1).getPoints();
        LatLng centre = activity.googleMap.getCircles().get(0).getCenter();
        assertEquals(2, line.size());
        assertEquals(LAT, line.get(0).latitude, 1e-9);
        assertEquals(LON, line.get(0).longitude, 1e-9);
        for (LatLng target : new LatLng[] {line.get(1), centre}) {
            assertEquals(t[0], target.latitude, 1e-7);
            assertEquals(t[1], target.longitude, 1e-7);
        }

        // the overlay shows the slope distance
        assertTrue(host.runUntil(() -> activity.bDrawPending, 5000));
        List<String> texts = new ArrayList<>();
        // The Canvas subclass records each drawText call without painting, so the overlay's labels
        // can be read as strings; the bitmap only gives the canvas a size.
        overlay(activity.getWindow().getDecorView()).draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertTrue(texts.toString(), texts.contains("100.0"));
    }

    /**
     * Depth-first search of the view tree for the first ImageMapOverlay; a view that is neither
     * that nor a ViewGroup ends its branch, and null means none was found.
     */
    private static View overlay(View view) {
        if (view instanceof MainActivity.ImageMapOverlay) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = overlay(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void readingsFromLtiTrimbleAndVectronixGiveTargetRecords() throws Exception {
        // Each device answers $GO in its own format: LTI in metres uphill, Trimble in feet at -10
        // degrees, Vectronix as key-click replies.
        LaserRangeFinderDevice lti = lrf("00:11:22:33:44:61", "LTI LRF", nmea("PLTIT,HV,86.6,M,45.0,D,30.0,D,100.0,M"));
        LaserRangeFinderDevice trimble = lrf("00:11:22:33:44:62", "Trimble LRF", nmea("PTNLA,HV,281.8,F,120.0,D,-10.0,D,286.1,F"));
        LaserRangeFinderDevice vectronix = lrf("00:11:22:33:44:63", "PLRF25C BT S/N 11-004", "$d00575095", "$a03825699", "$e0614569B");
        // the LRFs are stored devices, next to the VMS-333
        String[] stored = {"VMS00:11:22:33:44:55", "LRF" + lti.address, "LRF" + trimble.address, "LRF" + vectronix.address};
        MMMSharedPreferences prefs = new MMMSharedPreferences(host.app);
        // Devices are stored as Blue2CanAddress_1 to _4, each address prefixed VMS or LRF, with
        // the count written after them.
        for (int i = 0; i < stored.length; i++) {
            prefs.edit().putString("Blue2CanAddress_" + (i + 1), stored[i]).commit();
        }
        prefs.edit().putString("Blue2CanAddressCount", "" + stored.length).commit();
        VMS333Device vms = bondVMS333();
        MainActivity activity = startConnected(vms);
        Blue2CanService service = host.service(Blue2CanService.class);
        sendFix(vms);
        // Four connections means the VMS-333 and all three range finders.
        assertTrue(host.runUntil(() -> service.getGPSString() != null && getCount(activity) == 4, 60000));

        // a client of the service hears the readings and asks the LRFs to measure (no screen sends $GO)
        List<String> received = new CopyOnWriteArrayList<>();
        // CopyOnWriteArrayList lets the wait condition stream over received while callbacks add to
        // it; only VMS333MessageReceived records anything.
        activity.mService.registerCallback(new IVMSServiceCallback.Stub() {
            public void valueChanged(int value) {}
            public void imageUploadOkCount(int value) {}
            public void imageUploadNBGCount(int value) {}
            public void imageUploadTotalCount(int value) {}
            public void imageUploadeDuplicateCount(int value) {}
            public void valuesChanged(int value, int ok, int nbg, int duplicate, int total) {}
            public void VMS333MessageReceived(String message) {
                received.add(message);
            }
            public void VMS333MessageSent(String message) {}
            public void gpsNMEABluetoothConnected(String name) {}
            public void gpsNMEABluetoothDisconnected() {}
            public void BluetoothDeviceConnectionStatusChanged(String address, boolean connected) {}
        });
        activity.mService.sendLRFMessage("$GO");
        // Waits for three received messages holding ',HV,', one for each range finder asked; the
        // list is printed if the wait times out.
        assertTrue(received.toString(), host.runUntil(() -> received.stream().filter(m -> m.contains(",HV,")).count() == 3, 20000));
        assertTrue(service.LRFConnectionCount > 0);

        // Exit & Stop Services writes the VMS log
        shadowOf(activity).clickMenuItem(13);
        File logs = new File(host.sdCard(), Constants.PathLOG);
        Map<String, String[]> records = new HashMap<>();
        // Each poll rebuilds records from every log file, keyed by the field after SD, so a record
        // seen twice counts once; a missing directory gives an empty array instead of null.
        assertTrue(host.runUntil(() -> {
            records.clear();
            File[] files = logs.listFiles();
            for (File file : files == null ? new File[0] : files) {
                for (String line : read(file)) {
                    if (line.startsWith("^$PRHS ,LRF,SD,")) {
                        // The checksum covers the text after the leading '^'.
                        assertTrue(line, checksumValid(line.substring(1)));
                        records.put(line.split(",")[3], line.split("[,*]"));
                    }
                }
            }
            return records.size() == 3;
        }, 20000));

        // LTI is 100 m at 30°, so 86.6 m out and 50 m up; Trimble's 286.1 ft at -10° is about 85.9
        // m out and 15.1 m down; the Vectronix elevation is 6145.6/6283.2 of a turn less a full
        // turn, about -7.88°.
        double toM = 0.3048, down = Math.toRadians(-10.0);
        assertRecord(records.get("100.0"), 100 * Math.cos(Math.PI / 6), 45.0, ALT + 50.0);
        assertRecord(records.get("286.1"), 286.1 * Math.cos(down) * toM, 120.0, ALT + 286.1 * Math.sin(down) * toM);
        double incl = Math.toRadians(6145.6 / 6283.2 * 360.0 - 360.0);
        assertRecord(records.get("57.5"), 57.5 * Math.cos(incl), 3825.6 / 6283.2 * 360.0, ALT + 57.5 * Math.sin(incl));
    }

    /**
     * Bonds a range finder that answers $ID with its own name and $GO with the given lines.
     */
    private LaserRangeFinderDevice lrf(String address, String name, String... reading) {
        LaserRangeFinderDevice device = new LaserRangeFinderDevice(address, name);
        device.answer("$ID", "$ID," + name);
        device.answer("$GO", reading);
        ShadowSerialBluetoothDevice.bond(device);
        return device;
    }

    /**
     * Any exception while asking the service counts as 0, so the wait keeps polling instead of
     * failing.
     */
    private static int getCount(MainActivity activity) {
        try {
            return activity.mService.getB2CConnectionCount();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An unreadable file reads as no lines, so the log wait simply retries.
     */
    private static List<String> read(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** Source position and time of the fix; target by the azimuth plus declination, and the height. */
    private static void assertRecord(String[] r, double metres, double azimuth, double alt) {
        // Fields are split on both ',' and '*', so the checksum is a trailing element. 21 and 22
        // hold the source, 19 the fix time, 17 the declination, and 24 to 26 the target's
        // latitude, longitude and height.
        assertEquals(LAT, Double.parseDouble(r[21]), 1e-9);
        assertEquals(LON, Double.parseDouble(r[22]), 1e-9);
        assertEquals(TIME, Long.parseLong(r[19]));
        double decl = declination(LAT, LON, ALT, TIME);
        // Declination is compared only to 1e-4, while the target position is held to 1e-8 degrees.
        assertEquals(decl, Double.parseDouble(r[17]), 1e-4);
        double[] t = destination(LAT, LON, metres, azimuth + decl);
        assertEquals(t[0], Double.parseDouble(r[24]), 1e-8);
        assertEquals(t[1], Double.parseDouble(r[25]), 1e-8);
        assertEquals(alt, Double.parseDouble(r[26]), 1e-6);
    }
}
