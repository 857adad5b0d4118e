package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    }
}
