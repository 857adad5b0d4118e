package pelvatia.kdc.sdk;
import android.content.Context;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Most getters and setters here send one command per call and map the reply. Reader settings are
 * not kept in this object apart from the device info used by GetCurrentDataFormat and IsModel2D.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListener, KDCConnectionObserver.HandleDataListener
{
    private KDCConnection _connection;
    private KDCDeviceInfo _kdcDeviceInfo;

    private KDCDataReceivedListener _dataReceivedListener;
    private KDCConnectionListener _kdcConnectionListener;
    private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
    private KDCMSRDataReceivedListener _msrDataReceivedListener;
    private KDCGPSDataReceivedListener _gpsDataReceivedListener;
    private KDCNFCDataReceivedListener _nfcDataReceivedListener;

    private boolean _secureSocket;
    private WeakReference<Context> _wrContext;
    private boolean _isActivated  = false;
    private boolean _isServiceEnabled  = false;

    // MSR Data Decryption
    private byte[] aesKey;
    private KDCConstants.AESBitLengths aesBitLengths;
    private boolean isDecryptEnabled;

    /**
     * Queries the reader on every call. GetCurrentDataFormat returns the held value instead.
     */
    public KDCConstants.DataFormat GetDataFormat(){
        KDCCommand command = new KDCCommand("GnF");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(result.getRawResult()));
    }

    public String GetDataPrefix(){
        KDCCommand command = new KDCCommand("GEGP");
        KDCCommandResult result = execCommand(command);
        return result.getResult();
    }

    public boolean SetDataPrefix(String prefix){
        // The prefix must be non-null. Its length is sent along with it, and the command goes
        // through execCommandWoTerminator rather than execCommand.
        KDCCommand command = new KDCCommand("GESP", prefix.length(), prefix);
        KDCCommandResult result = execCommandWoTerminator(command);
        return result.getStatus();
    }

    public String GetDataSuffix(){
        KDCCommand command = new KDCCommand("GEGS");
        KDCCommandResult result = execCommand(command);
        return result.getResult();
    }

    public boolean SetDataSuffix(String suffix){
        KDCCommand command = new KDCCommand("GESS", suffix.length(), suffix);
        KDCCommandResult result = execCommandWoTerminator(command);
        return result.getStatus();
    }

    public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus aimidStatus) {
        KDCCommand command = new KDCCommand("GESA", aimidStatus.GetAIMIDStatus());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.AIMIDStatus GetAIMIDSetting() {
        KDCCommand command = new KDCCommand("GEGA");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(result.getRawResult()));
    }

    public KDCPartialDataOptions GetBarcodePartialDataOption() {
        return new KDCPartialDataOptions(GetPartialDataStartPosition(), GetPartialDataLength(), GetPartialDataAction());
    }

    public void SetBarcodePartialDataOption(KDCPartialDataOptions options) {
        // These are three separate commands and their results are discarded. A failure in one does
        // not stop the others, and nothing reports it.
        SetPartialDataStartPosition(options.GetStartingPosition());
        SetPartialDataLength(options.GetLength());
        SetPartialDataAction(options.GetDataAction());
    }

    public boolean SetPartialDataStartPosition(int startingPosition) {
        KDCCommand command = new KDCCommand("GESO", startingPosition);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public int GetPartialDataStartPosition() {
        KDCCommand command = new KDCCommand("GEGO");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetPartialDataLength(int length) {
        KDCCommand command = new KDCCommand("GESL", length);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public int GetPartialDataLength() {
        KDCCommand command = new KDCCommand("GEGL");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetPartialDataAction(KDCConstants.PartialDataAction partialDataAction) {
        // The enum ordinal is what the reader receives, so reordering PartialDataAction constants
        // changes the value sent.
        KDCCommand command = new KDCCommand("GEST", partialDataAction.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDataAction() {
        KDCCommand command = new KDCCommand("GEGT");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean IsDuplicateCheckEnabled() {
        KDCCommand command = new KDCCommand("GnDG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableDuplicateCheck(boolean enable) {
        KDCCommand command = new KDCCommand(enable ? "GnDS1" : "GnDS0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsAutoEraseEnabled() {
        KDCCommand command = new KDCCommand("GnEG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableAutoErase(boolean enable) {
        KDCCommand command = new KDCCommand(enable ? "GnES1" : "GnES0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsMSRErrorBeepEnabled() {
        // Without MSR support this returns false before sending, so false can mean unsupported as
        // well as disabled.
        if(!IsMSRSupported())
            return false;

        KDCCommand command = new KDCCommand("GnMBG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableMSRErrorBeep(boolean enable) {
        if(!IsMSRSupported())
            return false;

        KDCCommand command = new KDCCommand("GnMBS", enable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.MSRDataType GetMSRDataType() {
        KDCCommand command = new KDCCommand("GnMDG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRDataType(KDCConstants.MSRDataType msrDataType) {
        // As with the other setters that send ordinal(), the declaration order of MSRDataType
        // constants fixes the value sent.
        KDCCommand command = new KDCCommand("GnMDS", msrDataType.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.MSRDataEncryption GetMSRDataEncryption() {
        KDCCommand command = new KDCCommand("GnMEG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption mSRDataEncryption) {
        KDCCommand command = new KDCCommand("GnMES", mSRDataEncryption.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator() {
        KDCCommand command = new KDCCommand("GnMSG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator msrTrackSeparator) {
        KDCCommand command = new KDCCommand("GnMSS", msrTrackSeparator.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCMSRTrack GetMSRTrackSelection() {
        KDCCommand command = new KDCCommand("GnMTG");
        KDCCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        return new KDCMSRTrack(data);
    }

    public boolean SetMSRTrackSelection(KDCMSRTrack kdcMsrTrack) {
        KDCCommand command = new KDCCommand("GnMTS", KDCConverter.ToHexString(kdcMsrTrack.GetTracks()));
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean FinishSynchronization()
    {
        KDCCommand command = new KDCCommand("GS0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean StartSynchronization()
    {
        KDCCommand command = new KDCCommand("GS1");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetDataTerminator(KDCConstants.DataTerminator terminator) {
        KDCCommand command = new KDCCommand("GTS", terminator.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.DataTerminator GetDataTerminator() {
        KDCCommand command = new KDCCommand("GTG");
        KDCCommandResult result = execCommand(command);
        // This reply is mapped from its string form, while most other getters decode raw bytes.
        return KDCConstants.DataTerminator.GetDataTerminator(result.getResult());
    }

    public KDCConstants.RereadDelay GetAutoTriggerRereadDelay() {
        KDCCommand command = new KDCCommand("GtGD");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay rereadDelay) {
        KDCCommand command = new KDCCommand("GtSD", rereadDelay.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public int IsAutoTriggerEnabled() {
        KDCCommand command = new KDCCommand("GtGM");
        KDCCommandResult result = execCommand(command);
        // Returns -1 when the reply is not exactly 4 bytes and otherwise the decoded int, so the
        // result is not a plain on/off flag.
        if(result.getRawResult().length != 4) return -1;
        return KDCConverter.ToInt(result.getRawResult());
    }

    public boolean EnableAutoTrigger(boolean enable) {
        KDCCommand command = new KDCCommand(enable ? "GtSM1" : "GtSM0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetMenuPassword(String password) {
        // Null or "0" sends GW0 with the value unchanged. Any other password must be exactly 5
        // characters, or false is returned with nothing sent.
        if(password == null || password.equals("0"))
        {
            KDCCommand command = new KDCCommand("GW0", password);
            KDCCommandResult result = execCommand(command);
            return result.getStatus();
        }
        else if(password.length() != 5) return false;
        else
        {
            // Upper-casing happens before validation, so "abc12" is checked and sent as "ABC12". A
            // single character without a PasswordValue rejects the whole password before anything
            // is sent.
            password = password.toUpperCase();
            for (int i = 0; i < 5; i++) {
                if(KDCConstants.PasswordValue.GetPasswordValue(password.charAt(i)) == null)
                    return false;
            }

            KDCCommand command = new KDCCommand("GW1", password);
            KDCCommandResult result = execCommand(command);
            return result.getStatus();
        }
    }

    public boolean EnableAutoMenuExit(boolean enable) {
        KDCCommand command = new KDCCommand(enable ? "GX1" : "GX0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsAutoMenuExitEnabled() {
        KDCCommand command = new KDCCommand("GX2");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean SetDisplayFormat(KDCConstants.DisplayFormat displayFormat) {
        KDCCommand command = new KDCCommand("GY", displayFormat.GetDisplayFormat());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean EnableGPSModulePower(boolean isEnable) {
        KDCCommand command = new KDCCommand("GG1", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean EnableGPSBypassDataMode(boolean isEnable) {
        KDCCommand command = new KDCCommand("GG2", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean ResetGPSModule() {
        KDCCommand command = new KDCCommand("GG3");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean GPSAcquireTest() {
        KDCCommand command = new KDCCommand("GG4");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean EnableGPSAutoPowerOff(boolean isEnable) {
        KDCCommand command = new KDCCommand("GG5", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.GPSPowerMode GetGPSPowerMode() {
        KDCCommand command = new KDCCommand("GG6G");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode mode) {
        KDCCommand command = new KDCCommand("GG6S", mode.GetGPSPowerMode());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public int GetGPSAutoPowerOffTimeout() {
        // Sends the same command as GetAutoPowerOffTimeout, so the two getters return the same
        // value. The two timeout setters below likewise send the same command.
        KDCCommand command = new KDCCommand("GG7G");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public int GetAutoPowerOffTimeout() {
        KDCCommand command = new KDCCommand("GG7G");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetGPSAutoPowerOffTimeout(int timeoutValue) {
        KDCCommand command = new KDCCommand("GG7S", timeoutValue);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetAutoPowerOffTimeout(int timeoutValue) {
        KDCCommand command = new KDCCommand("GG7S", timeoutValue);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat dataFormat) {
        // The ordinal is sent as a decimal string, so ordinal 2 becomes "2". Most other setters
        // pass the int itself.
        KDCCommand command = new KDCCommand("GRDS", "" + dataFormat.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.NFCDataFormat GetNFCDataFormat() {
        KDCCommand command = new KDCCommand("GRDG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean IsNFCPowerEnabled() {

        // Without NFC support this returns false before sending, so false can mean unsupported as
        // well as powered off.
        if(!IsNFCSupported()) return false;

        KDCCommand command = new KDCCommand("GRNG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableNFCPower(boolean isEnable) {
        if(!IsNFCSupported()) return false;

        KDCCommand command = new KDCCommand("GRNS", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsNFCUIDOnlyEnabled() {
        KDCCommand command = new KDCCommand("GRFG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableNFCUIDOnly(boolean isEnable) {
        KDCCommand command = new KDCCommand("GRFS", isEnable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean IsNFCExtendedFormatEnabled() {
        KDCCommand command = new KDCCommand("GRfG");
        return execCommand(command).getStatus();
    }

    public boolean EnableNFCExtendedFormat(boolean isEnable) {
        KDCCommand command = new KDCCommand("GRfS", isEnable);
        return execCommand(command).getStatus();
    }

    public boolean WriteNDEFDataToNFCTag(byte [] data) {
        // Both NFC writers return false before sending when NFC is unsupported or there is no
        // data. A true result means only that the command was sent, because its result is not
        // read.
        if(!IsNFCSupported()) return false;
        if(data == null || data.length < 1) return false;

        // The packet is one leading byte, one length byte, the payload, then one trailing byte.
        // For example, 5 data bytes give an 8-byte packet.
        int packetLength = data.length + 2 + 1;
        byte [] sendData = new byte[packetLength];

        sendData[0] = 0x03;
        // The cast keeps only the low 8 bits of data.length, so 300 bytes are written as 44.
        sendData[1] = (byte) data.length;
        sendData[packetLength - 1] = (byte) 0xFE;

        System.arraycopy(data, 0, sendData, 2, data.length);

        KDCCommand command = new KDCCommand("GRW", packetLength, sendData);
        execCommand(command);

        return true;
    }

    public boolean WriteBinaryDataToNFCTag(byte [] data, int length) {
        if(!IsNFCSupported()) return false;
        // length is passed on as given; only null data or a length below 1 is rejected here.
        if(data == null || length < 1) return false;

        KDCCommand command = new KDCCommand("GRW", length, data);
        execCommand(command);

        return true;
    }
    
    /**
     * Sets up MSR data decryption on this side. Without MSR support this returns false and changes
     * nothing. When isEnable is false only the flag is cleared, and any earlier key and bit length
     * stay stored.
     */
    public boolean EnableDecryptMSRData(boolean isEnable, String aesKey, KDCConstants.AESBitLengths aesBitLengths)
    {
        if(!IsMSRSupported()) return false;

        isDecryptEnabled = isEnable;
        if(isDecryptEnabled)
        {
            // A null key is read from the reader instead. If that also yields null, decryption
            // stays off and false is returned.
            if(aesKey == null) aesKey = GetAESKey();
            if(aesKey == null) {
                isDecryptEnabled = false;
                return false;
            }

            //Set Bit length
            this.aesBitLengths = aesBitLengths;
            // aesBitLengths must be non-null when enabling, since a switch on null throws
            // NullPointerException. AES_192_BITS gives a 24-byte key, AES_256_BITS 32 bytes, and
            // any other value 16 bytes.
            switch (this.aesBitLengths) {
                case AES_192_BITS:
                    this.aesKey = new byte[24];
                    break;
                case AES_256_BITS:
                    this.aesKey = new byte[32];
                    break;
                default:
                    this.aesKey = new byte[16];
                    break;
            }

            // zero-fill, then copy the key bytes (truncated to the key size)
            Arrays.fill(this.aesKey, (byte) 0);

            // getBytes uses the platform default charset, so a non-ASCII character can take more
            // than one byte. For example, a 20-character ASCII key with a 16-byte size keeps its
            // first 16 bytes, while a 10-character key fills 10 bytes and leaves 6 zero bytes.
            byte [] c = aesKey.getBytes();
            System.arraycopy(
                    c, 0,
                    this.aesKey, 0,
                    Math.min(c.length, this.aesKey.length));
        }

        return true;
    }

    public String GetAESKey() {
        if(!IsMSRSupported()) return null;
        KDCCommand command = new KDCCommand("GnMKG");
        return execCommand(command).getResult();
    }

    public boolean SetAESKey(String key) {
        if(!IsMSRSupported()) return false;
        if(key == null) return false;

        // The payload is the key length cast to one byte and hex-encoded by
        // KDCConverter.ToHexString, then '#', then the key itself. A null key returns false
        // without sending.
        KDCCommand command = new KDCCommand("GnMKS", KDCConverter.ToHexString((byte)key.length()) + "#" + key);
        return execCommand(command).getStatus();
    }

    public KDCConstants.AESBitLengths GetAESKeyLength() {
        KDCCommand command = new KDCCommand("GnMkG");
        return KDCConstants.AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(execCommand(command).getRawResult()));    
    }

    public boolean SetAESKeyLength(KDCConstants.AESBitLengths aesBitLengths) {
        if(!IsMSRSupported()) return false;

        KDCCommand command = new KDCCommand("GnMkS", aesBitLengths.ordinal());
        return execCommand(command).getStatus();
    }

    public KDCPartialDataOptions GetMSRPartialDataOption() {
        // Without MSR this returns null and the setter below returns silently. The other MSR
        // accessors return false, or -1 for ints.
        if(!IsMSRSupported()) return null;
        return new KDCPartialDataOptions(GetPartialDataMSRStartPosition(), GetPartialDataMSRLength(), GetPartialDataMSRAction());
    }

    public void SetMSRPartialDataOption(KDCPartialDataOptions options) {
        if(!IsMSRSupported()) return;

        // These are three separate commands with discarded results, as in
        // SetBarcodePartialDataOption.
        SetPartialDataMSRStartPosition(options.GetStartingPosition());
        SetPartialDataMSRLength(options.GetLength());
        SetPartialDataMSRAction(options.GetDataAction());
    }

    public int GetPartialDataMSRStartPosition() {
        if(!IsMSRSupported()) return -1;

        KDCCommand command = new KDCCommand("GnMPOG");
        return KDCConverter.ToInt32(execCommand(command).getRawResult());
    }

    public boolean SetPartialDataMSRStartPosition(int startingPosition) {
        if(!IsMSRSupported()) return false;

        KDCCommand command = new KDCCommand("GnMPOS", startingPosition);
        return execCommand(command).getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDataMSRAction() {
        KDCCommand command = new KDCCommand("GnMPTG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetPartialDataMSRAction(KDCConstants.PartialDataAction partialDataAction) {
        if(!IsMSRSupported()) return false;

        KDCCommand command = new KDCCommand("GnMPTS", partialDataAction.ordinal());
        return execCommand(command).getStatus();
    }

    public int GetPartialDataMSRLength() {
        if(!IsMSRSupported()) return -1;

        KDCCommand command = new KDCCommand("GnMPLG");
        return KDCConverter.ToInt32(execCommand(command).getRawResult());
    }

    public boolean SetPartialDataMSRLength(int length) {
        if(!IsMSRSupported()) return false;

        // Unlike SetPartialDataMSRStartPosition, the length goes through KDCConverter.ToHexString
        // before it is sent.
        KDCCommand command = new KDCCommand("GnMPLS", KDCConverter.ToHexString(length));
        return execCommand(command).getStatus();
    }

    public KDCConstants.MSRCardType GetMSRCardType() {
        KDCCommand command = new KDCCommand("GnMYG");
        KDCCommandResult result = execCommand(command);
        return KDCConstants.MSRCardType.GetMSRCardType(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRCardType(KDCConstants.MSRCardType msrCardType) {
        if(!IsMSRSupported()) return false;

        KDCCommand command = new KDCCommand("GnMYS", "" + msrCardType.ordinal());
        return execCommand(command).getStatus();
    }

    public boolean SetFailureAlertBeep() {
        KDCCommand command = new KDCCommand("GMB0");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetSuccessAlertBeep() {
        KDCCommand command = new KDCCommand("GMB1");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetCustomBeepTone(int frequency, int interval, int duration) {
        KDCCommand command = new KDCCommand("GMBC", frequency, interval, duration);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetCustomVibration(int frequency, int interval, int duration) {
        KDCCommand command = new KDCCommand("GMVC", frequency, interval, duration);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetLEDState(KDCConstants.LEDState state) {
        KDCCommand command = new KDCCommand("GML", state.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * sets partial data action for display
     */
    public boolean SetPartialDisplayActionFlag(KDCConstants.PartialDataAction action) {
        KDCCommand command = new KDCCommand("Gpt", action.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();

    }

    /**
     * sets partial data action for display
     */
    public boolean SetPartialDisplayAction(KDCConstants.PartialDataAction action) {

        // Sends the same command as SetPartialDisplayActionFlag, but a null action returns false
        // before anything is sent.
        if(action == null)
            return false;

        KDCCommand command = new KDCCommand("Gpt", action.ordinal());
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDisplayAction() {

        KDCCommand command = new KDCCommand("Gpt2");
        KDCCommandResult result = execCommand(command);

        if(result.getStatus()) {
            byte [] data = result.getRawResult();
            if (data != null && data.length > 0) {
                // Only the first reply byte counts: ASCII '0' (0x30) maps to ERASE and '1' (0x31)
                // maps to SELECT. A failed status, a null or empty reply, or any other byte gives
                // null.
                if (data[0] == (byte) 0x30) {
                    return KDCConstants.PartialDataAction.ERASE;
                } else if (data[0] == (byte) 0x31) {
                    return KDCConstants.PartialDataAction.SELECT;
                }
            }

        }

        return null;
    }

    public boolean EnableAutoReconnect(boolean isEnable) {
        KDCCommand command = new KDCCommand("bTRS".concat(isEnable ? "1" : "0"));
        return execCommand(command).getStatus();
    }

    public boolean IsAutoReconnectEnabled() {
        KDCCommand command = new KDCCommand("bTRG");
        KDCCommandResult result = execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableWakeupLeadingNullBytes(boolean isEnable) {
        KDCCommand command = new KDCCommand(isEnable ? "bTW1" : "bTW0");
        return execCommand(command).getStatus();
    }

    public KDCConstants.DataFormat GetCurrentDataFormat()
    {
        // Reads the held device info without sending a command, and returns null while no device
        // info is held.
        if(_kdcDeviceInfo == null)
            return null;

        return _kdcDeviceInfo.GetDataFormat();
    }

    public boolean IsModel2D()
    {
        if(_kdcDeviceInfo == null)
            return false;

        return _kdcDeviceInfo.IsModel2D();
    }

    public KDCConnectionListener GetKDCConnectionListener()
    {
        return _kdcConnectionListener;
    }

    public void SetKDCConnectionListener(KDCConnectionListener connectionListener)
    {
        _kdcConnectionListener = connectionListener;
    }

    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
        return _barcodeDataReceivedListener;
    }

    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener barcodeDataReceivedListener) {
        this._barcodeDataReceivedListener = barcodeDataReceivedListener;
    }

    public KDCDataReceivedListener GetDataReceivedListener() {
        return _dataReceivedListener;
    }

    public void SetDataReceivedListener(KDCDataReceivedListener dataReceivedListener)
    {
        this._dataReceivedListener = dataReceivedListener;
    }

    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
        return _msrDataReceivedListener;
    }

    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener _msrDataReceivedListener) {
        this._msrDataReceivedListener = _msrDataReceivedListener;
    }

    public KDCNFCDataReceivedListener GetNFCDataReceivedListener() {
        return _nfcDataReceivedListener;
    }

    public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener _nfcDataReceivedListener) {
        this._nfcDataReceivedListener = _nfcDataReceivedListener;
    }

    public KDCGPSDataReceivedListener GetGPSDataReceivedListener() {
        return _gpsDataReceivedListener;
    }

    public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener _gpsDataReceivedListener) {
        this._gpsDataReceivedListener = _gpsDataReceivedListener;
    }

    /**
     * The context is held only through a WeakReference. If it is null this returns false and the
     * current connection stays in place, though the stored reference is still replaced.
     */
    public boolean SetVSPServiceContext(Context context)
    {
        _wrContext = new WeakReference<>( context );
        Context applicationContext = _wrContext.get();
        if ( applicationContext != null ) {
            // The previous connection is released before the new one is created, so at most one is
            // held. _isActivated is reset to false for the new connection.
            if(_connection != null)
                _connection.release();

            // This object is passed as both the connection state listener and the data handler.
            _connection = new KDCServiceConnection(this, this, _secureSocket);
            _isServiceEnabled = true;
            _isActivated = false;
            return true;}
        else
            return false;
    }

    public void StartVSPService(KVSPServiceStateListener vspServiceStateListener)
    {
        // The Start overloads pass true as the last argument to setup, and the Bind overloads pass
        // false.
        this.setup(null, null, vspServiceStateListener, true);
    }

    public void StartVSPService(String serviceName, String serviceId, KVSPServiceStateListener vspServiceStateListener)
    {
        this.setup(serviceName, serviceId, vspServiceStateListener, true);
    }

    public void BindVSPService(KVSPServiceStateListener vspServiceStateListener)
    {
        this.setup(null, null, vspServiceStateListener, false);
    }

    public void BindVSPService(String tempRemoteServiceName, KVSPServiceStateListener vspServiceStateListener)
    {
        // The given name goes into the serviceId slot of setup, and serviceName is left null.
        this.setup(null, tempRemoteServiceName, vspServiceStateListener, false);
    }

}
