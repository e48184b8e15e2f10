/*
 * Defines a one-way Binder callback that carries one progress update of four values per call. Stub
 * unpacks the values and calls valueChanged on itself, while Proxy packs them and transacts
 * without waiting.
 */
package com.IxdaZo.VMS;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOSMServiceCallback extends IInterface
{
	public void valueChanged(int value, int nrLoaded, int nrAll, long timeLeft) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IOSMServiceCallback
	{
		private static final String DESCRIPTOR = "com.IxdaZo.VMS.IOSMServiceCallback";
		
		/**
		 * The only transaction code; anything else falls through to Binder's default handling in
		 * onTransact.
		 */
		static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
		
		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}
		public static IOSMServiceCallback asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IOSMServiceCallback))
				return (IOSMServiceCallback)iin;
			return new Proxy(obj);
		}
		public IBinder asBinder()
		{
			return this;
		}
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			return true;
		case TRANSACTION_valueChanged:
			data.enforceInterface(DESCRIPTOR);
			// The read order int, int, int, long must mirror the writes in Proxy.valueChanged.
			// Swapping two ints would silently swap their meanings, and reading a long where an
			// int was written misaligns everything after it.
			int value = data.readInt();
			int nrLoaded = data.readInt();
			int nrAll = data.readInt();
			long timeLeft = data.readLong();
			this.valueChanged(value, nrLoaded, nrAll, timeLeft);
			return true;
		}
		return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements IOSMServiceCallback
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
			public void valueChanged(int value, int nrloaded, int nrall, long timeleft) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					_data.writeInt(nrloaded);
					_data.writeInt(nrall);
					_data.writeLong(timeleft);
					// One-way with no reply, so the sender continues before the receiver has
					// handled the update.
					mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}		
			}
		}
	}
}
