package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for a Bluetooth serial (SPP) device: the far end of the socket that the app opens to
 * it. It reads the lines the app writes, hands each to onLine, and sends lines back, each ended
 * with CR LF. Lines from the app are kept for tests to read.
 */
public abstract class SerialDevice {

    public final String address;
    public final String name;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean present = true;
    private volatile Link link;

    protected SerialDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** What the device does with a line from the app. */
    protected abstract void onLine(String line);

    /** Every line the app has written to the device, in order, without CR LF. */
    public List<String> received() {
        return received;
    }

    public boolean isPresent() {
        return present;
    }

    /** Whether the app's socket of the current link is connected (and not closed). */
    public boolean isConnected() {
        Link current = link;
        return current != null && current.socket.isConnected();
    }

    /** Sends a line to the app. */
    public void send(String line) {
        Link current = link;
        if (current != null) {
            current.outgoing.add(line + "\r\n");
        }
    }

    /** The device goes away: its link drops and new connections fail until it comes back. */
    public void goAway() {
        present = false;
        disconnect();
    }

    public void comeBack() {
        present = true;
    }

    void disconnect() {
        Link current = link;
        link = null;
        if (current != null) {
            current.close();
        }
    }

    void attach(BluetoothSocket socket) {
        disconnect();
        link = new Link(socket);
    }

    /** One connection: a reader of the app's bytes and a writer of the device's lines. */
    private final class Link {
        final BlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
        final BluetoothSocket socket;
        private final InputStream fromApp;
        private final OutputStream toApp;
        private volatile boolean open = true;
        private final Thread reader;
        private final Thread writer;

        Link(BluetoothSocket socket) {
            this.socket = socket;
            this.fromApp = shadowOf(socket).getOutputStreamSink();
            this.toApp = shadowOf(socket).getInputStreamFeeder();
            reader = new Thread(this::read, name + " reader");
            writer = new Thread(this::write, name + " writer");
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }

        private void read() {
            StringBuilder line = new StringBuilder();
            while (open) {
                int c;
                try {
                    c = fromApp.read();
                } catch (IOException e) {
                    // The app writes from short-lived threads; a pipe whose last writer has ended
                    // is still open for the next one.
                    pause();
                    continue;
                }
                if (c < 0) {
                    break;
                }
                if (c == '\n' || c == '\r') {
                    if (line.length() > 0) {
                        String text = line.toString();
                        line.setLength(0);
                        received.add(text);
                        onLine(text);
                    }
                } else {
                    line.append((char) c);
                }
            }
        }

        private void write() {
            try {
                while (open) {
                    String text = outgoing.take();
                    if (!open) {
                        break;
                    }
                    toApp.write(text.getBytes(StandardCharsets.US_ASCII));
                    toApp.flush();
                }
            } catch (InterruptedException | IOException e) {
                // closed
            }
        }

        void close() {
            open = false;
            writer.interrupt();
            try {
                toApp.close();
            } catch (IOException e) {
                // already closed
            }
            try {
                fromApp.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void pause() {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
