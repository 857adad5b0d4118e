package pelvatia.kdc.sdk;

// Stand-in for a reader device, on the far side of Robolectric's Bluetooth socket. It holds no
// model of the device: it answers the wake-up W with '@', answers each command with the reply set
// for it and '@' (or '!' when told to fail), keeps the commands it received, and sends data
// packets and POS frames when asked.

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInReader
{
    private static final Map<String, StandInReader> READERS = new ConcurrentHashMap<>();
    private static final Set<BluetoothDevice>       BONDED  = Collections.synchronizedSet(new HashSet<>());

    private final BluetoothDevice            device;
    private final Map<String, byte[]>        replies  = new ConcurrentHashMap<>();
    private final Set<String>                failing  = ConcurrentHashMap.newKeySet();
    private final List<byte[]>               stored   = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    volatile boolean                         refuses;
    private volatile boolean                 is2D;
    private volatile ExecutorService         writer;
    private volatile OutputStream            toApp;
    private volatile int                     posResultCode;
    private volatile byte[]                  posPayload = new byte[0];

    private StandInReader(final BluetoothDevice device, final String serial, final String firmware)
    {
        this.device = device;
        replies.put("M", serial.getBytes(StandardCharsets.ISO_8859_1));
        replies.put("V", firmware.getBytes(StandardCharsets.ISO_8859_1));
        is2D = new KDCDeviceInfo(serial).IsModel2D();
    }

    /** A bonded device with this name, answered by a new stand-in with this serial and firmware. */
    public static StandInReader add(final String address, final String name, final String serial, final String firmware)
    {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BONDED.add(device);
        shadowOf(adapter).setBondedDevices(new HashSet<>(BONDED));
        final StandInReader reader = new StandInReader(device, serial, firmware);
        READERS.put(address, reader);
        return reader;
    }

    /** Forgets every stand-in and bonded device. */
    public static void removeAll()
    {
        for (final StandInReader reader : READERS.values())
            reader.close();
        READERS.clear();
        BONDED.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
    }

    static StandInReader find(final String address)
    {
        return READERS.get(address);
    }

    public BluetoothDevice device()
    {
        return device;
    }

    /** The reply to a command, chosen by the longest command name that the received text starts with. */
    public StandInReader reply(final String command, final String reply)
    {
        return reply(command, reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    public StandInReader reply(final String command, final byte[] reply)
    {
        replies.put(command, reply);
        failing.remove(command);
        return this;
    }

    /** Answers the command with '!'. */
    public StandInReader fail(final String command)
    {
        failing.add(command);
        return this;
    }

    public void refuseConnections(final boolean refuse)
    {
        refuses = refuse;
    }

    /** Records for "N" (their count) and "p" + index. */
    public void store(final byte[]... records)
    {
        stored.clear();
        stored.addAll(Arrays.asList(records));
    }

    /** The next command received, as text (ISO-8859-1), waiting up to 5 s; null when none came. */
    public String nextCommand() throws InterruptedException
    {
        return received.poll(5, TimeUnit.SECONDS);
    }

    /** The next received command that starts with the given name. */
    public String nextCommand(final String name) throws InterruptedException
    {
        for (String command = nextCommand(); command != null; command = nextCommand())
            if (command.startsWith(name))
                return command;
        return null;
    }

    /**
     * As a POS reader: the result code and payload of the 'S' frame that answers each command
     * frame; a null payload leaves command frames unanswered.
     */
    public void posReply(final int resultCode, final byte[] payload)
    {
        posResultCode = resultCode;
        posPayload = payload;
    }

    /** Takes the connection the app is listening for. */
    public void connectTo(final BluetoothServerSocket serverSocket)
    {
        final StandInShadows.Socket socket = (StandInShadows.Socket) org.robolectric.shadow.api.Shadow.extract(
                shadowOf(serverSocket).deviceConnected(device));
        attach(socket);
    }

    void attach(final StandInShadows.Socket socket)
    {
        close();
        toApp = socket.getInputStreamFeeder();
        writer = Executors.newSingleThreadExecutor();
        final InputStream fromApp = socket.getOutputStreamSink();
        final Thread thread = new Thread(() -> serve(fromApp), "StandInReader " + device.getAddress());
        thread.setDaemon(true);
        thread.start();
    }

    private void close()
    {
        if (writer != null)
            writer.shutdown();
    }

    // One write call of the app is one command: leading W wake-ups, then a text command or a POS
    // frame. Serving ends when either side closes.
    private void serve(final InputStream fromApp)
    {
        try
        {
            serveCommands(fromApp);
        }
        catch (final IllegalStateException e)
        {
            // the app closed the socket while a reply was on its way
        }
    }

    private void serveCommands(final InputStream fromApp)
    {
        final byte[] buffer = new byte[4096];
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while (true)
        {
            final int length;
            try
            {
                length = fromApp.read(buffer);
            }
            catch (final IOException e)
            {
                // The pipe blames a writer thread that has ended; the socket is still open.
                sleep();
                continue;
            }
            if (length < 0)
                return;
            int i = 0;
            if (frame.size() == 0)
                for (; i < length && buffer[i] == 'W'; i++)
                    send(new byte[] { '@' });
            if (i == length)
                continue;
            if (frame.size() > 0 || buffer[i] == 0x02)
            {
                frame.write(buffer, i, length - i);
                final byte[] bytes = frame.toByteArray();
                if (bytes.length >= 4 && bytes.length >= KDCConverter.ToInt(Arrays.copyOfRange(bytes, 2, 4)))
                {
                    frame.reset();
                    received.add(new String(bytes, StandardCharsets.ISO_8859_1));
                    if (posPayload != null)
                        send(posFrame('S', Arrays.copyOfRange(bytes, 4, 6), posResultCode, posPayload));
                }
                continue;
            }
            String command = new String(buffer, i, length - i, StandardCharsets.ISO_8859_1);
            command = command.replaceAll("[\r\n]+$", "");
            received.add(command);
            answer(command);
        }
    }

    private void answer(final String command)
    {
        if (command.startsWith("p") && !stored.isEmpty())
        {
            send(stored.get(Integer.parseInt(command.substring(1))));
            return;
        }
        String match = null;
        for (final String name : replies.keySet())
            if (command.startsWith(name) && (match == null || name.length() > match.length()))
                match = name;
        for (final String name : failing)
            if (command.startsWith(name) && (match == null || name.length() >= match.length()))
            {
                send(new byte[] { '!' });
                return;
            }
        final byte[] reply = command.equals("N") && match == null ? String.valueOf(stored.size()).getBytes() : match == null ? new byte[0] : replies.get(match);
        final byte[] withAck = Arrays.copyOf(reply, reply.length + 1);
        withAck[reply.length] = '@';
        send(withAck);
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep(10);
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes to the app from the stand-in's own writer thread, which lives as long as the connection. */
    public void send(final byte[] bytes)
    {
        try
        {
            writer.submit(() -> {
                toApp.write(bytes);
                toApp.flush();
                return null;
            }).get(5, TimeUnit.SECONDS);
        }
        catch (final Exception e)
        {
            throw new IllegalStateException("the app's side is closed", e);
        }
    }

    /**
     * A data packet: 0x03 (0xAA for NFC), the 3-byte length, the header length (2 bytes on a 2D
     * reader or for NFC, else 1), the type byte, the data, a 4-byte timestamp and a line feed.
     */
    public byte[] packet(final int type, final byte[] data, final boolean nfc, final int timestamp)
    {
        final boolean twoByteHeader = is2D || nfc;
        final int dataAndHeader = (twoByteHeader ? 2 : 1) + 1 + data.length + 4;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int total = dataAndHeader + 3;
        out.write(nfc ? 0xAA : 0x03);
        out.write(total >> 16);
        out.write(total >> 8);
        out.write(total);
        if (twoByteHeader)
        {
            out.write(dataAndHeader >> 8);
            out.write(dataAndHeader);
        }
        else
            out.write(dataAndHeader - 1);
        out.write(type);
        out.write(data, 0, data.length);
        out.write(KDCConverter.To4ByteArray(timestamp), 0, 4);
        out.write('\n');
        return out.toByteArray();
    }

    /** A reply frame: 'S', the command code, 4 bytes, the result code and the payload. */
    static byte[] posFrame(final char type, final byte[] code, final int resultCode, final byte[] payload)
    {
        final byte[] body = new byte[2 + 4 + 2 + payload.length];
        System.arraycopy(code, 0, body, 0, 2);
        System.arraycopy(KDCConverter.To2ByteArray((short) resultCode), 0, body, 6, 2);
        System.arraycopy(payload, 0, body, 8, payload.length);
        return frame(type, body);
    }

    /** An event frame: 'E', the event code and its data. */
    public static byte[] eventFrame(final int code, final byte[] data)
    {
        final byte[] body = new byte[2 + data.length];
        System.arraycopy(KDCConverter.To2ByteArray((short) code), 0, body, 0, 2);
        System.arraycopy(data, 0, body, 2, data.length);
        return frame('E', body);
    }

    // 0x02, the type, the 2-byte total length, the body and the CRC16 of all before it.
    private static byte[] frame(final char type, final byte[] body)
    {
        final int length = 4 + body.length + 2;
        final byte[] frame = new byte[length];
        frame[0] = 0x02;
        frame[1] = (byte) type;
        System.arraycopy(KDCConverter.To2ByteArray((short) length), 0, frame, 2, 2);
        System.arraycopy(body, 0, frame, 4, body.length);
        System.arraycopy(KDCConverter.To2ByteArray(KDCUtils.CalculateCRC16(frame, length - 2)), 0, frame, length - 2, 2);
        return frame;
    }
}
