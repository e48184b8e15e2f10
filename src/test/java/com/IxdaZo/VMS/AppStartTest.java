package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, its screens, options menu, keys and crash report (MainActivity as the start builds it). */
public class AppStartTest extends ScreenTestCase {

    @Test
    public void startMakesFoldersStartsServicesAndShowsHome() {
        activity = host.start();
        host.runUntil(() -> !"Loading...".equals(activity.citvHolder[11].buttonText), 10000);

        String root = host.sdCard();
        assertNotNull(root);
        assertFalse(root.endsWith(File.separator));
        for (String folder : new String[] {"gps", "log", "osm", "kml", "kml/icon"}) {
            assertTrue(folder, new File(root, "VMSMobile/" + folder + "/.nomedia").exists());
        }
        assertTrue(new File(root, "VMSMobile/help/vms333_user_guide.pdf").length() > 0);
        assertTrue(new File(root, "VMSMobile/feature_definitions/mark_features_template.txt").length() > 0);
        assertTrue(new File(root, "VMSMobile/feature_icons").isDirectory());

        assertNotNull(shadowOf(host.service(GPSService.class)).getLastForegroundNotification());
        assertNotNull(shadowOf(host.service(Blue2CanService.class)).getLastForegroundNotification());
        assertNotNull(activity.mService);

        assertEquals("Red", activity.citvHolder[0].buttonText);
        assertEquals("Gate", activity.citvHolder[11].buttonText);
        assertEquals("VMS Mobile Home", activity.getTitle());
        assertEquals(List.of("Control\nCamera & LRF", "Mark\nFeatures", "Intervalometry\nOFF", " \nConfigure"), buttons(activity));
        assertNotNull(activity.findViewById(R.id.map));
    }

    @Test
    public void screensOpenFromHomeAndBackReturns() {
        activity = host.start();

        click("Control Camera & LRF");
        assertEquals("Camera Control", activity.getTitle());
        assertTrue(buttons(activity).containsAll(List.of("Shutter\nOnly", "Focus and\nShutter", "Fire\nLRF", "Fire LRF\nand DSLR")));
        back(activity);
        assertEquals("VMS Mobile Home", activity.getTitle());

        click("Mark Features");
        assertEquals("Mark Features", activity.getTitle());
        back(activity);

        click("Configure");
        assertEquals("Configure", activity.getTitle());
        assertTrue(buttons(activity).containsAll(List.of("Parameters", "Feature\nTriggers", "Feature\nDefinitions", "Offline\nMaps", "Load\nKML")));
        click("Offline Maps");
        assertEquals("Offline Maps", activity.getTitle());
        back(activity);
        assertEquals("Configure", activity.getTitle());

        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Terminal", activity.getTitle());
        assertTrue(buttons(activity).containsAll(List.of(" Send ", " Exit ")));
        back(activity);
        assertEquals("Configure", activity.getTitle());
        back(activity);
        assertEquals("VMS Mobile Home", activity.getTitle());
    }

    @Test
    public void volumeKeysSwitchDebugLoggingOnHome() {
        activity = host.start();
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("1", activity.preferences.getString("DEBUG", ""));
        assertEquals("1", System.getProperty("DEBUG"));
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("0", activity.preferences.getString("DEBUG", ""));
        assertEquals("0", System.getProperty("DEBUG"));
        assertEquals("VMS Mobile Home", activity.getTitle());
    }

    @Test
    public void optionsMenuTogglesPanelKeepsMapTypeAndOpensHelp() {
        activity = host.start();

        menu(activity, 2);
        assertTrue(buttons(activity).isEmpty());
        menu(activity, 2);
        assertEquals(4, buttons(activity).size());

        menu(activity, 4);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.googleMap.getMapType());
        menu(activity, 5);
        assertEquals(GoogleMap.MAP_TYPE_NONE, activity.googleMap.getMapType());
        assertEquals(1, activity.googleMap.getTileOverlays().size());
        menu(activity, 3);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, activity.googleMap.getMapType());

        click("Configure");
        menu(activity, 12);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getData().getPath().endsWith("VMSMobile/help/vms333_user_guide.pdf"));

        restart();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, host.main.get().googleMap.getMapType());
    }

    @Test
    public void exitStopsBothServicesAndFinishes() {
        activity = host.start();
        menu(activity, 13);
        assertTrue(activity.isFinishing());
        host.main.pause().stop().destroy();
        assertTrue(host.runUntil(() -> !host.isRunning(Blue2CanService.class) && !host.isRunning(GPSService.class), 20000));
    }

    @Test
    public void crashReportIsOfferedAtTheNextStartWithTheSameImei() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler runtime = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            host.start();
            String imei = host.main.get().IMEI;
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
            File trace = new File(host.sdCard(), "VMSMobile/VMS_MOBILE_stack.trace");
            assertTrue(trace.exists());
            assertEquals(1, passedOn.size());

            restart();
            MainActivity next = host.main.get();
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(offer);
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(100);
            Intent chooser = shadowOf(next).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("VMS_MOBILE_stack.trace " + imei, send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
            assertFalse(trace.exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(runtime);
        }
    }

    /** Ends MainActivity and starts it again, as the launcher does on the next start. */
    private void restart() {
        host.main.pause().stop().destroy();
        host.start();
    }

    static List<String> buttons(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof android.widget.Button && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void key(MainActivity activity, int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        host.run(100);
    }

    private void back(MainActivity activity) {
        key(activity, KeyEvent.KEYCODE_BACK);
    }

    private void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run(100);
    }
}
