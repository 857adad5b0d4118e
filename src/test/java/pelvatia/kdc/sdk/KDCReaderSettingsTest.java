/*
 * Tests KDCReader's text-command settings against a StandInReader registered as a KDC350 device
 * with no listeners. Each test sets replies keyed by command prefix. It then calls getters, whose
 * results are decoded from those replies, and setters, whose sent text it reads back with
 * nextCommand. The StandInReader keeps no settings, so a getter returns what its reply says, not
 * what a setter last sent. Commands with no matching reply get only '@', and commands marked with
 * fail get '!'.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Per area, a setter sends its command and argument, a getter decodes the reply. */
@RunWith(RobolectricTestRunner.class)
public class KDCReaderSettingsTest
{
    private StandInReader standIn;
    private KDCReader     reader;

    @Before
    public void connect()
    {
        standIn = StandInReader.add("00:11:22:33:44:07", "KDC350", "12C4567890", "3.16");
        // Null for every listener: these tests only exchange commands and replies.
        reader = new KDCReader(standIn.device(), null, null, null, null, null, null, null, false);
        assertTrue(reader.IsConnected());
    }

    @After
    public void tearDown()
    {
        reader.Dispose();
        StandInReader.removeAll();
    }

    @Test
    public void stateAndHousekeeping() throws Exception
    {
        // Replies chain. The StandInReader picks the longest key the command starts with, and
        // matching is case-sensitive, so "c" answers GetTime but not SetTime's "C" command.
        standIn.reply("B", "87").reply("GnTG", "10").reply("c", "261217102030");
        assertEquals(87, reader.GetBatteryLevel());
        // The reply "10" decodes to MINUTES_10, and MINUTES_5 is sent below as "GnTS5".
        assertEquals(KDCConstants.SleepTimeout.MINUTES_10, reader.GetSleepTimeout());
        assertTrue(reader.SetSleepTimeout(KDCConstants.SleepTimeout.MINUTES_5));
        assertEquals("GnTS5", standIn.nextCommand("GnTS"));
        final Calendar time = Calendar.getInstance();
        // "261217102030" reads as year 2026 and day 17. SetTime sends the same twelve digits back
        // after "C", so both directions use one format.
        time.setTime(reader.GetTime());
        assertEquals(2026, time.get(Calendar.YEAR));
        assertEquals(17, time.get(Calendar.DAY_OF_MONTH));
        assertTrue(reader.SetTime(time.getTime()));
        assertEquals("C261217102030", standIn.nextCommand("C"));
        // The '!' answer makes EraseMemory return false.
        standIn.fail("E");
        assertFalse(reader.EraseMemory());
    }

    @Test
    public void feedbackDisplayAndButtons() throws Exception
    {
        standIn.reply("Gb2", "1").reply("Gb3", "1");
        assertEquals(KDCConstants.Volume.HIGH, reader.GetBeepVolume());
        // One lock call sends two commands, "GB1" and then "GNS0"; nextCommand reads them in that
        // order.
        assertTrue(reader.LockButtons(KDCConstants.ButtonLockType.ALL_BUTTONS));
        assertEquals("GB1", standIn.nextCommand("GB"));
        assertEquals("GNS0", standIn.nextCommand("GNS"));
        assertTrue(reader.SetDisplayPosition(2, 5));
        assertEquals("GM2,5", standIn.nextCommand("GM"));
        // The password is sent upper-cased: "abc12" goes out as "GW1ABC12". "ab#12" is refused
        // with false.
        assertTrue(reader.SetMenuPassword("abc12"));
        assertEquals("GW1ABC12", standIn.nextCommand("GW"));
        assertFalse(reader.SetMenuPassword("ab#12"));
    }

