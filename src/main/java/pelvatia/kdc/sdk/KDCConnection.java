package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.IBinder;

/**
 * A link to a reader: a direct Bluetooth connection or one shared through EzVSPService. State
 * changes (0 none, 1 listening, 2 connecting, 3 connected, 4 lost, 5 failed) and received bytes
 * go to the listeners given at construction.
 */
interface KDCConnection
{
    void setService(String serviceName, IBinder service);

    BluetoothDevice getDevice();

    /** Waits for a reader to connect. */
    void start();

    void connect(BluetoothDevice device);

    void stop();

    boolean isConnected();

    boolean isSecureSocket();

    void enableSecureSocket(boolean secure);

    /** Returns false when the bytes could not be written. */
    boolean writeCommand(byte[] command);

    boolean writeCommand(byte[] command, boolean withDelay);

    void enableConnectionStateListener(boolean enable);

    void enableHandleDataListener(boolean enable);

    void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo);

    KDCDeviceInfo getCachedKDCDeviceInfo();

    void release();
}
