package pelvatia.kdc.sdk;

/**
 * EMV tags in TLV form that the app sends back to a POS reader.
 */
public class KPOSEMVTagList
{
    private final byte[] _tlvs;

    public KPOSEMVTagList(final byte[] tlvs)
    {
        _tlvs = tlvs.clone();
    }

    /** The number of TLV bytes. */
    short GetLength() { return (short) _tlvs.length; }

    byte[] GetTLVs() { return _tlvs; }
}
