package pelvatia.kdc.sdk;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListener,
        KDCConnectionObserver.HandleDataListener
{
    private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
    private KDCDataReceivedListener _dataReceivedListener;
    private KDCGPSDataReceivedListener _gpsDataReceivedListener;
    private KDCMSRDataReceivedListener _msrDataReceivedListener;
    private KDCNFCDataReceivedListener _nfcDataReceivedListener;
    private int _numberOfTries;
    private KPOSDataReceivedListener _posDataReceivedListener;
    private boolean _eventFired;
    private States _deviceState;
    private States _lastCommandState;
    private boolean bIsSoftwareTrigger;
    private boolean _isActivated;


    public int SelectICCashAccount_POS(short CashAccountType)
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[]{(byte) (CashAccountType & 0xff)};
        // Only the low byte of CashAccountType is sent.
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20498), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int LoadKICCPINEncryptionKey_POS(byte[] key, short keyLength)
    {
        // The null check runs before the state check, so a null key returns 514 even on a busy or
        // inactive reader.
        if (key == null)
        {
            return 514;
        }

        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[keyLength + 1];
        // The single length byte holds only keyLength & 0xff; e.g. 16 becomes 0x10. keyLength must
        // lie between 0 and key.length, or the allocation or the copy throws.
        commandArgs[0] = (byte) (keyLength & 0xff);
        System.arraycopy(key, 0, commandArgs, 0x01, keyLength);
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16897), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS()
    {
        KPOSResult result = new KPOSResult();

        //
        //	Check execution condition
        //
        int ret = checkExecCondition();
        if (ret != 0)
        {
            result.setResultCode(ret);
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16898));
        KDCCommandResult commandResult = execCommand(sendcommand);
        byte[] rawResult = commandResult.getRawResult();
        if (rawResult != null)
        {
            // A reply shorter than 12 bytes, or none at all, gives code 1.
            if (rawResult.length >= 0x0c)
            {
                result.setResultCode(rawResult, 0x0a);
                // The status comes from offset 10 once at least 12 bytes are present. A success
                // reply of only 12 or 13 bytes returns code 0 with no key bytes, and so does a
                // declared size of 0.
                if (result.GetResultCode() == 0 && rawResult.length >= 0x0e)
                {
                    // The key size is two bytes at offsets 12 and 13, and the key bytes start
                    // right after it at offset 14.
                    int iPartsize = KDCConverter.ToInt(new byte[]{rawResult[0x0c], rawResult[0x0d]});
                    // A declared size larger than the bytes actually received gives code 1 instead
                    // of a copy past the array end; e.g. a 30-byte reply leaves room for at most
                    // 30 - 14 = 16 key bytes.
                    if (iPartsize > rawResult.length - 0x0e)
                    {
                        result.setResultCode(1);
                    }
                    else if (iPartsize > 0)
                    {
                        byte[] a_btPartData = new byte[iPartsize];
                        System.arraycopy(rawResult, 0x0e, a_btPartData, 0, iPartsize);
                        result.setKICCSessionKeyBytes(a_btPartData, iPartsize);
                    }
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }
        else
        {
            result.setResultCode(1);
        }

        return result;
    }

    public int LoadKICCIPEKPublicKey_POS(byte[] key, short keyLength)
    {
        if (key == null)
        {
            return 514;
        }

        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[keyLength + 2];
        // Lengths and shorts go high byte first; e.g. 300 becomes 0x01, 0x2C.
        commandArgs[0] = (byte) ((keyLength >> 0x08) & 0xff);
        commandArgs[1] = (byte) ((keyLength >> 0x00) & 0xff);
        System.arraycopy(key, 0, commandArgs, 0x02, keyLength);
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16899), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public KPOSResult GetKICCSessionKeyForIPEK_POS()
    {
        KPOSResult result = new KPOSResult();

        //
        //	Check execution condition
        //
        int ret = checkExecCondition();
        if (ret != 0)
        {
            result.setResultCode(ret);
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16900));
        KDCCommandResult commandResult = execCommand(sendcommand);
        byte[] rawResult = commandResult.getRawResult();
        if (rawResult != null)
        {
            if (rawResult.length >= 0x0c)
            {
                result.setResultCode(rawResult, 0x0a);
                if (result.GetResultCode() == 0 && rawResult.length >= 0x0e)
                {
                    // Same layout as GetKICCSessionKeyForIPEKPublicKey_POS: two-byte size at
                    // offsets 12 and 13, data from offset 14, oversize gives code 1.
                    int iPartsize = KDCConverter.ToInt(new byte[]{rawResult[0x0c], rawResult[0x0d]});
                    if (iPartsize > rawResult.length - 0x0e)
                    {
                        result.setResultCode(1);
                    }
                    else if (iPartsize > 0)
                    {
                        byte[] a_btPartData = new byte[iPartsize];
                        System.arraycopy(rawResult, 0x0e, a_btPartData, 0, iPartsize);
                        result.setKICCSessionKeyBytes(a_btPartData, iPartsize);
                    }
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }
        else
        {
            result.setResultCode(1);
        }

        return result;
    }

    public int LoadKICCIPEK_POS(byte[] ipek, short ipekLength)
    {
        if (ipek == null)
        {
            return 514;
        }

        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[ipekLength + 2];
        // Two-byte length, high byte first; ipekLength must lie between 0 and ipek.length, or the
        // allocation or the copy throws.
        commandArgs[0] = (byte) ((ipekLength >> 0x08) & 0xff);
        commandArgs[1] = (byte) ((ipekLength >> 0x00) & 0xff);
        System.arraycopy(ipek, 0, commandArgs, 0x02, ipekLength);
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 16901), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int CheckKTCDeviceIntegrity_POS()
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17667));
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int VerifyKTCPOSTerminal_POS(String modelName)
    {
        if (modelName == null)
        {
            return 514;
        }

        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[16];
        Arrays.fill(commandArgs, (byte) 0x00);

        byte[] modelBytes = modelName.getBytes();
        // The model name fills a fixed 16-byte field: longer names are cut to 16 bytes and shorter
        // ones stay zero-padded. getBytes() here uses the platform default charset, unlike the
        // locale-based display text.
        if (modelBytes.length > 16)
        {
            System.arraycopy(modelBytes, 0, commandArgs, 0x00, 16);
        }
        else
        {
            System.arraycopy(modelBytes, 0, commandArgs, 0x00, modelBytes.length);
        }
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17668), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public KPOSResult GetKICCKCVs_POS()
    {
        KPOSResult result = new KPOSResult();

        //
        //	Check execution condition
        //
        int ret = checkExecCondition();
        if (ret != 0)
        {
            result.setResultCode(ret);
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17968));
        KDCCommandResult commandResult = execCommand(sendcommand);
        byte[] rawResult = commandResult.getRawResult();
        if (rawResult != null)
        {
            if (rawResult.length >= 0x0c)
            {
                result.setResultCode(rawResult, 0x0a);
                if (result.GetResultCode() == 0 && rawResult.length >= 0x0d)
                {
                    // The count is one unsigned byte, so 0 to 255; 0 leaves the list unset with
                    // code 0.
                    short keyCheckValueListCount = (short) (rawResult[0x0c] & 0x00ff);
                    // Each entry takes 8 bytes after the count byte at offset 12, so a 29-byte
                    // reply can hold at most (29 - 13) / 8 = 2 entries. A larger count gives code
                    // 1 before any entry is read, so the loop below never reads past the array.
                    if (keyCheckValueListCount > (rawResult.length - 0x0d) / 8)
                    {
                        result.setResultCode(1);
                    }
                    else if (keyCheckValueListCount > 0)
                    {
                        KPOSKeyCheckValue[] keyCheckValueList = new KPOSKeyCheckValue[keyCheckValueListCount];
                        int nCounter = 0x0d;
                        for (int i = 0; i < keyCheckValueListCount; i++)
                        {
                            KPOSKeyCheckValue keyCheckValue;
                            // Entry layout: one index byte, four KCV bytes, then three more bytes
                            // kept as they are.
                            short keyIndex = (short) (rawResult[nCounter++] & 0x00ff);
                            byte[] a_btRawKcvs = new byte[4];
                            byte[] a_btRawRemaining = new byte[3];
                            System.arraycopy(rawResult, nCounter, a_btRawKcvs, 0, 4);
                            nCounter += 4;
                            System.arraycopy(rawResult, nCounter, a_btRawRemaining, 0, 3);
                            nCounter += 3;
                            keyCheckValue = new KPOSKeyCheckValue(keyIndex, a_btRawKcvs, a_btRawRemaining);
                            keyCheckValueList[i] = keyCheckValue;
                        }
                        result.setKeyCheckValueList(keyCheckValueList);
                    }
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }
        else
        {
            result.setResultCode(1);
        }

        return result;
    }

    public KPOSResult GetSupportedLocales_POS()
    {
        KPOSResult result = new KPOSResult();

        //
        //	Check execution condition
        //
        int ret = checkExecCondition();
        if (ret != 0)
        {
            result.setResultCode(ret);
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20993));
        KDCCommandResult commandResult = execCommand(sendcommand);
        byte[] rawResult = commandResult.getRawResult();
        if (rawResult != null)
        {
            if (rawResult.length >= 0x0c)
            {
                result.setResultCode(rawResult, 0x0a);
                if (result.GetResultCode() == 0)
                {
                    // A success reply without the byte at offset 12 leaves the supported locales
                    // unset.
                    if (rawResult.length >= 0x0d)
                    {
                        result.setSupportedLocales(rawResult[0x0c]);
                    }
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }
        else
        {
            result.setResultCode(1);
        }

        return result;
    }

    // Writes one display line as a length byte followed by a fixed 13-byte field.
    private int setMessageParam(String message, int nOffset, byte[] a_btArgument, int nCPosition, KPOSConstants.KPOSLocale locale)
    {
        byte[] rawMessage = null;
        if (message != null)
        {
            if (locale == null)
            {
                rawMessage = message.getBytes();
            }
            else
            {
                try
                {
                    rawMessage = message.getBytes(locale.getEncoding());
                } catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }
            }

        }
        // A null message, or one whose encoding the platform rejects, is written as length 0 with
        // its 13-byte field left zero. Longer text is cut to its first 13 bytes.
        int messageSize = 0;
        if (rawMessage != null)
        {
            messageSize = Math.min(13, rawMessage.length);
        }
        a_btArgument[nCPosition++] = (byte) messageSize;
        if (rawMessage != null)
        {
            System.arraycopy(rawMessage, 0, a_btArgument, nCPosition, messageSize);
        }
        // The full 13 bytes are skipped even for shorter text, so every line takes 14 bytes and
        // later fields stay at fixed offsets.
        nCPosition += 13;

        return nCPosition;
    }

    public int SetDisplayMessage_POS(String line1, String line2, String line3, String line4, KPOSConstants.KPOSLocale locale, short wTimeOut)
    {
        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        // A null locale falls back to ENGLISH, which sets both the locale id byte and the encoding
        // used for every line.
        if (locale == null)
        {
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[59];
        // 59 bytes = 2 timeout + 1 locale + 4 lines of 14 bytes each.
        int nCPosition = 0;

        //
        // Time out
        //
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x00) & 0xff);

        //
        // Locale
        //
        commandArgs[nCPosition++] = locale.getId();

        nCPosition = setMessageParam(line1, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line2, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line3, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line4, 0, commandArgs, nCPosition, locale);

        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20994), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int SetDisplayMessageAndReadKeypad_POS(short messageId1, short messageId2, short messageId3, short messageId4, KPOSConstants.KPOSLocale locale, short inputMode, boolean bHideInput, short nDisplayLine, KPOSConstants.KPOSAlign align, short nMaxPinLength, short wTimeOut)
    {
        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        // The reader state is checked before the arguments, so bad arguments on a busy reader
        // return 3 rather than 514.
        if (result != 0)
        {
            return result;
        }


        if (locale == null)
        {
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        }

        if (inputMode != 0 && inputMode != 1)
        {
            return 514;
        }

        if (nDisplayLine < 1 || nDisplayLine > 4 || nMaxPinLength < 1 || nMaxPinLength > 13)
        {
            return 514;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[16];
        // 16 bytes = 2 timeout + 1 locale + four 2-byte message IDs + 5 one-byte fields. The last
        // field lands at index 15.
        int nCPosition = 0;

        //
        // Time out
        //
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x00) & 0xff);

        //
        // Locale
        //
        commandArgs[nCPosition++] = locale.getId();

        //
        // Message IDs
        //
        commandArgs[nCPosition++] = (byte) ((messageId1 >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((messageId1 >> 0x00) & 0xff);

        commandArgs[nCPosition++] = (byte) ((messageId2 >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((messageId2 >> 0x00) & 0xff);

        commandArgs[nCPosition++] = (byte) ((messageId3 >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((messageId3 >> 0x00) & 0xff);

        commandArgs[nCPosition++] = (byte) ((messageId4 >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((messageId4 >> 0x00) & 0xff);

        commandArgs[nCPosition++] = (byte) (inputMode & 0xff);

        commandArgs[nCPosition++] = (byte) (bHideInput ? 0x01 : 0x00);

        commandArgs[nCPosition++] = (byte) (nDisplayLine & 0xff);

        commandArgs[nCPosition++] = align.value();

        commandArgs[nCPosition] = (byte) (nMaxPinLength & 0xff);

        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20995), commandArgs);

        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int SetDisplayMessageAndReadKeypad_POS(String line1, String line2, String line3, String line4, KPOSConstants.KPOSLocale locale, short inputMode, boolean bHideInput, short nDisplayLine, KPOSConstants.KPOSAlign align, short nMaxPinLength, short wTimeOut)
    {
        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }


        if (locale == null)
        {
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        }

        if (inputMode != 0 && inputMode != 1)
        {
            return 514;
        }

        if (nDisplayLine < 1 || nDisplayLine > 4 || nMaxPinLength < 1 || nMaxPinLength > 13)
        {
            return 514;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[64];
        // 64 bytes = 2 timeout + 1 locale + 4 lines × 14 + 5 one-byte fields. The last field is
        // written without advancing and lands at index 63.
        int nCPosition = 0;

        //
        // Time out
        //
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x00) & 0xff);

        //
        // Locale
        //
        commandArgs[nCPosition++] = locale.getId();

        nCPosition = setMessageParam(line1, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line2, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line3, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line4, 0, commandArgs, nCPosition, locale);

        //
        // Input mode
        //
        commandArgs[nCPosition++] = (byte) (inputMode & 0xff);

        //
        // Hide Input
        //
        commandArgs[nCPosition++] = (byte) (bHideInput ? 0x01 : 0x00);

        //
        // Display Line
        //
        commandArgs[nCPosition++] = (byte) ((nDisplayLine >> 0x00) & 0xff);

        //
        // Align
        //
        commandArgs[nCPosition++] = (byte) (align.value());

        //
        // Max Pin Length
        //
        commandArgs[nCPosition] = (byte) ((nMaxPinLength >> 0x00) & 0xff);

        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20996), commandArgs);

        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int SetDisplayMessageAndSelectItem_POS(String line1, String line2, String line3, KPOSConstants.KPOSLocale locale, short nSelectedItem, String[] strItemList, short wTimeOut)
    {
        //
        //	Check execution condition
        //
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        if (locale == null)
        {
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        }

        // nSelectedItem must be 1 to 4 no matter how many items are passed. A null or empty list
        // returns 514 before anything is sent.
        if (strItemList == null || strItemList.length == 0 || nSelectedItem < 1 || nSelectedItem > 4)
        {
            return 514;
        }

        //
        // Execute the method (at most 8 items are sent)
        //
        List<String> itemList;
        if (strItemList.length > 8)
        {
            // Only the first eight items are encoded, and the count byte is taken from this
            // trimmed list so it matches the bytes sent.
            itemList = Arrays.asList(strItemList).subList(0, 8);
        }
        else
        {
            itemList = Arrays.asList(strItemList);
        }
        // 47 bytes = 2 timeout + 1 locale + 3 lines × 14 + selected index + item count. Each item
        // then gets a bare 13-byte field with no length byte; e.g. 5 items give 47 + 5 × 13 = 112
        // bytes.
        byte[] commandArgs = new byte[47 + itemList.size() * 13];
        int nCPosition = 0;

        //
        // Time out
        //
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x08) & 0xff);
        commandArgs[nCPosition++] = (byte) ((wTimeOut >> 0x00) & 0xff);

        //
        // Locale
        //
        commandArgs[nCPosition++] = locale.getId();

        nCPosition = setMessageParam(line1, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line2, 0, commandArgs, nCPosition, locale);
        nCPosition = setMessageParam(line3, 0, commandArgs, nCPosition, locale);

        //
        // Selected number
        //
        commandArgs[nCPosition++] = (byte) (nSelectedItem & 0x00ff);

        //
        // Item length
        //
        commandArgs[nCPosition++] = (byte) (itemList.size() & 0x00ff);

        //
        // Loop of item strings
        //
        for (String item : itemList)
        {
            try
            {
                byte[] rawItem = item.getBytes(locale.getEncoding());
                System.arraycopy(rawItem, 0, commandArgs, nCPosition, Math.min(rawItem.length, 13));
            } catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            }

            // Advanced outside the try, so an item whose encoding is rejected leaves its slot zero
            // and later items stay aligned.
            nCPosition += 13;
        }

        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20997), commandArgs);
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int ClearDisplayAndCancelKeypad_POS()
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 20998));
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int StartDownload_POS()
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17409));
        KDCCommandResult commandResult = execCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    public int SendDownloadData_POS(short sequence, byte[] binData)
    {
        int result = checkExecCondition();
        if (result != 0)
        {
            return result;
        }

        //
        // Execute the method
        //
        byte[] commandArgs = new byte[2 + binData.length];
        // The sequence number goes high byte first, ahead of the data. binData must not be null,
        // since its length sizes the buffer.
        commandArgs[0] = (byte) ((sequence >> 0x08) & 0xff);
        commandArgs[1] = (byte) ((sequence >> 0x00) & 0xff);
        System.arraycopy(binData, 0, commandArgs, 0x02, binData.length);
        KPOSCommand sendcommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 17410), commandArgs);
        // This one command goes through execDownloadCommand rather than execCommand.
        KDCCommandResult commandResult = execDownloadCommand(sendcommand);
        result = calculateResultCode(commandResult.getRawResult());

        return result;
    }

    private int checkExecCondition()
    {
        // The state test runs first, so a reader that is both busy and not activated reports 3,
        // not 5. Only IDLE_STATE lets a command proceed.
        if (_deviceState != States.IDLE_STATE)
        {
            return 3;
        }
        if (!_isActivated)
        {
            return 5;
        }

        return 0;
    }

    public static String GetKDCReaderVersion()
    {
        return "3.03.00";
    }

    public String GetSDKRevisionHistory()
    {
        String revision = "";
        revision += "[[ SDK Revision History ]]\r\n\n";

        revision += "V3.03.00\r\n";
        revision += "- API name unification and Additional APIs implementation.\r\n";
        revision += "- Bluetooth Auto Reconnection(Application).\r\n";
        revision += "- Added KDC400P and KDC250P models\r\n\n";

        revision += "V3.02.00\r\n";
        revision += "- Added ezVSP feature\r\n";
        revision += "- Added Payment Application Generator features\r\n";
        revision += "- Added KDC350D2 model\r\n\n";

        revision += "V3.01.02\r\n";
        revision += "- Fix a bug on event handling not to change STATE when Event occurs\r\n\n";

        revision += "V3.01.01\r\n";
        revision += "- Added KDC20D model\r\n\n";

        revision += "V3.01.00\r\n";
        revision += "- Unified with KDC500 Payment APIs\r\n\n";

        revision += "V3.00.07\r\n";
        revision += "- Fixed a bug on the connection waiting while loop\r\n\n";

        revision += "V3.00.06\r\n";
        revision += "- Added KDC350L2WiFi model\r\n";
        revision += "- Fixed no data returning to application when connect from KDC\r\n\n";

        revision += "V3.00.05\r\n";
        revision += "- Changed IsAutoTriggerEnabled() to return 0:Disabled, 1:Enabled and others:Command Failed\r\n\n";

        revision += "V3.00.04T7\r\n";
        revision += "- Generate BarcodeDataReceived event when failed to read barcode with SoftwareTrigger() API\r\n";
        revision += "- Added an API GetDataBytesLength() to get the length of data length\r\n\n";

        revision += "V3.00.04T6\r\n";
        revision += "- Generate BarcodeDataReceived event when failed to read barcode with SoftwareTrigger() API\r\n";
        revision += "- Added an API GetDataBytesLength() to get the length of data length\r\n\n";

        revision += "V3.00.04T5\r\n";
        revision += "- Added APIs to write NDEF/Binary data to NFC tag(Mifare UL and ULC only)\r\n\n";

        revision += "V3.00.04T4\r\n";
        revision += "- Support synchronization of stored data\r\n\n";

        revision += "V3.00.04T3\r\n";
        revision += "- Support KDC500 mPOS features\r\n\n";

        revision += "V3.00.04T2\r\n";
        revision += "- Fixed crash when serial number is wrong or null\r\n\n";

        revision += "V3.00.04T1\r\n";
        revision += "- Fixed SetDataPrefix(), SetDataSuffix() API issue\r\n\n";

        revision += "V3.00.03\r\n";
        revision += "- Added barcode type GS1 Omni, GS1 Limited and GS1 Expanded into 1D model\r\n\n";

        revision += "V3.00.02\r\n";
        revision += "- Fixed a bug to handle text message: SetDisplayMessage()\r\n";
        revision += "- Expose KDCDevinceInfo class for APIs SetSymbology() and SetbarcodeOption()\r\n";
        revision += "- Added GetSDKRevisionHistory() API\r\n";
        revision += "- Changed data received notification generation to use separate thread\r\n";
        revision += "- Fixed exception when serial number is not correct\r\n";
        revision += "- Fixed exception when Disconnect() is called when not connected\r\n\n";

        revision += "V3.00.01\r\n";
        revision += "- Added NFC Data handling with extended format\r\n\n";

        revision += "V3.00.00\r\n";
        revision += "- Initial version\r\n";

        return revision;
    }

    private enum States
    {
        IDLE_STATE,
        NOTIFY_STATE,
        WEDGE_STATE,
        SYNC_STATE,

        DISCONNECT_STATE,

        COMMAND_STATE,
        COMMAND_SUCCESSFUL,
        COMMAND_FAILED
    }


    /**
     * A one-shot thread per received record. It calls the listener if one is set, then
     * eventFired() even when none is.
     */
    class NFCDataThread extends Thread
    {
        private KDCData wedgedData = null;

        NFCDataThread(KDCData data)
        {
            wedgedData = data;
        }

        public void run()
        {
            if (_nfcDataReceivedListener != null) _nfcDataReceivedListener.NFCDataReceived(wedgedData);
            eventFired();
        }
    }

    class BarcodeDataThread extends Thread
    {
        private KDCData wedgedData = null;

        BarcodeDataThread(KDCData data)
        {
            wedgedData = data;
        }

        public void run()
        {
            // Cleared before the listener runs, so the callback already sees bIsSoftwareTrigger as
            // false.
            bIsSoftwareTrigger = false;

            if (_barcodeDataReceivedListener != null) _barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);
            // Barcode data that carries GPS data also reaches the GPS listener, after the barcode
            // listener.
            if (wedgedData._gpsData != null)
            {
                if (_gpsDataReceivedListener != null)
                    _gpsDataReceivedListener.GPSDataReceived(wedgedData);
            }
            eventFired();
        }
    }

    class MSRDataThread extends Thread
    {
        private KDCData wedgedData = null;

        MSRDataThread(KDCData data)
        {
            wedgedData = data;
        }

        public void run()
        {
            if (_msrDataReceivedListener != null) _msrDataReceivedListener.MSRDataReceived(wedgedData);
            eventFired();
        }
    }

    class GPSDataThread extends Thread
    {
        private KDCData wedgedData = null;

        GPSDataThread(KDCData data)
        {
            wedgedData = data;
        }

        public void run()
        {
            if (_gpsDataReceivedListener != null) _gpsDataReceivedListener.GPSDataReceived(wedgedData);
            eventFired();
        }
    }

    class DataThread extends Thread
    {
        private KDCData wedgedData = null;

        DataThread(KDCData data)
        {
            wedgedData = data;
        }

        public void run()
        {
            if (_dataReceivedListener != null) _dataReceivedListener.DataReceived(wedgedData);
            eventFired();
        }
    }

    class KPOSDataThread extends Thread
    {
        private KPOSData posData = null;

        KPOSDataThread(KPOSData data)
        {
            posData = data;
        }

        public void run()
        {
            if (_posDataReceivedListener != null) _posDataReceivedListener.POSDataReceived(posData);
            eventFired();
        }
    }

    class GetStoredDataSingleThread extends Thread
    {
        public void run()
        {
            // Records are requested one at a time, by index 0 to nCount - 1; a count of 0 or less
            // sends nothing.
            int nCount = GetNumberOfStoredBarcode();

            // Polling every 10 ms, 1000 tries allow about 10 s per record when POS is supported,
            // and 300 about 3 s otherwise.
            int maxTry;
            if (IsPOSSupported())
                maxTry = 1000;
            else
                maxTry = 300;

            //
            //	Send the command to read barcode at the specified index
            //
            for (int i = 0; i < nCount; i++)
            {
                Log.d("KDCReader", "index: " + Integer.toHexString(i));

                //
                //	Send the command async
                //
                execCommandNoWait(new KDCCommand("p", i), false);

                //
                //	Wait until we get a barcode or timed out.
                //
                _numberOfTries = 0;
                // Cleared before each wait, so an event left over from the previous index cannot
                // end this one. The listener threads call eventFired() after dispatch.
                _eventFired = false;
                while (!_eventFired)
                {
                    try
                    {
                        _numberOfTries++;
                        if (_numberOfTries > maxTry)
                        {
                            changeDeviceState(States.COMMAND_FAILED);
                            _lastCommandState = States.COMMAND_FAILED;
                        }

                        Thread.sleep(10);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static class IncomingData
    {
        boolean IsPacket = false;
        boolean IsNFCPacket = false;
        int TotalPacketLength = 0;
    }
}
