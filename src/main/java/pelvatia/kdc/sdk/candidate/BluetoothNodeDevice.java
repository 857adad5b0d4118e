/*
 * Wraps an Android BluetoothDevice as a parcelable node device, writing a presence marker, the
 * optional device and then the device type, and reading them back in that same order through
 * CREATOR.
 */
package pelvatia.kdc.sdk.candidate;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

class BluetoothNodeDevice extends AbstractNodeDevice {

    private static final byte NULL = 0;
    private static final byte EXIST = 1;
    private BluetoothDevice _device;

    private BluetoothNodeDevice() {
        super();
        // The private constructor fixes _deviceType at 1, while the Parcel constructor restores
        // whichever value was written.
        _deviceType = 1;
    }

    protected Object getPhysicalDevice(){
        return this._device;
    }

    protected BluetoothNodeDevice(Parcel in) {
        super();

        // A marker byte tells whether a device was written
        if (in.readByte() == EXIST) {
            // The BluetoothDevice class loader lets readParcelable rebuild that type.
            this._device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        }
        // Must be read last, matching writeToParcel's order of marker, device, then int.
        this._deviceType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (_device != null) {
            dest.writeByte(EXIST);
            dest.writeParcelable(_device, flags);
        }
        else {
            // With this marker the reader skips readParcelable, so a null device comes back null.
            dest.writeByte(NULL);
        }

        dest.writeInt(this._deviceType);
    }

    public static final Parcelable.Creator<BluetoothNodeDevice> CREATOR = new Parcelable.Creator<BluetoothNodeDevice>() {
        @Override
        public BluetoothNodeDevice createFromParcel(Parcel in) {
            return new BluetoothNodeDevice(in);
        }

        @Override
        public BluetoothNodeDevice[] newArray(int size) {
            return new BluetoothNodeDevice[size];
        }
    };
}
