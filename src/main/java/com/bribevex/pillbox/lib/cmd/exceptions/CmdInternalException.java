/*
 * Checked exception for a failed command; it keeps the command and prefixes the message with that
 * command's name, so the constructor needs a non-null command.
 */
package com.bribevex.pillbox.lib.cmd.exceptions;

import com.bribevex.pillbox.lib.cmd.PillboxCmd;

public class CmdInternalException extends Exception {
	
	private PillboxCmd mCmd;

	public CmdInternalException( PillboxCmd cmd,  String detailMessage) {
		super("Exception for Command[" + cmd.getName() + "]: " + detailMessage);
		mCmd = cmd;
	}
	
	public PillboxCmd getCmd() {
		return mCmd;
	}
	
}
