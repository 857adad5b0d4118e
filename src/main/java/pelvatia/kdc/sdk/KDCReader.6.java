package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.util.ArrayList;
import java.util.Set;

/**
 * Receives connection-state and data callbacks, and hands each piece of incoming data to the
 * matching listener on a new thread.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListener, KDCConnectionObserver.HandleDataListener {

    private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
    private KDCDataReceivedListener _dataReceivedListener;
    private KDCGPSDataReceivedListener _gpsDataReceivedListener;
    private KDCMSRDataReceivedListener _msrDataReceivedListener;
    private KDCNFCDataReceivedListener _nfcDataReceivedListener;
    private KPOSDataReceivedListener _posDataReceivedListener;

    private boolean _disconnect;
    private boolean _doNotReconnect;
    private boolean waitForConnectionResponse;

    private BluetoothDevice _btDevice;
    private KDCConnection _connection;
    private KDCDeviceInfo _kdcDeviceInfo;
    private KDCSyncOptions _kdcSyncOptions;

    /**
     * One slot per data kind. Only the most recently started thread of each kind is kept.
     */
    private BarcodeDataThread barcodeThread = null;
    private NFCDataThread nfcThread = null;
    private MSRDataThread msrThread = null;
    private GPSDataThread gpsThread = null;
    private DataThread dataThread =null;

    private boolean _retryingConnection = false;

    /**
     * Cleared when device data arrives, before it is dispatched.
     */
    private boolean _eventFired = false;

    /**
     * Delivers data to the generic listener. The listener is read when the thread runs, so a
     * listener removed in the meantime is skipped.
     */
    class DataThread extends Thread {
        private KDCData wedgedData;

        DataThread(KDCData data) {
            wedgedData = data;
        }
        public void run() {
            if (_dataReceivedListener != null)
                _dataReceivedListener.DataReceived(wedgedData);

            eventFired();
        }
    }

    class BarcodeDataThread extends Thread {
        private KDCData wedgedData;

        BarcodeDataThread(KDCData data) {
            wedgedData = data;
        }
        public void run() {
            // The software-trigger flag is cleared before the barcode listener runs, so the
            // listener already sees it reset.
            bIsSoftwareTrigger = false;

            if (_barcodeDataReceivedListener != null)
                _barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);

            // GPS data carried with a barcode goes to the GPS listener on this same thread, after
            // the barcode listener returns. If there is no barcode listener, the barcode and its
            // GPS data go to the generic listener instead.
            if (wedgedData._gpsData != null) {
                if (_gpsDataReceivedListener != null)
                    _gpsDataReceivedListener.GPSDataReceived(wedgedData);
            }

            eventFired();
        }
    }
    class NFCDataThread extends Thread {
        private KDCData wedgedData;

        NFCDataThread(KDCData data) {
            wedgedData = data;
        }
        public void run() {
            if (_nfcDataReceivedListener != null)
                _nfcDataReceivedListener.NFCDataReceived(wedgedData);

            eventFired();
        }
    }
    class MSRDataThread extends Thread {
        private KDCData wedgedData;

        MSRDataThread(KDCData data) {
            wedgedData = data;
        }
        public void run() {
            if (_msrDataReceivedListener != null)
                _msrDataReceivedListener.MSRDataReceived(wedgedData);

            eventFired();
        }
    }
    class GPSDataThread extends Thread {
        private KDCData wedgedData;

        GPSDataThread(KDCData data) {
            wedgedData = data;
        }
        public void run() {
            if (_gpsDataReceivedListener != null)
                _gpsDataReceivedListener.GPSDataReceived(wedgedData);

            eventFired();
        }
    }

    // Data without a dedicated listener falls through to the generic data listener
    private void onDeviceDataReceived(KDCData data) {
        // The flag is cleared before any checks, so null or undeliverable data still leaves it
        // false; each worker thread calls eventFired() only after its listener returns.
        _eventFired = false;

        if (data == null) {
            Log.e("KDCReader", "wedgeData is null.");
            return;
        }

        // Each kind keeps one thread slot, and a new arrival interrupts the previous thread and
        // replaces it. An interrupt only sets that thread's interrupt flag, so a listener already
        // running is not stopped and two calls for one kind can overlap.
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
                // With no dedicated listener the switch breaks instead of returning, so the data
                // goes to the generic listener below. Data types not named in the switch always go
                // there.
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

        // If neither a dedicated nor a generic listener is set, the data is dropped and
        // eventFired() is never called.
        if (_dataReceivedListener != null) {

            if (dataThread != null) {
                dataThread.interrupt();
                dataThread = null;
            }

            dataThread = new DataThread(data);
            dataThread.start();
        }
    }

    class KPOSDataThread extends Thread {
        private KPOSData posData;

        KPOSDataThread(KPOSData data) {
            posData = data;
        }
        public void run() {
            if (_posDataReceivedListener != null)
                _posDataReceivedListener.POSDataReceived(posData);

            eventFired();
        }
    }

    private KPOSDataThread _posThread = null;

    /**
     * POS data has its own single thread slot, separate from the device-data slots.
     */
    private void onDeviceDataReceived(KPOSData data) {
        // Parsing runs before the listener check, and data that fails to parse is dropped
        // silently. POS data never reaches the generic data listener.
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

    private void connectionLost() {
        _doNotReconnect = false;

        // Re-entry is ignored while a retry is in progress, but _doNotReconnect has already been
        // cleared by then.
        if (_retryingConnection){
            return;
        }

        _retryingConnection = true;
        waitForConnectionResponse = false;

        // _disconnect is written under the reader's monitor, unlike the other connection flags
        // here.
        synchronized (this) {
            _disconnect = false;
        }

        _retryingConnection = false;
    }

    void connectionFailed() {
        // Clears the pending-response flag, the same as connectionLost, but leaves the reconnect
        // flags alone.
        waitForConnectionResponse = false;
    }


    private void sleep(int msec) {
        // Any exception, including an interrupt, ends the wait early and is only printed. Callers
        // cannot tell whether the full delay elapsed.
        try { Thread.sleep(msec); } catch (Exception e){ e.printStackTrace(); }
    }

    // ====================
    // Utilities functions
    // ====================

    public static ArrayList<BluetoothDevice> GetAvailableDeviceList() {
        ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // Only bonded devices are listed, and only those whose name starts with "KDC". Devices
            // with no name are skipped.
            Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();

            for (BluetoothDevice device : deviceSet) {
                if (device == null || device.getName() == null)
                    continue;

                if (device.getName().startsWith("KDC"))
                    deviceList.add(device);
            }
        }

        // Never returns null. Without a Bluetooth adapter, the list is empty.
        return deviceList;
    }

    /**
     * A null or unmapped delimiter yields an empty string.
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

    /**
     * Returns the same mapping as GetDataDelimiterString, so the two switches have to stay in
     * step.
     */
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

    /**
     * Returns the same mapping as GetRecordDelimiterString, so the two switches have to stay in
     * step.
     */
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

    void enableSecureSocket(boolean send) {
        // Does nothing when there is no connection.
        if (_connection != null) {
            _connection.enableSecureSocket(send);
        }
    }

    // =====================
    // Setup Options
    // =====================

    // attaches record type
    public void EnableAttachType(boolean enable) {
        // These setters only change the stored sync options. No command is sent to the reader.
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
        _kdcSyncOptions._attachLocation = enable;
    }

    // sets data(field) delimiter
    public void SetDataDelimiter(KDCConstants.DataDelimiter delimiter) {
        _kdcSyncOptions._dataDelimiter = delimiter;
    }

    // sets record delimiter
    public void SetRecordDelimiter(KDCConstants.RecordDelimiter delimiter) {
        _kdcSyncOptions._recordDelimiter = delimiter;
    }

    // =====================
    // Getter functions
    // =====================

    // returns KDC device info
    public KDCDeviceInfo GetKDCDeviceInfo() {
        return _kdcDeviceInfo;
    }

    // returns the reader's(or connected or ready to connect) model name
    public String GetKDCModelName() {
        // All device-info getters return an empty string until device info exists.
        if (_kdcDeviceInfo == null)
            return "";

        return _kdcDeviceInfo.GetModelName();
    }

    // returns the reader's(or connected or ready to connect) serial number
    public String GetKDCSerialNumber() {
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

        return _kdcDeviceInfo.GetFirmwareVersion();
    }

    // returns the associated(or connected or ready to connect) reader's Bluetooth device object
    public BluetoothDevice GetBluetoothDevice() {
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

        return _kdcDeviceInfo.GetBluetoothName();
    }

    // returns true if the connected reader has MSR module
    public boolean IsMSRSupported() {

        // All capability checks report false until device info exists.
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
        // Readers without WiFi support report false here without any command being sent.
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
        // Only the string-valued setters set a carriage-return terminator. The boolean, integer
        // and byte-array commands here leave it unset.
        command.setTerminator("\r");
        return execCommand(command).getStatus();
    }

    public String GetWiFiServerIPAddress() {
        KDCCommand command = new KDCCommand("GwSIG");
        return execCommand(command).getResult();
    }

    public boolean SetWiFiServerURLAddress(String urlAddr) {
        // A null value is sent as an empty string rather than rejected. The same applies to the
        // page, SSID and passcode setters.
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
        // Returns false without sending anything when no protocol is given.
        if (protocol == null)
            return false;
        KDCCommand command = new KDCCommand("GwSLS", protocol.ordinal());
        return execCommand(command).getStatus();
    }

    public KDCConstants.WiFiProtocol GetWiFiProtocol() {
        KDCCommand command = new KDCCommand("GwSLG");
        KDCCommandResult result = execCommand(command);

        // UDP is the default when the reply matches no known protocol.
        KDCConstants.WiFiProtocol protocol = KDCConstants.WiFiProtocol.UDP;
        // The protocol goes over the wire as the enum ordinal in both directions, so reordering
        // WiFiProtocol constants changes the values sent. A reply that matches no ordinal falls
        // back to UDP.
        int p = KDCConverter.ToInt32(result.getRawResult());
        for (KDCConstants.WiFiProtocol item : KDCConstants.WiFiProtocol.values()) {
            if (p == item.ordinal()) {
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

        // The certificate length is passed ahead of the bytes. A null certificate returns false
        // without sending anything.
        KDCCommand command = new KDCCommand("GwSCS", cert.length, cert);
        return execCommand(command).getStatus();
    }

    public byte[] GetWiFiCertification() {
        KDCCommand command = new KDCCommand("GwSCG");
        KDCCommandResult result = execCommand(command);

        byte[] cert = null;
        if (result.getStatus() && result.getRawResult() != null) {
            // The first two bytes of the reply are skipped. For example, a 10-byte raw result
            // yields an 8-byte certificate. The method returns null when the command fails or
            // there is no raw result.
            cert = new byte[result.getRawResult().length - 2];
            System.arraycopy(result.getRawResult(), 2, cert, 0, result.getRawResult().length - 2);
        }
        return cert;
    }

    public boolean SetWiFiApSSID(String apSSID) {
        if (null == apSSID)
            apSSID = "";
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
        KDCCommand command = new KDCCommand("GwAPS", passcode);
        command.setTerminator("\r");
        return execCommand(command).getStatus();
    }

    public String GetWiFiApPasscode() {
        KDCCommand command = new KDCCommand("GwAPG");
        return execCommand(command).getResult();
    }

    public int SoftwareTrigger_POS() {
        // A non-zero code from checkExecCondition is returned as-is, and nothing is sent to the
        // reader.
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

        // The enable command carries four zero option bytes, while EnableMSR_POS sends one.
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

        // Only the low byte of readerType is sent. For example, 0x0102 goes out as 0x02.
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
        // The public entry point always passes card type 0.
        return readCard_POS(readerType, (short)0, timeOut);
    }

    private int readCard_POS(short readerType, short cardType, short timeOut) {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        // Options are reader type, card type and then the timeout split high byte first. For
        // example, a timeout of 300 (0x012C) is sent as 0x01, 0x2C.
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

        byte[] data = new byte[] {(byte)(appIndex & 0xff)};
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500E), data);
        return calculateResultCode(execCommand(command).getRawResult());
    }

    public int InitiateEMVTransaction_POS(short readerType, short transType, short terminalVerificationResult,
                                          int transNumber, int authorizedAmount, short otherAttributes) {
        int retval = checkExecCondition();
        if (retval != 0)
            return retval;

        // Payload layout: byte 0 reader type, 1 transaction type, 2 verification result, 3 to 6
        // transaction number, 7 to 10 authorized amount, 11 other attributes. Each short
        // contributes only its low byte.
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

        // Same layout as InitiateEMVTransaction_POS, but appIndex is inserted at byte 1, so every
        // later field moves up by one and the payload is 13 bytes.
        byte[] data = new byte[13];
        data[0] = (byte)(readerType & 0xff);
        data[1] = (byte)(appIndex & 0xff);
        data[2] = (byte)(transType & 0xff);
        data[3] = (byte)(terminalVerificationResult & 0xff);
        System.arraycopy(KDCConverter.To4ByteArray(transNumber), 0, data, 4, 4);
        System.arraycopy(KDCConverter.To4ByteArray(authorizedAmount), 0, data, 8, 4);
        data[12] = (byte)(otherAttributes & 0xff);

        byte[] cmd = KDCConverter.To2ByteArray((short) 0x5009);
        KPOSCommand command = new KPOSCommand(cmd, data);
        return calculateResultCode(execCommand(command).getRawResult());
    }

}
