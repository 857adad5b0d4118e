package pelvatia.kdc.sdk;

/**
 * Receives GPS locations, alone or attached to a barcode.
 */
public interface KDCGPSDataReceivedListener
{
    void GPSDataReceived(KDCData data);
}
