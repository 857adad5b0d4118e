package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListener, KDCConnectionObserver.HandleDataListener {
    private final static byte _rxBuffer[] = new byte[4194304];
    private int _rxBufferPtr;
    private boolean _eventFired;

    private float _latitude;
    private float _longitude;

    private byte[] aesKey;

    private IncomingData _incomingData;

    private KDCConnectionListener _kdcConnectionListener;

    private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
    private KDCDataReceivedListener _dataReceivedListener;
    private KDCMSRDataReceivedListener _msrDataReceivedListener;
    private KDCNFCDataReceivedListener _nfcDataReceivedListener;
    private KDCGPSDataReceivedListener _gpsDataReceivedListener;

    private KPOSDataReceivedListener _posDataReceivedListener;

    private WeakReference<Context> _wrContext;

    private KDCConnection _connection;

    private ServiceConnection _serviceConn;
    private KVSPServiceStateListener _serviceListener;

    private boolean _isServiceEnabled;
    private boolean isDecryptEnabled;

    private boolean _isActivated;

    private Handler _mainHandler;

    private boolean waitForConnectionResponse;

    private BluetoothDevice _btDevice;
    private Thread _activateThread;

    private KDCDeviceInfo _kdcDeviceInfo;

    /**
     * current KDCSyncOptions
     */
    private KDCSyncOptions _kdcSyncOptions;

    /**
     * if true, the profile is requested as startService Only.
     */
    private boolean _isStartOnly;

    private void setup(String action, String bindAction, KVSPServiceStateListener stateListener, boolean useStartService) {
        LogUtils.LOGD("KDCReader", "setup " + _isServiceEnabled);

        if (!_isServiceEnabled) {
            notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
            return;
        }

        _serviceListener = stateListener;

        _serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("KDCReader", "onServiceDisconnected");
                if (_connection != null) {
                    _connection.setService(null, null);
                }

                notifyServiceState(KVSPServiceInfo.KVSPState.DISCONNECTED);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtils.LOGD("KDCReader", "onServiceConnected");
                if (service != null) {
                    _connection.setService(null, service);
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
                    notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
                }
            }
        };

        if (useStartService) {
            startService(action);
        }

        bindService(bindAction);
    }

    public void Dispose() {
        LogUtils.LOGD("KDCReader", "Dispose");
        if (_activateThread != null && _activateThread.isAlive()) {
            _activateThread.interrupt();
        }

        if (_mainHandler != null) {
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

    private void startService(String serviceAction) {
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

    private void notifyServiceState(KVSPServiceInfo.KVSPState state) {
        if (_serviceListener != null) {
            KVSPServiceInfo serviceInfo = new KVSPServiceInfo();
            serviceInfo.setStateCode(state);
            _serviceListener.onServiceStateChanged(serviceInfo);
        }
    }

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

    public void ActivateVSPCommunication(final KVSPActivateStateListener listener) {
        LogUtils.LOGD("KDCReader", "Activate " + _isServiceEnabled);
        boolean activateImmediately = true;

        _isActivated = true;
        if (_connection != null) {
            _connection.enableHandleDataListener(true);
            if (_isServiceEnabled) {
                if (_kdcDeviceInfo == null || (_kdcDeviceInfo.getModelConfig() == KDCConstants.ModelConfig.UNKNOWN)) {
                    if (_connection.isConnected()) {
                        if (_activateThread != null && _activateThread.isAlive()) {
                            _activateThread.interrupt();
                        }
                        LogUtils.LOGD("KDCReader", "It will retry getting KDCDeviceInfo asynchronously.");
                        _activateThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!Thread.currentThread().isInterrupted()) {
                                    _btDevice = _connection.getDevice();
                                    configureKDCReader();
                                    waitForConnectionResponse = false;

                                    if (_mainHandler != null) {
                                        _mainHandler.post(new Runnable() {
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

    public void DeactivateVSPCommunication() {
        LogUtils.LOGD("KDCReader", "DeActivate");
        if (_isServiceEnabled) {
            _isActivated = false;
        }

        if (_connection != null) {
            _connection.enableHandleDataListener(false);
        }
    }


    private void eventFired() {
        _eventFired = true;
        _rxBufferPtr = 0;
    }

    @SuppressWarnings("StringConcatenationInLoop")
    private KDCData createWedgeData() {
        KDCData ret = identifyWedgeDataType();

        try {
            byte[] header = new byte[_kdcDeviceInfo.IsModel2D() || _incomingData.IsNFCPacket ? 2 : 1];
            if (_kdcDeviceInfo.IsModel2D() || _incomingData.IsNFCPacket) {
                header[0] = _rxBuffer[4];
                header[1] = _rxBuffer[5];

                //header size 2 bytes
                ret._dataAndHeaderLength = KDCConverter.ToInt(header);
            } else {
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

    @SuppressWarnings("StringConcatenationInLoop")
    private void makeRecord(KDCData data) {
        StringBuilder sb = new StringBuilder();
        String dataDelim = GetDataDelimiter(_kdcSyncOptions._dataDelimiter);

        if (_kdcSyncOptions._attachSerialNumber) {
            sb.append(_kdcDeviceInfo.GetSerialNumber());
            sb.append(dataDelim);
        }
        if (_kdcSyncOptions._attachType) {
            if (data._dataType == KDCConstants.DataType.BARCODE) {
                sb.append(data._barcodeSymbology);
            } else {
                sb.append(data._nfcTag);
            }
            sb.append(dataDelim);
        }

        //data
        if (_incomingData.IsNFCPacket) {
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

    private void parseGPSData(KDCData ret) {
        int index = ret._data.indexOf("<G|P/S]");

        if (index > -1) {
            String location = ret._data.substring(index);
            ret._data = ret._data.substring(0, index);

            //parse
            int startIndex = location.indexOf("]") + 1;
            location = location.substring(startIndex);

            // Latitude
            int commaIndex = location.indexOf(",");
            String latitude = location.substring(0, commaIndex);
            location = location.substring(commaIndex + 1);

            // N/S
            int semiColonIndex = location.indexOf(";");
            String N_S = location.substring(0, semiColonIndex);
            location = location.substring(semiColonIndex + 1);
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

                final int index = data._msrData.indexOf("<M/S|R]");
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

    private void parseNFCData(KDCData data) {
        if (!_incomingData.IsNFCPacket) {
            return;
        }

        //NFC UID ..... first byte is size of UID
        final int uidSize = data._rawData[0];
        byte[] nfcUIDBytes = new byte[uidSize];
        System.arraycopy(data._rawData, 1, nfcUIDBytes, 0, data._rawData[0]);
        data._nfcUID = convertBytesToHexString(nfcUIDBytes);
        reverseArray(nfcUIDBytes);
        data._nfcUIDReversed = convertBytesToHexString(nfcUIDBytes);

        if (data._rawData.length == 16) {
            return;
        }

        data._nfcRawData = new byte[data._rawData.length - 16];
        System.arraycopy(data._rawData, 16, data._nfcRawData, 0, data._rawData.length - 16);
        data._nfcData = convertBytesToHexString(data._nfcRawData);
    }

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

    private static String convertBytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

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
            if (IsModel2D()) {
                kdcWedgeData._barcodeSymbology = KDCData._cameraSymbologyMap[dataType];
            } else {
                kdcWedgeData._barcodeSymbology = KDCData._laserSymbologyMap[dataType];
            }
            //NFCUID
        } else if (kdcWedgeData.IsNFCData(dataType)) {
            kdcWedgeData._dataType = KDCConstants.DataType.NFC;
            kdcWedgeData._nfcTag = KDCData._nfcTagType[dataType - 112];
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

    private void GenerateNoBarcodeReadEvent() {
        //No barcode data
        KDCData kdcData = new KDCData();
        kdcData._dataType = KDCConstants.DataType.BARCODE;

        onDeviceDataReceived(kdcData);
    }
}
