/*
 * Holds one decoded reader item in package-private fields with no setters, filled directly from
 * within the package, and public getters that return them unchanged. The array getters hand out
 * the stored array itself. The type-test methods sort a packet's type byte by range: below a
 * symbology map's length is a barcode, 100 and 101 are plain and encrypted MSR, 102 or 103 is GPS
 * depending on the reader, and 112 upward is an NFC tag. The two symbology maps are also the
 * lookup tables for KDCConstants.Symbology.
 */
package pelvatia.kdc.sdk;

import java.util.Date;

import static pelvatia.kdc.sdk.KDCConstants.Symbology.*;

/**
 * One item of data from the reader: a barcode, MSR card, NFC tag or GPS location, with the record
 * built from it. The type byte of a packet tells the kind: a barcode symbology's bit (camera or
 * laser map), an MSR or GPS code, or an NFC tag type from 112 on.
 */
public class KDCData
{
    /**
     * The index is the type byte: 25 entries, so camera bytes 0–24 are barcodes.
     */
    static final KDCConstants.Symbology[] _cameraSymbologyMap = {
            UPCA, UPCE, UPCE1, EAN8, EAN13, CODE39, CODE39_FULL_ASCII, CODE93, CODE128, GS1_128, CODABAR, CODE11, INTERLEAVED_2OF5,
            INDUSTRIAL_2OF5, MATRIX_2OF5, MSI, GS1_OMNI, GS1_LIMITED, GS1_EXPANDED, PDF417, MICRO_PDF417, QR_CODE, DATA_MATRIX, AZTEC,
            MAXICODE };
    /**
     * 20 entries, bytes 0–19. It holds PLESSEY at 16 and no 2D symbologies.
     */
    static final KDCConstants.Symbology[] _laserSymbologyMap = {
            UPCA, UPCE, UPCE1, EAN8, EAN13, CODE39, CODE39_FULL_ASCII, CODE93, CODE128, GS1_128, CODABAR, CODE11, INTERLEAVED_2OF5,
            INDUSTRIAL_2OF5, MATRIX_2OF5, MSI, PLESSEY, GS1_OMNI, GS1_LIMITED, GS1_EXPANDED };
    /**
     * The index is the type byte minus NFC_TYPE_BASE, so bytes 112–118 name a tag type; 115 gives
     * MIFARE_ULTRALIGHT_C.
     */
    static final String[] _nfcTagType = {
            "ISO14443A", "ISO14443B", "MIFARE_ULTRALIGHT", "MIFARE_ULTRALIGHT_C", "MIFARE_CLASSIC", "FELICA", "ISO15693" };

    static final int NFC_TYPE_BASE     = 112;
    static final int MSR_TYPE          = 100;
    static final int MSR_ENCRYPTED_TYPE = 101;
    static final int GPS_TYPE_2D       = 102;
    static final int GPS_TYPE_1D       = 103;

    KDCConstants.DataType   _dataType;
    KDCConstants.Symbology  _barcodeSymbology;
    String                  _nfcTag;
    boolean                 _isEncrypted;
    String                  _gpsData;
    int                     _dataAndHeaderLength;
    int                     _dataLength;
    byte[]                  _rawData;
    String                  _data;
    Date                    _timestamp;
    byte[]                  _msrRawData;
    String                  _msrData;
    String                  _nfcUID;
    String                  _nfcUIDReversed;
    byte[]                  _nfcRawData;
    String                  _nfcData;
    String                  _record;

    public String GetData() { return _data; }

    public String GetMSRData() { return _msrData; }

    public String GetNFCUIDReversed() { return _nfcUIDReversed; }

    public String GetNFCData() { return _nfcData; }

    public KDCConstants.DataType GetDataType() { return _dataType; }

    public KDCConstants.Symbology GetBarcodeSymbology() { return _barcodeSymbology; }

    public String GetNFCTagType() { return _nfcTag; }

    public boolean IsEncrypted() { return _isEncrypted; }

    public String GetGPSData() { return _gpsData; }

    public byte[] GetDataBytes() { return _rawData; }

    public int GetDataBytesLength() { return _dataLength; }

    public Date GetTimestamp() { return _timestamp; }

    public byte[] GetMSRDataBytes() { return _msrRawData; }

    public String GetNFCUID() { return _nfcUID; }

    public byte[] GetNFCDataBytes() { return _nfcRawData; }

    public String GetRecord() { return _record; }

    boolean IsBarcodeData(final boolean is2D, final int type)
    {
        // Uses the same bound as the map lookups: type 22 is a barcode (QR_CODE) on a 2D reader
        // but not on a 1D reader, whose map ends at 19.
        return type >= 0 && type < (is2D ? _cameraSymbologyMap : _laserSymbologyMap).length;
    }

    boolean IsNFCData(final int type)
    {
        return type >= NFC_TYPE_BASE && type < NFC_TYPE_BASE + _nfcTagType.length;
    }

    boolean IsMSRNonEncrypted(final int type)
    {
        return type == MSR_TYPE;
    }

    boolean IsMSREncrypted(final int type)
    {
        return type == MSR_ENCRYPTED_TYPE;
    }

    boolean IsGPSData(final boolean is2D, final int type)
    {
        // The GPS code depends on the reader kind, so 103 from a 2D reader is not GPS data.
        return type == (is2D ? GPS_TYPE_2D : GPS_TYPE_1D);
    }
}
