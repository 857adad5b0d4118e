package pelvatia.kdc.sdk;

/**
 * Tells the app how starting or binding EzVSPService went.
 */
public interface KVSPServiceStateListener
{
    void onServiceStateChanged(KVSPServiceInfo serviceInfo);
}
