/*
 * Carries calls between GPSService and its clients over Binder. A client gets an IGPSService from
 * Stub.asInterface: inside the service's process this is the service object itself, and elsewhere
 * it is a Proxy. The Proxy writes the interface token and the arguments into a Parcel, calls
 * transact with a numbered code, then reads back any exception and the result. On the service
 * side, Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * abstract method the service implements and writes the reply. Both ends share two things: the
 * transaction codes and the field order of each call.
 */
package com.IxdaZo.VMS;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of GPSService: a client registers an IGPSServiceCallback, reads the current
 * location, connection states and compass/orientation values, and reports device connection
 * states back. Every call is two-way, so the caller waits for the result.
 */
public interface IGPSService extends IInterface
{
	/**
	 * The callback crosses the binder only as its IBinder. The service side turns it back into an
	 * IGPSServiceCallback with IGPSServiceCallback.Stub.asInterface before calling
	 * registerCallback.
	 */
	public void registerCallback(IGPSServiceCallback cb) throws RemoteException;
	/**
	 * Marshalled exactly like registerCallback, so the same callback binder reaches the service in
	 * both calls.
	 */
	public void unregisterCallback(IGPSServiceCallback cb) throws RemoteException;
	/**
	 * May return null. The reply then carries a 0 flag and no Location fields.
	 */
	public Location getLocation() throws RemoteException;
	public void RecordPointOfInterest(String nmeaString) throws RemoteException;
	public boolean getBluetoothConnectionStatus() throws RemoteException;
	public boolean getBlue2CanConnectionStatus() throws RemoteException;
	/**
	 * status travels as int 1 or 0 and is followed by idB2C. Both sides must keep this order.
	 */
	public void setBlue2CanConnectionStatus(boolean status, int idB2C) throws RemoteException;
	public boolean getLRFConnectionStatus() throws RemoteException;
	public void setLRFConnectionStatus(boolean status) throws RemoteException;
	public boolean getCANConnectionStatus() throws RemoteException;
	public void setCANConnectionStatus(boolean status) throws RemoteException;
	public boolean getWimmConnectionStatus() throws RemoteException;
	public void setWimmConnectionStatus(boolean status) throws RemoteException;
	/**
	 * The bytes go out with writeByteArray and are rebuilt with createByteArray on the service
	 * side, so a null array also arrives as null.
	 */
	public void sendBytes2Service(byte[] sent) throws RemoteException;
	public boolean getHTTPConnectionStatus() throws RemoteException;
	public void setHTTPConnectionStatus(boolean status) throws RemoteException;
	public boolean getRelayServerConnectionStatus() throws RemoteException;
	public void setRelayServerConnectionStatus(boolean status) throws RemoteException;
	public void setDeclination(float declination) throws RemoteException;
	public String getNMEACompassData() throws RemoteException;
	/**
	 * The five values go as five ints in parameter order, with the boolean sent as 1 or 0.
	 */
	public void notifyOrientationChanged(int screenOrientation, int screenRotation, int screenWidth, int screenHeight, boolean bPortraitOrientation) throws RemoteException;
	public float getCompassValue() throws RemoteException;
	public float getFusedCompassValue() throws RemoteException;
	/**
	 * Doubles travel as doubles and floats as floats. The proxy must read the same width, or every
	 * later field in the reply shifts.
	 */
	public double getScalarMagneticFieldValue() throws RemoteException;
	public float[] getOrientationData() throws RemoteException;
	public float[] getFusedOrientationData() throws RemoteException;
	/**
	 * The 27 methods here match one-for-one the 27 transaction codes in Stub, from
	 * FIRST_CALL_TRANSACTION + 0 to + 26.
	 */
	public double getCurrentSpeedKPH() throws RemoteException;
	
	/**
	 * The service extends this class and implements every IGPSService method. Remote calls reach
	 * those methods on a binder thread, while in-process calls run on the caller's own thread, so
	 * the implementation must tolerate both.
	 */
	public static abstract class Stub extends Binder implements IGPSService
	{
		/**
		 * Must be identical on both sides of the binder, because enforceInterface rejects any
		 * parcel whose token differs.
		 */
		private static final String DESCRIPTOR = "com.IxdaZo.VMS.IGPSService";
		
