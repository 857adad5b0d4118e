package pelvatia.kdc.sdk;

// Stand-in for the reader device's side of Bluetooth: Robolectric shadows that hand the app's
// sockets to a StandInReader. Registered in src/test/resources/robolectric.properties.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class StandInShadows
{
    /** The server socket the app opened last, for a stand-in reader to connect to. */
    static volatile BluetoothServerSocket lastServerSocket;

    /** Each connect gets a fresh socket, secure or not, that knows its device. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice
    {
        @RealObject BluetoothDevice realDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(final UUID uuid)
        {
            final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((Socket) Shadow.extract(socket)).device = realDevice;
            return socket;
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(final UUID uuid)
        {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * connect() reaches the stand-in that serves the device, or fails; a socket with no device
     * is one that a stand-in already handed to the app's server socket. close() ends both pipes.
     */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket
    {
        BluetoothDevice device;

        @Implementation
        @Override
        protected void connect() throws IOException
        {
            if (device == null)
            {
                super.connect();
                return;
            }
            final StandInReader reader = StandInReader.find(device.getAddress());
            if (reader == null || reader.refuses)
                throw new IOException("no reader answers at " + device.getAddress());
            super.connect();
            reader.attach(this);
        }

        @Implementation
        @Override
        protected void close() throws IOException
        {
            super.close();
            closeQuietly(getInputStreamFeeder());
            closeQuietly(getOutputStream());
        }

        static void closeQuietly(final Closeable closeable)
        {
            try
            {
                closeable.close();
            }
            catch (final IOException e)
            {
                // already closed
            }
        }
    }

    /** Keeps the server socket of each listen. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter
    {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(final String name, final UUID uuid) throws IOException
        {
            return lastServerSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(final String name, final UUID uuid)
        {
            return lastServerSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        }
    }
}
