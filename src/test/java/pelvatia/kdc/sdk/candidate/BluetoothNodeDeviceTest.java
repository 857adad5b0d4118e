/*
 * Checks that BluetoothNodeDevice keeps its device and device type through Parcel writes and
 * reads, including with no device.
 */
package pelvatia.kdc.sdk.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothNodeDeviceTest
{
    /**
     * Builds the layout createFromParcel reads: a presence byte, the device when present, then the
     * type 1. It reads that, writes it out and reads it again, so both directions are exercised.
     */
    private static BluetoothNodeDevice roundTrip(final BluetoothDevice device)
    {
        final Parcel in = Parcel.obtain();
        in.writeByte((byte) (device != null ? 1 : 0));
        if (device != null)
            in.writeParcelable(device, 0);
        in.writeInt(1);
        in.setDataPosition(0);
        final Parcel out = Parcel.obtain();
        BluetoothNodeDevice.CREATOR.createFromParcel(in).writeToParcel(out, 0);
        out.setDataPosition(0);
        return BluetoothNodeDevice.CREATOR.createFromParcel(out);
    }

    @Test
    public void parcelRoundTripKeepsDeviceAndType()
    {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        final BluetoothNodeDevice copy = roundTrip(device);
        assertEquals("00:11:22:33:44:55", ((BluetoothDevice) copy.getPhysicalDevice()).getAddress());
        assertEquals(1, copy._deviceType);
        // A presence byte of 0 gives a null physical device.
        assertNull(roundTrip(null).getPhysicalDevice());
    }
}
