/*
 * Runs three Robolectric tests that drive a KDCReader against StandInReader devices and print what
 * the SDK reports. The first test uses a direct link with barcodes, settings, symbology and
 * battery, the second goes through EzVSPService, and the third covers POS date, time and events.
 * main runs the Body class through JUnitCore, prints each failure trace and exits with 0 or 1
 * according to the result. Each test registers a reader under its own address and waits on latches
 * for callbacks that come asynchronously. Each test then ends with Dispose and
 * StandInReader.removeAll, so the next test starts with no registered readers.
 */
package pelvatia.kdc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pelvatia.kdc.sdk.EzVSPService;
import pelvatia.kdc.sdk.KDCBarcodeDataReceivedListener;
import pelvatia.kdc.sdk.KDCConnectionListener;
import pelvatia.kdc.sdk.KDCConstants;
import pelvatia.kdc.sdk.KDCDeviceInfo;
import pelvatia.kdc.sdk.KDCReader;
import pelvatia.kdc.sdk.KPOSDataReceivedListener;
import pelvatia.kdc.sdk.KPOSResult;
import pelvatia.kdc.sdk.StandInReader;

/**
 * The SDK at work against the stand-in reader, with Robolectric as the Android host. It lives in a
 * package of its own, as an app would, and reads what the SDK hands it through public calls:
 * mvn -q test-compile exec:java -Dexec.mainClass=pelvatia.kdc.example.Example
 */
public class Example
{
    public static void main(final String[] args)
    {
        // runClasses runs Body under its own @RunWith runner, so the Android host exists only
        // inside the tests, not in main.
        final Result result = JUnitCore.runClasses(Body.class);
        // Only failures are printed here; passing tests show just their own output.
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
            // Two packets are sent below, one count per barcode callback, so await returns once
            // both arrive or after five seconds, and the test goes on either way.
            final CountDownLatch twoBarcodes = new CountDownLatch(2);
            final KDCConnectionListener states = (BluetoothDevice device, int state) -> System.out.println("ConnectionChanged: " + state);
            final KDCBarcodeDataReceivedListener barcodes = data -> {
                System.out.println("Barcode: " + data.GetData() + ", symbology " + data.GetBarcodeSymbology() + ", scanned "
                                   + data.GetTimestamp() + ", location " + data.GetGPSData() + ", record " + data.GetRecord().trim());
                twoBarcodes.countDown();
            };
            // Only the barcode and connection listeners are given; the other listener slots are
            // null.
            final KDCReader reader = new KDCReader(standIn.device(), null, barcodes, null, null, null, states, false);
            final KDCDeviceInfo info = reader.GetKDCDeviceInfo();
            System.out.println("Model " + info.GetModelName() + ", serial " + info.GetSerialNumber() + ", firmware " + info.GetFirmwareVersion());

            // All three settings are made before the first send, so they apply to both barcodes
            // the listener prints.
            reader.EnableAttachType(true);
            reader.EnableAttachLocation(true);
            reader.SetDataDelimiter(KDCConstants.DataDelimiter.COMMA);
            standIn.send(standIn.packet(8, "ABC-123".getBytes(), false, 0x6A4A0000));
            standIn.send(standIn.packet(21, "https://example.com/item/42<G|P/S]3730.0000,N;12215.0000,E;".getBytes(), false, 0x6A4A0000));
            twoBarcodes.await(5, TimeUnit.SECONDS);

            // The reply is registered before GetSymbology is called, and the bytes GetBytes
            // returns are printed as hex.
            standIn.reply("s", new byte[] { 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x1F, (byte) 0xF7, (byte) 0xFF });
            System.out.println("Symbology bits: " + HexFormat.of().formatHex(reader.GetSymbology().GetBytes()));

            standIn.reply("B", "87");
            System.out.println("Battery level: " + reader.GetBatteryLevel());
            // Disconnect, then Dispose, then removeAll, so the registry is empty for the next
            // test.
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
            // Built and created by hand, because the shadow below must hand out this service's
            // binder when the reader binds.
            final EzVSPService service = Robolectric.buildService(EzVSPService.class).create().get();
            shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, EzVSPService.class),
                                                                           service.onBind(new Intent()));

            // Starts at 2: the bind callback takes it to 1 and the activation callback to 0, and
            // each wait loop below polls for its own step.
            final CountDownLatch ready = new CountDownLatch(2);
            final CountDownLatch barcode = new CountDownLatch(1);
            final KDCConnectionListener states = (BluetoothDevice device, int state) -> System.out.println("ConnectionChanged: " + state);
            final KDCReader reader = new KDCReader(standIn.device(), null, data -> {
                System.out.println("Barcode through the service: " + data.GetData());
                barcode.countDown();
            }, null, null, null, states, false);
            // The context must be set before BindVSPService, which binds through it.
            reader.SetVSPServiceContext(application);
            reader.BindVSPService(info -> {
                System.out.println("Service state: " + info.GetStateCode());
                ready.countDown();
            });
            // The loop has no timeout; it spins until the bind callback has run, and that callback
            // only runs when the main looper is idled.
            while (ready.getCount() == 2)
                idleMainLooper();
            // Activation is asked for only after binding has reported. By the time its callback
            // runs, GetKDCDeviceInfo already returns the model.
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

        @Test
        public void pos() throws Exception
        {
            final StandInReader standIn = StandInReader.add("00:11:22:33:44:77", "KDC400", "12E4567890", "1.00");
            final CountDownLatch event = new CountDownLatch(1);
            final KPOSDataReceivedListener events = data -> {
                System.out.println("POS event " + Integer.toHexString(data.GetEventCode()) + ": " + new String(data.GetData()));
                event.countDown();
            };
            // This constructor takes nine arguments; the POS event listener sits in the seventh
            // place, where direct() puts the connection listener.
            final KDCReader reader = new KDCReader(standIn.device(), null, null, null, null, null, events, null, false);
            // The reply is registered before GetDateTime_POS asks for it, and its six bytes come
            // back through GetDateTime.
            standIn.posReply(0, new byte[] { 26, 12, 17, 10, 20, 30 });
            final KPOSResult time = reader.GetDateTime_POS();
            System.out.println("POS date and time: result " + time.GetResultCode() + ", " + time.GetDateTime());

            // The listener prints the event code with Integer.toHexString, so 0x0302 shows as
            // "302".
            standIn.send(StandInReader.eventFrame(0x0302, "4111".getBytes()));
            event.await(5, TimeUnit.SECONDS);
            reader.Dispose();
            StandInReader.removeAll();
        }

        // The main looper delivers the service connection and onActivated; this is the main thread.
        private static void idleMainLooper() throws InterruptedException
        {
            // idle runs every task posted to the main looper so far. The short sleep lets other
            // threads post more before the caller checks the latch again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
