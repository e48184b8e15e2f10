/*
 * Defines a set of one-way notifications carried over Android Binder, with a receiving side (Stub)
 * and a sending side (Proxy) that must agree on codes and argument order. A caller obtains an
 * IVMSServiceCallback through Stub.asInterface. Each Proxy call packs the interface token and the
 * arguments into a Parcel and sends it with FLAG_ONEWAY. Stub.onTransact checks the token, reads
 * the arguments back in the same order and calls the matching abstract method on the implementing
 * subclass.
 */
package com.IxdaZo.VMS;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVMSServiceCallback extends IInterface{
	abstract class Stub extends Binder implements IVMSServiceCallback {
		/**
		 * Token written first into every outgoing Parcel and checked on receipt, so the sender and
		 * the receiver must use the same string.
		 */
		private static final String DESCRIPTOR = "com.IxdaZo.VMS.IVMSServiceCallback";
		/**
		 * Each code is FIRST_CALL_TRANSACTION plus a fixed offset; the sender and the receiver
		 * must number the calls identically, or a call is dispatched to the wrong method.
		 */
		static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_imageUploadOkCount = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_imageUploadNBGCount = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_imageUploadTotalCount = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_imageUploadeDuplicateCount = (IBinder.FIRST_CALL_TRANSACTION + 4);
		/**
		 * For example, valuesChanged uses offset 5, so with FIRST_CALL_TRANSACTION equal to 1 it
		 * travels as code 6.
		 */
		static final int TRANSACTION_valuesChanged = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_VMS333MessageReceived = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_VMS333MessageSent = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_gpsNMEABluetoothConnected = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_gpsNMEABluetoothDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_BluetoothDeviceConnectionStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 10);
		public Stub() 
		{
			// Registers this object under DESCRIPTOR so that queryLocalInterface can find it when
			// asInterface is called in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when it lives in this process, and
		 * otherwise a Proxy that marshals calls across processes.
		 */
		public static IVMSServiceCallback asInterface(IBinder obj) 
		{
			if ((obj == null)) 
			{
				return null;
			}
			// A local hit skips parceling entirely, so calls run directly on the caller's thread.
			IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IVMSServiceCallback))) 
			{
				return ((IVMSServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
				switch (code) {
				// Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_valueChanged: {
					// Rejects the Parcel if its leading token does not equal DESCRIPTOR, before
					// any argument is read.
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					this.valueChanged(_arg0);
					return true;
				}
				case TRANSACTION_imageUploadOkCount: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					this.imageUploadOkCount(_arg0);
					return true;
				}
				case TRANSACTION_imageUploadNBGCount: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					this.imageUploadNBGCount(_arg0);
					return true;
				}
				case TRANSACTION_imageUploadTotalCount: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					this.imageUploadTotalCount(_arg0);
					return true;
				}
				case TRANSACTION_imageUploadeDuplicateCount: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					this.imageUploadeDuplicateCount(_arg0);
					return true;
				}
				case TRANSACTION_valuesChanged: {
					data.enforceInterface(DESCRIPTOR);
					// Reads the five ints strictly in the order the Proxy wrote them, since Parcel
					// reads are positional.
					int _arg0;
					_arg0 = data.readInt();
					int _arg1;
					_arg1 = data.readInt();
					int _arg2;
					_arg2 = data.readInt();
					int _arg3;
					_arg3 = data.readInt();
					int _arg4;
					_arg4 = data.readInt();
					this.valuesChanged(_arg0, _arg1, _arg2, _arg3, _arg4);
					return true;
				}
				case TRANSACTION_VMS333MessageReceived: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0 = data.readString();
					this.VMS333MessageReceived(_arg0);
					return true;
				}
				case TRANSACTION_VMS333MessageSent: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0 = data.readString();
					this.VMS333MessageSent(_arg0);
					return true;
				}
				case TRANSACTION_gpsNMEABluetoothConnected: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0 = data.readString();
					this.gpsNMEABluetoothConnected(_arg0);
					return true;
				}
				case TRANSACTION_gpsNMEABluetoothDisconnected: {
					data.enforceInterface(DESCRIPTOR);
					// No arguments follow the token for this call.
					this.gpsNMEABluetoothDisconnected();
					return true;
				}
				case TRANSACTION_BluetoothDeviceConnectionStatusChanged: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0 = data.readString();
					boolean _arg1;
					// A boolean travels as an int, and any nonzero value is read as true.
					_arg1 = (0 != data.readInt());
					this.BluetoothDeviceConnectionStatusChanged(_arg0, _arg1);
					return true;
				}
				}
				// Unrecognised codes fall through to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Sender-side implementation that turns each interface call into a Binder transaction on
		 * mRemote.
		 */
		private static class Proxy implements IVMSServiceCallback {
			private IBinder mRemote;
			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the remote binder rather than this, so the proxy can be passed on or
				// compared by its underlying binder.
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void valueChanged(int value)
					throws RemoteException {
				// Each call takes its own pooled Parcel, so calls share no buffer.
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					// FLAG_ONEWAY with a null reply means the call returns without waiting, and
					// nothing from the receiver's method, result or exception, comes back.
					mRemote.transact(Stub.TRANSACTION_valueChanged, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					// The Parcel is recycled in finally so that it returns to the pool even when
					// transact throws.
					_data.recycle();
				}
			}

			public void imageUploadOkCount(int value)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_imageUploadOkCount, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void imageUploadNBGCount(int value)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_imageUploadNBGCount, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void imageUploadTotalCount(int value)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_imageUploadTotalCount, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void imageUploadeDuplicateCount(int value)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_imageUploadeDuplicateCount, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void valuesChanged(int value, int imageUploadOk,
					int imageUploadNBG, int imageUploadDuplicate,
					int imageUploadTotal) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The write order here must match the read order in onTransact: value,
					// imageUploadOk, imageUploadNBG, imageUploadDuplicate, imageUploadTotal.
					_data.writeInt(value);
					_data.writeInt(imageUploadOk);
					_data.writeInt(imageUploadNBG);
					_data.writeInt(imageUploadDuplicate);
					_data.writeInt(imageUploadTotal);
					mRemote.transact(Stub.TRANSACTION_valuesChanged, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void VMS333MessageReceived(String message)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_VMS333MessageReceived, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void VMS333MessageSent(String message)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_VMS333MessageSent, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void gpsNMEABluetoothConnected(String DeviceName)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(DeviceName);
					mRemote.transact(Stub.TRANSACTION_gpsNMEABluetoothConnected, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void gpsNMEABluetoothDisconnected()
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Sends only the interface token, matching the receiver, which reads nothing
					// after enforceInterface.
					mRemote.transact(Stub.TRANSACTION_gpsNMEABluetoothDisconnected,_data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void BluetoothDeviceConnectionStatusChanged(
					String DeviceAddress, boolean Connected)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(DeviceAddress);
					// Encodes true as 1 and false as 0.
					_data.writeInt((Connected ? 1 : 0));
					mRemote.transact(Stub.TRANSACTION_BluetoothDeviceConnectionStatusChanged, _data,null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
		}
		
	}
	
	/**
	 * Implemented by Stub subclasses; for calls from another process these run on a Binder thread,
	 * not the caller's thread.
	 */
	public abstract void valueChanged(int value) throws RemoteException;

	public abstract void imageUploadOkCount(int value) throws RemoteException;

	public abstract void imageUploadNBGCount(int value) throws RemoteException;

	public abstract void imageUploadTotalCount(int value) throws RemoteException;

	public abstract void imageUploadeDuplicateCount(int value) throws RemoteException;
	
	/**
	 * Arguments are matched by position alone, so swapping two of these int parameters would
	 * silently swap their values.
	 */
	public abstract void valuesChanged(int value, int imageUploadOk,int imageUploadNBG, int imageUploadDuplicate, int imageUploadTotal) throws RemoteException;
	
	public abstract void VMS333MessageReceived(String message) throws RemoteException;
	
	public abstract void VMS333MessageSent(String message) throws RemoteException;
	
	public abstract void gpsNMEABluetoothConnected(String DeviceName) throws RemoteException;
	
	public abstract void gpsNMEABluetoothDisconnected() throws RemoteException;
	
	/**
	 * The address string is written before the flag, and the receiver reads them in that order.
	 */
	public abstract void BluetoothDeviceConnectionStatusChanged(String DeviceAddress, boolean Connected) throws RemoteException;
}
