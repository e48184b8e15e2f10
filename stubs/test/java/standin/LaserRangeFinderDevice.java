package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a laser range finder on a Bluetooth serial link: it answers a command ("$GO",
 * "$ID") with the reply lines it has been given for it.
 */
public class LaserRangeFinderDevice extends SerialDevice {

    private final Map<String, List<String>> replies = new ConcurrentHashMap<>();

    public LaserRangeFinderDevice(String address, String name) {
        super(address, name);
    }

    /** The lines to send back when the app sends the command. */
    public void answer(String command, String... lines) {
        replies.put(command, new ArrayList<>(List.of(lines)));
    }

    @Override
    protected void onLine(String line) {
        List<String> lines = replies.get(line);
        if (lines != null) {
            for (String reply : lines) {
                send(reply);
            }
        }
    }
}
