/*
 * Checks how a feature definitions file on the SD card becomes the twelve Mark Features buttons,
 * and what those buttons send to a bonded VMS333 device. It also checks that the Edit action
 * carries a file through EditFeatureDefinitionFileActivity and back. Both tests start the app
 * connected and pick a file from a list dialog, reached either from Configure or from a menu item.
 * They then run the host's clock until the loaded labels appear before pressing any button.
 * Trigger messages are compared from an index into the device's received list taken just before
 * the presses, so earlier traffic does not count. The files live in the folder that folder() names
 * under the host's SD card.
 */
package com.IxdaZo.VMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The feature definitions file, loaded the way the app loads it (the definitions list), and the
 * list with its Edit round trip.
 */
public class FeatureDefinitionsTest extends ScreenTestCase {

    /**
     * The definitions list is read from this folder; the tests write files into it and read saved
     * files back from it.
     */
    private File folder() {
        return new File(host.sdCard(), "VMSMobile/feature_definitions");
    }

    @Test
    public void definitionsFileLinesMakeTheTwelveButtons() throws IOException {
        // The bonded VMS333 device records every message the buttons send, which triggers() and
        // awaitSent() read later.
        device = bondVMS333();
        // mkdirs is needed first because Files.write does not create missing parent folders.
        folder().mkdirs();
        // Fifteen lines for twelve buttons. Comment lines, indented or not, take no button. The
        // empty line and the two malformed colour lines each take an empty button. "Thirteenth" is
        // left over once all twelve buttons are used. The text is written as US-ASCII with LF line
        // ends.
        Files.write(new File(folder(), "a_format.txt").toPath(), String.join("\n",
                "* a comment takes no button",
                "#F80 Orange Traffic Cone",
                "#123456 Dark Blue Line Marker",
                "#XYZ Bad",
                "#",
                "0",
                "40",
                "41",
                "$Gate,Post*",
                "A very long feature name beyond twenty",
                "",
                "   * an indented comment",
                "Tree",
                "7",
                "Thirteenth").getBytes(StandardCharsets.US_ASCII));
        activity = startConnected(device);

        // Configure -> Feature Definitions lists the files; the chosen one is loaded.
        click("Configure");
        click("Feature Definitions");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The template file is listed beside the written file even though this test never writes
        // it.
        assertEquals(List.of("a_format.txt", "mark_features_template.txt"), items(list));
        // Selecting row 0 and pressing the positive button loads a_format.txt.
        shadowOf(list).clickOnItem(0);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Loading happens off the calling step, so the test polls for up to ten seconds until
        // button 0's holder carries the first colour line's label.
        assertTrue(host.runUntil(() -> "Orange Traffic".equals(activity.citvHolder[0].buttonText), 10000));
        // Back closes the Configure screen so that Mark Features can be clicked next.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
        click("Mark Features");

        // Expected type per button, matched to the file's lines in order. Type 1 is for the two
        // valid colour lines, and 0 for the bad colour lines and the empty line. The numbers "40"
        // and "7" expect 4, while "0", "41" and the text lines expect 2.
        int[] types = {1, 1, 0, 0, 2, 4, 2, 2, 2, 0, 2, 4};
        // Labels are shortened, so "Dark Blue Line Marker" becomes "Dark Blue Li". "$Gate,Post*"
        // loses its $ and *, and its comma becomes a space. Empty buttons have a null label.
        String[] texts = {"Orange Traffic", "Dark Blue Li", null, null, "0", "40", "41", "Gate Post",
            "A very long feature", null, "Tree", "7"};
        for (int i = 0; i < 12; i++) {
            ButtonColorImageTextView button = activity.buttonCITV[i];
            assertEquals("type of button " + i, types[i], button.getType());
            assertEquals("text of button " + i, texts[i], activity.citvHolder[i].buttonText);
        }
        // A three-digit colour doubles each digit, so F80 gives FF 88 00; full alpha is then
        // added, giving 0xffff8800. A six-digit colour such as 123456 only gets the alpha.
        assertEquals(0xffff8800, activity.buttonCITV[0].getColor());
        assertEquals(0xff123456, activity.buttonCITV[1].getColor());
        // A text button's icon path is built from its label in lower case, with the space turned
        // into an underscore: "Gate Post" gives gate_post.png.
        assertEquals(new File(host.sdCard(), "VMSMobile/feature_icons/gate_post.png").getPath(),
                activity.citvHolder[7].bitmapFilePath);

        // Anything the device received before this index is left out of triggers(from).
        int from = device.received().size();
        press(activity.buttonCITV[2]);
        press(activity.buttonCITV[9]);
        press("40");
        press("Gate Post");
        // Waiting for the last expected message ensures the earlier ones have arrived before the
        // list is compared.
        awaitSent("$PRHS,CMD,t,Gate Post");
        // The four presses leave exactly these three trigger messages, in this order.
        assertEquals(List.of("$PRHS,CMD,t,89", "$PRHS,CMD,t,88", "$PRHS,CMD,t,Gate Post"), triggers(from));

        // A colour label's release message is cut to 19 characters.
        press("Dark Blue Li");
        awaitSent("$PRHS,CMD,t,#123456 Dark Blue Li");
        // A second press on the same colour button sends the release form, which puts "!" in front
        // and drops one more character of the label.
        press("Dark Blue Li");
        awaitSent("$PRHS,CMD,t,!#123456 Dark Blue L");
    }

