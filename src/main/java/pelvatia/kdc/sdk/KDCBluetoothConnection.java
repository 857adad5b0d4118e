/*
 * Runs a Bluetooth RFCOMM link to a reader over SPP, either dialing out with connect or listening
 * with start. Each path starts a worker thread that, once it has a socket, calls run. run
 * publishes the socket and output stream, reports connected, and hands each chunk read into a
 * 1024-byte buffer to the data listener until the stream ends. Shared fields are guarded by the
 * object's monitor, and the _thread field marks the current worker: stop clears it, so a worker
 * left from an earlier start or connect closes its socket instead of taking over. release shuts
 * down the state executor, after which setState posts nothing.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A direct Bluetooth SPP (RFCOMM) link to a reader. Received bytes go to the data listener on the
 * reading thread; state changes go to the state listener on a thread of their own, in order, so a
 * state callback may wait for data.
 */
class KDCBluetoothConnection implements KDCConnection
{
    private static final String TAG          = "KDCBluetoothConn";
    private static final String SERVICE_NAME = "KDCReader";
    /**
     * The standard Serial Port Profile UUID, used both for listening and for connecting.
     */
    static final UUID           SPP_UUID     = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * These values are passed unchanged to onConnectionChanged.
     */
    static final int STATE_NONE       = 0;
    static final int STATE_LISTEN     = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED  = 3;
    static final int STATE_LOST       = 4;
    static final int STATE_FAILED     = 5;

    private KDCConnectionObserver.ConnectionStateListener _stateListener;
    private KDCConnectionObserver.HandleDataListener      _dataListener;
    /**
     * Each state task finishes before the next starts, and this thread is never the reading
     * thread.
     */
    private final ExecutorService                          _stateThread = Executors.newSingleThreadExecutor();
    private boolean               _secure;
    private boolean               _isConnectionListenerEnabled = true;
    private boolean               _isDataListenerEnabled       = true;
    private BluetoothDevice       _device;
    private BluetoothSocket       _socket;
    private BluetoothServerSocket _serverSocket;
    private OutputStream          _output;
    /**
     * The worker allowed to own the link; run compares it with the current thread.
     */
    private Thread                _thread;
    private KDCDeviceInfo         _cachedDeviceInfo;
    private int                   _state = STATE_NONE;

    KDCBluetoothConnection(final KDCConnectionObserver.ConnectionStateListener stateListener,
                           final KDCConnectionObserver.HandleDataListener dataListener, final boolean secure)
    {
        _stateListener = stateListener;
        _dataListener = dataListener;
        _secure = secure;
    }

    private synchronized void setState(final int state)
    {
        // The device is captured now, so a callback that runs after a later connect still reports
        // the device of its own change.
        _state = state;
        final BluetoothDevice device = _device;
        // After release the executor is shut down, and this check drops the change instead of
        // letting execute reject it.
        if (!_stateThread.isShutdown())
            _stateThread.execute(() -> {
                // The listener and the flag are read when the task runs, so release or
                // enableConnectionStateListener also silences changes already queued.
                final KDCConnectionObserver.ConnectionStateListener listener = _stateListener;
                if (listener != null && _isConnectionListenerEnabled)
                    listener.onConnectionChanged(device, state);
            });
    }

    /** A direct connection has no service; there is nothing to hand on. */
    @Override
    public void setService(final String serviceName, final IBinder service)
    {
        Log.d(TAG, "setService ignored on a direct connection");
    }

    @Override
    public synchronized BluetoothDevice getDevice()
    {
        return _device;
    }

