/*
 * Builds a packet byte by byte and checks that KDCMSRPacket accepts it only when its last byte
 * matches the checksum.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDCMSRPacketTest
{
    // Noise, 0x03, 3-byte header, 2-byte length (data + 7 on a 2D model), symbology bit, data,
    // 4-byte trailer and the sum of header..trailer modulo 256.
    private static byte[] packet(final byte[] data, final int checksumDelta)
    {
        // For CARD1234 the size is 2 + 3 + 2 + 1 + 8 + 4 + 1 = 21 bytes, with a length byte of 8 +
        // 7 = 15 and the checksum at index 20.
        final byte[] packet = new byte[2 + 3 + 2 + 1 + data.length + 4 + 1];
        packet[0] = 'x';
        packet[1] = 3;
        final byte[] body = { 0, 0, 20, 0, (byte) (data.length + 7), 8 };
        System.arraycopy(body, 0, packet, 2, body.length);
        System.arraycopy(data, 0, packet, 8, data.length);
        System.arraycopy(new byte[] { 1, 2, 3, 4 }, 0, packet, 8 + data.length, 4);
        int sum = 0;
        for (int i = 2; i < packet.length - 1; i++)
            sum += packet[i] & 0xFF;
        // The byte cast keeps the low 8 bits, which is the sum modulo 256, so a delta of 1 gives a
        // checksum that does not match.
        packet[packet.length - 1] = (byte) (sum + checksumDelta);
        return packet;
    }

    @Test
    public void checksumDecidesValidity()
    {
        final KDCDeviceInfo info2D = new KDCDeviceInfo("12C4567890");
        final KDCMSRPacket good = new KDCMSRPacket(packet("CARD1234".getBytes(), 0), info2D);
        assertTrue(good.IsValidPacket());
        assertEquals("CARD1234", good.GetBarcode());
        // The symbology byte 8 is read as CODE128.
        assertEquals(KDCConstants.Symbology.CODE128, good.GetBarcodeSymbology());
        assertFalse(new KDCMSRPacket(packet("CARD1234".getBytes(), 1), info2D).IsValidPacket());
    }
}
