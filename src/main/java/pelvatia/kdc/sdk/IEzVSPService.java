/*
 * Declares the Binder interface that clients use to drive EzVSPService's shared connection,
 * together with a Stub and a Proxy that carry each call across a Binder. Proxy writes the
 * interface token and the arguments into a Parcel, transacts with the call's code, checks the
 * reply for an exception and reads the result. Stub.onTransact checks the token, reads the
 * arguments in the same order, calls the implementation and writes the reply. asInterface returns
 * the local object when the binder lives in this process and wraps any other binder in a Proxy.
 * Both ends must agree on the codes, the argument order and the int flag written before each
 * Parcelable or boolean.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of EzVSPService: the calls a client makes on the one shared connection.
 */
public interface IEzVSPService extends IInterface {

	BluetoothDevice getDevice() throws RemoteException;
	boolean registerCallback(String packageName, IEzVSPCallback callback) throws RemoteException;
	boolean unregisterCallback(IEzVSPCallback callback) throws RemoteException;
	void start() throws RemoteException;
	void stop() throws RemoteException;
	void connect(BluetoothDevice device) throws RemoteException;
	boolean isConnected() throws RemoteException;
	boolean writeCommand(byte[] data, boolean withDelay) throws RemoteException;
	boolean isSecureSocket() throws RemoteException;
	void enableSecureSocket(boolean secure) throws RemoteException;
	void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) throws RemoteException;
	KDCDeviceInfo getCachedKDCDeviceInfo() throws RemoteException;

	public static abstract class Stub extends Binder implements IEzVSPService {

		/**
		 * Each proxy call writes this as the interface token, and enforceInterface checks it; it
		 * is also the answer to INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "pelvatia.kdc.sdk.IEzVSPService";
		/**
		 * Transaction codes must match on both ends, in the order of the interface's methods.
		 */
		static final int TRANSACTION_getDevice = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_writeCommand = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_isSecureSocket = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_enableSecureSocket = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_setCachedKDCDeviceInfo = (IBinder.FIRST_CALL_TRANSACTION + 10);
		/**
		 * This is the highest code. onTransact hands any code above it, or below
		 * TRANSACTION_getDevice, to Binder's own handling.
		 */
		static final int TRANSACTION_getCachedKDCDeviceInfo = (IBinder.FIRST_CALL_TRANSACTION + 11);

		public Stub() {
			// Registering the descriptor lets queryLocalInterface find this object, which is how
			// asInterface skips the proxy in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IEzVSPService interface, generating a proxy if needed.
		 */
		public static IEzVSPService asInterface(IBinder obj) {
			// A null binder gives a null interface rather than a proxy around nothing.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof test covers a local interface registered under the same descriptor
			// but of another type.
			if (((iin != null) && (iin instanceof IEzVSPService))) {
				return ((IEzVSPService) iin);
			}
			// Any binder without a matching local interface is treated as remote and gets a new
			// proxy on each call.
			return new IEzVSPService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		// A Parcelable travels after an int flag, 0 for null.
		private static void writeParcelable(Parcel parcel, Parcelable value) {
			if (value != null) {
				// Writes 1 for a present value; readParcelable accepts any non-zero flag as
				// present.
				parcel.writeInt(1);
				value.writeToParcel(parcel, 0);
			} else {
				parcel.writeInt(0);
			}
		}

		private static boolean replyBoolean(Parcel reply, boolean value) {
			// Writes the no-exception marker before the value, because the proxy's readException
			// reads it first. The method returns true so a case can return it directly as handled.
			reply.writeNoException();
			reply.writeInt(value ? 1 : 0);
			return true;
		}

		private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
			// On a 0 flag nothing more is read and null is returned, which mirrors
			// writeParcelable.
			return (0 != parcel.readInt()) ? creator.createFromParcel(parcel) : null;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				// The descriptor query is answered before the range check and without
				// enforceInterface.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_getDevice || code > TRANSACTION_getCachedKDCDeviceInfo) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws if the caller's token differs, before any argument is read.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_getDevice: {
				BluetoothDevice _result = getDevice();
				reply.writeNoException();
				writeParcelable(reply, _result);
				return true;
			}
			case TRANSACTION_registerCallback: {
				String _arg0 = data.readString();
				IEzVSPCallback _arg1 = IEzVSPCallback.Stub.asInterface(data.readStrongBinder());
				return replyBoolean(reply, registerCallback(_arg0, _arg1));
			}
			case TRANSACTION_unregisterCallback:
				return replyBoolean(reply, unregisterCallback(IEzVSPCallback.Stub.asInterface(data.readStrongBinder())));
			// The calls that return nothing break out of the switch and share the reply written
			// after it.
			case TRANSACTION_start:
				start();
				break;
			case TRANSACTION_stop:
				stop();
				break;
			case TRANSACTION_connect:
				connect(readParcelable(data, BluetoothDevice.CREATOR));
				break;
			case TRANSACTION_isConnected:
				return replyBoolean(reply, isConnected());
			case TRANSACTION_writeCommand: {
				byte[] _arg0 = data.createByteArray();
				// The array is read before the flag, in the same order Proxy.writeCommand writes
				// them.
				return replyBoolean(reply, writeCommand(_arg0, 0 != data.readInt()));
			}
			case TRANSACTION_isSecureSocket:
				return replyBoolean(reply, isSecureSocket());
			case TRANSACTION_enableSecureSocket:
				enableSecureSocket(0 != data.readInt());
				break;
			case TRANSACTION_setCachedKDCDeviceInfo:
				setCachedKDCDeviceInfo(readParcelable(data, KDCDeviceInfo.CREATOR));
				break;
			case TRANSACTION_getCachedKDCDeviceInfo: {
				KDCDeviceInfo _result = getCachedKDCDeviceInfo();
				reply.writeNoException();
				writeParcelable(reply, _result);
				return true;
			}
			}
			// The calls that return nothing.
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IEzVSPService {

			/**
			 * The binder of the other side; asBinder returns it, so passing a proxy on sends that
			 * binder again.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			// Sends one synchronous call; the reply is handed back after its exception check, and
			// the caller recycles it.
			private Parcel call(int code, Parcel _data) throws RemoteException {
				// On success the reply is handed back unrecycled; on failure it is recycled here
				// before the exception is rethrown.
				Parcel _reply = Parcel.obtain();
				try {
					// Flags 0 makes the call synchronous, so the reply is filled in when transact
					// returns.
					mRemote.transact(code, _data, _reply, 0);
					// Rethrows an exception written by the service side. The no-exception marker
					// written by Stub lets the result be read after it.
					_reply.readException();
					return _reply;
				} catch (RemoteException | RuntimeException e) {
					_reply.recycle();
					throw e;
				} finally {
					// The request parcel is recycled in every case, so callers must not touch it
					// after passing it in.
					_data.recycle();
				}
			}

			private static Parcel obtain() {
				Parcel _data = Parcel.obtain();
				// Every request starts with the token that enforceInterface checks in onTransact.
				_data.writeInterfaceToken(DESCRIPTOR);
				return _data;
			}

			private boolean callBoolean(int code, Parcel _data) throws RemoteException {
				Parcel _reply = call(code, _data);
				try {
					// Any non-zero int reads as true, matching replyBoolean's 1 or 0.
					return 0 != _reply.readInt();
				} finally {
					_reply.recycle();
				}
			}

			private void callVoid(int code, Parcel _data) throws RemoteException {
				// A void reply carries only the exception marker, so it is recycled as soon as
				// call returns.
				call(code, _data).recycle();
			}

			private <T> T callParcelable(int code, Parcelable.Creator<T> creator) throws RemoteException {
				// Used only for calls without arguments, so the request is just the token.
				Parcel _reply = call(code, obtain());
				try {
					return readParcelable(_reply, creator);
				} finally {
					_reply.recycle();
				}
			}

			@Override
			public BluetoothDevice getDevice() throws RemoteException {
				return callParcelable(TRANSACTION_getDevice, BluetoothDevice.CREATOR);
			}

			@Override
			public boolean registerCallback(String packageName, IEzVSPCallback callback) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(packageName);
				// A null callback travels as a null binder.
				_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
				return callBoolean(TRANSACTION_registerCallback, _data);
			}

			@Override
			public boolean unregisterCallback(IEzVSPCallback callback) throws RemoteException {
				Parcel _data = obtain();
				_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
				return callBoolean(TRANSACTION_unregisterCallback, _data);
			}

			@Override
			public void start() throws RemoteException {
				callVoid(TRANSACTION_start, obtain());
			}

			@Override
			public void stop() throws RemoteException {
				callVoid(TRANSACTION_stop, obtain());
			}

			@Override
			public void connect(BluetoothDevice device) throws RemoteException {
				Parcel _data = obtain();
				writeParcelable(_data, device);
				callVoid(TRANSACTION_connect, _data);
			}

			@Override
			public boolean isConnected() throws RemoteException {
				return callBoolean(TRANSACTION_isConnected, obtain());
			}

			@Override
			public boolean writeCommand(byte[] data, boolean withDelay) throws RemoteException {
				Parcel _data = obtain();
				// The array goes before the flag, as TRANSACTION_writeCommand reads them.
				_data.writeByteArray(data);
				_data.writeInt(withDelay ? 1 : 0);
				return callBoolean(TRANSACTION_writeCommand, _data);
			}

			@Override
			public boolean isSecureSocket() throws RemoteException {
				return callBoolean(TRANSACTION_isSecureSocket, obtain());
			}

			@Override
			public void enableSecureSocket(boolean secure) throws RemoteException {
				Parcel _data = obtain();
				// A boolean travels as an int, 1 or 0, and the Stub reads any non-zero as true.
				_data.writeInt(secure ? 1 : 0);
				callVoid(TRANSACTION_enableSecureSocket, _data);
			}

			@Override
			public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) throws RemoteException {
				Parcel _data = obtain();
				// Uses the same flag layout that readParcelable with KDCDeviceInfo.CREATOR expects
				// in onTransact.
				writeParcelable(_data, deviceInfo);
				callVoid(TRANSACTION_setCachedKDCDeviceInfo, _data);
			}

			@Override
			public KDCDeviceInfo getCachedKDCDeviceInfo() throws RemoteException {
				return callParcelable(TRANSACTION_getCachedKDCDeviceInfo, KDCDeviceInfo.CREATOR);
			}
		}
	}
}
