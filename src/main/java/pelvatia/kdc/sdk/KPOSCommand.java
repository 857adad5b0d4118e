package pelvatia.kdc.sdk;

/**
 * A binary command to a POS reader, sent as one frame: 0x02, 'S', the 2-byte total length
 * (header and CRC included), the 2-byte command code, the parameters and the CRC16 of everything
 * before it, all high byte first.
 */
class KPOSCommand
{
    private final byte[] _frame;

    KPOSCommand(final byte[] code)
    {
        this(code, new byte[0]);
    }

    KPOSCommand(final byte[] code, final byte[] params)
    {
        final int length = 4 + code.length + params.length + 2;
        _frame = new byte[length];
        _frame[0] = 0x02;
        _frame[1] = 'S';
        System.arraycopy(KDCConverter.To2ByteArray((short) length), 0, _frame, 2, 2);
        System.arraycopy(code, 0, _frame, 4, code.length);
        System.arraycopy(params, 0, _frame, 4 + code.length, params.length);
        System.arraycopy(KDCConverter.To2ByteArray(KDCUtils.CalculateCRC16(_frame, length - 2)), 0, _frame, length - 2, 2);
    }

    byte[] GetCommandBytes()
    {
        return _frame.clone();
    }
}
