/*
 * Runs EzVSPService inside Robolectric and checks how KDCReaders bind to it: the first reader
 * connects the device, and the service shares that connection, its received data and the cached
 * device info with later readers. Binding and activation report back on the main looper, which
 * nextOnMain drives from the test thread. Other tests call the service's binder through Parcels as
 * another process would, and cover binding without a service context, a start request that no
 * service answers, and deactivating one reader.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Readers share one connection through EzVSPService, found by its intent actions. */
@RunWith(RobolectricTestRunner.class)
public class EzVSPServiceTest
{
    private final Application                               application = RuntimeEnvironment.getApplication();
    /**
     * Each state any reader reports through serviceListener; all readers in a test share this
     * queue.
     */
    private final BlockingQueue<KVSPServiceInfo.KVSPState>  serviceStates = new LinkedBlockingQueue<>();
    private final KVSPServiceStateListener                  serviceListener = info -> serviceStates.add(info._stateCode);
    private StandInReader                                   standIn;

    @Before
    public void hostTheService()
    {
        standIn = StandInReader.add("00:11:22:33:44:09", "KDC350", "12C4567890", "3.16");
        // The host's part: Android would create the service and hand its binder to the bind.
        final EzVSPService service = Robolectric.buildService(EzVSPService.class).create().get();
        // Registers the service's binder for its component, so a bindService call from the
        // application is answered with this binder.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, EzVSPService.class),
                                                                       service.onBind(new Intent()));
    }

    @After
    public void tearDown()
    {
        StandInReader.removeAll();
    }

    // The main looper runs the service connection and onActivated; the test thread is the main thread.
    static <T> T nextOnMain(final BlockingQueue<T> queue) throws InterruptedException
    {
        // 500 rounds of idling plus a 10 ms sleep give the roughly 5 s limit. Idling runs the
        // callbacks posted so far, and the sleep lets other threads post more.
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            final T item = queue.poll();
            if (item != null)
                return item;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing arrived in 5 s");
    }

    // The first reader names the device, which the service then connects to; later ones find
    // the service already connected.
    private KDCReader bindReader(final Events events, final boolean first) throws InterruptedException
    {
        final KDCReader reader = first ? new KDCReader(standIn.device(), events, events, events, events, events, events, events, false)
                                       : new KDCReader(events, events, events, events, events, events, events, false);
        // Without a service context, BindVSPService reports CONNECTED at once without binding, as
        // withoutTheServiceContextBindingReportsConnectedAtOnce shows, so the context is set
        // first.
        assertTrue(reader.SetVSPServiceContext(application));
        reader.BindVSPService(serviceListener);
        // The CONNECTED report comes from the service connection, which runs on the main looper,
        // hence nextOnMain rather than Events.next.
        assertEquals(KVSPServiceInfo.KVSPState.CONNECTED, nextOnMain(serviceStates));
        final BlockingQueue<Boolean> activated = new LinkedBlockingQueue<>();
        // A reader gets no data while it is not activated, so the helper waits for onActivated
        // before returning.
        reader.ActivateVSPCommunication(() -> activated.add(true));
        nextOnMain(activated);
        return reader;
    }

    @Test
    public void readersShareTheConnectionDataAndCachedDeviceInfo() throws Exception
    {
        final Events first = new Events();
        final KDCReader reader = bindReader(first, true);
        assertTrue(reader.IsConnected());
        assertEquals("KDC350D2", reader.GetKDCDeviceInfo().GetModelName());
        // The device receives M twice, once from the reader over its own connection and once more
        // through the service; the assertion after the second bind shows that a later reader sends
        // none.
        assertNotNull("configured on its direct connection", standIn.nextCommand("M"));
        assertNotNull("configured again through the service", standIn.nextCommand("M"));

        final Events second = new Events();
        final KDCReader other = bindReader(second, false);
        assertEquals("12C4567890", other.GetKDCDeviceInfo().GetSerialNumber());
        assertNull("the cached device info is reused, no serial query", standIn.nextCommand("M"));

        // A type-8 packet arrives as a CODE128 barcode, and this one packet on the shared
        // connection must reach the barcode listeners of both readers.
        standIn.send(standIn.packet(8, "SHARED".getBytes(), false, KDCReaderDataTest.TIMESTAMP));
        assertEquals("SHARED", Events.next(first.barcodes).GetData());
        assertEquals("SHARED", Events.next(second.barcodes).GetData());
        reader.Dispose();
        other.Dispose();
    }

    @Test
    public void acrossProcessesEachCallTravelsThroughParcels() throws Exception
    {
        final IBinder stub = Robolectric.buildService(EzVSPService.class).create().get().onBind(new Intent());
        // A binder with no local interface, as another process sees the service: calls go
        // through the Proxy and the Stub's onTransact.
        final IEzVSPService remote = IEzVSPService.Stub.asInterface(new Binder()
        {
            @Override
            protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException
            {
                return stub.transact(code, data, reply, flags);
            }
        });
        // assertNotSame confirms that asInterface returned a Proxy and not the Stub itself.
        assertNotSame(stub, remote);
        final KDCDeviceInfo info = new KDCDeviceInfo("12C4567890");
        info.setFirmwareVersion("3.16");
        remote.setCachedKDCDeviceInfo(info);
        final KDCDeviceInfo copy = remote.getCachedKDCDeviceInfo();
        // A distinct object with the same model and firmware shows the info was written to a
        // Parcel and read back.
        assertNotSame(info, copy);
        assertEquals(KDCConstants.ModelConfig.KDC350D2, copy.getModelConfig());
        assertEquals("3.16", copy.GetFirmwareVersion());
        // The callback is itself a Stub, so it crosses as a binder; registration returns true even
        // with a null first argument.
        assertTrue(remote.registerCallback(null, new IEzVSPCallback.Stub()
        {
            @Override public void onConnectionChanged(final BluetoothDevice device, final int state) { }
            @Override public void onHandleReceivedData(final byte[] data, final int length) { }
        }));
        // This service instance never connected to a device, so it reports not connected, refuses
        // the write and has no device, while the secure-socket flag is still stored and read back.
        assertFalse(remote.isConnected());
        assertFalse(remote.writeCommand(new byte[] { 'W' }, true));
        remote.enableSecureSocket(true);
        assertTrue(remote.isSecureSocket());
        assertNull(remote.getDevice());
    }

    @Test
    public void withoutTheServiceContextBindingReportsConnectedAtOnce() throws Exception
    {
        final KDCReader reader = new KDCReader(standIn.device(), null, null, null, null, null, null, null, false);
        // No SetVSPServiceContext call is made here, so a poll without idling the looper proves
        // that CONNECTED is reported during BindVSPService itself.
        reader.BindVSPService(serviceListener);
        assertEquals(KVSPServiceInfo.KVSPState.CONNECTED, serviceStates.poll());
        reader.Dispose();
    }

    @Test
    public void startingAServiceThatNoneAnswersGivesServiceNotExist() throws Exception
    {
        final KDCReader reader = new KDCReader(standIn.device(), null, null, null, null, null, null, null, false);
        assertTrue(reader.SetVSPServiceContext(application));
        // Both actions name nothing registered, and two SERVICE_NOT_EXIST reports are expected;
        // each must already be queued when StartVSPService returns, since poll does not wait.
        reader.StartVSPService("intent.action.pelvatia.kdc.ezvsp.NONE", "intent.action.pelvatia.kdc.ezvsp.NONE", serviceListener);
        assertEquals(KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST, serviceStates.poll());
        assertEquals(KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST, serviceStates.poll());
        reader.Dispose();
    }

    @Test
    public void deactivatedReadersGetNoDataUntilActivatedAgain() throws Exception
    {
        final Events events = new Events();
        final KDCReader reader = bindReader(events, true);
        final Events otherEvents = new Events();
        final KDCReader other = bindReader(otherEvents, false);
        // Only the first reader is deactivated; the other stays active and shows when packets have
        // gone by.
        reader.DeactivateVSPCommunication();
        standIn.send(standIn.packet(8, "MISSED".getBytes(), false, KDCReaderDataTest.TIMESTAMP));
        // The service hands each packet to every client before the next, so once the other reader
        // has SYNC, the first has had its chance at MISSED. SYNC itself may reach it either side
        // of the new activation. Each packet gets its own listener thread, so the two may arrive
        // in either order.
        standIn.send(standIn.packet(8, "SYNC".getBytes(), false, KDCReaderDataTest.TIMESTAMP));
        assertEquals(new HashSet<>(Arrays.asList("MISSED", "SYNC")),
                     new HashSet<>(Arrays.asList(Events.next(otherEvents.barcodes).GetData(), Events.next(otherEvents.barcodes).GetData())));
        final BlockingQueue<Boolean> activated = new LinkedBlockingQueue<>();
        reader.ActivateVSPCommunication(() -> activated.add(true));
        nextOnMain(activated);
        standIn.send(standIn.packet(8, "SEEN".getBytes(), false, KDCReaderDataTest.TIMESTAMP));
        String data;
        // SYNC may reach the first reader after reactivation and is skipped; MISSED or anything
        // else arriving before SEEN fails the assertion.
        while (!(data = Events.next(events.barcodes).GetData()).equals("SEEN"))
            assertEquals("SYNC", data);
        reader.Dispose();
        other.Dispose();
    }
}
