/*
 * Checks how KDCDeviceInfo derives the model and its capabilities from a serial number, and that
 * every field survives a Parcel round trip. Only the third character of the serial differs between
 * these model cases: C gives KDC350D2 with 2D, MSR, NFC, GPS and Bluetooth, D gives KDC350L2WiFi,
 * E reports POS and G reports no Bluetooth.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDCDeviceInfoTest
{
    @Test
    public void serialNumberGivesModelAndCapabilities()
    {
        final KDCDeviceInfo info = new KDCDeviceInfo("12C4567890");
        assertEquals(KDCConstants.ModelConfig.KDC350D2, info.getModelConfig());
        assertEquals("KDC350D2", info.GetModelName());
        assertTrue(info.IsModel2D() && info.IsMSR() && info.IsNFC() && info.IsGPS() && info.IsBluetooth());
        assertFalse(info.IsPOS() || info.IsWiFi() || info.IsUHF());
        assertTrue(new KDCDeviceInfo("12E4567890").IsPOS());
        assertFalse(new KDCDeviceInfo("12G4567890").IsBluetooth());
    }

    @Test
    public void wrongLengthOrUnknownModelByteGivesUnknown()
    {
        // A five-character serial and a null serial both give UNKNOWN; the String cast picks
        // between the constructor overloads for null.
        assertEquals(KDCConstants.ModelConfig.UNKNOWN, new KDCDeviceInfo("12C45").getModelConfig());
        assertEquals(KDCConstants.ModelConfig.UNKNOWN, new KDCDeviceInfo((String) null).getModelConfig());
        final KDCDeviceInfo unknown = new KDCDeviceInfo("12Z4567890");
        assertEquals(KDCConstants.ModelConfig.UNKNOWN, unknown.getModelConfig());
        // An unrecognised model character still keeps the serial exactly as given.
        assertEquals("12Z4567890", unknown.GetSerialNumber());
    }

    @Test
    public void parcelRoundTripKeepsEveryField()
    {
        final KDCDeviceInfo info = new KDCDeviceInfo("12D4567890");
        info.setFirmwareVersion("3.16");
        info.setBluetoothName("KDC350");
        info.setBluetoothAddress("00:11:22:33:44:55");
        info.setBluetoothFirmware("BT1.0");
        final Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or CREATOR would start reading at its end.
        parcel.setDataPosition(0);
        final KDCDeviceInfo copy = KDCDeviceInfo.CREATOR.createFromParcel(parcel);
        assertEquals(KDCConstants.ModelConfig.KDC350L2WiFi, copy.getModelConfig());
        assertEquals("12D4567890", copy.GetSerialNumber());
        assertEquals("3.16", copy.GetFirmwareVersion());
        assertEquals("KDC350", copy.GetBluetoothName());
        assertEquals("00:11:22:33:44:55", copy.GetBluetoothAddress());
        assertEquals("BT1.0", copy.GetBluetoothFirmware());
        // The data format is never set here, yet PACKET_DATA comes back.
        assertEquals(KDCConstants.DataFormat.PACKET_DATA, copy.GetDataFormat());
    }
}
