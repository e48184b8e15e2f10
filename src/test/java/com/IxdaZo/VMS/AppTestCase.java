package com.IxdaZo.VMS;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowSerialBluetoothDevice;
import standin.VMS333Device;

/**
 * Base of the job tests: each test runs the app through AppHost, the way StartApp does, and
 * ends everything it started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected AppHost host;

    @Before
    public void setUpHost() {
        host = new AppHost();
    }

    @After
    public void tearDownHost() {
        host.shutdown();
    }

    /** Bonds a stand-in VMS-333 under a name the app's scanner accepts. */
    protected VMS333Device bondVMS333() {
        VMS333Device device = new VMS333Device("00:11:22:33:44:55", "VMS-333");
        ShadowSerialBluetoothDevice.bond(device);
        return device;
    }

    /** Starts the app with a bonded VMS-333 and waits until the app has sent it its setup. */
    protected MainActivity startConnected(VMS333Device device) {
        MainActivity activity = host.start();
        if (!host.runUntil(() -> device.received().contains("$f"), 30000)) {
            throw new AssertionError("the VMS-333 was not connected: " + device.received());
        }
        return activity;
    }
}
