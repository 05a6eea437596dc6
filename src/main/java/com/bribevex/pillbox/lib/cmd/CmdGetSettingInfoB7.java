/*
 * Reads the pillbox's reminder settings from its reply and stores them in the shared settings. The
 * second byte carries buzz in bit 0 and vibration in bit 1. The third byte carries the ring type.
 * After all three values are saved, the device service is sent message 13.
 */
package com.bribevex.pillbox.lib.cmd;

import android.os.Message;

import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.List;

/**
 * 获取提醒方式
 */
public class CmdGetSettingInfoB7 extends PillboxCmd{
	private final String TAG = getClass().getSimpleName();

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_GET_SETTING_INFO;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_GET_SETTING_INFO;
	}
	
	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		List<byte[]> list = getNotifyDataList();
		byte[] value = list.get(0);
		// Indexes 1 and 2 are both read below, so any reply shorter than three bytes is rejected
		// before decoding starts.
		if (value.length < 3) {
			MyLog.e(TAG, "invalid return value, expect length is 3.");
			throw new CmdInternalException(this, "Invalid Return Data");
		}
		
		boolean buzz = false;
		if ((value[1] & (byte)0x01) == (byte)0x01) {
			buzz = true;
		}
		boolean vibration = false;
		if ((value[1] & (byte)0x02) == (byte)0x02) {
			vibration = true;
		}
		// Ring type 0 is kept when the third byte is neither 0xF0 nor 0xF1. In that case the
		// unknown value is only logged and 0 is still stored.
		int ringtype = 0;
		if (value[2] == (byte)0xF0) {
			ringtype = 1;
		} else if (value[2] == (byte)0xF1) {
			ringtype = 2;
		} else {
			MyLog.e(TAG, "invalid ringtype value: " + value[2]);
		}
		
		MyLog.v(TAG, "success get setting: buzz- " + buzz + 
				" vibration- " + vibration + " ringtype-" + ringtype);
		getSettings().setBuzzStatus(buzz);
		getSettings().setVibrationStatus(vibration);
		getSettings().setReminderRingType(ringtype);
		
		// This message goes out only after the settings are written, so whatever handles message
		// 13 sees the new values.
		Message msg = new Message();
		msg.what = 13;
		DeviceService.getInstance().notifyService(msg);
	}

	@Override
	public String getName() {
		return "Get Setting Info";
	}

}
