package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Tells the app of each connection state change of the reader.
 */
public interface KDCConnectionListener
{
    void ConnectionChanged(BluetoothDevice device, int state);
}
