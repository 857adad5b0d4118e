package pelvatia.kdc.sdk;

/**
 * Constants of the POS (payment) reader protocol.
 */
public class KPOSConstants
{
    /**
     * The DER prefix of a 2048-bit RSA public key (SubjectPublicKeyInfo up to the key bits); the
     * device takes the key without it.
     */
    static final byte[] SEQUENCE_HEADER = { 0x30, (byte) 0x82, 0x01, 0x22, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48,
                                            (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03, (byte) 0x82, 0x01,
                                            0x0F, 0x00 };

    /** Display languages: the id byte sent to the device and the charset its text is sent in. */
    public enum KPOSLocale
    {
        ENGLISH((byte) 0, "ISO-8859-1"), KOREAN((byte) 1, "EUC-KR"), JAPANESE((byte) 2, "Shift_JIS"), CHINESE((byte) 3, "GB2312");

        private final byte   _id;
        private final String _encoding;

        KPOSLocale(final byte id, final String encoding)
        {
            _id = id;
            _encoding = encoding;
        }

        public byte getId() { return _id; }

        public String getEncoding() { return _encoding; }
    }

    /** Alignment of a display line. */
    public enum KPOSAlign
    {
        LEFT, CENTER, RIGHT;

        public byte value() { return (byte) ordinal(); }
    }
}
