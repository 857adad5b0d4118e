package pelvatia.kdc.sdk;

/**
 * Receives the events of a POS reader.
 */
public interface KPOSDataReceivedListener
{
    void POSDataReceived(KPOSData data);
}