		/**
		 * Codes are positional, and sender and receiver must agree on each number. New calls go at
		 * the end so existing codes keep their values.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getLocation = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_RecordPointOfInterest = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getBluetoothConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getBlue2CanConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_setBlue2CanConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getLRFConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_setLRFConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getCANConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_setCANConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_getWimmConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_setWimmConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_sendBytes2Service = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_getHTTPConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_setHTTPConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_getRelayServerConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_setRelayServerConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_setDeclination = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_getNMEACompassData = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_notifyOrientationChanged = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_getCompassValue = (IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_getFusedCompassValue = (IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_getScalarMagneticFieldValue = (IBinder.FIRST_CALL_TRANSACTION + 23);
		static final int TRANSACTION_getOrientationData = (IBinder.FIRST_CALL_TRANSACTION + 24);
		static final int TRANSACTION_getFusedOrientationData = (IBinder.FIRST_CALL_TRANSACTION + 25);
		/**
		 * This is the last code; a new call would take FIRST_CALL_TRANSACTION + 27.
		 */
		static final int TRANSACTION_getCurrentSpeedKPH = (IBinder.FIRST_CALL_TRANSACTION + 26);
		
		public Stub()
		{
			// Registers this object under DESCRIPTOR. That is what lets queryLocalInterface in
			// asInterface find it when client and service share a process.
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns the local object when the binder lives in this process, so calls skip parceling.
		 * Otherwise it wraps the binder in a Proxy. A null binder yields null.
		 */
		public static IGPSService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			// queryLocalInterface returns the attached object only for a local Binder. A binder
			// from another process yields null here.
			IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check covers an object attached under the same descriptor that does
			// not implement IGPSService. Such an object falls through to a Proxy instead of being
			// cast.
			if ((iin != null) && (iin instanceof IGPSService))
				return (IGPSService)iin;
			// Each call builds a new Proxy around the same binder. A Proxy holds nothing besides
			// that binder, so several proxies behave alike.
			return new Proxy(obj);
		}
		
		public IBinder asBinder()
		{
			// The Stub is itself the Binder, so returning this hands clients the object whose
			// onTransact serves their calls.
			return this;
		}
		
