package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

/**
 * 设置新的蓝牙名称
 * 
 */
public class CmdSetNameB6 extends PillboxCmd {
	private String TAG = getClass().getSimpleName();

	private String newName;

	public CmdSetNameB6(String name) throws CmdInternalException {
		// The 11 limit counts chars, but getBytes() uses UTF-8 on Android, so non-ASCII names send
		// more than 11 bytes.
		if (name == null || name.length() > 11) {
			MyLog.e(TAG, "Invalid device name!");
			throw new CmdInternalException(this, "Invalid Parameter.");
		}

		newName = name;
		setWriteParams(name.getBytes());
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_SET_NAME;
	}

	@Override
	public void execute() throws CmdInternalException {
		super.execute();

		
		// The new name is stored locally only if super.execute() returns without throwing.
		getSettings().setLastName(newName);
	}

	@Override
	public String getName() {
		return "Set Device Name";
	}

}
