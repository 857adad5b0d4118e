package pelvatia.kdc.sdk;

/**
 * The MSR tracks the reader reads, one bit a track, as the reader reports them in hex text.
 */
public class KDCMSRTrack
{
    private final byte _tracks;

    public KDCMSRTrack(final byte[] raw)
    {
        byte tracks = 0;
        try
        {
            tracks = raw == null ? 0 : (byte) Integer.parseInt(new String(raw).trim(), 16);
        }
        catch (final NumberFormatException e)
        {
            e.printStackTrace();
        }
        _tracks = tracks;
    }

    public byte GetTracks() { return _tracks; }
}
