/*
 * Tests how KDCReader connects over Bluetooth to StandInReader devices and reports each state
 * change through Events. The cases are a named device, a refused one, no device at all so that
 * bonded readers are tried and Listen then accepts an incoming one, and two readers reporting at
 * once. A StandInReader answers the commands the reader sends, and nextCommand lets a test check
 * which commands were sent and in what order.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDCReaderConnectionTest
{
    private final Events events = new Events();

    @After
    public void tearDown()
    {
        StandInReader.removeAll();
    }

    @Test
    public void connectConfiguresTheReaderAndDisconnects() throws Exception
    {
        final StandInReader standIn = StandInReader.add("00:11:22:33:44:01", "KDC350", "12C4567890", "3.16");
        // Answers bT0 with BTF1.2; the model, serial, firmware and Bluetooth name asserted below
        // match the add arguments.
        standIn.reply("bT0", "BTF1.2");
        final KDCReader reader = new KDCReader(standIn.device(), events, events, events, events, events, events, events, true);
        // Connecting from the constructor reports state 2 and then state 3 to the listener.
        assertEquals(2, (int) Events.next(events.states));
        assertEquals(3, (int) Events.next(events.states));
        assertTrue(reader.IsConnected());
        final KDCDeviceInfo info = reader.GetKDCDeviceInfo();
        assertEquals("KDC350D2", info.GetModelName());
        assertEquals("12C4567890", info.GetSerialNumber());
        assertEquals("3.16", info.GetFirmwareVersion());
        assertEquals("KDC350", info.GetBluetoothName());
        assertTrue(info.IsMSR() && info.IsNFC());
        // M and then V must be the first two commands received; w1 is then looked up through the w
        // filter.
        assertEquals("M", standIn.nextCommand());
        assertEquals("V", standIn.nextCommand());
        assertEquals("w1", standIn.nextCommand("w"));
        reader.Disconnect();
        assertEquals(0, (int) Events.next(events.states));
        assertFalse(reader.IsConnected());
    }

    @Test
    public void refusedConnectionGivesStateFiveAndTheConstructorReturns() throws Exception
    {
        final StandInReader standIn = StandInReader.add("00:11:22:33:44:03", "KDC350", "12C4567890", "3.16");
        standIn.refuseConnections(true);
        // This constructor takes one listener fewer and still returns after the refusal, having
        // reported 2 and then 5.
        final KDCReader reader = new KDCReader(standIn.device(), events, events, events, events, events, events, false);
        assertEquals(2, (int) Events.next(events.states));
        assertEquals(5, (int) Events.next(events.states));
        assertFalse(reader.IsConnected());
    }

    @Test
    public void withoutADeviceEachBondedReaderIsTriedAndListenTakesTheReader() throws Exception
    {
        final StandInReader refusing = StandInReader.add("00:11:22:33:44:04", "KDC20D", "12A4567890", "3.16");
        refusing.refuseConnections(true);
        final StandInReader standIn = StandInReader.add("00:11:22:33:44:05", "KDC350", "12C4567890", "3.16");
        StandInReader.add("00:11:22:33:44:06", "Headset", "12C4567890", "3.16");
        final List<BluetoothDevice> devices = KDCReader.GetAvailableDeviceList();
        // Three devices were added, but the one named Headset is not in the list.
        assertEquals(2, devices.size());
        assertTrue(devices.contains(refusing.device()) && devices.contains(standIn.device()));

        // With a null device the reader tries the listed readers, and it ends up connected to
        // standIn, the one that accepts.
        final KDCReader reader = new KDCReader((BluetoothDevice) null, events, events, events, events, events, events, false);
        assertTrue(reader.IsConnected());
        assertEquals(standIn.device(), reader.GetConnectedDevice());

        reader.Listen();
        // Earlier state changes may still be queued, so device and state pairs are read until
        // state 1 arrives; because each device is queued before its state, listening holds the
        // device that came with that state.
        Optional<BluetoothDevice> listening;
        do
            listening = Events.next(events.devices);
        while (Events.next(events.states) != 1);
        assertFalse("listening has no device yet", listening.isPresent());
        // standIn connects to the last server socket created, which gives state 3.
        standIn.connectTo(StandInShadows.lastServerSocket);
        assertEquals(3, (int) Events.next(events.states));
        assertTrue(reader.IsConnected());
        assertEquals("KDC350D2", reader.GetKDCDeviceInfo().GetModelName());
    }

    @Test
    public void twoReadersEachHandleOnlyTheirOwnStateChanges() throws Exception
    {
        final Events second = new Events();
        final KDCReader first = new KDCReader(events, events, events, events, events, events, false);
        final KDCReader other = new KDCReader(second, second, second, second, second, second, false);
        // A reader built without a device reports state 1 at once; those reports and their devices
        // are cleared before the race.
        assertEquals(1, (int) Events.next(events.states));
        assertEquals(1, (int) Events.next(second.states));
        events.devices.clear();
        second.devices.clear();
        // Each reader's connection reports its changes on a thread of its own, so two readers'
        // reports can come at the same time.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final Optional<BluetoothDevice> firstDevice = Optional.of(adapter.getRemoteDevice("00:11:22:33:44:07"));
        final Optional<BluetoothDevice> otherDevice = Optional.of(adapter.getRemoteDevice("00:11:22:33:44:08"));
        // The barrier releases both threads together, so the 50000 reports of each reader overlap.
        final CyclicBarrier start = new CyclicBarrier(2);
        final CompletableFuture<Void> reports = CompletableFuture.runAsync(() -> report(other, otherDevice.get(), start));
        report(first, firstDevice.get(), start);
        reports.get();
        // Each queue must hold exactly 50000 copies of its own reader's device and none of the
        // other's.
        assertEquals(Collections.nCopies(50000, firstDevice), new ArrayList<>(events.devices));
        assertEquals(Collections.nCopies(50000, otherDevice), new ArrayList<>(second.devices));
    }

    private static void report(final KDCReader reader, final BluetoothDevice device, final CyclicBarrier start)
    {
        try
        {
            start.await();
        }
        catch (final Exception e)
        {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < 50000; i++)
            reader.onConnectionChanged(device, 1);
    }
}
