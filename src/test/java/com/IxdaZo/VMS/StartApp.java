package com.IxdaZo.VMS;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowSerialBluetoothDevice;
import standin.VMS333Device;

/**
 * The app's start under Robolectric: `mvn -B test -Dtest=StartApp [-Dstart.seconds=N]`.
 * The host (AppHost) grants the permissions, bonds a stand-in VMS-333, starts MainActivity and
 * runs the services it starts; after the given time it prints the screen and the files written.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost host = new AppHost();
        standin.TileServer.start(); // stands in for the OSM tile servers, as the HTTP proxy (http.proxyHost/Port)
        VMS333Device device = new VMS333Device("00:11:22:33:44:55", "VMS-333");
        ShadowSerialBluetoothDevice.bond(device);
        MainActivity activity = host.start();
        host.run(1000L * Long.getLong("start.seconds", 10L));

        System.out.println("== screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "   ");
        System.out.println("== overlay: " + activity.formattedDate + " " + activity.formattedTime + " " + activity.formattedLatitude + " " + activity.formattedLongitude
                + " " + activity.formattedAltitude + " " + activity.formattedBearing + " " + activity.formattedFixTrack + " " + activity.formattedSpeed
                + " devices " + activity.B2CConnectedDeviceCount);
        System.out.println("== device received: " + device.received());
        System.out.println("== files under " + host.sdCard() + ":");
        list(new File(host.sdCard()), "   ");
        host.shutdown();
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName() + " \""
                    + ((TextView) view).getText().toString().replace("\n", "\\n") + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void list(File file, String indent) {
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File child : files) {
            System.out.println(indent + child.getName() + (child.isDirectory() ? "/" : " (" + child.length() + " bytes)"));
            if (child.isDirectory()) {
                list(child, indent + "   ");
            }
        }
    }
}
