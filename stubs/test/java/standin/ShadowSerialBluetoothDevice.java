package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for Bluetooth serial hardware: a shadow of BluetoothDevice (named in
 * robolectric.properties) whose RFCOMM sockets are wired to the SerialDevice registered for the
 * device's address, and whose name is that device's name on every BluetoothDevice object of the
 * address.
 */
@Implements(BluetoothDevice.class)
public class ShadowSerialBluetoothDevice extends ShadowBluetoothDevice {

    private static final Map<String, SerialDevice> DEVICES = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice realDevice;

    /** Makes the device known to the phone: registered for its address and paired (bonded). */
    public static BluetoothDevice bond(SerialDevice device) {
        DEVICES.put(device.address, device);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.address);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(bluetoothDevice);
        shadowOf(adapter).setBondedDevices(bonded);
        return bluetoothDevice;
    }

    /** The stand-in devices in range, as a discovery finds them. */
    public static List<BluetoothDevice> inRange() {
        List<BluetoothDevice> found = new ArrayList<>();
        for (SerialDevice device : DEVICES.values()) {
            if (device.isPresent()) {
                found.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address));
            }
        }
        return found;
    }

    /** Forgets every stand-in device (between tests). */
    public static void reset() {
        for (SerialDevice device : DEVICES.values()) {
            device.disconnect();
        }
        DEVICES.clear();
    }

    @Implementation
    @Override
    protected String getName() {
        SerialDevice device = DEVICES.get(realDevice.getAddress());
        return device != null ? device.name : super.getName();
    }

    @Implementation
    @Override
    protected int getBondState() {
        return DEVICES.containsKey(realDevice.getAddress()) ? BluetoothDevice.BOND_BONDED : super.getBondState();
    }

    /** The stand-in's far end takes secure and insecure connections alike. */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }

    /**
     * A socket of its own for each connection (Robolectric's shadow hands out one shared socket).
     * Like a serial device, the stand-in keeps the connection it has: while the app's socket of
     * that link is connected, another connection to it fails.
     */
    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        SerialDevice device = DEVICES.get(realDevice.getAddress());
        if (device == null || !device.isPresent() || device.isConnected()) {
            // The shadow throws the connect exception only from a closed socket.
            shadowOf(socket).setConnectException(new IOException("no device free at " + realDevice.getAddress()));
            socket.close();
        } else {
            device.attach(socket);
        }
        return socket;
    }
}
