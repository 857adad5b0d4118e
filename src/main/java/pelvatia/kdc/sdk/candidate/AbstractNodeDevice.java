package pelvatia.kdc.sdk.candidate;

import android.os.Parcelable;

/**
 * A device that a reader can be reached through, written to and read from a Parcel.
 */
abstract class AbstractNodeDevice implements Parcelable
{
    /** The kind of device; 1 is Bluetooth. */
    protected int _deviceType;

    protected abstract Object getPhysicalDevice();
}
