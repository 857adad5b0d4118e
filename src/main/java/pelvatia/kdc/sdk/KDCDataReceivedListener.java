package pelvatia.kdc.sdk;

/**
 * Receives the data that no dedicated listener takes.
 */
public interface KDCDataReceivedListener
{
    void DataReceived(KDCData data);
}
