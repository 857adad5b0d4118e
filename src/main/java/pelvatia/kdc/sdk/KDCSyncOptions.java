package pelvatia.kdc.sdk;

/**
 * What a record built from received data holds besides the data, and its delimiters.
 */
class KDCSyncOptions
{
    boolean                        _attachType;
    boolean                        _attachSerialNumber;
    boolean                        _attachTimestamp;
    boolean                        _attachLocation;
    KDCConstants.DataDelimiter     _dataDelimiter;
    KDCConstants.RecordDelimiter   _recordDelimiter;
}
