/*
 * Write-only command that maps a type index to one parameter byte.
 */
package com.bribevex.pillbox.lib.cmd;

public class CmdFillPillBoxStateE0 extends PillboxCmd {
	/**
	 * Type 0, 1 or 2 selects 0xf0, 0xf1 or 0xff; for example, type 1 sends 0xf1.
	 */
	private int params[] = { 0xf0, 0xf1, 0xff };

	public CmdFillPillBoxStateE0(int type) {
		// Any other type leaves the write parameters unset.
		if (type >= 0 && type < params.length) {
			setWriteParams(new byte[] { (byte) params[type] });
		}
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_FILL_PILLBOX_STATE;
	}

	@Override
	public String getName() {
		return "Fill PillBox State";
	}

}
