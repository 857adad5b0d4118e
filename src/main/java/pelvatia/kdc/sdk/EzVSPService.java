/*
 * Runs a bound Android service that owns one Bluetooth connection to a KDC device and exposes it
 * to other processes through a Binder interface. Client calls on the binder are forwarded to the
 * connection. Connection events come back through the two listener methods and are queued onto a
 * dedicated handler thread, which broadcasts them to every registered remote callback. Received
 * bytes are copied into a shared buffer, and the Bluetooth-side thread blocks on a lock condition
 * until the handler thread has delivered that buffer, so the buffer is not overwritten during a
 * broadcast. onCreate must run before any listener call, because both listener methods post to the
 * handler it creates.
 */
package pelvatia.kdc.sdk;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class EzVSPService extends Service implements KDCConnectionObserver.ConnectionStateListener, KDCConnectionObserver.HandleDataListener {
	private static final String TAG = "EzVSPService";

	private static final String TAG_BT = "EzVSPService_BT";
	private static final String TAG_COND = "EzVSPService_Cond";

	private static final int CODE_CONNECTION_CHANGE = 0;
	private static final int CODE_RECEIVE_DATA = 1;

	private static final int DEFAULT_BUFFER_SIZE = 1024 * 3;

	private KDCConnection connection = null;
	private HandlerThread cbHandlerThread = null;
	private Handler cbHandler = null;
	/**
	 * Shared between the Bluetooth thread, which fills it, and the handler thread, which hands it
	 * to clients; lock serializes both uses. It starts at 3072 bytes, is replaced by a larger
	 * array when a packet exceeds its length, and never shrinks.
	 */
	private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

	/**
	 * Only read and written through the two synchronized binder methods, which lock the stub
	 * object rather than the service.
	 */
	private KDCDeviceInfo deviceInfo;

	// Lock objects for data waiting and receiving
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Awaited by onHandleReceivedData while its data message is pending; signalled by the handler
	 * thread after each data broadcast and by onDestroy.
	 */
	private final Condition availReadCond = lock.newCondition();

	// Registered client callbacks
	private final RemoteCallbackList<IEzVSPCallback> callbacks = new RemoteCallbackList<IEzVSPCallback>();

	// Define Implementation of EzVSP interface
	private final IEzVSPService.Stub mBinder = new IEzVSPService.Stub() {

		// Each binder method forwards to the connection, and once onDestroy has nulled connection
		// it returns null or false, or does nothing.
		@Override
		public BluetoothDevice getDevice() throws RemoteException {

			if (connection != null)
				return connection.getDevice();

			return null;
		}

		// A null callback is rejected without touching the list; otherwise the list's own register
		// result is returned.
		@Override
		public boolean registerCallback(String packageName, IEzVSPCallback callback) throws RemoteException {

			boolean registered = false;

			if (callback != null) {

				// CAN REGISTER SYNCHRONOUSLY

				registered = callbacks.register(callback);
			}

			return registered;
		}

		@Override
		public boolean unregisterCallback(IEzVSPCallback callback) throws RemoteException {

			boolean unregistered = false;

			if (callback != null) {

				// CAN UNREGISTER SYNCHRONOUSLY

				unregistered = callbacks.unregister(callback);
			}

			return unregistered;
		}

		@Override
		public void start() throws RemoteException {

			// CONNECTION START
			if (connection != null) {
				connection.start();
			}
		}

		@Override
		public void stop() throws RemoteException {

			// CONNECTION STOP
			if (connection != null) {
				connection.stop();
			}
		}

		@Override
		public void connect(BluetoothDevice device) throws RemoteException {

			// TRY CONNECT

			if (connection != null) {
				connection.connect(device);
			}
		}

		@Override
		public boolean isConnected() throws RemoteException {

			// GET CONNECTION STATE

			if (connection != null)
				return connection.isConnected();

			return false;
		}

		@Override
		public boolean writeCommand(byte[] data, boolean withDelay) throws RemoteException {
			LogUtils.LOGD(TAG, "writeCommand withDelay:" + withDelay);

			if (connection != null)
				return connection.writeCommand(data, withDelay);

			return false;
		}

		@Override
		public boolean isSecureSocket() throws RemoteException {

			if (connection != null) {
				return connection.isSecureSocket();
			}
			return false;
		}

		@Override
		public void enableSecureSocket(boolean secure) throws RemoteException {
			if (connection != null) {
				connection.enableSecureSocket(secure);
			}
		}

		@Override
		public synchronized void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) throws RemoteException {
			EzVSPService.this.deviceInfo = deviceInfo;
		}

		@Override
		public synchronized KDCDeviceInfo getCachedKDCDeviceInfo() throws RemoteException {
			return EzVSPService.this.deviceInfo;
		}
	};

	@Override
	public void onRebind(Intent intent) {

		LogUtils.LOGD(TAG, "onRebind..");

		super.onRebind(intent);
	}

	/**
	 * Any non-null intent gets the binder whatever its action; a null intent yields no binder.
	 */
	@Override
	public IBinder onBind(Intent intent){


		LogUtils.LOGD(TAG, "onBind..");
		if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG, Log.DEBUG)) {
			if (intent != null)
				Log.d(TAG, "action: " + intent.getAction());
		}

		if (intent != null) {

			LogUtils.LOGD(TAG, "action is equals.. :: " + intent.getAction());

			return mBinder;
		}
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		LogUtils.LOGD(TAG, "onUnbind..");

		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LogUtils.LOGD(TAG, "onStartCommand..");

		if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG, Log.DEBUG)) {
			if (intent != null)
				Log.d(TAG, "action: " + intent.getAction());
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {

		LogUtils.LOGD(TAG, "Service is onCreate..");

		// The connection reports back to this service through both listener interfaces.
		connection = new KDCBluetoothConnection(this, this, false);

		// Callbacks run on their own thread so remote client calls do not run on the Bluetooth
		// thread, which only waits for them in the data handshake.
		cbHandlerThread = new HandlerThread("EZVSPCallback");
		cbHandlerThread.start();
		cbHandler = new Handler(cbHandlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {

				int i = 0;
				// Every message, including unknown codes, pairs this beginBroadcast with the
				// finishBroadcast at the end.
				int n = callbacks.beginBroadcast();

				byte[] data = null;

				switch (msg.what) {

				case CODE_CONNECTION_CHANGE:

					// arg1 carries the new state placed there by onConnectionChanged.
					BluetoothDevice device = (BluetoothDevice) msg.obj;

					// Normal process
					for (i = 0; i < n; i++) {
						try {
							// look next callback function from Callback List
							callbacks.getBroadcastItem(i).onConnectionChanged(device, msg.arg1);
						} catch (RemoteException e) {
							e.printStackTrace();

							// A client whose remote call throws is removed so later broadcasts
							// skip it.
							callbacks.unregister(callbacks.getBroadcastItem(i));
						}
					}

					LogUtils.LOGD(TAG, "HandlerConnectionChange clients count is " + n);
					break;

				case CODE_RECEIVE_DATA:

					// This lock is only obtained after the Bluetooth thread has released it inside
					// await, so the signal below cannot be lost.
					lock.lock();

					try {
						data = (byte[]) msg.obj;
						int length = msg.arg1;

						if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG, Log.DEBUG)) {
							for (i = 0; i < length; i++) {
								Log.d(TAG, String.format(Locale.US, "HandlerReceiveData : [%d][%d:0x%x]", i, data[i], data[i]));
							}
						}

						LogUtils.LOGD(TAG, "HandlerReceiveData clients count is " + n);
						// Same as above code

						for (i = 0; i < n; i++) {
							try {
								callbacks.getBroadcastItem(i).onHandleReceivedData(data, length);
							} catch (RemoteException e) {
								e.printStackTrace();
								callbacks.unregister(callbacks.getBroadcastItem(i));
							}
						}

						LogUtils.LOGD(TAG_COND, "SIGNAL ALL");
						// Releases the Bluetooth thread waiting in onHandleReceivedData, after
						// which it may overwrite buffer with the next packet.
						availReadCond.signalAll();

					} finally {
						lock.unlock();
					}

					break;

				default:
					break;
				}

				callbacks.finishBroadcast();
			}
		};

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		LogUtils.LOGD(TAG, "Service is onDestory..");


		// Connection is nulled so later binder calls become no-ops.
		if (connection != null) {
			connection.stop();
			connection = null;
		}

		if (cbHandler != null) {
			// Dropping pending messages can discard a data message whose sender is still waiting;
			// the signalAll below wakes that sender.
			cbHandler.removeCallbacksAndMessages(null);
		}
		if (cbHandlerThread != null) {
			cbHandlerThread.interrupt();
			cbHandlerThread.quit();
		}
		// Wake up a receiver still waiting for its data to be delivered
		lock.lock();
		try {
			availReadCond.signalAll();
		} finally {
			lock.unlock();
		}

		super.onDestroy();
	}



	@Override
	public void onConnectionChanged(BluetoothDevice device, int newState) {

		// BLUETOOTH CALL

		Message msg = cbHandler.obtainMessage(CODE_CONNECTION_CHANGE, newState, 0, device);
		cbHandler.sendMessage(msg);
	}


	@Override
	public void onHandleReceivedData(byte[] data, int len) {
		// Clamps the length to the array: data of 10 bytes with len 20 gives 10, and null data
		// gives 0, so nothing is sent.
		len = (data == null) ? 0 : Math.min(len, data.length);

		if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG_BT, Log.DEBUG)) {
			for (int i = 0; i < len; i++) {
				Log.d(TAG, String.format(Locale.US, "[BT] HandleReceivedData: [%d][%d:0x%x]", i, data[i], data[i]));
			}
		}

		// BLUETOOTH CALL
		if (len > 0) {

			lock.lock();
			try {

				// For example, len 4000 against the 3072-byte buffer allocates a new 4000-byte
				// array.
				if (len > buffer.length) {
					buffer = new byte[len];
				}

				System.arraycopy(data, 0, buffer, 0, len);

				// Wait until the handler thread has delivered the buffer to the clients
				Message msg = cbHandler.obtainMessage(CODE_RECEIVE_DATA, len, 0, buffer);
				// Waits only when the message was queued; if sendMessage fails, as after the
				// looper quits, no signal would ever come.
				if (cbHandler.sendMessage(msg)) {
					LogUtils.LOGD(TAG_COND, "AWAIT");
					availReadCond.await();
				}

			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the lock is still released in finally.
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Returns true only when packageName is one of the packages the package manager lists for uid;
	 * a null name gives false.
	 */
	private boolean isValidPackage(String packageName, int uid) {

		if (packageName == null) {
			return false;
		}

		// Check whether the name belongs to one of the packages of the uid
		String packageList[] = getPackageManager().getPackagesForUid(uid);
		for (String s : packageList) {
			if (s.equals(packageName)) {
				return true;
			}
		}

		return false;
	}
}
