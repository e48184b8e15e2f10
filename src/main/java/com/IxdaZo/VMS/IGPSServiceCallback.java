/*
 * Defines a one-way Binder callback that delivers location fixes, NMEA sentences and connect or
 * disconnect events for several device links to a listener. Stub is the receiving side: an
 * implementation extends it, and onTransact unpacks each incoming Parcel and calls the matching
 * method on itself. Proxy is the sending side: it writes the same arguments into a Parcel and
 * transacts with the codes shared through Stub's constants. asInterface picks between the two, so
 * a caller in the same process reaches the implementation directly and others go through Proxy.
 * Every Proxy call is FLAG_ONEWAY with no reply, so it returns without waiting for the handler.
 */
package com.IxdaZo.VMS;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGPSServiceCallback extends IInterface
{
	public void gpsLocationUpdate(Location update) throws RemoteException;
	public void gpsNMEASentenceUpdate(String NMEASentence) throws RemoteException;
	public void gpsNMEABluetoothConnected(String DeviceName) throws RemoteException;
	public void gpsNMEABluetoothDisconnected() throws RemoteException;
	public void NMEABlue2CanConnected(String DeviceName) throws RemoteException;
	public void NMEABlue2CanDisconnected() throws RemoteException;
	public void LRFConnected(String DeviceName) throws RemoteException;
	public void LRFDisconnected() throws RemoteException;
	public void WimmConnected(String DeviceName) throws RemoteException;
	public void WimmDisconnected() throws RemoteException;
	public void CANConnected(String DeviceName) throws RemoteException;
	public void CANDisconnected() throws RemoteException;
	public void HTTPConnected(String DeviceName) throws RemoteException;
	public void HTTPDisconnected() throws RemoteException;
	public void RelayServerConnected(String DeviceName) throws RemoteException;
	public void RelayServerDisconnected() throws RemoteException;
	
	/**
	 * Base for the receiving object: a subclass implements the callbacks, and this class turns
	 * incoming transactions into calls on them.
	 */
	public static abstract class Stub extends Binder implements IGPSServiceCallback
	{
		/**
		 * Proxy writes this token first into every Parcel and onTransact checks it with
		 * enforceInterface, so both sides must use the same string or the call is rejected.
		 */
		private static final String DESCRIPTOR = "com.IxdaZo.VMS.IGPSServiceCallback";
		
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; Stub and Proxy read the same constants,
		 * and any process on the other side of the Binder must use the same numbering.
		 */
		static final int TRANSACTION_gpsLocationUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_gpsNMEASentenceUpdate = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_gpsNMEABluetoothConnected = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_gpsNMEABluetoothDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_NMEABlue2CanConnected = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_NMEABlue2CanDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_LRFConnected = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_LRFDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_WimmConnected = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_WimmDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_CANConnected = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_CANDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_HTTPConnected = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_HTTPDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_RelayServerConnected = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_RelayServerDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 15);
		
		public Stub()
		{
			// Registers this object under DESCRIPTOR so that queryLocalInterface finds it and
			// asInterface can skip marshalling within the same process.
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for null, the local Stub itself when obj belongs to this process, and
		 * otherwise a new Proxy that wraps the remote Binder.
		 */
		public static IGPSServiceCallback asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if ((iin!=null) && (iin instanceof IGPSServiceCallback))
				return (IGPSServiceCallback)iin;
			return new Proxy(obj);
		}
		
		public IBinder asBinder()
		{
			return this;
		}
		
		/**
		 * Each case checks the interface token, reads arguments in exactly the order the matching
		 * Proxy method wrote them, calls the implementation and returns true. Nothing is written
		 * to reply because callers send one-way, and unknown codes go to Binder's own handling.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code) {
			// A system query for the interface name, answered with DESCRIPTOR and without checking
			// a token.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_gpsLocationUpdate:
				data.enforceInterface(DESCRIPTOR);
				// A leading int flags whether a Location follows: 0 means the sender passed null,
				// so the callback receives null.
				Location loc = null;
				if (data.readInt() != 0)
					loc = Location.CREATOR.createFromParcel(data);
				this.gpsLocationUpdate(loc);
				return true;
			case TRANSACTION_gpsNMEASentenceUpdate:
				data.enforceInterface(DESCRIPTOR);
				// readString returns null when the sender wrote null, so implementations may
				// receive a null sentence or device name.
				String NMEASentence = data.readString();
				this.gpsNMEASentenceUpdate(NMEASentence);
				return true;
			case TRANSACTION_gpsNMEABluetoothConnected:
				data.enforceInterface(DESCRIPTOR);
				String dName = data.readString();
				this.gpsNMEABluetoothConnected(dName);
				return true;
			// Disconnect callbacks carry no arguments; only the token is checked.
			case TRANSACTION_gpsNMEABluetoothDisconnected:
				data.enforceInterface(DESCRIPTOR);
				this.gpsNMEABluetoothDisconnected();
				return true;
			case TRANSACTION_NMEABlue2CanConnected:
				data.enforceInterface(DESCRIPTOR);
				String DName = data.readString();
				this.NMEABlue2CanConnected(DName);
				return true;
			case TRANSACTION_NMEABlue2CanDisconnected:
				data.enforceInterface(DESCRIPTOR);
				this.NMEABlue2CanDisconnected();
				return true;
			case TRANSACTION_LRFConnected:
				data.enforceInterface(DESCRIPTOR);
				String DeviceName = data.readString();
				this.LRFConnected(DeviceName);
				return true;
			case TRANSACTION_LRFDisconnected:
				data.enforceInterface(DESCRIPTOR);
				this.LRFDisconnected();
				return true;
			case TRANSACTION_WimmConnected:
				data.enforceInterface(DESCRIPTOR);
				String wName = data.readString();
				this.WimmConnected(wName);
				return true;
			case TRANSACTION_WimmDisconnected:
				data.enforceInterface(DESCRIPTOR);
				this.WimmDisconnected();
				return true;
			case TRANSACTION_CANConnected:
				data.enforceInterface(DESCRIPTOR);
				String cName = data.readString();
				this.CANConnected(cName);
				return true;
			case TRANSACTION_CANDisconnected:
				data.enforceInterface(DESCRIPTOR);
				this.CANDisconnected();
				return true;
			case TRANSACTION_HTTPConnected:
				data.enforceInterface(DESCRIPTOR);
				String hName = data.readString();
				this.HTTPConnected(hName);
				return true;
			case TRANSACTION_HTTPDisconnected:
				data.enforceInterface(DESCRIPTOR);
				this.HTTPDisconnected();
				return true;
			case TRANSACTION_RelayServerConnected:
				data.enforceInterface(DESCRIPTOR);
				String rName = data.readString();
				this.RelayServerConnected(rName);
				return true;
			case TRANSACTION_RelayServerDisconnected:
				data.enforceInterface(DESCRIPTOR);
				this.RelayServerDisconnected();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Sending side for a Binder in another process; it holds no state besides the remote
		 * Binder and marshals each call into a fresh Parcel.
		 */
		private static class Proxy implements IGPSServiceCallback
		{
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
			 * Not declared by IGPSServiceCallback; it reports the same name the Stub returns for
			 * INTERFACE_TRANSACTION.
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			public void gpsLocationUpdate(Location update) throws RemoteException
			{
				// Parcels come from a pool and are returned in finally, even when transact throws.
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes the presence flag that Stub reads before deciding whether to unparcel
					// a Location; without it a null update could not be told apart from a real
					// one.
					if (update != null)
					{
						_data.writeInt(1);
						update.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					// With no reply Parcel and FLAG_ONEWAY, the call returns once the transaction
					// is sent, and an exception thrown by the receiving implementation does not
					// reach this caller.
					mRemote.transact(Stub.TRANSACTION_gpsLocationUpdate, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void gpsNMEASentenceUpdate(String NMEASentence) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The sentence is sent as-is, null included.
					_data.writeString(NMEASentence);
					mRemote.transact(Stub.TRANSACTION_gpsNMEASentenceUpdate, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void gpsNMEABluetoothConnected(String DeviceName) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(DeviceName);
					mRemote.transact(Stub.TRANSACTION_gpsNMEABluetoothConnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			/**
			 * Argument-less callbacks send only the interface token.
			 */
			public void gpsNMEABluetoothDisconnected() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_gpsNMEABluetoothDisconnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			/**
			 * Uses the same one-string layout as the other Connected calls; its code,
			 * FIRST_CALL_TRANSACTION + 4, must match the case that calls NMEABlue2CanConnected.
			 */
			public void NMEABlue2CanConnected(String DeviceName) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(DeviceName);
					mRemote.transact(Stub.TRANSACTION_NMEABlue2CanConnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void NMEABlue2CanDisconnected() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_NMEABlue2CanDisconnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void LRFConnected(String DeviceName) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(DeviceName);
					mRemote.transact(Stub.TRANSACTION_LRFConnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void LRFDisconnected() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_LRFDisconnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void WimmConnected(String DeviceName) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(DeviceName);
					mRemote.transact(Stub.TRANSACTION_WimmConnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void WimmDisconnected() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_WimmDisconnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void CANConnected(String DeviceName) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(DeviceName);
					// Connected calls pass only the device name; a new argument would have to be
					// written after the name here and read after it in onTransact.
					mRemote.transact(Stub.TRANSACTION_CANConnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void CANDisconnected() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_CANDisconnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void HTTPConnected(String DeviceName) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(DeviceName);
					mRemote.transact(Stub.TRANSACTION_HTTPConnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void HTTPDisconnected() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_HTTPDisconnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void RelayServerConnected(String DeviceName) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(DeviceName);
					mRemote.transact(Stub.TRANSACTION_RelayServerConnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			/**
			 * Last code in the table, FIRST_CALL_TRANSACTION + 15; a new callback would take the
			 * next offset and need both a Stub case and a Proxy method.
			 */
			public void RelayServerDisconnected() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_RelayServerDisconnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
