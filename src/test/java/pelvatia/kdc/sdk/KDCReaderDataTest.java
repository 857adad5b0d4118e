/*
 * Checks what a connected KDCReader delivers when a StandInReader sends it packets: barcodes with
 * attached fields, plain and AES-encrypted MSR data, NFC tags, GPS positions and stored records,
 * each to its own listener. Each test starts from a reader connected in connect and disposed in
 * tearDown. Other tests cover a listener that calls back into the reader, a packet split around a
 * slow listener, a software trigger that reads nothing, an NFC write and two readers receiving at
 * once.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data from a connected KDC350D2 stand-in reaches the listeners. */
@RunWith(RobolectricTestRunner.class)
public class KDCReaderDataTest
{
    // 2026-12-17 10:20:30 in the packed form of a data packet
    static final int TIMESTAMP = (26 << 26) | (12 << 22) | (17 << 17) | (10 << 12) | (20 << 6) | 30;

    private final Events  events = new Events();
    private StandInReader standIn;
    private KDCReader     reader;

    @Before
    public void connect() throws Exception
    {
        standIn = StandInReader.add("00:11:22:33:44:02", "KDC350", "12C4567890", "3.16");
        reader = new KDCReader(standIn.device(), events, events, events, events, events, events, events, false);
        assertTrue(reader.IsConnected());
    }

    @After
    public void tearDown()
    {
        reader.Dispose();
        StandInReader.removeAll();
    }

    @Test
    public void barcodeArrivesWithSymbologyTimestampAndRecord() throws Exception
    {
        // Serial, symbology name and timestamp are attached and joined with commas, ending in CR
        // LF, which gives the record checked below.
        reader.EnableAttachType(true);
        reader.EnableAttachSerialNumber(true);
        reader.EnableAttachTimestamp(true);
        reader.SetDataDelimiter(KDCConstants.DataDelimiter.COMMA);
        reader.SetRecordDelimiter(KDCConstants.RecordDelimiter.CRnLF);
        standIn.send(standIn.packet(8, "ABC123".getBytes(), false, TIMESTAMP));
        final KDCData barcode = Events.next(events.barcodes);
        assertEquals(KDCConstants.DataType.BARCODE, barcode._dataType);
        assertEquals("ABC123", barcode.GetData());
        assertEquals(KDCConstants.Symbology.CODE128, barcode._barcodeSymbology);
        final Calendar time = Calendar.getInstance();
        time.setTime(barcode._timestamp);
        assertEquals(2026, time.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, time.get(Calendar.MONTH));
        assertEquals(30, time.get(Calendar.SECOND));
        assertEquals("12C4567890,CODE128,ABC123," + barcode._timestamp + "\r\n", barcode._record);
        // With a barcode listener set, the general DataReceived listener gets nothing.
        assertTrue(events.data.isEmpty());
    }

    @Test
    public void withoutBarcodeListenerDataReceivedTakesIt() throws Exception
    {
        // With the barcode listener removed, the barcode goes to DataReceived instead; symbology 4
        // comes out as EAN13, and with no attach options the record is the data alone.
        reader.SetBarcodeDataReceivedListener(null);
        standIn.send(standIn.packet(4, "4006381333931".getBytes(), false, TIMESTAMP));
        final KDCData data = Events.next(events.data);
        assertEquals("4006381333931", data.GetData());
        assertEquals(KDCConstants.Symbology.EAN13, data._barcodeSymbology);
        assertEquals("4006381333931", data._record);
    }

    @Test
    public void aListenerCanQueryTheReaderAsSoonAsDataArrives() throws Exception
    {
        // The listener runs while the reading thread is still finishing the packet; a wake-up
        // that raced it lost its '@' and the command was never sent.
        standIn.reply("B", "87");
        final BlockingQueue<Integer> levels = new LinkedBlockingQueue<>();
        // GetBatteryLevel is called from inside the listener and must get 87 from the reply to B;
        // ten rounds give the race repeated chances to happen.
        reader.SetBarcodeDataReceivedListener(data -> levels.add(reader.GetBatteryLevel()));
        for (int i = 0; i < 10; i++)
        {
            standIn.send(standIn.packet(8, "ABC123".getBytes(), false, TIMESTAMP));
            assertEquals(87, (int) Events.next(levels));
        }
    }

