package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a VMS-333 unit on the far end of the Bluetooth link. It keeps the values the app
 * sets with "$PRHS,CMD,<k>,<v>" and answers a query "$<k>" with "$PRHS,VAL,<k>,<v>" (the
 * intervalometry state "I" as "<on>,<target>", where "$PRHS,CMD,I,1<t>" sets the target); "$0"
 * puts every value back to its default. Position, photo and feature-trigger lines are sent with
 * send(). Other lines (heartbeat, shutter, trigger texts, relayed GPS) are only kept.
 */
public class VMS333Device extends SerialDevice {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public VMS333Device(String address, String name) {
        super(address, name);
        reset();
    }

    /** The value the device holds for a key, as it would report it. */
    public String value(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    private void reset() {
        String[][] defaults = {
            {"B", "9600"}, {"T", "5"}, {"D", "10"}, {"V", "50"}, {"A", "100"}, {"h", "100"},
            {"f", "100"}, {"q", "10"}, {"s", "0"}, {"i", "0"}, {"e", "0"}, {"x", "0"}, {"E", "0"},
            {"G", "0"}, {"Q", "0"}, {"S", "0"}, {"N", "0"}, {"L", "0"}, {"b", "0"}, {"l", "0"},
            {"I", "0,0"}, {"n", name}};
        for (String[] value : defaults) {
            values.put(value[0], value[1]);
        }
    }

    @Override
    protected void onLine(String line) {
        if (line.startsWith("$PRHS,CMD,") && line.length() > 12 && line.charAt(11) == ',') {
            set(line.substring(10, 11), line.substring(12));
        } else if (line.equals("$0")) {
            reset();
        } else if (line.length() == 2 && line.charAt(0) == '$') {
            String key = line.substring(1);
            String value = values.get(key);
            if (value != null) {
                send("$PRHS,VAL," + key + "," + value);
            }
        }
    }

    private void set(String key, String value) {
        if (key.equals("I")) {
            String[] state = values.get("I").split(",");
            if (value.length() == 2 && value.charAt(0) == '1') {
                values.put("I", state[0] + "," + value.charAt(1));
            } else {
                values.put("I", value + "," + state[1]);
            }
        } else {
            values.put(key, value);
        }
    }
}
