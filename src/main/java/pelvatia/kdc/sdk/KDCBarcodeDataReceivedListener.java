package pelvatia.kdc.sdk;

/**
 * Receives each barcode read.
 */
public interface KDCBarcodeDataReceivedListener
{
    void BarcodeDataReceived(KDCData data);
}
