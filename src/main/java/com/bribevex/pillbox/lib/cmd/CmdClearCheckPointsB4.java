/*
 * Write-only command with a single flag byte: true sends 0xf0 and false sends 0xf1; reply handling
 * is not overridden.
 */
package com.bribevex.pillbox.lib.cmd;

public class CmdClearCheckPointsB4 extends PillboxCmd {
	public CmdClearCheckPointsB4(boolean on) {
		setWriteParams(new byte[] { (byte) (on ? 0xf0 : 0xf1) });
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_CLEAR_CHECKPOINTS;
	}

	@Override
	public String getName() {
		return "Clear check points";
	}
}
