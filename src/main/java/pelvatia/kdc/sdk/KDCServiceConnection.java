/*
 * Adapts a bound remote IEzVSPService to KDCConnection. Each command goes to the service when one
 * is set, and null, false or nothing comes back when no service is set or a RemoteException is
 * thrown. Service callbacks arrive on binder threads and are moved to two private HandlerThreads,
 * one for connection changes and one for received data. A data callback blocks its binder thread
 * until the listener has handled that buffer. setService(null) and release() wake any blocked
 * binder thread, because they discard the queued work that would otherwise signal it.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class KDCServiceConnection implements KDCConnection
{
    private static final String TAG = "KDCServiceConn";
    private static final String TAG_COND = TAG + " Cond";

    private static final String NAME_CONNECTION_CHANGE_THREAD = "ConnectionChange";
    private static final String NAME_HANDLE_RECEIVED_DATA_THREAD = "HandleReceivedData";

    private KDCConnectionObserver.ConnectionStateListener _stateListener;
    private KDCConnectionObserver.HandleDataListener _dataListener;
    /**
     * _handledCond is signalled once the data handler finishes a buffer, or when the queue is
     * cleared; the binder thread in onHandleReceivedData waits on it.
     */
    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _handledCond = _lock.newCondition();
    private Handler _connHandler;
    private Handler _dataHandler;
    private HandlerThread _connHandlerThread;
    private HandlerThread _dataHandlerThread;
    /**
     * Checked when the posted runnable runs, not when it is posted, so disabling a listener also
     * drops events already queued.
     */
    private boolean _isConnectionListenerEnabled = true;
    private boolean _isDataListenerEnabled = true;
    private IEzVSPService _service;
    private IEzVSPCallback _callback;

    KDCServiceConnection(
            KDCConnectionObserver.ConnectionStateListener stateListener,
            KDCConnectionObserver.HandleDataListener dataListener,
            boolean isSecure )
    {
        _stateListener = stateListener;
        _dataListener = dataListener;

        _connHandlerThread = new HandlerThread( NAME_CONNECTION_CHANGE_THREAD );
        _dataHandlerThread = new HandlerThread( NAME_HANDLE_RECEIVED_DATA_THREAD );

        _connHandlerThread.start();
        _dataHandlerThread.start();

        _connHandler = new Handler( _connHandlerThread.getLooper() );
        _dataHandler = new Handler( _dataHandlerThread.getLooper() );

        // The same callback instance is registered with each service set through setService, and
        // unregistered from the previous one.
        _callback = new IEzVSPCallback.Stub()
        {
            @Override
            public void onConnectionChanged( final BluetoothDevice device, final int state ) throws RemoteException
            {
                // Connection changes are only queued; the binder thread does not wait for the
                // listener.
                _connHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if( _stateListener != null && _isConnectionListenerEnabled )
                        {
                            _stateListener.onConnectionChanged( device, state );
                        }
                    }
                } );
            }

            @Override
            public void onHandleReceivedData( final byte[] buf, final int length ) throws RemoteException
            {
                // Dumps each byte with its index only when the SDK's logging switch and the tag's
                // DEBUG level are both on.
                if( LogUtils.LOGGING_ENABLED && Log.isLoggable( TAG, Log.DEBUG ) )
                {
                    for( int i = 0; i < length; i++ )
                    {
                        Log.d( TAG, String.format( Locale.US, "onHandleReceivedData : [%d][%d:0x%x]", i, buf[i], buf[i] ) );
                    }
                }
                // block the binder thread until the data handler has processed this buffer
                _lock.lock();
                try
                {
                    // The lock is held from before post() until await() releases it, so the
                    // runnable cannot signal before this thread waits. post() returns false once
                    // the looper has quit, for example after release(); then no wait happens and
                    // the buffer is dropped.
                    if (_dataHandler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Blocks until the binder thread is inside await(), which releases the
                            // lock.
                            _lock.lock();
                            try
                            {
                                if( _dataListener != null && _isDataListenerEnabled )
                                {
                                    _dataListener.onHandleReceivedData( buf, length );
                                }
                                LogUtils.LOGD( TAG_COND, "SIGNAL ALL" );
                                // signalAll wakes every thread waiting on the condition, including
                                // binder threads for other buffers.
                                _handledCond.signalAll();
                            }
                            finally
                            {
                                _lock.unlock();
                            }
                        }
                    } ) )
                    {
                        LogUtils.LOGD( TAG_COND, "AWAIT" );
                        // If the wait is interrupted, the exception is printed and the lock is
                        // released in finally; the buffer may still be handled later.
                        _handledCond.await();
                    }
                }
                catch( InterruptedException e )
                {
                    e.printStackTrace();
                }
                finally
                {
                    _lock.unlock();
                }
            }
        };
    }

    @Override
    public void setService( String serviceName, IBinder iService)
    {
        // Unregisters only from a previous service whose binder is still alive; a dead one cannot
        // take the call.
        if( _service != null && _service.asBinder().isBinderAlive() )
        {
            try
            {
                _service.unregisterCallback( _callback );
            }
            catch( RemoteException e )
            {
                e.printStackTrace();
            }
        }

        // A non-null binder is wrapped, and the callback is registered under serviceName. Null
        // means the service went away, and pending work is cleared.
        if( iService != null )
        {
            _service = IEzVSPService.Stub.asInterface( iService );

            try
            {
                _service.registerCallback( serviceName, _callback );
            }
            catch( RemoteException e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            LogUtils.LOGD(TAG, "setService null null");
            _service = null;

            if( _connHandler != null )
            {
                _connHandler.removeCallbacksAndMessages( null );
            }

            // The data queue is cleared under the lock, then signalled, so a binder thread waiting
            // on a runnable that was just removed is released instead of blocking for good.
            _lock.lock();
            try
            {
                if( _dataHandler != null )
                {
                    _dataHandler.removeCallbacksAndMessages( null );
                }

                LogUtils.LOGD( TAG_COND, "SIGNAL ALL" );
                _handledCond.signalAll();
            }
            finally
            {
                _lock.unlock();
            }
        }
    }

    @Override
    public BluetoothDevice getDevice()
    {
        try
        {
            // Returns null both when no service is set and when the remote call fails.
            return _service != null ? _service.getDevice() : null;
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void start()
    {
        try
        {
            if( _service != null )
            {
                _service.start();
            }
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void connect( BluetoothDevice device )
    {
        try
        {
            if( _service != null )
            {
                _service.connect( device );
            }
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void stop()
    {
        try
        {
            if( _service != null )
            {
                _service.stop();
            }
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected()
    {
        try
        {
            return _service != null ? _service.isConnected() : false;
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isSecureSocket()
    {
        try
        {
            return _service != null ? _service.isSecureSocket() : false;
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void enableSecureSocket( boolean value )
    {
        try
        {
            if( _service != null )
            {
                _service.enableSecureSocket( value );
            }
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean writeCommand( byte[] cmd )
    {
        try
        {
            // The one-argument form always asks the service to wait for an acknowledgement.
            return _service != null ? _service.writeCommand( cmd, true ) : false;
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean writeCommand( byte[] cmd, boolean waitAck )
    {
        try
        {
            return _service != null ? _service.writeCommand( cmd, waitAck ) : false;
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void enableConnectionStateListener( boolean value )
    {
        _isConnectionListenerEnabled = value;
    }

    @Override
    public void enableHandleDataListener( boolean value )
    {
        _isDataListenerEnabled = value;
    }

    @Override
    public void setCachedKDCDeviceInfo( KDCDeviceInfo deviceInfo )
    {
        try
        {
            if( _service != null )
            {
                _service.setCachedKDCDeviceInfo( deviceInfo );
            }
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo()
    {
        try
        {
            return _service != null ? _service.getCachedKDCDeviceInfo() : null;
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void release()
    {
        LogUtils.LOGD( TAG, "release" );

        // Nulling the listeners makes any runnable that still runs skip the listener call.
        _stateListener = null;
        _dataListener = null;

        if( _connHandler != null )
        {
            _connHandler.removeCallbacksAndMessages( null );
        }
        // Queued connection events are removed before the thread quits, so none is delivered after
        // release.
        if( _connHandlerThread != null && _connHandlerThread.isAlive() )
        {
            _connHandlerThread.interrupt();
            _connHandlerThread.quit();
        }

        // Clears and stops the data thread under the lock, then signals, so a binder thread
        // blocked in onHandleReceivedData returns. Later data callbacks find post() returning
        // false and do not wait.
        _lock.lock();
        try
        {
            if( _dataHandler != null )
            {
                _dataHandler.removeCallbacksAndMessages( null );
            }
            if( _dataHandlerThread != null && _dataHandlerThread.isAlive() )
            {
                _dataHandlerThread.interrupt();
                _dataHandlerThread.quit();
            }

            LogUtils.LOGD( TAG_COND, "SIGNAL ALL" );
            _handledCond.signalAll();
        }
        finally
        {
            _lock.unlock();
        }
    }
}
