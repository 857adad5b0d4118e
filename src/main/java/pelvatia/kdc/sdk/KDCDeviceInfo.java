/*
 * Holds one scanner's identity: serial number, model, firmware, Bluetooth name, address and
 * firmware, and packet data format. It maps a serial number to a KDCConstants.ModelConfig, and the
 * Is* methods read their answers from that config. initialize() puts defaults in place first, so
 * fields left unset are empty strings, PACKET_DATA and ModelConfig.UNKNOWN rather than null.
 * writeToParcel and the Parcel constructor pass the object between processes, and both must handle
 * the fields in the same order.
 */
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Contains device information such as model name
 */
public class KDCDeviceInfo implements Parcelable
{
    private static final String TAG = "KDCDeviceInfo";
    /**
     * Marker written before each string field in the parcel, so a null string can be told apart
     * from a present one when reading back.
     */
    private static final byte NULL = 0x00;
    private static final byte NOT_NULL = 0x01;
    private static final String STR_EMPTY = "";

    private String _serialNumber;
    private String _modelByte;
    private String _firmwareVersion;

    private String _btName;
    private String _btAddress;
    private String _btFirmware;

    private KDCConstants.ModelConfig _connectKDC = null;
    private KDCConstants.DataFormat _dataFormat;

    /**
     * Package-private factory path: the model is derived only from the serial number, and the
     * other fields keep their initialize() defaults until the setters fill them.
     */
    KDCDeviceInfo( String serialNumber )
    {
        initialize();
        // A null serial, or one whose length is not exactly 10, returns early with the empty
        // serial and the UNKNOWN model from initialize().
        if (serialNumber == null || serialNumber.length() != 10)
        {
            Log.d(TAG, "KDCDeviceInfo:Invalid Serial Number: " + serialNumber);
            return;
        }
        _serialNumber  = serialNumber;
        // The model code is the single character at index 2, the third character of the serial; it
        // is compared against each ModelConfig's model number.
        _modelByte     = serialNumber.substring(2, 3);

        // The first config whose GetModelNumber() equals that character wins; if none matches,
        // _connectKDC stays UNKNOWN from initialize().
        for (KDCConstants.ModelConfig model : KDCConstants.ModelConfig.values())
        {
            if( model.GetModelNumber().equals(_modelByte) )
            {
                _connectKDC = model;
                Log.d(TAG, "KDCDeviceInfo:Found model" + _connectKDC.GetModelName());
                return;
            }
        }

        Log.d(TAG, "KDCDeviceInfo:Found model" + _connectKDC.GetModelName());
    }

    /**
     * Runs first in both constructors, so that getters never return null for fields the caller or
     * parcel did not supply.
     */
    private void initialize()
    {
        _serialNumber    = STR_EMPTY;
        _firmwareVersion = STR_EMPTY;

        _btName    = STR_EMPTY;
        _btAddress = STR_EMPTY;
        _btFirmware = STR_EMPTY;

        _modelByte    = STR_EMPTY;

        _dataFormat = KDCConstants.DataFormat.PACKET_DATA;
        _connectKDC = KDCConstants.ModelConfig.UNKNOWN;
    }

    /**
    * Gets the model name
    */
    public String GetModelName()
    {
        return _connectKDC.GetModelName();
    }

    KDCConstants.ModelConfig getModelConfig()
    {
        return _connectKDC;
    }

    /**
    * Gets the firmware version
    */
    public String GetFirmwareVersion()
    {
        return _firmwareVersion;
    }

    /**
     * Gets the serial number
     */
    public String GetSerialNumber()
     {
       return _serialNumber;
     }

    /**
     * Get the bluetooth device name
     */
    public String GetBluetoothName()
	{
        return _btName;
    }

    /**
     * Get the bluetooth device address
     */
    public String GetBluetoothAddress()
     {
       return _btAddress;
     }

    /**
    * Get the bluetooth device firmware version
    */
    public String GetBluetoothFirmware()
    {
        return _btFirmware;
    }

    /**
    * Get the data format used by the device for sending packets
    */
    public KDCConstants.DataFormat GetDataFormat()
    {
        return _dataFormat;
    }

    void setFirmwareVersion( String firmwareVersionValue )
    {
        _firmwareVersion = firmwareVersionValue;
    }

    void setSerialNumber(String serialNumber)
     {
       _serialNumber = serialNumber;
     }

    void setBluetoothName(String btName) { _btName = btName; }

    void setBluetoothAddress(String btAddress)
     {
       _btAddress = btAddress;
     }

    void setBluetoothFirmware( String btFirmware )
    {
        _btFirmware = btFirmware;
    }

    void setDataFormat( KDCConstants.DataFormat dataFormat )
    {
        _dataFormat = dataFormat;
    }

    /**
     * True only when the firmware string begins with '3'; a null version gives false instead of
     * throwing.
     */
    public boolean IsFlash() {
        return _firmwareVersion != null && _firmwareVersion.startsWith("3");
    }

    public boolean IsBluetooth()
    {
        // Decided by model alone: every config except KBMXP67, including UNKNOWN, reports true.
        return !(_connectKDC == KDCConstants.ModelConfig.KBMXP67);
    }

    public boolean IsModel2D()
    {
        return _connectKDC.Is2DModel();
    }

