package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Wraps a reader connection. Each public call sends one or more reader commands and blocks for the
 * reply, except SoftwareTrigger.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListener, KDCConnectionObserver.HandleDataListener {
    /**
     * Read and written only while holding the lock on this, in configureKDCReader and Disconnect.
     */
    private boolean _disconnect;

    private boolean _isActivated;
    private boolean _doNotReconnect;
    private BluetoothDevice _btDevice;
    private KDCConnection _connection;
    /**
     * Null until configuration succeeds. Disconnect clears it, and GetBarcodeOption and
     * GetSymbology rebuild it on demand.
     */
    private KDCDeviceInfo _kdcDeviceInfo;

    private boolean bIsSoftwareTrigger = false;

    private GetStoredDataSingleThread getStoredDataSingleThread;

    /**
     * Returns false only when no serial number is obtained after the retries or the model is
     * unknown. Every other path returns true.
     */
    private boolean configureKDCReader()
    {
        LogUtils.LOGD("KDCReader", "ConfigureKDCReader");
        // A cached device info with a known model skips every query below. A cached one whose
        // model is UNKNOWN is dropped from the connection so it is rebuilt from a fresh serial
        // number.
        if(_connection != null) {
            _kdcDeviceInfo = _connection.getCachedKDCDeviceInfo();
            if (_kdcDeviceInfo != null) {
                if(_kdcDeviceInfo.getModelConfig() != KDCConstants.ModelConfig.UNKNOWN) {
                    LogUtils.LOGD("KDCReader", "get Cached KDCDeviceInfo ");
                    return true;
                } else {
                    LogUtils.LOGD("KDCReader", "get Cached KDCDeviceInfo but invalid.");
                    _connection.setCachedKDCDeviceInfo(null);
                }
            }
        }
        String serialNumber = null;
        // Up to four serial-number queries are tried. A non-null answer ends the loop early. Four
        // null answers make the method return false.
        for(int i = 0; i < 4; i++)
        {
            // _disconnect is set under this same lock in Disconnect, so a disconnect requested
            // from another thread stops the retries before the next query.
            synchronized (this) {
                if (_disconnect || !_isActivated) {
                    LogUtils.LOGD("KDCReader", "configuring KDCReader has failed disconnect: " + _disconnect + " activate: " + _isActivated);
                    // Returns true rather than false when the reader is disconnecting or not
                    // activated. A caller therefore sees an abandoned configuration as success,
                    // with _kdcDeviceInfo left unset.
                    return true;
                }
            }
            serialNumber = this.getSerialNumber();
            if(serialNumber != null)
            {
                break;
            }
        }
        if(serialNumber == null)
        {
            return false;
        }
        _kdcDeviceInfo = new KDCDeviceInfo(serialNumber);
        // The model is derived only from the serial number. An UNKNOWN model clears _kdcDeviceInfo
        // and fails configuration, so nothing is cached for it.
        if(_kdcDeviceInfo.getModelConfig() == KDCConstants.ModelConfig.UNKNOWN) {
            Log.e("KDCReader","Detected as unknown device");
            _kdcDeviceInfo = null;
            return false;
        }

        if(!IsPOSSupported())
        {
            Log.d("KDCReader","Non POS device");
            String firmwareVersion = this.getFirmwareVersion();
            if (_kdcDeviceInfo != null) {
                _kdcDeviceInfo.setFirmwareVersion(firmwareVersion);
            }
            // setDataFormat also re-reads the format from the reader into _kdcDeviceInfo. The
            // explicit set just below then overwrites that with PACKET_DATA regardless of what the
            // reader answered.
            this.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);

            if(_kdcDeviceInfo != null && _kdcDeviceInfo.IsMSR())
            {
                SetMSRDataType(KDCConstants.MSRDataType.PACKET);
            }
            if (_kdcDeviceInfo != null) {
                _kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);
            }

            if (_kdcDeviceInfo != null && _kdcDeviceInfo.IsNFC())
                EnableNFCUIDOnly(true);

        }
        else
        {
            Log.d("KDCReader","POS device");
        }

        // _btDevice is only touched for Bluetooth models. Any exception here, including one from a
        // null _btDevice, leaves an empty name and address. The Bluetooth firmware field is not
        // reset in that case.
        if (_kdcDeviceInfo != null && _kdcDeviceInfo.IsBluetooth()) {
            try {
                _kdcDeviceInfo.setBluetoothName(_btDevice.getName());
                _kdcDeviceInfo.setBluetoothAddress(_btDevice.getAddress());
                // POS devices are never asked for the Bluetooth firmware version, matching the POS
                // branch above that sends no setup commands.
                if(!IsPOSSupported())
                {
                    _kdcDeviceInfo.setBluetoothFirmware(this.GetBluetoothFirmwareVersion());
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                _kdcDeviceInfo.setBluetoothName("");
                _kdcDeviceInfo.setBluetoothAddress("");
            }
        }

        // Caching here lets the next configuration on the same connection skip all the queries, as
        // long as the model is known.
        if(_connection != null)
            _connection.setCachedKDCDeviceInfo(_kdcDeviceInfo);
        return true;
    }

    /**
     * @return true if connected to the reader device, false otherwise
     */
    public boolean IsConnected() {
        // A reader that never got a connection object reports disconnected instead of throwing.
        if (_connection == null) {
            return false;
        }

        return _connection.isConnected();
    }

    /**
     * Passes false, so the connection is stopped only if it is currently connected.
     */
    public void Disconnect() {
        Disconnect(false);
    }

    /**
     * Disconnects from the reader device.
     * NOTE: Calling this method explicitly asks SDK not to reconnect to the device.
     */
    private void Disconnect(boolean doNotReconnect) {
        // Set under the lock read by configureKDCReader, so an in-progress configuration stops at
        // its next retry.
        synchronized (this) {
            _disconnect = true;
        }
        disconnect(doNotReconnect);
    }

    /**
     * Disconnects from the reader device.
     */
    private void disconnect(boolean doNotReconnect) {
        // The connection is stopped only if it is still connected, or if the caller insists. In
        // both cases _doNotReconnect becomes true, whatever value was passed in.
        if (_connection != null && (doNotReconnect || _connection.isConnected())) {
            _doNotReconnect = true;
            _connection.stop();
            _connection.setCachedKDCDeviceInfo(null);
        }
        // Device info is cleared even when the connection was not stopped, so later calls that
        // need it return false or rebuild it.
        _kdcDeviceInfo = null;
        // Blocks the calling thread for one second on every disconnect, so avoid calling it from
        // the UI thread.
        sleep(1000);
    }

    String getFirmwareVersion() {
        return execCommand(new KDCCommand("V")).getResult();
    }

    String getSerialNumber() {
        return execCommand(new KDCCommand("M")).getResult();
    }

    /**
     * Enables/disables the button lock feature to prevent the reader from accepting scan and the up/down buttons.
     * @param enable <code>true</code> to enable the up/down/scan button lock, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableButtonLock(boolean enable) {
        return execCommand(new KDCCommand(enable ? "GB1" : "GB0")).getStatus();
    }

    /**
     * Enables/disables the scan-only button lock to prevent the reader to accept scan requests only by pressing the scan button.
     * @param enable <code>true</code> to enable the scan button lock, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableScanButtonLock(boolean enable) {
        // The flag is inverted. enable=true sends false, matching LockButtons, which sends 0 to
        // lock and 1 to unlock with GNS.
        return execCommand(new KDCCommand("GNS", enable == false)).getStatus();
    }

    /**
     * Locks all or select buttons to disable the corresponding functionality
     * @param buttonLockType Specifies what kind of button lock to apply. See {@link KDCConstants.ButtonLockType} for details.
     * @return true for success, false for error
     */
    public boolean LockButtons(KDCConstants.ButtonLockType buttonLockType) {
        KDCCommandResult commandResult = null;
        // A null type throws NullPointerException at the switch. A type matching no case leaves
        // commandResult null, and getStatus() then throws.
        switch(buttonLockType) {
            case UP_DOWN_SCAN:
                commandResult = execCommand(new KDCCommand("GB1"));
                break;

            case SCAN_BUTTON_ONLY:
                commandResult = execCommand(new KDCCommand("GNS", 0));
                break;

            // Only the GNS status is returned. A failure of the preceding GB1 command is not
            // reported.
            case ALL_BUTTONS:
                execCommand(new KDCCommand("GB1"));
                commandResult = execCommand(new KDCCommand("GNS", 0));
                break;
        }
        return commandResult.getStatus();
    }

    /**
     * Unlocks all or select buttons to enable the corresponding functionalities
     * @param buttonLockType Specifies what kind of button unlock to apply. See {@link KDCConstants.ButtonLockType} for details.
     * @return true for success, false for error
     */
    public boolean UnlockButtons(KDCConstants.ButtonLockType buttonLockType) {
        KDCCommandResult commandResult = null;
        switch(buttonLockType) {
            case UP_DOWN_SCAN:
                commandResult= execCommand(new KDCCommand("GB0"));
                break;

            case SCAN_BUTTON_ONLY:
                commandResult= execCommand(new KDCCommand("GNS", 1));
                break;

            // As with locking, only the GNS status is returned and the GB0 result is ignored.
            case ALL_BUTTONS:
                execCommand(new KDCCommand("GB0"));
                commandResult = execCommand(new KDCCommand("GNS", 1));
                break;
        }
        return commandResult.getStatus();
    }

    /**
     * Returns the battery level of the reader.
     * @return an integer representing the battery level of the connected device.
     */
    public int GetBatteryLevel() {
        // The whole raw reply is converted with ToInt32. The same pattern is used by the other
        // numeric getters here.
        return KDCConverter.ToInt32(execCommand(new KDCCommand("B")).getRawResult());
    }

    /**
     * Sets system time to the reader
     * @param time the {@link Date} object to be set
     * @return true for success, false for error
     */
    public boolean SetTime(Date time) {
        return execCommand(new KDCCommand("C", time)).getStatus();
    }

    /**
     * Reads system time from the reader
     * @return the current system time as a {@link Date} object
     */
    public Date GetTime() {
        return KDCConverter.ToDateTime(execCommand(new KDCCommand("c")).getRawResult());
    }

    /**
     * Synchronizes system time between the reader and the connected device
     * @return true for success, false for error
     */
    public boolean SyncSystemTime() {
        return this.SetTime(new Date(System.currentTimeMillis()));
    }

    /**
     * Resets the reader system time to 2000/1/1 12:00:00 AM
     * @return true for success, false for error
     */
    public boolean ResetSystemTime() {
        // Set time to 2000/01/01 00:00:00
        Calendar calendar = Calendar.getInstance();
        // Calendar.set with these fields keeps the current millisecond value, and the time is
        // taken in the default time zone of this device.
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        return this.SetTime(calendar.getTime());
    }

    /**
     * Sends a trigger signal to the device without waiting for a response.
     */
    public void SoftwareTrigger() {
        // The flag is raised before the command goes out. This method never clears it.
        bIsSoftwareTrigger = true;
        execCommandNoWait(new KDCCommand("D"), true);
    }

    /**
     * Erases all data from the device's memory. All archived data will be lost.
     * @return true for success, false for error
     */
    public boolean EraseMemory() {
        return execCommand(new KDCCommand("E")).getStatus();
    }

    /**
     * Erases the last archived data.
     * @return true for success, false for error
     */
    public boolean EraseLastData() {
        return execCommand(new KDCCommand("e")).getStatus();
    }

    /**
     * Restores factory default settings.
     * @return  true for success, false for error
     */
    public boolean SetFactoryDefault() {
        return execCommand(new KDCCommand("F")).getStatus();
    }

    /**
     * Returns the number of free bytes in the memory.
     * @return integer representing the number of free bytes in the memory
     */
    public int GetMemoryLeft() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GnS1")).getRawResult());
    }

    /**
     * Returns the auto-poweroff timeout value. See {@code SleepTimeout} for details.
     * @return auto-poweroff timeout as a {@code SleepTimeout} value
     */
    public KDCConstants.SleepTimeout GetSleepTimeout() {
        return KDCConstants.SleepTimeout.GetSleepTimeout(KDCConverter.ToInt32(execCommand(new KDCCommand("GnTG")).getRawResult()));
    }

    /**
     * Sets auto power off timeout
     * @param timeout auto power off timeout. The value should be one of {@code SleepTimeout} enumerations.
     * @return true for success, false for error
     */
    public boolean SetSleepTimeout(KDCConstants.SleepTimeout timeout) {
        return execCommand(new KDCCommand("GnTS", timeout.GetSleepTimeout())).getStatus();
    }

    /**
     * Enables the connection status message
     * @param enable <code>true</code> to enable the connection status message, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableDisplayConnectionStatus(boolean enable) {
        // Sends the same GC command as EnablePortConnectionStatusMessage, so the two methods
        // change the same setting.
        return execCommand(new KDCCommand("GC", enable)).getStatus();
    }

    /**
     * Disables editing date or time on the handle unit.
     * @param enable <code>true</code> to disable editing date and time, <code>false</code> to enable.
     * @return true for success, false for error
     */
    public boolean LockDateTimeSetting(boolean enable) {
        return execCommand(new KDCCommand("GD", enable)).getStatus();
    }

    /**
     * Returns current operation mode on the reader.
     * @return an {@link KDCConstants.OperationMode} value
     */
    public KDCConstants.OperationMode GetKDCMode() {
        return KDCConstants.OperationMode.GetOperationMode(KDCConverter.ToInt32(execCommand(new KDCCommand("GKG")).getRawResult()));
    }

    /**
     * Forces the reader to operate in a specified operation mode.
     * @param mode mode to be set. Must be one of {@link KDCConstants.OperationMode} values.
     * @return  true for success, false for error
     */
    public boolean SetKDCMode(KDCConstants.OperationMode mode) {
        return execCommand(new KDCCommand("GKS", mode.GetMode())).getStatus();
    }

    /**
     * Returns the status of using menu barcode state.
     * @return Returns true if menu barcode is the active data entry method, or false otherwise.
     */
    public boolean IsMenuBarcodeStateEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnBG")).getRawResult());
    }

    /**
     * Enables the use of menu barcode state as the active data entrance method.
     * @param enable <code>true</code> to enable the use of menu barcode state, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableMenuBarcodeState(boolean enable) {
        return execCommand(new KDCCommand("GnBS", enable)).getStatus();
    }

    /**
     * Returns the number of bytes currently in use on the device's memory.
     * @return number of bytes currently in use on the device's memory
     */
    public int GetCurrentDBMemorySize() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GFM")).getRawResult());
    }

    /**
     * Enables the use of the <em>ENT</em> key to terminate data input to the reader.
     * @param enable <code>true</code> to the use of the <em>ENT</em> key to terminate data input to the reader, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableEnterKeyFunction(boolean enable) {
        return execCommand(new KDCCommand("GESE", enable)).getStatus();
    }

    /**
     * Returns whether the use of the <em>ENT</em> key to terminate data input to the reader is enabled.
     * @return true if using the <em>ENT</em> key to terminate data input is enabled, false otherwise
     */
    public boolean IsEnterKeyFunctionEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GEGE")).getRawResult());
    }

    /**
     * Enables extended Keypad mode.
     * @param enable <code>true</code> to enable extended Keypad mode, <code> false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableExtendKeypad(boolean enable) {
        return execCommand(new KDCCommand("GESX", enable)).getStatus();
    }

    /**
     * Returns whether extend Keypad mode is enabled.
     * @return true if extended Keypad mode is enabled, or false if disabled.
     */
    public boolean IsExtendKeypadEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GEGX")).getRawResult());
    }

    /**
     * Enables Keypad data entry.
     * @param enable <code>true</code> to enable Keypad data entry, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableKeypad(boolean enable) {
        return execCommand(new KDCCommand("GkNS", enable)).getStatus();
    }

    /**
     * Returns whether Keypad data entry is enabled or not.
     * @return true if Keypad data entry is enabled, or false if disabled
     */
    public boolean IsKeypadEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GkNG")).getRawResult());
    }

    /**
     * Enables the port connection status message.
     * @param enable <code>true</code> to enable the connection status message, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnablePortConnectionStatusMessage(boolean enable) {
        // Identical to EnableDisplayConnectionStatus, since both send GC with the flag.
        return execCommand(new KDCCommand("GC", enable)).getStatus();
    }

    /**
     * Returns the setting of memory Configuration.
     * @return {@link KDCConstants.MemoryConfiguration} type object
     */
    public KDCConstants.MemoryConfiguration GetMemoryConfiguration() {
        // Readers without flash are never queried. They always report the same fixed
        // configuration.
        if (!IsFlashSupported()) {
            return KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;
        }
        return KDCConstants.MemoryConfiguration.GetMemoryConfiguration(KDCConverter.ToInt32(execCommand(new KDCCommand("GFCG")).getRawResult()));
    }

    /**
     * Sets the memory configuration.
     * @param configuration memory configuration value. Must be one of {@link KDCConstants.MemoryConfiguration} values.
     * @return true for success, false for error
     */
    public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration configuration) {
        // The checks short-circuit in this order. GFCC is only sent for a flash reader with a
        // non-null configuration, and GFCS is only sent after GFCC succeeds.
        if (!IsFlashSupported() || configuration == null || !this.confirmMemoryConfigurationChange()) return false;
        return execCommand(new KDCCommand("GFCS", configuration.GetMemoryConfiguration())).getStatus();
    }

    /**
     * Confirms the change of memory configuration.
     * @return true for confirm, false for error
     */
    private boolean confirmMemoryConfigurationChange() {
        return execCommand(new KDCCommand("GFCC")).getStatus();
    }

    /**
     * Enables the text display scroll feature.
     * @param enable <code>true</code> to enable scroll mode, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableDisplayScroll(boolean enable)
    {
        return execCommand(new KDCCommand(enable ? "GL1" : "GL0")).getStatus();
    }

    /**
     * Returns whether the scrolling text display feature is enabled.
     * @return true if the scrolling text display is enabled, false otherwise
     */
    public boolean IsScrollingEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GL2")).getRawResult(), 49);
    }

    /**
     * Set the display text position.
     * @param nRow Row position on the reader screen.
     * @param nColumn Column position on the reader screen.
     * @return true for success, false for error
     */
    public boolean SetDisplayPosition(int nRow, int nColumn) {
        return execCommand(new KDCCommand("GM", nRow, nColumn)).getStatus();
    }

    /**
     * Clears the overlay message from the device's display
     * @return true for success, false for error
     */
    public boolean ClearDisplay() {
        return execCommand(new KDCCommand("GMC0")).getStatus();
    }

    /**
     * Displays an image on the reader screen.
     * @param imageFileIndex specifies index of the image file to be displayed.
     * @return true for success, false for error
     */
    public boolean DisplayBitmap(int imageFileIndex) {
        return execCommand(new KDCCommand("GMd", imageFileIndex)).getStatus();
    }

    /**
     * Displays an image on the reader screen and clears the previous screen.
     * @param imageFileIndex specifies index of the image file to be displayed.
     * @return true for success, false for error
     */
    public boolean DisplayBitmapWithClearScreen(int imageFileIndex) {
        return execCommand(new KDCCommand("GMD", imageFileIndex)).getStatus();
    }

    /**
     * Set the size of the font.
     * @param fontSize specifies the font size. See {@link KDCConstants.FontSize} for available options.
     * @return true for success, false for error
     */
    public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize) {
        // The enum ordinal goes on the wire, so reordering FontSize constants changes the value
        // the reader receives.
        return execCommand(new KDCCommand("GMf", fontSize.ordinal())).getStatus();
    }

    /**
     * Set the duration of the overlay message.
     * @param duration duration of the message
     * @return true for success, false for error
     */
    public boolean SetDisplayMessageDuration(int duration) {
        return execCommand(new KDCCommand("GMS", duration)).getStatus();
    }

    /**
     * Set the text attribute.
     * @param textAttr specifies the text attribute. See {@link KDCConstants.MessageTextAttribute} for available options.
     * @return true for success, false for error
     */
    public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute textAttr) {
        // Every value other than REVERSE_TEXT, including null, sends "0".
        return execCommand(new KDCCommand("GMR", textAttr == KDCConstants.MessageTextAttribute.REVERSE_TEXT ? "1" : "0")).getStatus();
    }

    /**
     * Writes a message to the overlay message display.
     * @param message message string to be displayed on the device's overlay display
     * @return true for success, false for error
     */
    public boolean SetDisplayMessage(String message) {
        return execCommandWoTerminator(new KDCCommand("GMT", message)).getStatus();
    }

    /**
     * Enables partial data display of Menu mode entry.
     * @param enable <code>true</code> to enable partial data display, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnablePartialDisplayMenuEntry(boolean enable) {
        return execCommand(new KDCCommand(enable ? "Gpm1" : "Gpm0")).getStatus();
    }

    /**
     * Sets partial data display start position.
     * @param position position in the scanned data to start partially displaying from
     * @return true for success, false for error
     */
    public boolean SetPartialDataDisplayStartPosition(int position) {
        return execCommand(new KDCCommand("Gps", position)).getStatus();
    }

    /**
     * Sets partial data display length.
     * @param length length of the data to be displayed
     * @return true for success, false for error
     */
    public boolean SetPartialDataDisplayLength(int length) {
        return execCommand(new KDCCommand("Gpl", length)).getStatus();
    }

    /**
     * Returns the current beep volume setting.
     * @return beep volume setting, {@code NONE} if the beep sound is disabled. See {@link pelvatia.kdc.sdk.KDCConstants.Volume}.
     */
    public KDCConstants.Volume GetBeepVolume() {
        // Costs two round trips when the beep is enabled. When it is disabled, NONE is returned
        // without reading the stored level.
        if (IsBeepSoundEnabled())
        {
            return this.getBeeperVolume();
        }
        else return KDCConstants.Volume.NONE;
    }

    /**
     * Sets the beep volume to the desired level.
     * @param volume volume level to be set; {@code NONE} turns the beep sound off. See {@link pelvatia.kdc.sdk.KDCConstants.Volume}.
     */
    public void SetBeepVolume(KDCConstants.Volume volume) {
        // The statuses of both commands are ignored. A null volume takes the else branch, enables
        // the beep and sends the high-volume command.
        if (volume == KDCConstants.Volume.NONE) this.EnableBeepSound(false);
        else {
            this.EnableBeepSound(true);
            this.setBeeperVolume(volume);
        }
    }

    KDCConstants.Volume getBeeperVolume() {
        // The reader value is shifted by one before lookup. For example, a raw 0 maps to
        // GetVolume(1) and a raw 1 maps to GetVolume(2).
        return KDCConstants.Volume.GetVolume(KDCConverter.ToInt32(execCommand(new KDCCommand("Gb3")).getRawResult()) + 1);
    }

    boolean setBeeperVolume(KDCConstants.Volume volume) {
        // Only LOW sends GbV0. Every other value, including NONE, sends GbV1.
        return execCommand(new KDCCommand(volume == KDCConstants.Volume.LOW ? "GbV0" : "GbV1")).getStatus();
    }

    /**
     * Sets beeper volume to HIGH if highVolume is set true, LOW otherwise.
     * @param highVolume <code>true</code> for high beeper volume, <code>false</code> for low
     * @return true for success, false for error
     */
    public boolean EnableHighBeepVolume(boolean highVolume) {
        return this.setBeeperVolume(highVolume ? KDCConstants.Volume.HIGH : KDCConstants.Volume.LOW);
    }

    /**
     * Turns on/off the beep sound.
     * @param enable <code>true</code> to enable the beep sound function, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBeepSound(boolean enable) {
        return execCommand(new KDCCommand(enable ? "Gb1" : "Gb0")).getStatus();
    }

    /**
     * Returns whether the beep sound function is enabled or not.
     * @return true if the beep sound function is enabled, or false if disabled
     */
    public boolean IsBeepSoundEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("Gb2")).getRawResult());
    }

    /**
     * Enables the beep sound after each scan.
     * @param enable <code>true</code> to enable the beep when scanned function, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBeepOnScan(boolean enable) {
        return execCommand(new KDCCommand("GbSS", enable)).getStatus();
    }

    /**
     * Returns whether the beep sound upon scan is enabled or not.
     * @return true if beep upon scan sound function is enabled, or false if disabled
     */
    public boolean IsBeepOnScanEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GbSG")).getRawResult());
    }

    /**
     * Enables/disables the connected device to vibrate.
     * @param enable <code>true</code> to enable the device to vibrate, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableVibrator(boolean enable) {
        return execCommand(new KDCCommand("GbVS", enable)).getStatus();
    }

    /**
     * Returns whether the device is set to vibrate or not.
     * @return true if the vibrator is enabled, or false if disabled
     */
    public boolean IsVibratorEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GbVG")).getRawResult());
    }

    /**
     * Enables/disables the Bluetooth auto-connection feature.
     * @param autoConnect <code>true</code> to enable the auto-connect feature, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothAutoConnect(boolean autoConnect) {
        return execCommand(new KDCCommand("bT3", autoConnect)).getStatus();
    }

    /**
     * Returns whether the auto-connection feature is enabled or not.
     * @return true if auto-connection feature is enabled, or false if disabled
     */
    public boolean IsAutoConnectEnabled() {
        // IsAutoConnectEnabled, IsAutoPowerOnEnabled, IsBluetoothAutoPowerOffEnabled,
        // IsPowerOffMessageEnabled, IsWakeupNullsEnabled and IsBluetoothToggleEnabled all send the
        // same bT0 query. They differ only in the second value given to ToBoolean, so each one
        // costs its own round trip.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 8);
    }

    /**
     * Enables/disables Bluetooth auto power on.
     * @param autoPowerOn <code>true</code> to enable auto power on, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothAutoPowerOn(boolean autoPowerOn) {
        return execCommand(new KDCCommand("bT4", autoPowerOn)).getStatus();
    }

    /**
     * Returns whether the auto power on feature is enabled or not.
     * @return true if auto power on is enabled, or false if disabled
     */
    public boolean IsAutoPowerOnEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 16);
    }

    /**
     * Enables/disables auto power off based on BT connection status
     * @param enable <code>true</code> to enable auto power off, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothAutoPowerOff(boolean enable) {
        return execCommand(new KDCCommand("bT5", enable)).getStatus();
    }

    /**
     * Returns whether the auto power off on Bluetooth feature is enabled or not.
     * @return true if auto power off during Bluetooth disconnection is enabled, or false if disabled
     */
    public boolean IsBluetoothAutoPowerOffEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 32);
    }

    /**
     * Enables/disables beep warning on auto power off
     * @param enable <code>true</code> to enable beep warning on auto power off, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableBluetoothBeepWarning(boolean enable) {
        return execCommand(new KDCCommand("bT6", enable)).getStatus();
    }

    /**
     * Returns the timeout value for the auto power off on Bluetooth feature.
     * @return {@link KDCConstants.BluetoothAutoPowerOffDelay} of the timeout
     */
    public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout() {
        return KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(KDCConverter.ToInt32(execCommand(new KDCCommand("bT70")).getRawResult()));
    }

    /**
     * Set the timeout value for the Bluetooth automatic power off.
     * @param timeout {@link pelvatia.kdc.sdk.KDCConstants.BluetoothAutoPowerOffDelay} value
     * @return true for success, false for error
     */
    public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay timeout) {
        // Minutes are sent as a decimal string. For example, GetMinutes() of 5 sends "5".
        return execCommand(new KDCCommand("bT71", "" + timeout.GetMinutes())).getStatus();
    }

    /**
     * Enables or disables the power off message function
     * @param enable <code>true</code> to enable the power off message, <code>false</code> to disable.
     * @return true for success, false for error
     */
    public boolean EnableBluetoothPowerOffMessage(boolean enable) {
        return execCommand(new KDCCommand(enable ? "bT81" : "bT80")).getStatus();
    }

    /**
     * Returns whether the power off message displaying function is enabled or not.
     * @return true if power off message displaying function is enabled, or false if disabled
     */
    public boolean IsPowerOffMessageEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 4);
    }

    /**
     * Returns the Bluetooth MAC address of the connected device.
     * @return string representation of the BT address
     */
    public String GetBluetoothMACAddress() {
        return execCommand(new KDCCommand("bT9")).getResult();
    }

    /**
     * Returns the Bluetooth auto power on delay.
     * @return {@link KDCConstants.BluetoothAutoPowerOnDelay}
     */
    public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay() {
        // Read with ToInt, unlike the ToInt32 used by the other numeric getters here.
        return KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(execCommand(new KDCCommand("bTO0")).getRawResult()));
    }

    /**
     * Set the Bluetooth automatic power on timeout
     * @param delay specifies auto power on timeout
     * @return true for success, false for error
     */
    public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay delay) {
        // The ordinal is sent as a decimal string, so reordering BluetoothAutoPowerOnDelay
        // constants changes the stored delay.
        return execCommand(new KDCCommand("bTO1", "" + delay.ordinal())).getStatus();
    }

    /**
     * Returns the firmware version of the Bluetooth module
     * @return version string
     */
    public String GetBluetoothFirmwareVersion() {
        return execCommand(new KDCCommand("bTV")).getResult();
    }

    /**
     * Enables/disables wake-up null option before connections.
     * @param enable <code>true</code> to enable wake-up null before any Bluetooth connection, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothWakeupNull(boolean enable) {
        return execCommand(new KDCCommand(enable ? "bTW1" : "bTW0")).getStatus();
    }

    /**
     * Returns whether wake-up null is enabled or not.
     * @return true if wake-up null is enabled, or false if disabled
     */
    public boolean IsWakeupNullsEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 128);
    }

    /**
     * Enables/disables Bluetooth-on during power-on.
     * @param enable <code>true</code> to enable the Bluetooth auto power on function, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothToggle(boolean enable) {
        return execCommand(new KDCCommand("bTHA", enable)).getStatus();
    }

    /**
     * Returns whether Bluetooth-on during powering up is enabled or not.
     * @return true if the device will power on the Bluetooth radio when powered on, or false if it will not
     */
    public boolean IsBluetoothToggleEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 1);
    }

    /**
     * Enables/disables the Bluetooth disconnect button.
     * @param enable <code>true</code> to enable the Bluetooth disconnect button, <code>false</code> to disable
     * @return true for success, false for error
     */
    public boolean EnableBluetoothDisconnectButton(boolean enable) {
        return execCommand(new KDCCommand("bTdS", enable)).getStatus();
    }

    /**
     * Returns whether the Bluetooth disconnect button is enabled.
     * @return bool indicating if the Bluetooth disconnect button is enabled
     */
    public boolean IsBluetoothDisconnectButtonEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bTdG")).getRawResult());
    }

    /**
     * Returns minimum barcode length
     * @return the minimum barcode length
     */
    public int GetMinimumBarcodeLength() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("l")).getRawResult());
    }

    /**
     * Sets minimum barcode length
     * @param length minimum barcode length
     * @return true for success, false for error
     */
    public boolean SetMinimumBarcodeLength(int length) {
        return execCommand(new KDCCommand("L", length)).getStatus();
    }

    /**
     * Returns the number of archived barcodes
     * @return the number of archived barcodes
     */
    public int GetNumberOfStoredBarcode() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("N")).getRawResult());
    }

    /**
     * Reads archived data from the reader on a background thread, interrupting any previous read.
     */
    public void GetStoredDataSingle() {
        Log.d("KDCReader", "GetStoredDataSingle");
        // interrupt() only requests a stop and does not wait. The previous thread may still be
        // running when the new one starts.
        if(getStoredDataSingleThread != null)
        {
            getStoredDataSingleThread.interrupt();
            getStoredDataSingleThread = null;
        }
        getStoredDataSingleThread = new GetStoredDataSingleThread();
        getStoredDataSingleThread.start();
    }


    /**
     * Returns current active barcode options. See {@link KDCBarcodeOption} for details.
     * @return {@link KDCBarcodeOption} instance specifying current barcode options
     */
    public KDCBarcodeOption GetBarcodeOption() {
        KDCCommandResult result = execCommand(new KDCCommand("o"));
        KDCBarcodeOption option = new KDCBarcodeOption(result.getRawResult());
        // Builds device info from a fresh serial query when none is set. Unlike
        // configureKDCReader, this does not check for an UNKNOWN model and does not cache the
        // result on the connection.
        if(_kdcDeviceInfo == null) _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        option.Initialize(_kdcDeviceInfo);
        return option;
    }

    /**
     * Sets the barcode options.
     * @param option instance of {@link KDCBarcodeOption}
     * @param deviceInfo instance of {@link KDCDeviceInfo} of the connected device.
     * @return true for success, false for error
     */
    public boolean SetBarcodeOption(KDCBarcodeOption option, KDCDeviceInfo deviceInfo) {
        return execCommand(new KDCCommand("O", option.GetCommand(deviceInfo), 500)).getStatus();
    }

    /**
     * Disables all barcode options
     * @return true for success, false for error
     */
    public boolean DisableAllOptions() {
        byte[] raw = new byte[8];
        Arrays.fill(raw, (byte)0);
        // Returns false without sending anything when no device info is set. Unlike
        // GetBarcodeOption, this does not build device info on demand.
        return _kdcDeviceInfo != null && SetBarcodeOption(new KDCBarcodeOption(raw), _kdcDeviceInfo);
    }

    /**
     * Enable all barcode options
     * @return true for success, false for error
     */
    public boolean EnableAllOptions() {
        // ByteBuffer writes big-endian. For 2D models the first int fills bytes 0–3 and the
        // absolute put fills bytes 4–7, giving 8 bytes. Other models get a 4-byte array.
        byte[] raw = this.IsModel2D() ? ByteBuffer.allocate(8).putInt(-2146435064).putInt(4, 71585379).array() : ByteBuffer.allocate(4).putInt(264830465).array();
        // IsModel2D is evaluated before the device-info check. When _kdcDeviceInfo is null, the
        // method returns false without sending anything.
        return _kdcDeviceInfo != null && SetBarcodeOption(new KDCBarcodeOption(raw), _kdcDeviceInfo);
    }

    /**
     * Read current active symbologies. See {@link KDCSymbology} for details.
     * @return instance of {@code KDCSymbology} representing current active symbologies
     */
    public KDCSymbology GetSymbology() {
        KDCCommandResult result = execCommand(new KDCCommand("s"));
        KDCSymbology symbology = new KDCSymbology(result.getRawResult());
        // Same on-demand device info as GetBarcodeOption, with the same extra serial query.
        if(_kdcDeviceInfo == null) _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        symbology.Initialize(_kdcDeviceInfo);
        return symbology;
    }

    /**
     * Sets the enabled barcode symbologies.
     * @param symbology instance of {@link KDCSymbology}
     * @param deviceInfo instance of {@link KDCDeviceInfo} of the connected device.
     * @return true for success, false for error
     */
    public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo deviceInfo) {
        return execCommand(new KDCCommand("S", symbology.GetCommand(deviceInfo), 500)).getStatus();
    }

    /**
     * Disables all symbology options
     * @return true for success, false for error
     */
    public boolean DisableAllSymbologies() {
        byte[] raw = new byte[8];
        Arrays.fill(raw, (byte)0);
        // Returns false without sending anything when no device info is set.
        return _kdcDeviceInfo != null && SetSymbology(new KDCSymbology(raw), _kdcDeviceInfo);
    }

    /**
     * Enables all symbol options for 1D and 2D readers.
     * @return true for success, false for error
     */
    public boolean EnableAllSymbologies() {
        // Same layout as EnableAllOptions: 8 big-endian bytes from two ints for 2D models,
        // otherwise 4 bytes from one int.
        byte[] raw = this.IsModel2D() ? ByteBuffer.allocate(8).putInt(33554431).putInt(4, 2095103).array() : ByteBuffer.allocate(4).putInt(1048575).array();
        return _kdcDeviceInfo != null && SetSymbology(new KDCSymbology(raw), _kdcDeviceInfo);
    }

    /**
     * Reads the active scan timeout value
     * @return timeout value in milliseconds
     */
    public int GetScanTimeout() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("t")).getRawResult());
    }

    /**
     * Sets a timeout to break scanning if no barcode is read during the time set
     * @param timeout specifies timeout value in milliseconds, clamped to 100..10000
     * @return true for success, false for error
     */
    public boolean SetScanTimeout(int timeout) {
        // Out-of-range values are clamped instead of rejected. For example, 50 becomes 100 and
        // 20000 becomes 10000.
        if(timeout < 100) timeout = 100;
        else if (timeout > 10000) timeout = 10000;
        return execCommand(new KDCCommand("T", timeout)).getStatus();
    }

    /**
     * Sets the behavior of a successful scan
     * @param dataProcess instance of {@link pelvatia.kdc.sdk.KDCConstants.DataProcess}
     * @return  true for success, false for error
     */
    public boolean SetDataProcessMode(KDCConstants.DataProcess dataProcess) {
        // The ordinal is sent as a decimal string, so the order of DataProcess constants is part
        // of the protocol.
        return execCommand(new KDCCommand("U", "" + dataProcess.ordinal())).getStatus();
    }

    /**
     * Reads the current data successful scan behavior
     * @return the current {@link pelvatia.kdc.sdk.KDCConstants.DataProcess} setting
     */
    public KDCConstants.DataProcess GetDataProcessMode() {
        return KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(execCommand(new KDCCommand("u")).getRawResult()));
    }

    boolean setDataFormat(KDCConstants.DataFormat dataFormat) {
        // The ordinal goes on the wire, so the order of DataFormat constants must not change.
        KDCCommandResult result = execCommand(new KDCCommand("w", dataFormat.ordinal()));
        // Re-reads the format from the reader even when the set failed, so the cached value
        // reflects what the reader reports, at the cost of one more round trip.
        if(_kdcDeviceInfo != null) _kdcDeviceInfo.setDataFormat(this.GetDataFormat());

        return result.getStatus();
    }
}
