package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class KDCReader implements KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ConnectionStateListener
{
	/**
	 * Shared by every instance because it is static. Its 4 MiB size is below what the 3-byte wedge
	 * length field can announce (up to 16,777,215), so the check on that length is still needed.
	 */
	private static final byte[] _rxBuffer = new byte[4194304];

	private byte[] _responseBuffer;
	private int _rxBufferPtr;
	private byte[] _dataBuffer;
	private KDCData _wedgedData;
	private States _deviceState;
	private boolean _isConnectionConfirmStage;
	private boolean _isActivated;
	private boolean _doNotReconnect;
	private boolean bIsSoftwareTrigger;

	Condition _getDataCond;
	private boolean _eventFired;
	private BluetoothDevice _btDevice;
	private KDCConnection _connection;
	private boolean _disconnect;

	private int _lengthOfMessage;
	private int _numberOfTries;
	private IncomingData _incomingData;
	private Lock _lock;
	private States _lastCommandState;
	private boolean waitForConnectionResponse;

	private static class IncomingData
	{
		boolean IsPacket = false;
		boolean IsNFCPacket = false;
		int TotalPacketLength = 0;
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



	private KDCCommandResult execCommand(KPOSCommand command)
	{
		KDCCommandResult result = new KDCCommandResult(command);

		if (!IsPOSSupported())
		{
			result.setStatus(_lastCommandState == States.COMMAND_FAILED);
			changeDeviceState(States.IDLE_STATE);

			return result;
		}

		wakeupKPOS() ;

		writeCommandToDevice(command.GetCommandBytes());

		_eventFired = false;

		synchronized (this)
		{
			result.setRawResult(_responseBuffer);
			_responseBuffer = null;
		}

		result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
		changeDeviceState(States.IDLE_STATE);
		return result;
	}

	private KDCCommandResult execDownloadCommand(KPOSCommand command)
	{
		KDCCommandResult result = new KDCCommandResult(command);

		if (!IsPOSSupported())
		{
			result.setStatus(_lastCommandState == States.COMMAND_FAILED);
			changeDeviceState(States.IDLE_STATE);

			return result;
		}

		writeCommandToDevice(command.GetCommandBytes(), 10000, true);

		_eventFired = false;

		synchronized (this)
		{
			result.setRawResult(_responseBuffer);
			_responseBuffer = null;
		}

		result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
		changeDeviceState(States.IDLE_STATE);
		return result;
	}

	private boolean wakeupKDC()
	{
		if (!_isActivated) return false;

		boolean ok = false;
		changeDeviceState(States.COMMAND_STATE);
		_lock.lock();
		try
		{
			// Up to 6 wake-ups, each waiting up to 500 ms for '@' or '!'.
			int count = 6;
			int repeat = 0;
			do
			{
				if (_connection != null)
				{
					_rxBufferPtr = 0;
					Log.d("KDCReader", "WakeupKDC");
					if (_connection.writeCommand("W".getBytes())) {
						repeat++;
						_getDataCond.await(500, TimeUnit.MILLISECONDS);
					}
				}

				if (_deviceState == States.COMMAND_SUCCESSFUL) {
					ok = true;
					// consume the extra responses to the additional wake-up commands that were sent
					while (repeat > 1) {
						repeat--;
						changeDeviceState(States.COMMAND_STATE);
						_lastCommandState = States.COMMAND_STATE;
						_getDataCond.await(500, TimeUnit.MILLISECONDS);
					}
				} else if (_deviceState == States.COMMAND_FAILED) {
					// A failed attempt returns to COMMAND_STATE so the next reply is parsed again.
					changeDeviceState(States.COMMAND_STATE);
					_lastCommandState = States.COMMAND_STATE;
				}
			} while ((--count > 0) && _connection != null && (_deviceState != States.COMMAND_SUCCESSFUL) && !ok);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			_lock.unlock();
		}
		return ok;
	}

	// Handshake with the device right after the connection is established.
	private void waitConnectionConfirm()
	{
		if (!_isActivated) return;

		// While set, the POS parser accepts a bare '@' at the start of a frame as the reply to
		// this wake-up.
		_isConnectionConfirmStage = true;

		int count = 6;
		_lock.lock();
		try
		{
			do
			{
				if (_connection != null)
				{
					_rxBufferPtr = 0;
					Log.d("KDCReader", "Wakeup command for connection confirm");
					if (_connection.writeCommand("W".getBytes())) {
						_getDataCond.await(500, TimeUnit.MILLISECONDS);
					}
				}
			} while ((--count > 0) && (_connection != null) && (_deviceState != States.COMMAND_SUCCESSFUL));
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			_lock.unlock();
		}
		Log.d("KDCReader", "WaitConnectionConfirm : " + _isConnectionConfirmStage + ", " + count);
		_isConnectionConfirmStage = false;
	}

	private void wakeupKPOS()
	{
		if (!_isActivated) return;

		// Three wake-ups 10 ms apart. No reply is awaited.
		for (int i = 0; i < 3; i++)
		{
			if (_connection != null)
			{
				_connection.writeCommand("W".getBytes());
				sleep(10);
			}
		}
	}

	private void writeCommandToDevice(byte[] command)
	{
		int timeout = IsPOSSupported() ? 1000 : 300;
		// Gives a wait of 10,000 ms for POS devices and 3,000 ms otherwise.
		timeout *= 10;
		writeCommandToDevice(command, timeout, false);
	}

	// Writes the command and waits up to 'wait' milliseconds for the response.
	private void writeCommandToDevice(byte[] command, long wait, boolean disconnect)
	{
		if (_connection == null) return;
		if (command == null) return;

		// For POS devices _rxBufferPtr is left alone, so a frame that is partly received keeps its
		// position.
		if (!IsPOSSupported()) {
			_rxBufferPtr = 0;
		}

		if (LogUtils.LOGGING_ENABLED && Log.isLoggable("KDCReaderW", Log.DEBUG))
		{
			for (int i=0; i<command.length; i++) {
				Log.d("KDCReaderW", String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, command[i], command[i]));
			}
		}

		if (!_isActivated)
		{
			changeDeviceState(States.COMMAND_FAILED);
			_lastCommandState = States.COMMAND_FAILED;
			return;
		}

		_lock.lock();
		try
		{
			// The state is set inside the lock before writing. The receive handlers also take
			// _lock, so a reply is parsed only after await has released it, and its signal cannot
			// be missed.
			changeDeviceState(States.COMMAND_STATE);
			_lastCommandState = States.COMMAND_STATE;
			_lengthOfMessage = 0;
			_numberOfTries = 0;
			if (disconnect)
			{
				if (_connection.writeCommand(command, false)) {
					// A false return means the wait timed out. A reply that arrived sets the state
					// in the handler instead.
					if(!_getDataCond.await(wait, TimeUnit.MILLISECONDS)) {
						changeDeviceState(States.COMMAND_FAILED);
						_lastCommandState = States.COMMAND_FAILED;
					}
				} else {
					changeDeviceState(States.COMMAND_FAILED);
					_lastCommandState = States.COMMAND_FAILED;
				}
			}
			else
			{
				if (_connection.writeCommand(command)) {
					if(!_getDataCond.await(wait, TimeUnit.MILLISECONDS)){
						changeDeviceState(States.COMMAND_FAILED);
						_lastCommandState = States.COMMAND_FAILED;
					}
				} else {
					changeDeviceState(States.COMMAND_FAILED);
					_lastCommandState = States.COMMAND_FAILED;
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			changeDeviceState(States.COMMAND_FAILED);
			_lastCommandState = States.COMMAND_FAILED;
		}
		catch (Throwable e)
		{
			// Any other failure still marks the command as failed before it is rethrown.
			changeDeviceState(States.COMMAND_FAILED);
			_lastCommandState = States.COMMAND_FAILED;
			throw e;
		}
		finally
		{
			_lock.unlock();
		}

		if (_lastCommandState == States.COMMAND_FAILED)
		{
			Log.d("KDCReader", "========== Command failed ============");
		}
	}

	private void execCommandNoWait(KDCCommand command, boolean isWakeupDeviceBeforeCommand)
	{
		if (isWakeupDeviceBeforeCommand)
		{
			wakeupKDC();
		}

		// The state goes back to IDLE right after the write, so any reply is parsed as idle input.
		_rxBufferPtr = 0;

		if (_isActivated && _connection != null)
			_connection.writeCommand(command.GetCommandBytes());

		changeDeviceState(States.IDLE_STATE);
	}

	private KDCCommandResult execCommandWoTerminator(KDCCommand command)
	{
		wakeupKDC();

		writeCommandToDevice(command.GetCommandWoTerminator());

		// Drops the last received byte. For example, with _rxBufferPtr at 5 the result holds the
		// first 4 bytes.
		int length = _rxBufferPtr > 0 ? _rxBufferPtr - 1 : 0;
		_dataBuffer = null;

		if (length > 0)
		{
			_dataBuffer = new byte[length];
			System.arraycopy(_rxBuffer, 0, _dataBuffer, 0, length);
		}

		_eventFired = false;

		KDCCommandResult result = new KDCCommandResult(command);
		result.setRawResult(_dataBuffer);
		result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
		_rxBufferPtr = 0;

		changeDeviceState(States.IDLE_STATE);

		return result;
	}

	private void changeDeviceState(States newState)
	{
		if (newState != _deviceState) _deviceState = newState;
	}

	private void handleReceivedKDCData(byte[] buffer, int length)
	{
		_numberOfTries = 0;
		_lock.lock();
		try
		{
			for (int byteIndex = 0; length > byteIndex; byteIndex++)
			{
				byte data = buffer[byteIndex];
				// On overflow the collected bytes are dropped. A wedge read in progress is
				// abandoned and waiters are released.
				if (_rxBufferPtr >= _rxBuffer.length)
				{
					Log.e("KDCReader", "Receive buffer full. reset.");
					_rxBufferPtr = 0;
					if (_deviceState == States.WEDGE_STATE)
					{
						changeDeviceState(States.IDLE_STATE);
						_getDataCond.signal();
					}
				}
				_rxBuffer[_rxBufferPtr++] = data;

				if (LogUtils.LOGGING_ENABLED && Log.isLoggable("KDCReaderR", Log.DEBUG))
				{
					Log.d("KDCReader", "Received: " + String.format("[" + _deviceState + "][%d][%d:0x%x]", _rxBufferPtr, data, data));
				}

				switch (_deviceState)
				{
					case COMMAND_STATE:
					{
						if (data == '@')
						{
							changeDeviceState(States.COMMAND_SUCCESSFUL);
							_getDataCond.signal();
							_lastCommandState = States.COMMAND_SUCCESSFUL;
						}
						else if (data == '!')
						{
							changeDeviceState(States.COMMAND_FAILED);
							_getDataCond.signal();
							_lastCommandState = States.COMMAND_FAILED;
						}

						break;
					}
					case IDLE_STATE:
					{
						// The header byte decides the packet kind. Both kinds then read a 3-byte
						// length.
						if (data == (byte) 0xAA)
						{
							changeDeviceState(States.WEDGE_STATE);
							_getDataCond.signal();
							_incomingData.IsPacket = true;
							_incomingData.IsNFCPacket = true;
							_incomingData.TotalPacketLength = 0;

						}
						else if (data == 3)
						{
							//wedge message has [Header = 1byte] + [Reading Data = n byte] + [Terminator = 1byte]
							changeDeviceState(States.WEDGE_STATE);
							_getDataCond.signal();
							_incomingData.IsPacket = true;
							_incomingData.IsNFCPacket = false;
							_incomingData.TotalPacketLength = 0;
						}
						else
						{
							// Bytes outside a packet are discarded. With a software trigger, '!'
							// reports that nothing was read.
							_rxBufferPtr = 0;
                            if(bIsSoftwareTrigger && data == '!')
                            {
                                GenerateNoBarcodeReadEvent();
                                Log.d("KDCReader", "===== Invalid input ========");
                            }
						}

						break;
					}
					case NOTIFY_STATE:
					{
						changeDeviceState(States.IDLE_STATE);
						_getDataCond.signal();
						_rxBufferPtr = 0;
						break;
					}


					case WEDGE_STATE:
					{
						if (_incomingData.IsPacket)
						{
							if (_rxBufferPtr == 4)						// 1 byte header + 3 byte packet length
							{
								// Big-endian 3-byte length. For example, 00 01 10 gives 272, so
								// the packet ends when _rxBufferPtr reaches 274.
								_incomingData.TotalPacketLength = ((_rxBuffer[1] & 0xFF) << 16) | ((_rxBuffer[2] & 0xFF) << 8) | (_rxBuffer[3] & 0xFF);

								// The end position is TotalPacketLength + 2, which must fit in
								// _rxBuffer.
								if (_incomingData.TotalPacketLength + 2 > _rxBuffer.length)
								{
									Log.e("KDCReader", "Packet length exceeds receive buffer. reset.");
									_incomingData.TotalPacketLength = 0;
									changeDeviceState(States.IDLE_STATE);
									_getDataCond.signal();
									_rxBufferPtr = 0;
									break;
								}
							}

							// The wedge data is built one byte before the end. The final byte then
							// triggers delivery.
							if (_incomingData.TotalPacketLength > 0 && _rxBufferPtr == _incomingData.TotalPacketLength + 1)
							{
								_wedgedData = createWedgeData();		// data packet is now ready
							}

							if (_incomingData.TotalPacketLength > 0)
							{
								if (_rxBufferPtr == _incomingData.TotalPacketLength + 2)
								{
									onDeviceDataReceived(_wedgedData);
									changeDeviceState(States.IDLE_STATE);
									_getDataCond.signal();
									_rxBufferPtr = 0;
								}
								else if (_rxBufferPtr > _incomingData.TotalPacketLength + 2)
								{
									onDeviceDataReceived(_wedgedData);
									changeDeviceState(States.IDLE_STATE);
									_getDataCond.signal();
									_rxBufferPtr = 0;
								}
							}
						}

						break;
					}

					case DISCONNECT_STATE:
					{
						if (data == 10)
						{
							changeDeviceState(States.IDLE_STATE);
							_getDataCond.signal();
							_rxBufferPtr = 0;
						}

						break;
					}

					case SYNC_STATE:
					{
						if (data == 10)
						{
							changeDeviceState(States.IDLE_STATE);
							_getDataCond.signal();
							_rxBufferPtr = 0;
						}

						break;
					}
					case COMMAND_SUCCESSFUL:
					{
						// Further '@' bytes after success are not kept.
						if (data == '@')
							_rxBufferPtr = 0;
						break;
					}
					default:
					{
						changeDeviceState(States.IDLE_STATE);
						_getDataCond.signal();
						break;
					}
				}
			}
		}
		finally
		{
			_lock.unlock();
		}
	}


	// POS frame: [0x02] ['S' or 'E'] [2 byte length] [payload] [2 byte CRC16]
	private void handleReceivedPOSData(byte[] dataBuffer, int length)
	{
		if (LogUtils.LOGGING_ENABLED && Log.isLoggable("KDCReaderR", Log.DEBUG))
		{
			for (int i = 0; i < length; i++)
			{
				byte data = dataBuffer[i];
				Log.d("KDCReaderR", "Received: " + String.format("[%d][%d:%x]", i, data, data));
			}

			Log.d("KDCReaderR", String.format("[State: " + _deviceState + "][Length: %d]", length));
		}

		_numberOfTries = 0;
		_lock.lock();
		int byteIndex = 0;
		while (length > byteIndex)
		{
			switch (_rxBufferPtr)
			{
				// _rxBufferPtr is the parse position. Bytes 0 to 3 are the header, checked one
				// byte at a time. Any bad byte restarts at 0.
				case 0:
				{
					if(_isConnectionConfirmStage && (dataBuffer[byteIndex] == '@'))
					{
						Log.d("KDCReader", "Connection confirmed");
						_isConnectionConfirmStage = false;
						_rxBufferPtr = 0;
					}
					else
					{
						byte data = dataBuffer[byteIndex];
						if (data != 0x02)
						{
							Log.d("KDCReader", String.format(Locale.US, "Invalid Data Received [%d:0x%x]", dataBuffer[byteIndex], dataBuffer[byteIndex]));
							_rxBufferPtr = 0;
						}
						else
							_rxBuffer[_rxBufferPtr++] = data;
					}

					break;
				}

				case 1:
				{
					byte response = dataBuffer[byteIndex];
					if (response != 'S' && response != 'E')
					{
						Log.d("KDCReader", "Invalid Data Received");
						_rxBufferPtr = 0;
					}
					else
						_rxBuffer[_rxBufferPtr++] = response;

					break;
				}

				case 2:
				{
					_rxBuffer[_rxBufferPtr++] = dataBuffer[byteIndex];
					break;
				}

				case 3:
				{
					// This case advances byteIndex itself and uses continue, so the shared
					// ++byteIndex is skipped.
					_rxBuffer[_rxBufferPtr++] = dataBuffer[byteIndex++];

					byte[] lenBytes = new byte[2];
					lenBytes[0] = _rxBuffer[2];
					lenBytes[1] = _rxBuffer[3];

					// A frame is complete when _rxBufferPtr equals this value. So it is compared
					// with the total byte count, including the 4 header bytes and the 2 CRC bytes.
					_lengthOfMessage = KDCConverter.ToInt(lenBytes);

					continue;
				}

				default:
				{
					// Copies the rest of the chunk, but never past the frame end. For example,
					// with a length of 10, _rxBufferPtr at 4 and 8 bytes left, 6 are copied and
					// the other 2 start the next frame.
					int l = length - byteIndex;
					if (l > _lengthOfMessage - _rxBufferPtr)
					{
						l = _lengthOfMessage - _rxBufferPtr;
					}

					LogUtils.LOGD("KDCReader", "Index: " + byteIndex + " lenOfMessage: " + _lengthOfMessage + " _rxBufferPtr: " + _rxBufferPtr + " num: " + l);
					if (l > 0)
					{
						System.arraycopy(dataBuffer, byteIndex, _rxBuffer, _rxBufferPtr, l);
						byteIndex += l;
						_rxBufferPtr += l;
					}
					else
					{
						// When no byte can be taken, one is skipped so the loop always moves
						// forward.
						++byteIndex;
					}

					if (_rxBufferPtr == _lengthOfMessage)
					{
						// The CRC covers every byte before the last two, header included.
						byte[] crc16Bytes = KDCConverter.To2ByteArray(KDCUtils.CalculateCRC16(_rxBuffer, _rxBufferPtr - 2));
						if (crc16Bytes[0] != _rxBuffer[_rxBufferPtr - 2] || (crc16Bytes[1] != _rxBuffer[_rxBufferPtr - 1]))
						{
							Log.e("KDCReader", "CRC Error: " + String.format("%x %x", crc16Bytes[0], crc16Bytes[1]));
							_rxBufferPtr = 0;
							_lengthOfMessage = 0;
							continue;
						}

						// Check Data Type
						if (_deviceState == States.COMMAND_STATE)
						{
							// Only an 'S' frame answers a pending command. An 'E' frame is passed
							// on as device data even while a command waits.
							if (_rxBuffer[1] == 'S')
							{
								changeDeviceState(States.COMMAND_SUCCESSFUL);
								_responseBuffer = new byte[_lengthOfMessage];
								System.arraycopy(_rxBuffer, 0, _responseBuffer, 0, _lengthOfMessage);
								_getDataCond.signal();
								_lastCommandState = States.COMMAND_SUCCESSFUL;
								_rxBufferPtr = 0;
								_lengthOfMessage = 0;
								continue;
							}
							else
							{
								// receive _rxBuffer.Length bytes from device.
								byte[] _data = new byte[_rxBufferPtr];
								System.arraycopy(_rxBuffer, 0, _data, 0, _rxBufferPtr);

								KPOSData posResult = new KPOSData(_data, _rxBufferPtr);
								onDeviceDataReceived(posResult);

								_rxBufferPtr = 0;
								_lengthOfMessage = 0;
								continue;
							}
						}
						else if (_deviceState == States.IDLE_STATE)
						{
							// Exception
							if (_rxBuffer[1] == 'S')
							{
								Log.d("KDCReader", "Response message is not acceptable in the idle state.");
								_rxBufferPtr = 0;
								_lengthOfMessage = 0;
								continue;
							}
							else
							{
								// receive _rxBuffer.Length bytes from device.
								byte[] _data = new byte[_rxBufferPtr];
								System.arraycopy(_rxBuffer, 0, _data, 0, _rxBufferPtr);

								KPOSData posResult = new KPOSData(_data, _rxBufferPtr);
								onDeviceDataReceived(posResult);

								_rxBufferPtr = 0;
								_lengthOfMessage = 0;
								continue;
							}
						}
						else
						{
							// Exception
							_rxBufferPtr = 0;
							_lengthOfMessage = 0;
							Log.d("KDCReader", "This received data cannot be processed in [" + _deviceState + "].");
							continue;
						}
					}
					else if (_rxBufferPtr > _lengthOfMessage)
					{
						Log.e("KDCReader", "_rxBufferPtr can't be larger than lengthOfMessage. reset.");
						_rxBufferPtr = 0;
						_lengthOfMessage = 0;
					}

					continue;
				}
			}
			++byteIndex;
		}
		_lock.unlock();
	}


	private boolean connect()
	{
		_doNotReconnect = false;

		if (_connection != null)
		{
			_connection.stop();
			_connection.setCachedKDCDeviceInfo(null);

			// Set before connecting. The loop below spins in 10 ms steps until it is cleared, and
			// an interrupt does not end the wait.
			waitForConnectionResponse = true ;
			synchronized (this)
			{
				_disconnect = false;
			}

			_connection.connect(_btDevice);

			// wait until the connection attempt has been answered
			while(waitForConnectionResponse)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			// The result is taken after the wait, so it reflects the answered attempt.
			return _connection.isConnected();
		}

		return false;
	}

	private void connect(final BluetoothDevice btDevice, boolean incBond)
	{
		Disconnect(incBond);

		synchronized (this)
		{
			_disconnect = false;
		}

		_btDevice = btDevice;
		_connection.connect(btDevice);
	}

	public void Connect(final BluetoothDevice btDevice)
	{
		Disconnect();

		synchronized (this)
		{
			_disconnect = false;
		}

		_btDevice = btDevice;
		_connection.connect(btDevice);
	}

	public void Listen()
	{
		// No earlier device stays stored while listening.
		_btDevice = null;
		Disconnect();

		synchronized (this)
		{
			_disconnect = false;
		}

		_connection.start();
	}
}
