package pelvatia.kdc.sdk;

/**
 * The enabled barcode options of a reader.
 */
public class KDCBarcodeOption extends KDCReaderBits
{
    public KDCBarcodeOption(final byte[] raw)
    {
        super(raw);
    }
}
