package pelvatia.kdc.sdk;

/**
 * The outcome of one command: whether the reader acknowledged it, and the reply bytes that came
 * before the acknowledgement (null when there were none).
 */
class KDCCommandResult
{
    private final Object _command;
    private byte[]       _rawResult;
    private boolean      _status;

    KDCCommandResult(final KDCCommand command)
    {
        _command = command;
    }

    KDCCommandResult(final KPOSCommand command)
    {
        _command = command;
    }

    void setRawResult(final byte[] rawResult)
    {
        _rawResult = rawResult;
    }

    void setStatus(final boolean status)
    {
        _status = status;
    }

    byte[] getRawResult()
    {
        return _rawResult;
    }

    boolean getStatus()
    {
        return _status;
    }

    /** The reply as text, or null when no data came back. */
    String getResult()
    {
        return _rawResult == null ? null : new String(_rawResult);
    }
}
