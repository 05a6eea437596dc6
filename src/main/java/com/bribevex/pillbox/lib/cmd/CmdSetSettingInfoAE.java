/*
 * Writes new reminder settings to the pillbox using the bytes produced by SettingInfo.toBytes.
 * After execution it copies buzz, vibration and ring type into the shared settings.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.SettingInfo;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;

/**
 * 设置提醒方式
 * 
 */
public class CmdSetSettingInfoAE extends PillboxCmd {
	private SettingInfo mNewInfo;

	public CmdSetSettingInfoAE(SettingInfo info) {
		mNewInfo = info;
		setWriteParams(mNewInfo.toBytes());
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_SET_SETTING_INFO;
	}

	@Override
	public void execute() throws CmdInternalException {
		super.execute();

		// These three values are stored only when super.execute returns without throwing, so a
		// failed write does not change the local settings.
		getSettings().setBuzzStatus(mNewInfo.getBuzzStatus());
		getSettings().setVibrationStatus(mNewInfo.getVibrationStatus());
		getSettings().setReminderRingType(mNewInfo.getReminderRingType());
	}

	@Override
	public String getName() {
		return "Set Setting Info";
	}

}
