package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * The two callbacks of a KDCConnection. They come on different threads, so a state callback may
 * wait for data.
 */
interface KDCConnectionObserver
{
    interface ConnectionStateListener
    {
        void onConnectionChanged(BluetoothDevice device, int state);
    }

    interface HandleDataListener
    {
        /** length is the number of valid bytes; the array may be longer. */
        void onHandleReceivedData(byte[] data, int length);
    }
}
