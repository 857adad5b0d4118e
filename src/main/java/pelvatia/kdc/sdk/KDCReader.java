/*
 * Drives a reader through a KDCConnection: a public call builds a command, execCommand wakes the
 * reader, writes the bytes and waits on _getDataCond under _lock, and the receive path signals
 * that condition once its parser sees an acknowledgement or a complete reply. The parser is picked
 * by IsPOSSupported, so until configureKDCReader has stored _kdcDeviceInfo every reader is parsed
 * with the '@'/'!' protocol. _deviceState is shared by both sides, and only in IDLE_STATE are
 * unsolicited packets decoded into KDCData and passed to listener threads. onConnectionChanged
 * configures the reader after each connect and retries a failed configuration.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Talks to a reader over a KDCBluetoothConnection. It acts as that connection's state and data
 * listener, and hands decoded data to the listeners given at construction, each delivery on a new
 * thread.
 *
 * Wraps a reader connection. Each public call sends one or more reader commands and blocks for the
 * reply, except SoftwareTrigger.
 *
 * Most getters and setters here send one command per call and map the reply. Reader settings are
 * not kept in this object apart from the device info used by GetCurrentDataFormat and IsModel2D.
 *
 * Receives connection-state and data callbacks, and hands each piece of incoming data to the
 * matching listener on a new thread.
 *
 * Every command method first returns any non-zero code from checkExecCondition unchanged. It then
 * packs multi-byte values high byte first, sends one 2-byte command code and reads the reply's
 * result code at offset 10.
 */
