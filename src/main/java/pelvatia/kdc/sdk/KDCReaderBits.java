package pelvatia.kdc.sdk;

/**
 * Bits that the reader keeps one a feature, such as its enabled symbologies or barcode options:
 * two big-endian ints (8 bytes) on a 2D reader, one (4 bytes) on a 1D reader.
 */
abstract class KDCReaderBits
{
    private byte[] _raw;

    KDCReaderBits(final byte[] raw)
    {
        _raw = raw == null ? new byte[0] : raw;
    }

    /** The bits as the bytes that the constructor takes. */
    public byte[] GetBytes() { return _raw; }

    /** Fits the bits to the reader's model: 8 bytes on a 2D reader, 4 otherwise. */
    boolean Initialize(final KDCDeviceInfo deviceInfo)
    {
        final byte[] sized = new byte[deviceInfo.IsModel2D() ? 8 : 4];
        System.arraycopy(_raw, 0, sized, 0, Math.min(_raw.length, sized.length));
        final boolean fits = _raw.length == sized.length;
        _raw = sized;
        return fits;
    }

    /** The bits as hex text, sized to the given reader. */
    String GetCommand(final KDCDeviceInfo deviceInfo)
    {
        Initialize(deviceInfo);
        return new String(KDCConverter.HexArray2ASCIIHexArray(_raw, 0, _raw.length));
    }
}
