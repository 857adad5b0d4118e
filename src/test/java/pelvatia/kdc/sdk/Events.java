/*
 * Collects every callback the SDK makes into one blocking queue per kind, so a test can wait for
 * each event in arrival order through next. One object can be passed for every listener parameter
 * of a KDCReader; ConnectionChanged fills two queues, devices before states, so the nth state
 * lines up with the nth device.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothDevice;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Every listener of the SDK, each keeping what it is given, in order. */
class Events implements KDCConnectionListener, KDCDataReceivedListener, KDCBarcodeDataReceivedListener, KDCGPSDataReceivedListener,
        KDCMSRDataReceivedListener, KDCNFCDataReceivedListener, KPOSDataReceivedListener
{
    final BlockingQueue<Integer>  states   = new LinkedBlockingQueue<>();
    /** The device of each state change, queued just before its state. */
    final BlockingQueue<Optional<BluetoothDevice>> devices = new LinkedBlockingQueue<>();
    final BlockingQueue<KDCData>  data     = new LinkedBlockingQueue<>();
    final BlockingQueue<KDCData>  barcodes = new LinkedBlockingQueue<>();
    final BlockingQueue<KDCData>  gps      = new LinkedBlockingQueue<>();
    final BlockingQueue<KDCData>  msr      = new LinkedBlockingQueue<>();
    final BlockingQueue<KDCData>  nfc      = new LinkedBlockingQueue<>();
    final BlockingQueue<KPOSData> pos      = new LinkedBlockingQueue<>();

    /**
     * Waits up to 5 s for the head of the queue and fails the test if nothing comes, so a missing
     * callback fails the test instead of hanging it.
     */
    static <T> T next(final BlockingQueue<T> queue) throws InterruptedException
    {
        final T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing arrived in 5 s", item);
        return item;
    }

    /**
     * LinkedBlockingQueue rejects null elements, so a null device is queued as an empty Optional.
     */
    @Override public void ConnectionChanged(final BluetoothDevice device, final int state) { devices.add(Optional.ofNullable(device)); states.add(state); }
    @Override public void DataReceived(final KDCData d) { data.add(d); }
    @Override public void BarcodeDataReceived(final KDCData d) { barcodes.add(d); }
    @Override public void GPSDataReceived(final KDCData d) { gps.add(d); }
    @Override public void MSRDataReceived(final KDCData d) { msr.add(d); }
    @Override public void NFCDataReceived(final KDCData d) { nfc.add(d); }
    @Override public void POSDataReceived(final KPOSData d) { pos.add(d); }
}
