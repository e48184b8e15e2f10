/*
 * Checks the rules the settings screens apply before they store or send what the user typed: a
 * Bluetooth address added by hand, the VMS333 device name and the feature trigger texts. Each test
 * drives a real screen in Robolectric and causes the save by a click or a pause. It then reads the
 * stored value back from MMMSharedPreferences, or reads what the VMS333 device received.
 */
package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothGPSDevice;
import standin.ShadowSerialBluetoothDevice;
import standin.VMS333Device;

/** The rules the settings screens apply to what the user types. */
public class InputRulesTest extends AppTestCase {

    /**
     * Returns null when nothing was saved under the key.
     */
    String pref(String key) {
        return new MMMSharedPreferences(host.app).getString(key, null);
    }

    @Test
    public void addressMustBe17HexDigitsAndColons() {
        ShadowSerialBluetoothDevice.bond(new BluetoothGPSDevice("00:22:33:44:55:01", "Alpha GPS"));
        ActivityController<ConfigureDataActivity> data = SettingsScreensTest.openData(host, host.start(), 0);
        data.get().findViewById(R.id.setup_select_BT_GPS).performClick();
        // The select screen and the add-manually screen are each built from the intent the
        // previous screen started for a result, following the user's path.
        Intent intent = shadowOf(data.get()).getNextStartedActivityForResult().intent;
        SelectBluetoothDeviceActivity select = Robolectric.buildActivity(SelectBluetoothDeviceActivity.class, intent).setup().get();
        select.findViewById(R.id.setup_SelectDevice_add_manually).performClick();
        AddDeviceManuallyActivity manually = Robolectric.buildActivity(AddDeviceManuallyActivity.class,
                shadowOf(select).getNextStartedActivityForResult().intent).setup().get();
        EditText address = manually.findViewById(R.id.add_manually_address);
        // The rejected entries are 16 characters long, contain a non-hex G, use dashes instead of
        // colons, or are empty. Each must toast and keep the screen open.
        for (String wrong : new String[] {"00:11:22:33:44:5", "00:11:22:33:44:5G", "00-11-22-33-44-55", ""}) {
            ShadowToast.reset();
            address.setText(wrong);
            manually.findViewById(R.id.add_manually_button_ok).performClick();
            host.idle();
            assertEquals(wrong, "Invalid Address, Please try again...", ShadowToast.getTextOfLatestToast());
            assertFalse(wrong, manually.isFinishing());
        }
        // None of the rejected entries has been stored.
        assertNull(pref("BlueToothAddress"));
        // Mixed-case hex is accepted and stored exactly as typed.
        address.setText("0A:1b:2C:3d:4E:5f");
        manually.findViewById(R.id.add_manually_button_ok).performClick();
        assertTrue(manually.isFinishing());
        assertEquals("0A:1b:2C:3d:4E:5f", pref("BlueToothAddress"));
    }

    @Test
    public void deviceNameIsTrimmedCutCleanedAndSentOnLeaving() {
        VMS333Device device = bondVMS333();
        // The device reports the name RHS_VMS_Cam1. The app stores it, and the field then shows it
        // without the RHS_VMS_ prefix.
        device.setValue("n", "RHS_VMS_Cam1");
        MainActivity main = startConnected(device);
        assertTrue(host.runUntil(() -> "RHS_VMS_Cam1".equals(pref("RHS_VMS_")), 10000));
        ActivityController<ConfigureDataActivity> c = SettingsScreensTest.openData(host, main, 0);
        EditText name = c.get().findViewById(R.id.VMS333SetDeviceName);
        assertEquals("Cam1", name.getText().toString());
        // The name padded with spaces, a two-character name and blanks are each entered, and the
        // screen is paused and resumed. The final count of one n command shows that none of them
        // sent a name.
        for (String ignored : new String[] {" Cam1 ", "ab", "   "}) {
            // The view is looked up again after each resume, before its text is set.
            name = c.get().findViewById(R.id.VMS333SetDeviceName);
            name.setText(ignored);
            c.pause();
            c.resume();
            host.run(300);
        }
        name = c.get().findViewById(R.id.VMS333SetDeviceName);
        // $ and the comma become spaces and the result is cut to 12 characters, giving "My Device
        // Na".
        name.setText("My$Device,Name01");
        c.pause();
        // Pausing the screen is what sends the name to the device.
        assertTrue(host.runUntil(() -> "My Device Na".equals(device.value("n")), 10000));
        assertEquals(1, device.received().stream().filter(line -> line.startsWith("$PRHS,CMD,n,")).count());
    }

    @Test
    public void triggerTextsAreNumbersOneTo89OrCutCleanedText() {
        // The triggers screen is built on its own, without the main activity running.
        ActivityController<ConfigureFeatureTriggersActivity> c = Robolectric.buildActivity(ConfigureFeatureTriggersActivity.class,
                new Intent(host.app, ConfigureFeatureTriggersActivity.class)).setup();
        ConfigureFeatureTriggersActivity t = c.get();
        t.Triggers1.setText("95");
        t.Triggers2.setText("0");
        t.Triggers3.setText(" 7 ");
        t.Triggers4.setText("ab");
        t.Triggers5.setText("  ");
        t.Triggers6.setText("Tree,Line$1");
        t.Triggers7.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        t.Triggers8.setText("89");
        t.Triggers9.setText("-5");
        t.Triggers10.setText("Gate\nPost");
        c.pause();
        // Values 1 to 89 are kept, after trimming spaces. 95, 0, -5, "ab" and blanks each turn
        // into the slot's own number. Text has $, commas and line breaks turned into spaces and is
        // cut to 20 characters. The untouched eleventh slot holds 11.
        String[] expected = {"1", "2", "7", "4", "5", "Tree Line 1", "ABCDEFGHIJKLMNOPQRST", "89", "9", "Gate Post", "11"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("Triggers" + (i + 1), expected[i], pref("Triggers" + (i + 1)));
        }
    }
}
