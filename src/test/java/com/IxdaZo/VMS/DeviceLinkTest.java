package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.BluetoothGPSDevice;
import standin.SerialDevice;
import standin.ShadowSerialBluetoothDevice;
import standin.VMS333Device;

/**
 * The Bluetooth link to a VMS-333 (Blue2CanService, NMEABlue2Can, BluetoothConnection), from the
 * start of the app, with the stand-in unit on the far end.
 */
public class DeviceLinkTest extends AppTestCase {

    static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
    static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    static final long FIX_MILLIS = 764426119000L; // 23 Mar 1994 12:35:19 UTC

    private boolean await(BooleanSupplier condition) {
        return host.runUntil(condition, 60000);
    }

    /** A short press as the finger gives it: down, then up. */
    private void press(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
        host.run(100);
    }

    private static boolean receivedAfter(SerialDevice device, int from, String line) {
        List<String> lines = device.received();
        return lines.subList(from, lines.size()).contains(line);
    }

    /** The latitude of a history entry (MainActivity.GPSData). */
    private static double latitude(Object entry) throws Exception {
        java.lang.reflect.Field gp = entry.getClass().getDeclaredField("gp");
        gp.setAccessible(true);
        return ((LatLng) gp.get(entry)).latitude;
    }

    @Test
    public void linkIsShownLostAndRegainedPastEightAttempts() {
        VMS333Device device = bondVMS333();
        MainActivity main = startConnected(device);
        Blue2CanService b2c = host.service(Blue2CanService.class);
        GPSService gps = host.service(GPSService.class);
        assertTrue(await(() -> main.B2CConnectedDeviceCount == 1 && gps.bBlue2CanConnected));

        device.goAway();
        assertTrue(await(() -> main.B2CConnectedDeviceCount == 0 && !gps.bBlue2CanConnected));

        main.but4.performClick();
        press(main.but1);
        ConfigureDataActivity configure = host.startedActivity(main, ConfigureDataActivity.class).get();
        assertFalse(configure.vmsStatus.bState);
        // the unit stays away for more attempts than GPSService has connection slots
        assertTrue(host.runUntil(() -> b2c.BTAddressIndex > GPSService.maxB2CCount, 200000));

        int sent = device.received().size();
        device.comeBack();
        assertTrue(await(() -> configure.vmsStatus.bState && receivedAfter(device, sent, "$f")));
        assertTrue(gps.bBlue2CanConnected);
    }

    @Test
    public void twoUnitsAreBothSetUpAndStayCountedWhenOneIsStartedTwice() throws Exception {
        VMS333Device kestrel = new VMS333Device("5C:F3:70:A1:B2:C3", "RHS_VMS_Kestrel");
        VMS333Device blue2can = new VMS333Device("00:1A:7D:DA:71:13", "Blue2Can");
        VMS333Device other = new VMS333Device("00:11:22:33:44:99", "VMS333"); // a name the scanner skips
        ShadowSerialBluetoothDevice.bond(kestrel);
        ShadowSerialBluetoothDevice.bond(blue2can);
        ShadowSerialBluetoothDevice.bond(other);
        MainActivity main = host.start();
        Blue2CanService b2c = host.service(Blue2CanService.class);
        assertTrue(await(() -> b2c.bEmitting));
        // Two discoveries list the unit while the main thread is busy: its first start has not
        // run when the second is taken, so the unit is started twice.
        b2c.onB2CAddressListUpdate(new String[] { "VMS" + kestrel.address });
        b2c.onB2CAddressListUpdate(new String[] { "VMS" + kestrel.address });
        Thread.sleep(5500);
        assertTrue(await(() -> kestrel.received().contains("$f") && blue2can.received().contains("$f")
                && main.B2CConnectedDeviceCount == 2));
        host.run(8000);
        assertEquals(2, main.B2CConnectedDeviceCount);
        assertTrue(kestrel.isConnected() && blue2can.isConnected());
        assertTrue(other.received().isEmpty());
    }

