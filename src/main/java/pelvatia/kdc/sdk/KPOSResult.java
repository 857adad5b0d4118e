/*
 * Collects what a POS command's reply carried. Package-private setters turn reply bytes into
 * fields, and the public getters hand them back as stored. Text setters read a zero-ended buffer
 * into a String at once. Byte-array setters copy with Arrays.copyOf or clone. Two-byte numbers are
 * read big-endian and unsigned through KDCConverter.ToInt. A field no setter has touched keeps its
 * Java default, 0 or null.
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The result of a POS command: the device's result code (0 is success) and the data of its reply.
 * Text fields arrive as zero-ended byte buffers, which may be reused by the caller, so they are
 * converted at once.
 */
public class KPOSResult
{
    int                 _resultCode;
    String              _serialNumber;
    String              _loaderVersion;
    String              _firmwareVersion;
    String              _applicationVersion;
    String              _bluetoothVersion;
    String              _btName;
    String              _ktcHWModelNumber;
    /**
     * These single-byte settings are kept as the raw byte the device sent; this class does not
     * decode them.
     */
    byte                _barcodeType;
    byte                _batteryStatus;
    int                 _numOfEMVBatchData;
    byte                _cardEnableStatus;
    byte                _keypadMenuEntryEnabled;
    byte                _keytoneVolume;
    byte                _beepVolume;
    byte                _beepSoundFlag;
    byte                _beepOnPowerOnEvent;
    byte                _beepOnBarcodeScanEvent;
    byte                _beepOnConnectionEvent;
    Date                _dateTime;
    byte[]              _rklSerialNumber;
    byte[]              _rklSerialNumberSignature;
    byte[]              _kdcPublicKey;
    byte[]              _kdcPublicKeySignature;
    byte[]              _randomNumber;
    byte[]              _kiccSessionKeyBytes;
    KPOSKeyCheckValue[] _keyCheckValueList;
    byte                _supportedLocales;

    /**
     * Stops at the first zero byte or at end, whichever comes first, so a buffer holding "K300"
     * followed by zeros gives "K300" and a buffer with no zero is read whole. The bytes are
     * decoded with the platform default charset.
     */
    private static String text(final byte[] buffer, final int offset, final int end)
    {
        int stop = offset;
        while (stop < end && buffer[stop] != 0)
            stop++;
        return new String(buffer, offset, stop - offset);
    }

    public int GetResultCode() { return _resultCode; }

    public String GetSerialNumber() { return _serialNumber; }

    public String GetLoaderVersion() { return _loaderVersion; }

    public String GetFirmwareVersion() { return _firmwareVersion; }

    public String GetApplicationVersion() { return _applicationVersion; }

    public String GetBluetoothVersion() { return _bluetoothVersion; }

    public String GetBTName() { return _btName; }

    public String GetKTCHWModelNumber() { return _ktcHWModelNumber; }

    public byte GetBarcodeType() { return _barcodeType; }

    public byte GetBatteryStatus() { return _batteryStatus; }

    public int GetNumOfEMVBatchData() { return _numOfEMVBatchData; }

    public byte GetCardEnableStatus() { return _cardEnableStatus; }

    public byte GetKeypadMenuEntryEnabled() { return _keypadMenuEntryEnabled; }

    public byte GetKeytoneVolume() { return _keytoneVolume; }

    public byte GetBeepVolume() { return _beepVolume; }

    public byte GetBeepSoundFlag() { return _beepSoundFlag; }

    public byte GetBeepOnPowerOnEvent() { return _beepOnPowerOnEvent; }

    public byte GetBeepOnBarcodeScanEvent() { return _beepOnBarcodeScanEvent; }

    public byte GetBeepOnConnectionEvent() { return _beepOnConnectionEvent; }

    public Date GetDateTime() { return _dateTime; }

    public byte[] GetRKLSerialNumber() { return _rklSerialNumber; }

    public byte[] GetRKLSerialNumberSignature() { return _rklSerialNumberSignature; }

    public byte[] GetKDCPublicKey() { return _kdcPublicKey; }

    public byte[] GetKDCPublicKeySignature() { return _kdcPublicKeySignature; }

    public byte[] GetRandomNumber() { return _randomNumber; }

    public byte[] GetKICCSessionKeyBytes() { return _kiccSessionKeyBytes; }

    public KPOSKeyCheckValue[] GetKeyCheckValueList() { return _keyCheckValueList; }

    public byte GetSupportedLocales() { return _supportedLocales; }

    void setResultCode(final int resultCode) { _resultCode = resultCode; }

