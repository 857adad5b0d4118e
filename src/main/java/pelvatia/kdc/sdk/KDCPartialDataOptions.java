package pelvatia.kdc.sdk;

/**
 * Which part of the data the reader keeps or drops: from a starting position, a length of
 * characters, and whether that part is selected or erased.
 */
public class KDCPartialDataOptions
{
    private final int                            _startingPosition;
    private final int                            _length;
    private final KDCConstants.PartialDataAction _action;

    public KDCPartialDataOptions(final int startingPosition, final int length, final KDCConstants.PartialDataAction action)
    {
        _startingPosition = startingPosition;
        _length = length;
        _action = action;
    }

    public int GetStartingPosition() { return _startingPosition; }

    public int GetLength() { return _length; }

    public KDCConstants.PartialDataAction GetDataAction() { return _action; }
}
