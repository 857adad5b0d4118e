package pelvatia.kdc.sdk;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Every command method first returns any non-zero code from checkExecCondition unchanged. It then
 * packs multi-byte values high byte first, sends one 2-byte command code and reads the reply's
 * result code at offset 10.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListener, KDCConnectionObserver.HandleDataListener
{
    /**
     * << EMV POS Command >>
     * Reply EMV Transaction
     * @param tagList Tag list to send
     * @return KPOSAPI Return Code
     */
    public int ReplyEMVTransaction_POS(KPOSEMVTagList tagList) {
        // A non-zero code from checkExecCondition is returned before anything is sent.
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        short tagLen;

        if(tagList != null)
            tagLen = tagList.GetLength();
        else
            tagLen = 0;

        // The payload is a 2-byte tag length followed by the TLV bytes. A null or empty list sends
        // only two zero bytes.
        byte []params = new byte[2 + tagLen];

        // Example: a tag length of 300 is sent as 0x01, 0x2C.
        params[0] = (byte)((tagLen >> 8) & 0xFF);
        params[1] = (byte)(tagLen & 0xFF);

        if(tagLen > 0)
            System.arraycopy(tagList.GetTLVs(), 0, params, 2, tagLen);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500A), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << EMV POS Command >>
     * Enter PIN on device
     * @param prompt : Characters buffer to display on second line of display
     * @param len : Length of characters buffer
     * @param EMV_TYPE : Reserved
     * @param Message_TimeOut : Timeout of waiting Enter PIN
     * @return KPOSAPI Return Code
     */
    public int EnterPIN_POS(String prompt, short len, short EMV_TYPE, short Message_TimeOut) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        int promptLength;

        if(prompt != null)
            promptLength = prompt.length();
        else
            promptLength = 0;

        byte []params = new byte[5 + promptLength];
        Arrays.fill(params, (byte) 0);

        params[0] = (byte)(len & 0xFF);
        params[1] = (byte)(EMV_TYPE & 0xFF);
        // The timeout takes two bytes, high first.
        params[2] = (byte)((Message_TimeOut >> 8) & 0xFF);
        params[3] = (byte)(Message_TimeOut & 0xFF);
        // The prompt length is sent here, while params[0] carries the caller's len unchanged, so
        // the two can differ.
        params[4] = (byte)promptLength;

        if(promptLength != 0)
        {
            byte [] promptData;

            try {
                promptData = prompt.getBytes("US-ASCII");
            } catch(Exception e) {
                e.printStackTrace();
                // If encoding fails, zero bytes of the same character count are sent, so the
                // length byte at params[4] still matches.
                promptData = new byte[prompt.length()];
                java.util.Arrays.fill(promptData, (byte) 0);
            }

            System.arraycopy(promptData, 0, params, 5, promptData.length);
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5005), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << EMV POS Command >>
     * Cancel PIN entry on device when Arrow is waiting PIN input
     * @return KPOSAPI Return Code
     */
    public int CancelEnterPIN_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5006)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Get Arrow device related information
     * @return KPOSResult Result structure
     */
    public KPOSResult GetDeviceStatus_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;
        byte []infoData;
        byte []btDeviceName;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4620)));
        returnData = commandResult.getRawResult();

        // A null reply, or one too short to hold the result code, is reported as 1. A non-zero
        // device code leaves every info field unset.
        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    // Fields up to battery status (byte 84) are read only when at least 87 bytes
                    // arrived. Bytes 58 to 69 and byte 83 are skipped. With a shorter reply the
                    // result code stays 0 and these fields stay unset.
                    if(returnData.length >= 87) {
                        // one buffer is reused for each version field
                        infoData = new byte[13];

                        //Serial Number
                        System.arraycopy(returnData, 12, infoData, 0, 10);
                        // Byte 12 of infoData is never written by the copies, so every field
                        // passed on ends in a zero byte. For the 10-byte serial number, bytes 10
                        // and 11 are still zero from allocation.
                        infoData[12] = 0;
                        result.setSerialNumber(infoData);

                        //Loader Version
                        System.arraycopy(returnData, 22, infoData, 0, 12);
                        infoData[12] = 0;
                        result.setLoaderVersion(infoData);

                        //Firmware Version
                        System.arraycopy(returnData, 34, infoData, 0, 12);
                        infoData[12] = 0;
                        result.setFirmwareVersion(infoData);

                        //Application Version
                        System.arraycopy(returnData, 46, infoData, 0, 12);
                        infoData[12] = 0;
                        result.setApplicationVersion(infoData);

                        //Bluetooth Version
                        System.arraycopy(returnData, 70, infoData, 0, 12);
                        infoData[12] = 0;
                        result.setBluetoothVersion(infoData);

                        //Barcode Type
                        result.setBarcodeType(returnData[82]);

                        //Battery Status
                        result.setBatteryStatus(returnData[84]);

                        // The newer fields need 108 bytes. The EMV batch count starts at 85, and
                        // the 14-byte Bluetooth name follows at 87 to 100 with a zero byte
                        // appended. Card enable status is at 101.
                        if(returnData.length >= 108) {
                            result.setNumOfEMVBatchData(returnData, 85);

                            btDeviceName = new byte[15];
                            System.arraycopy(returnData, 87, btDeviceName, 0, 14);
                            btDeviceName[14] = 0;
                            result.setBTName(btDeviceName);

                            result.setCardEnableStatus(returnData[101]);

                            // Byte 106 is read only from replies of 109 bytes or more. A 108-byte
                            // reply leaves the keypad menu flag unset.
                            if(returnData.length >= 109) {
                                result.setKeypadMenuEntryEnabled(returnData[106]);
                            }
                        }
                    }
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Set Sound preference - Tone, Beep, Event preferences
     * @param Tones : Key tone volume (0 : off, 1 : low, 2 : mid, 3 : hi)
     * @param BeepVolume : Volume for beep
     * @param KeyTone : Statement(enable, disable) for key tone
     * @param PowerOnBeep : Statement(enable, disable) for power-on
     * @param ScanEvent : Statement(enable, disable) for barcode scan event
     * @param BTCnctionEvent : Statement(enable, disable) Bluetooth connection event
     * @return KPOSAPI Return Code
     */
    public int SetBeepSound_POS(short Tones, short BeepVolume, boolean KeyTone, boolean PowerOnBeep, boolean ScanEvent, boolean BTCnctionEvent) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[6];

        // Each setting is one byte, so values above 255 keep only their low 8 bits.
        params[0] = (byte)(Tones & 0xFF);
        params[1] = (byte)(BeepVolume & 0xFF);
        params[2] = (byte)(KeyTone?1:0);
        params[3] = (byte)(PowerOnBeep?1:0);
        params[4] = (byte)(ScanEvent?1:0);
        params[5] = (byte)(BTCnctionEvent?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4621), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve current Sound preference - Tone, Beep, Event preferences
     * @return KPOSResult Result structure
     */
    public KPOSResult GetBeepSound_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4622)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    // Sound settings are six single bytes at 12 to 17. A shorter success reply
                    // leaves them unset with result code 0.
                    if(returnData.length >= 18)
                    {
                        result.setKeytoneVolume(returnData[12]);
                        result.setBeepVolume(returnData[13]);
                        result.setBeepSoundFlag(returnData[14]);
                        result.setBeepOnPowerOnEvent(returnData[15]);
                        result.setBeepOnBarcodeScanEvent(returnData[16]);
                        result.setBeepOnConnectionEvent(returnData[17]);
                    }
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Enable/Disable Keypad menu entry on device
     * @param Enable : True/False for enable/disable
     * @return KPOSAPI Return Code
     */
    public int SetKeypadMenuEntry_POS(boolean Enable) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[1];

        params[0] = (byte)(Enable?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4628), params));

        commandResult.getRawResult();

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Set device date-time information with current date/time
     * @return KPOSAPI Return Code
     */
    public int SyncDateTime_POS() {
        // Calendar.getInstance uses the default time zone, so the device receives local wall-clock
        // time.
        Calendar now = Calendar.getInstance();

        return setDateTime_POS(now);
    }

    /**
     * << POS Command >>
     * Set device date-time information
     * @param Date : Date structure
     * @return KPOSAPI Return Code
     */
    private int setDateTime_POS(Calendar Date) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }
        byte []params = new byte[6];

        int year = Date.get(Calendar.YEAR);
        int month = Date.get(Calendar.MONTH);
        int mDate = Date.get(Calendar.DATE);
        int hour = Date.get(Calendar.HOUR_OF_DAY);
        int minute = Date.get(Calendar.MINUTE);
        int second = Date.get(Calendar.SECOND);

        // only years 2000-2099 can be sent as a two-digit year
        if((year < 2000) || (year > 2099)) {
            return 514;
        }

        // Years 2000 to 2099 become 0 to 99, which always fits the single year byte.
        year -= 2000;

        params[0] = (byte)(year & 0xFF);
        // Calendar.MONTH is zero-based, so January (0) goes out as 1. The other fields are sent as
        // read.
        params[1] = (byte)((month + 1) & 0xFF);
        params[2] = (byte)(mDate & 0xFF);
        params[3] = (byte)(hour & 0xFF);
        params[4] = (byte)(minute & 0xFF);
        params[5] = (byte)(second & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462D), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve current date/time information from device
     * @return KPOSResult Result structure
     */
    public KPOSResult GetDateTime_POS() {
        KPOSResult result = new KPOSResult();
        byte []responseData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462E)));
        responseData = commandResult.getRawResult();

        if(responseData != null) {
            if(responseData.length >= 12) {
                result.setResultCode(responseData, 10);
                if(result.GetResultCode() == 0) {
                    // The six date-time bytes at 12 to 17 are passed as received. A success reply
                    // shorter than 18 bytes leaves the date unset with result code 0.
                    if(responseData.length >= 18) {
                        result.setDateTime(responseData[12], responseData[13], responseData[14], responseData[15], responseData[16], responseData[17]);
                    }
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Enable battery alarm
     * @param DisplaySec : Number of seconds to display message
     * @param BatteryLevel : Battery level(percentage) to warn
     * @return KPOSAPI Return Code
     */
    public int EnableBatteryAlarm_POS(short DisplaySec, short BatteryLevel) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        // Only 1 to 3600 seconds are accepted, otherwise 514. This check follows
        // checkExecCondition, so a failed exec condition wins.
        if((DisplaySec > 3600) || (DisplaySec <= 0)) {
            return 514;
        }

        byte []params = new byte[3];

        params[0] = (byte)((DisplaySec >> 8) & 0xFF);
        params[1] = (byte)(DisplaySec & 0xFF);
        // The battery level is not range-checked; only its low byte is sent.
        params[2] = (byte)(BatteryLevel & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4607), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Disable battery alarm
     * @return KPOSAPI Return Code
     */
    public int DisableBatteryAlarm_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4608)));

        commandResult.getRawResult();

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Set Arrow comunication mode and start initial command
     * @param Mode : Mode for Arrow device
     * @param ResponseFlag : Response flag for POS command
     * @param ScanFlags : Scan laser trigger flags
     * @param ScanSenseTO : Scan laser sense timeout
     * @param EnableIDReader : Enable ID reader
     * @return KPOSAPI Return Code
     */
    public int ReadData_POS(short Mode, short ResponseFlag, short ScanFlags, short ScanSenseTO, boolean EnableIDReader) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[7];

        // Layout: Mode in two bytes, the response flag in one, scan flags in two, the sense
        // timeout in one and the ID reader flag last.
        params[0] = (byte)((Mode >> 8) & 0xFF);
        params[1] = (byte)(Mode & 0xFF);
        params[2] = (byte)(ResponseFlag & 0xFF);
        params[3] = (byte)((ScanFlags >> 8) & 0xFF);
        params[4] = (byte)(ScanFlags & 0xFF);
        params[5] = (byte)(ScanSenseTO & 0xFF);
        params[6] = (byte)(EnableIDReader?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4105), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Cancel waiting for ReadData_POS() command
     * @return KPOSAPI Return Code
     */
    public int CancelReadData_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4106)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Locate Arrow device
     * @param Duration : Duration to search for Arrow device
     * @return KPOSAPI Return Code
     */
    public int FindMyKDC_POS(short Duration) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[1];

        // Only the low byte of Duration is sent, so 300 becomes 44.
        params[0] = (byte)(Duration & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410A), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Display message on Arrow device(maximum 4 lines)
     * @param Line1 : String for line 1
     * @param Line2 : String for line 2
     * @param Line3 : String for line 3
     * @param Line4 : String for line 4
     * @param DisplaySec : Number of seconds to display message
     * @return KPOSAPI Return Code
     */
    public int SetDisplayMessage_POS(String Line1, String Line2, String Line3, String Line4, short DisplaySec) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        // 2 bytes of display time followed by the four message lines
        byte []params = new byte[58];
        // Message lines are written from offset 2, after the display time.
        int curPos = 2;

        params[0] = (byte)((DisplaySec >> 8) & 0xFF);
        params[1] = (byte)(DisplaySec & 0xFF);

        curPos = setMessageParam(Line1, 0, params, curPos, null);
        curPos = setMessageParam(Line2, 0, params, curPos, null);
        curPos = setMessageParam(Line3, 0, params, curPos, null);
        setMessageParam(Line4, 0, params, curPos, null);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410C), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Clear display
     * @return KPOSAPI Return Code
     */
    public int ClearDisplay_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4102)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Activate on-screen keypad on device
     * @param KeypadType : Keypad type (1 to 4)
     * @param MaxInputLength : Length of data to be entered (at most 13)
     * @param ShowNumberOfInput : Show number of entered keys
     * @param SendEventOnly : Send keypad event only or capture keystroks only
     * @param TimeoutSec : Timeout value in second for input acceptance
     * @return KPOSAPI Return Code
     */
    public int EnableKeypad_POS(short KeypadType, short MaxInputLength, boolean ShowNumberOfInput, boolean SendEventOnly, short TimeoutSec) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        // Keypad types outside 1 to 4 and input lengths above 13 return 514 before anything is
        // sent.
        if((KeypadType < 1) || (KeypadType > 4)) {
            return 514;
        }

        if(MaxInputLength > 13) {
            return 514;
        }

        byte []params = new byte[6];

        params[0] = (byte)(KeypadType & 0xFF);
        params[1] = (byte)(MaxInputLength & 0xFF);
        params[2] = (byte)(ShowNumberOfInput?1:0);
        params[3] = (byte)(SendEventOnly?1:0);
        // The timeout takes two bytes, high first.
        params[4] = (byte)((TimeoutSec >> 8) & 0xFF);
        params[5] = (byte)(TimeoutSec & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410D), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Set option which keypad event will be sent to host device without key stroke data
     * @return KPOSAPI Return Code
     */
    public int EnableKeypadEventOnly_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410E)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Deactivate on-screen keypad on device
     * @param manualAbort : flag to abort keypad screen on device
     * @return KPOSAPI Return Code
     */
    public int DisableKeypad_POS(boolean manualAbort) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[1];

        params[0] = (byte)(manualAbort?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x410F), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << EMV POS Command >>
     * Start EMV or magnetic card reading on device
     * @param CheckFlags1 : Option flag
     * @param CheckFlags2 : Reserved
     * @param CheckFlags3 : Reserved
     * @param Amount : Transaction amount
     * @param OtherAmount : Reserved
     * @param timeOutSec : Timeout(in second) for waiting when card is presented on device
     * @param CLType : Contactless card type that is supported by EMV transaction
     * @return KPOSAPI Return Code
     */
    public int ReadEmvCLCard_POS(short CheckFlags1, short CheckFlags2, short CheckFlags3, int Amount, int OtherAmount, short timeOutSec, short CLType) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[16];

        // CLType takes two bytes, high first, while each check flag is cut to one byte.
        params[0] = (byte)((CLType >> 8) & 0xFF);
        params[1] = (byte)(CLType & 0xFF);
        params[2] = (byte)(CheckFlags1 & 0xFF);
        params[3] = (byte)(CheckFlags2 & 0xFF);
        params[4] = (byte)(CheckFlags3 & 0xFF);

        // Amount and OtherAmount take four bytes each, at offsets 5 to 8 and 9 to 12.
        System.arraycopy(KDCConverter.To4ByteArray(Amount), 0, params, 5, 4);
        System.arraycopy(KDCConverter.To4ByteArray(OtherAmount), 0, params, 9, 4);

        // Only the low byte of the timeout is sent here, unlike the 2-byte timeouts of other
        // commands. A value of 300 goes out as 44. Bytes 14 and 15 are always zero.
        params[13] = (byte)(timeOutSec & 0xFF);
        params[14] = 0;
        params[15] = 0;

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500B), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << EMV POS Command >>
     * Stop active EMV card transaction on device
     * @return KPOSAPI Return Code
     */
    public int StopEmvCLTransaction_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x500D)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * The device result code is the two bytes at offsets 10 and 11 of the raw reply. A null reply
     * gives 1. A reply shorter than 12 bytes gives 4. Only the second case differs from the
     * KPOSResult getters, which report 1 for both.
     */
    private int calculateResultCode(byte []data) {
        int	resultCode;
        int resultCodeIndex = 10;

        if(data != null) {
            if(data.length >= resultCodeIndex + 2) {
                byte []byteResultCode = new byte[2];
                byteResultCode[0] = data[resultCodeIndex];
                byteResultCode[1] = data[resultCodeIndex + 1];

                resultCode = KDCConverter.ToInt(byteResultCode);
            } else
                resultCode = 4;

        } else
            resultCode = 1;

        return resultCode;
    }

    /**
     * << POS Command >>
     * Begin remote key loading mode
     * @param Mode : RKL mode (1 or 2)
     * @return KPOSAPI Return Code
     */
    public int BeginRKLMode_POS(short Mode) {
        // The mode is checked before checkExecCondition, so any mode other than 1 or 2 returns 514
        // whatever the connection state.
        if((Mode != 1) && (Mode != 2)) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[1];

        params[0] = (byte)(Mode & 0xFF);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4701), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * End remote key loading mode
     * @return KPOSAPI Return Code
     */
    public int EndRKLMode_POS() {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4702)));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve RKL serial number and its signature
     * @return KPOSResult Result structure
     */
    public KPOSResult GetRKLSerialNumberAndSignature_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4703)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    // A success reply must carry the 6-byte serial number at 12 to 17 and the
                    // 512-byte signature at 18 to 529, 530 bytes in all. Anything shorter turns
                    // the success into 1.
                    if(returnData.length < 18 + 512) {
                        result.setResultCode(1);
                        return result;
                    }

                    byte []serialNumber = new byte[6];
                    System.arraycopy(returnData, 12, serialNumber, 0, 6);
                    result.setRKLSerialNumber(serialNumber, 6);

                    byte []signature = new byte[512];
                    System.arraycopy(returnData, 18, signature, 0, 512);
                    result.setRKLSerialNumberSignature(signature);
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Retrieve device public key and its signature
     * @return KPOSResult Result structure
     */
    public KPOSResult GetKDCPublicKeyAndSignature_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4704)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    // 2-byte key length, key, then the signature
                    if(returnData.length < 14) {
                        result.setResultCode(1);
                        return result;
                    }

                    int keyLength = KDCConverter.ToInt(new byte[]{returnData[12], returnData[13]});
                    int curPos = 14;

                    // The reply must hold keyLength key bytes plus a 512-byte signature after
                    // offset 14. For keyLength 270 that means at least 14 + 270 + 512 = 796 bytes,
                    // with the signature starting at 284. A length of 0 or less needs only 526
                    // bytes.
                    if(returnData.length - curPos - 512 < Math.max(keyLength, 0)) {
                        result.setResultCode(1);
                        return result;
                    }

                    // With no key bytes, curPos stays at 14 and the signature is read straight
                    // after the length field.
                    if(keyLength > 0) {
                        byte []publicKey = new byte[keyLength];
                        System.arraycopy(returnData, 14, publicKey, 0, keyLength);
                        result.setKDCPublicKey(publicKey, keyLength);
                        curPos = 14 + keyLength;
                    }

                    byte []signature = new byte[512];
                    System.arraycopy(returnData, curPos, signature, 0, 512);
                    result.setKDCPublicKeySignature(signature);
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Load HSM public key and its signature
     * @param publicKey : HSM public key
     * @param signature : Signature of public key (256 bytes)
     * @return KPOSAPI Return Code
     */
    public int LoadHSMPublicKeyAndSignature_POS(byte []publicKey, byte []signature) {
        // The argument checks run before checkExecCondition, so a null argument or a signature
        // that is not 256 bytes returns 514 even when no command could be executed.
        if((publicKey == null) || (signature == null)) {
            return 514;
        }

        if(signature.length != 256) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        // key is sent without its sequence header, both as ASCII hex
        byte []keyData = KDCConverter.HexArray2ASCIIHexArray(publicKey, KPOSConstants.SEQUENCE_HEADER.length,
                publicKey.length - KPOSConstants.SEQUENCE_HEADER.length);
        byte []signatureData = KDCConverter.HexArray2ASCIIHexArray(signature, 0, signature.length);

        byte []params = new byte[keyData.length + 2 + signatureData.length];

        // The length prefix is the raw publicKey length, sequence header included, high byte
        // first. It is not the length of keyData, the encoded bytes that follow it.
        params[0] = (byte)((publicKey.length >> 8) & 0xFF);
        params[1] = (byte)(publicKey.length & 0xFF);

        System.arraycopy(keyData, 0, params, 2, keyData.length);
        System.arraycopy(signatureData, 0, params, 2 + keyData.length, signatureData.length);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4705), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve random number from device
     * @return KPOSResult Result structure
     */
    public KPOSResult GetKDCRandomNumber_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4706)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    // The 6-byte random number sits at offsets 12 to 17, so a success reply
                    // shorter than 18 bytes is turned into 1.
                    if(returnData.length < 18) {
                        result.setResultCode(1);
                        return result;
                    }

                    byte []randomNumber = new byte[6];
                    System.arraycopy(returnData, 12, randomNumber, 0, 6);
                    result.setRandomNumber(randomNumber, 6);
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Load DUKPT key wrapped with RSA key
     * @param keyBlock : Key data (length is sent first)
     * @param additionalData : Data appended after the key
     * @return KPOSAPI Return Code
     */
    public int LoadDUKPTKeyWithRSAkey_POS(byte []keyBlock, byte []additionalData) {
        if((keyBlock == null) || (additionalData == null)) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[keyBlock.length + additionalData.length + 2];

        // Only the key block length is prefixed. The additional data follows the key with no
        // length of its own, so a 300-byte key block puts it at offset 302.
        params[0] = (byte)((keyBlock.length >> 8) & 0xFF);
        params[1] = (byte)(keyBlock.length & 0xFF);

        System.arraycopy(keyBlock, 0, params, 2, keyBlock.length);
        System.arraycopy(additionalData, 0, params, 2 + keyBlock.length, additionalData.length);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4707), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Load fixed key wrapped with RSA key
     * @param keyBlock : Key data
     * @return KPOSAPI Return Code
     */
    public int LoadFixedKeyWithRSAkey_POS(byte []keyBlock) {
        if(keyBlock == null) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[keyBlock.length + 2];

        // The 2-byte prefix carries the key block length, high byte first.
        params[0] = (byte)((keyBlock.length >> 8) & 0xFF);
        params[1] = (byte)(keyBlock.length & 0xFF);

        System.arraycopy(keyBlock, 0, params, 2, keyBlock.length);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4708), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Retrieve hardware model number
     * @return KPOSResult Result structure
     */
    public KPOSResult GetKTCHardwareModelNumber_POS() {
        KPOSResult result = new KPOSResult();
        byte []returnData;

        int resultCode = checkExecCondition();

        if(resultCode != 0) {
            result.setResultCode(resultCode);
            return result;
        }

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462B)));
        returnData = commandResult.getRawResult();

        if(returnData != null) {
            if(returnData.length >= 12) {
                result.setResultCode(returnData, 10);
                if(result.GetResultCode() == 0) {
                    // No length is checked beyond the 12-byte header. The setter receives the
                    // whole reply and the start offset of the model number.
                    result.setKTCHWModelNumber(returnData, 12);
                }
            } else
                result.setResultCode(1);
        }
        else
            result.setResultCode(1);

        return result;
    }

    /**
     * << POS Command >>
     * Set seed for PAN encryption
     * @param seed : Seed data (16 bytes)
     * @return KPOSAPI Return Code
     */
    public int SetSSGEncryptSeedPAN_POS(byte []seed) {
        // Only a 16-byte seed is accepted, checked before checkExecCondition.
        if((seed == null) || (seed.length != 16)) {
            return 514;
        }

        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[seed.length];

        System.arraycopy(seed, 0, params, 0, seed.length);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x462C), params));

        return calculateResultCode(commandResult.getRawResult());
    }

    /**
     * << POS Command >>
     * Read IC cash card
     * @param timeOutSec : Timeout value
     * @param option : Option flag (sent inverted)
     * @return KPOSAPI Return Code
     */
    public int ReadICCash_POS(short timeOutSec, boolean option) {
        int result = checkExecCondition();

        if(result != 0) {
            return result;
        }

        byte []params = new byte[3];

        params[0] = (byte)((timeOutSec >> 8) & 0xFF);
        params[1] = (byte)(timeOutSec & 0xFF);
        // The flag is sent inverted: option true sends 0 and option false sends 1.
        params[2] = (byte)(!option?1:0);

        KDCCommandResult commandResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5011), params));

        return calculateResultCode(commandResult.getRawResult());
    }
}