    /** Saves the editor's text under the given name through Save As, as the user does. */
    private AlertDialog saveAs(Activity edit, String name) {
        // The run after the click lets the Save As dialog show before it is fetched as the latest
        // dialog.
        edit.findViewById(R.id.edit_feature_definition_file_saveas_button).performClick();
        host.run(100);
        AlertDialog saveAs = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) first(saveAs.getWindow().getDecorView(), EditText.class)).setText(name);
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        // The caller keeps this dialog so it can tell it apart from the list dialog shown later.
        return saveAs;
    }

    @Test
    public void editFromTheListSavesANewFileAndTheListReopens() throws IOException {
        device = bondVMS333();
        activity = startConnected(device);
        click("Mark Features");
        // Menu item 14 on the Mark Features screen opens the definitions list. With no file
        // written, only the template is listed.
        assertTrue(shadowOf(activity).clickMenuItem(14));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("mark_features_template.txt"), items(list));
        shadowOf(list).clickOnItem(0);
        // The neutral button starts the editor for the selected row.
        list.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.run(100);

        // The main activity is paused while the editor runs, and resumed only after the editor's
        // result has been handed back.
        host.main.pause();
        ActivityController<EditFeatureDefinitionFileActivity> editor =
                host.startedActivity(activity, EditFeatureDefinitionFileActivity.class);
        Activity edit = editor.get();
        // The editor receives the file name and the from-menu flag as byte-array extras, not as
        // strings.
        assertArrayEquals("mark_features_template.txt".getBytes(),
                edit.getIntent().getByteArrayExtra("feature_definition_file_name"));
        assertArrayEquals("true".getBytes(), edit.getIntent().getByteArrayExtra("bFromMenuButtonOption"));
        EditText text = edit.findViewById(R.id.edit_text_feature_definition_file);
        assertTrue(text.getText().toString().contains("#F00 Red"));
        // Replaces the template text with one colour line and one number line, which leaves the
        // editor with unsaved edits.
        text.setText("#0F0 Go\n5\n");
        // Back with unsaved edits offers to save them instead of leaving.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both halves of the Back key are dispatched, as a real key press would send them.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(100);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt must be a new dialog that is still open, and the editor must not be
        // finishing.
        assertTrue(prompt != list && prompt.isShowing() && !edit.isFinishing());
        prompt.dismiss();
        // A write that fails (no such folder) keeps the editor and its edits.
        saveAs(edit, "nofolder/mine.txt");
        // The failed write leaves the editor open with the typed text unchanged.
        assertTrue(!edit.isFinishing() && text.getText().toString().equals("#0F0 Go\n5\n"));
        AlertDialog saveAs = saveAs(edit, "mine.txt");
        assertTrue(edit.isFinishing());
        // CR characters are removed before comparing, so the check holds whether the editor writes
        // LF or CRLF line ends.
        assertEquals("#0F0 Go\n5\n", new String(Files.readAllBytes(new File(folder(), "mine.txt").toPath()),
                StandardCharsets.US_ASCII).replace("\r", ""));

        // Back in the app the list opens again, with the new file.
        shadowOf(activity).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        host.main.resume();
        // 500 ms gives the main activity time to react to the result and show the list again.
        host.run(500);
        AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reopened != list && reopened != saveAs && reopened.isShowing());
        // The newly saved mine.txt appears after the template.
        assertEquals(List.of("mark_features_template.txt", "mine.txt"), items(reopened));
        shadowOf(reopened).clickOnItem(1);
        reopened.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Choosing row 1 loads mine.txt; the test polls until both of its labels are on screen.
        assertTrue(host.runUntil(() -> find("Go") != null && find("5") != null, 10000));
        // The press below needs the service connection again after the pause and resume.
        assertTrue(host.runUntil(() -> activity.bServiceConnected, 10000));
        int from = device.received().size();
        press("5");
        awaitSent("$PRHS,CMD,t,18");
        // Pressing the "5" button leaves these two trigger messages, in this order.
        assertEquals(List.of("$PRHS,CMD,t,19", "$PRHS,CMD,t,18"), triggers(from));
        // The test started the editor controller itself, so it tears it down here.
        editor.pause().stop().destroy();
    }

    /**
     * Copies the dialog's items into Strings so that List.equals compares their text.
     */
    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }
}
