package pelvatia.kdc.sdk;

/**
 * The check value of one key on a POS reader: the key's index, its 4-byte KCV and the 3 bytes
 * that follow it in the reply, kept as they are.
 */
public class KPOSKeyCheckValue
{
    final short  _keyIndex;
    final byte[] _kcv;
    final byte[] _remaining;

    KPOSKeyCheckValue(final short keyIndex, final byte[] kcv, final byte[] remaining)
    {
        _keyIndex = keyIndex;
        _kcv = kcv;
        _remaining = remaining;
    }

    public short GetKeyIndex() { return _keyIndex; }

    public byte[] GetKCV() { return _kcv; }

    public byte[] GetRemaining() { return _remaining; }
}