    /** The 2-byte result code at offset of the reply. */
    void setResultCode(final byte[] reply, final int offset)
    {
        // Example: bytes 0x00 0x05 give 5. copyOfRange pads with zero when the reply ends early,
        // so a reply cut after one byte reads that byte as the high byte.
        _resultCode = KDCConverter.ToInt(Arrays.copyOfRange(reply, offset, offset + 2));
    }

    /**
     * The whole buffer is scanned up to its first zero, so stale bytes after that zero are
     * ignored.
     */
    void setSerialNumber(final byte[] buffer) { _serialNumber = text(buffer, 0, buffer.length); }

    void setLoaderVersion(final byte[] buffer) { _loaderVersion = text(buffer, 0, buffer.length); }

    void setFirmwareVersion(final byte[] buffer) { _firmwareVersion = text(buffer, 0, buffer.length); }

    void setApplicationVersion(final byte[] buffer) { _applicationVersion = text(buffer, 0, buffer.length); }

    void setBluetoothVersion(final byte[] buffer) { _bluetoothVersion = text(buffer, 0, buffer.length); }

    void setBTName(final byte[] buffer) { _btName = text(buffer, 0, buffer.length); }

    /** The model number runs from offset to a zero byte or to the frame's CRC. */
    void setKTCHWModelNumber(final byte[] reply, final int offset) { _ktcHWModelNumber = text(reply, offset, reply.length - 2); }

    void setBarcodeType(final byte value) { _barcodeType = value; }

    void setBatteryStatus(final byte value) { _batteryStatus = value; }

    /** The 2-byte count at offset of the reply. */
    void setNumOfEMVBatchData(final byte[] reply, final int offset)
    {
        // Example: bytes 0x01 0x02 give 258.
        _numOfEMVBatchData = KDCConverter.ToInt(Arrays.copyOfRange(reply, offset, offset + 2));
    }

    void setCardEnableStatus(final byte value) { _cardEnableStatus = value; }

    void setKeypadMenuEntryEnabled(final byte value) { _keypadMenuEntryEnabled = value; }

    void setKeytoneVolume(final byte value) { _keytoneVolume = value; }

    void setBeepVolume(final byte value) { _beepVolume = value; }

    void setBeepSoundFlag(final byte value) { _beepSoundFlag = value; }

    void setBeepOnPowerOnEvent(final byte value) { _beepOnPowerOnEvent = value; }

    void setBeepOnBarcodeScanEvent(final byte value) { _beepOnBarcodeScanEvent = value; }

    void setBeepOnConnectionEvent(final byte value) { _beepOnConnectionEvent = value; }

    /** Year since 2000, month from 1, day, hour, minute, second. */
    void setDateTime(final byte year, final byte month, final byte day, final byte hour, final byte minute, final byte second)
    {
        final Calendar calendar = Calendar.getInstance();
        // clear() zeroes milliseconds and the other fields not set below, so the time does not
        // carry the current millisecond.
        calendar.clear();
        // Calendar months start at 0, so the device's month 1 becomes Calendar.JANUARY. The time
        // is read in the default time zone of Calendar.getInstance().
        calendar.set(2000 + year, month - 1, day, hour, minute, second);
        _dateTime = calendar.getTime();
    }

    /**
     * Copies the first length bytes, so later reuse of the caller's buffer does not change the
     * stored value. If length exceeds the data, copyOf pads with zeros.
     */
    void setRKLSerialNumber(final byte[] data, final int length) { _rklSerialNumber = Arrays.copyOf(data, length); }

    /**
     * Takes the whole array, with no length, as a copy.
     */
    void setRKLSerialNumberSignature(final byte[] data) { _rklSerialNumberSignature = data.clone(); }

    void setKDCPublicKey(final byte[] data, final int length) { _kdcPublicKey = Arrays.copyOf(data, length); }

    void setKDCPublicKeySignature(final byte[] data) { _kdcPublicKeySignature = data.clone(); }

    void setRandomNumber(final byte[] data, final int length) { _randomNumber = Arrays.copyOf(data, length); }

    void setKICCSessionKeyBytes(final byte[] data, final int length) { _kiccSessionKeyBytes = Arrays.copyOf(data, length); }

    /**
     * Unlike the byte-array setters, the array is stored as passed.
     */
    void setKeyCheckValueList(final KPOSKeyCheckValue[] list) { _keyCheckValueList = list; }

    /**
     * Kept as the raw byte; no KPOSLocale mapping happens here.
     */
    void setSupportedLocales(final byte value) { _supportedLocales = value; }
}
