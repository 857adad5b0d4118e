package pelvatia.kdc.sdk;

/**
 * Parses an MSR data packet received from the device.
 */
class KDCMSRPacket
{
    private final static String TAG  = "KDCMSRPacket";

    private byte[] _rawData;
    private byte[] _header;
    private byte[] _lengthBytes;
    private byte[] _symbology;
    private int    _numOfBarcodeData;
    private byte[] _barcodeData;
    private byte[] _trailer;
    private byte[] _checksum;

    private boolean _isValidPacket;

    private String _barcode = null;
    private KDCDeviceInfo _kdcDeviceInfo = null;

    /**
     * Initializes the KDCMSRPacket object with rawData
     */
    public KDCMSRPacket( byte[] rawData, KDCDeviceInfo kdcDeviceInfo )
    {
        _rawData = rawData;
        init( kdcDeviceInfo );
    }

    /**
     * Initializes the KDCMSRPacket object
     */
    private void init( KDCDeviceInfo kdcDeviceInfo )
    {
        // GetBarcode returns "" rather than null when the data is missing or cannot be parsed.
        _barcode = "";
        if( _rawData == null )
        {
            return;
        }

        // With null raw data this is never stored and no symbology is parsed, so
        // GetBarcodeSymbology must not be called on such a packet.
        _kdcDeviceInfo = kdcDeviceInfo;

        try
        {
            int offset = -1;
            int size = _rawData.length;
            // find the first 0x03 byte; the packet starts after it
            for( int i = 0; offset == -1 && i < size; i++ )
            {
                if( _rawData[i] == 3 )
                {
                    offset = i;
                }
            }
            if( offset > -1 )
            {
                // Layout after the 0x03 byte: a 3-byte header, a length (2 bytes on 2D models, 1
                // on 1D), 1 symbology byte, the barcode data, a 4-byte trailer and 1 checksum
                // byte.
                int idx = offset + 1;
                _header = new byte[3];
                _header[0] = _rawData[idx++];
                _header[1] = _rawData[idx++];
                _header[2] = _rawData[idx++];

                if( _kdcDeviceInfo.IsModel2D() )// If 2D model
                {
                    _lengthBytes = new byte[2];
                    _lengthBytes[0] = _rawData[idx++];
                    _lengthBytes[1] = _rawData[idx++];
                }
                else// If 1D model
                {
                    _lengthBytes = new byte[1];
                    _lengthBytes[0] = _rawData[idx++];
                }

                _symbology = new byte[1];
                _symbology[0] = _rawData[idx++];

                _numOfBarcodeData = KDCConverter.ToInt( _lengthBytes );
                // The length field counts more than the barcode data, e.g. a 1D length of 15
                // leaves 10 data bytes and a 2D length of 15 leaves 8.
                int dataLength = _numOfBarcodeData;
                if( _kdcDeviceInfo.IsModel2D() )// If 2D model
                {
                    dataLength -= 7;
                }
                else// If 1D model
                {
                    dataLength -= 5;
                }
                // Gets the barcode data excluding symbology
                _barcodeData = new byte[dataLength];
                System.arraycopy( _rawData, idx, _barcodeData, 0, dataLength );
                // Decoded with the platform default charset.
                _barcode = new String( _barcodeData );

                idx += dataLength;

                _trailer = new byte[4];
                System.arraycopy( _rawData, idx, _trailer, 0, 4 );

                // checksum byte follows the 4-byte trailer
                _checksum = new byte[1];
                _checksum[0] = _rawData[idx + 4];

                // The packet is valid only when mod256 accepts the checksum; any exception above,
                // such as a short buffer or a negative data length, leaves it false.
                _isValidPacket = KDCUtils.mod256( _header, _lengthBytes, _symbology, _barcodeData, _trailer, _checksum );
            }
        }
        catch( Exception e )
        {
            // a malformed packet is left invalid
        }
    }

    /**
     * Get parsed barcode data
     *
     *@return String barcode data
     */
    public String GetBarcode() { return _barcode; }

    /**
     * Get parsed barcode symbology
     *
     *@return Symbology type
     */
    public KDCConstants.Symbology GetBarcodeSymbology()
    {
        if( _kdcDeviceInfo.IsModel2D() )// If 2D model
        {
            return KDCConstants.Symbology.GetSymbologyBitC(_symbology[0]);
        }
        else// If 1D model
        {
            return KDCConstants.Symbology.GetSymbologyBitL(_symbology[0]);
        }
    }

    public boolean IsValidPacket()
    {
        return _isValidPacket;
    }
}
