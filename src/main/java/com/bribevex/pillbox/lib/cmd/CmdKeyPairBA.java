/*
 * Sends a key to the pillbox and records whether the device accepted it. The write frame always
 * has a fixed length. In the reply, the second byte gives the verdict and the bytes from index 2
 * on are logged as the key the device expected.
 */
package com.bribevex.pillbox.lib.cmd;

import android.os.Message;

import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.List;

/**
 * 蓝牙钥匙校验
 */
public class CmdKeyPairBA extends PillboxCmd {
	private String TAG = getClass().getSimpleName();
	
	/**
	 * Upper bound on the key bytes copied into the frame. The frame is always this plus one byte
	 * for the command id.
	 */
	private static final int MAX_KEY_LENGTH = 18;
	
	/**
	 * Starts false and only changes in processNotifyData. A 0xF0 reply leaves whatever an earlier
	 * reply set.
	 */
	private boolean mCmdResult;

	public CmdKeyPairBA(byte[] key) {
		super(key);
	}
	
	public CmdKeyPairBA() {
		
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_KEY_PAIR;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_KEY_PAIR;
	}
	
	@Override
	public byte[] getWriteCmd() throws CmdInternalException {
		byte[] params = getWriteParams();
		if (params == null || params.length == 0) {
			throw new CmdInternalException(this, "invalid parameters");
		}
		
		// The frame is zero-filled to full size and oversized keys are cut off. A 6-byte key gives
		// 19 bytes with bytes 7 to 18 left zero. A 25-byte key keeps only its first 18 bytes.
		byte[] cmd = new byte[MAX_KEY_LENGTH + 1];
		cmd[0] = getWriteCmdId();
		System.arraycopy(params, 0, cmd, 1, (params.length > MAX_KEY_LENGTH) ? MAX_KEY_LENGTH : params.length);
		
		return cmd;
	}

	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		
		List<byte[]> list = getNotifyDataList();
		byte[] value = list.get(0);
		HexHelper.encodeHexStr(value);
		if (value == null || value.length < 2) {
			MyLog.e(TAG, "Invalid return data.");
			throw new CmdInternalException(this, "Invalid Parameter");
		}
		
		// Both 0xF1 and 0xF2 count as accepted. Any code other than 0xF0 resets the result to
		// false.
		switch (value[1]) {
		case (byte) 0xF1:
		case (byte) 0xF2:
			MyLog.i(TAG, "Correct key! Congradulation!");
			mCmdResult = true;
			break;
		case (byte) 0xF0:
			// 结果保持不变
			break;
		default:
			MyLog.e(TAG, "Invalid return params: " + value[1]);
			mCmdResult = false;
			break;
		}
		
		// Of the two accepted codes, only 0xF1 notifies the service, with message 17.
		if (value[1] == (byte) 0xF1) {
			Message msg = new Message();
			msg.what = 17;
			getDeviceService().notifyService(msg);
		}
		
		// The given key is rebuilt from getWriteCmd, so it includes the zero padding.
		String givenKey = DeviceHelper.ByteArrayToHexString(getPayload(getWriteCmd()));
		String expectKey = DeviceHelper.ByteArrayToHexString(DeviceHelper.SubArray(value, 2, value.length - 2));
		MyLog.v(TAG, "Expect key " + expectKey + " but given key is " + givenKey);
	}
	
	public boolean getResult() {
		return mCmdResult;
	}

	@Override
	public String getName() {
		return "CmdKeyPair";
	}

}
