package pelvatia.kdc.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK at work against the stand-in reader, with Robolectric as the Android host:
 * mvn -q test-compile exec:java -Dexec.mainClass=pelvatia.kdc.sdk.Example
 */
public class Example
{
    public static void main(final String[] args)
    {
        final Result result = JUnitCore.runClasses(Body.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric's main thread is not a daemon, so the example ends itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Body
    {
        @Test
        public void direct() throws Exception
        {
            final StandInReader standIn = StandInReader.add("00:11:22:33:44:55", "KDC350", "12C4567890", "3.16");
            final CountDownLatch twoBarcodes = new CountDownLatch(2);
            final KDCConnectionListener states = (BluetoothDevice device, int state) -> System.out.println("ConnectionChanged: " + state);
            final KDCBarcodeDataReceivedListener barcodes = data -> {
                System.out.println("Barcode: " + data.GetData() + ", symbology " + data._barcodeSymbology + ", record " + data._record.trim());
                twoBarcodes.countDown();
            };
            final KDCReader reader = new KDCReader(standIn.device(), null, barcodes, null, null, null, states, false);
            final KDCDeviceInfo info = reader.GetKDCDeviceInfo();
            System.out.println("Model " + info.GetModelName() + ", serial " + info.GetSerialNumber() + ", firmware " + info.GetFirmwareVersion());

            reader.EnableAttachType(true);
            reader.SetDataDelimiter(KDCConstants.DataDelimiter.COMMA);
            standIn.send(standIn.packet(8, "ABC-123".getBytes(), false, 0x6A4A0000));
            standIn.send(standIn.packet(21, "https://example.com/item/42".getBytes(), false, 0x6A4A0000));
            twoBarcodes.await(5, TimeUnit.SECONDS);

            standIn.reply("B", "87");
            System.out.println("Battery level: " + reader.GetBatteryLevel());
            reader.Disconnect();
            reader.Dispose();
            StandInReader.removeAll();
        }

        @Test
        public void throughTheService() throws Exception
        {
            final StandInReader standIn = StandInReader.add("00:11:22:33:44:66", "KDC350", "12C4567890", "3.16");
            // The host's part: Android would create EzVSPService and hand its binder to the bind.
            final Application application = RuntimeEnvironment.getApplication();
            final EzVSPService service = Robolectric.buildService(EzVSPService.class).create().get();
            shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, EzVSPService.class),
                                                                           service.onBind(new Intent()));

            final CountDownLatch ready = new CountDownLatch(2);
            final CountDownLatch barcode = new CountDownLatch(1);
            final KDCConnectionListener states = (BluetoothDevice device, int state) -> System.out.println("ConnectionChanged: " + state);
            final KDCReader reader = new KDCReader(standIn.device(), null, data -> {
                System.out.println("Barcode through the service: " + data.GetData());
                barcode.countDown();
            }, null, null, null, states, false);
            reader.SetVSPServiceContext(application);
            reader.BindVSPService(info -> {
                System.out.println("Service state: " + info._stateCode);
                ready.countDown();
            });
            while (ready.getCount() == 2)
                idleMainLooper();
            reader.ActivateVSPCommunication(() -> {
                System.out.println("Activated: model " + reader.GetKDCDeviceInfo().GetModelName());
                ready.countDown();
            });
            while (ready.getCount() == 1)
                idleMainLooper();

            standIn.send(standIn.packet(8, "THROUGH-SERVICE".getBytes(), false, 0x6A4A0000));
            barcode.await(5, TimeUnit.SECONDS);
            reader.Dispose();
            StandInReader.removeAll();
        }

        // The main looper delivers the service connection and onActivated; this is the main thread.
        private static void idleMainLooper() throws InterruptedException
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
