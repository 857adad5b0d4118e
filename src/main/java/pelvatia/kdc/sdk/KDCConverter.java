package pelvatia.kdc.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between reader replies and values. Text replies carry numbers as decimal text;
 * binary fields are big-endian and unsigned.
 */
class KDCConverter
{
    /** A decimal text reply as an int; -1 when there is no reply or it is not a number. */
    static int ToInt32(final byte[] data)
    {
        if (data == null)
            return -1;
        try
        {
            return Integer.parseInt(new String(data).trim());
        }
        catch (final NumberFormatException e)
        {
            return -1;
        }
    }

    /** A big-endian unsigned binary field as an int; -1 when there is none. */
    static int ToInt(final byte[] data)
    {
        if (data == null)
            return -1;
        int value = 0;
        for (final byte b : data)
            value = (value << 8) | (b & 0xFF);
        return value;
    }

    /** The reply of an "enabled?" query: true when it is '1'. */
    static boolean ToBoolean(final byte[] data)
    {
        return data != null && data.length > 0 && data[0] == '1';
    }

    /** Whether every bit of the mask is set in the first byte of the reply. */
    static boolean ToBoolean(final byte[] data, final int mask)
    {
        return data != null && data.length > 0 && (data[0] & mask) == mask;
    }

    /** A time reply, the text form that KDCCommand sends; null when it cannot be read. */
    static Date ToDateTime(final byte[] data)
    {
        if (data == null)
            return null;
        try
        {
            return new SimpleDateFormat(KDCCommand.DATE_FORMAT, Locale.US).parse(new String(data).trim());
        }
        catch (final ParseException e)
        {
            return null;
        }
    }

    /**
     * The packed timestamp of a data packet, high bit first: year since 2000 (6 bits), month (4),
     * day (5), hour (5), minute (6), second (6).
     */
    static Date FourBytesToDateTime(final byte[] data)
    {
        final int v = ToInt(data);
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + (v >>> 26), ((v >>> 22) & 0x0F) - 1, (v >>> 17) & 0x1F, (v >>> 12) & 0x1F, (v >>> 6) & 0x3F, v & 0x3F);
        return calendar.getTime();
    }

    static byte[] To2ByteArray(final short value)
    {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    static byte[] To4ByteArray(final int value)
    {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    static String ToHexString(final byte value)
    {
        return String.format("%02X", value & 0xFF);
    }

    static String ToHexString(final int value)
    {
        return String.format("%02X", value);
    }

    /** length bytes from offset, each as two ASCII hex digits. */
    static byte[] HexArray2ASCIIHexArray(final byte[] data, final int offset, final int length)
    {
        final StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++)
            sb.append(ToHexString(data[i]));
        return sb.toString().getBytes();
    }
}
