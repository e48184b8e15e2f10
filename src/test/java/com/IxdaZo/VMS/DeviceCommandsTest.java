package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.QuietVMS333Device;
import standin.ShadowSerialBluetoothDevice;

/**
 * The device commands of MainActivity's screens, pressed as a user does, read at the stand-in
 * VMS-333.
 */
public class DeviceCommandsTest extends ScreenTestCase {

    @Test
    public void homeIntervalometryAndCameraControl() {
        device = bondVMS333();
        activity = startConnected(device);

        // The mark lies past the connection setup, so assertSentInOrder sees only the commands
        // these clicks send.
        int from = device.received().size();
        click("Intervalometry OFF");
        awaitSent("$PRHS,CMD,I,1");
        assertEquals("$PRHS,CMD,I,1", activity.preferences.getString("GSI_ON_OFF", ""));
        // The unit keeps two fields for I; the first is the on/off state that the later VAL lines
        // also carry.
        assertEquals("1,0", device.value("I"));
        // The device reports intervalometry off (its own switch): the button follows it.
        device.send("$PRHS,VAL,I,0,0");
        assertTrue(host.runUntil(() -> find("Intervalometry OFF") != null, 10000));
        assertEquals(0xffaa0000, ((TextView) find("Intervalometry OFF")).getCurrentTextColor());
        assertEquals("$PRHS,CMD,I,0", activity.preferences.getString("GSI_ON_OFF", ""));
        // Reported on (its first field) while the screen is paused: the service stores it, and
        // the button reads it at resume.
        host.main.pause();
        // Sent while paused, the report can only be stored by the service; the preference check
        // proves it landed before resume redraws the button.
        device.send("$PRHS,VAL,I,1,0");
        assertTrue(host.runUntil(() -> "$PRHS,CMD,I,1".equals(activity.preferences.getString("GSI_ON_OFF", "")), 5000));
        host.main.resume();
        assertTrue(host.runUntil(() -> find("Intervalometry ON") != null, 10000));
        // A switch reported with its checksum is read up to the '*'.
        device.send("$PRHS,VAL,G,0*19");
        assertTrue(host.runUntil(() -> "$PRHS,CMD,G,0".equals(activity.preferences.getString("SwitchGPSData", "")), 5000));
        device.send("$PRHS,VAL,G,1*18");
        assertTrue(host.runUntil(() -> "$PRHS,CMD,G,1".equals(activity.preferences.getString("SwitchGPSData", "")), 5000));

        click("Control Camera & LRF");
        assertEquals("Camera Control", activity.getTitle().toString());
        click("Half Press OFF");
        click("Half Press ON");
        click("Full Press OFF");
        click("Full Press ON");
        click("Shutter Only");
        click("Focus and Shutter");
        click("Fire LRF");
        click("Fire LRF and DSLR");
        // Waiting for the last command first ensures all eight clicks have arrived. The order
        // shows each label sends the opposite state: Half Press OFF sends H,1, ON sends H,0,
        // Shutter Only "$z", Focus and Shutter "$Z", Fire LRF r,8, with DSLR r,9.
        awaitSent("$PRHS,CMD,r,9");
        assertSentInOrder(from, "$PRHS,CMD,I,1", "$PRHS,CMD,H,1", "$PRHS,CMD,H,0", "$PRHS,CMD,F,1",
                "$PRHS,CMD,F,0", "$z", "$Z", "$PRHS,CMD,r,8", "$PRHS,CMD,r,9");
    }

    @Test
    public void markFeaturesPressAndRelease() {
        device = bondVMS333();
        activity = startConnected(device);
        click("Mark Features");
        assertEquals("Mark Features", activity.getTitle().toString());
        assertTrue(host.runUntil(() -> find("Fence Post") != null, 10000));

        // Text: the press sends it, the release nothing. Number n: press 2n+9, release 2n+8.
        int from = device.received().size();
        press("Tree");
        press("3");
        // For button "3", n is 3, so the press sends 2·3+9 = 15 and the release 14; the text
        // button "Tree" adds only its press.
        awaitSent("$PRHS,CMD,t,14");
        assertEquals(List.of("$PRHS,CMD,t,Tree", "$PRHS,CMD,t,15", "$PRHS,CMD,t,14"), triggers(from));

        // A colour button toggles a message that the service repeats until it is released again.
        press("Red");
        // Two copies, not one, are needed to show the service repeats the message rather than
        // sending it once.
        assertTrue(host.runUntil(() -> count("$PRHS,CMD,t,#f00 Red") >= 2, 15000));
        press("Red");
        awaitSent("$PRHS,CMD,t,!#f00 Red");
        // The count is taken after the release is seen; an unchanged count 3.5 seconds later shows
        // the repeating stopped.
        int repeats = count("$PRHS,CMD,t,#f00 Red");
        host.run(3500);
        assertEquals(repeats, count("$PRHS,CMD,t,#f00 Red"));
    }

