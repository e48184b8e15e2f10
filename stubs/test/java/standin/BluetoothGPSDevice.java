package standin;

/**
 * Stand-in for a Bluetooth NMEA GPS receiver: it sends the sentences it is given (send) and
 * takes no commands.
 */
public class BluetoothGPSDevice extends SerialDevice {

    public BluetoothGPSDevice(String address, String name) {
        super(address, name);
    }

    @Override
    protected void onLine(String line) {
    }
}
