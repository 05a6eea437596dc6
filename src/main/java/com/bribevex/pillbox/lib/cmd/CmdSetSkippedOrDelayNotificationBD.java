/*
 * Tells the pillbox that today's check point was either skipped or delayed. The message is a flag
 * byte followed by a four-byte timestamp.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceHelper;

/**
 * @ClassName: CmdSetSkippedOrDelayNotificationBD
 * @Description: 设置当日delay或者跳过的cp通知
 *               指令格式：0xBD+F0/F1+yy+yy+yy+yy 其中F0表示跳过的CP，F1表示延后的CP,yy表示时间戳
 * 
 */
public class CmdSetSkippedOrDelayNotificationBD extends PillboxCmd {
	public CmdSetSkippedOrDelayNotificationBD(boolean isSkip, long daySinceEpoch) {
		final byte skip = (byte) 0xF0;
		final byte ontime = (byte) 0xF1;
		// Only the first four bytes of this encoding are copied into data[1] to data[4].
		final byte[] yy = DeviceHelper.timeStampToBytes(daySinceEpoch);
		byte[] data = new byte[5];
		// 0xF0 marks a skipped check point and 0xF1 marks a delayed one, matching the format in
		// the class description.
		if (isSkip) {
			data[0] = skip;
		} else {
			data[0] = ontime;
		}
		data[1] = yy[0];
		data[2] = yy[1];
		data[3] = yy[2];
		data[4] = yy[3];
		setWriteParams(data);
	}

	@Override
	public Byte getWriteCmdId() {
		return (byte) 0xBD;
	}

	@Override
	public String getName() {
		return "skipped or delay notification";
	}

}