		/**
		 * Each case reads its arguments in exactly the order the matching Proxy method writes them.
		 * Every call is two-way: writeNoException goes first in the reply, then the result, which
		 * the Proxy reads back in the same order.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// The case labels are the TRANSACTION constants, and each case reads only what its
			// Proxy method wrote.
			switch (code) {
			// Answers the binder framework's descriptor query; this is not one of the interface's
			// own calls.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_registerCallback: {
				// enforceInterface reads the token the Proxy wrote first and throws
				// SecurityException if it differs. It must run before any argument is read, since
				// it advances the parcel position.
				data.enforceInterface(DESCRIPTOR);
				IGPSServiceCallback _arg0;
				// A null binder in the parcel yields a null callback, which is passed on to
				// registerCallback unchecked.
				_arg0 = IGPSServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.registerCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				IGPSServiceCallback _arg0;
				// Same decoding as registerCallback, so a null binder also reaches
				// unregisterCallback as null.
				_arg0 = IGPSServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			// A leading int says whether a Location follows: 0 means the service returned null.
			case TRANSACTION_getLocation: {
				data.enforceInterface(DESCRIPTOR);
				Location _result = this.getLocation();
				reply.writeNoException();
				if ((_result != null)) {
					reply.writeInt(1);
					// Flags 0 write the plain Location layout. Location.CREATOR in the Proxy reads
					// that same layout back.
					_result.writeToParcel(reply, 0);
				}
				else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_RecordPointOfInterest: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				// readString may give null, because the Proxy writes nmeaString with writeString
				// even when it is null.
				_arg0 = data.readString();
				this.RecordPointOfInterest(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getBluetoothConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getBluetoothConnectionStatus();
				reply.writeNoException();
				// A boolean is sent as int 1 or 0. The proxy treats any nonzero value as true.
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_getBlue2CanConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getBlue2CanConnectionStatus();
				reply.writeNoException();
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_setBlue2CanConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				// Reads status first and then idB2C, the order the Proxy writes them. For example,
				// (true, 2) arrives as the ints 1 then 2.
				_arg0 = (0 != data.readInt());
				int _arg1;
				_arg1 = data.readInt();
				this.setBlue2CanConnectionStatus(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getLRFConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getLRFConnectionStatus();
				reply.writeNoException();
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_setLRFConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				_arg0 = (0 != data.readInt());
				this.setLRFConnectionStatus(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getCANConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getCANConnectionStatus();
				reply.writeNoException();
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_setCANConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				_arg0 = (0 != data.readInt());
				this.setCANConnectionStatus(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getWimmConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getWimmConnectionStatus();
				reply.writeNoException();
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_setWimmConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				_arg0 = (0 != data.readInt());
				this.setWimmConnectionStatus(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendBytes2Service: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _arg0;
				// createByteArray reads a length and then that many bytes. The length -1, which
				// writeByteArray uses for a null array, gives null.
				_arg0 = data.createByteArray();
				this.sendBytes2Service(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getHTTPConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getHTTPConnectionStatus();
				reply.writeNoException();
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_setHTTPConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				_arg0 = (0 != data.readInt());
				this.setHTTPConnectionStatus(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getRelayServerConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getRelayServerConnectionStatus();
				reply.writeNoException();
				reply.writeInt(((_result)) ? (1) : (0));
				return true;
			}
			case TRANSACTION_setRelayServerConnectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				_arg0 = (0 != data.readInt());
				this.setRelayServerConnectionStatus(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setDeclination: {
				data.enforceInterface(DESCRIPTOR);
				float _arg0;
				// One float, written by setDeclination in the Proxy with writeFloat.
				_arg0 = data.readFloat();
				this.setDeclination(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getNMEACompassData: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getNMEACompassData();
				reply.writeNoException();
				// writeString accepts null, and readString in the Proxy then returns null, so
				// getNMEACompassData may yield null to a client.
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_notifyOrientationChanged: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				// The values arrive in parameter order: orientation, rotation, width, height, and
				// then portrait as 1 or 0.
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
				// Written as a double, so the proxy must use readDouble. readFloat would read the
				// wrong width and misplace anything after it.
				reply.writeDouble(_result);
				return true;
			}
			case TRANSACTION_getOrientationData: {
				data.enforceInterface(DESCRIPTOR);
				float[] _result = this.getOrientationData();
				reply.writeNoException();
				// writeFloatArray writes the length first, so a null or empty array is a valid
				// result.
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
			case TRANSACTION_getCurrentSpeedKPH: {
				data.enforceInterface(DESCRIPTOR);
				double _result = this.getCurrentSpeedKPH();
				reply.writeNoException();
				// Same reply layout as getScalarMagneticFieldValue: the exception header followed
				// by one double.
				reply.writeDouble(_result);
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
		private static class Proxy implements IGPSService
		{
			/**
			 * The remote binder is the only state a Proxy holds, and every method sends through
			 * it.
			 */
			private IBinder mRemote;
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}
			public IBinder asBinder()
			{
				return mRemote;
			}
			/**
			 * Not part of IGPSService. Returns the token that each call writes first.
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			/**
			 * The callback travels as its binder; a null callback arrives as null.
			 */
			public void registerCallback(IGPSServiceCallback cb) throws RemoteException
			{
				// Parcels come from a pool. The finally block recycles both even when transact or
				// readException throws, so an error does not keep them out of the pool.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must be the first field, because onTransact's enforceInterface
					// reads it before anything else.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
					// Flags 0 make this a two-way call, so the calling thread blocks until
					// onTransact on the service returns. If the service process has died, transact
					// throws DeadObjectException, a RemoteException, to the caller.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// readException consumes the header that writeNoException wrote. If the
					// service wrote an exception instead, it is thrown here, before any result is
					// read.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void unregisterCallback(IGPSServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Same encoding as registerCallback, so both calls hand the service the same
					// binder for the same callback.
					_data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			/**
			 * Reads the flag int and then the Location, or gives null when the flag is 0.
			 */
			public Location getLocation() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Location _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLocation, _data, _reply, 0);
					_reply.readException();
					// The flag decides whether Location fields follow. Reading them when the flag
					// is 0 would run past the reply.
					if ((0 != _reply.readInt())) {
						// Location.CREATOR rebuilds the object from the fields that writeToParcel
						// put after the flag.
						_result = Location.CREATOR.createFromParcel(_reply);
					}
					else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void RecordPointOfInterest(String nmeaString) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nmeaString);
					mRemote.transact(Stub.TRANSACTION_RecordPointOfInterest, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public boolean getBluetoothConnectionStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Getters send only the token. Their result is read after readException, never
					// before.
					mRemote.transact(Stub.TRANSACTION_getBluetoothConnectionStatus, _data, _reply, 0);
					_reply.readException();
					// Any nonzero int counts as true, matching the 1 or 0 that onTransact writes.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public boolean getBlue2CanConnectionStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getBlue2CanConnectionStatus, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void setBlue2CanConnectionStatus(boolean status, int idB2C) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// status is sent as 1 or 0 and then idB2C. This order must match the reads in
					// onTransact.
					_data.writeInt(((status)) ? (1) : (0));
					_data.writeInt(idB2C);
					mRemote.transact(Stub.TRANSACTION_setBlue2CanConnectionStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public boolean getLRFConnectionStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLRFConnectionStatus, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void setLRFConnectionStatus(boolean status) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Setters send one int and read back only the exception header, since their
					// reply holds no result.
					_data.writeInt(((status)) ? (1) : (0));
					mRemote.transact(Stub.TRANSACTION_setLRFConnectionStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public boolean getCANConnectionStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCANConnectionStatus, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void setCANConnectionStatus(boolean status) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((status)) ? (1) : (0));
					mRemote.transact(Stub.TRANSACTION_setCANConnectionStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public boolean getWimmConnectionStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getWimmConnectionStatus, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void setWimmConnectionStatus(boolean status) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((status)) ? (1) : (0));
					mRemote.transact(Stub.TRANSACTION_setWimmConnectionStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void sendBytes2Service(byte[] sent) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null array is written with length -1 and reaches the service as null.
					_data.writeByteArray(sent);
					mRemote.transact(Stub.TRANSACTION_sendBytes2Service, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public boolean getHTTPConnectionStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getHTTPConnectionStatus, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void setHTTPConnectionStatus(boolean status) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((status)) ? (1) : (0));
					mRemote.transact(Stub.TRANSACTION_setHTTPConnectionStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public boolean getRelayServerConnectionStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getRelayServerConnectionStatus, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void setRelayServerConnectionStatus(boolean status) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((status)) ? (1) : (0));
					mRemote.transact(Stub.TRANSACTION_setRelayServerConnectionStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void setDeclination(float declination) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written with writeFloat to match the readFloat in onTransact, so precision
					// stays at float.
					_data.writeFloat(declination);
					mRemote.transact(Stub.TRANSACTION_setDeclination, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public String getNMEACompassData() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getNMEACompassData, _data, _reply, 0);
					_reply.readException();
					// Gives null when the service returned null, because the reply carries a null
					// string marker.
					_result = _reply.readString();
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
					_data.writeInt(screenOrientation);
					_data.writeInt(screenRotation);
					_data.writeInt(screenWidth);
					_data.writeInt(screenHeight);
					// The boolean goes last as 1 or 0, matching the fifth readInt in onTransact.
					// Adding a parameter means changing both sides at the same position.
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
					// readFloat matches the writeFloat in the service's reply for this call.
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
					// readDouble matches the writeDouble in onTransact, so the value keeps full
					// double precision across the call.
					_result = _reply.readDouble();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			/**
			 * The array comes back with the length the service sent, or as null.
			 */
			public float[] getOrientationData() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				float[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getOrientationData, _data, _reply, 0);
					_reply.readException();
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
					// Same decoding as getOrientationData; only the transaction code differs.
					_result = _reply.createFloatArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public double getCurrentSpeedKPH() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				double _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCurrentSpeedKPH, _data, _reply, 0);
					_reply.readException();
					// Reads the exception header and then one double, as onTransact writes them
					// for this code.
					_result = _reply.readDouble();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
