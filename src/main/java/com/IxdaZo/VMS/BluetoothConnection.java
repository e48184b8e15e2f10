package com.IxdaZo.VMS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The serial (RFCOMM, SPP) link to one Bluetooth device, used by NMEADisplay for a Bluetooth GPS
 * and by NMEABlue2Can for the Blue2Can, VMS and laser range finder devices. Only outgoing
 * connections are made: connect() blocks until the socket is connected or has failed, then a
 * thread reads the device.
 * <p/>
 * Everything is reported to the Handler: what 1 state change (arg1 = state, 3 = connected),
 * 2 read (obj = byte[] of one line without CR/LF, arg1 = its length), 3 write (obj = the bytes
 * written), 4 device name (Bundle key "device_name") once connected, and 5 toast (Bundle key
 * "toast"). The toasts "Unable to connect device" and "Device connection was lost" tell the
 * callers the link is down; stop() sends neither.
 * <p/>
 * The callers ask for a legacy connection on Android 2.2, for a device entered by address and for
 * every Blue2Can device. It uses the authenticated RFCOMM socket, the one that exists on 2.2 and
 * that pairs with a PIN; otherwise an insecure socket is used, which needs no pairing. The other
 * two flags are true at every call site and do not change the behaviour.
 */
public class BluetoothConnection {
	static final String TAG = "BluetoothConnection";

	// Serial Port Profile
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Message types sent to the Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names of the Bundles sent to the Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Connection states
	public static final int STATE_NONE = 0;       // not started
	public static final int STATE_LISTEN = 1;     // started, not connected (no incoming connections are accepted)
	public static final int STATE_CONNECTING = 2; // connecting to a device
	public static final int STATE_CONNECTED = 3;  // connected to a device

	Context context;
	private final Handler mHandler;
	boolean bFlag1 = false;
	boolean bFlag2 = false;
	boolean bLegacy = false;

	private int mState = STATE_NONE;
	private BluetoothSocket mSocket = null;
	private ConnectedThread mConnectedThread = null;

	public BluetoothConnection(Context _context, Handler _handler, boolean _bFlag1) {
		this(_context, _handler, _bFlag1, false, false);
	}

	public BluetoothConnection(Context _context, Handler _handler, boolean _bFlag1, boolean _bFlag2) {
		this(_context, _handler, _bFlag1, _bFlag2, false);
	}

	public BluetoothConnection(Context _context, Handler _handler, boolean _bFlag1, boolean _bFlag2,
			boolean _bLegacy) {
		context = _context;
		mHandler = _handler;
		bFlag1 = _bFlag1;
		bFlag2 = _bFlag2;
		bLegacy = _bLegacy;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Drops any earlier connection and makes the connection ready for connect().
	 */
	public synchronized void start() {
		cancel();
		setState(STATE_LISTEN);
	}

	/**
	 * Connects to the device and starts reading from it. Blocks until connected or failed, so
	 * callers run it on a thread of their own. A failure is reported as "Unable to connect device"
	 * unless stop() was called meanwhile.
	 */
	public void connect(BluetoothDevice device) {
		BluetoothSocket socket = null;
		synchronized (this) {
			cancel();
			setState(STATE_CONNECTING);
		}
		try {
			// A running discovery slows the connection down
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null)
				adapter.cancelDiscovery();
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "cancelDiscovery() Exception: " + e.toString());
		}
		try {
			if (bLegacy)
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			else
				socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			synchronized (this) {
				if (mState != STATE_CONNECTING) {
					// stopped meanwhile
					socket.close();
					return;
				}
				mSocket = socket;
			}
			socket.connect();
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "connect() Exception: " + e.toString());
			synchronized (this) {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ce) {
					}
				}
				if (mState != STATE_CONNECTING || mSocket != socket)
					return;
				mSocket = null;
				setState(STATE_LISTEN);
			}
			sendToast("Unable to connect device");
			return;
		}
		connected(socket, device);
	}

	private void connected(BluetoothSocket socket, BluetoothDevice device) {
		String name = null;
		try {
			name = device.getName();
		} catch (Exception e) {
		}
		if (name == null)
			name = device.getAddress();
		synchronized (this) {
			if (mState != STATE_CONNECTING || mSocket != socket)
				return;
			try {
				mConnectedThread = new ConnectedThread(socket);
			} catch (IOException e) {
				if (System.getProperty("DEBUG", "0").equals("1"))
					Log.w(TAG, "connected() Exception: " + e.toString());
				cancel();
				setState(STATE_LISTEN);
				sendToast("Device connection was lost");
				return;
			}
			Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(DEVICE_NAME, name);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			setState(STATE_CONNECTED);
			mConnectedThread.start();
		}
	}

	/**
	 * Closes the connection without reporting it as lost.
	 */
	public synchronized void stop() {
		cancel();
		setState(STATE_NONE);
	}

	/**
	 * Sends the bytes if connected; otherwise they are dropped. Callers on several threads are
	 * served one at a time.
	 */
	public synchronized void write(byte[] buffer) {
		if (mState != STATE_CONNECTED || mConnectedThread == null)
			return;
		mConnectedThread.write(buffer);
	}

	// Called with the lock held. Closes the socket; a thread still reading it then ends silently.
	private void cancel() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mSocket = null;
		}
	}

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// Called by a ConnectedThread whose read failed.
	private void connectionLost(ConnectedThread thread) {
		synchronized (this) {
			if (mConnectedThread != thread)
				return;
			cancel();
			setState(STATE_LISTEN);
		}
		sendToast("Device connection was lost");
	}

	/**
	 * Reads the connected device and sends each line, without its CR/LF, to the Handler. Empty
	 * lines are not sent.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean bCancelled = false;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			mmSocket = socket;
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
		}

		public void run() {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			try {
				while (true) {
					int n = mmInStream.read(buffer);
					if (n < 0)
						throw new IOException("end of stream");
					for (int i = 0; i < n; i++) {
						byte b = buffer[i];
						if (b == '\r' || b == '\n') {
							if (line.size() > 0) {
								byte[] bytes = line.toByteArray();
								line.reset();
								mHandler.obtainMessage(MESSAGE_READ, bytes.length, -1, bytes).sendToTarget();
							}
						} else {
							line.write(b);
						}
					}
				}
			} catch (IOException e) {
				if (!bCancelled) {
					if (System.getProperty("DEBUG", "0").equals("1"))
						Log.w(TAG, "read Exception: " + e.toString());
					connectionLost(this);
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				if (System.getProperty("DEBUG", "0").equals("1"))
					Log.w(TAG, "write Exception: " + e.toString());
			}
		}

		void cancel() {
			bCancelled = true;
			try {
				mmInStream.close();
			} catch (IOException e) {
			}
			try {
				mmOutStream.close();
			} catch (IOException e) {
			}
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
