package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Talks to a reader over a KDCBluetoothConnection. It acts as that connection's state and data
 * listener, and hands decoded data to the listeners given at construction, each delivery on a new
 * thread.
 */
public class KDCReader
        implements KDCConnectionObserver.ConnectionStateListener, KDCConnectionObserver.HandleDataListener
{
    /**
     * Delivers one barcode read on its own thread. The software-trigger flag is cleared before any
     * listener runs. The GPS listener gets the same data too, but only when it carries GPS data.
     * eventFired() runs after the listeners return.
     */
    class BarcodeDataThread extends Thread
    {
        private KDCData wedgedData;

        BarcodeDataThread(final KDCData wedgedData)
        {
            this.wedgedData = wedgedData;
        }

        public void run()
        {
            KDCReader.this.bIsSoftwareTrigger = false;
            if (KDCReader.this._barcodeDataReceivedListener != null)
                KDCReader.this._barcodeDataReceivedListener.BarcodeDataReceived(this.wedgedData);
            if (this.wedgedData._gpsData != null && KDCReader.this._gpsDataReceivedListener != null)
                KDCReader.this._gpsDataReceivedListener.GPSDataReceived(this.wedgedData);
            KDCReader.this.eventFired();
        }
    }

    /**
     * Each of the following threads delivers one item to one listener and skips the call if that
     * listener is null. eventFired() is still called afterwards, even when nothing was delivered.
     */
    class DataThread extends Thread
    {
        private KDCData wedgedData;

        DataThread(final KDCData wedgedData)
        {
            this.wedgedData = wedgedData;
        }

        public void run()
        {
            if (KDCReader.this._dataReceivedListener != null)
                KDCReader.this._dataReceivedListener.DataReceived(this.wedgedData);
            KDCReader.this.eventFired();
        }
    }

    class GPSDataThread extends Thread
    {
        private KDCData wedgedData;

        GPSDataThread(final KDCData wedgedData)
        {
            this.wedgedData = wedgedData;
        }

        public void run()
        {
            if (KDCReader.this._gpsDataReceivedListener != null)
                KDCReader.this._gpsDataReceivedListener.GPSDataReceived(this.wedgedData);
            KDCReader.this.eventFired();
        }
    }

    class KPOSDataThread extends Thread
    {
        private KPOSData posData;

        KPOSDataThread(final KPOSData posData)
        {
            this.posData = posData;
        }

        public void run()
        {
            if (KDCReader.this._posDataReceivedListener != null)
                KDCReader.this._posDataReceivedListener.POSDataReceived(this.posData);
            KDCReader.this.eventFired();
        }
    }

    class MSRDataThread extends Thread
    {
        private KDCData wedgedData;

        MSRDataThread(final KDCData wedgedData)
        {
            this.wedgedData = wedgedData;
        }

        public void run()
        {
            if (KDCReader.this._msrDataReceivedListener != null)
                KDCReader.this._msrDataReceivedListener.MSRDataReceived(this.wedgedData);
            KDCReader.this.eventFired();
        }
    }

    class NFCDataThread extends Thread
    {
        private KDCData wedgedData;

        NFCDataThread(final KDCData wedgedData)
        {
            this.wedgedData = wedgedData;
        }

        public void run()
        {
            if (KDCReader.this._nfcDataReceivedListener != null)
                KDCReader.this._nfcDataReceivedListener.NFCDataReceived(this.wedgedData);
            KDCReader.this.eventFired();
        }
    }

    private static final String                                 TAG                           = "KDCReader";
    private static final String                                 TAG_WRITE                     = "KDCReaderW";
    private static final String                                 TAG_READ                      = "KDCReaderR";
    private final static String                                 KDCReaderVersion              = "3.03.00";
    private static final String                                 STR_EMPTY                     = "";
    private static final int    RETRY_UNIT              = 50;
    private static final int    RETRY_NUM_OF_WAKE_UP    = 3;
    private static final int    RETRY_NUM_OF_GET_SERIAL_NUMBER = 4;
    private static final int                                 RETRY_NUM_OF_CONFIG_KDCREADER = 3;
    private static final int    _RECEIVING_BUFFER_SIZE        = 4 * 1024 * 1024;
    private static final String GPS_SUFFIX                    = "<G|P/S]";
    private static final String MSR_SUFFIX                    = "<M/S|R]";
    /**
     * 33554431 is 0x1FFFFFF, the low 25 bits set.
     */
    private static final int    IMAGER_FIRST_SYMBOL_ALL       = 33554431;

    private static final int          IMAGER_FIRST_OPTION_ALL   = -2146435064;
    /**
     * << binds tighter than |, so this is 0x7FFFF | 0xF0000 = 0xFFFFF.
     */
    private static final int          LASER_SYMBOL_ALL          = 0x7FFFF | 0xF << 16;
    private static final int          LASER_OPTION_ALL          = 264830465;
    private static final int          IMAGER_SECOND_SYMBOL_ALL  = 2095103;
    private static final int          IMAGER_SECOND_OPTON_ALL   = 71585379;
    private static final Vector       deviceVector              = new Vector();
    private static final Vector       stateVector               = new Vector();
    /**
     * Static, so every instance reads into and copies from the same 4 * 1024 * 1024 =
     * 4,194,304-byte array.
     */
    private static final byte         _rxBuffer[]               = new byte[_RECEIVING_BUFFER_SIZE];
    private              int       _numberOfTries;
    private              ServiceConnection               _serviceConn;
    private              KVSPServiceStateListener         _serviceListener;
    private final byte        ACK_SUCCESSFUL_BYTE   = '@';
    private final byte          ACK_FAILED_BYTE       = '!';
    private final byte          NDEF_FORMAT_INDICATOR = 0x03;
    private final byte          NDEF_TLV_TERMINATOR   = (byte) 0xFE;
    private final byte       _DATA_END_BYTE         = 0x0A;
    private final byte          _NFC_PACKET_DATA_BEGIN_BYTE       = (byte) 0xAA;
    private final byte          _PACKET_DATA_BEGIN_BYTE                             = 0x03;
    private final int    _PACKET_DATA_HEADER_BYTES             = 1;
    private final int    _PACKET_DATA_WHOLEPACKET_BYTES = 3;
    private final int    _PACKET_DATA_BARCODETYPE_BYTES        = 1;
    private final int    _PACKET_DATA_TIMESTATMP_BYTES         = 4;
    private              byte[]                             _responseBuffer;
    private boolean        _disconnect           = false;
    private boolean        _doNotReconnect       = false;
    private boolean        waitForConnectionResponse = false;
    private boolean        _enableTryAutoConnect = false;
    private boolean        _retryingConnection   = false;
    private int          _rxBufferPtr          = 0;
    private boolean        _eventFired           = false;

    private States         _deviceState          = States.IDLE_STATE;
    private States         _lastCommandState     = States.COMMAND_STATE;
    private IncomingData     _incomingData         = new IncomingData();
    private KDCDataReceivedListener         _dataReceivedListener;
    private KDCGPSDataReceivedListener      _gpsDataReceivedListener;
    private float                  _longitude            = -1;
    private float                  _latitude             = -1;
    private boolean     bIsSoftwareTrigger    = false;
    private KDCData            _wedgedData;
    private KDCBarcodeDataReceivedListener  _barcodeDataReceivedListener;
    private KDCConstants.AESBitLengths         aesBitLengths;
    private byte[]                             aesKey;
    private WeakReference<Context>             _wrContext;
    private BluetoothDevice        _btDevice              = null;
    private KDCConnection        _connection            = null;
    private boolean         _secureSocket         = false;
    private KDCDeviceInfo _kdcDeviceInfo      = null;
    private KDCSyncOptions             _kdcSyncOptions       = null;
    private boolean     _amIInstantiating     = true;
    private KDCMSRDataReceivedListener      _msrDataReceivedListener;
    private KDCNFCDataReceivedListener      _nfcDataReceivedListener;
    private KPOSDataReceivedListener        _posDataReceivedListener;
    private KDCConnectionListener _kdcConnectionListener;
    private Handler             _mainHandler;
    private byte[]                            _dataBuffer;
    private BarcodeDataThread barcodeThread          = null;
    private NFCDataThread nfcThread             = null;
    private MSRDataThread msrThread             = null;
    private GPSDataThread gpsThread             = null;
    private DataThread      dataThread            = null;
    private GetStoredDataSingleThread getStoredDataSingleThread = null;
    private int          _lengthOfMessage          = 0;
    private KPOSDataThread  _posThread             = null;
    private boolean                         _isConnectionConfirmStage = false;
    private Lock                            _lock                     = new ReentrantLock();
    Condition                     _getDataCond              = _lock.newCondition();
    private boolean                         _isServiceEnabled         = false;
    private boolean                         _isStartOnly              = false;
    private boolean                         _isActivated              = false;
    private Thread                          _activateThread           = null;
    private boolean                         _needNotification         = true;
    private int                             _retryNum                 = 0;
    private boolean                            isDecryptEnabled          = false;

    public KDCReader(final BluetoothDevice device,
                     final KDCDataReceivedListener dataReceivedListener,
                     final KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     final KDCGPSDataReceivedListener gpsDataReceivedListener,
                     final KDCMSRDataReceivedListener msrDataReceivedListener,
                     final KDCNFCDataReceivedListener nfcDataReceivedListener,
                     final KPOSDataReceivedListener posDataReceivedListener,
                     final KDCConnectionListener connectionStateListener,
                     final boolean secureSocket)
    {
        initialize(device, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener,
                   nfcDataReceivedListener, posDataReceivedListener, connectionStateListener, secureSocket);
    }

    public KDCReader(final BluetoothDevice device,
                     final KDCDataReceivedListener dataReceivedListener,
                     final KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     final KDCGPSDataReceivedListener gpsDataReceivedListener,
                     final KDCMSRDataReceivedListener msrDataReceivedListener,
                     final KDCNFCDataReceivedListener nfcDataReceivedListener,
                     final KDCConnectionListener connectionStateListener,
                     final boolean secureSocket)
    {
        initialize(device, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener,
                   nfcDataReceivedListener, null, connectionStateListener, secureSocket);
    }

    public KDCReader(final KDCDataReceivedListener dataReceivedListener, final KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     final KDCGPSDataReceivedListener gpsDataReceivedListener, final KDCMSRDataReceivedListener msrDataReceivedListener,
                     final KDCNFCDataReceivedListener nfcDataReceivedListener,
                     final KDCConnectionListener connectionStateListener, final boolean secureSocket)
    {
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener,
                   nfcDataReceivedListener, null, connectionStateListener, secureSocket);
    }

    public KDCReader(final KDCDataReceivedListener dataReceivedListener, final KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     final KDCGPSDataReceivedListener gpsDataReceivedListener, final KDCMSRDataReceivedListener msrDataReceivedListener,
                     final KDCNFCDataReceivedListener nfcDataReceivedListener, final KPOSDataReceivedListener posDataReceivedListener,
                     final KDCConnectionListener connectionStateListener, final boolean secureSocket)
    {
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener,
                   nfcDataReceivedListener, posDataReceivedListener, connectionStateListener, secureSocket);
    }

    /**
     * Shared by all constructors. With no device, a start-only reader only starts the connection,
     * and any other reader tries every available device. A given device is connected directly.
     */
    private void initialize(final BluetoothDevice btDevice, final boolean isStartOnly, final KDCDataReceivedListener dataReceivedListener,
                            final KDCBarcodeDataReceivedListener barcodeDataReceivedListener, final KDCGPSDataReceivedListener gpsDataReceivedListener,
                            final KDCMSRDataReceivedListener msrDataReceivedListener, final KDCNFCDataReceivedListener nfcDataReceivedListener,
                            final KPOSDataReceivedListener posDataReceivedListener,
                            final KDCConnectionListener connectionStateListener, final boolean secureSocket)
    {
        // Stays true for the whole connection attempt, so loss events raised meanwhile do not call
        // connectionLost().
        this._amIInstantiating = true;
        // The connection must exist before the branches below, which start it or connect through
        // it.
        this._connection = new KDCBluetoothConnection(this, this, secureSocket);
        this._isStartOnly = isStartOnly;
        this._isServiceEnabled = false;
        this._isActivated = true;
        this._secureSocket = secureSocket;
        this._btDevice = btDevice;
        this._dataReceivedListener = dataReceivedListener;
        this._gpsDataReceivedListener = gpsDataReceivedListener;
        this._barcodeDataReceivedListener = barcodeDataReceivedListener;
        this._msrDataReceivedListener = msrDataReceivedListener;
        this._nfcDataReceivedListener = nfcDataReceivedListener;
        this._posDataReceivedListener = posDataReceivedListener;
        this._kdcConnectionListener = connectionStateListener;
        if (btDevice == null)
        {
            if (isStartOnly)
                this._connection.start();
            else
                this.makeDefaultConnection();
        }
        else
            this.connect();
        this._amIInstantiating = false;
        if (this._kdcSyncOptions != null)
            this._kdcSyncOptions = null;
        this._kdcSyncOptions = new KDCSyncOptions();
        this._mainHandler = new Handler(Looper.getMainLooper());
    }

    // Tries every available device in turn; falls back to listening when none connects
    private void makeDefaultConnection()
    {
        final boolean enableTryAutoConnect = this._enableTryAutoConnect;
        new ArrayList<BluetoothDevice>();
        // Auto-connect is held off while devices are tried one by one, and it is restored on both
        // exits.
        this._enableTryAutoConnect = false;
        // An exception from listing devices or from a connect ends the search early and falls
        // through to start().
        try
        {
            final Iterator<BluetoothDevice> iterator = GetAvailableDeviceList().iterator();
            while (iterator.hasNext())
            {
                this._btDevice = iterator.next();
                if (this.connect())
                {
                    this._enableTryAutoConnect = enableTryAutoConnect;
                    return;
                }
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        this._connection.start();
        this._enableTryAutoConnect = enableTryAutoConnect;
    }

    @Override
    public void onConnectionChanged(final BluetoothDevice device, final int state)
    {
        Log.i(KDCReader.TAG, "ConnectionChanged(" + state + ")");
        // Events are queued and handled in the order they arrived
        KDCReader.deviceVector.add(device);
        KDCReader.stateVector.add(Integer.valueOf(state));
        // The queues are static, so all instances share them. Device and state are added and
        // removed as a pair, otherwise the two lists fall out of step.
        while (!KDCReader.stateVector.isEmpty())
        {
            final BluetoothDevice queuedDevice = (BluetoothDevice) KDCReader.deviceVector.remove(0);
            final int queuedState = (Integer) KDCReader.stateVector.remove(0);
            switch (queuedState)
            {
                case 0:
                    if (this._connection != null)
                        this._connection.setCachedKDCDeviceInfo(null);
                    break;
                case 3:
                    this._btDevice = this._connection.getDevice();
                    this._needNotification = true;
                    // If configuration fails while the link is still up, it reconnects up to
                    // RETRY_NUM_OF_CONFIG_KDCREADER (3) times with listener notification switched
                    // off, then disconnects. If the link is already closed, it neither retries nor
                    // disconnects.
                    if (this.configureKDCReader())
                        this.waitForConnectionResponse = false;
                    else
                    {
                        Log.d(KDCReader.TAG, "ConfigureKDCReader failed...");
                        if (this.IsConnected())
                        {
                            if (this._retryNum < KDCReader.RETRY_NUM_OF_CONFIG_KDCREADER)
                            {
                                this._retryNum++;
                                this._needNotification = false;
                                Log.d(KDCReader.TAG, "It will be reconnected.");
                                this.connect(queuedDevice, true);
                            }
                            else
                            {
                                Log.d(KDCReader.TAG, "Max retry... It will be disconnected.");
                                this.Disconnect();
                            }
                        }
                        else
                            Log.d(KDCReader.TAG, "Do not reconnect because connection is already closed.");
                    }
                    break;
                case 4:
                    // A loss reported while the constructor is still connecting skips
                    // connectionLost() and keeps the cached info, but notification is still
                    // re-enabled.
                    if (!this._amIInstantiating)
                    {
                        this.connectionLost();
                        if (this._connection != null)
                            this._connection.setCachedKDCDeviceInfo(null);
                    }
                    this._needNotification = true;
                    break;
                case 5:
                    this.connectionFailed();
                    if (this._connection != null)
                        this._connection.setCachedKDCDeviceInfo(null);
                    this._needNotification = true;
                    break;
                case 6:
                    this.configureKDCReader();
                    this.waitForConnectionResponse = false;
                    break;
                default:
                    break;
            }
            final KDCConnectionListener listener = this._kdcConnectionListener;
            // _retryNum is reset only when a notification goes out, so silent retries keep
            // counting until one succeeds or the limit is reached.
            if (listener != null && this._needNotification)
            {
                this._retryNum = 0;
                listener.ConnectionChanged(queuedDevice, queuedState);
            }
        }
    }

    @Override
    public void onHandleReceivedData(final byte[] buf, final int rxBufferPtr)
    {
        // Readers that support POS use a separate parser for incoming bytes.
        if (this.IsPOSSupported())
            this.handleReceivedPOSData(buf, rxBufferPtr);
        else
            this.handleReceivedKDCData(buf, rxBufferPtr);
    }

    private KDCCommandResult execCommand(final KDCCommand command)
    {
        // The default is 10 × 1000 = 10000 for POS-capable readers and 10 × 300 = 3000 otherwise.
        // A command's own wait time, when not -1, replaces it and is also multiplied by 10, so a
        // wait of 50 gives 500.
        long timeout = (this.IsPOSSupported() ? 1000L : 300L) * 10L;
        if (command.GetWaitTime() != -1)
            timeout = command.GetWaitTime() * 10;
        if (this.wakeupKDC())
        {
            this.writeCommandToDevice(command.GetCommandBytes(), timeout, false);
            // The last received byte is not part of the result
            final int length = this._rxBufferPtr > 0 ? this._rxBufferPtr - 1 : 0;
            this._dataBuffer = null;
            // With _rxBufferPtr at 5, four bytes are copied. Receiving 0 or 1 bytes leaves
            // _dataBuffer null, as does a failed wake-up.
            if (length > 0)
            {
                this._dataBuffer = new byte[length];
                System.arraycopy(KDCReader._rxBuffer, 0, this._dataBuffer, 0, length);
            }
        }
        else
        {
            Log.d(KDCReader.TAG, "========== Wakeup kdc failed ============");
            this._dataBuffer = null;
        }
        this._eventFired = false;
        final KDCCommandResult result = new KDCCommandResult(command);
        result.setRawResult(this._dataBuffer);
        // The status comes from _lastCommandState as left after the write, not from whether any
        // bytes arrived.
        result.setStatus(this._lastCommandState == States.COMMAND_SUCCESSFUL);
        // The pointer and state are reset only after the copy above, which reads the shared buffer
        // up to _rxBufferPtr.
        this._rxBufferPtr = 0;
        this.changeDeviceState(States.IDLE_STATE);
        return result;
    }

    private enum States
    {
        IDLE_STATE, NOTIFY_STATE, WEDGE_STATE, SYNC_STATE, DISCONNECT_STATE, COMMAND_STATE, COMMAND_SUCCESSFUL,
        COMMAND_FAILED
    }

    /**
     * Parse state of the frame being received: whether it is a packet or an NFC packet, and its
     * total length.
     */
    private static class IncomingData
    {
        boolean IsPacket            = false;
        boolean IsNFCPacket         = false;
        int     TotalPacketLength   = 0;
    }
}
