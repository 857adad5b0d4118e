package pelvatia.kdc.sdk;

import java.util.Arrays;

/**
 * An event frame from a POS reader: 0x02, 'E', the 2-byte total length, the 2-byte event code,
 * the event data and the CRC16.
 */
public class KPOSData
{
    private final byte[] _frame;
    int                  _eventCode;
    byte[]               _data;

    KPOSData(final byte[] frame, final int length)
    {
        _frame = Arrays.copyOf(frame, length);
    }

    public int GetEventCode() { return _eventCode; }

    public byte[] GetData() { return _data; }

    /** Reads the event code and data; false when the frame is not a whole event frame. */
    boolean ParseData()
    {
        final int length = _frame.length;
        if (length < 8 || _frame[0] != 0x02 || _frame[1] != 'E' || KDCConverter.ToInt(Arrays.copyOfRange(_frame, 2, 4)) != length)
            return false;
        _eventCode = KDCConverter.ToInt(Arrays.copyOfRange(_frame, 4, 6));
        _data = Arrays.copyOfRange(_frame, 6, length - 2);
        return true;
    }
}
