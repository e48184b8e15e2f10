/*
 * Drives GPSService through the whole app. NMEA sentences and locations arrive from the phone's
 * GPS provider and from a Bluetooth GPS device. The VMS333 device records what the app relays to
 * it, and Blue2CanService's IGPSService binding is asked for the current location. Sensor events
 * from Robolectric's sensor manager are checked twice: as logged $PRHS sentences and as compass
 * and orientation answers. Stopping, from the menu or from the notification, is judged by what it
 * leaves: log files in the GPS folder, a removed notification and a released wake lock.
 */
package com.IxdaZo.VMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.BluetoothGPSDevice;
import standin.ShadowSerialBluetoothDevice;
import standin.VMS333Device;

/** The jobs of GPSService, run through the app as MainActivity and Blue2CanService join it. */
public class GPSServiceTest extends AppTestCase {

    /**
     * GGA, RMC and GSA share one position, 4807.038 N 01131.000 E. In degrees that is 48 +
     * 7.038/60 = 48.1173 and 11 + 31/60 ≈ 11.516667. The altitude is 545.4 m.
     */
    static final String GGA = "$GPGGA,123519.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*69";
    /**
     * The RMC speed field is 22.4 knots and its date is 150324 in ddmmyy form.
     */
    static final String RMC = "$GPRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,150324,003.1,W*4A";
    /**
     * GSA gives a 3D mode (field 2 is 3). Its last three numbers are PDOP 2.5, HDOP 1.3 and VDOP
     * 2.1.
     */
    static final String GSA = "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39";
    /**
     * GSV reports two satellites in view, with PRNs 04 and 05.
     */
    static final String GSV = "$GPGSV,1,1,02,04,45,120,40,05,30,200,35*7B";
    /**
     * An RMC with status V and every other field empty, so it carries no position.
     */
    static final String RMC_VOID = "$GPRMC,,V,,,,,,,,,,N*53";
    /**
     * The same fields as RMC, one second later and with latitude 4807.040, but with a checksum
     * field of 00. The tests expect it to be relayed and used all the same.
     */
    static final String RMC_BAD_CHECKSUM = "$GPRMC,123520.00,A,4807.040,N,01131.000,E,022.4,084.4,150324,003.1,W*00";

    /**
     * commit stores the value synchronously, so it is in place before the app starts.
     */
    private void pref(String key, String value) {
        new MMMSharedPreferences(host.app).edit().putString(key, value).commit();
    }

    /**
     * Enables the phone's GPS provider in the shadow location manager so that simulated NMEA and
     * locations reach the app.
     */
    private ShadowLocationManager phoneGps() {
        ShadowLocationManager lm = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /**
     * A GPS-provider location stamped with the current wall-clock time.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Reads the single file in the GPS folder whose name ends with the suffix, failing if there
     * are none or several.
     */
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

        // The bad-checksum RMC is simulated last, so the wait below ends once the final sentence
        // has reached the device.
        for (String nmea : new String[] {GGA, RMC, GSA, GSV, RMC_VOID, RMC_BAD_CHECKSUM}) {
            lm.simulateNmeaMessage(nmea, System.currentTimeMillis());
        }
        lm.simulateLocation(fix(48.1173, 11.5167));
        assertTrue(device.received().toString(),
                host.runUntil(() -> device.received().contains(RMC_BAD_CHECKSUM), 10000));
        // A further 300 ms lets any late relays arrive before the received list is checked.
        host.run(300);
        // fix-bearing sentences are relayed to the VMS device; GSV and the void RMC are not
        List<String> received = device.received();
        // The relayed sentences are GGA, RMC and GSA, while GSV and the void RMC are held back.
        assertTrue(received.contains(GGA) && received.contains(RMC) && received.contains(GSA));
        assertFalse(received.contains(GSV) || received.contains(RMC_VOID));

        // the fix that Blue2CanService asks for carries the parsed NMEA as extras
        Location location = b2c.mGPSServiceService.getLocation();
        assertEquals(48.1173, location.getLatitude(), 1e-9);
        Bundle extras = location.getExtras();
        // The extras follow the last RMC, the one with the 00 checksum field: latitude 4807.040N
        // and time 12:35:20.00.
        assertEquals("4807.040N", extras.getString("nmeaLatitude"));
        // The ddmmyy date 150324 is rewritten as MM/dd/yyyy, giving 03/15/2024.
        assertEquals("03/15/2024", extras.getString("nmeaUTCDate"));
        assertEquals("12:35:20.00", extras.getString("nmeaUTCTime"));
        assertEquals("545.4", extras.getString("nmeaAltitude"));
        assertEquals("3D", extras.getString("nmeaFixType"));
        // The satellites-in-view count and the PRN list come from GSV, and the HDOP from GSA's
        // second-to-last number.
        assertEquals("02", extras.getString("nmeaSatellitesInView"));
        assertArrayEquals(new int[] {4, 5}, extras.getIntArray("PRN"));
        assertEquals(1.3f, extras.getFloat("NMEAhdop"), 1e-6);
        // 22.4 knots × 1.852 km per nautical mile ≈ 41.485 km/h.
        assertEquals(22.4 * 1.852, b2c.getCurrentSpeedKPH(), 1e-4);

        // Exit & Stop Services: Blue2CanService ends first, then GPSService, which writes its logs
        shadowOf(activity).clickMenuItem(13);
        // Up to 30 s is allowed, since GPSService writes its logs while it stops after
        // Blue2CanService.
        assertTrue(host.runUntil(() -> !host.isRunning(GPSService.class), 30000));
        String nmea = logFile(".nmea");
        // The NMEA log keeps the sentences in arrival order, GSV and the void RMC included. Each
        // of the RMC sentences checked here is followed by a "$PRHS ,RMC," line.
        assertTrue(nmea, nmea.startsWith(GGA + "\n" + RMC + "\n$PRHS ,RMC,"));
        assertTrue(nmea, nmea.contains(GSV + "\n" + RMC_VOID + "\n$PRHS ,RMC,"));
        assertTrue(nmea, nmea.contains(RMC_BAD_CHECKSUM + "\n$PRHS ,RMC,"));
        String gpx = logFile(".gpx");
        // Exactly two track points: splitting on "<trkpt " gives one more piece than there are
        // matches.
        assertEquals(gpx, 2, gpx.split("<trkpt ").length - 1);
        // This track point pairs GGA's 545.4 elevation with the first RMC's 150324 date and
        // 12:35:19.00 time.
        assertTrue(gpx, gpx.contains("<ele>545.4</ele><time>2024-03-15T12:35:19.00Z</time>"));
        // The GPX document is closed out when the service stops.
        assertTrue(gpx, gpx.endsWith("</trkseg>\n</trk>\n</gpx>\n"));
    }