    @Test
    public void liveDataMovesOverlayAndHistoriesReturnAfterReconnect() throws Exception {
        VMS333Device device = bondVMS333();
        MainActivity main = startConnected(device);
        device.send(RMC);
        device.send(GGA);
        String time = (main.bScreenWHLT720 ? "U" : "U ") + main.sdfTime.format(new Date(FIX_MILLIS));
        assertTrue(await(() -> time.equals(main.formattedTime) && "Q1T8".equals(main.formattedFixTrack)));
        assertTrue(main.formattedLatitude.startsWith("N 48.117"));
        assertTrue(main.formattedLongitude.startsWith("E 11.51666"));
        assertEquals("K 22", main.formattedSpeed);
        assertEquals("B 84", main.formattedBearing);
        assertEquals("A 545.4", main.formattedAltitude);

        int sent = device.received().size();
        device.send("$X");
        device.send("$PRHS,RMT,1*2A");
        device.send("$PRHS,RMT,0*2B");
        // numbered trigger 2: 13 is its press, 12 its release
        device.send("$PRHS,RMT,13*50");
        device.send("$PRHS,RMT,12*51");
        // a release makes the app ask the unit for its intervalometry state
        assertTrue(await(() -> receivedAfter(device, sent, "$I") && main.historicalPhotoDataIndex == 1
                && main.historicalFTPressIndex == 2 && main.historicalFTReleaseIndex == 2));
        assertEquals(1, main.historicalGPSDataIndex);

        // the screen is built anew and pulls the four histories back from the service
        host.main.pause().stop().destroy();
        MainActivity again = host.start();
        assertTrue(await(() -> again.historicalFTReleaseIndex == 2));
        assertEquals(1, again.historicalGPSDataIndex);
        assertEquals(1, again.historicalPhotoDataIndex);
        assertEquals(2, again.historicalFTPressIndex);
        assertEquals(48.1173, latitude(again.historicalGPSData[0]), 1e-4);
        assertEquals(48.1173, latitude(again.historicalPhotoData[0]), 1e-4);
        assertEquals(48.1173, latitude(again.historicalFTPress[0]), 1e-4);
        assertEquals(48.1173, latitude(again.historicalFTRelease[0]), 1e-4);
    }

    @Test
    public void gpsFixFromGpsServiceIsRelayedToUnit() {
        BluetoothGPSDevice receiver = new BluetoothGPSDevice("00:11:22:33:44:66", "GPS-66");
        ShadowSerialBluetoothDevice.bond(receiver);
        new MMMSharedPreferences(host.app).edit()
                .putString("SwitchUseBluetoothGPS", "$UseBluetoothGPS_ON")
                .putString("BlueToothGPS", "true")
                .putString("BlueToothAddress", receiver.address).commit();
        VMS333Device device = bondVMS333();
        startConnected(device);
        assertTrue(await(receiver::isConnected));

        String noFix = "$GPRMC,,V,,,,,,,,,,N*53";
        receiver.send(noFix);
        receiver.send(RMC);
        receiver.send(GGA);
        assertTrue(await(() -> device.received().contains(RMC) && device.received().contains(GGA)));
        assertFalse(device.received().contains(noFix));
    }

    @Test
    public void stopScreenFromNotificationSnapsAndStops() {
        VMS333Device device = bondVMS333();
        MainActivity main = startConnected(device);
        Blue2CanService b2c = host.service(Blue2CanService.class);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(b2c.notifyUniqueNumber);
        Activity stop = Robolectric.buildActivity(Blue2CanServiceStopActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();

        assertFalse(device.received().contains("$Z"));
        stop.findViewById(R.id.button_trigger_blue2can).performClick();
        assertTrue(await(() -> device.received().contains("$Z")));

        stop.findViewById(R.id.button_stop_blue2can).performClick();
        assertTrue(stop.isFinishing());
        assertTrue(await(() -> shadowOf(b2c).isStoppedBySelf() && main.B2CConnectedDeviceCount == 0));
        assertNull(shadowOf(manager).getNotification(b2c.notifyUniqueNumber));
    }

    @Test
    public void unitThatNeverAnswersStaysLinkedAndMalformedLinesAreSkipped() {
        SerialDevice silent = new SerialDevice("00:11:22:33:44:77", "VMS-333") {
            @Override
            protected void onLine(String line) {
            }
        };
        ShadowSerialBluetoothDevice.bond(silent);
        MainActivity main = host.start();
        // the setup goes out in full without waiting for answers, and the heartbeat follows
        assertTrue(await(() -> silent.received().contains("$f")));
        int setup = silent.received().size();
        assertTrue(await(() -> silent.received().subList(setup, silent.received().size()).stream()
                .filter("$X"::equals).count() >= 2 && main.B2CConnectedDeviceCount == 1));
        assertTrue(main.formattedTime.startsWith("u") || main.formattedTime.startsWith("U*"));
        String fixTrack = main.formattedFixTrack;

        silent.send("$GPRMC,123519,A,4807.038,N,01131.000,E");
        silent.send("$GPGGA,123519,4807.038,N");
        silent.send("\u0001\u00ff$%,,*");
        silent.send(RMC.replace("4807.038,N", "3723.200,S"));
        assertTrue(await(() -> main.formattedLatitude.startsWith("S 37.3866")));
        assertEquals(1, main.rmcCounter);
        assertEquals(fixTrack, main.formattedFixTrack);
        assertEquals(1, main.B2CConnectedDeviceCount);
    }
}
