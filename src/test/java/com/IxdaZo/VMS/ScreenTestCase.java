/*
 * Base for tests that drive MainActivity's screens by their visible labels and check the lines the
 * VMS-333 device received. activity and device must be set before any helper runs, since find
 * reads the activity's window and the rest read device.received(). click and press act on the
 * found view and then run the host 100 ms so posted work happens; awaitSent polls for a line,
 * while count, triggers, commands and assertSentInOrder read the received list, the last three
 * from a given index on.
 */
package com.IxdaZo.VMS;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import standin.VMS333Device;

/** Finding and pressing MainActivity's buttons as a user does, and reading what the VMS-333 got. */
public abstract class ScreenTestCase extends AppTestCase {

    protected MainActivity activity;
    protected VMS333Device device;

    /** The view showing the label (new lines read as spaces), or null. */
    View find(String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    /**
     * Searches depth first, each view before its children and children in order, and returns the
     * first match; line breaks become spaces and the ends are trimmed, so a label shown on two
     * lines is found by its one-line form.
     */
    private static View find(View view, String label) {
        String text = null;
        if (view instanceof TextView) {
            text = ((TextView) view).getText().toString();
        } else if (view instanceof ButtonColorImageTextView) {
            text = ((ButtonColorImageTextView) view).getText();
        }
        if (text != null && text.replace('\n', ' ').trim().equals(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as find, with the given view tested first; null when no view is an
     * instance of type.
     */
    static View first(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void click(String label) {
        View view = find(label);
        // Fails with the screen title in the message when no view shows the label.
        assertNotNull("no button \"" + label + "\" on " + activity.getTitle(), view);
        view.performClick();
        host.run(100);
    }

    /** A finger on the feature-trigger button and off again. */
    void press(String label) {
        View view = find(label);
        assertNotNull("no button \"" + label + "\"", view);
        press(view);
    }

    void press(View view) {
        // Touch events instead of performClick, so the view's own touch handling runs; DOWN and UP
        // at (5,5) are stamped 100 ms apart, and the host runs 100 ms after each.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        host.run(100);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 5, 5, 0));
        host.run(100);
    }

    void awaitSent(String line) {
        // Polls for up to 15 s; on failure the message shows every line received.
        assertTrue("not sent: " + line + " in " + device.received(),
                host.runUntil(() -> device.received().contains(line), 15000));
    }

    int count(String line) {
        int n = 0;
        for (String received : device.received()) {
            // Whole-line equality, so each duplicate is counted.
            if (received.equals(line)) {
                n++;
            }
        }
        return n;
    }

    /** The feature-trigger lines the device got since index from. */
    List<String> triggers(int from) {
        List<String> lines = new ArrayList<>();
        // from must lie between 0 and the list size, or subList throws.
        for (String line : device.received().subList(from, device.received().size())) {
            if (line.startsWith("$PRHS,CMD,t,")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The lines the device got since index from, without heartbeats. */
    List<String> commands(int from) {
        List<String> lines = new ArrayList<>(device.received().subList(from, device.received().size()));
        lines.removeIf(line -> line.equals("$X") || line.equals("$R"));
        return lines;
    }

    /** The lines were received after index from, in this order (others may come between). */
    void assertSentInOrder(int from, String... lines) {
        List<String> received = device.received().subList(from, device.received().size());
        // Each expected line is looked for after the previous match, so a line listed twice needs
        // two separate receipts.
        int at = 0;
        for (String line : lines) {
            while (at < received.size() && !received.get(at).equals(line)) {
                at++;
            }
            assertTrue("expected " + line + " in order in " + received, at < received.size());
            at++;
        }
    }
}
