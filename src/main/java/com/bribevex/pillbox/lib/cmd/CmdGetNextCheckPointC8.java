package com.bribevex.pillbox.lib.cmd;

import android.os.Message;
import android.util.Log;

import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

/**
 * For this command, it will return a unix timestamp type value.
 */
public class CmdGetNextCheckPointC8 extends PillboxCmd {
	
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * -1 means no reply has been parsed yet.
	 */
	private long mNextCheckPointTimestamp = -1;

	public CmdGetNextCheckPointC8() {
		super();
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_GET_NEXT_CHECKPOINT;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_GET_NEXT_CHECKPOINT;
	}

	@Override
	public String getName() {
		return "Get Next Check Point";
	}

	/**
	 * Parses the returned timestamp and sends it to the device service.
	 * 
	 * @throws CmdInternalException
	 *             if data is invalid.
	 */
	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		byte data[] = getNotifyDataList().get(0);
		// The reply must be exactly one id byte plus a 4-byte timestamp. Any other length throws
		// before any message is sent.
		if (data.length != 5) {
			MyLog.e(TAG, "invalid return data!");
			throw new CmdInternalException(this, "Invalid Return Data.");
		}

		byte dataTime[] = new byte[4];
		// why do data[1] to data[4] to here?
		// because data[0] is the cmd id.
		System.arraycopy(data, 1, dataTime, 0, 4);
		mNextCheckPointTimestamp = DeviceHelper.bytesToTimeStamp(dataTime);
		Message msg = new Message();
		msg.what = 20;
		// The timestamp is boxed to a Long in obj, so the receiver for what 20 must unbox it as
		// Long.
		msg.obj = mNextCheckPointTimestamp;
		getDeviceService().notifyService(msg);
		MyLog.v(TAG, "next check point is " + DeviceHelper.getTimestampString(mNextCheckPointTimestamp));
		Log.e("mNextCheckPointTimestamp", mNextCheckPointTimestamp + "");
	}

	@SuppressWarnings("unused")
	public long getNextCheckPointTimestamp() {
		return mNextCheckPointTimestamp;
	};
}
