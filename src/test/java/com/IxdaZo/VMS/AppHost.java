package com.IxdaZo.VMS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ShadowSerialBluetoothDevice;

/**
 * Plays Android's part around the app under Robolectric, and no more: grants the manifest's
 * permissions as the install of a low-target app does, runs the services that the app starts
 * (startService intents) and hands their binders to the app's bindService calls, builds
 * MainActivity through its lifecycle, and lets time pass on the main looper while the app's
 * own threads run.
 */
public class AppHost {

    public final MediaMapperVMSApplication app;
    public final ShadowApplication shadowApp;
    public ActivityController<MainActivity> main;
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId = 0;
    private long discoveryStarted = 0;
    private static final long DISCOVERY_MILLIS = 500;

    public AppHost() {
        app = (MediaMapperVMSApplication) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowApp.grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
    }

    /** The storage root the app writes under. */
    public String sdCard() {
        return app.SDCardPath;
    }

    /**
     * Starts the app as the launcher does. The services that it binds are created first, so that
     * their binders are there when the app binds them, as Android's BIND_AUTO_CREATE would.
     */
    public MainActivity start() {
        service(GPSService.class);
        service(Blue2CanService.class);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        run(300);
        return main.get();
    }

    /** The running instance of a service, created (and its binder offered) on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            Intent intent = new Intent(app, type);
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    controller.get().onBind(intent));
            idle();
        }
        return controller.get();
    }

    public boolean isRunning(Class<? extends Service> type) {
        return services.containsKey(type);
    }

    /** Destroys a service, as Android does once it is stopped and no longer bound. */
    public void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Runs the app for the given time: service starts, main-looper messages and the app's threads. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        long tick = System.currentTimeMillis();
        do {
            deliverStartedServices();
            finishDiscovery();
            // the main looper's clock keeps pace with the real time that the app's threads see
            long now = System.currentTimeMillis();
            idleFor(now - tick);
            tick = now;
            destroyStoppedServices();
            sleep(25);
        } while (System.currentTimeMillis() < end);
        deliverStartedServices();
        idle();
    }

    /** Runs until the condition holds, at most the given time; returns whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(50);
        }
        return true;
    }

    /** The activity that the app started last (startActivity or startActivityForResult), built and resumed. */
    public <T extends Activity> ActivityController<T> startedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        run(100);
        return controller;
    }

    /**
     * A Bluetooth discovery that the app started ends after a while, as the radio's does: each
     * stand-in device in range is reported found, then the discovery finishes.
     */
    private void finishDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering()) {
            discoveryStarted = 0;
            return;
        }
        long now = System.currentTimeMillis();
        if (discoveryStarted == 0) {
            discoveryStarted = now;
        } else if (now - discoveryStarted > DISCOVERY_MILLIS) {
            adapter.cancelDiscovery();
            discoveryStarted = 0;
            for (BluetoothDevice device : ShadowSerialBluetoothDevice.inRange()) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
            }
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Robolectric lists bindService intents among the started ones; Android starts nothing
            // for them. Every start the app sends carries a command extra, its binds none.
            if (intent.getExtras() == null) {
                continue;
            }
            Class<? extends Service> type = serviceClass(intent.getComponent());
            service(type);
            @SuppressWarnings("unchecked")
            ServiceController<Service> controller = (ServiceController<Service>) services.get(type);
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * A service that stopped itself ends once its clients are gone: Blue2CanService once no
     * activity binds it, GPSService once Blue2CanService (which binds it for good) has ended.
     */
    private void destroyStoppedServices() {
        for (Class<? extends Service> type : services.keySet().toArray(new Class[0])) {
            Service service = services.get(type).get();
            if (!shadowOf(service).isStoppedBySelf()) {
                continue;
            }
            boolean bound = false;
            if (type == Blue2CanService.class) {
                bound = main != null && !main.get().isFinishing();
            } else if (type == GPSService.class) {
                bound = services.containsKey(Blue2CanService.class);
            }
            if (!bound) {
                destroy(type);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends what is still running: the activity and every service, so that no thread outlives a test. */
    public void shutdown() {
        ShadowSerialBluetoothDevice.reset();
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        for (Class<? extends Service> type : services.keySet().toArray(new Class[0])) {
            destroy(type);
        }
    }
}
