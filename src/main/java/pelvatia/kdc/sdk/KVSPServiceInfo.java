package pelvatia.kdc.sdk;

/**
 * The state of EzVSPService as seen by a reader that starts or binds it.
 */
public class KVSPServiceInfo
{
    public enum KVSPState
    {
        CONNECTED, DISCONNECTED, NULL_POINTER, SERVICE_NOT_EXIST, SECURITY_PROBLEM, START_SERVICE_FAILED, BIND_SERVICE_FAILED
    }

    KVSPState _stateCode = KVSPState.DISCONNECTED;

    public KVSPState GetStateCode() { return _stateCode; }

    void setStateCode(final KVSPState stateCode)
    {
        _stateCode = stateCode;
    }
}
