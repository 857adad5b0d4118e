/*
 * Defines the two-method Binder interface a service uses to push connection changes and received
 * bytes to a client, with hand-written marshalling. Stub is the receiving side: the client extends
 * it, and onTransact decodes each transaction code back into a call. Proxy is the sending side,
 * returned by asInterface for a binder from another process. It writes the arguments into a Parcel
 * in the exact order onTransact reads them, so the two must be changed together.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEzVSPCallback extends IInterface {

	void onConnectionChanged(android.bluetooth.BluetoothDevice device, int newState) throws RemoteException;
	void onHandleReceivedData(byte[] data, int length) throws RemoteException;
	
	
	public static abstract class Stub extends Binder implements IEzVSPCallback {
		
		/**
		 * The proxy writes this as the interface token and the stub checks it with
		 * enforceInterface, so both sides must agree on it.
		 */
		private static final String DESCRIPTOR = "pelvatia.kdc.sdk.IEzVSPCallback";
		/**
		 * Codes start at FIRST_CALL_TRANSACTION; the proxy and stub must use the same number for
		 * each method.
		 */
		static final int TRANSACTION_onConnectionChanged = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_onHandleReceivedData = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		
		/**
		 * Cast an IBinder object into an IEzVSPCallback interface,
		 * generating a proxy if needed.
		 */
		public static IEzVSPCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A binder in the same process returns the local stub directly, so calls skip
			// marshalling; otherwise a proxy wraps it.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IEzVSPCallback))) {
				return ((IEzVSPCallback) iin);
			}
			return new IEzVSPCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

			switch (code) {
			
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			
			case TRANSACTION_onConnectionChanged: {
				data.enforceInterface(DESCRIPTOR);
				android.bluetooth.BluetoothDevice _arg0;
				// A leading int flags whether a device follows: 0 means null, and any other value
				// means a parcelled device.
				if ((0 != data.readInt())) {
					_arg0 = android.bluetooth.BluetoothDevice.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				int _arg1;
				_arg1 = data.readInt();
				
				onConnectionChanged(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			
			case TRANSACTION_onHandleReceivedData: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _arg0;
				// The length int follows the array, matching the proxy's write order.
				_arg0 = data.createByteArray();
				int _arg1;
				_arg1 = data.readInt();
				
				onHandleReceivedData(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IEzVSPCallback {
			
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onConnectionChanged(android.bluetooth.BluetoothDevice device, int newState)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				
				try {
					
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((device != null)) {
						_data.writeInt(1);
						device.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(newState);
					
					// Flags 0 make the call synchronous, so the caller waits for the client to
					// return; readException rethrows an exception reported in the reply.
					mRemote.transact(TRANSACTION_onConnectionChanged, _data, _reply, 0);
					_reply.readException();
					
				} finally {
					// Both parcels go back to the pool whether or not the transaction throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onHandleReceivedData(byte[] data, int length) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				
				try {
					
					_data.writeInterfaceToken(DESCRIPTOR);
					
					_data.writeByteArray(data);
					_data.writeInt(length);
					
					mRemote.transact(TRANSACTION_onHandleReceivedData, _data, _reply, 0);
					_reply.readException();
					
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
