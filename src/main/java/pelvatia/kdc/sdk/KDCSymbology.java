package pelvatia.kdc.sdk;

/**
 * The enabled barcode symbologies of a reader.
 */
public class KDCSymbology extends KDCReaderBits
{
    public KDCSymbology(final byte[] raw)
    {
        super(raw);
    }
}