    @Test
    public void bluetoothGpsGivesTheFixesAndIsReconnectedWhenLost() throws Exception {
        // This Bluetooth receiver is bonded and named in the preferences as the GPS to use. The
        // phone GPS is enabled as well, so the test can show that its location is ignored.
        BluetoothGPSDevice receiver = new BluetoothGPSDevice("00:11:22:33:44:66", "BT-GPS");
        ShadowSerialBluetoothDevice.bond(receiver);
        pref("BlueToothGPS", "true");
        pref("BlueToothAddress", receiver.address);
        ShadowLocationManager lm = phoneGps();
        MainActivity activity = host.start();
        // Reads the connection status through the activity's service binding; a RemoteException
        // fails the test.
        BooleanSupplier connected = () -> {
            try {
                return activity.mService.getBluetoothGPSConnectionStatus();
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        };
        assertTrue(host.runUntil(connected, 10000));

        IGPSService gps = host.service(Blue2CanService.class).mGPSServiceService;
        receiver.send(GGA);
        receiver.send(GSA);
        receiver.send(RMC);
        // Waits until the current location comes from the Bluetooth receiver.
        assertTrue(host.runUntil(() -> provider(gps).equals("bluetooth_gps"), 10000));
        // the phone's fix is left aside while the Bluetooth GPS is in use
        lm.simulateLocation(fix(1, 2));
        host.run(200);
        Location location = gps.getLocation();
        assertEquals("bluetooth_gps", location.getProvider());
        // The NMEA position converted to degrees as degrees + minutes/60: 48 + 7.038/60 and 11 +
        // 31/60.
        assertEquals(48 + 7.038 / 60, location.getLatitude(), 1e-6);
        assertEquals(11 + 31.0 / 60, location.getLongitude(), 1e-6);
        assertEquals(545.4, location.getAltitude(), 1e-9);
        // Knots are turned into m/s with the factor 0.5144445, so 22.4 knots ≈ 11.5236 m/s. The
        // accuracy is set to GSA's HDOP of 1.3.
        assertEquals(22.4f * 0.5144445f, location.getSpeed(), 1e-4);
        assertEquals(1.3f, location.getAccuracy(), 1e-6);

        // The lost link must be noticed, and the receiver reconnected once it returns, with no
        // user step in between.
        receiver.goAway();
        assertTrue(host.runUntil(() -> !connected.getAsBoolean(), 10000));
        receiver.comeBack();
        assertTrue(host.runUntil(connected, 10000));
    }

    /**
     * Wraps a RemoteException as a test failure so the call can be used inside a lambda.
     */
    private static String provider(IGPSService gps) {
        try {
            return gps.getLocation().getProvider();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void stopFromTheNotificationEndsTheForegroundService() {
        // Starting the app starts GPSService in the foreground.
        host.start();
        GPSService gps = host.service(GPSService.class);
        Notification notification = shadowOf(gps).getLastForegroundNotification();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification is also posted under id 1234, and the test later checks that
        // it is gone.
        assertEquals(notification, shadowOf(nm).getNotification(1234));

        // The notification's tap intent is used to build GPSServiceActivity directly, as a tap
        // would open it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        GPSServiceActivity screen = Robolectric.buildActivity(GPSServiceActivity.class, tap).setup().get();
        screen.findViewById(R.id.button_stop_gps).performClick();
        assertTrue(screen.isFinishing());
        // The service stops itself some time after the click, so the test polls for it.
        assertTrue(host.runUntil(() -> shadowOf(gps).isStoppedBySelf(), 5000));
        assertNull(shadowOf(nm).getNotification(1234));
        assertTrue(shadowOf(gps).isForegroundStopped());
        // its loop ends and lets the phone sleep again
        assertTrue(host.runUntil(() -> !gps.wl.isHeld(), 5000));
    }

    @Test
    public void sensorEventsBecomePrhsSentencesAtMostOncePerLogDelay() throws Exception {
        // The accelerometer and gyroscope are registered before the app starts.
        ShadowSensorManager sm = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sm.addSensor(accelerometer);
        sm.addSensor(gyroscope);
        host.start();
        NMEADisplay log = host.service(GPSService.class).nmeaDisp;

        // About 2.6 s of paired events, one pair every 100 ms, so roughly 26 events per sensor.
        long end = System.currentTimeMillis() + 2600;
        while (System.currentTimeMillis() < end) {
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0.5f, -0.25f, 9.75f}).build());
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[] {0.125f, 0f, -1f}).build());
            host.run(100);
        }
        List<String> logged;
        synchronized (log) {
            // Copies the filled part of the log's buffer while holding its lock, so buffer and
            // bufferIndex are read together.
            logged = Arrays.asList(Arrays.copyOf(log.buffer, log.bufferIndex));
        }
        List<String> acc = logged.stream().filter(line -> line.startsWith("$PRHS ,ACC,")).collect(Collectors.toList());
        List<String> gyr = logged.stream().filter(line -> line.startsWith("$PRHS ,GYR,")).collect(Collectors.toList());
        // At most one sentence per more than 999 ms over 2.6 s allows two or three, depending on
        // where the first one lands.
        assertTrue(acc.toString(), acc.size() >= 2 && acc.size() <= 3);
        assertTrue(acc.get(0), acc.get(0).startsWith("$PRHS ,ACC,0.5,-0.25,9.75,"));
        // Values are printed with Java's float formatting, so 0f appears as 0.0 and -1f as -1.0.
        assertTrue(gyr.get(0), gyr.get(0).startsWith("$PRHS ,GYR,0.125,0.0,-1.0,"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long last = 0;
        // Each ACC sentence must carry a valid NMEA checksum: the XOR of every character between $
        // and *, written as two upper-case hex digits.
        for (String sentence : acc) {
            int star = sentence.indexOf('*');
            String body = sentence.substring(1, star);
            int sum = 0;
            for (char c : body.toCharArray()) {
                sum ^= c;
            }
            assertEquals(sentence, String.format("%02X", sum), sentence.substring(star + 1));
            // The last field is a UTC timestamp. Successive ones must be more than 999 ms apart,
            // and since last starts at 0 the first always passes.
            long time = utc.parse(body.substring(body.lastIndexOf(',') + 1)).getTime();
            assertTrue(sentence, time - last > 999);
            last = time;
        }
    }

    @Test
    public void compassAndOrientationQueriesFollowTheSensorsAndTheDeclination() throws Exception {
        pref("SwitchEXIFImageDirection", "true");
        ShadowSensorManager sm = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sm.addSensor(accelerometer);
        sm.addSensor(magnetic);
        sm.addSensor(orientation);
        VMS333Device device = bondVMS333();
        MainActivity activity = startConnected(device);
        // before any fix GPSService answers with a placeholder
        assertEquals("test_gps", host.service(Blue2CanService.class).mGPSServiceService.getLocation().getProvider());

        // Gravity straight down the z axis means the phone lies flat. The magnetic field's
        // horizontal part lies along +x.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.8f}).build());
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetic).setValues(new float[] {30f, 0f, -40f}).build());
        // Orientation sensor values in Android's order: azimuth 30, pitch -10, roll 5. Only
        // elements 1 to 3 of each returned array are compared below.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {30f, -10f, 5f}).build());
        // the phone lies flat with magnetic north along its x axis: it points west
        assertArrayEquals(new float[] {270f, 0f, 0f}, Arrays.copyOfRange(activity.mService.getFusedOrientationData(), 1, 4), 1e-3f);
        // the orientation sensor's pitch and roll are mapped to 0..360
        assertArrayEquals(new float[] {30f, 5f, 10f}, Arrays.copyOfRange(activity.mService.getOrientationData(), 1, 4), 1e-3f);

        // a fix from the VMS device near Washington gives a westerly declination of 10.x degrees;
        // the heartbeat then sends the compass with it, both cut to one decimal
        device.send("$GPRMC,123519.00,A,3854.000,N,07702.000,W,000.0,000.0,150324,,*25");
        // The position is 38 + 54/60 = 38.9 N and 77 + 2/60 ≈ 77.033 W. The test waits through
        // heartbeats until an HDG with that heading and variation is relayed.
        assertTrue(device.received().toString(),
                host.runUntil(() -> device.received().contains("$HCHDG,270.0,,,10.0,W*0F"), 10000));
    }
}
