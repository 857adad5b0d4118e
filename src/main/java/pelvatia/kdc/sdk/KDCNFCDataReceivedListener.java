package pelvatia.kdc.sdk;

/**
 * Receives NFC tag reads.
 */
public interface KDCNFCDataReceivedListener
{
    void NFCDataReceived(KDCData data);
}
