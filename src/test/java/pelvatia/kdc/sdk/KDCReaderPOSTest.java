/*
 * Tests KDCReader's POS path against a StandInReader registered as a KDC400 device. Each test
 * sets, with posReply, the 'S' frame the StandInReader sends back for each command frame, then
 * calls a _POS method and checks its result and, through nextFrame, the frame that was sent.
 * Replies must be set before the call, because the StandInReader answers as soon as a frame is
 * complete. A null payload leaves a call blocked, so the test can act while it waits and then
 * release it with a frame of its own.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** POS commands, their results and POS events, against a stand-in KDC400P, a POS model. */
@RunWith(RobolectricTestRunner.class)
public class KDCReaderPOSTest
{
    /**
     * One Events object is passed as each of the seven listeners.
     */
    private final Events  events = new Events();
    private StandInReader standIn;
    private KDCReader     reader;

    @Before
    public void connect()
    {
        // The call checks that this serial and name give a POS-capable reader, so every test stops
        // here otherwise.
        standIn = StandInReader.add("00:11:22:33:44:08", "KDC400", "12E4567890", "1.00");
        reader = new KDCReader(standIn.device(), events, events, events, events, events, events, events, false);
        assertTrue(reader.IsPOSSupported());
    }

    @After
    public void tearDown()
    {
        // removeAll shuts down each StandInReader's writer and empties the bonded set, so the next
        // test's add starts from no devices.
        reader.Dispose();
        StandInReader.removeAll();
    }

    // The next command frame with this code, skipping the frames of earlier commands.
    private byte[] nextFrame(final int code) throws InterruptedException
    {
        // Frames of earlier commands stay queued until read, so the loop discards them in order
        // until the code matches.
        while (true)
        {
            // nextCommand waits up to 5 s and returns null when nothing arrives; getBytes on that
            // null throws and fails the test. ISO-8859-1 turns each char back into exactly one
            // byte.
            final byte[] frame = standIn.nextCommand("\2").getBytes(StandardCharsets.ISO_8859_1);
            // Bytes 4 and 5 of a frame hold the command code, after 0x02, the type and the 2-byte
            // length.
            if (KDCConverter.ToInt(Arrays.copyOfRange(frame, 4, 6)) == code)
                return frame;
        }
    }

    @Test
    public void commandSendsItsFrameAndReturnsTheDeviceResultCode() throws Exception
    {
        // The reply's result code, 0x0102, must come back unchanged as the method's return value.
        standIn.posReply(0x0102, new byte[0]);
        assertEquals(0x0102, reader.SetBeepSound_POS((short) 3, (short) 300, true, false, true, false));
        final byte[] frame = nextFrame(0x4621);
        // 0x02, 'S', the total length 14, the code 0x46 0x21, then six bytes built from the call's
        // arguments.
        assertArrayEquals(new byte[] { 2, 'S', 0, 14, 0x46, 0x21, 3, 44, 1, 0, 1, 0 }, Arrays.copyOf(frame, 12));
        // The last two bytes are the CRC16 of the 12 before them: 12 + 2 = 14, the length field.
        assertArrayEquals(KDCConverter.To2ByteArray(KDCUtils.CalculateCRC16(frame, 12)), Arrays.copyOfRange(frame, 12, 14));
    }

    @Test
    public void busyNotActivatedAndBadArgumentsAreRefusedWithoutSending() throws Exception
    {
        // Without a posReply call the StandInReader would answer 0 with an empty payload, so 514
        // is KDCReader's own answer to the argument 3.
        assertEquals(514, reader.BeginRKLMode_POS((short) 3));

        standIn.posReply(0, null);
        // Run on another thread, because with no reply the call blocks.
        final CompletableFuture<Integer> pending = CompletableFuture.supplyAsync(() -> reader.FindMyKDC_POS((short) 2));
        // Once this frame arrives, FindMyKDC_POS is known to be waiting, so the next call overlaps
        // it.
        nextFrame(0x410A);
        // A second command while one is pending returns 3.
        assertEquals(3, reader.ClearDisplay_POS());
        // An 'S' frame with code 0x410A and result 0 releases the pending call.
        standIn.send(StandInReader.posFrame('S', new byte[] { 0x41, 0x0A }, 0, new byte[0]));
        assertEquals(0, (int) pending.get());

        reader.SetVSPServiceContext(RuntimeEnvironment.getApplication());
        assertEquals(5, reader.ClearDisplay_POS());
        // The wait drains every remaining command, so this also shows that neither refused
        // ClearDisplay_POS call sent a frame.
        assertNull(standIn.nextCommand("\2"));
    }