    @Test
    public void parametersDialogUnansweredThenSavedThenResetAll() {
        QuietVMS333Device quiet = new QuietVMS333Device("00:11:22:33:44:55", "VMS-333");
        device = quiet;
        ShadowSerialBluetoothDevice.bond(device);
        activity = startConnected(device);
        click("Configure");
        assertEquals("Configure", activity.getTitle().toString());

        // Unanswered: the queries go out, no dialog opens.
        quiet.unanswered = "$f";
        int from = device.received().size();
        click("Parameters");
        awaitSent("$f");
        host.run(1500);
        assertNull(ShadowDialog.getLatestDialog());
        // The queries go out in this fixed order, with $f last, even though one of them will never
        // be answered.
        assertSentInOrder(from, "$B", "$T", "$D", "$V", "$A", "$h", "$q", "$s", "$f");

        quiet.unanswered = null;
        String[][] values = {{"B", "4800"}, {"T", "7"}, {"D", "12"}, {"V", "40"}, {"A", "90"},
            {"h", "3"}, {"f", "4"}, {"q", "20"}, {"s", "2"}};
        for (String[] value : values) {
            device.setValue(value[0], value[1]);
        }
        // The values are shown scaled or mapped. T 7 appears as "70", h 3 as a focus time of "30",
        // f 4 as a shutter time of "40", and s 2 as photo mode position 2.
        Dialog dialog = openParameters();
        assertEquals("4800", ((Spinner) dialog.findViewById(R.id.AUXPortBaudRateSpinner)).getSelectedItem());
        assertEquals("70", text(dialog, R.id.GSITimeMode));
        assertEquals("12", text(dialog, R.id.GSIDistMode));
        assertEquals("40", text(dialog, R.id.GSIFOVMode));
        assertEquals("90", text(dialog, R.id.GSIFOVAltitude));
        assertEquals("30", text(dialog, R.id.DLSRFocusTime));
        assertEquals("40", text(dialog, R.id.DLSRShutterTime));
        assertEquals("20", text(dialog, R.id.LRFDataHold));
        assertEquals("X", text(dialog, R.id.HeartBeatCharacter));
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.LRFPhotoModeSpinner)).getSelectedItemPosition());
        assertEquals("Time", ((Spinner) dialog.findViewById(R.id.GSIModeSpinner)).getSelectedItem());

        // Closing saves and sends the values (hold time clamped to 5..99).
        ((EditText) dialog.findViewById(R.id.DLSRShutterTime)).setText("60");
        ((EditText) dialog.findViewById(R.id.LRFDataHold)).setText("3");
        from = device.received().size();
        dialog.dismiss();
        awaitSent("$PRHS,CMD,q,5");
        // Worked: a shutter time of 60 is sent as f,6 (divided by ten), and a hold of 3 is raised
        // to the minimum, so it is sent as q,5. Waiting for q,5 waits for the last command.
        assertSentInOrder(from, "$PRHS,CMD,B,4800", "$PRHS,CMD,A,90", "$PRHS,CMD,I,10", "$I",
                "$PRHS,CMD,T,7", "$PRHS,CMD,h,3", "$PRHS,CMD,f,6", "$PRHS,CMD,s,2", "$PRHS,CMD,q,5");
        // The preference keeps the clamped hold of 5 but the shutter time as typed, 60, not the
        // sent 6.
        assertEquals("5", activity.preferences.getString("LRFDataHold", ""));
        assertEquals("60", activity.preferences.getString("DLSRShutterTime", ""));
        assertEquals("6", device.value("f"));

        // Reset All: "$0", the dialog closes and the old values are not sent back.
        dialog = openParameters();
        // The mark is taken after the dialog is open, so only what Reset All sends is compared.
        from = device.received().size();
        dialog.findViewById(R.id.ResetAllButton).performClick();
        host.run(2000);
        assertFalse(dialog.isShowing());
        // Exactly one command: closing the dialog through Reset All must not also send the save
        // sequence seen above.
        assertEquals(List.of("$0"), commands(from));
        assertEquals("100", device.value("f"));
    }

    @Test
    public void featureTriggerSwitchesDialog() {
        device = bondVMS333();
        // Preset before the start so the dialog's queries for x, i and e are answered with these
        // values.
        device.setValue("i", "5");
        device.setValue("e", "1");
        device.setValue("x", "3");
        activity = startConnected(device);
        click("Configure");
        int from = device.received().size();
        click("Feature Triggers");
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSentInOrder(from, "$x", "$i", "$e");
        Spinner internal = (Spinner) dialog.findViewById(R.id.ButtonsInternalFTSpinner);
        assertEquals("Trigger LRF & Mom. FT", internal.getSelectedItem());
        assertEquals("Intervalometry On/Off (SPST)",
                ((Spinner) dialog.findViewById(R.id.ButtonsExternalFTSpinner)).getSelectedItem());
        assertEquals("Take Photo", ((Spinner) dialog.findViewById(R.id.ButtonsDMRTHandleFTSpinner)).getSelectedItem());

        ((Spinner) dialog.findViewById(R.id.ButtonsExternalFTSpinner)).setSelection(4);
        // Lets the spinner's selection take effect before the dismissal reads it.
        host.run(100);
        from = device.received().size();
        dialog.dismiss();
        awaitSent("$PRHS,CMD,x");
        // Each value goes out as a set command followed by the bare command. The unchanged i is 5,
        // e is 4 from the new selection position 4, and x is resent as 3.
        assertSentInOrder(from, "$PRHS,CMD,i,5", "$PRHS,CMD,i", "$PRHS,CMD,e,4", "$PRHS,CMD,e",
                "$PRHS,CMD,x,3", "$PRHS,CMD,x");
        assertEquals("5", device.value("i"));
        assertEquals("4", device.value("e"));
    }

    @Test
    public void terminalShowsSentAndReceivedLinesInElevenLines() {
        device = bondVMS333();
        activity = startConnected(device);
        click("Configure");
        // On the Configure screen, volume-up opens the terminal, whose input starts prefilled with
        // the set-command prefix.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        host.run(100);
        assertEquals("Terminal", activity.getTitle().toString());
        EditText typed = (EditText) first(activity.getWindow().getDecorView(), EditText.class);
        assertEquals("$PRHS,CMD,", typed.getText().toString());

        // The leading and trailing spaces are dropped, so the device receives "$n" exactly.
        typed.setText("  $n ");
        click("Send");
        awaitSent("$n");
        assertTrue(host.runUntil(() -> terminal().contains("> $n\n") && terminal().contains("< $PRHS,VAL,n,VMS-333\n"), 10000));

        // A set command is answered with nothing: only its sent line shows.
        for (int k = 1; k <= 12; k++) {
            typed.setText("$PRHS,CMD,b," + k);
            click("Send");
            String line = "> $PRHS,CMD,b," + k + "\n";
            assertTrue(host.runUntil(() -> terminal().contains(line), 10000));
        }
        String[] lines = terminal().split("\n");
        assertEquals(11, lines.length);
        assertEquals("> $PRHS,CMD,b,11", lines[9]);
        assertEquals("> $PRHS,CMD,b,12", lines[10]);
        assertFalse(terminal().contains("$n"));
        assertEquals("12", device.value("b"));
    }

    // --- helpers ---

    private Dialog openParameters() {
        click("Parameters");
        // Both conditions are needed: a dialog may exist but not yet be showing.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clearing the shadow makes the next call wait for a newly opened dialog instead of
        // returning this one again.
        ShadowDialog.reset();
        return dialog;
    }

    private String terminal() {
        // The terminal view exists only once the terminal screen has been opened; before that,
        // this reads as empty.
        return activity.terminalText == null ? "" : activity.terminalText.getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
