/*
 * Declares a binder contract of twenty-three two-way calls between a client and a service. A
 * service process extends Stub and implements the abstract methods. Stub.onTransact turns each
 * incoming transaction code back into one of those calls and writes any result into the reply. A
 * client passes the binder it was given to Stub.asInterface and uses the returned object as if it
 * were local; for a service in another process that object is a Proxy, which packs the arguments
 * into a Parcel, sends the matching code and unpacks the reply. Both sides must agree on three
 * things: the descriptor string, the numbering of the transaction codes, and the type and order of
 * every value written and read.
 */
package com.IxdaZo.VMS;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of Blue2CanService: a client registers an IVMSServiceCallback, sends commands
 * to the connected VMS and LRF devices, and reads histories, connection states and compass values.
 * Every call is two-way, so the caller waits for the result.
 */
public interface IVMSService extends IInterface
{
	/**
	 * The callback crosses the boundary as a binder reference, not as a copy. The service side
	 * rebuilds it with IVMSServiceCallback.Stub.asInterface, so a callback from another process
	 * arrives as a proxy object.
	 */
	public void registerCallback(IVMSServiceCallback cb) throws RemoteException;
	public void unregisterCallback(IVMSServiceCallback cb) throws RemoteException;
	/**
	 * Each of the three send calls carries exactly one string. Parcel writes and reads null
	 * strings as null, so a null message reaches the service unchanged; this layer does no
	 * checking of its own.
	 */
	public void sendVMS333Message(String message) throws RemoteException;
	public void sendVMS333LogMessage(String message) throws RemoteException;
	public void sendLRFMessage(String message) throws RemoteException;
	/**
	 * The byte array results travel as a length followed by the bytes. A null array is written as
	 * length -1 and comes back to the client as null rather than as an empty array.
	 */
	public byte[] getGPSDataHistory() throws RemoteException;
	public byte[] getPhotoLocationHistory() throws RemoteException;
	/**
	 * The heartbeat value is passed as a String, not a char, and its length is not checked here.
	 */
	public void setHeartBeatCharacter(String hbc) throws RemoteException;
	public byte[] getFTPressHistory() throws RemoteException;
	public byte[] getFTReleaseHistory() throws RemoteException;
	public int getB2CConnectionCount() throws RemoteException;
	/**
	 * Boolean results and the boolean argument of notifyOrientationChanged travel as ints: 1 for
	 * true, 0 for false.
	 */
	public boolean getBluetoothGPSConnectionStatus() throws RemoteException;
	public boolean getVMS333DMRTConnectionStatus(String address) throws RemoteException;
	public boolean getBlue2Can_ConnectionStatus(String address) throws RemoteException;
	/**
	 * The five arguments are written and read strictly in this order. Because four of them are
	 * ints, swapping two of them on one side would shift values into the wrong parameters, and
	 * nothing would fail.
	 */
	public void notifyOrientationChanged(int screenOrientation, int screenRotation, int screenWidth, int screenHeight, boolean bPortraitOrientation) throws RemoteException;
	public float getCompassValue() throws RemoteException;
	public float getFusedCompassValue() throws RemoteException;
	/**
	 * This is the only double in the contract, so both sides must use writeDouble and readDouble
	 * for it. Using a float call on one side would misread the value.
	 */
	public double getScalarMagneticFieldValue() throws RemoteException;
	/**
	 * The array length is chosen by the service and travels with the data. The client gets a
	 * freshly allocated array, or null if the service returned null.
	 */
	public float[] getOrientationData() throws RemoteException;
	public float[] getFusedOrientationData() throws RemoteException;
	/**
	 * The activate, get and deactivate calls for the repeating message are three separate
	 * transactions, so nothing in this layer makes them atomic as a group.
	 */
	public void activateRepeatingVMS333Message(String message) throws RemoteException;
	public String getActiveRepeatingVMS333Message() throws RemoteException;
	public void deactivateRepeatingVMS333Message(String message) throws RemoteException;
	
	/**
	 * The service implementation subclasses this class. Because it is itself a Binder, the service
	 * can return an instance directly from its bind call.
	 */
	public static abstract class Stub extends Binder implements IVMSService
	{
		/**
		 * Must be identical on both sides of the binder, because enforceInterface rejects any
		 * parcel whose token differs.
		 */
		private static final String DESCRIPTOR = "com.IxdaZo.VMS.IVMSService";
		
