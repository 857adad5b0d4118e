package pelvatia.kdc.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A text command to the reader: the command name, its argument and a terminator. Numbers and flags
 * are sent as decimal text (several numbers separated by commas), a time as yyMMddHHmmss, and a
 * length-prefixed payload as a 2-byte big-endian length followed by the payload bytes.
 */
class KDCCommand
{
    static final String DATE_FORMAT = "yyMMddHHmmss";

    private final byte[] _command;
    private String       _terminator = "\n";
    private int          _waitTime   = -1;

    KDCCommand(final String command)
    {
        this(command, (String) null);
    }

    KDCCommand(final String command, final String argument)
    {
        _command = (argument == null ? command : command + argument).getBytes();
    }

    KDCCommand(final String command, final boolean value)
    {
        this(command, value ? "1" : "0");
    }

    KDCCommand(final String command, final int value)
    {
        this(command, String.valueOf(value));
    }

    KDCCommand(final String command, final int value1, final int value2)
    {
        this(command, value1 + "," + value2);
    }

    KDCCommand(final String command, final int value1, final int value2, final int value3)
    {
        this(command, value1 + "," + value2 + "," + value3);
    }

    KDCCommand(final String command, final Date time)
    {
        this(command, new SimpleDateFormat(DATE_FORMAT, Locale.US).format(time));
    }

    KDCCommand(final String command, final int length, final String payload)
    {
        this(command, length, payload.getBytes());
    }

    KDCCommand(final String command, final int length, final byte[] payload)
    {
        final byte[] name = command.getBytes();
        _command = new byte[name.length + 2 + length];
        System.arraycopy(name, 0, _command, 0, name.length);
        System.arraycopy(KDCConverter.To2ByteArray((short) length), 0, _command, name.length, 2);
        System.arraycopy(payload, 0, _command, name.length + 2, length);
    }

    /** A command with its own wait, in units of 10 ms. */
    KDCCommand(final String command, final String argument, final int waitTime)
    {
        this(command, argument);
        _waitTime = waitTime;
    }

    void setTerminator(final String terminator)
    {
        _terminator = terminator;
    }

    int GetWaitTime()
    {
        return _waitTime;
    }

    byte[] GetCommandWoTerminator()
    {
        return _command.clone();
    }

    byte[] GetCommandBytes()
    {
        final byte[] terminator = _terminator.getBytes();
        final byte[] bytes = new byte[_command.length + terminator.length];
        System.arraycopy(_command, 0, bytes, 0, _command.length);
        System.arraycopy(terminator, 0, bytes, _command.length, terminator.length);
        return bytes;
    }
}