    @Test
    public void aScanHalfReceivedWhenTheListenerReturnsIsKept() throws Exception
    {
        final BlockingQueue<Thread> listenerThreads = new LinkedBlockingQueue<>();
        final CountDownLatch halfSent = new CountDownLatch(1);
        // The listener blocks until halfSent opens, so the first half of SECOND arrives while the
        // listener is still running.
        reader.SetBarcodeDataReceivedListener(data -> {
            events.barcodes.add(data);
            listenerThreads.add(Thread.currentThread());
            try
            {
                halfSent.await(5, TimeUnit.SECONDS);
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        standIn.send(standIn.packet(8, "FIRST".getBytes(), false, TIMESTAMP));
        assertEquals("FIRST", Events.next(events.barcodes).GetData());
        final byte[] second = standIn.packet(8, "SECOND".getBytes(), false, TIMESTAMP);
        // Only the first 8 bytes of SECOND are sent here; the rest goes once the listener has
        // returned.
        standIn.send(Arrays.copyOf(second, 8));
        Thread.sleep(100); // the reading thread takes in the first half
        halfSent.countDown();
        // Joining the listener thread ensures it has returned before the rest is sent, and SECOND
        // must still come out whole.
        Events.next(listenerThreads).join(5000);
        standIn.send(Arrays.copyOfRange(second, 8, second.length));
        assertEquals("SECOND", Events.next(events.barcodes).GetData());
    }

    @Test
    public void softwareTriggerWithNoReadGivesAnEmptyBarcodeEvent() throws Exception
    {
        // The D command fails on the device, and the software trigger still produces a barcode
        // event whose data is null.
        standIn.fail("D");
        reader.SoftwareTrigger();
        final KDCData empty = Events.next(events.barcodes);
        assertEquals(KDCConstants.DataType.BARCODE, empty._dataType);
        assertNull(empty.GetData());
        assertEquals("D", standIn.nextCommand("D"));
    }

    @Test
    public void msrDataArrivesPlainAndDecrypted() throws Exception
    {
        standIn.send(standIn.packet(KDCData.MSR_TYPE, "%B4111^DOE/J?".getBytes(), false, TIMESTAMP));
        assertEquals("%B4111^DOE/J?", Events.next(events.msr).GetMSRData());

        // 16 ASCII characters give a 128-bit AES key, matching AES_128_BITS.
        final String key = "0123456789ABCDEF";
        assertTrue(reader.EnableDecryptMSRData(true, key, KDCConstants.AESBitLengths.AES_128_BITS));
        final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        // ECB with no padding needs a multiple of 16 bytes, so the 20-byte text is zero-filled to
        // 32; only the part before the <M/S|R] marker comes back as MSR data.
        final byte[] plain = Arrays.copyOf("%B4111^DOE/J?<M/S|R]".getBytes(), 32);
        standIn.send(standIn.packet(KDCData.MSR_ENCRYPTED_TYPE, cipher.doFinal(plain), false, TIMESTAMP));
        final KDCData decrypted = Events.next(events.msr);
        assertTrue(decrypted._isEncrypted);
        assertEquals("%B4111^DOE/J?", decrypted.GetMSRData());
    }

    @Test
    public void nfcTagGivesUidAndDataAndAWriteIsFramed() throws Exception
    {
        final byte[] raw = new byte[20];
        raw[0] = 4;
        System.arraycopy(new byte[] { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3 }, 0, raw, 1, 4);
        System.arraycopy(new byte[] { (byte) 0xD1, 0x01, 0x02, 0x54 }, 0, raw, 16, 4);
        // Type NFC_TYPE_BASE + 2 is reported as MIFARE_ULTRALIGHT; raw bytes 1 to 4 become the UID
        // 04A1B2C3, bytes 16 to 19 become the data D1010254, and the record is the reversed UID
        // followed by the data.
        standIn.send(standIn.packet(KDCData.NFC_TYPE_BASE + 2, raw, true, TIMESTAMP));
        final KDCData tag = Events.next(events.nfc);
        assertEquals(KDCConstants.DataType.NFC, tag._dataType);
        assertEquals("MIFARE_ULTRALIGHT", tag._nfcTag);
        assertEquals("04A1B2C3", tag._nfcUID);
        assertEquals("C3B2A104", tag.GetNFCUIDReversed());
        assertEquals("D1010254", tag.GetNFCData());
        assertEquals("C3B2A104D1010254", tag._record);

        assertTrue(reader.WriteNDEFDataToNFCTag(new byte[] { 0x11, 0x22 }));
        final byte[] sent = standIn.nextCommand("GRW").getBytes("ISO-8859-1");
        // After the GRW prefix come 0 and 5, where 5 counts the five bytes 0x03, 2, 0x11, 0x22 and
        // 0xFE that follow; 0x03 and 0xFE open and close an NDEF message TLV around the two
        // payload bytes.
        assertArrayEquals(new byte[] { 'G', 'R', 'W', 0, 5, 0x03, 2, 0x11, 0x22 }, Arrays.copyOf(sent, 9));
        assertEquals((byte) 0xFE, sent[9]);
    }

    @Test
    public void gpsArrivesAloneAndWithABarcode() throws Exception
    {
        // 3730.0000 reads as 37 degrees 30 minutes, which is 37.5, made negative by S; 12215.0000
        // W gives -(122 + 15/60) = -122.25.
        standIn.send(standIn.packet(KDCData.GPS_TYPE_2D, "<G|P/S]3730.0000,S;12215.0000,W;".getBytes(), false, TIMESTAMP));
        assertEquals("-37.500000,-122.250000", Events.next(events.gps)._gpsData);

        // With location attached, a barcode carrying the marker splits into the data XY and its
        // position; the record appends the position, and the GPS listener also gets the position.
        reader.EnableAttachLocation(true);
        standIn.send(standIn.packet(8, "XY<G|P/S]3730.0000,N;12215.0000,E;".getBytes(), false, TIMESTAMP));
        final KDCData barcode = Events.next(events.barcodes);
        assertEquals("XY", barcode.GetData());
        assertEquals("37.500000,122.250000", barcode._gpsData);
        assertEquals("XY37.500000,122.250000", barcode._record);
        assertEquals("37.500000,122.250000", Events.next(events.gps)._gpsData);
    }

    @Test
    public void storedRecordsReachTheListenerOneByOne() throws Exception
    {
        final String[] records = { "FIRST", "SECOND", "THIRD", "FOURTH" };
        final byte[][] packets = new byte[records.length][];
        for (int i = 0; i < records.length; i++)
            packets[i] = standIn.packet(8, records[i].getBytes(), false, TIMESTAMP);
        standIn.store(packets);
        // The count comes from the stored packets; GetStoredDataSingle then asks for p0, p1 and so
        // on.
        assertEquals(4, reader.GetNumberOfStoredBarcode());
        reader.GetStoredDataSingle();
        final long start = System.nanoTime();
        for (final String record : records)
            assertEquals(record, Events.next(events.barcodes).GetData());
        // All four records arriving within one second shows that no index waited out the timeout
        // used for a missing record.
        assertTrue("each index is asked for as soon as the previous record arrives", System.nanoTime() - start < 1_000_000_000L);
        for (int i = 0; i < records.length; i++)
            assertEquals("p" + i, standIn.nextCommand("p"));

        // A record that never comes is given up after about 3 s, and the next index is asked for.
        standIn.store();
        // Two stored records are claimed but no p request is answered, so p1 following p0 shows
        // the reader moved on after giving up.
        standIn.reply("N", "2").fail("p");
        reader.GetStoredDataSingle();
        assertEquals("p0", standIn.nextCommand("p"));
        assertEquals("p1", standIn.nextCommand("p"));
    }

    @Test
    public void twoReadersScanningAtOnceEachGetTheirOwnData() throws Exception
    {
        final StandInReader otherStandIn = StandInReader.add("00:11:22:33:44:09", "KDC350", "12C4567890", "3.16");
        final Events other = new Events();
        final KDCReader otherReader = new KDCReader(otherStandIn.device(), other, other, other, other, other, other, other, false);
        // 64 bytes of A for one reader and 64 bytes of B for the other mean any byte that crosses
        // between the two connections shows up in the comparison.
        final byte[] first = new byte[64];
        final byte[] second = new byte[64];
        Arrays.fill(first, (byte) 'A');
        Arrays.fill(second, (byte) 'B');
        final CompletableFuture<Void> scans = CompletableFuture.runAsync(() -> scan(otherStandIn, second));
        scan(standIn, first);
        scans.get();
        // Each reader must get all 100 of its packets intact and in order, and none of the other
        // reader's.
        for (int i = 0; i < 100; i++)
        {
            assertArrayEquals(first, Events.next(events.barcodes).GetDataBytes());
            assertArrayEquals(second, Events.next(other.barcodes).GetDataBytes());
        }
        otherReader.Dispose();
    }

    private static void scan(final StandInReader standIn, final byte[] data)
    {
        for (int i = 0; i < 100; i++)
            standIn.send(standIn.packet(8, data, false, TIMESTAMP));
    }
}
