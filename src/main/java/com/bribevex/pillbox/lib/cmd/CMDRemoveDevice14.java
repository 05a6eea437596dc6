/*
 * Write command with a fixed four-byte parameter. When the device answers with 0x15 as the first
 * byte, DeviceService is sent message 16 with arg1 set to 1.
 */
package com.bribevex.pillbox.lib.cmd;

import android.os.Message;
import android.util.Log;

import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;
import com.bribevex.pillbox.lib.util.MyLog;

public class CMDRemoveDevice14 extends PillboxCmd {


	public CMDRemoveDevice14() {
		byte[] params = new byte[]{(byte) 0xf1, (byte) 0xf1, (byte) 0xf0, (byte) 0xf0};
		setWriteParams(params);
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_REMOVE_DEVICE;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_REMOVE_DEVICE_NOTIFY;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		// Only the first notify packet is examined, so at least one packet must be present; a null
		// packet aborts with CmdInternalException before any message is sent.
		byte[] data = getNotifyDataList().get(0);
		if (data == null) {
			MyLog.e("", "Invalid return data.");
			throw new CmdInternalException(this, "Invalid Parameter");
		}
		// Any other leading byte is accepted silently and no message is sent.
		if(data[0] == 0x15){
			Message msg = new Message();
			msg.what = 16;
			msg.arg1 = 1;
			DeviceService.getInstance().notifyService(msg);
			Log.e("remove device","disconnect");
		}

	}

}
