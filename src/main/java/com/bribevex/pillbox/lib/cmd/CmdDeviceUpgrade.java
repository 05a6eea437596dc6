/*
 * Holds a file path and records whether the device accepted the upgrade. processNotifyData reads
 * the first notify packet, and getResult reports success when that packet's second byte is 0x00.
 * The path is only logged here, and no write parameters are set.
 */
package com.bribevex.pillbox.lib.cmd;

import android.util.Log;

import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

public class CmdDeviceUpgrade extends PillboxCmd {
	/**
	 * Stays false until a notify packet has been processed.
	 */
	private boolean mCmdResult=false;
	private String filepath;

	public CmdDeviceUpgrade(String filepath) {
		this.filepath= filepath;
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_DEVICE_UPGRADE;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_DEVICE_UPGRADE;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		byte[] data = getNotifyDataList().get(0);
		if (data == null) {
			MyLog.e("", "Invalid return data.");
			throw new CmdInternalException(this, "Invalid Parameter");
		}
		for (int i = 0; i < data.length; i++) {
			Log.e("result upgrade", data[i] + "");
		}
		// Index 1 is read without a length check, so a packet of one byte makes this line throw.
		if (data[1] == 0x00) {
			mCmdResult = true;
			Log.e("filepath", filepath+"");
		} else {
			mCmdResult = false;
		}
		
		
	}

	public boolean getResult() {
		return mCmdResult;
	}



}
