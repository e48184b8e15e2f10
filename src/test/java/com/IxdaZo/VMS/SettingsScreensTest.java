/*
 * Drives Configure → Data and the screens it starts, one Activity at a time, with Robolectric
 * controllers in place of the platform's back stack. openData presses the Data button for a chosen
 * time; pick clicks a picker, pauses the Data screen and builds the started screen from its
 * intent; back hands the finished screen's result to the Data screen and resumes it. opened keeps
 * that intent in started, so each back must follow its own pick before the next pick replaces it.
 * Stored choices are read back through MMMSharedPreferences, and the bonded device objects supply
 * what the devices send and record what they get.
 */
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
        // but4 opens Configure; but1 is then pressed with raw touch events so the press can be
        // held.
        main.but4.performClick();
        host.run(100);
        long t = SystemClock.uptimeMillis();
        // Both events carry the same time t; the hold comes from running the host holdMillis
        // between them, and a 2200 ms hold shows the Advanced section while 0 leaves it hidden.
        main.but1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.run(holdMillis);
        main.but1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // The Data screen that main started is built from its intent, and the wait gives it up to
        // 10 s to bind its service.
        ActivityController<ConfigureDataActivity> data = host.startedActivity(main, ConfigureDataActivity.class);
        host.runUntil(() -> data.get().mService != null, 10000);
        return data;
    }

    /** The intent of the screen opened last. */
    Intent started;

    /** The screen that `from` started for a result, built from that intent and resumed. */
    <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        // Takes the next intent started for a result and checks it targets type; setup() then
        // creates, starts and resumes the screen.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        started = next.intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, started).setup();
        host.run(100);
        return c;
    }

    /** Clicks a picker on the Data screen (which pauses) and opens the screen it starts. */
    <T extends Activity> ActivityController<T> pick(ActivityController<ConfigureDataActivity> data, int id, Class<T> type) {
        data.get().findViewById(id).performClick();
        // The Data screen is paused, as it would be when the picker covers it.
        data.pause();
        return opened(data.get(), type);
    }

    /** The picked screen finished: its result goes back to the Data screen, which resumes. */
    void back(ActivityController<ConfigureDataActivity> data, Activity picker) {
        assertTrue(picker.isFinishing());
        // The picker must have finished; its result code and intent go back under the intent kept
        // in started.
        shadowOf(data.get()).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        data.resume();
        host.run(100);
    }

    String pref(String key) {
        // null when the key was never stored.
        return new MMMSharedPreferences(host.app).getString(key, null);
    }

    static String text(Activity a, int id) {
        // Reads ButtonSelectView's text field, the value the picker button shows.
        return ((ButtonSelectView) a.findViewById(id)).text;
    }

    static void check(RadioGroup group, String label) {
        // Checks the first RadioButton whose text equals label and returns; an AssertionError when
        // none matches.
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
                // Buttons joined by "|", the checked one marked with "*", for example
                // "00:AA:BB:CC:DD:01|*Any Blue2Can|None".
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
        // The VMS lamp lights once the link is up, while the GPS and both Blue2Can lamps stay
        // dark.
        assertTrue(host.runUntil(() -> data.vmsStatus.bState, 10000));
        assertFalse(data.gpsStatus.bState || data.blue2Can_1_Status.bState || data.blue2Can_2_Status.bState);

        ((ToggleButton) data.findViewById(R.id.SwitchGPSData)).performClick();
        ((ToggleButton) data.findViewById(R.id.SwitchUseAndroidGPS)).performClick();
        // GPS data and Android GPS were switched on above; switching Bluetooth GPS on below turns
        // Android GPS off again, so the two sources exclude each other, and each switch stores its
        // own preference.
        assertEquals("$UseAndroidGPS_ON", pref("SwitchUseAndroidGPS"));
        ToggleButton bluetoothGPS = data.findViewById(R.id.SwitchUseBluetoothGPS);
        bluetoothGPS.performClick();
        assertFalse(((ToggleButton) data.findViewById(R.id.SwitchUseAndroidGPS)).isChecked());
        assertEquals("$UseAndroidGPS_OFF", pref("SwitchUseAndroidGPS"));
        assertEquals("true", pref("BlueToothGPS"));
        // The Bluetooth GPS choice is sent to the device, and after the GPS data switch the device
        // holds 1 for G.
        assertTrue(host.runUntil(() -> device.received().contains("$UseBluetoothGPS_ON"), 5000));
        assertEquals("1", device.value("G"));
        assertEquals("$PRHS,CMD,G,1", pref("SwitchGPSData"));

        // Hex 81 is 128 + 1 = 129, the value the dialog title shows, and the checkboxes below
        // reflect it.
        device.setValue("E", "81");
        data.findViewById(R.id.ReturnErrorsButton).performClick();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog errors = ShadowDialog.getLatestDialog();
        assertEquals("VMS-333 Error Value: 129", shadowOf(errors).getTitle().toString());
        assertTrue(((CheckBox) errors.findViewById(R.id.sio0_in_bfr_overflow)).isChecked());
        assertTrue(((CheckBox) errors.findViewById(R.id.Bluetooth_Timeout_Error)).isChecked());
        assertFalse(((CheckBox) errors.findViewById(R.id.sio0_out_bfr_overflow)).isChecked());
        errors.dismiss();

        // With the device gone, the VMS lamp goes dark within 15 s.
        device.goAway();
        assertTrue(host.runUntil(() -> !data.vmsStatus.bState, 15000));

        ((ToggleButton) data.findViewById(R.id.SwitchEXIFImageDirection)).performClick();
        // Pausing after the EXIF switch starts Blue2CanService with the "restart" command, and the
        // running service takes up the new setting.
        c.pause();
        Intent restart = host.shadowApp.peekNextStartedService();
        assertEquals("restart", new String(restart.getByteArrayExtra("B2CCommand")));
        Blue2CanService service = host.service(Blue2CanService.class);
        assertTrue(host.runUntil(() -> service.bEXIFImageDirection, 10000));
    }

    @Test
    public void withNoUnitChosenALostBlue2CanDarkensItsOwnLamp() {
        VMS333Device vms = bondVMS333();
        BluetoothGPSDevice blue2can = new BluetoothGPSDevice("00:1A:7D:DA:71:13", "Blue2CAN");
        ShadowSerialBluetoothDevice.bond(blue2can);
        MainActivity main = startConnected(vms);
        // The wait ends once the Blue2CAN device is connected and MainActivity counts two
        // connected devices.
        assertTrue(host.runUntil(() -> blue2can.isConnected() && main.B2CConnectedDeviceCount == 2, 30000));
        // A 0 ms hold opens the Data screen without the Advanced section.
        ConfigureDataActivity data = openData(host, main, 0).get();
        assertTrue(host.runUntil(() -> data.vmsStatus.bState && data.blue2Can_1_Status.bState, 10000));

        // Losing the Blue2CAN device darkens lamp 1, while the VMS lamp stays lit.
        blue2can.goAway();
        assertTrue(host.runUntil(() -> !data.blue2Can_1_Status.bState, 15000));
        assertTrue(data.vmsStatus.bState);
    }

    @Test
    public void pickersOfferDiscoveredDevicesAndStoreTheChoice() {
        BluetoothGPSDevice blue2can = new BluetoothGPSDevice("00:AA:BB:CC:DD:01", "Blue2CAN");
        ShadowSerialBluetoothDevice.bond(blue2can);
        MainActivity main = host.start();
        // The address list is stored once the bonded Blue2CAN device has been found, so the picker
        // below can offer it.
        assertTrue(host.runUntil(() -> pref("Blue2CanAddressList") != null, 20000));
        ActivityController<ConfigureDataActivity> data = openData(host, main, 0);
        assertEquals(View.GONE, data.get().findViewById(R.id.Advanced).getVisibility());
        // Defaults stored for the logged-data and shutter-event switches before any change.
        assertEquals("$PRHS,CMD,Q,1", pref("SwitchLoggedData"));
        assertEquals("$PRHS,CMD,S,1", pref("SwitchDSLRShutterEvents"));

        ActivityController<SelectVMSDeviceActivity> vms = pick(data, R.id.setup_select_VMS333DMRTDevice, SelectVMSDeviceActivity.class);
        assertEquals("Select VMS device", ((TextView) vms.get().findViewById(R.id.select_parameter_generic_title)).getText().toString());
        RadioGroup group = vms.get().findViewById(R.id.select_parameter_generic_radiogroup);
        // The VMS picker offers one choice, checked by default, and OK returns it as bytes.
        assertEquals("*Any VMS333", labels(group));
        vms.get().findViewById(R.id.select_parameter_generic_button_ok).performClick();
        assertEquals("Any VMS333", new String(shadowOf(vms.get()).getResultIntent().getByteArrayExtra("VMS33DMRTDevice")));
        back(data, vms.get());
        assertEquals("Any VMS333", pref("VMS33DMRTDevice"));
        assertEquals("Any VMS333", text(data.get(), R.id.setup_select_VMS333DMRTDevice));

        ActivityController<SelectBlue2CanDeviceActivity> b1 = pick(data, R.id.setup_select_Blue2Can_1_Device, SelectBlue2CanDeviceActivity.class);
        group = b1.get().findViewById(R.id.select_parameter_generic_radiogroup);
        // The discovered address comes before the two fixed choices, and Any Blue2Can is checked
        // when nothing is stored.
        assertEquals("00:AA:BB:CC:DD:01|*Any Blue2Can|None", labels(group));
        check(group, "None");
        b1.get().findViewById(R.id.select_parameter_generic_button_ok).performClick();
        back(data, b1.get());
        // None is stored and shown on the button as picked.
        assertEquals("None", pref("Blue2Can_1_Device"));
        assertEquals("None", text(data.get(), R.id.setup_select_Blue2Can_1_Device));

        ActivityController<SelectBlue2CanDeviceActivity> b2 = pick(data, R.id.setup_select_Blue2Can_2_Device, SelectBlue2CanDeviceActivity.class);
        assertEquals("Select Blue2Can #2 device", ((TextView) b2.get().findViewById(R.id.select_parameter_generic_title)).getText().toString());
        check(b2.get().findViewById(R.id.select_parameter_generic_radiogroup), "00:AA:BB:CC:DD:01");
        b2.get().findViewById(R.id.select_parameter_generic_button_cancel).performClick();
        // Cancel returns RESULT_CANCELED, so nothing is stored for slot 2 and the button keeps its
        // default text.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b2.get()).getResultCode());
        back(data, b2.get());
        assertNull(pref("Blue2Can_2_Device"));
        assertEquals("Any Blue2Can", text(data.get(), R.id.setup_select_Blue2Can_2_Device));
    }

    @Test
    public void bluetoothPickerListsBondedDevicesAndOpensItsScreens() {
        MainActivity main = host.start();
        ActivityController<ConfigureDataActivity> data = openData(host, main, 0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the picker shows no list and asks the platform to enable it;
        // refusing shows a toast and finishes the picker.
        shadowOf(adapter).setEnabled(false);
        SelectBluetoothDeviceActivity none = pick(data, R.id.setup_select_BT_GPS, SelectBluetoothDeviceActivity.class).get();
        assertNull(none.findViewById(R.id.setup_SelectDevice_radiogroup));
        ShadowActivity.IntentForResult enable = shadowOf(none).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(none).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals(host.app.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        back(data, none);

        shadowOf(adapter).setEnabled(true);
        ShadowSerialBluetoothDevice.bond(new BluetoothGPSDevice("00:22:33:44:55:02", "Zeta GPS"));
        ShadowSerialBluetoothDevice.bond(new BluetoothGPSDevice("00:22:33:44:55:01", "Alpha GPS"));
        SelectBluetoothDeviceActivity select = pick(data, R.id.setup_select_BT_GPS, SelectBluetoothDeviceActivity.class).get();
        RadioGroup group = select.findViewById(R.id.setup_SelectDevice_radiogroup);
        // Bonded Zeta first and Alpha second, yet listed here in name order.
        assertEquals("Alpha GPS|Zeta GPS", labels(group));
        check(group, "Zeta GPS");
        select.findViewById(R.id.setup_SelectDevice_button_ok).performClick();
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // OK returns the address, not the name, and the device type "GPS"; the name is what the
        // Data button shows.
        assertEquals("00:22:33:44:55:02", new String(result.getByteArrayExtra("BlueToothAddress")));
        assertEquals("GPS", new String(result.getByteArrayExtra("DeviceType")));
        back(data, select);
        assertEquals("00:22:33:44:55:02", pref("BlueToothAddress"));
        assertEquals("Zeta GPS", text(data.get(), R.id.setup_select_BT_GPS));

        select = pick(data, R.id.setup_select_BT_GPS, SelectBluetoothDeviceActivity.class).get();
        // Reopened, the picker marks the stored choice.
        assertEquals("Alpha GPS|*Zeta GPS", labels(select.findViewById(R.id.setup_SelectDevice_radiogroup)));
        select.findViewById(R.id.setup_SelectDevice_pair_devices).performClick();
        // Pair Devices opens the platform's Bluetooth settings, and the picker finishes.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(select).getNextStartedActivity().getAction());
        back(data, select);

        select = pick(data, R.id.setup_select_BT_GPS, SelectBluetoothDeviceActivity.class).get();
        select.findViewById(R.id.setup_SelectDevice_add_manually).performClick();
        // Add Manually starts AddDeviceManuallyActivity for a result, set to store under
        // BlueToothAddress.
        AddDeviceManuallyActivity manually = opened(select, AddDeviceManuallyActivity.class).get();
        assertEquals("BlueToothAddress", manually.preferenceAddressName);
        back(data, select);

        int[] buttons = {R.id.setup_SelectDevice_add_manually_help_button, R.id.setup_SelectDevice_pair_devices_help_button,
            R.id.setup_SelectDevice_more_about_devices_help_button};
        String[] titles = {"More About Add Manually", "More About Pairing", "More About Devices"};
        int[] texts = {R.string.help_more_about_add_manually, R.string.help_pair_bluetooth_device, R.string.help_more_about_devices};
        // Each help button finishes the picker, so it is opened afresh each time; titles and texts
        // match buttons by index.
        for (int i = 0; i < 3; i++) {
            select = pick(data, R.id.setup_select_BT_GPS, SelectBluetoothDeviceActivity.class).get();
            select.findViewById(buttons[i]).performClick();
            HelpActivity help = host.startedActivity(select, HelpActivity.class).get();
            assertEquals(titles[i], ((TextView) help.findViewById(R.id.help_title)).getText().toString());
            assertEquals(texts[i], help.helpStringId);
            back(data, select);
        }
    }

    /** Opens Configure → Data → Bluetooth GPS picker, as the user does. */
    SelectBluetoothDeviceActivity openBluetoothPicker() {
        // One bonded device, so the picker shows a list.
        ShadowSerialBluetoothDevice.bond(new BluetoothGPSDevice("00:22:33:44:55:01", "Alpha GPS"));
        ActivityController<ConfigureDataActivity> data = openData(host, host.start(), 0);
        return pick(data, R.id.setup_select_BT_GPS, SelectBluetoothDeviceActivity.class).get();
    }

    @Test
    public void addManuallyStoresAndReturnsTheAddress() {
        SelectBluetoothDeviceActivity select = openBluetoothPicker();
        select.findViewById(R.id.setup_SelectDevice_add_manually).performClick();
        assertTrue(select.isFinishing());
        Intent intent = shadowOf(select).getNextStartedActivityForResult().intent;
        AddDeviceManuallyActivity manually = Robolectric.buildActivity(AddDeviceManuallyActivity.class, intent).setup().get();
        ((EditText) manually.findViewById(R.id.add_manually_address)).setText("00:11:22:aa:BB:cc");
        // The mixed-case address is kept exactly as typed, both in the result and in the
        // preferences, next to a fixed device name.
        manually.findViewById(R.id.add_manually_button_ok).performClick();
        assertTrue(manually.isFinishing());
        Intent result = shadowOf(manually).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(manually).getResultCode());
        assertEquals("Manual GPS Address", new String(result.getByteArrayExtra("BlueToothDevice")));
        assertEquals("00:11:22:aa:BB:cc", new String(result.getByteArrayExtra("BlueToothAddress")));
        assertEquals("Manual GPS Address", pref("BlueToothDevice"));
        assertEquals("00:11:22:aa:BB:cc", pref("BlueToothAddress"));

        // A fresh screen from the same intent; Cancel leaves no result intent.
        manually = Robolectric.buildActivity(AddDeviceManuallyActivity.class, intent).setup().get();
        manually.findViewById(R.id.add_manually_button_cancel).performClick();
        assertTrue(manually.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manually).getResultCode());
        assertNull(shadowOf(manually).getResultIntent());
    }

    /** Clicks the "#Token" link in the help text. */
    static void clickLink(HelpActivity help, String token) {
        // Finds the ClickableSpan that covers exactly the token text and calls onClick as a tap
        // would; an AssertionError listing the text when none matches.
        TextView view = help.findViewById(R.id.help_text);
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(token)) {
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link " + token + " in " + text);
    }

    @Test
    public void helpShowsItsTextAndFollowsItsLinks() {
        SelectBluetoothDeviceActivity select = openBluetoothPicker();
        select.findViewById(R.id.setup_SelectDevice_more_about_devices_help_button).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals("More About Devices", ((TextView) help.findViewById(R.id.help_title)).getText().toString());
        String shown = ((TextView) help.findViewById(R.id.help_text)).getText().toString();
        // The text is shown formatted, so no "<b>" tag remains, and its links keep their "#"
        // tokens.
        assertTrue(shown, shown.startsWith("About devices") && shown.contains("open #Manually") && !shown.contains("<b>"));
        clickLink(help, "#Pairing");
        // #Pairing opens the Bluetooth settings and closes the help screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
        assertTrue(help.isFinishing());

        help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        clickLink(help, "#Manually");
        // #Manually opens Add Manually for a GPS device, storing under BlueToothDevice.
        Intent manually = shadowOf(help).getNextStartedActivity();
        assertEquals(AddDeviceManuallyActivity.class.getName(), manually.getComponent().getClassName());
        assertEquals("BlueToothDevice", new String(manually.getByteArrayExtra("BlueToothDevicePrefName")));
        assertEquals("GPS", new String(manually.getByteArrayExtra("DeviceType")));
        assertTrue(help.isFinishing());

        help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        help.findViewById(R.id.help_button_close).performClick();
        assertTrue(help.isFinishing());

        // Started without a title, it shows the default help text.
        help = Robolectric.buildActivity(HelpActivity.class, new Intent(host.app, HelpActivity.class)).setup().get();
        assertEquals(R.string.help_content, help.helpStringId);
    }

    @Test
    public void featureTriggersShowStoreAndReset() {
        Intent intent = new Intent(host.app, ConfigureFeatureTriggersActivity.class);
        // The screen must be declared so that an intent resolves to it.
        assertNotNull(host.app.getPackageManager().resolveActivity(intent, 0));
        // A stored value for slot 3 shows in place of its default.
        new MMMSharedPreferences(host.app).edit().putString("Triggers3", "Fence post").commit();
        ActivityController<ConfigureFeatureTriggersActivity> c = Robolectric.buildActivity(ConfigureFeatureTriggersActivity.class, intent).setup();
        ConfigureFeatureTriggersActivity triggers = c.get();
        // Each unset slot shows its own number as its default.
        assertEquals("1", triggers.Triggers1.getText().toString());
        assertEquals("Fence post", triggers.Triggers3.getText().toString());
        assertEquals("11", triggers.Triggers11.getText().toString());
        triggers.Triggers2.setText("Tree");
        // Pausing stores every slot, unchanged defaults such as 11 included.
        c.pause();
        assertEquals("Tree", pref("Triggers2"));
        assertEquals("11", pref("Triggers11"));
        c.resume();
        assertEquals("Tree", c.get().Triggers2.getText().toString());
        // Reset stores the numbers again and shows them.
        c.get().findViewById(R.id.ResetTriggersButton).performClick();
        assertEquals("2", pref("Triggers2"));
        assertEquals("3", pref("Triggers3"));
        assertEquals("3", c.get().Triggers3.getText().toString());
    }
}