    @Override
    public synchronized void start()
    {
        // stop closes any earlier socket and clears _thread, so an older worker abandons whatever
        // socket it gets.
        stop();
        // The device is unknown until a reader connects; accept fills it in.
        _device = null;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try
        {
            // secure chooses between the authenticated and the insecure listen call.
            _serverSocket = _secure ? adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID)
                                    : adapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
        }
        catch (final IOException | RuntimeException e)
        {
            Log.e(TAG, "listen failed", e);
            setState(STATE_FAILED);
            return;
        }
        // The local copy lets accept tell whether it is still serving the current listening
        // socket.
        final BluetoothServerSocket serverSocket = _serverSocket;
        setState(STATE_LISTEN);
        _thread = new Thread(() -> accept(serverSocket), "KDCAccept");
        _thread.start();
    }

    // Waits in short steps, so a stop() that closes the server socket ends the wait.
    private void accept(final BluetoothServerSocket serverSocket)
    {
        while (true)
        {
            final BluetoothSocket socket;
            try
            {
                // Each 200 ms timeout ends in an IOException, which leads to the ownership check
                // below.
                socket = serverSocket.accept(200);
            }
            catch (final IOException e)
            {
                synchronized (this)
                {
                    // If stop or a new start replaced the field, the wait ends; otherwise it
                    // retries.
                    if (_serverSocket != serverSocket)
                        return;
                }
                continue;
            }
            synchronized (this)
            {
                if (_serverSocket != serverSocket)
                    return;
                // Only one reader is accepted: the listening socket closes once a client arrives,
                // and accept's thread goes on to read from it.
                closeQuietly(serverSocket);
                _serverSocket = null;
                _device = socket.getRemoteDevice();
            }
            run(socket);
            return;
        }
    }

    @Override
    public synchronized void connect(final BluetoothDevice device)
    {
        stop();
        _device = device;
        // The state is set to connecting before the thread starts, so stop can see a pending
        // connect and report its end.
        setState(STATE_CONNECTING);
        _thread = new Thread(() -> {
            final BluetoothSocket socket;
            try
            {
                socket = _secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                                 : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            }
            catch (final IOException | RuntimeException e)
            {
                Log.e(TAG, "connect failed", e);
                synchronized (this)
                {
                    // Failure is reported only if no later connect or stop replaced this attempt.
                    // For example, connect(A) followed by stop() sets STATE_NONE, so a later
                    // failure of A finds _state 0 and stays silent.
                    if (_device == device && _state == STATE_CONNECTING)
                        setState(STATE_FAILED);
                }
                return;
            }
            run(socket);
        }, "KDCConnect");
        _thread.start();
    }

    // Reads from a connected socket until it closes; a close that stop() did not ask for is a loss.
    private void run(final BluetoothSocket socket)
    {
        final InputStream input;
        synchronized (this)
        {
            // A worker replaced by stop, start or connect closes the socket it got and leaves
            // without any state change.
            if (_thread != Thread.currentThread())
            {
                closeQuietly(socket);
                return;
            }
            try
            {
                input = socket.getInputStream();
                _output = socket.getOutputStream();
            }
            catch (final IOException e)
            {
                closeQuietly(socket);
                setState(STATE_FAILED);
                return;
            }
            _socket = socket;
            // The socket, the stream and the connected state change together under the lock, as
            // seen by isConnected and writeCommand.
            setState(STATE_CONNECTED);
        }
        // The buffer is reused, so the bytes passed in one call are overwritten by the next read.
        final byte[] buffer = new byte[1024];
        try
        {
            int length;
            // read returns -1 at the end of the stream, and a 0 would also end the loop.
            while ((length = input.read(buffer)) > 0)
            {
                final KDCConnectionObserver.HandleDataListener listener = _dataListener;
                if (listener != null && _isDataListenerEnabled)
                    listener.onHandleReceivedData(buffer, length);
            }
        }
        catch (final IOException e)
        {
            Log.d(TAG, "read ended: " + e.getMessage());
        }
        synchronized (this)
        {
            // If stop already cleared _socket, the end was asked for and no loss is reported;
            // otherwise the link is cleaned up and STATE_LOST goes out.
            if (_socket == socket)
            {
                closeQuietly(socket);
                _socket = null;
                _output = null;
                setState(STATE_LOST);
            }
        }
    }

    @Override
    public synchronized void stop()
    {
        // STATE_NONE is reported only when something was open or a connect was pending, so stop on
        // an idle link sends no change.
        final boolean active = _socket != null || _serverSocket != null || _state == STATE_CONNECTING;
        closeQuietly(_socket);
        closeQuietly(_serverSocket);
        _socket = null;
        _serverSocket = null;
        _output = null;
        // Clearing _thread is what makes a running worker step aside in run.
        _thread = null;
        if (active)
            setState(STATE_NONE);
    }

    private static void closeQuietly(final java.io.Closeable closeable)
    {
        try
        {
            if (closeable != null)
                closeable.close();
        }
        catch (final IOException e)
        {
            Log.d(TAG, "close: " + e.getMessage());
        }
    }

    @Override
    public synchronized boolean isConnected()
    {
        return _socket != null;
    }

    @Override
    public synchronized boolean isSecureSocket()
    {
        return _secure;
    }

    @Override
    public synchronized void enableSecureSocket(final boolean secure)
    {
        _secure = secure;
    }

    @Override
    public boolean writeCommand(final byte[] command)
    {
        return writeCommand(command, true);
    }

    /** With a delay, the reader gets a moment to take the command before the next write. */
    @Override
    public boolean writeCommand(final byte[] command, final boolean withDelay)
    {
        final OutputStream output;
        synchronized (this)
        {
            // The stream is taken under the lock but written outside it, so a blocking write does
            // not hold the monitor that stop and setState need.
            output = _output;
        }
        if (output == null)
            return false;
        try
        {
            output.write(command);
            output.flush();
            if (withDelay)
                Thread.sleep(5);
            return true;
        }
        catch (final IOException e)
        {
            Log.e(TAG, "write failed", e);
            return false;
        }
        catch (final InterruptedException e)
        {
            // The flag is restored for the caller; the bytes were already written and flushed, so
            // the result stays true.
            Thread.currentThread().interrupt();
            return true;
        }
    }

    @Override
    public void enableConnectionStateListener(final boolean enable)
    {
        _isConnectionListenerEnabled = enable;
    }

    @Override
    public void enableHandleDataListener(final boolean enable)
    {
        _isDataListenerEnabled = enable;
    }

    @Override
    public synchronized void setCachedKDCDeviceInfo(final KDCDeviceInfo deviceInfo)
    {
        _cachedDeviceInfo = deviceInfo;
    }

    @Override
    public synchronized KDCDeviceInfo getCachedKDCDeviceInfo()
    {
        return _cachedDeviceInfo;
    }

    @Override
    public void release()
    {
        // stop runs first, so a final STATE_NONE may be queued before the shutdown.
        stop();
        _stateListener = null;
        _dataListener = null;
        // Queued state tasks still run after shutdown, but they read the listener at run time, so
        // any that run after the null above deliver nothing.
        _stateThread.shutdown();
    }
}
