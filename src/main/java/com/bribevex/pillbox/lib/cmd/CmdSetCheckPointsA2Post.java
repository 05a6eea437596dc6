/*
 * Builds the closing message of a check-point sync. It reuses the same write id as the sync
 * command, with parameters 0xFF, the point count and a check mask.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.util.MyLog;

/**
 * 
 * @ClassName: CmdSetCheckPointsA2Post
 * @Description: 同步提醒时间的结束命令
 * 
 */
public class CmdSetCheckPointsA2Post extends PillboxCmd {
	private final String TAG = getClass().getSimpleName();

	public CmdSetCheckPointsA2Post(int cpNumber, byte checkMask) {
		MyLog.v(TAG, "compilete command: number=" + cpNumber + " check=" + Integer.toHexString(checkMask));
		// The cast keeps only the low 8 bits of cpNumber, so a count of 256 would be sent as 0.
		setWriteParams(new byte[] { (byte) 0xFF, (byte) cpNumber, checkMask });
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_SYNC_CHECKPOINTS;
	}

	@Override
	public String getName() {
		return "Post message for sync check point";
	}

}
