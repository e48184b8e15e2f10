package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothGPSDevice;
import standin.ShadowSerialBluetoothDevice;
import standin.VMS333Device;

/** Configure → Data and the screens it opens: the device pickers, Add Manually, Help; Feature Triggers. */
public class SettingsScreensTest extends AppTestCase {

    /** Configure → Data, held for the given time, as the user presses it; waits for the service. */
    static ActivityController<ConfigureDataActivity> openData(AppHost host, MainActivity main, long holdMillis) {
        main.but4.performClick();
        host.run(100);
        long t = SystemClock.uptimeMillis();
        main.but1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.run(holdMillis);
        main.but1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ActivityController<ConfigureDataActivity> data = host.startedActivity(main, ConfigureDataActivity.class);
        host.runUntil(() -> data.get().mService != null, 10000);
        return data;
    }

    /** The screen that `from` started for a result, built from that intent and resumed. */
    static <T extends Activity> ActivityController<T> opened(AppHost host, Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, started.intent).setup();
        host.run(100);
        return c;
    }

    /** Clicks a picker on the Data screen (which pauses) and opens the screen it starts. */
    static <T extends Activity> ActivityController<T> pick(AppHost host, ActivityController<ConfigureDataActivity> data, int id, Class<T> type) {
        data.get().findViewById(id).performClick();
        data.pause();
        return opened(host, data.get(), type);
    }

    /** The picked screen finished: its result goes back to the Data screen, which resumes. */
    static void back(AppHost host, ActivityController<ConfigureDataActivity> data, Activity picker, int requestCode) {
        assertTrue(picker.isFinishing());
        shadowOf(data.get()).receiveResult(shadowOf(data.get()).getNextStartedActivityForResult() == null
                ? new Intent() : new Intent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        data.resume();
        host.run(100);
    }

    String pref(String key) {
        return new MMMSharedPreferences(host.app).getString(key, null);
    }

    static String text(Activity a, int id) {
        return ((ButtonSelectView) a.findViewById(id)).text;
    }

    static void check(RadioGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton && ((RadioButton) child).getText().toString().equals(label)) {
                ((RadioButton) child).setChecked(true);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    static String labels(RadioGroup group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton b = (RadioButton) child;
                sb.append(sb.length() > 0 ? "|" : "").append(b.isChecked() ? "*" : "").append(b.getText());
            }
        }
        return sb.toString();
    }

    @Test
    public void configureDataSendsTogglesShowsLightsAndErrorsAndRestartsOnExifChange() {
        VMS333Device device = bondVMS333();
        MainActivity main = startConnected(device);
        ActivityController<ConfigureDataActivity> c = openData(host, main, 2200);
        ConfigureDataActivity data = c.get();
        assertEquals(View.VISIBLE, data.findViewById(R.id.Advanced).getVisibility());
        assertTrue(host.runUntil(() -> data.vmsStatus.bState, 10000));
        assertFalse(data.gpsStatus.bState || data.blue2Can_1_Status.bState || data.blue2Can_2_Status.bState);

        ((ToggleButton) data.findViewById(R.id.SwitchGPSData)).performClick();
        ((ToggleButton) data.findViewById(R.id.SwitchUseAndroidGPS)).performClick();
        assertEquals("$UseAndroidGPS_ON", pref("SwitchUseAndroidGPS"));
        ToggleButton bluetoothGPS = data.findViewById(R.id.SwitchUseBluetoothGPS);
        bluetoothGPS.performClick();
        assertFalse(((ToggleButton) data.findViewById(R.id.SwitchUseAndroidGPS)).isChecked());
        assertEquals("$UseAndroidGPS_OFF", pref("SwitchUseAndroidGPS"));
        assertEquals("true", pref("BlueToothGPS"));
        assertTrue(host.runUntil(() -> device.received().contains("$UseBluetoothGPS_ON"), 5000));
        assertEquals("1", device.value("G"));
        assertEquals("$PRHS,CMD,G,1", pref("SwitchGPSData"));

        device.setValue("E", "81");
        data.findViewById(R.id.ReturnErrorsButton).performClick();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog errors = ShadowDialog.getLatestDialog();
        assertEquals("VMS-333 Error Value: 129", shadowOf(errors).getTitle().toString());
        assertTrue(((CheckBox) errors.findViewById(R.id.sio0_in_bfr_overflow)).isChecked());
        assertTrue(((CheckBox) errors.findViewById(R.id.Bluetooth_Timeout_Error)).isChecked());
        assertFalse(((CheckBox) errors.findViewById(R.id.sio0_out_bfr_overflow)).isChecked());
        errors.dismiss();

        device.goAway();
        assertTrue(host.runUntil(() -> !data.vmsStatus.bState, 15000));

        ((ToggleButton) data.findViewById(R.id.SwitchEXIFImageDirection)).performClick();
        c.pause();
        Intent restart = host.shadowApp.peekNextStartedService();
        assertEquals("restart", new String(restart.getByteArrayExtra("B2CCommand")));
        Blue2CanService service = host.service(Blue2CanService.class);
        assertTrue(host.runUntil(() -> service.bEXIFImageDirection, 10000));
    }
}
