/*
 * Groups the reader's settings, reply codes and model data as nested enums, with static lookups
 * that turn a number the reader sends back into its constant. Every lookup except the password one
 * goes through two private helpers: byOrdinal for enums whose position is the wire value, and
 * byValue for enums that carry their own number, which lets gapped values such as 0, 5, 10 minutes
 * match. Both helpers give null for an unknown value, so callers must check the result. Symbology
 * lookups read KDCData's two maps instead of the enum's own order, and ModelConfig answers
 * capability questions from a letter string.
 */
package pelvatia.kdc.sdk;

import java.util.function.ToIntFunction;

/**
 * Constants of the reader protocol. Where a setter sends ordinal(), the declaration order is part
 * of the protocol: reordering constants changes the value sent. The static lookups map a reader
 * reply back to its constant and give null when nothing matches.
 */
public class KDCConstants
{
    /**
     * Checks bounds before indexing, so a reply of -1 (what KDCConverter.ToInt32 gives for a
     * missing or non-numeric reply) or any value past the last constant yields null instead of an
     * ArrayIndexOutOfBoundsException. Example: RereadDelay has four constants, so 3 gives
     * EXTRA_LONG and 4 gives null.
     */
    private static <T extends Enum<T>> T byOrdinal(final T[] values, final int ordinal)
    {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /**
     * Scans in declaration order and returns the first item whose extracted number equals value,
     * or null when none does. The enums that use it declare distinct numbers, so the first match
     * is the only one.
     */
    private static <T> T byValue(final T[] values, final ToIntFunction<T> valueOf, final int value)
    {
        for (final T item : values)
            if (valueOf.applyAsInt(item) == value)
                return item;
        return null;
    }

    public enum AESBitLengths
    {
        AES_128_BITS, AES_192_BITS, AES_256_BITS;

        public static AESBitLengths GetAESBitLengths(final int value) { return byOrdinal(values(), value); }
    }

    public enum AIMIDStatus
    {
        /**
         * The lookup below matches _value, not the position, so a reply of 1 maps to ENABLE
         * wherever that constant is declared.
         */
        DISABLE(0), ENABLE(1);

        private final int _value;

        AIMIDStatus(final int value) { _value = value; }

        public int GetAIMIDStatus() { return _value; }

        public static AIMIDStatus GetAIMIDStatus(final int value)
        {
            return byValue(values(), status -> status._value, value);
        }
    }

    public enum BluetoothAutoPowerOffDelay
    {
        /**
         * These minutes are not consecutive, so an ordinal lookup would be wrong: MINUTES_20 has
         * ordinal 3 but value 20. byValue maps a reply of 20 to it and a reply of 15 to null.
         */
        DISABLED(0), MINUTES_5(5), MINUTES_10(10), MINUTES_20(20), MINUTES_30(30), MINUTES_60(60), MINUTES_120(120);

        private final int _minutes;

        BluetoothAutoPowerOffDelay(final int minutes) { _minutes = minutes; }

        public int GetMinutes() { return _minutes; }

        public static BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffDelay(final int minutes)
        {
            return byValue(values(), delay -> delay._minutes, minutes);
        }
    }

    public enum BluetoothAutoPowerOnDelay
    {
        /**
         * The ordinal is the wire value. SECONDS_5 is ordinal 4, so a reply of 4 means five
         * seconds, and no constant stands for four seconds.
         */
        NO_DELAY, SECONDS_1, SECONDS_2, SECONDS_3, SECONDS_5;

        public static BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay(final int value) { return byOrdinal(values(), value); }
    }

    public enum ButtonLockType { UP_DOWN_SCAN, SCAN_BUTTON_ONLY, ALL_BUTTONS }

    public enum DataDelimiter { NONE, TAB, SPACE, COMMA, SEMICOLON }

    public enum DataFormat
    {
        BARCODE_ONLY, PACKET_DATA;

        public static DataFormat GetDataFormat(final int value) { return byOrdinal(values(), value); }
    }

    public enum DataProcess
    {
        WEDGE_ONLY, STORE_ONLY, WEDGE_AND_STORE;

        public static DataProcess GetDataProcess(final int value) { return byOrdinal(values(), value); }
    }

    public enum DataTerminator
    {
        NONE, CR, LF, CR_LF, TAB;

        /** The reply is the ordinal as decimal text. */
        public static DataTerminator GetDataTerminator(final String value)
        {
            try
            {
                // A null reply returns null before parsing. trim drops spaces and line ends, so "
                // 3\r" becomes 3, which is CR_LF. Text that is not a number throws
                // NumberFormatException, caught below. Numbers outside 0–4 fail byOrdinal's bounds
                // check. Both cases give null.
                return value == null ? null : byOrdinal(values(), Integer.parseInt(value.trim()));
            }
            catch (final NumberFormatException e)
            {
                return null;
            }
        }
    }

    public enum DataType { BARCODE, NFC, MSR, GPS, UNKNOWN }

    public enum DisplayFormat
    {
        DATA_ONLY(0), TYPE_AND_DATA(1);

        private final int _value;

        DisplayFormat(final int value) { _value = value; }

        public int GetDisplayFormat() { return _value; }
    }

    public enum FontSize { SMALL, MEDIUM, LARGE }

    public enum GPSPowerMode
    {
        CONTINUOUS(0), POWER_SAVE(1);

        private final int _value;

        GPSPowerMode(final int value) { _value = value; }

        public int GetGPSPowerMode() { return _value; }

        public static GPSPowerMode GetGPSPowerMode(final int value)
        {
            return byValue(values(), mode -> mode._value, value);
        }
    }

    public enum LEDState { OFF, RED, GREEN, ORANGE }

    public enum MSRCardType
    {
        ISO_ABA, AAMVA, CUSTOM;

        public static MSRCardType GetMSRCardType(final int value) { return byOrdinal(values(), value); }
    }

    public enum MSRDataEncryption
    {
        DISABLED, AES;

        public static MSRDataEncryption GetMSRDataEncryption(final int value) { return byOrdinal(values(), value); }
    }

    public enum MSRDataType
    {
        TEXT, PACKET;

        public static MSRDataType GetMSRDataType(final int value) { return byOrdinal(values(), value); }
    }

    public enum MSRTrackSeparator
    {
        NONE, SPACE, COMMA, SEMICOLON, CR, LF, TAB;

        public static MSRTrackSeparator GetMSRTrackSeparator(final int value) { return byOrdinal(values(), value); }
    }

    /** Flash split between program and data memory, in megabytes. */
    public enum MemoryConfiguration
    {
        MEMORY_0P5M_3P5M(0), MEMORY_1M_3M(1), MEMORY_2M_2M(2), MEMORY_3M_1M(3);

        private final int _value;

        MemoryConfiguration(final int value) { _value = value; }

        public int GetMemoryConfiguration() { return _value; }

        public static MemoryConfiguration GetMemoryConfiguration(final int value)
        {
            return byValue(values(), configuration -> configuration._value, value);
        }
    }

    public enum MessageTextAttribute { NORMAL_TEXT, REVERSE_TEXT }

    /**
     * Reader models. The model number is the third character of the serial number; UNKNOWN has
     * none, so it matches no serial. Capabilities, one letter each: 2 = 2D imager, M = MSR,
     * N = NFC, G = GPS, U = UHF, C = CDMA, W = WiFi, K = keypad, V = vibrator, D = display,
     * B = barcode, P = POS, S = passport, F = fingerprint.
     */
    public enum ModelConfig
    {
        /**
         * The empty capability string makes every Is* check false for UNKNOWN.
         */
        UNKNOWN("", "UNKNOWN", ""),
        KDC20D("A", "KDC20D", "2B"),
        KDC250P("B", "KDC250P", "MNKDP"),
        KDC350D2("C", "KDC350D2", "2MNGKVDB"),
        KDC350L2WiFi("D", "KDC350L2WiFi", "WVDB"),
        KDC400P("E", "KDC400P", "2MNKVDBP"),
        KDC500("F", "KDC500", "2MNKVDBP"),
        KBMXP67("G", "KBMXP67", "2B");

        private final String _modelNumber;
        private final String _modelName;
        private final String _capabilities;

        ModelConfig(final String modelNumber, final String modelName, final String capabilities)
        {
            _modelNumber = modelNumber;
            _modelName = modelName;
            _capabilities = capabilities;
        }

        public String GetModelNumber() { return _modelNumber; }

        public String GetModelName() { return _modelName; }

        /**
         * indexOf finds the letter anywhere, so the letter order in the string does not matter.
         * KDC350D2's "2MNGKVDB" holds G, so its IsGPS is true; KDC400P's string lacks G, so its
         * IsGPS is false. No listed model carries U, C, S or F, so IsUHF, IsCDMA, IsPassport and
         * IsFingerPrint are false for each constant as declared. Adding one of those letters to a
         * model's string turns its check on.
         */
        private boolean has(final char capability) { return _capabilities.indexOf(capability) >= 0; }

        public boolean Is2DModel() { return has('2'); }
        public boolean IsMSR() { return has('M'); }
        public boolean IsNFC() { return has('N'); }
        public boolean IsGPS() { return has('G'); }
        public boolean IsUHF() { return has('U'); }
        public boolean IsCDMA() { return has('C'); }
        public boolean IsWiFi() { return has('W'); }
        public boolean IsKeypad() { return has('K'); }
        public boolean IsVib() { return has('V'); }
        public boolean IsDisp() { return has('D'); }
        public boolean IsBarcode() { return has('B'); }
        public boolean IsPOS() { return has('P'); }
        public boolean IsPassport() { return has('S'); }
        public boolean IsFingerPrint() { return has('F'); }
    }

    public enum NFCDataFormat
    {
        PACKET, HEX_STRING, ASCII;

        public static NFCDataFormat GetNFCDataFormat(final int value) { return byOrdinal(values(), value); }
    }

    public enum OperationMode
    {
        NORMAL(0), APPLICATION(1);

        private final int _mode;

        OperationMode(final int mode) { _mode = mode; }

        public int GetMode() { return _mode; }

        public static OperationMode GetOperationMode(final int value)
        {
            return byValue(values(), mode -> mode._mode, value);
        }
    }

    public enum PartialDataAction
    {
        ERASE, SELECT;

        public static PartialDataAction GetActionFlag(final int value) { return byOrdinal(values(), value); }
    }

    /** The characters a menu password may hold, upper-case letters and digits. */
    public enum PasswordValue
    {
        /**
         * GetPasswordValue indexes by this order: the digits hold ordinals 0–9 and the letters
         * 10–35, so inserting a constant shifts every mapping after it.
         */
        D0, D1, D2, D3, D4, D5, D6, D7, D8, D9,
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z;

        public static PasswordValue GetPasswordValue(final char c)
        {
            // '7' gives values()[7], which is D7. 'C' gives values()[10 + 2], which is C.
            if (c >= '0' && c <= '9')
                return values()[c - '0'];
            if (c >= 'A' && c <= 'Z')
                return values()[10 + c - 'A'];
            // Lower-case letters and every other character give null, because nothing is
            // upper-cased first.
            return null;
        }
    }

    public enum RecordDelimiter { NONE, LF, CR, CRnLF, TAB }

    public enum RereadDelay
    {
        SHORT, MEDIUM, LONG, EXTRA_LONG;

        public static RereadDelay GetRereadDelay(final int value) { return byOrdinal(values(), value); }
    }

    /** Minutes of idle time before the reader sleeps; 0 never sleeps. */
    public enum SleepTimeout
    {
        /**
         * The lookup goes by minutes: 5 gives MINUTES_5 (ordinal 3), while 3 matches nothing and
         * gives null.
         */
        DISABLED(0), MINUTES_1(1), MINUTES_2(2), MINUTES_5(5), MINUTES_10(10), MINUTES_30(30), MINUTES_60(60);

        private final int _minutes;

        SleepTimeout(final int minutes) { _minutes = minutes; }

        public int GetSleepTimeout() { return _minutes; }

        public static SleepTimeout GetSleepTimeout(final int minutes)
        {
            return byValue(values(), timeout -> timeout._minutes, minutes);
        }
    }

    /**
     * Barcode symbologies. A 2D (camera) reader and a 1D (laser) reader number them differently:
     * the type byte of a packet is the symbology's bit in KDCData's camera or laser map.
     */
    public enum Symbology
    {
        /**
         * Declaration order here is not the packet numbering, which comes from KDCData's maps. The
         * camera map skips PLESSEY and the laser map stops after GS1_EXPANDED, so a constant's
         * ordinal can differ from its type byte: PDF417 is ordinal 20 but camera byte 19.
         */
        UPCA, UPCE, UPCE1, EAN8, EAN13, CODE39, CODE39_FULL_ASCII, CODE93, CODE128, GS1_128, CODABAR, CODE11,
        INTERLEAVED_2OF5, INDUSTRIAL_2OF5, MATRIX_2OF5, MSI, PLESSEY, GS1_OMNI, GS1_LIMITED, GS1_EXPANDED, PDF417,
        MICRO_PDF417, QR_CODE, DATA_MATRIX, AZTEC, MAXICODE;

        /**
         * The byte widens to int, so a byte above 0x7F arrives negative and gives null. From the
         * camera map, 16 gives GS1_OMNI, 24 gives MAXICODE, and 25 or more gives null.
         */
        public static Symbology GetSymbologyBitC(final byte bit) { return byOrdinal(KDCData._cameraSymbologyMap, bit); }

        /**
         * The laser map has PLESSEY at 16 and ends with GS1_EXPANDED at 19. The same byte 16
         * therefore gives PLESSEY here but GS1_OMNI from the camera map, and 20 gives null.
         */
        public static Symbology GetSymbologyBitL(final byte bit) { return byOrdinal(KDCData._laserSymbologyMap, bit); }
    }

    /** NONE turns the beep off; LOW and HIGH are the reader's volumes 0 and 1, plus one. */
    public enum Volume
    {
        NONE, LOW, HIGH;

        public static Volume GetVolume(final int value) { return byOrdinal(values(), value); }
    }

    public enum WiFiProtocol { UDP, TCP }
}
