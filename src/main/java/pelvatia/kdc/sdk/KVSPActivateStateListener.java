package pelvatia.kdc.sdk;

/**
 * Called on the main thread once communication through EzVSPService is active.
 */
public interface KVSPActivateStateListener
{
    void onActivated();
}
