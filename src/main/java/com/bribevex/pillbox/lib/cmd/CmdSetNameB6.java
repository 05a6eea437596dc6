/*
 * Sends a new Bluetooth name to the pillbox as its UTF-8 bytes. The name is remembered in the
 * shared settings once the command has run.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

import java.nio.charset.StandardCharsets;

/**
 * 设置新的蓝牙名称
 * 
 */
public class CmdSetNameB6 extends PillboxCmd {
	private String TAG = getClass().getSimpleName();

	private String newName;

	public CmdSetNameB6(String name) throws CmdInternalException {
		// The 11 limit counts the UTF-8 bytes sent, so a non-ASCII name holds fewer than 11 chars.
		if (name == null || name.getBytes(StandardCharsets.UTF_8).length > 11) {
			MyLog.e(TAG, "Invalid device name!");
			throw new CmdInternalException(this, "Invalid Parameter.");
		}

		newName = name;
		// The bytes sent are the same UTF-8 encoding that the length check measured. For example,
		// a two-character Chinese name takes 6 of the 11 bytes.
		setWriteParams(name.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_SET_NAME;
	}

	@Override
	public void execute() throws CmdInternalException {
		super.execute();

		
		// This runs after super.execute, so a CmdInternalException thrown there means the name is
		// never recorded.
		getSettings().setLastName(newName);
	}

	@Override
	public String getName() {
		return "Set Device Name";
	}

}
