package pelvatia.kdc.sdk;

/**
 * Receives magnetic stripe card data.
 */
public interface KDCMSRDataReceivedListener
{
    void MSRDataReceived(KDCData data);
}
