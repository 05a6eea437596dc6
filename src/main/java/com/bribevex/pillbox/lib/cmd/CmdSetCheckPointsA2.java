/*
 * Packs a list of reminder check points into the write parameters for the check-point sync
 * command. The first byte is a flag saying whether dosage numbers are included. A fixed-size slot
 * per check point follows.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.List;

/**
 * Reminder Time
 */
public class CmdSetCheckPointsA2 extends PillboxCmd {
	private final String TAG = getClass().getSimpleName();

	public CmdSetCheckPointsA2(List<CheckPoint> checkPoints, boolean hasDosageNumberInfo) throws CmdInternalException {
		setCheckDoageBoxWriteParams(checkPoints, hasDosageNumberInfo);
	}

	/**
	 * 设置发给CheckPointsRing cmd类型的数据，主要是计时器的数据
	 * 
	 * @param checkPoints
	 *            计时器list
	 * @param hasDosageNumberInfo
	 *            是否包含out1,out2,out3 的 more 数字
	 * @throws CmdInternalException
	 *             计时器数量超出限制
	 */
	private void setCheckDoageBoxWriteParams(List<CheckPoint> checkPoints, boolean hasDosageNumberInfo)
			throws CmdInternalException {
		if (checkPoints != null && checkPoints.size() > 0) {
			// With dosage info there are at most 3 points of 5 bytes each. Without it there are at
			// most 4 points of 4 bytes each. Either way that is at most 16 bytes of point data.
			int count = hasDosageNumberInfo ? 3 : 4;
			int length = hasDosageNumberInfo ? 5 : 4;
			if (checkPoints.size() > count) {
				MyLog.e(TAG, "invalid parameters");
				throw new CmdInternalException(this, "Invalid Parameters");
			}

			// For 2 points with dosage info: 2 * 5 + 1 = 11 bytes, laid out as F1, bytes 1 to 5
			// for point 0, and bytes 6 to 10 for point 1. Only the first length bytes of each
			// toBytes result are copied, so toBytes must return at least that many. A null or
			// empty list sets no parameters.
			byte[] params = new byte[checkPoints.size() * length + 1];
			params[0] = hasDosageNumberInfo ? (byte) 0xF1 : (byte) 0xF0;
			for (int i = 0; i < checkPoints.size(); i++) {
				System.arraycopy(checkPoints.get(i).toBytes(), 0, params, length * i + 1, length);
			}
			setWriteParams(params);
		}
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_SYNC_CHECKPOINTS;
	}

	@Override
	public String getName() {
		return "Sync Reminder Time";
	}

}