    @Test
    public void deviceStatusFillsItsFieldsFromTheReplyOffsets() throws Exception
    {
        // Each field sits at the offset GetDeviceStatus_POS reads it from, with zero bytes between
        // the fields.
        final byte[] payload = new byte[97];
        System.arraycopy("SN12345678".getBytes(), 0, payload, 0, 10);
        System.arraycopy("LDR1.0".getBytes(), 0, payload, 10, 6);
        System.arraycopy("FW2.1".getBytes(), 0, payload, 22, 5);
        System.arraycopy("APP3".getBytes(), 0, payload, 34, 4);
        System.arraycopy("BT4.2".getBytes(), 0, payload, 58, 5);
        payload[70] = 7;
        payload[72] = 80;
        // Bytes 73 and 74 form one big-endian count: 1 × 256 + 2 = 258.
        payload[73] = 1;
        payload[74] = 2;
        System.arraycopy("KDC400-1234".getBytes(), 0, payload, 75, 11);
        payload[89] = 3;
        payload[94] = 1;
        standIn.posReply(0, payload);
        final KPOSResult status = reader.GetDeviceStatus_POS();
        assertEquals(0, status.GetResultCode());
        // The zero bytes that pad each text field are not part of the decoded strings.
        assertEquals("SN12345678", status._serialNumber);
        assertEquals("LDR1.0", status._loaderVersion);
        assertEquals("FW2.1", status._firmwareVersion);
        assertEquals("APP3", status._applicationVersion);
        assertEquals("BT4.2", status._bluetoothVersion);
        assertEquals(7, status._barcodeType);
        assertEquals(80, status._batteryStatus);
        assertEquals(258, status._numOfEMVBatchData);
        assertEquals("KDC400-1234", status._btName);
        assertEquals(3, status._cardEnableStatus);
        assertEquals(1, status._keypadMenuEntryEnabled);
    }

    @Test
    public void resultsWithDataAndTooShortReplies() throws Exception
    {
        // Byte 0 (26) becomes the year 2026, byte 1 (12) December, and byte 5 (30) the seconds.
        standIn.posReply(0, new byte[] { 26, 12, 17, 10, 20, 30 });
        final Calendar time = Calendar.getInstance();
        time.setTime(reader.GetDateTime_POS()._dateTime);
        assertEquals(2026, time.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, time.get(Calendar.MONTH));
        assertEquals(30, time.get(Calendar.SECOND));

        // A count of 2, then 8-byte entries: an index, 4 KCV bytes and 3 more bytes. The second
        // entry's index, 6, sits at offset 1 + 8 = 9.
        standIn.posReply(0, new byte[] { 2, 5, 1, 2, 3, 4, 9, 9, 9, 6, 5, 6, 7, 8, 0, 0, 0 });
        final KPOSResult kcvs = reader.GetKICCKCVs_POS();
        assertEquals(2, kcvs._keyCheckValueList.length);
        assertEquals(6, kcvs._keyCheckValueList[1]._keyIndex);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, kcvs._keyCheckValueList[0]._kcv);

        standIn.posReply(0, new byte[] { 0x0B });
        assertEquals(0x0B, reader.GetSupportedLocales_POS()._supportedLocales);

        standIn.posReply(0, null);
        final CompletableFuture<KPOSResult> pending = CompletableFuture.supplyAsync(() -> reader.GetSupportedLocales_POS());
        // The first match is the still-queued frame of the earlier GetSupportedLocales_POS call;
        // the second belongs to the pending one.
        nextFrame(0x5201);
        nextFrame(0x5201);
        // Ten bytes hold 0x02, 'S', the length 10, the code 0x5201 and two zero bytes. They leave
        // no room for the four bytes and the result code that come before a normal reply's
        // payload.
        final byte[] shortFrame = { 2, 'S', 0, 10, 0x52, 0x01, 0, 0, 0, 0 };
        // A correct CRC over the first 8 bytes, so only the length is wrong.
        System.arraycopy(KDCConverter.To2ByteArray(KDCUtils.CalculateCRC16(shortFrame, 8)), 0, shortFrame, 8, 2);
        standIn.send(shortFrame);
        // A reply too short for its fields gives result code 1.
        assertEquals(1, pending.get().GetResultCode());
    }

    @Test
    public void eventFramesReachTheListenerAndABadCrcIsDropped() throws Exception
    {
        final byte[] corrupt = StandInReader.eventFrame(0x0301, new byte[] { 9 });
        // Flips the lowest bit of the last CRC byte.
        corrupt[corrupt.length - 1] ^= 1;
        standIn.send(corrupt);
        standIn.send(StandInReader.eventFrame(0x0302, "4111".getBytes()));
        // The first event delivered is the second frame, and nothing else is left afterwards, so
        // the corrupt frame was dropped, not delivered.
        final KPOSData event = Events.next(events.pos);
        assertEquals(0x0302, event._eventCode);
        assertArrayEquals("4111".getBytes(), event._data);
        assertTrue(events.pos.isEmpty());
    }
}
