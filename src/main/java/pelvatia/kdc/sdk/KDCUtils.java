package pelvatia.kdc.sdk;

/**
 * Checksums of the reader protocol.
 */
class KDCUtils
{
    /** CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) over the first length bytes. */
    static short CalculateCRC16(final byte[] data, final int length)
    {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++)
        {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return (short) crc;
    }

    /** Whether the checksum byte equals the sum of all bytes of the other parts, modulo 256. */
    static boolean mod256(final byte[] header, final byte[] length, final byte[] symbology, final byte[] data, final byte[] trailer,
                          final byte[] checksum)
    {
        int sum = 0;
        for (final byte[] part : new byte[][] { header, length, symbology, data, trailer })
            for (final byte b : part)
                sum += b & 0xFF;
        return (sum & 0xFF) == (checksum[0] & 0xFF);
    }
}