public class KDCReader
        implements KDCConnectionObserver.ConnectionStateListener, KDCConnectionObserver.HandleDataListener
{

    /**
     * Delivers one barcode record on its own thread, so the receive parser, which holds _lock, is
     * not held up by listener code. It clears bIsSoftwareTrigger, also gives the record to the GPS
     * listener when parseGPSData found a location in it, and then calls eventFired so
     * GetStoredDataSingleThread can request the next stored record.
     */
    class BarcodeDataThread extends Thread {
        private KDCData wedgedData;

        BarcodeDataThread(KDCData data) {
            wedgedData = data;
        }
        public void run() {
            // Clearing the flag here ends the software-trigger window: after this, a lone '!'
            // received in IDLE_STATE is discarded instead of producing another empty barcode event
            // through GenerateNoBarcodeReadEvent.
            bIsSoftwareTrigger = false;

            if (_barcodeDataReceivedListener != null)
                _barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);

            // _gpsData is only set when the decoded text contained GPS_SUFFIX, so a barcode
            // scanned with a location attached reaches both listeners as the same KDCData object.
            if (wedgedData._gpsData != null) {
                if (_gpsDataReceivedListener != null)
                    _gpsDataReceivedListener.GPSDataReceived(wedgedData);
            }

            // Called after the listeners return, so GetStoredDataSingleThread asks for the next
            // record only once this one has been handled.
            eventFired();
        }
    }

    /**
     * Fallback delivery used by onDeviceDataReceived for any record whose type has no dedicated
     * listener registered, including records left UNKNOWN by identifyWedgeDataType or by a failed
     * createWedgeData.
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
            // The listener field is read at run time, so a listener replaced or cleared by Dispose
            // between dispatch and this point decides whether anything is delivered.
            if (KDCReader.this._dataReceivedListener != null)
                KDCReader.this._dataReceivedListener.DataReceived(this.wedgedData);
            // Marks the event for GetStoredDataSingleThread whether or not a listener was present
            // when the thread ran.
            KDCReader.this.eventFired();
        }
    }

    /**
     * Runs the GPS listener for records whose type byte classified them as GPS data; barcode
     * records that carry a location reach the same listener through BarcodeDataThread instead.
     */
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

    /**
     * Runs the POS listener for one event frame; only frames whose KPOSData.ParseData succeeded
     * are handed to this thread.
     */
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

    /**
     * Runs the MSR listener for one card record; by then parseMSRData has filled _msrData,
     * decrypted when the record was flagged encrypted and decryption had been enabled.
     */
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


    /**
     * Runs the NFC listener for one tag record whose UID and payload parseNFCData has already
     * split out.
     */
    class NFCDataThread extends Thread
    {
        private KDCData wedgedData = null;

        NFCDataThread(KDCData data)
        {
            wedgedData = data;
        }

        public void run()
        {
            if (_nfcDataReceivedListener != null) _nfcDataReceivedListener.NFCDataReceived(wedgedData);
            eventFired();
        }
    }

    private static final String                                 TAG                           = "KDCReader";
    private static final String                                 TAG_WRITE                     = "KDCReaderW";
    private static final String                                 TAG_READ                      = "KDCReaderR";
    private final static String                                 KDCReaderVersion              = "3.03.00";
    private static final String                                 STR_EMPTY                     = "";
    private static final int    RETRY_UNIT              = 50;
    private static final int    RETRY_NUM_OF_WAKE_UP    = 3;
    /**
     * configureKDCReader asks for the serial number at most this many times before reporting that
     * configuration failed.
     */
    private static final int    RETRY_NUM_OF_GET_SERIAL_NUMBER = 4;
    /**
     * onConnectionChanged reconnects at most this many times after a failed configuration before
     * it disconnects; the trace is at the retry branch there.
     */
    private static final int                                 RETRY_NUM_OF_CONFIG_KDCREADER = 3;
    /**
     * Bounds the largest wedge packet: handleReceivedKDCData rejects a packet whose declared
     * length plus two exceeds this size, and wraps the write pointer to zero when the buffer
     * fills.
     */
    private static final int    _RECEIVING_BUFFER_SIZE        = 4 * 1024 * 1024;
    /**
     * parseGPSData splits decoded text at the first occurrence of this marker: the part before
     * stays as the data, and the part after the marker's closing ']' holds latitude and longitude.
     */
    private static final String GPS_SUFFIX                    = "<G|P/S]";
    /**
     * Trimmed from decrypted MSR text by parseMSRData when it appears after the first character;
     * plain MSR text is kept as received.
     */
    private static final String MSR_SUFFIX                    = "<M/S|R]";
    /**
     * Bit pattern sent by EnableAllSymbologies for 2D readers; it fills bytes 0 to 3 of an 8-byte
     * buffer and IMAGER_SECOND_SYMBOL_ALL fills bytes 4 to 7.
     */
    private static final int    IMAGER_FIRST_SYMBOL_ALL       = 33554431;

    /**
     * Used by EnableAllOptions for 2D readers in the first four bytes of the option buffer, with
     * IMAGER_SECOND_OPTION_ALL in the last four.
     */
    private static final int          IMAGER_FIRST_OPTION_ALL   = -2146435064;
    /**
     * Shift binds tighter than '|', so this is 0x7FFFF | 0xF0000 = 0xFFFFF, the low 20 bits set;
     * EnableAllSymbologies writes it big-endian into a 4-byte buffer as 00 0F FF FF.
     */
    private static final int          LASER_SYMBOL_ALL          = 0x7FFFF | 0xF << 16;
    /**
     * Written big-endian into a 4-byte buffer by EnableAllOptions for readers that are not 2D.
     */
    private static final int          LASER_OPTION_ALL          = 264830465;
    private static final int          IMAGER_SECOND_SYMBOL_ALL  = 2095103;
    private static final int          IMAGER_SECOND_OPTION_ALL  = 71585379;
    /**
     * deviceVector and stateVector form one FIFO of connection events: entry i of one pairs with
     * entry i of the other, and both are only touched while holding stateVector's monitor.
     */
    private final Vector              deviceVector              = new Vector();
    private final Vector              stateVector               = new Vector();
    /**
     * Each instance reads into and copies from its own 4 * 1024 * 1024 = 4,194,304-byte array.
     */
    private final byte                _rxBuffer[]               = new byte[_RECEIVING_BUFFER_SIZE];
    /**
     * Counts 10 ms polls in GetStoredDataSingleThread; both receive handlers and
     * writeCommandToDevice reset it to zero, so every arriving chunk of data restarts that
     * thread's timeout.
     */
    private              int       _numberOfTries;
    private              ServiceConnection               _serviceConn;
    private              KVSPServiceStateListener         _serviceListener;
    private final byte        ACK_SUCCESSFUL_BYTE   = '@';
    private final byte          ACK_FAILED_BYTE       = '!';
    /**
     * WriteNDEFDataToNFCTag puts this byte first, then a length byte and the caller's data, and
     * ends the block with NDEF_TLV_TERMINATOR.
     */
    private final byte          NDEF_FORMAT_INDICATOR = 0x03;
    private final byte          NDEF_TLV_TERMINATOR   = (byte) 0xFE;
    /**
     * Ends the SYNC_STATE and DISCONNECT_STATE phases in handleReceivedKDCData, returning the
     * parser to IDLE_STATE and waking any waiter.
     */
    private final byte       _DATA_END_BYTE         = 0x0A;
    /**
     * In IDLE_STATE this byte starts an NFC packet, which createWedgeData and
     * identifyWedgeDataType read with a 2-byte header, the same layout as a 2D packet.
     */
    private final byte          _NFC_PACKET_DATA_BEGIN_BYTE       = (byte) 0xAA;
    /**
     * In IDLE_STATE this byte starts a barcode, MSR or GPS packet; whether its header is one or
     * two bytes depends on IsModel2D.
     */
    private final byte          _PACKET_DATA_BEGIN_BYTE                             = 0x03;
    private final int    _PACKET_DATA_HEADER_BYTES             = 1;
    private final int    _PACKET_DATA_WHOLEPACKET_BYTES = 3;
    private final int    _PACKET_DATA_BARCODETYPE_BYTES        = 1;
    private final int    _PACKET_DATA_TIMESTATMP_BYTES         = 4;
    /**
     * Holds a copy of the last CRC-checked 'S' response frame, including its 0x02 start byte and
     * its CRC; execCommand(KPOSCommand) takes it and resets it to null so the same reply is not
     * returned twice.
     */
    private              byte[]                             _responseBuffer;
    /**
     * Set by Disconnect and cleared before each new connect; configureKDCReader reads it under
     * this object's monitor and stops querying the serial number once a disconnect was requested.
     */
    private boolean        _disconnect           = false;
    /**
     * Set when disconnect actually stops the connection, and cleared by connect and by
     * connectionLost.
     */
    private boolean        _doNotReconnect       = false;
    /**
     * While true, connect() spins in 10 ms sleeps; onConnectionChanged clears it after a
     * successful configuration or after event 6, and connectionLost, connectionFailed and the
     * activation thread clear it too.
     */
    private boolean        waitForConnectionResponse = false;
    /**
     * Saved and cleared by makeDefaultConnection while it tries devices one after another, then
     * restored on both exits from that method.
     */
    private boolean        _enableTryAutoConnect = false;
    private boolean        _retryingConnection   = false;
    /**
     * Next write position in _rxBuffer; in the KDC parser it also counts the bytes of the current
     * reply or packet, and in the POS parser the bytes of the current frame from its 0x02 start.
     */
    private int          _rxBufferPtr          = 0;
    /**
     * Set by eventFired after a listener thread finishes and cleared before each dispatch and each
     * stored-record request; only GetStoredDataSingleThread polls it.
     */
    private boolean        _eventFired           = false;

    /**
     * State of the byte parser, shared with the command methods: COMMAND_STATE while a reply is
     * awaited, COMMAND_SUCCESSFUL or COMMAND_FAILED once '@' or '!' arrives, WEDGE_STATE inside a
     * packet, and IDLE_STATE otherwise.
     */
    private States         _deviceState          = States.IDLE_STATE;
    /**
     * Outcome of the last command; it survives the return of _deviceState to IDLE_STATE, and the
     * execCommand variants read it to set the result status.
     */
    private States         _lastCommandState     = States.COMMAND_STATE;
    /**
     * Describes the packet being received in WEDGE_STATE: set when a start byte arrives in
     * IDLE_STATE, then read by createWedgeData, makeRecord and parseNFCData.
     */
    private IncomingData     _incomingData         = new IncomingData();
    private KDCDataReceivedListener         _dataReceivedListener;
    private KDCGPSDataReceivedListener      _gpsDataReceivedListener;
    /**
     * Last location computed by calculateLocation; kept between records and -1 until a GPS section
     * has been parsed.
     */
    private float                  _longitude            = -1;
    private float                  _latitude             = -1;
    /**
     * True from SoftwareTrigger until the next BarcodeDataThread runs; while set, a '!' received
     * in IDLE_STATE becomes an empty barcode event.
     */
    private boolean     bIsSoftwareTrigger    = false;
    /**
     * Record built by createWedgeData one byte before the packet ends, then delivered when the
     * final byte arrives.
     */
    private KDCData            _wedgedData;
    private KDCBarcodeDataReceivedListener  _barcodeDataReceivedListener;
    /**
     * Key size chosen in EnableDecryptMSRData; it sets aesKey's length to 24 or 32 bytes, and to
     * 16 bytes for any other value.
     */
    private KDCConstants.AESBitLengths         aesBitLengths;
    // MSR Data Decryption
    private byte[]                             aesKey;
    /**
     * Weak reference, so this reader does not keep the Context passed to SetVSPServiceContext
     * alive; service start, bind and unbind each re-read it and report NULL_POINTER once it is
     * gone.
     */
    private WeakReference<Context>             _wrContext;
    private BluetoothDevice        _btDevice              = null;
    /**
     * Either the KDCBluetoothConnection created in initialize or a KDCServiceConnection from
     * SetVSPServiceContext; Dispose sets it to null, after which writeCommandToDevice returns
     * without writing.
     */
    private KDCConnection        _connection            = null;
    private boolean         _secureSocket         = false;
    /**
     * Built by configureKDCReader from the serial number or taken from the connection's cache; it
     * decides IsPOSSupported, IsModel2D and every IsXSupported result, and is null before
     * configuration and after disconnect.
     */
    private KDCDeviceInfo _kdcDeviceInfo      = null;
    /**
     * current KDCSyncOptions
     */
    private KDCSyncOptions             _kdcSyncOptions       = null;
    /**
     * True only while initialize runs, so a STATE_LOST reported during construction does not go
     * through connectionLost.
     */
    private boolean     _amIInstantiating     = true;
    private KDCMSRDataReceivedListener      _msrDataReceivedListener;
    private KDCNFCDataReceivedListener      _nfcDataReceivedListener;
    private KPOSDataReceivedListener        _posDataReceivedListener;
    private KDCConnectionListener _kdcConnectionListener;
    /**
     * Posts onActivated callbacks to the main thread; Dispose removes pending posts and sets it to
     * null.
     */
    private Handler             _mainHandler;
    private byte[]                            _dataBuffer;
    /**
     * Each delivery type keeps its last thread, so a new delivery of the same type can interrupt
     * the previous one before starting its own.
     */
    private BarcodeDataThread barcodeThread          = null;
    private NFCDataThread nfcThread             = null;
    private MSRDataThread msrThread             = null;
    private GPSDataThread gpsThread             = null;
    private DataThread      dataThread            = null;
    private GetStoredDataSingleThread getStoredDataSingleThread = null;
    /**
     * Length read from bytes 2 and 3 of the current POS frame; the frame is complete when
     * _rxBufferPtr reaches this value.
     */
    private int          _lengthOfMessage          = 0;
    private KPOSDataThread  _posThread             = null;
    /**
     * Set by waitConnectionConfirm; the POS parser clears it when the byte at frame position 0 is
     * '@', which ends the confirm loop early.
     */
    private boolean                         _isConnectionConfirmStage = false;
    /**
     * Guards the parser state and _rxBuffer: both receive handlers hold it for a whole chunk, and
     * the command methods hold it around their write and wait, releasing it inside await so
     * replies can be parsed.
     */
    private Lock                            _lock                     = new ReentrantLock();
    /**
     * Signalled by the receive handlers whenever the parser reaches an acknowledgement, a failure,
     * a packet start or a packet end; writeCommandToDevice, wakeupKDC and waitConnectionConfirm
     * await it with a timeout.
     */
    Condition                     _getDataCond              = _lock.newCondition();
    /**
     * True once SetVSPServiceContext switched to a service connection; it enables the start, bind
     * and unbind paths and makes activation asynchronous.
     */
    private boolean                         _isServiceEnabled         = false;
    /**
     * if true, the profile is requested as startService Only.
     */
    private boolean                         _isStartOnly              = false;
    /**
     * Cleared by SetVSPServiceContext and by DeactivateVSPCommunication in service mode; while
     * false, wake-ups return at once, writes fail without waiting, and POS calls return 5.
     */
    private boolean                         _isActivated              = false;
    /**
     * Background thread that ActivateVSPCommunication uses to configure the reader; interrupted by
     * a later activation or by Dispose.
     */
    private Thread                          _activateThread           = null;
    /**
     * When false, onConnectionChanged does not notify the connection listener; a configuration
     * retry clears it so the listener does not see the intermediate reconnect.
     */
    private boolean                         _needNotification         = true;
    /**
     * Configuration retries made for the current connection; reset to 0 whenever a connection
     * event is delivered to the listener.
     */
    private int                             _retryNum                 = 0;
    /**
     * Set by EnableDecryptMSRData; parseMSRData decrypts an encrypted MSR record only while it is
     * true.
     */
    private boolean                            isDecryptEnabled          = false;

    /**
     * Connects to the given device during construction: initialize calls connect(), which blocks
     * in 10 ms sleeps until a connection event releases it.
     */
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

    /**
     * Same blocking connect as above but without a POS listener, so POS event frames are still
     * parsed and then dropped in onDeviceDataReceived(KPOSData).
     */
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

    /**
     * Does not connect: with no device and start-only set, initialize only calls the connection's
     * start(), and a reader connecting to this side is picked up on STATE_CONNECTED.
     */
    public KDCReader(final KDCDataReceivedListener dataReceivedListener, final KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     final KDCGPSDataReceivedListener gpsDataReceivedListener, final KDCMSRDataReceivedListener msrDataReceivedListener,
                     final KDCNFCDataReceivedListener nfcDataReceivedListener,
                     final KDCConnectionListener connectionStateListener, final boolean secureSocket)
    {
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener,
                   nfcDataReceivedListener, null, connectionStateListener, secureSocket);
    }

    /**
     * Start-only variant with a POS listener; like the one above it returns without waiting for
     * any device.
     */
    public KDCReader(final KDCDataReceivedListener dataReceivedListener, final KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     final KDCGPSDataReceivedListener gpsDataReceivedListener, final KDCMSRDataReceivedListener msrDataReceivedListener,
                     final KDCNFCDataReceivedListener nfcDataReceivedListener, final KPOSDataReceivedListener posDataReceivedListener,
                     final KDCConnectionListener connectionStateListener, final boolean secureSocket)
    {
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener,
                   nfcDataReceivedListener, posDataReceivedListener, connectionStateListener, secureSocket);
    }

    /**
     * Stores the listeners before connecting because connection callbacks can run during the
     * connect wait and read them. _kdcSyncOptions and _mainHandler are created only after the
     * connection step returns.
     */
    private void initialize(final BluetoothDevice btDevice, final boolean isStartOnly, final KDCDataReceivedListener dataReceivedListener,
                            final KDCBarcodeDataReceivedListener barcodeDataReceivedListener, final KDCGPSDataReceivedListener gpsDataReceivedListener,
                            final KDCMSRDataReceivedListener msrDataReceivedListener, final KDCNFCDataReceivedListener nfcDataReceivedListener,
                            final KPOSDataReceivedListener posDataReceivedListener,
                            final KDCConnectionListener connectionStateListener, final boolean secureSocket)
    {
        this._amIInstantiating = true;
        // The connection gets this object as both state listener and data listener, so every
        // callback lands in onConnectionChanged or onHandleReceivedData.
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
        // Three start paths: a given device is connected and waited for, no device with start-only
        // calls start(), and no device otherwise tries each bonded device through
        // makeDefaultConnection.
        if (btDevice == null)
        {
            if (isStartOnly)
                this._connection.start();
            else
                this.makeDefaultConnection();
        }
        else
            this.connect();
        // From here on a STATE_LOST event goes through connectionLost.
        this._amIInstantiating = false;
        this._kdcSyncOptions = new KDCSyncOptions();
        this._mainHandler = new Handler(Looper.getMainLooper());
    }

    // Tries every available device in turn; falls back to listening when none connects
    private void makeDefaultConnection()
    {
        // Auto-connect is switched off while devices are tried one by one and restored on both
        // exits, the success return and the fallback to start().
        final boolean enableTryAutoConnect = this._enableTryAutoConnect;
        this._enableTryAutoConnect = false;
        try
        {
            // GetAvailableDeviceList returns only bonded devices whose names start with "KDC";
            // each connect() blocks until that attempt is answered, so devices are tried strictly
            // in list order.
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
            // Any exception, for example from the Bluetooth adapter, abandons the remaining
            // devices and falls through to listening.
            e.printStackTrace();
        }
        // Reached when no device connected: the connection starts waiting for a reader to connect
        // instead.
        this._connection.start();
        this._enableTryAutoConnect = enableTryAutoConnect;
    }

    /**
     * Queues each event and then drains the queue in arrival order, so an event reported while
     * another is being handled, possibly on another thread, is still processed after the earlier
     * ones. Handling one event can block for several command round trips, because STATE_CONNECTED
     * configures the reader from here.
     */
    @Override
    public void onConnectionChanged(final BluetoothDevice device, final int state)
    {
        Log.i(KDCReader.TAG, "ConnectionChanged(" + state + ")");
        // Events are queued and handled in the order they arrived
        synchronized (this.stateVector)
        {
            this.deviceVector.add(device);
            this.stateVector.add(Integer.valueOf(state));
        }
        // Each reader has its own queues. Device and state are added and removed as a pair, under
        // the queue's lock, otherwise the two lists fall out of step.
        while (true)
        {
            final BluetoothDevice queuedDevice;
            final int queuedState;
            synchronized (this.stateVector)
            {
                // The emptiness check and the removal happen under the same monitor as the
                // enqueue, so an event added just after the queue looked empty is drained by the
                // thread that added it.
                if (this.stateVector.isEmpty())
                    break;
                queuedDevice = (BluetoothDevice) this.deviceVector.remove(0);
                queuedState = (Integer) this.stateVector.remove(0);
            }
            switch (queuedState)
            {
                // A closed connection drops the cached device info, so the next connect reads the
                // serial number again.
                case KDCBluetoothConnection.STATE_NONE:
                    if (this._connection != null)
                        this._connection.setCachedKDCDeviceInfo(null);
                    break;
                case KDCBluetoothConnection.STATE_CONNECTED:
                    // _btDevice is taken from the connection, so after Listen or a start-only
                    // constructor the device that connected to this side is known before
                    // configureKDCReader reads its name and address.
                    this._btDevice = this._connection.getDevice();
                    this._needNotification = true;
                    // On success a blocking connect() is released. On failure the wait flag is
                    // left as it is, so a blocking connect() keeps waiting for the event that
                    // follows the retry or disconnect.
                    if (this.configureKDCReader())
                        this.waitForConnectionResponse = false;
                    else
                    {
                        Log.d(KDCReader.TAG, "ConfigureKDCReader failed...");
                        if (this.IsConnected())
                        {
                            // Retries with a full reconnect. Trace: the first failure raises
                            // _retryNum from 0 to 1, the second to 2, the third to 3, and the
                            // fourth finds 3 not below 3 and disconnects, so three reconnects
                            // follow the first attempt.
                            if (this._retryNum < KDCReader.RETRY_NUM_OF_CONFIG_KDCREADER)
                            {
                                this._retryNum++;
                                // Suppresses the listener for this event so it only sees the
                                // outcome of the retry; the next event that is reported resets
                                // _retryNum.
                                this._needNotification = false;
                                Log.d(KDCReader.TAG, "It will be reconnected.");
                                // connect(device, true) stops the connection even when it no
                                // longer reports connected, then connects again without waiting
                                // for the result.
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
                case KDCBluetoothConnection.STATE_LOST:
                    // During construction the lost event skips connectionLost, but the listener
                    // below is still notified.
                    if (!this._amIInstantiating)
                    {
                        this.connectionLost();
                        if (this._connection != null)
                            this._connection.setCachedKDCDeviceInfo(null);
                    }
                    this._needNotification = true;
                    break;
                case KDCBluetoothConnection.STATE_FAILED:
                    this.connectionFailed();
                    if (this._connection != null)
                        this._connection.setCachedKDCDeviceInfo(null);
                    this._needNotification = true;
                    break;
                // Event value 6 has no named constant here; it configures the reader and releases
                // connect() whatever configureKDCReader returns.
                case 6:
                    this.configureKDCReader();
                    this.waitForConnectionResponse = false;
                    break;
                default:
                    break;
            }
            // Reading the field once into a local keeps a concurrent Dispose, which nulls it, from
            // turning the checked call into a null call.
            final KDCConnectionListener listener = this._kdcConnectionListener;
            if (listener != null && this._needNotification)
            {
                // Every delivered notification ends the retry sequence, so a later configuration
                // failure starts again with three retries.
                this._retryNum = 0;
                listener.ConnectionChanged(queuedDevice, queuedState);
            }
        }
    }

    /**
     * Routes incoming bytes by device kind. IsPOSSupported is false while _kdcDeviceInfo is null,
     * so during configuration a POS reader's serial-number reply is read by the '@'/'!' parser,
     * and only afterwards are its CRC frames parsed.
     */
    @Override
    public void onHandleReceivedData(final byte[] buf, final int length)
    {
        if (this.IsPOSSupported())
            this.handleReceivedPOSData(buf, length);
        else
            this.handleReceivedKDCData(buf, length);
    }

    /**
     * Runs one reader command synchronously: wakes the reader, writes the bytes, waits for '@',
     * '!' or the timeout, and copies the reply out of _rxBuffer. The parser leaves the
     * acknowledgement as the last byte, so a reply of the bytes "1.02@" gives pointer 5 and a raw
     * result of the four bytes before '@'. A failed wake-up sends nothing and yields a null raw
     * result.
     */
    private KDCCommandResult execCommand(final KDCCommand command)
    {
        // Default wait: 300 × 10 = 3000 ms, or 1000 × 10 = 10000 ms for POS readers; a command
        // carrying its own wait time uses that value × 10, so 500 becomes 5000 ms.
        long timeout = (this.IsPOSSupported() ? 1000L : 300L) * 10L;
        if (command.GetWaitTime() != -1)
            timeout = command.GetWaitTime() * 10;
        if (this.wakeupKDC())
        {
            this.writeCommandToDevice(command.GetCommandBytes(), timeout, false);
            // The last received byte is not part of the result
            final int length = this._rxBufferPtr > 0 ? this._rxBufferPtr - 1 : 0;
            this._dataBuffer = null;
            // An acknowledgement with no data, pointer 1, gives length 0 and leaves the raw result
            // null rather than an empty array.
            if (length > 0)
            {
                this._dataBuffer = new byte[length];
                System.arraycopy(this._rxBuffer, 0, this._dataBuffer, 0, length);
            }
        }
        else
        {
            Log.d(KDCReader.TAG, "========== Wakeup kdc failed ============");
            this._dataBuffer = null;
        }
        // Every command also clears the event flag that GetStoredDataSingleThread polls.
        this._eventFired = false;
        final KDCCommandResult result = new KDCCommandResult(command);
        result.setRawResult(this._dataBuffer);
        // Status comes from _lastCommandState, which only the parser's '@' branch sets to
        // COMMAND_SUCCESSFUL; a timeout, a failed write or a '!' leaves it failed.
        result.setStatus(this._lastCommandState == States.COMMAND_SUCCESSFUL);
        this._rxBufferPtr = 0;
        // Returning to IDLE_STATE lets the parser decode unsolicited packets again; until then,
        // packet start bytes are stored as reply data.
        this.changeDeviceState(States.IDLE_STATE);
        return result;
    }

    /**
     * Parser states of handleReceivedKDCData; the POS parser only tells COMMAND_STATE and
     * IDLE_STATE apart from the rest. COMMAND_SUCCESSFUL and COMMAND_FAILED also serve as command
     * outcomes in _lastCommandState.
     */
    private enum States
    {
        IDLE_STATE, NOTIFY_STATE, WEDGE_STATE, SYNC_STATE, DISCONNECT_STATE, COMMAND_STATE, COMMAND_SUCCESSFUL,
        COMMAND_FAILED
    }

    /**
     * Flags for the packet in progress; TotalPacketLength is the 24-bit length from packet bytes 1
     * to 3 and stays 0 until those bytes have arrived.
     */
    private static class IncomingData
    {
        boolean IsPacket            = false;
        boolean IsNFCPacket         = false;
        int     TotalPacketLength   = 0;
    }



	/**
	 * POS counterpart of execCommand: refuses non-POS readers without writing, sends three
	 * unanswered wake-up bytes, writes the frame and waits up to 10000 ms. The raw result is the
	 * whole response frame saved by handleReceivedPOSData, from its 0x02 start through the CRC, or
	 * null if none arrived, which calculateResultCode turns into 1.
	 */
	private KDCCommandResult execCommand(KPOSCommand command)
	{
		KDCCommandResult result = new KDCCommandResult(command);

		if (!IsPOSSupported())
		{
			result.setStatus(false);
			changeDeviceState(States.IDLE_STATE);

			return result;
		}

		wakeupKPOS() ;

		writeCommandToDevice(command.GetCommandBytes());

		_eventFired = false;

		// The saved frame is taken and cleared in one step, so the next command cannot return this
		// reply again.
		synchronized (this)
		{
			result.setRawResult(_responseBuffer);
			_responseBuffer = null;
		}

		result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
		changeDeviceState(States.IDLE_STATE);
		return result;
	}

	/**
	 * Sends a download block: no wake-up bytes, the writeCommand overload with a false second
	 * argument, and a fixed 10000 ms wait. The response frame is returned as in
	 * execCommand(KPOSCommand).
	 */
	private KDCCommandResult execDownloadCommand(KPOSCommand command)
	{
		KDCCommandResult result = new KDCCommandResult(command);

		if (!IsPOSSupported())
		{
			result.setStatus(false);
			changeDeviceState(States.IDLE_STATE);

			return result;
		}

		writeCommandToDevice(command.GetCommandBytes(), 10000, true);

		_eventFired = false;

		synchronized (this)
		{
			result.setRawResult(_responseBuffer);
			_responseBuffer = null;
		}

		result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
		changeDeviceState(States.IDLE_STATE);
		return result;
	}

	/**
	 * Wakes the reader by sending 'W' and waiting for an acknowledgement, in rounds of up to 500
	 * ms each, so about 3 s in the worst case. Setting COMMAND_STATE while holding _lock keeps a
	 * reply from being parsed in the wrong state, and await releases the lock so the receive
	 * thread can signal.
	 */
	private boolean wakeupKDC()
	{
		if (!_isActivated) return false;

		boolean ok = false;
		_lock.lock();
		try
		{
			changeDeviceState(States.COMMAND_STATE);
			// With count starting at 6 and the pre-decrement tested after each round, the loop
			// runs at most six times.
			int count = 6;
			// Counts wake-ups actually written, so the number of late replies still to be absorbed
			// after success is known.
			int repeat = 0;
			do
			{
				if (_connection != null)
				{
					_rxBufferPtr = 0;
					Log.d(TAG, "WakeupKDC");
					if (_connection.writeCommand("W".getBytes())) {
						repeat++;
						_getDataCond.await(500, TimeUnit.MILLISECONDS);
					}
				}

				// Trace: the first two 'W' get no answer in time and the third gets '@', so repeat
				// is 3 and two more waits absorb replies to the earlier wake-ups; a late '@'
				// arriving during the next command would otherwise be read as that command's
				// acknowledgement.
				if (_deviceState == States.COMMAND_SUCCESSFUL) {
					ok = true;
					// consume the extra responses to the additional wake-up commands that were sent
					while (repeat > 1) {
						repeat--;
						changeDeviceState(States.COMMAND_STATE);
						_lastCommandState = States.COMMAND_STATE;
						_getDataCond.await(500, TimeUnit.MILLISECONDS);
					}
				} else if (_deviceState == States.COMMAND_FAILED) {
					// A '!' resets the state so the next round's reply is read afresh, and the
					// loop condition then tries again.
					changeDeviceState(States.COMMAND_STATE);
					_lastCommandState = States.COMMAND_STATE;
				}
			} while ((--count > 0) && _connection != null && (_deviceState != States.COMMAND_SUCCESSFUL) && !ok);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			_lock.unlock();
		}
		return ok;
	}

	// Handshake with the device right after the connection is established.
	private void waitConnectionConfirm()
	{
		if (!_isActivated) return;

		// The flag routes a leading '@' in the POS parser to this handshake instead of discarding
		// it as invalid data; the parser clears it, which ends the loop.
		_isConnectionConfirmStage = true;

		// Up to six 'W' writes, each followed by up to 500 ms of waiting, stopping as soon as the
		// flag is cleared.
		int count = 6;
		_lock.lock();
		try
		{
			do
			{
				if (_connection != null)
				{
					_rxBufferPtr = 0;
					Log.d(TAG, "Wakeup command for connection confirm");
					if (_connection.writeCommand("W".getBytes())) {
						_getDataCond.await(500, TimeUnit.MILLISECONDS);
					}
				}
			} while ((--count > 0) && (_connection != null) && _isConnectionConfirmStage);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			_lock.unlock();
		}
		Log.d(TAG, "WaitConnectionConfirm : " + _isConnectionConfirmStage + ", " + count);
		// Cleared on every exit, so later '@' bytes at frame start are again treated as invalid.
		_isConnectionConfirmStage = false;
	}

	/**
	 * Sends three 'W' bytes 10 ms apart without waiting for replies; any '@' answers reach the POS
	 * parser at frame position 0 and are logged and dropped there unless the confirm stage is
	 * active.
	 */
	private void wakeupKPOS()
	{
		if (!_isActivated) return;

		for (int i = 0; i < 3; i++)
		{
			if (_connection != null)
			{
				_connection.writeCommand("W".getBytes());
				sleep(10);
			}
		}
	}

	/**
	 * Uses the same default waits as execCommand: 3000 ms, or 10000 ms for POS readers.
	 */
	private void writeCommandToDevice(byte[] command)
	{
		int timeout = IsPOSSupported() ? 1000 : 300;
		timeout *= 10;
		writeCommandToDevice(command, timeout, false);
	}

	// Writes the command and waits up to 'wait' milliseconds for the response.
	private void writeCommandToDevice(byte[] command, long wait, boolean disconnect)
	{
		// Returns before any state change when there is no connection or no command.
		if (_connection == null) return;
		if (command == null) return;

		// For POS readers the pointer is not reset, so a frame already partly received keeps its
		// place; for other readers the reply starts at index 0.
		if (!IsPOSSupported()) {
			_rxBufferPtr = 0;
		}

		if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG_WRITE, Log.DEBUG))
		{
			for (int i=0; i<command.length; i++) {
				Log.d(TAG_WRITE, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, command[i], command[i]));
			}
		}

		// An inactive reader fails at once, without writing or waiting.
		if (!_isActivated)
		{
			changeDeviceState(States.COMMAND_FAILED);
			_lastCommandState = States.COMMAND_FAILED;
			return;
		}

		_lock.lock();
		try
		{
			// Entering COMMAND_STATE while holding _lock means a reply cannot be parsed before the
			// waiter is ready: the receive handler needs the same lock, which await releases.
			changeDeviceState(States.COMMAND_STATE);
			_lastCommandState = States.COMMAND_STATE;
			_lengthOfMessage = 0;
			_numberOfTries = 0;
			if (disconnect)
			{
				if (_connection.writeCommand(command, false)) {
					// await returns false only when the time elapsed; a signal for any parser
					// transition, such as '!' or '@', returns true and leaves the outcome to
					// _lastCommandState.
					if(!_getDataCond.await(wait, TimeUnit.MILLISECONDS)) {
						changeDeviceState(States.COMMAND_FAILED);
						_lastCommandState = States.COMMAND_FAILED;
					}
				} else {
					changeDeviceState(States.COMMAND_FAILED);
					_lastCommandState = States.COMMAND_FAILED;
				}
			}
			else
			{
				if (_connection.writeCommand(command)) {
					if(!_getDataCond.await(wait, TimeUnit.MILLISECONDS)){
						changeDeviceState(States.COMMAND_FAILED);
						_lastCommandState = States.COMMAND_FAILED;
					}
				} else {
					changeDeviceState(States.COMMAND_FAILED);
					_lastCommandState = States.COMMAND_FAILED;
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			changeDeviceState(States.COMMAND_FAILED);
			_lastCommandState = States.COMMAND_FAILED;
		}
		catch (Throwable e)
		{
			// Any other error records failure before it propagates to the caller.
			changeDeviceState(States.COMMAND_FAILED);
			_lastCommandState = States.COMMAND_FAILED;
			throw e;
		}
		finally
		{
			_lock.unlock();
		}

		if (_lastCommandState == States.COMMAND_FAILED)
		{
			Log.d(TAG, "========== Command failed ============");
		}
	}

	/**
	 * Sends a command whose answer comes back as an unsolicited packet rather than an
	 * acknowledgement; SoftwareTrigger and the stored-data thread use it. Nothing is awaited, and
	 * the write happens outside _lock.
	 */
	private void execCommandNoWait(KDCCommand command, boolean isWakeupDeviceBeforeCommand)
	{
		if (isWakeupDeviceBeforeCommand)
		{
			wakeupKDC();
		}

		// The state goes back to IDLE before the write, so any reply is parsed as idle input.
		_rxBufferPtr = 0;
		changeDeviceState(States.IDLE_STATE);

		if (_isActivated && _connection != null)
			_connection.writeCommand(command.GetCommandBytes());
	}

	/**
	 * Variant of execCommand for commands built with GetCommandWoTerminator, used for display text
	 * and prefix or suffix strings. The wake-up result is ignored, so the command is written even
	 * when the reader did not acknowledge 'W'.
	 */
	private KDCCommandResult execCommandWoTerminator(KDCCommand command)
	{
		wakeupKDC();

		writeCommandToDevice(command.GetCommandWoTerminator());

		// As in execCommand, the final acknowledgement byte is dropped from the copied reply.
		int length = _rxBufferPtr > 0 ? _rxBufferPtr - 1 : 0;
		_dataBuffer = null;

		if (length > 0)
		{
			_dataBuffer = new byte[length];
			System.arraycopy(_rxBuffer, 0, _dataBuffer, 0, length);
		}

		_eventFired = false;

		KDCCommandResult result = new KDCCommandResult(command);
		result.setRawResult(_dataBuffer);
		result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
		_rxBufferPtr = 0;

		changeDeviceState(States.IDLE_STATE);

		return result;
	}

	/**
	 * Only assigns the field; it neither locks nor signals, so callers that must wake a waiter
	 * signal _getDataCond themselves.
	 */
	private void changeDeviceState(States newState)
	{
		if (newState != _deviceState) _deviceState = newState;
	}

	/**
	 * Parses each byte of a chunk under _lock according to _deviceState. Every byte is stored
	 * before the switch, so _rxBufferPtr counts it: in command mode the reply accumulates up to
	 * its '@', and in wedge mode positions in _rxBuffer match positions in the packet.
	 */
	private void handleReceivedKDCData(byte[] buffer, int length)
	{
		// Any incoming chunk restarts the stored-data timeout counted in
		// GetStoredDataSingleThread.
		_numberOfTries = 0;
		_lock.lock();
		try
		{
			for (int byteIndex = 0; length > byteIndex; byteIndex++)
			{
				byte data = buffer[byteIndex];
				// A full buffer wraps the pointer to 0; a packet in progress is abandoned and its
				// waiter woken, and the rest of that packet falls into IDLE_STATE handling.
				if (_rxBufferPtr >= _rxBuffer.length)
				{
					Log.e(TAG, "Receive buffer full. reset.");
					_rxBufferPtr = 0;
					if (_deviceState == States.WEDGE_STATE)
					{
						changeDeviceState(States.IDLE_STATE);
						_getDataCond.signal();
					}
				}
				_rxBuffer[_rxBufferPtr++] = data;

				if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG_READ, Log.DEBUG))
				{
					Log.d(TAG, "Received: " + String.format("[" + _deviceState + "][%d][%d:0x%x]", _rxBufferPtr, data, data));
				}

				switch (_deviceState)
				{
					case COMMAND_STATE:
					{
						// Bytes other than '@' and '!' stay in _rxBuffer as reply data;
						// execCommand copies everything before the last byte.
						if (data == '@')
						{
							changeDeviceState(States.COMMAND_SUCCESSFUL);
							_getDataCond.signal();
							_lastCommandState = States.COMMAND_SUCCESSFUL;
						}
						else if (data == '!')
						{
							changeDeviceState(States.COMMAND_FAILED);
							_getDataCond.signal();
							_lastCommandState = States.COMMAND_FAILED;
						}

						break;
					}
					case IDLE_STATE:
					{
						// Both start bytes signal _getDataCond; while no command is waiting, the
						// signal has no effect.
						if (data == _NFC_PACKET_DATA_BEGIN_BYTE)
						{
							changeDeviceState(States.WEDGE_STATE);
							_getDataCond.signal();
							_incomingData.IsPacket = true;
							_incomingData.IsNFCPacket = true;
							_incomingData.TotalPacketLength = 0;

						}
						else if (data == _PACKET_DATA_BEGIN_BYTE)
						{
							//wedge message has [Header = 1byte] + [Reading Data = n byte] + [Terminator = 1byte]
							changeDeviceState(States.WEDGE_STATE);
							_getDataCond.signal();
							_incomingData.IsPacket = true;
							_incomingData.IsNFCPacket = false;
							_incomingData.TotalPacketLength = 0;
						}
						else
						{
							// Bytes outside a packet are discarded by resetting the pointer; only
							// a '!' during the software-trigger window produces an event, an empty
							// barcode record.
							_rxBufferPtr = 0;
                            if(bIsSoftwareTrigger && data == '!')
                            {
                                GenerateNoBarcodeReadEvent();
                                Log.d(TAG, "===== Invalid input ========");
                            }
						}

						break;
					}
					case NOTIFY_STATE:
					{
						// Any byte received in NOTIFY_STATE returns the parser to IDLE_STATE and
						// is discarded.
						changeDeviceState(States.IDLE_STATE);
						_getDataCond.signal();
						_rxBufferPtr = 0;
						break;
					}


					case WEDGE_STATE:
					{
						if (_incomingData.IsPacket)
						{
							// Trace: bytes 0x03 0x00 0x00 0x20 give TotalPacketLength 32;
							// createWedgeData runs when the 33rd byte is stored and the record is
							// delivered on the 34th, after which the parser is idle again.
							if (_rxBufferPtr == 4)						// 1 byte header + 3 byte packet length
							{
								_incomingData.TotalPacketLength = ((_rxBuffer[1] & 0xFF) << 16) | ((_rxBuffer[2] & 0xFF) << 8) | (_rxBuffer[3] & 0xFF);

								// The packet must fit with its start byte and final byte: a
								// declared length L needs L + 2 bytes, so any length above
								// 4,194,302 is rejected and the parser returns to idle.
								if (_incomingData.TotalPacketLength + 2 > _rxBuffer.length)
								{
									Log.e(TAG, "Packet length exceeds receive buffer. reset.");
									_incomingData.TotalPacketLength = 0;
									changeDeviceState(States.IDLE_STATE);
									_getDataCond.signal();
									_rxBufferPtr = 0;
									break;
								}
							}

							// The record is built one byte before the end, while every packet byte
							// but the last is in _rxBuffer.
							if (_incomingData.TotalPacketLength > 0 && _rxBufferPtr == _incomingData.TotalPacketLength + 1)
							{
								_wedgedData = createWedgeData();		// data packet is now ready
							}

							if (_incomingData.TotalPacketLength > 0)
							{
								// On the final byte the record goes to onDeviceDataReceived, which
								// starts a listener thread, so listener code does not run while
								// this handler holds _lock.
								if (_rxBufferPtr == _incomingData.TotalPacketLength + 2)
								{
									onDeviceDataReceived(_wedgedData);
									changeDeviceState(States.IDLE_STATE);
									_getDataCond.signal();
									_rxBufferPtr = 0;
								}
								else if (_rxBufferPtr > _incomingData.TotalPacketLength + 2)
								{
									onDeviceDataReceived(_wedgedData);
									changeDeviceState(States.IDLE_STATE);
									_getDataCond.signal();
									_rxBufferPtr = 0;
								}
							}
						}

						break;
					}

					case DISCONNECT_STATE:
					{
						// Bytes are collected until 0x0A, then the parser goes idle and wakes any
						// waiter.
						if (data == _DATA_END_BYTE)
						{
							changeDeviceState(States.IDLE_STATE);
							_getDataCond.signal();
							_rxBufferPtr = 0;
						}

						break;
					}

					case SYNC_STATE:
					{
						if (data == _DATA_END_BYTE)
						{
							changeDeviceState(States.IDLE_STATE);
							_getDataCond.signal();
							_rxBufferPtr = 0;
						}

						break;
					}
					case COMMAND_SUCCESSFUL:
					{
						// A further '@' arriving after the acknowledgement restarts the buffer so
						// it is not copied as reply data; other bytes keep accumulating until the
						// waiting command copies them.
						if (data == '@')
							_rxBufferPtr = 0;
						break;
					}
					default:
					{
						// Reached in COMMAND_FAILED: the first byte after a '!' returns the parser
						// to IDLE_STATE.
						changeDeviceState(States.IDLE_STATE);
						_getDataCond.signal();
						break;
					}
				}
			}
		}
		finally
		{
			_lock.unlock();
		}
	}


	// POS frame: [0x02] ['S' or 'E'] [2 byte length] [payload] [2 byte CRC16]
	private void handleReceivedPOSData(byte[] dataBuffer, int length)
	{
		if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG_READ, Log.DEBUG))
		{
			for (int i = 0; i < length; i++)
			{
				byte data = dataBuffer[i];
				Log.d(TAG_READ, "Received: " + String.format("[%d][%d:%x]", i, data, data));
			}

			Log.d(TAG_READ, String.format("[State: " + _deviceState + "][Length: %d]", length));
		}

		// Frames can span chunks and a chunk can hold several frames; the switch on _rxBufferPtr
		// resumes the current frame where the previous chunk stopped.
		_numberOfTries = 0;
		_lock.lock();
		try
		{
			int byteIndex = 0;
			while (length > byteIndex)
			{
				switch (_rxBufferPtr)
				{
					case 0:
					{
						// During the connection handshake a leading '@' ends the confirm stage;
						// outside it, any byte other than 0x02 at frame start is logged and
						// dropped.
						if(_isConnectionConfirmStage && (dataBuffer[byteIndex] == '@'))
						{
							Log.d(TAG, "Connection confirmed");
							_isConnectionConfirmStage = false;
							_rxBufferPtr = 0;
						}
						else
						{
							byte data = dataBuffer[byteIndex];
							if (data != 0x02)
							{
								Log.d(TAG, String.format(Locale.US, "Invalid Data Received [%d:0x%x]", dataBuffer[byteIndex], dataBuffer[byteIndex]));
								_rxBufferPtr = 0;
							}
							else
								_rxBuffer[_rxBufferPtr++] = data;
						}

						break;
					}

					case 1:
					{
						byte response = dataBuffer[byteIndex];
						// Byte 1 must be 'S' or 'E'; otherwise the frame is abandoned and the
						// search for 0x02 restarts with the next byte.
						if (response != 'S' && response != 'E')
						{
							Log.d(TAG, "Invalid Data Received");
							_rxBufferPtr = 0;
						}
						else
							_rxBuffer[_rxBufferPtr++] = response;

						break;
					}

					case 2:
					{
						_rxBuffer[_rxBufferPtr++] = dataBuffer[byteIndex];
						break;
					}

					case 3:
					{
						// Byte 3 completes the length field; the index was already advanced here,
						// so continue skips the shared increment at the end of the loop.
						_rxBuffer[_rxBufferPtr++] = dataBuffer[byteIndex++];

						byte[] lenBytes = new byte[2];
						lenBytes[0] = _rxBuffer[2];
						lenBytes[1] = _rxBuffer[3];

						// The length is compared below with _rxBufferPtr, which counts from the
						// 0x02 byte, so it covers the whole frame: a value of 14 means 4 header
						// bytes, 8 payload bytes and the 2 CRC bytes.
						_lengthOfMessage = KDCConverter.ToInt(lenBytes);

						continue;
					}

					default:
					{
						// Copies as much of the rest of the frame as this chunk holds in one
						// block. Example: length 14, 4 bytes already stored, 20 bytes left in the
						// chunk, so 10 are copied and the other 10 are parsed as the start of the
						// next frame.
						int count = length - byteIndex;
						if (count > _lengthOfMessage - _rxBufferPtr)
						{
							count = _lengthOfMessage - _rxBufferPtr;
						}

						LogUtils.LOGD(TAG, "Index: " + byteIndex + " lenOfMessage: " + _lengthOfMessage + " _rxBufferPtr: " + _rxBufferPtr + " num: " + count);
						// When the declared length is not above what is already stored, nothing is
						// copied and one input byte is skipped per pass.
						if (count > 0)
						{
							System.arraycopy(dataBuffer, byteIndex, _rxBuffer, _rxBufferPtr, count);
							byteIndex += count;
							_rxBufferPtr += count;
						}
						else
						{
							++byteIndex;
						}

						if (_rxBufferPtr == _lengthOfMessage)
						{
							// A CRC16 over every frame byte but the last two must equal those two
							// bytes in the order To2ByteArray produces; a mismatching frame is
							// dropped, and a waiting command then ends by timeout.
							byte[] crc16Bytes = KDCConverter.To2ByteArray(KDCUtils.CalculateCRC16(_rxBuffer, _rxBufferPtr - 2));
							if (crc16Bytes[0] != _rxBuffer[_rxBufferPtr - 2] || (crc16Bytes[1] != _rxBuffer[_rxBufferPtr - 1]))
							{
								Log.e(TAG, "CRC Error: " + String.format("%x %x", crc16Bytes[0], crc16Bytes[1]));
								_rxBufferPtr = 0;
								_lengthOfMessage = 0;
								continue;
							}

							// Check Data Type
							if (_deviceState == States.COMMAND_STATE)
							{
								// 'S' marks the reply to the pending command; the whole frame is
								// saved, header and CRC included, which is why calculateResultCode
								// reads offset 10 from the frame start.
								if (_rxBuffer[1] == 'S')
								{
									changeDeviceState(States.COMMAND_SUCCESSFUL);
									_responseBuffer = new byte[_lengthOfMessage];
									System.arraycopy(_rxBuffer, 0, _responseBuffer, 0, _lengthOfMessage);
									_getDataCond.signal();
									_lastCommandState = States.COMMAND_SUCCESSFUL;
									_rxBufferPtr = 0;
									_lengthOfMessage = 0;
									continue;
								}
								else
								{
									// copies the frame received from the device
									byte[] frame = new byte[_rxBufferPtr];
									System.arraycopy(_rxBuffer, 0, frame, 0, _rxBufferPtr);

									// An 'E' frame arriving while a command waits is an event: it
									// is handed to the POS listener and the command keeps waiting
									// for its own 'S' frame.
									KPOSData posResult = new KPOSData(frame, _rxBufferPtr);
									onDeviceDataReceived(posResult);

									_rxBufferPtr = 0;
									_lengthOfMessage = 0;
									continue;
								}
							}
							else if (_deviceState == States.IDLE_STATE)
							{
								// Exception
								if (_rxBuffer[1] == 'S')
								{
									// A response frame with no command waiting is discarded.
									Log.d(TAG, "Response message is not acceptable in the idle state.");
									_rxBufferPtr = 0;
									_lengthOfMessage = 0;
									continue;
								}
								else
								{
									// copies the frame received from the device
									byte[] frame = new byte[_rxBufferPtr];
									System.arraycopy(_rxBuffer, 0, frame, 0, _rxBufferPtr);

									KPOSData posResult = new KPOSData(frame, _rxBufferPtr);
									onDeviceDataReceived(posResult);

									_rxBufferPtr = 0;
									_lengthOfMessage = 0;
									continue;
								}
							}
							else
							{
								// Exception
								_rxBufferPtr = 0;
								_lengthOfMessage = 0;
								// Frames completed in any other parser state are discarded.
								Log.d(TAG, "This received data cannot be processed in [" + _deviceState + "].");
								continue;
							}
						}
						else if (_rxBufferPtr > _lengthOfMessage)
						{
							Log.e(TAG, "_rxBufferPtr can't be larger than lengthOfMessage. reset.");
							_rxBufferPtr = 0;
							_lengthOfMessage = 0;
						}

						continue;
					}
				}
				++byteIndex;
			}
		}
		finally
		{
			_lock.unlock();
		}
	}


	/**
	 * Blocking connect to _btDevice: restarts the connection, then sleeps in 10 ms steps until
	 * onConnectionChanged, connectionLost or connectionFailed clears waitForConnectionResponse,
	 * and reports whether the connection ended up connected. Interrupts are logged and the wait
	 * continues.
	 */
	private boolean connect()
	{
		_doNotReconnect = false;

		if (_connection != null)
		{
			// Stopping first and dropping the cached device info makes the next STATE_CONNECTED
			// configure the reader from scratch.
			_connection.stop();
			_connection.setCachedKDCDeviceInfo(null);

			waitForConnectionResponse = true ;
			// _disconnect is written under this object's monitor, the same one configureKDCReader
			// reads it under.
			synchronized (this)
			{
				_disconnect = false;
			}

			_connection.connect(_btDevice);

			// wait until the connection attempt has been answered
			while(waitForConnectionResponse)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			return _connection.isConnected();
		}

		return false;
	}

	/**
	 * Non-blocking reconnect used for configuration retries; with incBond true, Disconnect stops
	 * the connection even if it no longer reports connected. Disconnect also sleeps for a second
	 * before the new attempt starts.
	 */
	private void connect(final BluetoothDevice btDevice, boolean incBond)
	{
		Disconnect(incBond);

		synchronized (this)
		{
			_disconnect = false;
		}

		_btDevice = btDevice;
		_connection.connect(btDevice);
	}

	/**
	 * Public non-blocking connect: the outcome arrives later through onConnectionChanged and the
	 * connection listener. Disconnect(false) only stops a connection that is connected but always
	 * sleeps 1000 ms, so this call takes at least a second.
	 */
	public void Connect(final BluetoothDevice btDevice)
	{
		Disconnect();

		synchronized (this)
		{
			_disconnect = false;
		}

		_btDevice = btDevice;
		_connection.connect(btDevice);
	}

	/**
	 * Clears the device first so the reader that connects to this side is taken from the
	 * connection on STATE_CONNECTED, then waits for it with start().
	 */
	public void Listen()
	{
		_btDevice = null;
		Disconnect();

		synchronized (this)
		{
			_disconnect = false;
		}

		_connection.start();
	}

    /**
     * Identifies the reader after a connect and prepares it for packet parsing. Returns true when
     * a valid cached KDCDeviceInfo exists, when a disconnect or deactivation interrupts it, or
     * when setup completes; false when four tries bring no serial number or the serial maps to an
     * unknown model. Each query is a full command round trip on the calling thread.
     */
    private boolean configureKDCReader()
    {
        LogUtils.LOGD(TAG, "ConfigureKDCReader");
        if(_connection != null) {
            // The cache lives on the connection, so a reconnect on the same connection object can
            // skip the serial query; an UNKNOWN cached entry is discarded and the reader queried
            // again.
            _kdcDeviceInfo = _connection.getCachedKDCDeviceInfo();
            if (_kdcDeviceInfo != null) {
                if(_kdcDeviceInfo.getModelConfig() != KDCConstants.ModelConfig.UNKNOWN) {
                    LogUtils.LOGD(TAG, "get Cached KDCDeviceInfo ");
                    return true;
                } else {
                    LogUtils.LOGD(TAG, "get Cached KDCDeviceInfo but invalid.");
                    _connection.setCachedKDCDeviceInfo(null);
                }
            }
        }
        String serialNumber = null;
        for(int i = 0; i < RETRY_NUM_OF_GET_SERIAL_NUMBER; i++)
        {
            synchronized (this) {
                // Checked before each attempt, so a Disconnect during configuration stops it
                // within one round trip, and the true return keeps onConnectionChanged from
                // retrying.
                if (_disconnect || !_isActivated) {
                    LogUtils.LOGD(TAG, "configuring KDCReader has failed disconnect: " + _disconnect + " activate: " + _isActivated);
                    return true;
                }
            }
            // getSerialNumber runs through execCommand, so while _kdcDeviceInfo is not set it uses
            // the non-POS parser and the 3000 ms wait.
            serialNumber = this.getSerialNumber();
            if(serialNumber != null)
            {
                break;
            }
        }
        if(serialNumber == null)
        {
            return false;
        }
        // The model and every feature flag used elsewhere in this class come from this serial
        // number.
        _kdcDeviceInfo = new KDCDeviceInfo(serialNumber);
        if(_kdcDeviceInfo.getModelConfig() == KDCConstants.ModelConfig.UNKNOWN) {
            Log.e(TAG, "Detected as unknown device");
            _kdcDeviceInfo = null;
            return false;
        }

        // From here IsPOSSupported reflects the real device; POS readers get no further setup
        // commands.
        if(!IsPOSSupported())
        {
            Log.d(TAG, "Non POS device");
            String firmwareVersion = this.getFirmwareVersion();
            if (_kdcDeviceInfo != null) {
                _kdcDeviceInfo.setFirmwareVersion(firmwareVersion);
            }
            // Switching the reader to PACKET_DATA makes scans arrive as framed packets with a
            // start byte and a length, the form handleReceivedKDCData decodes.
            this.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);

            if(_kdcDeviceInfo != null && _kdcDeviceInfo.IsMSR())
            {
                // MSR readers are also set to packet output so card data arrives in the same
                // framing.
                SetMSRDataType(KDCConstants.MSRDataType.PACKET);
            }
            if (_kdcDeviceInfo != null) {
                _kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);
            }

            // NFC readers are set to UID-only output during setup.
            if (_kdcDeviceInfo != null && _kdcDeviceInfo.IsNFC())
                EnableNFCUIDOnly(true);

        }
        else
        {
            Log.d(TAG, "POS device");
        }

        // If reading the name or address throws, for instance because _btDevice is null, both are
        // stored as empty strings.
        if (_kdcDeviceInfo != null && _kdcDeviceInfo.IsBluetooth()) {
            try {
                _kdcDeviceInfo.setBluetoothName(_btDevice.getName());
                _kdcDeviceInfo.setBluetoothAddress(_btDevice.getAddress());
                if(!IsPOSSupported())
                {
                    _kdcDeviceInfo.setBluetoothFirmware(this.GetBluetoothFirmwareVersion());
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                _kdcDeviceInfo.setBluetoothName("");
                _kdcDeviceInfo.setBluetoothAddress("");
            }
        }

        // Caching lets a later STATE_CONNECTED on this connection skip the queries; STATE_NONE,
        // STATE_LOST and STATE_FAILED clear the cache.
        if(_connection != null)
            _connection.setCachedKDCDeviceInfo(_kdcDeviceInfo);
        return true;
    }

    /**
     * @return true if connected to the reader device, false otherwise
     */
    public boolean IsConnected() {
        // Reports the connection's own view and does not talk to the reader.
        if (_connection == null) {
            return false;
        }

        return _connection.isConnected();
    }

    /**
     * Stops the connection only if it is connected, and clears the stored device info either way.
     */
    public void Disconnect() {
        Disconnect(false);
    }

    /**
     * Disconnects from the reader device.
     * NOTE: Calling this method explicitly asks SDK not to reconnect to the device.
     */
    private void Disconnect(boolean doNotReconnect) {
        // Set under the monitor before stopping, so a configuration running on another thread sees
        // it at its next serial attempt.
        synchronized (this) {
            _disconnect = true;
        }
        disconnect(doNotReconnect);
    }

    /**
     * Disconnects from the reader device.
     */
    private void disconnect(boolean doNotReconnect) {
        // doNotReconnect forces the stop even when isConnected is already false. _kdcDeviceInfo is
        // always cleared, so capability checks return false until the next configuration, and the
        // 1000 ms sleep runs on every call.
        if (_connection != null && (doNotReconnect || _connection.isConnected())) {
            _doNotReconnect = true;
            _connection.stop();
            _connection.setCachedKDCDeviceInfo(null);
        }
        _kdcDeviceInfo = null;
        sleep(1000);
    }

    /**
     * Returns the reply text of command "V"; configureKDCReader stores it in the device info for
     * non-POS readers.
     */
    String getFirmwareVersion() {
        return execCommand(new KDCCommand("V")).getResult();
    }

    /**
     * configureKDCReader treats a null result as a failed attempt and tries again, up to four
     * times.
     */
    String getSerialNumber() {
        return execCommand(new KDCCommand("M")).getResult();
    }

    /**
     * Enables/disables the button lock feature to prevent the reader from accepting scan and the up/down buttons.
     * @param enable <code>true</code> to enable the up/down/scan button lock, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableButtonLock(boolean enable) {
        // GB1 locks and GB0 unlocks the same buttons that LockButtons and UnlockButtons handle as
        // UP_DOWN_SCAN.
        return execCommand(new KDCCommand(enable ? "GB1" : "GB0")).getStatus();
    }

    /**
     * Enables/disables the scan-only button lock to prevent the reader to accept scan requests only by pressing the scan button.
     * @param enable <code>true</code> to enable the scan button lock, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableScanButtonLock(boolean enable) {
        // The flag is inverted: locking sends false, matching LockButtons, which sends 0 for
        // SCAN_BUTTON_ONLY, and UnlockButtons, which sends 1.
        return execCommand(new KDCCommand("GNS", enable == false)).getStatus();
    }

    /**
     * Locks all or select buttons to disable the corresponding functionality
     * @param buttonLockType Specifies what kind of button lock to apply. See {@link KDCConstants.ButtonLockType} for details.
     * @return true for success, false for error
     */
    public boolean LockButtons(KDCConstants.ButtonLockType buttonLockType) {
        // ALL_BUTTONS sends both locks in turn; the status of the first is ignored and only the
        // second decides the return value.
        KDCCommandResult commandResult = null;
        switch(buttonLockType) {
            case UP_DOWN_SCAN:
                commandResult = execCommand(new KDCCommand("GB1"));
                break;

            case SCAN_BUTTON_ONLY:
                commandResult = execCommand(new KDCCommand("GNS", 0));
                break;

            case ALL_BUTTONS:
                execCommand(new KDCCommand("GB1"));
                commandResult = execCommand(new KDCCommand("GNS", 0));
                break;
        }
        return commandResult.getStatus();
    }

    /**
     * Unlocks all or select buttons to enable the corresponding functionalities
     * @param buttonLockType Specifies what kind of button unlock to apply. See {@link KDCConstants.ButtonLockType} for details.
     * @return true for success, false for error
     */
    public boolean UnlockButtons(KDCConstants.ButtonLockType buttonLockType) {
        // Mirror of LockButtons with GB0 and GNS 1; ALL_BUTTONS likewise reports only the second
        // command's status.
        KDCCommandResult commandResult = null;
        switch(buttonLockType) {
            case UP_DOWN_SCAN:
                commandResult= execCommand(new KDCCommand("GB0"));
                break;

            case SCAN_BUTTON_ONLY:
                commandResult= execCommand(new KDCCommand("GNS", 1));
                break;

            case ALL_BUTTONS:
                execCommand(new KDCCommand("GB0"));
                commandResult = execCommand(new KDCCommand("GNS", 1));
                break;
        }
        return commandResult.getStatus();
    }

    /**
     * Returns the battery level of the reader.
     * @return an integer representing the battery level of the connected device.
     */
    public int GetBatteryLevel() {
        // The raw reply bytes, without the acknowledgement, are converted by KDCConverter.ToInt32.
        return KDCConverter.ToInt32(execCommand(new KDCCommand("B")).getRawResult());
    }

    /**
     * Sets system time to the reader
     * @param time the {@link Date} object to be set
     * @return true for success, false for error
     */
    public boolean SetTime(Date time) {
        // KDCCommand encodes the Date; GetTime decodes the reply with KDCConverter.ToDateTime.
        return execCommand(new KDCCommand("C", time)).getStatus();
    }

    /**
     * Reads system time from the reader
     * @return the current system time as a {@link Date} object
     */
    public Date GetTime() {
        return KDCConverter.ToDateTime(execCommand(new KDCCommand("c")).getRawResult());
    }

    /**
     * Synchronizes system time between the reader and the connected device
     * @return true for success, false for error
     */
    public boolean SyncSystemTime() {
        // Sends the phone's clock as read at call time through SetTime.
        return this.SetTime(new Date(System.currentTimeMillis()));
    }

    /**
     * Resets the reader system time to 2000/1/1 12:00:00 AM
     * @return true for success, false for error
     */
    public boolean ResetSystemTime() {
        // Set time to 2000/01/01 00:00:00
        Calendar calendar = Calendar.getInstance();
        // Uses the default time zone, and Calendar.set leaves the millisecond field as it was when
        // getInstance ran.
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        return this.SetTime(calendar.getTime());
    }

    /**
     * Sends a trigger signal to the device without waiting for a response.
     */
    public void SoftwareTrigger() {
        // The flag is set before sending, so if the reader answers '!' in IDLE_STATE an empty
        // barcode record is delivered; a successful scan arrives as a packet and BarcodeDataThread
        // clears the flag. The wake-up waits for '@', the trigger itself does not.
        bIsSoftwareTrigger = true;
        execCommandNoWait(new KDCCommand("D"), true);
    }

    /**
     * Erases all data from the device's memory. All archived data will be lost.
     * @return true for success, false for error
     */
    public boolean EraseMemory() {
        return execCommand(new KDCCommand("E")).getStatus();
    }

    /**
     * Erases the last archived data.
     * @return true for success, false for error
     */
    public boolean EraseLastData() {
        return execCommand(new KDCCommand("e")).getStatus();
    }

    /**
     * Restores factory default settings.
     * @return  true for success, false for error
     */
    public boolean SetFactoryDefault() {
        return execCommand(new KDCCommand("F")).getStatus();
    }

    /**
     * Returns the number of free bytes in the memory.
     * @return integer representing the number of free bytes in the memory
     */
    public int GetMemoryLeft() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GnS1")).getRawResult());
    }

    /**
     * Returns the auto-poweroff timeout value. See {@code SleepTimeout} for details.
     * @return auto-poweroff timeout as a {@code SleepTimeout} value
     */
    public KDCConstants.SleepTimeout GetSleepTimeout() {
        // The raw reply is converted to an int and mapped by SleepTimeout.GetSleepTimeout.
        return KDCConstants.SleepTimeout.GetSleepTimeout(KDCConverter.ToInt32(execCommand(new KDCCommand("GnTG")).getRawResult()));
    }

    /**
     * Sets auto power off timeout
     * @param timeout auto power off timeout. The value should be one of {@code SleepTimeout} enumerations.
     * @return true for success, false for error
     */
    public boolean SetSleepTimeout(KDCConstants.SleepTimeout timeout) {
        // Sends the enum's own GetSleepTimeout value rather than its ordinal.
        return execCommand(new KDCCommand("GnTS", timeout.GetSleepTimeout())).getStatus();
    }

    /**
     * Enables the connection status message
     * @param enable <code>true</code> to enable the connection status message, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableDisplayConnectionStatus(boolean enable) {
        return execCommand(new KDCCommand("GC", enable)).getStatus();
    }

    /**
     * Disables editing date or time on the handle unit.
     * @param enable <code>true</code> to disable editing date and time, <code>false</code> to enable.
     * @return true for success, false for error
     */
    public boolean LockDateTimeSetting(boolean enable) {
        return execCommand(new KDCCommand("GD", enable)).getStatus();
    }

    /**
     * Returns current operation mode on the reader.
     * @return an {@link KDCConstants.OperationMode} value
     */
    public KDCConstants.OperationMode GetKDCMode() {
        // Mapped with OperationMode.GetOperationMode; SetKDCMode sends mode.GetMode() rather than
        // an ordinal.
        return KDCConstants.OperationMode.GetOperationMode(KDCConverter.ToInt32(execCommand(new KDCCommand("GKG")).getRawResult()));
    }

    /**
     * Forces the reader to operate in a specified operation mode.
     * @param mode mode to be set. Must be one of {@link KDCConstants.OperationMode} values.
     * @return  true for success, false for error
     */
    public boolean SetKDCMode(KDCConstants.OperationMode mode) {
        return execCommand(new KDCCommand("GKS", mode.GetMode())).getStatus();
    }

    /**
     * Returns the status of using menu barcode state.
     * @return Returns true if menu barcode is the active data entry method, or false otherwise.
     */
    public boolean IsMenuBarcodeStateEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnBG")).getRawResult());
    }

    /**
     * Enables the use of menu barcode state as the active data entrance method.
     * @param enable <code>true</code> to enable the use of menu barcode state, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableMenuBarcodeState(boolean enable) {
        return execCommand(new KDCCommand("GnBS", enable)).getStatus();
    }

    /**
     * Returns the number of bytes currently in use on the device's memory.
     * @return number of bytes currently in use on the device's memory
     */
    public int GetCurrentDBMemorySize() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GFM")).getRawResult());
    }

    /**
     * Enables the use of the <em>ENT</em> key to terminate data input to the reader.
     * @param enable <code>true</code> to the use of the <em>ENT</em> key to terminate data input to the reader, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableEnterKeyFunction(boolean enable) {
        return execCommand(new KDCCommand("GESE", enable)).getStatus();
    }

    /**
     * Returns whether the use of the <em>ENT</em> key to terminate data input to the reader is enabled.
     * @return true if using the <em>ENT</em> key to terminate data input is enabled, false otherwise
     */
    public boolean IsEnterKeyFunctionEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GEGE")).getRawResult());
    }

    /**
     * Enables extended Keypad mode.
     * @param enable <code>true</code> to enable extended Keypad mode, <code> false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableExtendKeypad(boolean enable) {
        return execCommand(new KDCCommand("GESX", enable)).getStatus();
    }

    /**
     * Returns whether extend Keypad mode is enabled.
     * @return true if extended Keypad mode is enabled, or false if disabled.
     */
    public boolean IsExtendKeypadEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GEGX")).getRawResult());
    }

    /**
     * Enables Keypad data entry.
     * @param enable <code>true</code> to enable Keypad data entry, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableKeypad(boolean enable) {
        return execCommand(new KDCCommand("GkNS", enable)).getStatus();
    }

    /**
     * Returns whether Keypad data entry is enabled or not.
     * @return true if Keypad data entry is enabled, or false if disabled
     */
    public boolean IsKeypadEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GkNG")).getRawResult());
    }

    /**
     * Enables the port connection status message.
     * @param enable <code>true</code> to enable the connection status message, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnablePortConnectionStatusMessage(boolean enable) {
        // Sends the same GC command as EnableDisplayConnectionStatus.
        return execCommand(new KDCCommand("GC", enable)).getStatus();
    }

    /**
     * Returns the setting of memory Configuration.
     * @return {@link KDCConstants.MemoryConfiguration} type object
     */
    public KDCConstants.MemoryConfiguration GetMemoryConfiguration() {
        // Readers without flash support get a fixed value without any command being sent.
        if (!IsFlashSupported()) {
            return KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;
        }
        return KDCConstants.MemoryConfiguration.GetMemoryConfiguration(KDCConverter.ToInt32(execCommand(new KDCCommand("GFCG")).getRawResult()));
    }

    /**
     * Sets the memory configuration.
     * @param configuration memory configuration value. Must be one of {@link KDCConstants.MemoryConfiguration} values.
     * @return true for success, false for error
     */
    public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration configuration) {
        // The confirmation command GFCC must succeed first; if it fails, or the reader lacks
        // flash, or the value is null, nothing is set and false is returned.
        if (!IsFlashSupported() || configuration == null || !this.confirmMemoryConfigurationChange()) return false;
        return execCommand(new KDCCommand("GFCS", configuration.GetMemoryConfiguration())).getStatus();
    }

    /**
     * Confirms the change of memory configuration.
     * @return true for confirm, false for error
     */
    private boolean confirmMemoryConfigurationChange() {
        return execCommand(new KDCCommand("GFCC")).getStatus();
    }

    /**
     * Enables the text display scroll feature.
     * @param enable <code>true</code> to enable scroll mode, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableDisplayScroll(boolean enable)
    {
        return execCommand(new KDCCommand(enable ? "GL1" : "GL0")).getStatus();
    }

    /**
     * Returns whether the scrolling text display feature is enabled.
     * @return true if the scrolling text display is enabled, false otherwise
     */
    public boolean IsScrollingEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GL2")).getRawResult(), 49);
    }

    /**
     * Set the display text position.
     * @param nRow Row position on the reader screen.
     * @param nColumn Column position on the reader screen.
     * @return true for success, false for error
     */
    public boolean SetDisplayPosition(int nRow, int nColumn) {
        // Row and column are both handed to KDCCommand, which formats them into the command.
        return execCommand(new KDCCommand("GM", nRow, nColumn)).getStatus();
    }

    /**
     * Clears the overlay message from the device's display
     * @return true for success, false for error
     */
    public boolean ClearDisplay() {
        return execCommand(new KDCCommand("GMC0")).getStatus();
    }

    /**
     * Displays an image on the reader screen.
     * @param imageFileIndex specifies index of the image file to be displayed.
     * @return true for success, false for error
     */
    public boolean DisplayBitmap(int imageFileIndex) {
        return execCommand(new KDCCommand("GMd", imageFileIndex)).getStatus();
    }

    /**
     * Displays an image on the reader screen and clears the previous screen.
     * @param imageFileIndex specifies index of the image file to be displayed.
     * @return true for success, false for error
     */
    public boolean DisplayBitmapWithClearScreen(int imageFileIndex) {
        // GMD differs from DisplayBitmap's GMd only in letter case; the reader treats them as
        // different commands.
        return execCommand(new KDCCommand("GMD", imageFileIndex)).getStatus();
    }

    /**
     * Set the size of the font.
     * @param fontSize specifies the font size. See {@link KDCConstants.FontSize} for available options.
     * @return true for success, false for error
     */
    public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize) {
        // The enum's ordinal is sent, so the order of FontSize constants must match the reader's
        // numbering.
        return execCommand(new KDCCommand("GMf", fontSize.ordinal())).getStatus();
    }

    /**
     * Set the duration of the overlay message.
     * @param duration duration of the message
     * @return true for success, false for error
     */
    public boolean SetDisplayMessageDuration(int duration) {
        return execCommand(new KDCCommand("GMS", duration)).getStatus();
    }

    /**
     * Set the text attribute.
     * @param textAttr specifies the text attribute. See {@link KDCConstants.MessageTextAttribute} for available options.
     * @return true for success, false for error
     */
    public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute textAttr) {
        // REVERSE_TEXT sends "1" and every other attribute "0".
        return execCommand(new KDCCommand("GMR", textAttr == KDCConstants.MessageTextAttribute.REVERSE_TEXT ? "1" : "0")).getStatus();
    }

    /**
     * Writes a message to the overlay message display.
     * @param message message string to be displayed on the device's overlay display
     * @return true for success, false for error
     */
    public boolean SetDisplayMessage(String message) {
        // Sent without a terminator through execCommandWoTerminator, so the text is written even
        // if the wake-up was not acknowledged.
        return execCommandWoTerminator(new KDCCommand("GMT", message)).getStatus();
    }

    /**
     * Enables partial data display of Menu mode entry.
     * @param enable <code>true</code> to enable partial data display, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnablePartialDisplayMenuEntry(boolean enable) {
        return execCommand(new KDCCommand(enable ? "Gpm1" : "Gpm0")).getStatus();
    }

    /**
     * Sets partial data display start position.
     * @param position position in the scanned data to start partially displaying from
     * @return true for success, false for error
     */
    public boolean SetPartialDataDisplayStartPosition(int position) {
        return execCommand(new KDCCommand("Gps", position)).getStatus();
    }

    /**
     * Sets partial data display length.
     * @param length length of the data to be displayed
     * @return true for success, false for error
     */
    public boolean SetPartialDataDisplayLength(int length) {
        return execCommand(new KDCCommand("Gpl", length)).getStatus();
    }

    /**
     * Returns the current beep volume setting.
     * @return beep volume setting, {@code NONE} if the beep sound is disabled. See {@link pelvatia.kdc.sdk.KDCConstants.Volume}.
     */
    public KDCConstants.Volume GetBeepVolume() {
        // Two round trips: if the beep sound is off the result is NONE without the volume being
        // read.
        if (IsBeepSoundEnabled())
        {
            return this.getBeeperVolume();
        }
        else return KDCConstants.Volume.NONE;
    }

    /**
     * Sets the beep volume to the desired level.
     * @param volume volume level to be set; {@code NONE} turns the beep sound off. See {@link pelvatia.kdc.sdk.KDCConstants.Volume}.
     */
    public void SetBeepVolume(KDCConstants.Volume volume) {
        // NONE only disables the beep and keeps the stored volume; other values enable the beep
        // and then set the volume, and both commands' statuses are ignored.
        if (volume == KDCConstants.Volume.NONE) this.EnableBeepSound(false);
        else {
            this.EnableBeepSound(true);
            this.setBeeperVolume(volume);
        }
    }

    KDCConstants.Volume getBeeperVolume() {
        // The reply is shifted by one before mapping, so a raw 0 is looked up as Volume value 1.
        return KDCConstants.Volume.GetVolume(KDCConverter.ToInt32(execCommand(new KDCCommand("Gb3")).getRawResult()) + 1);
    }

    boolean setBeeperVolume(KDCConstants.Volume volume) {
        // LOW sends GbV0 and any other value, including NONE, sends GbV1.
        return execCommand(new KDCCommand(volume == KDCConstants.Volume.LOW ? "GbV0" : "GbV1")).getStatus();
    }

    /**
     * Sets beeper volume to HIGH if highVolume is set true, LOW otherwise.
     * @param highVolume <code>true</code> for high beeper volume, <code>false</code> for low
     * @return true for success, false for error
     */
    public boolean EnableHighBeepVolume(boolean highVolume) {
        return this.setBeeperVolume(highVolume ? KDCConstants.Volume.HIGH : KDCConstants.Volume.LOW);
    }

    /**
     * Turns on/off the beep sound.
     * @param enable <code>true</code> to enable the beep sound function, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBeepSound(boolean enable) {
        return execCommand(new KDCCommand(enable ? "Gb1" : "Gb0")).getStatus();
    }

    /**
     * Returns whether the beep sound function is enabled or not.
     * @return true if the beep sound function is enabled, or false if disabled
     */
    public boolean IsBeepSoundEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("Gb2")).getRawResult());
    }

    /**
     * Enables the beep sound after each scan.
     * @param enable <code>true</code> to enable the beep when scanned function, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBeepOnScan(boolean enable) {
        return execCommand(new KDCCommand("GbSS", enable)).getStatus();
    }

    /**
     * Returns whether the beep sound upon scan is enabled or not.
     * @return true if beep upon scan sound function is enabled, or false if disabled
     */
    public boolean IsBeepOnScanEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GbSG")).getRawResult());
    }

    /**
     * Enables/disables the connected device to vibrate.
     * @param enable <code>true</code> to enable the device to vibrate, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableVibrator(boolean enable) {
        return execCommand(new KDCCommand("GbVS", enable)).getStatus();
    }

    /**
     * Returns whether the device is set to vibrate or not.
     * @return true if the vibrator is enabled, or false if disabled
     */
    public boolean IsVibratorEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GbVG")).getRawResult());
    }

    /**
     * Enables/disables the Bluetooth auto-connection feature.
     * @param autoConnect <code>true</code> to enable the auto-connect feature, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothAutoConnect(boolean autoConnect) {
        return execCommand(new KDCCommand("bT3", autoConnect)).getStatus();
    }

    /**
     * Returns whether the auto-connection feature is enabled or not.
     * @return true if auto-connection feature is enabled, or false if disabled
     */
    public boolean IsAutoConnectEnabled() {
        // bT0 returns one status reply covering several Bluetooth settings; each getter reading it
        // sends the command again and passes its own value to ToBoolean (8 here; 16, 32, 4, 128
        // and 1 in the others), so checking several settings costs several round trips.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 8);
    }

    /**
     * Enables/disables Bluetooth auto power on.
     * @param autoPowerOn <code>true</code> to enable auto power on, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothAutoPowerOn(boolean autoPowerOn) {
        return execCommand(new KDCCommand("bT4", autoPowerOn)).getStatus();
    }

    /**
     * Returns whether the auto power on feature is enabled or not.
     * @return true if auto power on is enabled, or false if disabled
     */
    public boolean IsAutoPowerOnEnabled() {
        // Same bT0 query as IsAutoConnectEnabled, tested with 16.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 16);
    }

    /**
     * Enables/disables auto power off based on BT connection status
     * @param enable <code>true</code> to enable auto power off, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothAutoPowerOff(boolean enable) {
        return execCommand(new KDCCommand("bT5", enable)).getStatus();
    }

    /**
     * Returns whether the auto power off on Bluetooth feature is enabled or not.
     * @return true if auto power off during Bluetooth disconnection is enabled, or false if disabled
     */
    public boolean IsBluetoothAutoPowerOffEnabled() {
        // Same bT0 query as IsAutoConnectEnabled, tested with 32.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 32);
    }

    /**
     * Enables/disables beep warning on auto power off
     * @param enable <code>true</code> to enable beep warning on auto power off, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableBluetoothBeepWarning(boolean enable) {
        return execCommand(new KDCCommand("bT6", enable)).getStatus();
    }

    /**
     * Returns the timeout value for the auto power off on Bluetooth feature.
     * @return {@link KDCConstants.BluetoothAutoPowerOffDelay} of the timeout
     */
    public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout() {
        return KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(KDCConverter.ToInt32(execCommand(new KDCCommand("bT70")).getRawResult()));
    }

    /**
     * Set the timeout value for the Bluetooth automatic power off.
     * @param timeout {@link pelvatia.kdc.sdk.KDCConstants.BluetoothAutoPowerOffDelay} value
     * @return true for success, false for error
     */
    public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay timeout) {
        // The minutes value is sent as decimal text.
        return execCommand(new KDCCommand("bT71", "" + timeout.GetMinutes())).getStatus();
    }

    /**
     * Enables or disables the power off message function
     * @param enable <code>true</code> to enable the power off message, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableBluetoothPowerOffMessage(boolean enable) {
        return execCommand(new KDCCommand(enable ? "bT81" : "bT80")).getStatus();
    }

    /**
     * Returns whether the power off message displaying function is enabled or not.
     * @return true if power off message displaying function is enabled, or false if disabled
     */
    public boolean IsPowerOffMessageEnabled() {
        // Same bT0 query as IsAutoConnectEnabled, tested with 4.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 4);
    }

    /**
     * Returns the Bluetooth MAC address of the connected device.
     * @return string representation of the BT address
     */
    public String GetBluetoothMACAddress() {
        // Queried from the reader on each call, unlike GetBluetoothAddress, which returns the
        // stored value.
        return execCommand(new KDCCommand("bT9")).getResult();
    }

    /**
     * Returns the Bluetooth auto power on delay.
     * @return {@link KDCConstants.BluetoothAutoPowerOnDelay}
     */
    public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay() {
        return KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(execCommand(new KDCCommand("bTO0")).getRawResult()));
    }

    /**
     * Set the Bluetooth automatic power on timeout
     * @param delay specifies auto power on timeout
     * @return true for success, false for error
     */
    public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay delay) {
        // The ordinal is sent as decimal text, so the enum order must match the reader's
        // numbering.
        return execCommand(new KDCCommand("bTO1", "" + delay.ordinal())).getStatus();
    }

    /**
     * Returns the firmware version of the Bluetooth module
     * @return version string
     */
    public String GetBluetoothFirmwareVersion() {
        // configureKDCReader also stores this value in the device info for non-POS Bluetooth
        // readers.
        return execCommand(new KDCCommand("bTV")).getResult();
    }

    /**
     * Enables/disables wake-up null option before connections.
     * @param enable <code>true</code> to enable wake-up null before any Bluetooth connection, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothWakeupNull(boolean enable) {
        // Sends the same bTW1 and bTW0 commands as EnableWakeupLeadingNullBytes.
        return execCommand(new KDCCommand(enable ? "bTW1" : "bTW0")).getStatus();
    }

    /**
     * Returns whether wake-up null is enabled or not.
     * @return true if wake-up null is enabled, or false if disabled
     */
    public boolean IsWakeupNullsEnabled() {
        // Same bT0 query as IsAutoConnectEnabled, tested with 128.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 128);
    }

    /**
     * Enables/disables Bluetooth-on during power-on.
     * @param enable <code>true</code> to enable the Bluetooth auto power on function, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothToggle(boolean enable) {
        return execCommand(new KDCCommand("bTHA", enable)).getStatus();
    }

    /**
     * Returns whether Bluetooth-on during powering up is enabled or not.
     * @return true if the device will power on the Bluetooth radio when powered on, or false if it will not
     */
    public boolean IsBluetoothToggleEnabled() {
        // Same bT0 query as IsAutoConnectEnabled, tested with 1.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 1);
    }

    /**
     * Enables/disables the Bluetooth disconnect button.
     * @param enable <code>true</code> to enable the Bluetooth disconnect button, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothDisconnectButton(boolean enable) {
        return execCommand(new KDCCommand("bTdS", enable)).getStatus();
    }

    /**
     * Returns whether the Bluetooth disconnect button is enabled.
     * @return bool indicating if the Bluetooth disconnect button is enabled
     */
    public boolean IsBluetoothDisconnectButtonEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bTdG")).getRawResult());
    }

    /**
     * Returns minimum barcode length
     * @return the minimum barcode length
     */
    public int GetMinimumBarcodeLength() {
        // Lower-case l reads and upper-case L sets, as t and T do for the scan timeout and u and U
        // for the data process mode.
        return KDCConverter.ToInt32(execCommand(new KDCCommand("l")).getRawResult());
    }

    /**
     * Sets minimum barcode length
     * @param length minimum barcode length
     * @return true for success, false for error
     */
    public boolean SetMinimumBarcodeLength(int length) {
        return execCommand(new KDCCommand("L", length)).getStatus();
    }

    /**
     * Returns the number of archived barcodes
     * @return the number of archived barcodes
     */
    public int GetNumberOfStoredBarcode() {
        // GetStoredDataSingleThread uses this count to know how many records to request.
        return KDCConverter.ToInt32(execCommand(new KDCCommand("N")).getRawResult());
    }

    /**
     * Reads archived data from the reader on a background thread, interrupting any previous read.
     */
    public void GetStoredDataSingle() {
        // Returns at once; the reads run on GetStoredDataSingleThread and arrive through the
        // normal listeners. A thread from an earlier call is interrupted and its reference dropped
        // before the new one starts.
        Log.d(TAG, "GetStoredDataSingle");
        if(getStoredDataSingleThread != null)
        {
            getStoredDataSingleThread.interrupt();
            getStoredDataSingleThread = null;
        }
        getStoredDataSingleThread = new GetStoredDataSingleThread();
        getStoredDataSingleThread.start();
    }


    /**
     * Returns current active barcode options. See {@link KDCBarcodeOption} for details.
     * @return {@link KDCBarcodeOption} instance specifying current barcode options
     */
    public KDCBarcodeOption GetBarcodeOption() {
        // The option object is initialised with device info; if none is stored yet, info is built
        // from a fresh serial-number query and kept in _kdcDeviceInfo.
        KDCCommandResult result = execCommand(new KDCCommand("o"));
        KDCBarcodeOption option = new KDCBarcodeOption(result.getRawResult());
        if(_kdcDeviceInfo == null) _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        option.Initialize(_kdcDeviceInfo);
        return option;
    }

    /**
     * Sets the barcode options.
     * @param option instance of {@link KDCBarcodeOption}
     * @param deviceInfo instance of {@link KDCDeviceInfo} of the connected device.
     * @return true for success, false for error
     */
    public boolean SetBarcodeOption(KDCBarcodeOption option, KDCDeviceInfo deviceInfo) {
        // The third argument gives this command a 500 × 10 = 5000 ms wait in execCommand.
        return execCommand(new KDCCommand("O", option.GetCommand(deviceInfo), 500)).getStatus();
    }

    /**
     * Disables all barcode options
     * @return true for success, false for error
     */
    public boolean DisableAllOptions() {
        // Eight zero bytes; without device info nothing is sent and false is returned.
        byte[] raw = new byte[8];
        Arrays.fill(raw, (byte)0);
        return _kdcDeviceInfo != null && SetBarcodeOption(new KDCBarcodeOption(raw), _kdcDeviceInfo);
    }

    /**
     * Enable all barcode options
     * @return true for success, false for error
     */
    public boolean EnableAllOptions() {
        // ByteBuffer writes big-endian: for 2D readers the first constant fills bytes 0 to 3 and
        // the absolute putInt at index 4 fills bytes 4 to 7, while other readers get the laser
        // constant in 4 bytes. Without device info IsModel2D is false and the call returns false
        // without sending.
        byte[] raw = this.IsModel2D() ? ByteBuffer.allocate(8).putInt(IMAGER_FIRST_OPTION_ALL).putInt(4, IMAGER_SECOND_OPTION_ALL).array() : ByteBuffer.allocate(4).putInt(LASER_OPTION_ALL).array();
        return _kdcDeviceInfo != null && SetBarcodeOption(new KDCBarcodeOption(raw), _kdcDeviceInfo);
    }

    /**
     * Read current active symbologies. See {@link KDCSymbology} for details.
     * @return instance of {@code KDCSymbology} representing current active symbologies
     */
    public KDCSymbology GetSymbology() {
        KDCCommandResult result = execCommand(new KDCCommand("s"));
        KDCSymbology symbology = new KDCSymbology(result.getRawResult());
        // Same lazy device-info lookup as GetBarcodeOption.
        if(_kdcDeviceInfo == null) _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        symbology.Initialize(_kdcDeviceInfo);
        return symbology;
    }

    /**
     * Sets the enabled barcode symbologies.
     * @param symbology instance of {@link KDCSymbology}
     * @param deviceInfo instance of {@link KDCDeviceInfo} of the connected device.
     * @return true for success, false for error
     */
    public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo deviceInfo) {
        // Same 5000 ms wait as SetBarcodeOption.
        return execCommand(new KDCCommand("S", symbology.GetCommand(deviceInfo), 500)).getStatus();
    }

    /**
     * Disables all symbology options
     * @return true for success, false for error
     */
    public boolean DisableAllSymbologies() {
        byte[] raw = new byte[8];
        Arrays.fill(raw, (byte)0);
        return _kdcDeviceInfo != null && SetSymbology(new KDCSymbology(raw), _kdcDeviceInfo);
    }

    /**
     * Enables all symbol options for 1D and 2D readers.
     * @return true for success, false for error
     */
    public boolean EnableAllSymbologies() {
        // Same buffer layout as EnableAllOptions; for a laser reader the buffer is 00 0F FF FF.
        byte[] raw = this.IsModel2D() ? ByteBuffer.allocate(8).putInt(IMAGER_FIRST_SYMBOL_ALL).putInt(4, IMAGER_SECOND_SYMBOL_ALL).array() : ByteBuffer.allocate(4).putInt(LASER_SYMBOL_ALL).array();
        return _kdcDeviceInfo != null && SetSymbology(new KDCSymbology(raw), _kdcDeviceInfo);
    }

    /**
     * Reads the active scan timeout value
     * @return timeout value in milliseconds
     */
    public int GetScanTimeout() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("t")).getRawResult());
    }

    /**
     * Sets a timeout to break scanning if no barcode is read during the time set
     * @param timeout specifies timeout value in milliseconds, clamped to 100..10000
     * @return true for success, false for error
     */
    public boolean SetScanTimeout(int timeout) {
        // Example: 50 is sent as 100 and 20000 as 10000.
        if(timeout < 100) timeout = 100;
        else if (timeout > 10000) timeout = 10000;
        return execCommand(new KDCCommand("T", timeout)).getStatus();
    }

    /**
     * Sets the behavior of a successful scan
     * @param dataProcess instance of {@link pelvatia.kdc.sdk.KDCConstants.DataProcess}
     * @return  true for success, false for error
     */
    public boolean SetDataProcessMode(KDCConstants.DataProcess dataProcess) {
        // The ordinal is sent as decimal text.
        return execCommand(new KDCCommand("U", "" + dataProcess.ordinal())).getStatus();
    }

    /**
     * Reads the current data successful scan behavior
     * @return the current {@link pelvatia.kdc.sdk.KDCConstants.DataProcess} setting
     */
    public KDCConstants.DataProcess GetDataProcessMode() {
        return KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(execCommand(new KDCCommand("u")).getRawResult()));
    }

    /**
     * Sends the new format, then reads it back with a second command and stores what the reader
     * reports; the returned status is that of the first command.
     */
    boolean setDataFormat(KDCConstants.DataFormat dataFormat) {
        KDCCommandResult result = execCommand(new KDCCommand("w", dataFormat.ordinal()));
        if(_kdcDeviceInfo != null) _kdcDeviceInfo.setDataFormat(this.GetDataFormat());

        return result.getStatus();
    }

    public KDCConstants.DataFormat GetDataFormat(){
        KDCCommand command = new KDCCommand("GnF");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(result.getRawResult()));
    }

    public String GetDataPrefix(){
        KDCCommand command = new KDCCommand("GEGP");
        KDCCommandResult result = execCommand(command);
        return result.getResult();
    }

    public boolean SetDataPrefix(String prefix){
        // The character count and the text go into the command, which is sent without terminator;
        // a null prefix throws at prefix.length().
        KDCCommand command = new KDCCommand("GESP", prefix.length(), prefix);
        KDCCommandResult result = execCommandWoTerminator(command);
        return result.getStatus();
    }

    public String GetDataSuffix(){
        KDCCommand command = new KDCCommand("GEGS");
        KDCCommandResult result = execCommand(command);
        return result.getResult();
    }

    public boolean SetDataSuffix(String suffix){
        // Same form as SetDataPrefix: count and text, no terminator.
        KDCCommand command = new KDCCommand("GESS", suffix.length(), suffix);
        KDCCommandResult result = execCommandWoTerminator(command);
        return result.getStatus();
    }

    public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus aimidStatus) {
        // Sends the enum's GetAIMIDStatus value, not its ordinal.
        KDCCommand command = new KDCCommand("GESA", aimidStatus.GetAIMIDStatus());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.AIMIDStatus GetAIMIDSetting() {
        KDCCommand command = new KDCCommand("GEGA");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(result.getRawResult()));
    }

    public KDCPartialDataOptions GetBarcodePartialDataOption() {
        // Three separate round trips, in start, length and action order.
        return new KDCPartialDataOptions(GetPartialDataStartPosition(), GetPartialDataLength(), GetPartialDataAction());
    }

    public void SetBarcodePartialDataOption(KDCPartialDataOptions options) {
        // Three commands in order; their statuses are ignored, and a null options object throws.
        SetPartialDataStartPosition(options.GetStartingPosition());
        SetPartialDataLength(options.GetLength());
        SetPartialDataAction(options.GetDataAction());
    }

    public boolean SetPartialDataStartPosition(int startingPosition) {
        KDCCommand command = new KDCCommand("GESO", startingPosition);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public int GetPartialDataStartPosition() {
        KDCCommand command = new KDCCommand("GEGO");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetPartialDataLength(int length) {
        KDCCommand command = new KDCCommand("GESL", length);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public int GetPartialDataLength() {
        KDCCommand command = new KDCCommand("GEGL");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetPartialDataAction(KDCConstants.PartialDataAction partialDataAction) {
        KDCCommand command = new KDCCommand("GEST", partialDataAction.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDataAction() {
        KDCCommand command = new KDCCommand("GEGT");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean IsDuplicateCheckEnabled() {
        KDCCommand command = new KDCCommand("GnDG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableDuplicateCheck(boolean enable) {
        KDCCommand command = new KDCCommand(enable ? "GnDS1" : "GnDS0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsAutoEraseEnabled() {
        KDCCommand command = new KDCCommand("GnEG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableAutoErase(boolean enable) {
        KDCCommand command = new KDCCommand(enable ? "GnES1" : "GnES0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsMSRErrorBeepEnabled() {
        // Without MSR support, which is known only after configuration, false is returned without
        // sending.
        if(!IsMSRSupported())
            return false;

        KDCCommand command = new KDCCommand("GnMBG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableMSRErrorBeep(boolean enable) {
        if(!IsMSRSupported())
            return false;

        KDCCommand command = new KDCCommand("GnMBS", enable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.MSRDataType GetMSRDataType() {
        KDCCommand command = new KDCCommand("GnMDG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRDataType(KDCConstants.MSRDataType msrDataType) {
        // configureKDCReader uses this to select PACKET output on MSR readers.
        KDCCommand command = new KDCCommand("GnMDS", msrDataType.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.MSRDataEncryption GetMSRDataEncryption() {
        KDCCommand command = new KDCCommand("GnMEG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption msrDataEncryption) {
        // Only the reader's setting changes; decryption on this side is enabled separately with
        // EnableDecryptMSRData.
        KDCCommand command = new KDCCommand("GnMES", msrDataEncryption.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator() {
        KDCCommand command = new KDCCommand("GnMSG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator msrTrackSeparator) {
        KDCCommand command = new KDCCommand("GnMSS", msrTrackSeparator.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCMSRTrack GetMSRTrackSelection() {
        KDCCommand command = new KDCCommand("GnMTG");
        KDCCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        return new KDCMSRTrack(data);
    }

    public boolean SetMSRTrackSelection(KDCMSRTrack kdcMsrTrack) {
        // The track mask is sent as hex text produced by KDCConverter.ToHexString.
        KDCCommand command = new KDCCommand("GnMTS", KDCConverter.ToHexString(kdcMsrTrack.GetTracks()));
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean FinishSynchronization()
    {
        KDCCommand command = new KDCCommand("GS0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean StartSynchronization()
    {
        KDCCommand command = new KDCCommand("GS1");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetDataTerminator(KDCConstants.DataTerminator terminator) {
        KDCCommand command = new KDCCommand("GTS", terminator.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.DataTerminator GetDataTerminator() {
        KDCCommand command = new KDCCommand("GTG");
        KDCCommandResult result = execCommand(command);
        // Parsed from the reply text rather than from the raw bytes.
        return KDCConstants.DataTerminator.GetDataTerminator(result.getResult());
    }

    public KDCConstants.RereadDelay GetAutoTriggerRereadDelay() {
        KDCCommand command = new KDCCommand("GtGD");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay rereadDelay) {
        KDCCommand command = new KDCCommand("GtSD", rereadDelay.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Returns the int value of a 4-byte reply and -1 for any other reply length, so -1 marks an
     * unexpected reply.
     */
    public int IsAutoTriggerEnabled() {
        KDCCommand command = new KDCCommand("GtGM");
        KDCCommandResult result = execCommand(command);
        if(result.getRawResult().length != 4) return -1;
        return KDCConverter.ToInt(result.getRawResult());
    }

    public boolean EnableAutoTrigger(boolean enable) {
        KDCCommand command = new KDCCommand(enable ? "GtSM1" : "GtSM0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * null or "0" sends GW0 with that value. Otherwise the password must have exactly 5
     * characters, is upper-cased, and each character must map through PasswordValue; any failure
     * returns false without sending. Example: "ab12c" is sent as "AB12C" if all five characters
     * map.
     */
    public boolean SetMenuPassword(String password) {
        if(password == null || password.equals("0"))
        {
            KDCCommand command = new KDCCommand("GW0", password);
            KDCCommandResult result = execCommand(command);
            return result.getStatus();
        }
        else if(password.length() != 5) return false;
        else
        {
            password = password.toUpperCase();
            for (int i = 0; i < 5; i++) {
                if(KDCConstants.PasswordValue.GetPasswordValue(password.charAt(i)) == null)
                    return false;
            }

            KDCCommand command = new KDCCommand("GW1", password);
            KDCCommandResult result = execCommand(command);
            return result.getStatus();
        }
    }

    public boolean EnableAutoMenuExit(boolean enable) {
        KDCCommand command = new KDCCommand(enable ? "GX1" : "GX0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsAutoMenuExitEnabled() {
        KDCCommand command = new KDCCommand("GX2");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean SetDisplayFormat(KDCConstants.DisplayFormat displayFormat) {
        KDCCommand command = new KDCCommand("GY", displayFormat.GetDisplayFormat());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean EnableGPSModulePower(boolean isEnable) {
        KDCCommand command = new KDCCommand("GG1", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean EnableGPSBypassDataMode(boolean isEnable) {
        KDCCommand command = new KDCCommand("GG2", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean ResetGPSModule() {
        KDCCommand command = new KDCCommand("GG3");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean GPSAcquireTest() {
        KDCCommand command = new KDCCommand("GG4");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean EnableGPSAutoPowerOff(boolean isEnable) {
        KDCCommand command = new KDCCommand("GG5", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.GPSPowerMode GetGPSPowerMode() {
        KDCCommand command = new KDCCommand("GG6G");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode mode) {
        KDCCommand command = new KDCCommand("GG6S", mode.GetGPSPowerMode());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public int GetGPSAutoPowerOffTimeout() {
        KDCCommand command = new KDCCommand("GG7G");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * Sends the same GG7G query as GetGPSAutoPowerOffTimeout.
     */
    public int GetAutoPowerOffTimeout() {
        KDCCommand command = new KDCCommand("GG7G");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetGPSAutoPowerOffTimeout(int timeoutValue) {
        KDCCommand command = new KDCCommand("GG7S", timeoutValue);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Sends the same GG7S command as SetGPSAutoPowerOffTimeout.
     */
    public boolean SetAutoPowerOffTimeout(int timeoutValue) {
        KDCCommand command = new KDCCommand("GG7S", timeoutValue);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat dataFormat) {
        // The ordinal is sent as decimal text.
        KDCCommand command = new KDCCommand("GRDS", "" + dataFormat.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.NFCDataFormat GetNFCDataFormat() {
        KDCCommand command = new KDCCommand("GRDG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean IsNFCPowerEnabled() {

        // Without NFC support, known only after configuration, false is returned without sending.
        if(!IsNFCSupported()) return false;

        KDCCommand command = new KDCCommand("GRNG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableNFCPower(boolean isEnable) {
        if(!IsNFCSupported()) return false;

        KDCCommand command = new KDCCommand("GRNS", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsNFCUIDOnlyEnabled() {
        KDCCommand command = new KDCCommand("GRFG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableNFCUIDOnly(boolean isEnable) {
        // configureKDCReader enables this on NFC readers during setup.
        KDCCommand command = new KDCCommand("GRFS", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsNFCExtendedFormatEnabled() {
        KDCCommand command = new KDCCommand("GRfG");
        return KDCConverter.ToBoolean(execCommand(command).getRawResult());
    }

    public boolean EnableNFCExtendedFormat(boolean isEnable) {
        KDCCommand command = new KDCCommand("GRfS", isEnable);
        return execCommand(command).getStatus();
    }

    /**
     * Wraps the bytes in a TLV block: indicator, one length byte, data, terminator. Example: 4
     * data bytes give 03 04 d0 d1 d2 d3 FE. The length byte keeps only the low 8 bits, so 256 data
     * bytes are announced as 0. The command's status is not consulted; true only means the command
     * was issued.
     */
    public boolean WriteNDEFDataToNFCTag(byte [] data) {
        if(!IsNFCSupported()) return false;
        if(data == null || data.length < 1) return false;

        int packetLength = data.length + 2 + 1;
        byte [] sendData = new byte[packetLength];

        sendData[0] = NDEF_FORMAT_INDICATOR;
        sendData[1] = (byte) data.length;
        sendData[packetLength - 1] = NDEF_TLV_TERMINATOR;

        System.arraycopy(data, 0, sendData, 2, data.length);

        KDCCommand command = new KDCCommand("GRW", packetLength, sendData);
        execCommand(command);

        return true;
    }

    /**
     * length is passed as given and not compared with data.length; like the NDEF variant it
     * returns true whatever the reply.
     */
    public boolean WriteBinaryDataToNFCTag(byte [] data, int length) {
        if(!IsNFCSupported()) return false;
        if(data == null || length < 1) return false;

        KDCCommand command = new KDCCommand("GRW", length, data);
        execCommand(command);

        return true;
    }
    
    /**
     * Stores a key for parseMSRData. A null key is read from the reader with GetAESKey; if that
     * also gives null, decryption stays off and false is returned. The key text's bytes in the
     * platform default charset go into a zero-filled array of 24 or 32 bytes, or 16 for any other
     * length; "abc" gives 'a','b','c' then 13 zeros. Disabling only clears the flag.
     */
    public boolean EnableDecryptMSRData(boolean isEnable, String aesKey, KDCConstants.AESBitLengths aesBitLengths)
    {
        if(!IsMSRSupported()) return false;

        isDecryptEnabled = isEnable;
        if(isDecryptEnabled)
        {
            if(aesKey == null) aesKey = GetAESKey();
            if(aesKey == null) {
                isDecryptEnabled = false;
                return false;
            }

            //Set Bit length
            this.aesBitLengths = aesBitLengths;
            switch (this.aesBitLengths) {
                case AES_192_BITS:
                    this.aesKey = new byte[24];
                    break;
                case AES_256_BITS:
                    this.aesKey = new byte[32];
                    break;
                default:
                    this.aesKey = new byte[16];
                    break;
            }

            // zero-fill, then copy the key bytes (truncated to the key size)
            Arrays.fill(this.aesKey, (byte) 0);

            byte [] keyBytes = aesKey.getBytes();
            System.arraycopy(
                    keyBytes, 0,
                    this.aesKey, 0,
                    Math.min(keyBytes.length, this.aesKey.length));
        }

        return true;
    }

    public String GetAESKey() {
        if(!IsMSRSupported()) return null;
        KDCCommand command = new KDCCommand("GnMKG");
        return execCommand(command).getResult();
    }

    public boolean SetAESKey(String key) {
        if(!IsMSRSupported()) return false;
        if(key == null) return false;

        // The command text is the key length as a byte converted by KDCConverter.ToHexString, then
        // '#', then the key itself.
        KDCCommand command = new KDCCommand("GnMKS", KDCConverter.ToHexString((byte)key.length()) + "#" + key);
        return execCommand(command).getStatus();
    }

    public KDCConstants.AESBitLengths GetAESKeyLength() {
        KDCCommand command = new KDCCommand("GnMkG");
        return KDCConstants.AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(execCommand(command).getRawResult()));    
    }

    public boolean SetAESKeyLength(KDCConstants.AESBitLengths aesBitLengths) {
        if(!IsMSRSupported()) return false;

        KDCCommand command = new KDCCommand("GnMkS", aesBitLengths.ordinal());
        return execCommand(command).getStatus();
    }

    public KDCPartialDataOptions GetMSRPartialDataOption() {
        // Returns null without MSR support; otherwise three round trips.
        if(!IsMSRSupported()) return null;
        return new KDCPartialDataOptions(GetPartialDataMSRStartPosition(), GetPartialDataMSRLength(), GetPartialDataMSRAction());
    }

    public void SetMSRPartialDataOption(KDCPartialDataOptions options) {
        if(!IsMSRSupported()) return;

        SetPartialDataMSRStartPosition(options.GetStartingPosition());
        SetPartialDataMSRLength(options.GetLength());
        SetPartialDataMSRAction(options.GetDataAction());
    }

    public int GetPartialDataMSRStartPosition() {
        // Returns -1 without MSR support.
        if(!IsMSRSupported()) return -1;

        KDCCommand command = new KDCCommand("GnMPOG");
        return KDCConverter.ToInt32(execCommand(command).getRawResult());
    }

    public boolean SetPartialDataMSRStartPosition(int startingPosition) {
        if(!IsMSRSupported()) return false;

        KDCCommand command = new KDCCommand("GnMPOS", startingPosition);
        return execCommand(command).getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDataMSRAction() {
        KDCCommand command = new KDCCommand("GnMPTG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetPartialDataMSRAction(KDCConstants.PartialDataAction partialDataAction) {
        if(!IsMSRSupported()) return false;

        KDCCommand command = new KDCCommand("GnMPTS", partialDataAction.ordinal());
        return execCommand(command).getStatus();
    }

    public int GetPartialDataMSRLength() {
        if(!IsMSRSupported()) return -1;

        KDCCommand command = new KDCCommand("GnMPLG");
        return KDCConverter.ToInt32(execCommand(command).getRawResult());
    }

    public boolean SetPartialDataMSRLength(int length) {
        if(!IsMSRSupported()) return false;

        // Unlike SetPartialDataLength, the length is sent as hex text from
        // KDCConverter.ToHexString.
        KDCCommand command = new KDCCommand("GnMPLS", KDCConverter.ToHexString(length));
        return execCommand(command).getStatus();
    }

    public KDCConstants.MSRCardType GetMSRCardType() {
        KDCCommand command = new KDCCommand("GnMYG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.MSRCardType.GetMSRCardType(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRCardType(KDCConstants.MSRCardType msrCardType) {
        if(!IsMSRSupported()) return false;

        // The ordinal is sent as decimal text.
        KDCCommand command = new KDCCommand("GnMYS", "" + msrCardType.ordinal());
        return execCommand(command).getStatus();
    }

    public boolean SetFailureAlertBeep() {
        KDCCommand command = new KDCCommand("GMB0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetSuccessAlertBeep() {
        KDCCommand command = new KDCCommand("GMB1");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetCustomBeepTone(int frequency, int interval, int duration) {
        // The three values are handed to KDCCommand, which formats them into the command.
        KDCCommand command = new KDCCommand("GMBC", frequency, interval, duration);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetCustomVibration(int frequency, int interval, int duration) {
        KDCCommand command = new KDCCommand("GMVC", frequency, interval, duration);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetLEDState(KDCConstants.LEDState state) {
        // The ordinal is sent, so the enum order must match the reader's numbering.
        KDCCommand command = new KDCCommand("GML", state.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * sets partial data action for display
     */
    public boolean SetPartialDisplayActionFlag(KDCConstants.PartialDataAction action) {
        // Same Gpt command as SetPartialDisplayAction, but a null action throws at ordinal()
        // instead of returning false.
        KDCCommand command = new KDCCommand("Gpt", action.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();

    }

    /**
     * sets partial data action for display
     */
    public boolean SetPartialDisplayAction(KDCConstants.PartialDataAction action) {

        if(action == null)
            return false;

        KDCCommand command = new KDCCommand("Gpt", action.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDisplayAction() {

        // Only a successful reply whose first byte is the character '0' or '1' maps to ERASE or
        // SELECT; anything else gives null.
        KDCCommand command = new KDCCommand("Gpt2");
        KDCCommandResult result = execCommand(command);

        if(result.getStatus()) {
            byte [] data = result.getRawResult();
            if (data != null && data.length > 0) {
                if (data[0] == 0x30) {
                    return KDCConstants.PartialDataAction.ERASE;
                } else if (data[0] == 0x31) {
                    return KDCConstants.PartialDataAction.SELECT;
                }
            }

        }

        return null;
    }

    public boolean EnableAutoReconnect(boolean isEnable) {
        // Appends "1" or "0" to the command text.
        KDCCommand command = new KDCCommand("bTRS".concat(isEnable ? "1" : "0"));
        return execCommand(command).getStatus();
    }

    public boolean IsAutoReconnectEnabled() {
        KDCCommand command = new KDCCommand("bTRG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableWakeupLeadingNullBytes(boolean isEnable) {
        KDCCommand command = new KDCCommand(isEnable ? "bTW1" : "bTW0");
        return execCommand(command).getStatus();
    }

    public KDCConstants.DataFormat GetCurrentDataFormat()
    {
        // Read from the stored device info without a command; null before configuration.
        if(_kdcDeviceInfo == null)
            return null;

        return _kdcDeviceInfo.GetDataFormat();
    }

    public boolean IsModel2D()
    {
        // Read from the stored device info; false before configuration, which also makes
        // EnableAllOptions and EnableAllSymbologies take their laser layout.
        if(_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsModel2D();
    }

    public KDCConnectionListener GetKDCConnectionListener()
    {
        return _kdcConnectionListener;
    }

    public void SetKDCConnectionListener(KDCConnectionListener connectionListener)
    {
        // Takes effect at the next connection event, since onConnectionChanged reads the field
        // once per event.
        _kdcConnectionListener = connectionListener;
    }

    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
        return _barcodeDataReceivedListener;
    }

    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener barcodeDataReceivedListener) {
        // Listener fields are read when a record is dispatched and again inside the delivery
        // thread, so a change applies from the next record.
        this._barcodeDataReceivedListener = barcodeDataReceivedListener;
    }

    public KDCDataReceivedListener GetDataReceivedListener() {
        return _dataReceivedListener;
    }

    public void SetDataReceivedListener(KDCDataReceivedListener dataReceivedListener)
    {
        this._dataReceivedListener = dataReceivedListener;
    }

    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
        return _msrDataReceivedListener;
    }

    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener _msrDataReceivedListener) {
        this._msrDataReceivedListener = _msrDataReceivedListener;
    }

    public KDCNFCDataReceivedListener GetNFCDataReceivedListener() {
        return _nfcDataReceivedListener;
    }

    public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener _nfcDataReceivedListener) {
        this._nfcDataReceivedListener = _nfcDataReceivedListener;
    }

    public KDCGPSDataReceivedListener GetGPSDataReceivedListener() {
        return _gpsDataReceivedListener;
    }

    public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener _gpsDataReceivedListener) {
        this._gpsDataReceivedListener = _gpsDataReceivedListener;
    }

    /**
     * Switches to a service-backed connection: the old connection is released and replaced by a
     * KDCServiceConnection, and the reader is marked inactive until ActivateVSPCommunication. A
     * null context leaves the connection unchanged and returns false.
     */
    public boolean SetVSPServiceContext(Context context)
    {
        _wrContext = new WeakReference<>( context );
        Context applicationContext = _wrContext.get();
        if ( applicationContext != null ) {
            if(_connection != null)
                _connection.release();

            // Created with the current secure-socket setting; the service binder is supplied later
            // in onServiceConnected.
            _connection = new KDCServiceConnection(this, this, _secureSocket);
            _isServiceEnabled = true;
            _isActivated = false;
            return true;}
        else
            return false;
    }

    public void StartVSPService(KVSPServiceStateListener vspServiceStateListener)
    {
        // Starts and then binds the service with the default actions.
        this.setup(null, null, vspServiceStateListener, true);
    }

    public void StartVSPService(String serviceName, String serviceId, KVSPServiceStateListener vspServiceStateListener)
    {
        // serviceName is used as the start action and serviceId as the bind action.
        this.setup(serviceName, serviceId, vspServiceStateListener, true);
    }

    public void BindVSPService(KVSPServiceStateListener vspServiceStateListener)
    {
        // Binds without starting, using the default bind action.
        this.setup(null, null, vspServiceStateListener, false);
    }

    public void BindVSPService(String tempRemoteServiceName, KVSPServiceStateListener vspServiceStateListener)
    {
        // The given name is used as the bind action.
        this.setup(null, tempRemoteServiceName, vspServiceStateListener, false);
    }

    /**
     * Without service mode there is nothing to bind, so CONNECTED is reported at once. Otherwise a
     * ServiceConnection is built whose onServiceConnected passes the binder to the connection and,
     * if not yet connected, repeats the start path chosen in initialize; then the service is
     * optionally started and always bound.
     */
    private void setup(String action, String bindAction, KVSPServiceStateListener stateListener, boolean useStartService) {
        LogUtils.LOGD(TAG, "setup " + _isServiceEnabled);

        _serviceListener = stateListener;

        if (!_isServiceEnabled) {
            notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
            return;
        }

        _serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected");
                if (_connection != null) {
                    // Clearing the binder keeps the connection object in place for a later rebind.
                    _connection.setService(null, null);
                }

                notifyServiceState(KVSPServiceInfo.KVSPState.DISCONNECTED);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtils.LOGD(TAG, "onServiceConnected");
                if (service != null) {
                    _connection.setService(null, service);
                    // Same three paths as initialize; the connect() branch blocks in 10 ms sleeps
                    // on the thread delivering this callback until the connection answers.
                    if (!_connection.isConnected()) {
                        if (_btDevice == null) {
                            if (_isStartOnly) {
                                _connection.start();
                            } else {
                                makeDefaultConnection();
                            }
                        } else {
                            connect();
                        }
                    }
                    // CONNECTED is reported after the connection step, whatever its outcome.
                    notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
                }
            }
        };

        if (useStartService) {
            startService(action);
        }

        bindService(bindAction);
    }

    /**
     * Releases resources so that callbacks stop first: the activation thread is interrupted and
     * pending main-thread posts removed before the service is unbound and the connection released.
     * Listeners are nulled last; with _connection null, later command writes return without
     * writing.
     */
    public void Dispose() {
        LogUtils.LOGD(TAG, "Dispose");
        if (_activateThread != null && _activateThread.isAlive()) {
            _activateThread.interrupt();
        }

        if (_mainHandler != null) {
            // removeCallbacksAndMessages(null) drops every pending post, including onActivated
            // callbacks not yet run.
            _mainHandler.removeCallbacksAndMessages(null);
            _mainHandler = null;
        }

        if (_connection != null) {
            unBindService();
            _connection.setService(null, null);
            _connection.release();
            _connection = null;
        }
        _serviceConn = null;
        _serviceListener = null;
        _kdcConnectionListener = null;
        _barcodeDataReceivedListener = null;
        _dataReceivedListener = null;
        _msrDataReceivedListener = null;
        _nfcDataReceivedListener = null;
        _gpsDataReceivedListener = null;
        _posDataReceivedListener = null;
    }

    /**
     * Resolves the service action to exactly one installed service and starts it by explicit
     * component. DISCONNECTED serves as the no-error value: only failures are reported here, and
     * success is reported later by onServiceConnected.
     */
    private void startService(String serviceAction) {
        KVSPServiceInfo.KVSPState result = KVSPServiceInfo.KVSPState.DISCONNECTED;

        Context context = null;
        if (_wrContext != null) {
            context = _wrContext.get();
        }

        // Outside service mode nothing is started and nothing is reported.
        if (!_isServiceEnabled) {
            return;
        }

        if (context == null) {
            result = KVSPServiceInfo.KVSPState.NULL_POINTER;
        } else {
            Intent intent = new Intent();

            if (serviceAction != null) {
                intent.setAction(serviceAction);
            } else {
                intent.setAction("intent.action.pelvatia.kdc.ezvsp.START");
            }
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services == null) {
                result = KVSPServiceInfo.KVSPState.NULL_POINTER;
            } else {
                if (services.isEmpty()) {
                    result = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                } else if (services.size() > 1) {
                    result = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                } else {
                    // An explicit component is set so the intent reaches only the resolved
                    // service.
                    intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
                    try {
                        context.startService(intent);
                    } catch (SecurityException | IllegalArgumentException e) {
                        e.printStackTrace();
                        result = KVSPServiceInfo.KVSPState.START_SERVICE_FAILED;
                    }
                }
            }
        }

        if (result != KVSPServiceInfo.KVSPState.DISCONNECTED) {
            notifyServiceState(result);
        }
    }

    /**
     * Same resolution rules as startService with the bind action; binds with BIND_AUTO_CREATE
     * using the ServiceConnection built by setup, so setup must run first.
     */
    private void bindService(String serviceAction) {
        KVSPServiceInfo.KVSPState result = KVSPServiceInfo.KVSPState.DISCONNECTED;

        Context context = null;
        if (_wrContext != null) {
            context = _wrContext.get();
        }

        if (!_isServiceEnabled) {
            return;
        }

        if (context == null) {
            result = KVSPServiceInfo.KVSPState.NULL_POINTER;

        } else {
            Intent intent = new Intent();

            if (serviceAction != null) {
                intent.setAction(serviceAction);
            } else {
                intent.setAction("intent.action.pelvatia.kdc.ezvsp.BIND");
            }
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);

            if (services == null) {
                result = KVSPServiceInfo.KVSPState.NULL_POINTER;
            } else {
                if (services.isEmpty()) {
                    result = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                } else if (services.size() > 1) {
                    result = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                } else {
                    intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
                    try {
                        context.bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE);
                    } catch (SecurityException | IllegalArgumentException e) {
                        e.printStackTrace();
                        result = KVSPServiceInfo.KVSPState.BIND_SERVICE_FAILED;
                    }
                }
            }
        }

        if (result != KVSPServiceInfo.KVSPState.DISCONNECTED) {
            notifyServiceState(result);
        }
    }

    /**
     * Calls the listener on the current thread with a new KVSPServiceInfo each time; does nothing
     * when no listener was given.
     */
    private void notifyServiceState(KVSPServiceInfo.KVSPState state) {
        if (_serviceListener != null) {
            KVSPServiceInfo serviceInfo = new KVSPServiceInfo();
            serviceInfo.setStateCode(state);
            _serviceListener.onServiceStateChanged(serviceInfo);
        }
    }

    /**
     * Unbinding a connection that was never bound throws IllegalArgumentException, which is logged
     * and ignored.
     */
    private void unBindService() {
        if (_isServiceEnabled) {
            if (_wrContext != null && _wrContext.get() != null && _serviceConn != null) {
                try {
                    _wrContext.get().unbindService(_serviceConn);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Re-enables command traffic and data handling, and calls the listener on the main thread once
     * the reader is usable. In service mode with a live connection but no valid device info,
     * configuration runs first on a background thread and onActivated is posted after it; in every
     * other case onActivated is posted at once.
     */
    public void ActivateVSPCommunication(final KVSPActivateStateListener listener) {
        LogUtils.LOGD(TAG, "Activate " + _isServiceEnabled);
        boolean activateImmediately = true;

        _isActivated = true;
        if (_connection != null) {
            _connection.enableHandleDataListener(true);
            if (_isServiceEnabled) {
                if (_kdcDeviceInfo == null || (_kdcDeviceInfo.getModelConfig() == KDCConstants.ModelConfig.UNKNOWN)) {
                    if (_connection.isConnected()) {
                        // An earlier activation thread is interrupted; it checks interruption only
                        // before it begins, so one already configuring runs to the end.
                        if (_activateThread != null && _activateThread.isAlive()) {
                            _activateThread.interrupt();
                        }
                        LogUtils.LOGD(TAG, "It will retry getting KDCDeviceInfo asynchronously.");
                        // Dispose may clear _connection and _mainHandler while this thread works.
                        final KDCConnection connection = _connection;
                        _activateThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!Thread.currentThread().isInterrupted()) {
                                    _btDevice = connection.getDevice();
                                    configureKDCReader();
                                    // Releases any connect() still waiting, as onConnectionChanged
                                    // does after configuration.
                                    waitForConnectionResponse = false;

                                    final Handler mainHandler = _mainHandler;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onActivated();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        _activateThread.start();
                        activateImmediately = false;
                    }
                }
            }
        }

        if (_mainHandler != null && listener != null && activateImmediately) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onActivated();
                }
            });
        }
    }

    /**
     * In service mode commands are blocked by clearing _isActivated; in Bluetooth mode only
     * incoming-data handling is switched off and commands still run.
     */
    public void DeactivateVSPCommunication() {
        LogUtils.LOGD(TAG, "DeActivate");
        if (_isServiceEnabled) {
            _isActivated = false;
        }

        if (_connection != null) {
            _connection.enableHandleDataListener(false);
        }
    }


    /**
     * Only GetStoredDataSingleThread reads the flag set here.
     */
    private void eventFired() {
        _eventFired = true;
    }

    /**
     * Decodes the packet now in _rxBuffer into a KDCData. Layout from index 0: start byte, 3
     * length bytes, a header of 2 bytes for 2D or NFC packets or 1 byte otherwise, one type byte,
     * the data, and a 4-byte timestamp. Any exception, such as an out-of-range copy from a
     * malformed length, is logged and turns the record into UNKNOWN, which is still delivered.
     */
    @SuppressWarnings("StringConcatenationInLoop")
    private KDCData createWedgeData() {
        KDCData ret = identifyWedgeDataType();

        try {
            // Device info is required here; with none stored the call throws and the record ends
            // up UNKNOWN.
            byte[] header = new byte[_kdcDeviceInfo.IsModel2D() || _incomingData.IsNFCPacket ? 2 : 1];
            // Trace for a 2D packet whose 2-byte header ToInt gives 20: data length 20 - 2 - 1 - 4
            // = 13, data at indexes 7 to 19, timestamp at 20 to 23.
            if (_kdcDeviceInfo.IsModel2D() || _incomingData.IsNFCPacket) {
                header[0] = _rxBuffer[4];
                header[1] = _rxBuffer[5];

                //header size 2 bytes
                ret._dataAndHeaderLength = KDCConverter.ToInt(header);
            } else {
                // Trace for a 1-byte header of value 9: the +1 below makes 10, data length 10 - 1
                // - 1 - 4 = 4, data at indexes 6 to 9, timestamp at 10 to 13.
                header[0] = _rxBuffer[4];

                //header size 1 byte
                ret._dataAndHeaderLength = KDCConverter.ToInt(header) + 1;
            }

            //data length = packet length - header - data type - 4 bytes
            ret._dataLength = ret._dataAndHeaderLength - header.length - 1 - 4;

            //raw data
            int offset = header.length + 4 + 1;
            byte[] dataBytes = new byte[ret._dataLength];
            System.arraycopy(_rxBuffer, offset, dataBytes, 0, ret._dataLength);
            ret._rawData = dataBytes;

            //data in string
            ret._data = new String(dataBytes);

            //timestamp in Date
            offset += ret._dataLength;
            byte timestamp[] = new byte[4];
            System.arraycopy(_rxBuffer, offset, timestamp, 0, timestamp.length);
            ret._timestamp = KDCConverter.FourBytesToDateTime(timestamp);

            // MSR and NFC parsing work from the raw bytes and the type set by
            // identifyWedgeDataType; GPS parsing trims _data last, and makeRecord then builds the
            // record text from all of them.
            parseMSRData(ret);
            parseNFCData(ret);
            parseGPSData(ret);

            makeRecord(ret);

        } catch (Exception e) {
            e.printStackTrace();
            ret._dataType = KDCConstants.DataType.UNKNOWN;
        }

        return ret;
    }

    /**
     * Builds the text record from the sync options in fixed order: serial number, type, data,
     * location, timestamp, each separated by the data delimiter, then the record delimiter.
     * Example with only the type attached, COMMA and LF: symbology, ',', the barcode text, '\n'.
     */
    @SuppressWarnings("StringConcatenationInLoop")
    private void makeRecord(KDCData data) {
        StringBuilder sb = new StringBuilder();
        String dataDelim = GetDataDelimiter(_kdcSyncOptions._dataDelimiter);

        if (_kdcSyncOptions._attachSerialNumber) {
            sb.append(_kdcDeviceInfo.GetSerialNumber());
            sb.append(dataDelim);
        }
        if (_kdcSyncOptions._attachType) {
            // Barcode records attach their symbology as the type, and all other records attach
            // _nfcTag.
            if (data._dataType == KDCConstants.DataType.BARCODE) {
                sb.append(data._barcodeSymbology);
            } else {
                sb.append(data._nfcTag);
            }
            sb.append(dataDelim);
        }

        //data
        if (_incomingData.IsNFCPacket) {
            // NFC records show the byte-reversed UID and then the hex payload when present; MSR
            // records use the MSR text and others the plain data.
            sb.append(data.GetNFCUIDReversed());
            if (data.GetNFCData() != null) {
                sb.append(dataDelim);
                sb.append(data._nfcData);
            }
        } else {
            if (data._dataType == KDCConstants.DataType.MSR) {
                sb.append(data.GetMSRData());
            } else {
                sb.append(data.GetData());
            }
        }

        //location
        if (_kdcSyncOptions._attachLocation && data._gpsData != null) {
            sb.append(dataDelim);
            sb.append(data._gpsData);
        }

        //timestamp
        if (_kdcSyncOptions._attachTimestamp) {
            sb.append(dataDelim);
            sb.append(data._timestamp);
        }

        //record delimiter
        sb.append(GetRecordDelimiter(_kdcSyncOptions._recordDelimiter));
        data._record = sb.toString();
    }

    /**
     * Splits the location section off the decoded text and converts it. Expected form after the
     * marker: latitude, ',', hemisphere, ';', longitude, ',', hemisphere, ';'. Trace:
     * "3723.2475,N;12158.3416,W;" gives about 37.3875 and -121.9724, stored in _gpsData through
     * "%f,%f". A missing separator throws into createWedgeData's catch.
     */
    private void parseGPSData(KDCData ret) {
        int index = ret._data.indexOf(GPS_SUFFIX);

        if (index > -1) {
            String location = ret._data.substring(index);
            ret._data = ret._data.substring(0, index);

            //parse
            int startIndex = location.indexOf("]") + 1;
            // The first ']' in the section is the marker's own closing bracket, so the coordinates
            // start right after it.
            location = location.substring(startIndex);

            // Latitude
            int commaIndex = location.indexOf(",");
            String latitude = location.substring(0, commaIndex);
            location = location.substring(commaIndex + 1);

            // N/S
            int semiColonIndex = location.indexOf(";");
            String N_S = location.substring(0, semiColonIndex);
            location = location.substring(semiColonIndex + 1);
            // Any hemisphere text other than N or n counts as south, while only W or w counts as
            // west.
            boolean isSouth = !"N".equalsIgnoreCase(N_S);

            // Longitude
            commaIndex = location.indexOf(",");
            String longitude = location.substring(0, commaIndex);
            location = location.substring(commaIndex + 1);

            // E/W
            semiColonIndex = location.indexOf(";");
            String E_W = location.substring(0, semiColonIndex);
            boolean isWest = "W".equalsIgnoreCase(E_W);

            calculateLocation(isSouth, isWest, latitude, longitude);
            ret._gpsData = String.format(Locale.US, "%f,%f", _latitude, _longitude);
        }
    }

    /**
     * Decrypts the whole raw data with AES in ECB mode without padding, so the data length must be
     * a multiple of 16 bytes. Any failure is logged and gives null, and parseMSRData then falls
     * back to the plain data.
     */
    private byte[] decryptMSRData(KDCData data) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        if (cipher != null) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }

            byte[] decryptedData = null;
            try {
                decryptedData = cipher.doFinal(data._rawData);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }

            if (decryptedData != null) {
                return decryptedData;
            }
        }

        return null;
    }

    /**
     * Fills _msrRawData and _msrData for MSR records: decrypted when the record is flagged
     * encrypted, decryption is enabled and it succeeds, otherwise copies of the plain fields.
     * Decrypted text is cut at MSR_SUFFIX when the marker appears after position 0.
     */
    private void parseMSRData(KDCData data) {
        if (data._dataType != KDCConstants.DataType.MSR) {
            return;
        }

        //decrypt raw
        boolean success = false;
        if (data._isEncrypted && isDecryptEnabled) {
            byte[] decryptedData = decryptMSRData(data);
            if (decryptedData != null) {
                data._msrRawData = decryptedData;
                data._msrData = new String(data._msrRawData);

                final int index = data._msrData.indexOf(MSR_SUFFIX);
                if (index > 0) {
                    data._msrData = data._msrData.substring(0, index);
                }
                success = true;
            }
        }

        //plain text
        if (!success) {
            data._msrRawData = data._rawData;
            data._msrData = data._data;
        }
    }

    /**
     * Splits an NFC payload: byte 0 gives the UID size, the UID follows from byte 1, and any tag
     * data starts at byte 16, so bytes 0 to 15 form a fixed UID area. Example: 20 raw bytes with
     * UID size 7 give a 14-digit UID from bytes 1 to 7 and 8 hex digits of data from bytes 16 to
     * 19; exactly 16 raw bytes give no data.
     */
    private void parseNFCData(KDCData data) {
        if (!_incomingData.IsNFCPacket) {
            return;
        }

        //NFC UID ..... first byte is size of UID
        final int uidSize = data._rawData[0];
        byte[] nfcUIDBytes = new byte[uidSize];
        System.arraycopy(data._rawData, 1, nfcUIDBytes, 0, data._rawData[0]);
        data._nfcUID = convertBytesToHexString(nfcUIDBytes);
        // The same bytes are reversed in place after the first string is made, giving the reversed
        // form that makeRecord uses.
        reverseArray(nfcUIDBytes);
        data._nfcUIDReversed = convertBytesToHexString(nfcUIDBytes);

        if (data._rawData.length == 16) {
            return;
        }

        data._nfcRawData = new byte[data._rawData.length - 16];
        System.arraycopy(data._rawData, 16, data._nfcRawData, 0, data._rawData.length - 16);
        data._nfcData = convertBytesToHexString(data._nfcRawData);
    }

    /**
     * Swaps from both ends toward the middle; the middle byte of an odd length stays put, and
     * empty or single-byte arrays are unchanged.
     */
    private static void reverseArray(byte[] data) {
        final int size = data.length;
        int i = 0;
        int j = size - 1;
        while (i < j) {
            //swap
            byte temp = data[i];
            data[i] = data[j];
            data[j] = temp;

            //change index
            i++;
            j--;
        }
    }

    /**
     * Two uppercase digits per byte, with & 0xff so negative bytes print as 80 to FF; {0x0A,
     * (byte) 0xFF} gives "0AFF".
     */
    private static String convertBytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    /**
     * Converts degrees-and-minutes text (ddmm.mmmm) to decimal degrees: 3723.2475 has 37 degrees
     * and 23.2475 minutes, giving 37 + 23.2475 / 60 ≈ 37.3875. Null gives 0; non-numeric text
     * throws NumberFormatException.
     */
    private float convertStringToFloat(String value) {
        float dmsValue = 0F;
        if (value != null) {
            dmsValue = Float.valueOf(value.trim());
        }

        //DMS -> DD
        final int degree = ((int) dmsValue) / 100;
        float minutes = dmsValue - degree * 100;

        return degree + (minutes / 60);
    }

    /**
     * Stores into fields, so the last location stays available after the record is delivered;
     * south and west become negative.
     */
    private void calculateLocation(boolean isSouth, boolean isWest, String latitude, String longitude) {
        _latitude = convertStringToFloat(latitude);
        _longitude = convertStringToFloat(longitude);

        if (isSouth) {
            _latitude = -_latitude;
        }

        if (isWest) {
            _longitude = -_longitude;
        }
    }

    /**
     * Reads the type byte, at index 6 for 2D or NFC packets and 5 otherwise, and classifies it in
     * fixed order: barcode, NFC, plain MSR, encrypted MSR, GPS, else UNKNOWN. The byte is
     * sign-extended, so values 0x80 and above become negative ints. Symbology and NFC tag type are
     * looked up in KDCData tables indexed by that value.
     */
    private KDCData identifyWedgeDataType() {
        final KDCData kdcWedgeData = new KDCData();
        int eventTypeIndex;
        if (IsModel2D() || _incomingData.IsNFCPacket) {
            //NFC or 2D barcode reader
            eventTypeIndex = 6;
        } else {
            //laser barcode reader
            eventTypeIndex = 5;
        }

        int dataType = _rxBuffer[eventTypeIndex];
        //barcode
        if (kdcWedgeData.IsBarcodeData(IsModel2D(), dataType)) {
            kdcWedgeData._dataType = KDCConstants.DataType.BARCODE;
            // The symbology table is chosen by IsModel2D, not by the packet kind.
            if (IsModel2D()) {
                kdcWedgeData._barcodeSymbology = KDCData._cameraSymbologyMap[dataType];
            } else {
                kdcWedgeData._barcodeSymbology = KDCData._laserSymbologyMap[dataType];
            }
            //NFCUID
        } else if (kdcWedgeData.IsNFCData(dataType)) {
            kdcWedgeData._dataType = KDCConstants.DataType.NFC;
            kdcWedgeData._nfcTag = KDCData._nfcTagType[dataType - KDCData.NFC_TYPE_BASE];
            //MSR
        } else if (kdcWedgeData.IsMSRNonEncrypted(dataType)) {
            kdcWedgeData._dataType = KDCConstants.DataType.MSR;
        } else if (kdcWedgeData.IsMSREncrypted(dataType)) {
            kdcWedgeData._dataType = KDCConstants.DataType.MSR;
            kdcWedgeData._isEncrypted = true;
        } else if (kdcWedgeData.IsGPSData(IsModel2D(), dataType)) {
            kdcWedgeData._dataType = KDCConstants.DataType.GPS;
        } else {
            kdcWedgeData._dataType = KDCConstants.DataType.UNKNOWN;
        }

        return kdcWedgeData;
    }

    /**
     * Delivers an empty BARCODE record, with no data or timestamp, through the normal dispatch, so
     * a failed software trigger reaches the barcode listener like a scan.
     */
    private void GenerateNoBarcodeReadEvent() {
        //No barcode data
        KDCData kdcData = new KDCData();
        kdcData._dataType = KDCConstants.DataType.BARCODE;

        onDeviceDataReceived(kdcData);
    }

    // Data without a dedicated listener falls through to the generic data listener
    private void onDeviceDataReceived(KDCData data) {
        // Called from the parser while it holds _lock, so each delivery starts a new thread and
        // returns at once. The previous thread of the same type is interrupted first, which only
        // affects listener code that checks interruption. When neither a dedicated nor the generic
        // listener exists, the record is dropped and _eventFired stays false.
        _eventFired = false;

        if (data == null) {
            Log.e(TAG, "wedgeData is null.");
            return;
        }

        switch (data._dataType) {
            case BARCODE:
                if (_barcodeDataReceivedListener != null) {

                    if (barcodeThread != null) {
                        barcodeThread.interrupt();
                        barcodeThread = null;
                    }

                    barcodeThread = new BarcodeDataThread(data);
                    barcodeThread.start();
                    return;
                }
                break;

            case NFC:
                if (_nfcDataReceivedListener != null) {

                    if (nfcThread != null) {
                        nfcThread.interrupt();
                        nfcThread = null;
                    }

                    nfcThread = new NFCDataThread(data);
                    nfcThread.start();
                    return;
                }
                break;

            case MSR:
                if (_msrDataReceivedListener != null) {

                    if (msrThread != null) {
                        msrThread.interrupt();
                        msrThread = null;
                    }

                    msrThread = new MSRDataThread(data);
                    msrThread.start();
                    return;
                }
                break;

            case GPS:
                if (_gpsDataReceivedListener != null) {

                    if (gpsThread != null) {
                        gpsThread.interrupt();
                        gpsThread = null;
                    }

                    gpsThread = new GPSDataThread(data);
                    gpsThread.start();
                    return;
                }
                break;
        }

        if (_dataReceivedListener != null) {

            if (dataThread != null) {
                dataThread.interrupt();
                dataThread = null;
            }

            dataThread = new DataThread(data);
            dataThread.start();
        }
    }

    /**
     * Frames that KPOSData.ParseData rejects, and every frame when no POS listener is set, are
     * dropped; otherwise the same interrupt-then-start pattern as the KDCData dispatch applies.
     */
    private void onDeviceDataReceived(KPOSData data) {
        if (data.ParseData()) {
            if (_posDataReceivedListener == null)
                return;

            if (_posThread != null) {
                _posThread.interrupt();
                _posThread = null;
            }

            _posThread = new KPOSDataThread(data);
            _posThread.start();
        }
    }

    /**
     * Releases a blocked connect(), clears _disconnect and _doNotReconnect, and does not itself
     * reconnect.
     */
    private void connectionLost() {
        _doNotReconnect = false;

        if (_retryingConnection){
            return;
        }

        _retryingConnection = true;
        waitForConnectionResponse = false;

        synchronized (this) {
            _disconnect = false;
        }

        _retryingConnection = false;
    }

    /**
     * Only releases a blocked connect(), which then returns false.
     */
    void connectionFailed() {
        waitForConnectionResponse = false;
    }


    /**
     * Swallows every exception; an interrupt ends the pause early and is not re-asserted after
     * being caught.
     */
    private void sleep(int msec) {
        try { Thread.sleep(msec); } catch (Exception e){ e.printStackTrace(); }
    }

    // ====================
    // Utilities functions
    // ====================

    public static ArrayList<BluetoothDevice> GetAvailableDeviceList() {
        // Lists bonded devices only, keeping those whose names start with "KDC"; devices with null
        // names are skipped, and a phone without a Bluetooth adapter gives an empty list.
        ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();

            for (BluetoothDevice device : deviceSet) {
                if (device == null || device.getName() == null)
                    continue;

                if (device.getName().startsWith("KDC"))
                    deviceList.add(device);
            }
        }

        return deviceList;
    }

    /**
     * Same mapping as GetDataDelimiter; null and unmapped values give the empty string.
     */
    public static String GetDataDelimiterString(KDCConstants.DataDelimiter delimiter) {
        if (delimiter == null)
            return "";

        switch (delimiter) {
            case TAB:
                return "\t";
            case SPACE:
                return " ";
            case COMMA:
                return ",";
            case SEMICOLON:
                return ";";
            default:
                return "";
        }
    }

    public static String GetDataDelimiter(KDCConstants.DataDelimiter delimiter) {
        if (delimiter == null)
            return "";

        switch (delimiter) {
            case TAB:
                return "\t";
            case SPACE:
                return " ";
            case COMMA:
                return ",";
            case SEMICOLON:
                return ";";
            default:
                return "";
        }
    }

    /**
     * Same mapping as GetRecordDelimiter; null and unmapped values give the empty string.
     */
    public static String GetRecordDelimiterString(KDCConstants.RecordDelimiter delimiter) {
        if (delimiter == null)
            return "";

        switch (delimiter) {
            case LF:
                return "\n";
            case CR:
                return "\r";
            case CRnLF:
                return "\r\n";
            case TAB:
                return "\t";
            default:
                return "";
        }
    }

    public static String GetRecordDelimiter(KDCConstants.RecordDelimiter delimiter) {
        if (delimiter == null)
            return "";

        switch (delimiter) {
            case LF:
                return "\n";
            case CR:
                return "\r";
            case CRnLF:
                return "\r\n";
            case TAB:
                return "\t";
            default:
                return "";
        }
    }

    /**
     * Affects only the current connection object.
     */
    void enableSecureSocket(boolean secure) {
        if (_connection != null) {
            _connection.enableSecureSocket(secure);
        }
    }

    // =====================
    // Setup Options
    // =====================

    // attaches record type
    public void EnableAttachType(boolean enable) {
        // Sync options apply to records built after the change, because makeRecord reads them for
        // each packet.
        _kdcSyncOptions._attachType = enable;
    }

    // attaches terminal ID(serial number)
    public void EnableAttachSerialNumber(boolean enable) {
        _kdcSyncOptions._attachSerialNumber = enable;
    }

    // attaches timestamp
    public void EnableAttachTimestamp(boolean enable) {
        _kdcSyncOptions._attachTimestamp = enable;
    }

    // attaches GPS location
    public void EnableAttachLocation(boolean enable) {
        // A location is only attached to records whose data carried a GPS section.
        _kdcSyncOptions._attachLocation = enable;
    }

    // sets data(field) delimiter
    public void SetDataDelimiter(KDCConstants.DataDelimiter delimiter) {
        // A null delimiter produces no separator between fields.
        _kdcSyncOptions._dataDelimiter = delimiter;
    }

    // sets record delimiter
    public void SetRecordDelimiter(KDCConstants.RecordDelimiter delimiter) {
        // A null record delimiter ends records with nothing.
        _kdcSyncOptions._recordDelimiter = delimiter;
    }

    // =====================
    // Getter functions
    // =====================

    // returns KDC device info
    public KDCDeviceInfo GetKDCDeviceInfo() {
        // The stored object itself: null before configuration and after disconnect.
        return _kdcDeviceInfo;
    }

    // returns the reader's(or connected or ready to connect) model name
    public String GetKDCModelName() {
        if (_kdcDeviceInfo == null)
            return "";

        return _kdcDeviceInfo.GetModelName();
    }

    // returns the reader's(or connected or ready to connect) serial number
    public String GetKDCSerialNumber() {
        // Returns "" without device info; otherwise a command round trip whose reply, possibly
        // null, replaces the stored serial.
        if (_kdcDeviceInfo == null)
            return "";

        // Refresh the serial number from the reader
        _kdcDeviceInfo.setSerialNumber(getSerialNumber());
        return _kdcDeviceInfo.GetSerialNumber();
    }

    // returns the reader's(or connected or ready to connect) firmware version
    public String GetKDCFirmwareVersion() {
        if (_kdcDeviceInfo == null)
            return "";

        // Value stored by configureKDCReader; no command is sent.
        return _kdcDeviceInfo.GetFirmwareVersion();
    }

    // returns the associated(or connected or ready to connect) reader's Bluetooth device object
    public BluetoothDevice GetBluetoothDevice() {
        // Same field as GetConnectedDevice; set by the connect methods and by STATE_CONNECTED,
        // cleared by Listen.
        return _btDevice;
    }

    // returns the reader's(or connected or ready to connect) Bluetooth device name
    public String GetBluetoothName() {
        if (_kdcDeviceInfo == null)
            return "";

        return _kdcDeviceInfo.GetBluetoothName();
    }

    // returns the reader's(or connected or ready to connect) Bluetooth device address
    public String GetBluetoothAddress() {
        if (_kdcDeviceInfo == null)
            return "";

        return _kdcDeviceInfo.GetBluetoothAddress();
    }

    // returns the connected reader's Bluetooth device object
    public BluetoothDevice GetConnectedDevice() {
        return _btDevice;
    }

    // returns the connected reader's Bluetooth device name
    public String GetConnectedDeviceName() {
        if (_kdcDeviceInfo == null)
            return "";

        // Same value as GetBluetoothName.
        return _kdcDeviceInfo.GetBluetoothName();
    }

    // returns true if the connected reader has MSR module
    public boolean IsMSRSupported() {

        // Capability checks read the stored device info only; before configuration, or after
        // disconnect clears it, every one returns false, and the commands guarded by them return
        // without sending.
        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsMSR();
    }

    // returns true if the connected reader has GPS module
    public boolean IsGPSSupported() {

        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsGPS();
    }

    // returns true if the connected reader has NFC module
    public boolean IsNFCSupported() {

        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsNFC();
    }

    // returns true if the connected reader has vibrator
    public boolean IsVibratorSupported() {
        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsVib();
    }

    // returns true if the connected reader has Flash(or Torch)
    public boolean IsFlashSupported() {
        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsFlash();
    }

    // returns true if the connected reader has Key-pad
    public boolean IsKeyPadSupported() {
        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsKeypad();
    }

    // returns true if the connected reader has Barcode decoder
    public boolean IsBarcodeSupported() {
        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsBarcode();
    }

    // returns true if the connected reader has WiFi support
    public boolean IsWiFiSupported() {
        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsWiFi();
    }


    // returns true if the connected reader has POS support
    public boolean IsPOSSupported() {
        // Decides the receive parser, the command timeout, and whether POS commands are sent at
        // all.
        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsPOS();
    }

    // returns true if the connected reader has PassportReader support
    public boolean IsPassportReaderSupported() {
        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsPassportReader();
    }

    // returns true if the connected reader has FingerPrint support
    public boolean IsFingerPrintSupported() {
        if (_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsFingerPrint();
    }

    public boolean IsWiFiInstalled() {
        // Asks the reader only when the model reports WiFi support.
        if (IsWiFiSupported() == false)
            return false;

        KDCCommand command = new KDCCommand("GwQ");
        return KDCConverter.ToBoolean(execCommand(command).getRawResult());
    }

    public boolean EnableWiFiPower(boolean enable) {
        if (IsWiFiSupported() == false)
            return false;

        KDCCommand command = new KDCCommand("GwPS", enable);
        return execCommand(command).getStatus();
    }

    public boolean IsWiFiPowerEnabled() {
        KDCCommand command = new KDCCommand("GwPG");
        return KDCConverter.ToBoolean(execCommand(command).getRawResult());
    }

    public boolean EnableWiFiAutoConnect(boolean enable) {
        KDCCommand command = new KDCCommand("GwCS", enable);
        return execCommand(command).getStatus();
    }

    public boolean IsWiFiAutoConnectEnabled() {
        KDCCommand command = new KDCCommand("GwCG");
        return KDCConverter.ToBoolean(execCommand(command).getRawResult());
    }

    public boolean SetWiFiServerIPAddress(String ipAddr) {
        if (null == ipAddr)
            ipAddr = "0.0.0.0";
        KDCCommand command = new KDCCommand("GwSIS", ipAddr);
        command.setTerminator("\r");
        return execCommand(command).getStatus();
    }

    public String GetWiFiServerIPAddress() {
        KDCCommand command = new KDCCommand("GwSIG");
        return execCommand(command).getResult();
    }

    public boolean SetWiFiServerURLAddress(String urlAddr) {
        // null becomes the empty string; the same carriage-return terminator is used.
        if (null == urlAddr)
            urlAddr = "";
        KDCCommand command = new KDCCommand("GwSUS", urlAddr);
        command.setTerminator("\r");
        return execCommand(command).getStatus();
    }

    public String GetWiFiServerURLAddress() {
        KDCCommand command = new KDCCommand("GwSUG");
        return execCommand(command).getResult();
    }

    public boolean SetWiFiServerPortNumber(int portNumber) {
        KDCCommand command = new KDCCommand("GwSNS", portNumber);
        return execCommand(command).getStatus();
    }

    public int GetWiFiServerPortNumber() {
        KDCCommand command = new KDCCommand("GwSNG");
        return KDCConverter.ToInt32(execCommand(command).getRawResult());
    }

    public boolean SetWiFiProtocol(KDCConstants.WiFiProtocol protocol) {
        if (protocol == null)
            return false;
        KDCCommand command = new KDCCommand("GwSLS", protocol.ordinal());
        return execCommand(command).getStatus();
    }

    public KDCConstants.WiFiProtocol GetWiFiProtocol() {
        KDCCommand command = new KDCCommand("GwSLG");
        KDCCommandResult result = execCommand(command);

        // UDP is returned when the reply's value matches no ordinal.
        KDCConstants.WiFiProtocol protocol = KDCConstants.WiFiProtocol.UDP;
        int ordinal = KDCConverter.ToInt32(result.getRawResult());
        for (KDCConstants.WiFiProtocol item : KDCConstants.WiFiProtocol.values()) {
            if (ordinal == item.ordinal()) {
                protocol = item;
                break;
            }
        }
        return protocol;
    }

    public boolean EnableWiFiSSL(boolean enable) {
        KDCCommand command = new KDCCommand("GwSSS", enable);
        return execCommand(command).getStatus();
    }

    public boolean IsWiFiSSLEnabled() {
        KDCCommand command = new KDCCommand("GwSSG");
        return KDCConverter.ToBoolean(execCommand(command).getRawResult());
    }

    public boolean SetWiFiServerPage(String page) {
        if (null == page)
            page = "";
        KDCCommand command = new KDCCommand("GwSPS", page);
        command.setTerminator("\r");
        return execCommand(command).getStatus();
    }

    public String GetWiFiServerPage() {
        KDCCommand command = new KDCCommand("GwSPG");
        return execCommand(command).getResult();
    }

    public boolean SetWiFiCertification(byte[] cert) {
        if (null == cert)
            return false;

        // The length and the raw bytes both go into the command.
        KDCCommand command = new KDCCommand("GwSCS", cert.length, cert);
        return execCommand(command).getStatus();
    }

    public byte[] GetWiFiCertification() {
        KDCCommand command = new KDCCommand("GwSCG");
        KDCCommandResult result = execCommand(command);

        byte[] cert = null;
        // The first two reply bytes are dropped, so a 10-byte reply gives an 8-byte certificate; a
        // failed status or null reply gives null.
        if (result.getStatus() && result.getRawResult() != null) {
            cert = new byte[result.getRawResult().length - 2];
            System.arraycopy(result.getRawResult(), 2, cert, 0, result.getRawResult().length - 2);
        }
        return cert;
    }

    public boolean SetWiFiApSSID(String apSSID) {
        if (null == apSSID)
            apSSID = "";
        // null becomes the empty string; the SSID is ended with a carriage return.
        KDCCommand command = new KDCCommand("GwASS", apSSID);
        command.setTerminator("\r");
        return execCommand(command).getStatus();
    }

    public String GetWiFiApSSID() {
        KDCCommand command = new KDCCommand("GwASG");
        return execCommand(command).getResult();
    }

    public boolean SetWiFiApPasscode(String passcode) {
        if (null == passcode)
            passcode = "";
        // null becomes the empty string; the passcode is ended with a carriage return.
        KDCCommand command = new KDCCommand("GwAPS", passcode);
        command.setTerminator("\r");
        return execCommand(command).getStatus();
    }

    public String GetWiFiApPasscode() {
        KDCCommand command = new KDCCommand("GwAPG");
        return execCommand(command).getResult();
    }

    /**
     * The returned code comes from calculateResultCode: 1 when no response frame came back, 4 when
     * it was shorter than 12 bytes, otherwise the 2-byte value at offset 10.
     */
    public int SoftwareTrigger_POS() {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410B));
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int EnableNFC_POS() {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        // Four zero option bytes follow the command code.
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4603), new byte[] {0, 0, 0, 0});
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int DisableNFC_POS() {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4604));
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int EnableMSR_POS() {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        // One zero option byte follows the command code.
        byte[] options = new byte[] {0};
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4601), options);
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int DisableMSR_POS() {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4602));
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int EnableCardReader_POS(short readerType) {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        // Only the low byte of readerType is sent, so 0x0102 becomes 0x02.
        byte[] data = new byte[] {(byte)(readerType & 0xff)};
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4605), data);
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int DisableCardReader_POS(short readerType) {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        byte[] data = new byte[] {(byte)(readerType & 0xff)};
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4606), data);
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int ReadCard_POS(short readerType, short timeOut) {
        // Public form that always sends card type 0.
        return readCard_POS(readerType, (short)0, timeOut);
    }

    private int readCard_POS(short readerType, short cardType, short timeOut) {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        // Four bytes: reader type, card type, then the timeout high byte before the low byte; 300
        // gives 0x01 0x2C.
        byte[] options = new byte[] {(byte)(readerType & 0xff), (byte)(cardType & 0xff), (byte)(timeOut >> 8 & 0xff), (byte)(timeOut & 0xff)};
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5003), options);
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int CancelReadCard_POS(short readerType) {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        byte[] data = new byte[] {(byte)(readerType & 0xff)};
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5004), data);
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int SelectEMVApplication_POS(short appIndex) {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        // Only the low byte of the index is sent.
        byte[] data = new byte[] {(byte)(appIndex & 0xff)};
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500E), data);
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int InitiateEMVTransaction_POS(short readerType, short transType, short terminalVerificationResult,
                                          int transNumber, int authorizedAmount, short otherAttributes) {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        // 12 bytes: reader type, transaction type and verification result at 0 to 2, the
        // transaction number at 3 to 6 and the amount at 7 to 10 as KDCConverter.To4ByteArray lays
        // them out, other attributes at 11.
        byte[] data = new byte[12];
        data[0] = (byte)(readerType & 0xff);
        data[1] = (byte)(transType & 0xff);
        data[2] = (byte)(terminalVerificationResult & 0xff);
        System.arraycopy(KDCConverter.To4ByteArray(transNumber), 0, data, 3, 4);
        System.arraycopy(KDCConverter.To4ByteArray(authorizedAmount), 0, data, 7, 4);
        data[11] = (byte)(otherAttributes & 0xff);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500F), data);
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int SelectApplicationAndInitiateEMVTransaction_POS(short readerType, short appIndex, short transType,
                                                              short terminalVerificationResult, int transNumber, int authorizedAmount, short otherAttributes) {

        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        // 13 bytes: as in InitiateEMVTransaction_POS with the application index inserted at 1,
        // which moves the number to 4 to 7, the amount to 8 to 11 and the attributes to 12.
        byte[] data = new byte[13];
        data[0] = (byte)(readerType & 0xff);
        data[1] = (byte)(appIndex & 0xff);
        data[2] = (byte)(transType & 0xff);
        data[3] = (byte)(terminalVerificationResult & 0xff);
        System.arraycopy(KDCConverter.To4ByteArray(transNumber), 0, data, 4, 4);
        System.arraycopy(KDCConverter.To4ByteArray(authorizedAmount), 0, data, 8, 4);
        data[12] = (byte)(otherAttributes & 0xff);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5009), data);
        return calculateResultCode(execCommand(command).getRawResult());
    }
    /**
     * << EMV POS Command >>
     * Reply EMV Transaction
     * @param tagList Tag list to send
     * @return KPOSAPI Return Code
     */
    public int ReplyEMVTransaction_POS(KPOSEMVTagList tagList) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        short tagLen;

        // A null list is sent as a zero length with no TLV bytes.
        if(tagList != null)
            tagLen = tagList.GetLength();
        else
            tagLen = 0;

        // Two length bytes then the TLV bytes; a 10-byte list gives 12 bytes starting 0x00 0x0A.
        byte []params = new byte[2 + tagLen];

        params[0] = (byte)((tagLen >> 8) & 0xFF);
        params[1] = (byte)(tagLen & 0xFF);

        if(tagLen > 0)
            System.arraycopy(tagList.GetTLVs(), 0, params, 2, tagLen);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500A), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << EMV POS Command >>
     * Enter PIN on device
     * @param prompt : Characters buffer to display on second line of display
     * @param len : Length of characters buffer
     * @param EMV_TYPE : Reserved
     * @param Message_TimeOut : Timeout of waiting Enter PIN
     * @return KPOSAPI Return Code
     */
    public int EnterPIN_POS(String prompt, short len, short EMV_TYPE, short Message_TimeOut) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        int promptLength;

        if(prompt != null)
            promptLength = prompt.length();
        else
            promptLength = 0;

        // Five fixed bytes (len, EMV_TYPE, timeout high and low, prompt length) then the prompt.
        // Example: prompt "PIN" gives 8 bytes ending 3, 'P', 'I', 'N'. The prompt length byte
        // keeps only 8 bits.
        byte []params = new byte[5 + promptLength];
        Arrays.fill(params, (byte) 0);

        params[0] = (byte)(len & 0xFF);
        params[1] = (byte)(EMV_TYPE & 0xFF);
        params[2] = (byte)((Message_TimeOut >> 8) & 0xFF);
        params[3] = (byte)(Message_TimeOut & 0xFF);
        params[4] = (byte)promptLength;

        if(promptLength != 0)
        {
            byte [] promptData;

            try {
                // For ordinary text US-ASCII gives one byte per character, so the copied length
                // matches promptLength; if encoding throws, the same number of zero bytes is sent.
                promptData = prompt.getBytes("US-ASCII");
            } catch(Exception e) {
                e.printStackTrace();
                promptData = new byte[prompt.length()];
                Arrays.fill(promptData, (byte) 0);
            }

            System.arraycopy(promptData, 0, params, 5, promptData.length);
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5005), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << EMV POS Command >>
     * Cancel PIN entry on device when Arrow is waiting PIN input
     * @return KPOSAPI Return Code
     */
    public int CancelEnterPIN_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5006)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Get Arrow device related information
     * @return KPOSResult Result structure
     */
    public KPOSResult GetDeviceStatus_POS() {
        // Decodes the status reply by fixed offsets into KPOSResult, treating fields after offset
        // 84 as optional: they are read only when the frame has at least 108 bytes, and the keypad
        // flag at 106 only from 109. A missing or short reply gives result code 1; a non-zero
        // device code leaves the other fields unset.
        KPOSResult result = new KPOSResult();
        byte []returnData;
        byte []infoData;
        byte []btDeviceName;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4620)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    if(returnData.length >= 87) {
                        // one buffer is reused for each version field
                        infoData = new byte[13];

                        //Serial Number
                        System.arraycopy(returnData, 12, infoData, 0, 10);
                        // The serial copy fills only bytes 0 to 9 of the new 13-byte array, so
                        // bytes 10 and 11 stay zero; each 12-byte version field then overwrites
                        // bytes 0 to 11, and byte 12 is always 0.
                        infoData[12] = 0;
                        result.setSerialNumber(infoData);

                        //Loader Version
                        System.arraycopy(returnData, 22, infoData, 0, 12);
                        infoData[12] = 0;
                        result.setLoaderVersion(infoData);

                        //Firmware Version
                        System.arraycopy(returnData, 34, infoData, 0, 12);
                        infoData[12] = 0;
                        result.setFirmwareVersion(infoData);

                        //Application Version
                        System.arraycopy(returnData, 46, infoData, 0, 12);
                        infoData[12] = 0;
                        result.setApplicationVersion(infoData);

                        //Bluetooth Version
                        System.arraycopy(returnData, 70, infoData, 0, 12);
                        infoData[12] = 0;
                        result.setBluetoothVersion(infoData);

                        //Barcode Type
                        result.setBarcodeType(returnData[82]);

                        //Battery Status
                        result.setBatteryStatus(returnData[84]);

                        if(returnData.length >= 108) {
                            // Read from offset 85 as passed, with the Bluetooth name at 87 to 100
                            // and the card enable status at 101.
                            result.setNumOfEMVBatchData(returnData, 85);

                            btDeviceName = new byte[15];
                            System.arraycopy(returnData, 87, btDeviceName, 0, 14);
                            btDeviceName[14] = 0;
                            result.setBTName(btDeviceName);

                            result.setCardEnableStatus(returnData[101]);

                            if(returnData.length >= 109) {
                                result.setKeypadMenuEntryEnabled(returnData[106]);
                            }
                        }
                    }
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Set Sound preference - Tone, Beep, Event preferences
     * @param Tones : Key tone volume (0 : off, 1 : low, 2 : mid, 3 : hi)
     * @param BeepVolume : Volume for beep
     * @param KeyTone : Statement(enable, disable) for key tone
     * @param PowerOnBeep : Statement(enable, disable) for power-on
     * @param ScanEvent : Statement(enable, disable) for barcode scan event
     * @param BTCnctionEvent : Statement(enable, disable) Bluetooth connection event
     * @return KPOSAPI Return Code
     */
    public int SetBeepSound_POS(short Tones, short BeepVolume, boolean KeyTone, boolean PowerOnBeep, boolean ScanEvent, boolean BTCnctionEvent) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        // Six bytes, one per argument in parameter order, booleans as 1 or 0 and the shorts cut to
        // their low byte.
        byte []params = new byte[6];

        params[0] = (byte)(Tones & 0xFF);
        params[1] = (byte)(BeepVolume & 0xFF);
        params[2] = (byte)(KeyTone?1:0);
        params[3] = (byte)(PowerOnBeep?1:0);
        params[4] = (byte)(ScanEvent?1:0);
        params[5] = (byte)(BTCnctionEvent?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4621), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve current Sound preference - Tone, Beep, Event preferences
     * @return KPOSResult Result structure
     */
    public KPOSResult GetBeepSound_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4622)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    // The six sound settings sit at offsets 12 to 17 in the order the setter sends
                    // them.
                    if(returnData.length >= 18)
                    {
                        result.setKeytoneVolume(returnData[12]);
                        result.setBeepVolume(returnData[13]);
                        result.setBeepSoundFlag(returnData[14]);
                        result.setBeepOnPowerOnEvent(returnData[15]);
                        result.setBeepOnBarcodeScanEvent(returnData[16]);
                        result.setBeepOnConnectionEvent(returnData[17]);
                    }
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Enable/Disable Keypad menu entry on device
     * @param Enable : True/False for enable/disable
     * @return KPOSAPI Return Code
     */
    public int SetKeypadMenuEntry_POS(boolean Enable) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[1];

        // true is sent as 1 and false as 0.
        params[0] = (byte)(Enable?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4628), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Set device date-time information with current date/time
     * @return KPOSAPI Return Code
     */
    public int SyncDateTime_POS() {
        // Uses the phone's clock in the default time zone.
        Calendar now = Calendar.getInstance();

        return setDateTime_POS(now);
    }

    /**
     * << POS Command >>
     * Set device date-time information
     * @param Date : Date structure
     * @return KPOSAPI Return Code
     */
    private int setDateTime_POS(Calendar dateTime) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }
        byte []params = new byte[6];

        // Calendar.MONTH is zero-based, hence the + 1 below; the year is sent as its offset from
        // 2000, so 2000 is sent as 0 and 2099 as 99.
        int year = dateTime.get(Calendar.YEAR);
        int month = dateTime.get(Calendar.MONTH);
        int day = dateTime.get(Calendar.DATE);
        int hour = dateTime.get(Calendar.HOUR_OF_DAY);
        int minute = dateTime.get(Calendar.MINUTE);
        int second = dateTime.get(Calendar.SECOND);

        // only years 2000-2099 can be sent as a two-digit year
        if((year < 2000) || (year > 2099)) {
            return 514;
        }

        year -= 2000;

        params[0] = (byte)(year & 0xFF);
        params[1] = (byte)((month + 1) & 0xFF);
        params[2] = (byte)(day & 0xFF);
        params[3] = (byte)(hour & 0xFF);
        params[4] = (byte)(minute & 0xFF);
        params[5] = (byte)(second & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462D), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve current date/time information from device
     * @return KPOSResult Result structure
     */
    public KPOSResult GetDateTime_POS() {
        KPOSResult result = new KPOSResult();
        byte []responseData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462E)));
        responseData = commandResult.getRawResult();

        if(responseData != null) {
            if(responseData.length >= 12) {
                result.setResultCode(responseData, 10);
                if(result.GetResultCode() == 0) {
                    if(responseData.length >= 18) {
                        result.setDateTime(responseData[12], responseData[13], responseData[14], responseData[15], responseData[16], responseData[17]);
                    }
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Enable battery alarm
     * @param DisplaySec : Number of seconds to display message
     * @param BatteryLevel : Battery level(percentage) to warn
     * @return KPOSAPI Return Code
     */
    public int EnableBatteryAlarm_POS(short DisplaySec, short BatteryLevel) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        // Seconds must be 1 to 3600, otherwise 514 is returned without sending; BatteryLevel is
        // not checked and only its low byte is sent.
        if((DisplaySec > 3600) || (DisplaySec <= 0)) {
            return 514;
        }

        // Three bytes: seconds high, seconds low, level; 3600 seconds give 0x0E 0x10.
        byte []params = new byte[3];

        params[0] = (byte)((DisplaySec >> 8) & 0xFF);
        params[1] = (byte)(DisplaySec & 0xFF);
        params[2] = (byte)(BatteryLevel & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4607), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Disable battery alarm
     * @return KPOSAPI Return Code
     */
    public int DisableBatteryAlarm_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4608)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Set Arrow comunication mode and start initial command
     * @param Mode : Mode for Arrow device
     * @param ResponseFlag : Response flag for POS command
     * @param ScanFlags : Scan laser trigger flags
     * @param ScanSenseTO : Scan laser sense timeout
     * @param EnableIDReader : Enable ID reader
     * @return KPOSAPI Return Code
     */
    public int ReadData_POS(short Mode, short ResponseFlag, short ScanFlags, short ScanSenseTO, boolean EnableIDReader) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[7];

        params[0] = (byte)((Mode >> 8) & 0xFF);
        params[1] = (byte)(Mode & 0xFF);
        params[2] = (byte)(ResponseFlag & 0xFF);
        params[3] = (byte)((ScanFlags >> 8) & 0xFF);
        params[4] = (byte)(ScanFlags & 0xFF);
        params[5] = (byte)(ScanSenseTO & 0xFF);
        params[6] = (byte)(EnableIDReader?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4105), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Cancel waiting for ReadData_POS() command
     * @return KPOSAPI Return Code
     */
    public int CancelReadData_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4106)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Locate Arrow device
     * @param Duration : Duration to search for Arrow device
     * @return KPOSAPI Return Code
     */
    public int FindMyKDC_POS(short Duration) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[1];

        params[0] = (byte)(Duration & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410A), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Display message on Arrow device(maximum 4 lines)
     * @param Line1 : String for line 1
     * @param Line2 : String for line 2
     * @param Line3 : String for line 3
     * @param Line4 : String for line 4
     * @param DisplaySec : Number of seconds to display message
     * @return KPOSAPI Return Code
     */
    public int SetDisplayMessage_POS(String Line1, String Line2, String Line3, String Line4, short DisplaySec) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        // 2 bytes of display time followed by the four message lines
        byte []params = new byte[58];
        int curPos = 2;

        params[0] = (byte)((DisplaySec >> 8) & 0xFF);
        params[1] = (byte)(DisplaySec & 0xFF);

        curPos = setMessageParam(Line1, 0, params, curPos, null);
        curPos = setMessageParam(Line2, 0, params, curPos, null);
        curPos = setMessageParam(Line3, 0, params, curPos, null);
        setMessageParam(Line4, 0, params, curPos, null);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410C), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Clear display
     * @return KPOSAPI Return Code
     */
    public int ClearDisplay_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4102)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Activate on-screen keypad on device
     * @param KeypadType : Keypad type (1 to 4)
     * @param MaxInputLength : Length of data to be entered (at most 13)
     * @param ShowNumberOfInput : Show number of entered keys
     * @param SendEventOnly : Send keypad event only or capture keystroks only
     * @param TimeoutSec : Timeout value in second for input acceptance
     * @return KPOSAPI Return Code
     */
    public int EnableKeypad_POS(short KeypadType, short MaxInputLength, boolean ShowNumberOfInput, boolean SendEventOnly, short TimeoutSec) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        if((KeypadType < 1) || (KeypadType > 4)) {
            return 514;
        }

        if(MaxInputLength > 13) {
            return 514;
        }

        byte []params = new byte[6];

        params[0] = (byte)(KeypadType & 0xFF);
        params[1] = (byte)(MaxInputLength & 0xFF);
        params[2] = (byte)(ShowNumberOfInput?1:0);
        params[3] = (byte)(SendEventOnly?1:0);
        params[4] = (byte)((TimeoutSec >> 8) & 0xFF);
        params[5] = (byte)(TimeoutSec & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410D), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Set option which keypad event will be sent to host device without key stroke data
     * @return KPOSAPI Return Code
     */
    public int EnableKeypadEventOnly_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410E)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Deactivate on-screen keypad on device
     * @param manualAbort : flag to abort keypad screen on device
     * @return KPOSAPI Return Code
     */
    public int DisableKeypad_POS(boolean manualAbort) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[1];

        params[0] = (byte)(manualAbort?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410F), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << EMV POS Command >>
     * Start EMV or magnetic card reading on device
     * @param CheckFlags1 : Option flag
     * @param CheckFlags2 : Reserved
     * @param CheckFlags3 : Reserved
     * @param Amount : Transaction amount
     * @param OtherAmount : Reserved
     * @param timeOutSec : Timeout(in second) for waiting when card is presented on device
     * @param CLType : Contactless card type that is supported by EMV transaction
     * @return KPOSAPI Return Code
     */
    public int ReadEmvCLCard_POS(short CheckFlags1, short CheckFlags2, short CheckFlags3, int Amount, int OtherAmount, short timeOutSec, short CLType) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[16];

        params[0] = (byte)((CLType >> 8) & 0xFF);
        params[1] = (byte)(CLType & 0xFF);
        params[2] = (byte)(CheckFlags1 & 0xFF);
        params[3] = (byte)(CheckFlags2 & 0xFF);
        params[4] = (byte)(CheckFlags3 & 0xFF);

        System.arraycopy(KDCConverter.To4ByteArray(Amount), 0, params, 5, 4);
        System.arraycopy(KDCConverter.To4ByteArray(OtherAmount), 0, params, 9, 4);

        params[13] = (byte)(timeOutSec & 0xFF);
        params[14] = 0;
        params[15] = 0;

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500B), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << EMV POS Command >>
     * Stop active EMV card transaction on device
     * @return KPOSAPI Return Code
     */
    public int StopEmvCLTransaction_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500D)));

        return calculateResultCode(commandResult.getRawResult());
    }

    private int calculateResultCode(byte []data) {
        int	resultCode;
        int resultCodeIndex = 10;

        if(data != null) {
            if(data.length >= resultCodeIndex + 2) {
                byte []byteResultCode = new byte[2];
                byteResultCode[0] = data[resultCodeIndex];
                byteResultCode[1] = data[resultCodeIndex + 1];

                resultCode = KDCConverter.ToInt(byteResultCode);
            } else
                resultCode = 4;

        } else
            resultCode = 1;

        return resultCode;
    }

    /**
     * << POS Command >>
     * Begin remote key loading mode
     * @param Mode : RKL mode (1 or 2)
     * @return KPOSAPI Return Code
     */
    public int BeginRKLMode_POS(short Mode) {
        if((Mode != 1) && (Mode != 2)) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[1];

        params[0] = (byte)(Mode & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4701), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * End remote key loading mode
     * @return KPOSAPI Return Code
     */
    public int EndRKLMode_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4702)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve RKL serial number and its signature
     * @return KPOSResult Result structure
     */
    public KPOSResult GetRKLSerialNumberAndSignature_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4703)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    if(returnData.length < 18 + 512) {
                        result.setResultCode(1);
                        return result;
                    }

                    byte []serialNumber = new byte[6];
                    System.arraycopy(returnData, 12, serialNumber, 0, 6);
                    result.setRKLSerialNumber(serialNumber, 6);

                    byte []signature = new byte[512];
                    System.arraycopy(returnData, 18, signature, 0, 512);
                    result.setRKLSerialNumberSignature(signature);
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Retrieve device public key and its signature
     * @return KPOSResult Result structure
     */
    public KPOSResult GetKDCPublicKeyAndSignature_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4704)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    // 2-byte key length, key, then the signature
                    if(returnData.length < 14) {
                        result.setResultCode(1);
                        return result;
                    }

                    int keyLength = KDCConverter.ToInt(new byte[]{returnData[12], returnData[13]});
                    int curPos = 14;

                    if(returnData.length - curPos - 512 < Math.max(keyLength, 0)) {
                        result.setResultCode(1);
                        return result;
                    }

                    if(keyLength > 0) {
                        byte []publicKey = new byte[keyLength];
                        System.arraycopy(returnData, 14, publicKey, 0, keyLength);
                        result.setKDCPublicKey(publicKey, keyLength);
                        curPos = 14 + keyLength;
                    }

                    byte []signature = new byte[512];
                    System.arraycopy(returnData, curPos, signature, 0, 512);
                    result.setKDCPublicKeySignature(signature);
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Load HSM public key and its signature
     * @param publicKey : HSM public key
     * @param signature : Signature of public key (256 bytes)
     * @return KPOSAPI Return Code
     */
    public int LoadHSMPublicKeyAndSignature_POS(byte []publicKey, byte []signature) {
        if((publicKey == null) || (signature == null)) {
            return 514;
        }

        if(signature.length != 256) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        // key is sent without its sequence header, both as ASCII hex
        byte []keyData = KDCConverter.HexArray2ASCIIHexArray(publicKey, KPOSConstants.SEQUENCE_HEADER.length,
                publicKey.length - KPOSConstants.SEQUENCE_HEADER.length);
        byte []signatureData = KDCConverter.HexArray2ASCIIHexArray(signature, 0, signature.length);

        byte []params = new byte[keyData.length + 2 + signatureData.length];

        params[0] = (byte)((publicKey.length >> 8) & 0xFF);
        params[1] = (byte)(publicKey.length & 0xFF);

        System.arraycopy(keyData, 0, params, 2, keyData.length);
        System.arraycopy(signatureData, 0, params, 2 + keyData.length, signatureData.length);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4705), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve random number from device
     * @return KPOSResult Result structure
     */
    public KPOSResult GetKDCRandomNumber_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4706)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    if(returnData.length < 18) {
                        result.setResultCode(1);
                        return result;
                    }

                    byte []randomNumber = new byte[6];
                    System.arraycopy(returnData, 12, randomNumber, 0, 6);
                    result.setRandomNumber(randomNumber, 6);
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Load DUKPT key wrapped with RSA key
     * @param keyBlock : Key data (length is sent first)
     * @param additionalData : Data appended after the key
     * @return KPOSAPI Return Code
     */
    public int LoadDUKPTKeyWithRSAkey_POS(byte []keyBlock, byte []additionalData) {
        if((keyBlock == null) || (additionalData == null)) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[keyBlock.length + additionalData.length + 2];

        params[0] = (byte)((keyBlock.length >> 8) & 0xFF);
        params[1] = (byte)(keyBlock.length & 0xFF);

        System.arraycopy(keyBlock, 0, params, 2, keyBlock.length);
        System.arraycopy(additionalData, 0, params, 2 + keyBlock.length, additionalData.length);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4707), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Load fixed key wrapped with RSA key
     * @param keyBlock : Key data
     * @return KPOSAPI Return Code
     */
    public int LoadFixedKeyWithRSAkey_POS(byte []keyBlock) {
        if(keyBlock == null) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[keyBlock.length + 2];

        params[0] = (byte)((keyBlock.length >> 8) & 0xFF);
        params[1] = (byte)(keyBlock.length & 0xFF);

        System.arraycopy(keyBlock, 0, params, 2, keyBlock.length);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4708), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve hardware model number
     * @return KPOSResult Result structure
     */
    public KPOSResult GetKTCHardwareModelNumber_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462B)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    result.setKTCHWModelNumber(returnData, 12);
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Set seed for PAN encryption
     * @param seed : Seed data (16 bytes)
     * @return KPOSAPI Return Code
     */
    public int SetSSGEncryptSeedPAN_POS(byte []seed) {
        if((seed == null) || (seed.length != 16)) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[seed.length];

        System.arraycopy(seed, 0, params, 0, seed.length);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462C), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Read IC cash card
     * @param timeOutSec : Timeout value
     * @param option : Option flag (sent inverted)
     * @return KPOSAPI Return Code
     */
    public int ReadICCash_POS(short timeOutSec, boolean option) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[3];

        params[0] = (byte)((timeOutSec >> 8) & 0xFF);
        params[1] = (byte)(timeOutSec & 0xFF);
        params[2] = (byte)(!option?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5011), params));

        return calculateResultCode(commandResult.getRawResult());
    }


    public int SelectICCashAccount_POS(short CashAccountType)
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[]{(byte) (CashAccountType & 0xff)};
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20498), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int LoadKICCPINEncryptionKey_POS(byte[] key, short keyLength)
    {
        if (key == null)
        {
            return 514;
        }

        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[keyLength + 1];
        commandArgs[0] = (byte) (keyLength & 0xff);
        System.arraycopy(key, 0, commandArgs, 0x01, keyLength);
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16897), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS()
    {
        KPOSResult result = new KPOSResult();

        //
        //	Check execution condition
        //
        int ret = checkExecCondition();
        if (ret != 0)
        {
            result.setResultCode(ret);
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16898));
        KDCCommandResult commandResult = execCommand(sendcommand);
        byte[] rawResult = commandResult.getRawResult();
        if (rawResult != null)
        {
            if (rawResult.length >= 0x0c)
            {
                result.setResultCode(rawResult, 0x0a);
                if (result.GetResultCode() == 0 && rawResult.length >= 0x0e)
                {
                    int iPartsize = KDCConverter.ToInt(new byte[]{rawResult[0x0c], rawResult[0x0d]});
                    if (iPartsize > rawResult.length - 0x0e)
                    {
                        result.setResultCode(1);
                    }
                    else if (iPartsize > 0)
                    {
                        byte[] a_btPartData = new byte[iPartsize];
                        System.arraycopy(rawResult, 0x0e, a_btPartData, 0, iPartsize);
                        result.setKICCSessionKeyBytes(a_btPartData, iPartsize);
                    }
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }
        else
        {
            result.setResultCode(1);
        }

        return result;
    }

    public int LoadKICCIPEKPublicKey_POS(byte[] key, short keyLength)
    {
        if (key == null)
        {
            return 514;
        }

        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[keyLength + 2];
        commandArgs[0] = (byte) ((keyLength >> 0x08) & 0xff);
        commandArgs[1] = (byte) ((keyLength >> 0x00) & 0xff);
        System.arraycopy(key, 0, commandArgs, 0x02, keyLength);
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16899), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public KPOSResult GetKICCSessionKeyForIPEK_POS()
    {
        KPOSResult result = new KPOSResult();

        //
        //	Check execution condition
        //
        int ret = checkExecCondition();
        if (ret != 0)
        {
            result.setResultCode(ret);
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16900));
        KDCCommandResult commandResult = execCommand(sendcommand);
        byte[] rawResult = commandResult.getRawResult();
        if (rawResult != null)
        {
            if (rawResult.length >= 0x0c)
            {
                result.setResultCode(rawResult, 0x0a);
                if (result.GetResultCode() == 0 && rawResult.length >= 0x0e)
                {
                    int iPartsize = KDCConverter.ToInt(new byte[]{rawResult[0x0c], rawResult[0x0d]});
                    if (iPartsize > rawResult.length - 0x0e)
                    {
                        result.setResultCode(1);
                    }
                    else if (iPartsize > 0)
                    {
                        byte[] a_btPartData = new byte[iPartsize];
                        System.arraycopy(rawResult, 0x0e, a_btPartData, 0, iPartsize);
                        result.setKICCSessionKeyBytes(a_btPartData, iPartsize);
                    }
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }
        else
        {
            result.setResultCode(1);
        }

        return result;
    }

    public int LoadKICCIPEK_POS(byte[] ipek, short ipekLength)
    {
        if (ipek == null)
        {
            return 514;
        }

        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[ipekLength + 2];
        commandArgs[0] = (byte) ((ipekLength >> 0x08) & 0xff);
        commandArgs[1] = (byte) ((ipekLength >> 0x00) & 0xff);
        System.arraycopy(ipek, 0, commandArgs, 0x02, ipekLength);
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16901), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int CheckKTCDeviceIntegrity_POS()
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17667));
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int VerifyKTCPOSTerminal_POS(String modelName)
    {
        if (modelName == null)
        {
            return 514;
        }

        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[16];
        Arrays.fill(commandArgs, (byte) 0x00);

        byte[] modelBytes = modelName.getBytes();
        if (modelBytes.length > 16)
        {
            System.arraycopy(modelBytes, 0, commandArgs, 0x00, 16);
        }
        else
        {
            System.arraycopy(modelBytes, 0, commandArgs, 0x00, modelBytes.length);
        }
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17668), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public KPOSResult GetKICCKCVs_POS()
    {
        KPOSResult result = new KPOSResult();

        //
        //	Check execution condition
        //
        int ret = checkExecCondition();
        if (ret != 0)
        {
            result.setResultCode(ret);
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17968));
        KDCCommandResult commandResult = execCommand(sendcommand);
        byte[] rawResult = commandResult.getRawResult();
        if (rawResult != null)
        {
            if (rawResult.length >= 0x0c)
            {
                result.setResultCode(rawResult, 0x0a);
                if (result.GetResultCode() == 0 && rawResult.length >= 0x0d)
                {
                    short keyCheckValueListCount = (short) (rawResult[0x0c] & 0x00ff);
                    if (keyCheckValueListCount > (rawResult.length - 0x0d) / 8)
                    {
                        result.setResultCode(1);
                    }
                    else if (keyCheckValueListCount > 0)
                    {
                        KPOSKeyCheckValue[] keyCheckValueList = new KPOSKeyCheckValue[keyCheckValueListCount];
                        int nCounter = 0x0d;
                        for (int i = 0; i < keyCheckValueListCount; i++)
                        {
                            KPOSKeyCheckValue keyCheckValue;
                            short keyIndex = (short) (rawResult[nCounter++] & 0x00ff);
                            byte[] a_btRawKcvs = new byte[4];
                            byte[] a_btRawRemaining = new byte[3];
                            System.arraycopy(rawResult, nCounter, a_btRawKcvs, 0, 4);
                            nCounter += 4;
                            System.arraycopy(rawResult, nCounter, a_btRawRemaining, 0, 3);
                            nCounter += 3;
                            keyCheckValue = new KPOSKeyCheckValue(keyIndex, a_btRawKcvs, a_btRawRemaining);
                            keyCheckValueList[i] = keyCheckValue;
                        }
                        result.setKeyCheckValueList(keyCheckValueList);
                    }
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }
        else
        {
            result.setResultCode(1);
        }

        return result;
    }

    public KPOSResult GetSupportedLocales_POS()
    {
        KPOSResult result = new KPOSResult();

        //
        //	Check execution condition
        //
        int ret = checkExecCondition();
        if (ret != 0)
        {
            result.setResultCode(ret);
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20993));
        KDCCommandResult commandResult = execCommand(sendcommand);
        byte[] rawResult = commandResult.getRawResult();
        if (rawResult != null)
        {
            if (rawResult.length >= 0x0c)
            {
                result.setResultCode(rawResult, 0x0a);
                if (result.GetResultCode() == 0)
                {
                    if (rawResult.length >= 0x0d)
                    {
                        result.setSupportedLocales(rawResult[0x0c]);
                    }
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }
        else
        {
            result.setResultCode(1);
        }

        return result;
    }

    // Writes one display line as a length byte followed by a fixed 13-byte field.
    private int setMessageParam(String message, int nOffset, byte[] a_btArgument, int nCPosition, KPOSConstants.KPOSLocale locale)
    {
        byte[] rawMessage = null;
        if (message != null)
        {
            if (locale == null)
            {
                rawMessage = message.getBytes();
            }
            else
            {
                try
                {
                    rawMessage = message.getBytes(locale.getEncoding());
                } catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }
            }

        }
        int messageSize = 0;
        if (rawMessage != null)
        {
            messageSize = Math.min(13, rawMessage.length);
        }
        a_btArgument[nCPosition++] = (byte) messageSize;
        if (rawMessage != null)
        {
            System.arraycopy(rawMessage, 0, a_btArgument, nCPosition, messageSize);
        }
        nCPosition += 13;

        return nCPosition;
    }

    public int SetDisplayMessage_POS(String line1, String line2, String line3, String line4, KPOSConstants.KPOSLocale locale, short wTimeOut)
    {
        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        if (locale == null)
        {
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[59];
        int nCPosition = 0;

        //
        // Time out
        //
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x00) & 0xff);

        //
        // Locale
        //
        commandArgs[nCPosition++] = locale.getId();

        nCPosition = setMessageParam(line1, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line2, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line3, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line4, 0, commandArgs, nCPosition, locale);

        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20994), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int SetDisplayMessageAndReadKeypad_POS(short messageId1, short messageId2, short messageId3, short messageId4, KPOSConstants.KPOSLocale locale, short inputMode, boolean bHideInput, short nDisplayLine, KPOSConstants.KPOSAlign align, short nMaxPinLength, short wTimeOut)
    {
        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }


        if (locale == null)
        {
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        }

        if (inputMode != 0 && inputMode != 1)
        {
            return 514;
        }

        if (nDisplayLine < 1 || nDisplayLine > 4 || nMaxPinLength < 1 || nMaxPinLength > 13)
        {
            return 514;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[16];
        int nCPosition = 0;

        //
        // Time out
        //
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x00) & 0xff);

        //
        // Locale
        //
        commandArgs[nCPosition++] = locale.getId();

        //
        // Message IDs
        //
        commandArgs[nCPosition++] = (byte) ((messageId1 >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((messageId1 >> 0x00) & 0xff);

        commandArgs[nCPosition++] = (byte) ((messageId2 >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((messageId2 >> 0x00) & 0xff);

        commandArgs[nCPosition++] = (byte) ((messageId3 >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((messageId3 >> 0x00) & 0xff);

        commandArgs[nCPosition++] = (byte) ((messageId4 >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((messageId4 >> 0x00) & 0xff);

        commandArgs[nCPosition++] = (byte) (inputMode & 0xff);

        commandArgs[nCPosition++] = (byte) (bHideInput ? 0x01 : 0x00);

        commandArgs[nCPosition++] = (byte) (nDisplayLine & 0xff);

        commandArgs[nCPosition++] = align.value();

        commandArgs[nCPosition] = (byte) (nMaxPinLength & 0xff);

        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20995), commandArgs);

        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int SetDisplayMessageAndReadKeypad_POS(String line1, String line2, String line3, String line4, KPOSConstants.KPOSLocale locale, short inputMode, boolean bHideInput, short nDisplayLine, KPOSConstants.KPOSAlign align, short nMaxPinLength, short wTimeOut)
    {
        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }


        if (locale == null)
        {
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        }

        if (inputMode != 0 && inputMode != 1)
        {
            return 514;
        }

        if (nDisplayLine < 1 || nDisplayLine > 4 || nMaxPinLength < 1 || nMaxPinLength > 13)
        {
            return 514;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[64];
        int nCPosition = 0;

        //
        // Time out
        //
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x00) & 0xff);

        //
        // Locale
        //
        commandArgs[nCPosition++] = locale.getId();

        nCPosition = setMessageParam(line1, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line2, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line3, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line4, 0, commandArgs, nCPosition, locale);

        //
        // Input mode
        //
        commandArgs[nCPosition++] = (byte) (inputMode & 0xff);

        //
        // Hide Input
        //
        commandArgs[nCPosition++] = (byte) (bHideInput ? 0x01 : 0x00);

        //
        // Display Line
        //
        commandArgs[nCPosition++] = (byte) ((nDisplayLine >> 0x00) & 0xff);

        //
        // Align
        //
        commandArgs[nCPosition++] = (byte) (align.value());

        //
        // Max Pin Length
        //
        commandArgs[nCPosition] = (byte) ((nMaxPinLength >> 0x00) & 0xff);

        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20996), commandArgs);

        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int SetDisplayMessageAndSelectItem_POS(String line1, String line2, String line3, KPOSConstants.KPOSLocale locale, short nSelectedItem, String[] strItemList, short wTimeOut)
    {
        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        if (locale == null)
        {
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        }

        if (strItemList == null || strItemList.length == 0 || nSelectedItem < 1 || nSelectedItem > 4)
        {
            return 514;
        }

        //
        // Execute the method (at most 8 items are sent)
        //
        List<String> itemList;
        if (strItemList.length > 8)
        {
            itemList = Arrays.asList(strItemList).subList(0, 8);
        }
        else
        {
            itemList = Arrays.asList(strItemList);
        }
        byte[] commandArgs = new byte[47 + itemList.size() * 13];
        int nCPosition = 0;

        //
        // Time out
        //
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x00) & 0xff);

        //
        // Locale
        //
        commandArgs[nCPosition++] = locale.getId();

        nCPosition = setMessageParam(line1, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line2, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line3, 0, commandArgs, nCPosition, locale);

        //
        // Selected number
        //
        commandArgs[nCPosition++] = (byte) (nSelectedItem & 0x00ff);

        //
        // Item length
        //
        commandArgs[nCPosition++] = (byte) (itemList.size() & 0x00ff);

        //
        // Loop of item strings
        //
        for (String item : itemList)
        {
            try
            {
                byte[] rawItem = item.getBytes(locale.getEncoding());
                System.arraycopy(rawItem, 0, commandArgs, nCPosition, Math.min(rawItem.length, 13));
            } catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            }

            nCPosition += 13;
        }

        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20997), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int ClearDisplayAndCancelKeypad_POS()
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20998));
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int StartDownload_POS()
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17409));
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int SendDownloadData_POS(short sequence, byte[] binData)
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[2 + binData.length];
        commandArgs[0] = (byte) ((sequence >> 0x08) & 0xff);
        commandArgs[1] = (byte) ((sequence >> 0x00) & 0xff);
        System.arraycopy(binData, 0, commandArgs, 0x02, binData.length);
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17410), commandArgs);
        KDCCommandResult commandResult = execDownloadCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    private int checkExecCondition()
    {
        if (_deviceState != States.IDLE_STATE)
        {
            return 3;
        }
        if (!_isActivated)
        {
            return 5;
        }

        return 0;
    }

    public static String GetKDCReaderVersion()
    {
        return KDCReaderVersion;
    }

    public String GetSDKRevisionHistory()
    {
        String revision = "";
        revision += "[[ SDK Revision History ]]\r\n\n";

        revision += "V3.03.00\r\n";
        revision += "- API name unification and Additional APIs implementation.\r\n";
        revision += "- Bluetooth Auto Reconnection(Application).\r\n";
        revision += "- Added KDC400P and KDC250P models\r\n\n";

        revision += "V3.02.00\r\n";
        revision += "- Added ezVSP feature\r\n";
        revision += "- Added Payment Application Generator features\r\n";
        revision += "- Added KDC350D2 model\r\n\n";

        revision += "V3.01.02\r\n";
        revision += "- Fix a bug on event handling not to change STATE when Event occurs\r\n\n";

        revision += "V3.01.01\r\n";
        revision += "- Added KDC20D model\r\n\n";

        revision += "V3.01.00\r\n";
        revision += "- Unified with KDC500 Payment APIs\r\n\n";

        revision += "V3.00.07\r\n";
        revision += "- Fixed a bug on the connection waiting while loop\r\n\n";

        revision += "V3.00.06\r\n";
        revision += "- Added KDC350L2WiFi model\r\n";
        revision += "- Fixed no data returning to application when connect from KDC\r\n\n";

        revision += "V3.00.05\r\n";
        revision += "- Changed IsAutoTriggerEnabled() to return 0:Disabled, 1:Enabled and others:Command Failed\r\n\n";

        revision += "V3.00.04T7\r\n";
        revision += "- Generate BarcodeDataReceived event when failed to read barcode with SoftwareTrigger() API\r\n";
        revision += "- Added an API GetDataBytesLength() to get the length of data length\r\n\n";

        revision += "V3.00.04T6\r\n";
        revision += "- Generate BarcodeDataReceived event when failed to read barcode with SoftwareTrigger() API\r\n";
        revision += "- Added an API GetDataBytesLength() to get the length of data length\r\n\n";

        revision += "V3.00.04T5\r\n";
        revision += "- Added APIs to write NDEF/Binary data to NFC tag(Mifare UL and ULC only)\r\n\n";

        revision += "V3.00.04T4\r\n";
        revision += "- Support synchronization of stored data\r\n\n";

        revision += "V3.00.04T3\r\n";
        revision += "- Support KDC500 mPOS features\r\n\n";

        revision += "V3.00.04T2\r\n";
        revision += "- Fixed crash when serial number is wrong or null\r\n\n";

        revision += "V3.00.04T1\r\n";
        revision += "- Fixed SetDataPrefix(), SetDataSuffix() API issue\r\n\n";

        revision += "V3.00.03\r\n";
        revision += "- Added barcode type GS1 Omni, GS1 Limited and GS1 Expanded into 1D model\r\n\n";

        revision += "V3.00.02\r\n";
        revision += "- Fixed a bug to handle text message: SetDisplayMessage()\r\n";
        revision += "- Expose KDCDevinceInfo class for APIs SetSymbology() and SetbarcodeOption()\r\n";
        revision += "- Added GetSDKRevisionHistory() API\r\n";
        revision += "- Changed data received notification generation to use separate thread\r\n";
        revision += "- Fixed exception when serial number is not correct\r\n";
        revision += "- Fixed exception when Disconnect() is called when not connected\r\n\n";

        revision += "V3.00.01\r\n";
        revision += "- Added NFC Data handling with extended format\r\n\n";

        revision += "V3.00.00\r\n";
        revision += "- Initial version\r\n";

        return revision;
    }

    class GetStoredDataSingleThread extends Thread
    {
        public void run()
        {
            int nCount = GetNumberOfStoredBarcode();

            int maxTry;
            if (IsPOSSupported())
                maxTry = 1000;
            else
                maxTry = 300;

            //
            //	Send the command to read barcode at the specified index
            //
            for (int i = 0; i < nCount; i++)
            {
                Log.d(TAG, "index: " + Integer.toHexString(i));

                // Cleared before each request, so an event left over from the previous index cannot
                // end this one, and a fast reply's event is not lost. The listener threads call
                // eventFired() after dispatch.
                _eventFired = false;

                //
                //	Send the command async
                //
                execCommandNoWait(new KDCCommand("p", i), false);

                //
                //	Wait until we get a barcode or timed out.
                //
                _numberOfTries = 0;
                while (!_eventFired)
                {
                    try
                    {
                        _numberOfTries++;
                        if (_numberOfTries > maxTry)
                        {
                            changeDeviceState(States.COMMAND_FAILED);
                            _lastCommandState = States.COMMAND_FAILED;
                            break;
                        }

                        Thread.sleep(10);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
