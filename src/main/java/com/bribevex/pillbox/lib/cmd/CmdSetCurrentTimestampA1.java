/*
 * Sends the current time to the pillbox. Devices of type FM get just the encoded timestamp. Other
 * types get the timestamp moved by the local zone offset, which includes daylight saving, followed
 * by one byte with a single weekday bit set.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.api.DeviceSettings;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 同步当前时间的命令类
 * 
 */
public class CmdSetCurrentTimestampA1 extends PillboxCmd {

	public CmdSetCurrentTimestampA1(long currentTime) {
		byte[] time = DeviceHelper.timeStampToBytes(currentTime);
		// 设备类型为0时,data不含星期数据
		if (getSettings().getDeviceType() == DeviceSettings.DEVICE_TYPE_FM) {
			setWriteParams(time);
		} else {
			// 其他
			Calendar cld = Calendar.getInstance();
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
			int weekIndex = cld.get(Calendar.DAY_OF_WEEK);// 返回星期
			TimeZone timeZone = cld.getTimeZone();
			int offset = timeZone.getOffset(currentTime); // 处理夏令时的问题
			currentTime += offset;
			time = DeviceHelper.timeStampToBytes(currentTime);
			cld.setTimeInMillis(currentTime);
			int weekDay = 0;
			// 对于6为周日，0为周一。
			if (DeviceControl.getInstance().getSettings().getDeviceType() == DeviceSettings.DEVICE_TYPE_FMC) {
				// With FMC, dayIndex is weekIndex minus 2. Monday (2) gives 0, so bit 0x01 is set.
				// Sunday (1) gives -1, which is mapped to 6, so bit 0x40 is set.
				int dayIndex = (weekIndex != 0 ? weekIndex - 1 : 7) - 1;
				weekDay = 1 << (dayIndex == -1 ? 6 : dayIndex);
			} else {
				// For the remaining types Sunday (1) sets bit 0x01 and Saturday (7) sets bit 0x40.
				weekDay = 1 << (weekIndex != 0 ? weekIndex - 1 : 7);
			}
			setWriteParams(DeviceHelper.combineTowBytes(time, new byte[] { (byte) weekDay }));
		}
	}

	@Override
	public Byte getWriteCmdId() {
		return (byte) 0xA1;
	}

	@Override
	public String getName() {
		return "Sync Timestamp";
	}

}