    @Test
    public void bluetoothOptions() throws Exception
    {
        // With "bT0" answering the single byte 8, auto-connect reads as enabled and auto power-on
        // as disabled.
        standIn.reply("bT0", new byte[] { 8 }).reply("bT70", "30");
        assertTrue(reader.IsAutoConnectEnabled());
        assertFalse(reader.IsAutoPowerOnEnabled());
        assertEquals(KDCConstants.BluetoothAutoPowerOffDelay.MINUTES_30, reader.GetBluetoothAutoPowerOffTimeout());
        assertTrue(reader.SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay.MINUTES_20));
        assertEquals("bT7120", standIn.nextCommand("bT71"));
    }

    @Test
    public void barcodeDecoding() throws Exception
    {
        standIn.reply("s", new byte[] { 0, 0, 0, 5, 0, 0, 0, 1 }).reply("t", "30");
        // The 8 reply bytes are sent back as two hex digits each: 00 00 00 05 00 00 00 01 gives
        // "S0000000500000001".
        assertTrue(reader.SetSymbology(reader.GetSymbology(), reader.GetKDCDeviceInfo()));
        assertEquals("S0000000500000001", standIn.nextCommand("S"));
        assertTrue(reader.EnableAllSymbologies());
        assertEquals("S01FFFFFF001FF7FF", standIn.nextCommand("S"));
        assertEquals(30, reader.GetScanTimeout());
        assertTrue(reader.SetMinimumBarcodeLength(4));
        assertEquals("L4", standIn.nextCommand("L"));
    }

    @Test
    public void dataFormatting() throws Exception
    {
        standIn.reply("GTG", "1").reply("GEGP", "<<").reply("GnDG", "1");
        assertTrue(reader.SetDataPrefix("<<"));
        // The prefix goes out after "GESP" and the bytes 0 and 2.
        assertEquals("GESP\0\2<<", standIn.nextCommand("GESP"));
        assertEquals("<<", reader.GetDataPrefix());
        assertTrue(reader.SetDataTerminator(KDCConstants.DataTerminator.CR_LF));
        assertEquals("GTS3", standIn.nextCommand("GTS"));
        // "GTG" still answers "1", so the getter reports CR although CR_LF ("GTS3") was just sent.
        assertEquals(KDCConstants.DataTerminator.CR, reader.GetDataTerminator());
        assertTrue(reader.IsDuplicateCheckEnabled());
    }

    @Test
    public void msrSettings() throws Exception
    {
        standIn.reply("GnMkG", "2").reply("GnMTG", "07");
        assertTrue(reader.SetAESKey("SECRET"));
        // The key follows "GnMKS06#".
        assertEquals("GnMKS06#SECRET", standIn.nextCommand("GnMKS"));
        assertEquals(KDCConstants.AESBitLengths.AES_256_BITS, reader.GetAESKeyLength());
        // The decoded "07" reply round-trips to the identical text "GnMTS07".
        assertTrue(reader.SetMSRTrackSelection(reader.GetMSRTrackSelection()));
        assertEquals("GnMTS07", standIn.nextCommand("GnMTS"));
    }

    @Test
    public void nfcSettings() throws Exception
    {
        assertTrue(reader.SetNFCDataFormat(KDCConstants.NFCDataFormat.ASCII));
        assertEquals("GRDS2", standIn.nextCommand("GRDS"));
        standIn.reply("GRfG", "1");
        assertTrue(reader.IsNFCExtendedFormatEnabled());
        // reply replaces the earlier entry for the same key, so the same getter now reads false.
        standIn.reply("GRfG", "0");
        assertFalse(reader.IsNFCExtendedFormatEnabled());
    }

    @Test
    public void gpsSettings() throws Exception
    {
        standIn.reply("GG6G", "1");
        assertEquals(KDCConstants.GPSPowerMode.POWER_SAVE, reader.GetGPSPowerMode());
        assertTrue(reader.SetGPSPowerMode(KDCConstants.GPSPowerMode.CONTINUOUS));
        assertEquals("GG6S0", standIn.nextCommand("GG6S"));
        standIn.reply("GG6G", "7");
        // A reply of "7" decodes to no power mode, so the getter returns null.
        assertNull(reader.GetGPSPowerMode());
    }

    @Test
    public void wifiSettings() throws Exception
    {
        standIn.reply("GwSLG", "1");
        assertEquals(KDCConstants.WiFiProtocol.TCP, reader.GetWiFiProtocol());
        standIn.reply("GwSLG", "9");
        assertEquals(KDCConstants.WiFiProtocol.UDP, reader.GetWiFiProtocol());
        assertTrue(reader.SetWiFiApSSID("shop"));
        assertEquals("GwASSshop", standIn.nextCommand("GwASS"));
        assertTrue(reader.SetWiFiServerPortNumber(8080));
        // The port goes out as decimal text.
        assertEquals("GwSNS8080", standIn.nextCommand("GwSNS"));
    }
}
