package com.IxdaZo.VMS;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of OSMTileDownloadService: a client registers an IOSMServiceCallback for
 * progress and asks for the number of tiles in the current request. Every call is two-way.
 */
public interface IOSMService extends IInterface
{
	public void registerCallback(IOSMServiceCallback cb) throws RemoteException;
	public void unregisterCallback(IOSMServiceCallback cb) throws RemoteException;
	public int getMapTileDownloadCount() throws RemoteException;
	
	public static abstract class Stub extends Binder implements IOSMService
	{
		/**
		 * Must be identical on both sides of the binder, because enforceInterface rejects any
		 * parcel whose token differs.
		 */
		private static final String DESCRIPTOR = "com.IxdaZo.VMS.IOSMService";
		
		/**
		 * Codes are positional, and sender and receiver must agree on each number. New calls go at
		 * the end so existing codes keep their values.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getMapTileDownloadCount = (IBinder.FIRST_CALL_TRANSACTION + 2);
		
		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns the local object when the binder lives in this process, so calls skip parceling.
		 * Otherwise it wraps the binder in a Proxy. A null binder yields null.
		 */
		public static IOSMService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IOSMService))
				return (IOSMService)iin;
			return new Proxy(obj);
		}
		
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
			switch (code) {
			// Answers the binder framework's descriptor query; this is not one of the interface's
			// own calls.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				IOSMServiceCallback _arg0;
				_arg0 = IOSMServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.registerCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				IOSMServiceCallback _arg0;
				_arg0 = IOSMServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getMapTileDownloadCount: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getMapTileDownloadCount();
				reply.writeNoException();
				reply.writeInt(_result);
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
		private static class Proxy implements IOSMService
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
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			/**
			 * The callback travels as its binder; a null callback arrives as null.
			 */
			public void registerCallback(IOSMServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void unregisterCallback(IOSMServiceCallback cb) throws RemoteException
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
			public int getMapTileDownloadCount() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getMapTileDownloadCount, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
