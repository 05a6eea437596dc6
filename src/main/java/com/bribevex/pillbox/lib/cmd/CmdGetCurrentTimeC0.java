/*
 * Reads the device clock. Reply bytes 1 to 4 are converted by DeviceHelper.bytesToTimeStamp into
 * mCurrentTime, which getCurrentTime returns, and the result is also logged as text.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

public class CmdGetCurrentTimeC0 extends PillboxCmd {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Zero until a reply has been processed.
	 */
	private long mCurrentTime;

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_GET_CURRENT_TIME;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_GET_CURRENT_TIME;
	}

	@Override
	public String getName() {
		return "Get Current Time";
	}

	/**
	 * 
	 * @throws CmdInternalException
	 *             if data is invalid.
	 */
	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		byte data[] = getNotifyDataList().get(0);
		// A wrong length is only logged and parsing continues; a packet shorter than 5 bytes makes
		// the copy below throw.
		if (data.length != 5) {
			MyLog.e(TAG, "invalid return data!");
		}
		byte dataTime[] = new byte[4];
		// Byte 0 is skipped, and the next four bytes form the timestamp.
		System.arraycopy(data, 1, dataTime, 0, 4);
		mCurrentTime = DeviceHelper.bytesToTimeStamp(dataTime);

		MyLog.v(TAG, "Current Time is " + DeviceHelper.getTimestampString(mCurrentTime));
	}

	public long getCurrentTime() {
		return mCurrentTime;
	}
}