		/**
		 * Codes are positional, and sender and receiver must agree on each number. New calls go at
		 * the end so existing codes keep their values.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		/**
		 * Codes run from FIRST_CALL_TRANSACTION + 0 to + 22 with no gaps. Removing or reordering a
		 * call would shift every later code, so an older client's calls would land on the wrong
		 * method.
		 */
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_sendVMS333Message = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_sendVMS333LogMessage = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_sendLRFMessage = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getGPSDataHistory = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getPhotoLocationHistory = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_setHeartBeatCharacter = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getFTPressHistory = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getFTReleaseHistory = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_getB2CConnectionCount = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_getBluetoothGPSConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_getVMS333DMRTConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_getBlue2Can_ConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_notifyOrientationChanged = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_getCompassValue = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_getFusedCompassValue = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_getScalarMagneticFieldValue = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_getOrientationData = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_getFusedOrientationData = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_activateRepeatingVMS333Message = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_getActiveRepeatingVMS333Message = (IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_deactivateRepeatingVMS333Message = (IBinder.FIRST_CALL_TRANSACTION + 22);
		
		public Stub()
		{
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface find it
			// for callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns the local object when the binder lives in this process, so calls skip parceling.
		 * Otherwise it wraps the binder in a Proxy. A null binder yields null.
		 */
		public static IVMSService asInterface(IBinder obj)
		{
			// A null binder, for example from a failed or not yet completed bind, gives null, so
			// the caller must check before use.
			if (obj == null)
				return null;
			// queryLocalInterface returns the object attached in the Stub constructor only when
			// the binder lives in this process. For a binder from another process it returns null.
			IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check guards against a local object registered under the same
			// descriptor that does not implement this interface; such an object falls through to a
			// Proxy.
			if ((iin != null) && (iin instanceof IVMSService))
				return (IVMSService)iin;
			// Every call made through the Proxy becomes a blocking transaction on the remote
			// binder.
			return new Proxy(obj);
		}
		
		/**
		 * The Stub is its own binder, so it returns itself. The Proxy instead returns the remote
		 * binder it wraps.
		 */
		public IBinder asBinder()
		{
			return this;
		}
		
		/**
		 * Each case reads its arguments in exactly the order the matching Proxy method writes them.
		 * Every call is two-way: writeNoException goes first in the reply, then the result, which
		 * the Proxy reads back in the same order.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Each case returns true to tell the binder framework the code was handled. Codes not
			// listed fall through to the superclass after the switch.
			switch (code) {
			// Answers the binder framework's descriptor query; this is not one of the interface's
			// own calls.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_registerCallback: {
				// This must be the first read in every case. It consumes the token the Proxy wrote
				// first, so the argument reads that follow line up, and it throws a
				// SecurityException if the token names a different interface.
				data.enforceInterface(DESCRIPTOR);
				IVMSServiceCallback _arg0;
				// A null binder becomes a null callback, which is passed straight to the
				// implementation.
				_arg0 = IVMSServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.registerCallback(_arg0);
				// This line is reached only if the implementation returns normally; if it throws,
				// the exception is left to the binder framework instead.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				IVMSServiceCallback _arg0;
				_arg0 = IVMSServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendVMS333Message: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				// The string is read in the same single position in which the Proxy wrote it.
				_arg0 = data.readString();
				this.sendVMS333Message(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendVMS333LogMessage: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				this.sendVMS333LogMessage(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendLRFMessage: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				this.sendLRFMessage(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getGPSDataHistory: {
				data.enforceInterface(DESCRIPTOR);
				// The result is computed before anything goes into the reply, so the exception
				// header always precedes the data the Proxy reads with createByteArray.
				byte[] _result = this.getGPSDataHistory();
				reply.writeNoException();
				reply.writeByteArray(_result);
				return true;
			}
			case TRANSACTION_getPhotoLocationHistory: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _result = this.getPhotoLocationHistory();
				reply.writeNoException();
				reply.writeByteArray(_result);
				return true;
			}
			case TRANSACTION_setHeartBeatCharacter: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				this.setHeartBeatCharacter(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getFTPressHistory: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _result = this.getFTPressHistory();
				reply.writeNoException();
				reply.writeByteArray(_result);
				return true;
			}
			case TRANSACTION_getFTReleaseHistory: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _result = this.getFTReleaseHistory();
				reply.writeNoException();
				reply.writeByteArray(_result);
				return true;
			}
			case TRANSACTION_getB2CConnectionCount: {
				data.enforceInterface(DESCRIPTOR);
				// The int result follows the exception header, and the Proxy reads it with readInt
				// in the same order.
				int _result = this.getB2CConnectionCount();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getBluetoothGPSConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getBluetoothGPSConnectionStatus();
				reply.writeNoException();
				// Encodes true as 1 and false as 0. The Proxy decodes with 0 != value, so any
				// nonzero int would read as true.
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_getVMS333DMRTConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				boolean _result = this.getVMS333DMRTConnectionStatus(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_getBlue2Can_ConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				boolean _result = this.getBlue2Can_ConnectionStatus(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_notifyOrientationChanged: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				// Example: a client sends orientation 1, rotation 0, width 1080, height 1920 and
				// portrait true. The Proxy writes the ints 1, 0, 1080, 1920, 1; these reads fill
				// _arg0 through _arg4 in that order, and _arg4 becomes (0 != 1), which is true.
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				int _arg2;
				_arg2 = data.readInt();
				int _arg3;
				_arg3 = data.readInt();
				boolean _arg4;
				_arg4 = (0 != data.readInt());
				this.notifyOrientationChanged(_arg0, _arg1, _arg2, _arg3, _arg4);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getCompassValue: {
				data.enforceInterface(DESCRIPTOR);
				float _result = this.getCompassValue();
				reply.writeNoException();
				// writeFloat stores four bytes, matching the readFloat in the Proxy.
				reply.writeFloat(_result);
				return true;
			}
			case TRANSACTION_getFusedCompassValue: {
				data.enforceInterface(DESCRIPTOR);
				float _result = this.getFusedCompassValue();
				reply.writeNoException();
				reply.writeFloat(_result);
				return true;
			}
			case TRANSACTION_getScalarMagneticFieldValue: {
				data.enforceInterface(DESCRIPTOR);
				double _result = this.getScalarMagneticFieldValue();
				reply.writeNoException();
				// writeDouble stores eight bytes; the Proxy must read them with readDouble.
				reply.writeDouble(_result);
				return true;
			}
			case TRANSACTION_getOrientationData: {
				data.enforceInterface(DESCRIPTOR);
				float[] _result = this.getOrientationData();
				reply.writeNoException();
				// writeFloatArray writes the length and then each element; a null array is written
				// as length -1.
				reply.writeFloatArray(_result);
				return true;
			}
			case TRANSACTION_getFusedOrientationData: {
				data.enforceInterface(DESCRIPTOR);
				float[] _result = this.getFusedOrientationData();
				reply.writeNoException();
				reply.writeFloatArray(_result);
				return true;
			}
			case TRANSACTION_activateRepeatingVMS333Message: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				this.activateRepeatingVMS333Message(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getActiveRepeatingVMS333Message: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getActiveRepeatingVMS333Message();
				reply.writeNoException();
				// A null string result is written as null, and the Proxy reads it back as null.
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_deactivateRepeatingVMS333Message: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				this.deactivateRepeatingVMS333Message(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder, which handles its own system transactions and returns
			// false for anything else.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Client-side marshaller for a service in another process. Each call waits for the reply,
		 * and readException rethrows an exception the service reported.
		 */
		private static class Proxy implements IVMSService
		{
			/**
			 * The only state the Proxy holds. Each method builds its own parcels, so calls share
			 * nothing beyond this binder.
			 */
			private IBinder mRemote;
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}
			/**
			 * Returns the wrapped remote binder, not this Proxy, so the binder can be handed to
			 * another asInterface call or passed on.
			 */
			public IBinder asBinder()
			{
				return mRemote;
			}
			/**
			 * Reports the same descriptor the Stub enforces. It is not one of the interface's
			 * declared calls.
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			/**
			 * The callback travels as its binder; a null callback arrives as null.
			 */
			public void registerCallback(IVMSServiceCallback cb) throws RemoteException
			{
				// Both parcels come from the Parcel pool, and the finally block returns them even
				// if transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token has to be written first, because enforceInterface on the service
					// side reads it before any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					// Guards the asBinder call, so a null callback is sent as a null binder
					// instead of throwing here.
					_data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
					// Flags 0 makes this a two-way call that blocks until the service replies. It
					// throws RemoteException, for example DeadObjectException, if the service
					// process has gone.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// Reads the header written by writeNoException; if the service side recorded
					// an exception instead, it is rethrown here in the client.
					_reply.readException();
				} finally {
					_reply.recycle();
					// Recycling happens after every read from _reply, because a parcel must not be
					// used after recycle.
					_data.recycle();
				}
			}
			public void unregisterCallback(IVMSServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void sendVMS333Message(String message) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeString accepts null, and the service side reads it back as null.
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_sendVMS333Message, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void sendVMS333LogMessage(String message) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_sendVMS333LogMessage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void sendLRFMessage(String message) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_sendLRFMessage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			/**
			 * The history comes back as the service's text bytes, or null when no VMS device is
			 * connected.
			 */
			public byte[] getGPSDataHistory() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getGPSDataHistory, _data, _reply, 0);
					_reply.readException();
					// createByteArray allocates a new array from the length in the reply, and
					// returns null when the length is -1.
					_result = _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public byte[] getPhotoLocationHistory() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPhotoLocationHistory, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void setHeartBeatCharacter(String hbc) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Sent as a single string, like the message arguments.
					_data.writeString(hbc);
					mRemote.transact(Stub.TRANSACTION_setHeartBeatCharacter, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public byte[] getFTPressHistory() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getFTPressHistory, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public byte[] getFTReleaseHistory() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getFTReleaseHistory, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public int getB2CConnectionCount() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getB2CConnectionCount, _data, _reply, 0);
					_reply.readException();
					// Read after readException, which has already consumed the header in front of
					// the int.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public boolean getBluetoothGPSConnectionStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getBluetoothGPSConnectionStatus, _data, _reply, 0);
					_reply.readException();
					// Decodes the 1 or 0 written by the Stub back into a boolean.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public boolean getVMS333DMRTConnectionStatus(String address) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The address is the only argument, so it directly follows the token.
					_data.writeString(address);
					mRemote.transact(Stub.TRANSACTION_getVMS333DMRTConnectionStatus, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public boolean getBlue2Can_ConnectionStatus(String address) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(address);
					mRemote.transact(Stub.TRANSACTION_getBlue2Can_ConnectionStatus, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void notifyOrientationChanged(int screenOrientation, int screenRotation, int screenWidth, int screenHeight, boolean bPortraitOrientation) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// These five writes must stay in the same order as the reads in the Stub case
					// for this code.
					_data.writeInt(screenOrientation);
					_data.writeInt(screenRotation);
					_data.writeInt(screenWidth);
					_data.writeInt(screenHeight);
					// The boolean is sent as an int, 1 for true and 0 for false.
					_data.writeInt(((bPortraitOrientation)) ? (1) : (0));
					mRemote.transact(Stub.TRANSACTION_notifyOrientationChanged, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public float getCompassValue() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				float _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCompassValue, _data, _reply, 0);
					_reply.readException();
					// readFloat matches the writeFloat on the service side.
					_result = _reply.readFloat();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public float getFusedCompassValue() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				float _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getFusedCompassValue, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readFloat();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public double getScalarMagneticFieldValue() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				double _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getScalarMagneticFieldValue, _data, _reply, 0);
					_reply.readException();
					// readDouble matches the service's writeDouble. Reading a float here would
					// consume only half of the value.
					_result = _reply.readDouble();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public float[] getOrientationData() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				float[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getOrientationData, _data, _reply, 0);
					_reply.readException();
					// Returns a new array built from the reply, or null if the service sent a null
					// array.
					_result = _reply.createFloatArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public float[] getFusedOrientationData() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				float[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getFusedOrientationData, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createFloatArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void activateRepeatingVMS333Message(String message) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_activateRepeatingVMS333Message, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public String getActiveRepeatingVMS333Message() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getActiveRepeatingVMS333Message, _data, _reply, 0);
					_reply.readException();
					// Returns null if the service sent a null string.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void deactivateRepeatingVMS333Message(String message) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					// The message is sent in the same single position as in
					// activateRepeatingVMS333Message.
					mRemote.transact(Stub.TRANSACTION_deactivateRepeatingVMS333Message, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