    public boolean IsMSR()
    {
        return _connectKDC.IsMSR();
    }

    public boolean IsNFC()
    {
        return _connectKDC.IsNFC();
    }

    public boolean IsGPS()
    {
        return _connectKDC.IsGPS();
    }

    public boolean IsUHF()
    {
        return _connectKDC.IsUHF();
    }

    public boolean IsCDMA()
    {
        return _connectKDC.IsCDMA();
    }

    public boolean IsWiFi()
    {
        return _connectKDC.IsWiFi();
    }

    public boolean IsKeypad()
    {
        return _connectKDC.IsKeypad();
    }

    public boolean IsVib()
    {
        return _connectKDC.IsVib();
    }

    public boolean IsDisp()
    {
        return _connectKDC.IsDisp();
    }

    boolean IsBarcode() { return _connectKDC.IsBarcode(); }

    public boolean IsPOS()
    {
        return _connectKDC.IsPOS();
    }

    public boolean IsPassportReader()
    {
        return _connectKDC.IsPassport();
    }

    public boolean IsFingerPrint()
    {
        return _connectKDC.IsFingerPrint();
    }

    /**
     * Reads fixed character positions, so the version string must be long enough for the branch
     * taken: index 9 when the second character is "2", index 3 when it is "3". Comparisons are by
     * code point; for example, a second character "3" with "7" at index 3 gives true, and "5"
     * there gives false.
     */
    public boolean IsFirmwareVersionS(){

        if( _firmwareVersion.substring( 1,2 ).equals("2") &&
                _firmwareVersion.substring( 9,10 ).compareTo( "S" ) >= 0 ){
            return true;
        }else if( _firmwareVersion.substring( 1,2 ).equals("3") &&
                _firmwareVersion.substring( 3,4 ).compareTo( "6" ) >= 0 ){
            return true;
        }
        return false;
    }

    //Parcelable
    public static final Parcelable.Creator<KDCDeviceInfo> CREATOR = new Parcelable.Creator<KDCDeviceInfo>() {
        // Delegates to the protected Parcel constructor, which reads fields in the order
        // writeToParcel wrote them.
        public KDCDeviceInfo createFromParcel(Parcel in) {
            return new KDCDeviceInfo(in);
        }

        public KDCDeviceInfo[] newArray(int size) {
            return new KDCDeviceInfo[size];
        }
    };

    /**
     * Writes six flagged strings (serial, firmware, Bluetooth name, address and firmware, model
     * byte), then two ints holding enum ordinals, with -1 meaning null. The order must match the
     * Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (_serialNumber != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_serialNumber);
        } else {
            dest.writeByte(NULL);
        }
        if (_firmwareVersion != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_firmwareVersion);
        } else {
            dest.writeByte(NULL);
        }
        if (_btName != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_btName);
        } else {
            dest.writeByte(NULL);
        }
        if (_btAddress != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_btAddress);
        } else {
            dest.writeByte(NULL);
        }
        if (_btFirmware != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_btFirmware);
        } else {
            dest.writeByte(NULL);
        }
        if (_modelByte != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_modelByte);
        } else {
            dest.writeByte(NULL);
        }
        // Ordinals depend on enum declaration order, so both processes must share the same
        // KDCConstants build.
        dest.writeInt(_dataFormat == null ? -1 : _dataFormat.ordinal());
        dest.writeInt(_connectKDC != null ? _connectKDC.ordinal() : -1);
    }

    /**
     * Starts from initialize() defaults, so a field flagged NULL keeps its empty-string default
     * rather than becoming null.
     */
    protected KDCDeviceInfo(Parcel in) {
        initialize();
        if (in.readByte() == NOT_NULL) {
            _serialNumber = in.readString();
        }
        if (in.readByte() == NOT_NULL) {
            _firmwareVersion = in.readString();
        }
        if (in.readByte() == NOT_NULL) {
            _btName = in.readString();
        }
        if (in.readByte() == NOT_NULL) {
            _btAddress = in.readString();
        }
        if (in.readByte() == NOT_NULL) {
            _btFirmware = in.readString();
        }
        if (in.readByte() == NOT_NULL) {
            _modelByte = in.readString();
        }
        int dataFormat = in.readInt();
        KDCConstants.DataFormat[] dataFormats = KDCConstants.DataFormat.values();
        // -1 restores a null format explicitly. An ordinal out of range is only logged, leaving
        // the PACKET_DATA default.
        if (dataFormat == -1) {
            _dataFormat = null;
        } else if (dataFormat >= 0 && dataFormat < dataFormats.length) {
            _dataFormat = dataFormats[dataFormat];
        } else {
            Log.d(TAG, "KDCDeviceInfo:Invalid data format: " + dataFormat);
        }
        int connectKDC = in.readInt();
        KDCConstants.ModelConfig[] models = KDCConstants.ModelConfig.values();
        // Same scheme as the data format: -1 gives null, and a bad ordinal keeps UNKNOWN from
        // initialize().
        if (connectKDC == -1) {
            _connectKDC = null;
        } else if (connectKDC >= 0 && connectKDC < models.length) {
            _connectKDC = models[connectKDC];
        } else {
            Log.d(TAG, "KDCDeviceInfo:Invalid model: " + connectKDC);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
