/*
 * Supplies only a display name; the ids and reply handling come from PillboxCmd.
 */
package com.bribevex.pillbox.lib.cmd;

public class CmdGetCapStatusAC extends PillboxCmd {
	private final String TAG = this.getClass().getSimpleName();

	@Override
	public String getName() {
		return "Get Cap Status";
	}

}
