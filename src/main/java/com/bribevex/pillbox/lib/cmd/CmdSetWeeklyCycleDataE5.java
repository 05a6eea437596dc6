/*
 * Turns a list of reminders into the weekly-cycle payload and handles the pillbox's reply to it.
 * First, reminder times are spread over seven day slots and also indexed by their "HH:MM" string.
 * Next, each day's times are sorted, capped at 14, and encoded as 6-byte items. Days with no items
 * are dropped, and days whose items are identical are merged into one day mask. The result is a
 * byte list that starts with the command id and the total length, read through getWeeklyParams
 * because getWriteCmdId returns null. The device's reply then produces service message 18 for 0xF1
 * or 19 for 0xF0.
 */
package com.bribevex.pillbox.lib.cmd;

import android.os.Message;
import android.util.Log;

import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.api.ReminderModel;
import com.bribevex.pillbox.lib.api.ReminderTimeItemInfo;
import com.bribevex.pillbox.lib.api.WeeklyCycleInfo;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 设置周期提醒时间和点亮提醒灯
 * 
 */
public class CmdSetWeeklyCycleDataE5 extends PillboxCmd {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Holds the finished frame: the command id, two length bytes, and then for each kept entry a
	 * day mask, a time count and its items. It stays null when the no-argument constructor is
	 * used.
	 */
	private List<Byte> mWeeklyParams;

	public CmdSetWeeklyCycleDataE5() {
	}

	/**
	 * @param reminderModels
	 *            提醒列表
	 * @param noDosageNumberInfo
	 *            为true时不包含out1,out2,out3 的 more 数字
	 */
	public CmdSetWeeklyCycleDataE5(List<ReminderModel> reminderModels, boolean noDosageNumberInfo) {
		HashMap<String, WeeklyCycleInfo> weeklyCycleInfoMap = new HashMap<String, WeeklyCycleInfo>();
		// 初始化一周
		initWeeklyCycleInfoData(weeklyCycleInfoMap);
		// 获取 具有某个时间点信息的cp信息
		HashMap<String, List<ReminderTimeItemInfo>> reminderTimeItemInfos = getItemInfosMap(weeklyCycleInfoMap, reminderModels);
		// 设置一周的信息
		setWeeklyCycleInfoData(weeklyCycleInfoMap, reminderTimeItemInfos, noDosageNumberInfo);
		Log.e("datas", weeklyCycleInfoMap + "");
		// 去除重复的数据
		List<String> dayKeys = new ArrayList<String>();
		// This has to run after setWeeklyCycleInfoData. Merging compares the encoded items and
		// adds up the day bits. Each day's single bit must still be untouched while its items are
		// filtered, which is why the order matters.
		removeRepeatData(weeklyCycleInfoMap, dayKeys);
		mWeeklyParams = getWeeklyParamsList(weeklyCycleInfoMap, dayKeys); // 重点是大小端的问题
	}

	@Override
	public Byte getWriteCmdId() {
		return null;
	}

	public List<Byte> getWeeklyParams() {
		return mWeeklyParams;
	}

	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		List<byte[]> list = getNotifyDataList();
		byte[] value = list.get(0);
		if (value == null || value.length < 3) {
			MyLog.e(TAG, "Invalid return data.");
			throw new CmdInternalException(this, "Invalid Parameter");
		}

		// The second byte of the reply picks the message. Any value other than 0xF1 or 0xF0 is
		// accepted without notifying anyone.
		if (value[1] == (byte) 0xF1) {
			Message msg = new Message();
			msg.what = 18;
			getDeviceService().notifyService(msg);
		} else if (value[1] == (byte) 0xF0) {
			Message msg = new Message();
			msg.what = 19;
			getDeviceService().notifyService(msg);
		}
	}

	/**
	 * 仅仅设置提醒时间.
	 * 
	 * 
	 * @param weeklyCycleInfoMap
	 *            一周七天的信息
	 * @param noDosageNumberInfo
	 *            为true时不包含out1,out2,out3 的 more 数字
	 *            <item>itemDatas 标签下的数据: 药仓，out1更多，out2更多，out3更多，小时，分钟</item>
	 */
	private void setWeeklyCycleInfoData(HashMap<String, WeeklyCycleInfo> weeklyCycleInfoMap,
			HashMap<String, List<ReminderTimeItemInfo>> reminderTimeItemInfos, boolean noDosageNumberInfo) {
		for (int i = 1; i <= 7; i++) {
			WeeklyCycleInfo weekInfo = weeklyCycleInfoMap.get("" + i);
			// Days that got no reminder times are skipped. Their mItemDatas stays unset, and
			// removeRepeatData later drops them for that reason.
			if (weekInfo != null && !weekInfo.mTempTimes.isEmpty()) {
				weekInfo.mTimes = new ArrayList<String>();
				weekInfo.mTimes.addAll(weekInfo.mTempTimes);
				// A plain string sort orders times correctly only because they are zero-padded
				// "HH:MM". For example, "08:30" sorts before "12:00".
				Collections.sort(weekInfo.mTimes);
				weekInfo.mTimesCount = weekInfo.mTimes.size();
				// 若一天的周期时间不能超过14次，再多的暂时不设置
				if (weekInfo.mTimesCount > 14) {
					weekInfo.mTimesCount = 14;
					weekInfo.mTimes = weekInfo.mTimes.subList(0, 14);
				}
				// 这些都为某天的item数据
				List<Byte> datas;
				if (noDosageNumberInfo) {
					datas = getTimeItemsDataNoNeedDosageNumber(weekInfo.mWeeklyCycleIndex, weekInfo.mTimes,
							reminderTimeItemInfos);
				} else {
					datas = getTimeItemsDataNeedDosageNumber(weekInfo.mWeeklyCycleIndex, weekInfo.mTimes,
							reminderTimeItemInfos);
				}
				weekInfo.mItemDatas = datas;
				// day标签值,timeCount标签值 =2
				weekInfo.mDataSize = datas.size() + 2;
			}
			MyLog.println(" WeeklyCycleInfo : " + i + weekInfo.toString());
		}
	}

	/**
	 * 设置周期时间各个值
	 * 
	 * @param weekIndex
	 * @param times
	 * @param itemMap
	 */
	private List<Byte> getTimeItemsDataNeedDosageNumber(int weekIndex, List<String> times,
			HashMap<String, List<ReminderTimeItemInfo>> itemMap) {
		int mTimesCount = times.size();
		MyLog.println(" \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd itemMap :  " + itemMap.toString());
		List<Byte> result = new ArrayList<Byte>();
		for (int i = 0; i < mTimesCount; i++) {
			String time = times.get(i);
			List<ReminderTimeItemInfo> timeItemInfos = itemMap.get(time);
			// 有可能找不到该key
			if (timeItemInfos == null || timeItemInfos.isEmpty()) {
				// A time with no entries in the map produces no item, while mTimesCount still
				// counts it.
				continue;
			}
			List<Byte> temp = new ArrayList<Byte>();
			byte[] out = new byte[6];// 6个药仓的药片数
			int cps = 0;// 某个cycleindex对应的某个时间需要点亮的灯
			for (int j = 0; j < timeItemInfos.size(); j++) {
				ReminderTimeItemInfo itemInfo = timeItemInfos.get(j);
				// 若找到
				if ((weekIndex & itemInfo.weeklyindex) != 0) {
					// 这里因为ReminderTimeItemInfo的药仓号是从一开始的。所以减1
					cps |= 1 << itemInfo.mCpIndex - 1;
					// 各个药仓的药片数
					out[itemInfo.mCpIndex - 1] = (byte) itemInfo.mDosage;
				}
			}
			int k = 0;
			// Each item is 6 bytes: the check-point mask, three dosage bytes, the hour and the
			// minute. The mask takes bit mCpIndex - 1, so check point 3 gives 0x04.
			temp.add((byte) cps);
			for (int j = 0; j < 3; j++) {
				// Two dosages are joined as decimal text and then parsed as hex, which puts one in
				// each nibble. Dosages 2 and 3 become "23", which is 0x23. Values from 0 to 9 each
				// fit in one nibble this way.
				String s = "" + out[k++] + out[k++];
				temp.add(Integer.valueOf(s, 16).byteValue());
			}
			// Byte.valueOf reads the text as decimal, so "08:05" gives hour 8 and minute 5.
			temp.add(Byte.valueOf(time.substring(0, 2)));
			temp.add(Byte.valueOf(time.substring(3, 5)));
			result.addAll(temp);
		}
		return result;
	}

	/**
	 * 设置周期时间各个值(去除药仓药片数)
	 * 
	 * @param weeklyCycleIndex
	 * @param times
	 * @param itemMap
	 */
	private List<Byte> getTimeItemsDataNoNeedDosageNumber(int weeklyCycleIndex, List<String> times,
			HashMap<String, List<ReminderTimeItemInfo>> itemMap) {
		int mTimesCount = times.size();
		List<Byte> result = new ArrayList<Byte>();
		for (int i = 0; i < mTimesCount; i++) {
			String time = times.get(i);
			List<ReminderTimeItemInfo> timeItemInfos = itemMap.get(time);
			// 有可能找不到该key
			if (timeItemInfos == null || timeItemInfos.isEmpty()) {
				continue;
			}
			List<Byte> temp = new ArrayList<Byte>();
			// 6个药仓存药
			int cps = 0;
			for (int j = 0; j < timeItemInfos.size(); j++) {
				ReminderTimeItemInfo itemInfo = timeItemInfos.get(j);
				if ((itemInfo.weeklyindex & weeklyCycleIndex) != 0) {
					cps |= 1 << itemInfo.mCpIndex - 1;
				}
			}
			temp.add((byte) cps);
			// 更多内容数并不需要添加
			for (int j = 0; j < 3; j++) {
				// These three zero bytes keep the item at 6 bytes, so both encodings share one
				// layout and size.
				temp.add(Byte.valueOf("0"));
			}
			temp.add(Byte.valueOf(time.substring(0, 2)));
			temp.add(Byte.valueOf(time.substring(3, 5)));
			result.addAll(temp);
		}
		return result;
	}

	/**
	 * Spreads each reminder's space-separated times over the days set in mDaysOfWeek. It returns a
	 * map from each time string to every reminder entry that uses that time.
	 */
	private HashMap<String, List<ReminderTimeItemInfo>> getItemInfosMap(
			HashMap<String, WeeklyCycleInfo> weeklyCycleInfoMap, List<ReminderModel> reminderModels) {
		// reminderTime 和reminder模块之间的桥梁。
		HashMap<String, List<ReminderTimeItemInfo>> timeItemInfosMap = new HashMap<String, List<ReminderTimeItemInfo>>();
		Log.e("timeItemInfosMap", timeItemInfosMap + "");
		for (int i = 0; i < reminderModels.size(); i++) {
			// 0~5次(若时间有重复。例如：若有12:00 12:00,算提醒一次)
			Set<String> timesSet = new HashSet<String>();
			ReminderModel reminderModel = reminderModels.get(i);
			String[] times = reminderModel.mTimes.split(" ");
			timesSet.addAll(Arrays.asList(times));
			// 七个周期
			String weeklyIndex = Integer.toBinaryString(Integer.valueOf(reminderModel.mDaysOfWeek));
			StringBuffer buffer = new StringBuffer(weeklyIndex);
			// 反转后从最低位开始
			buffer = buffer.reverse();
			int length = buffer.length();
			for (int j = 1; j <= length; j++) {
				if (buffer.charAt(j - 1) == '1') {
					WeeklyCycleInfo weekInfo = weeklyCycleInfoMap.get("" + j);
					// 防止出现异常
					if (weekInfo != null) {
						// A time listed twice in one reminder is added only once, because it
						// passes through timesSet.
						weekInfo.mTempTimes.addAll(timesSet);
					}
				}
			}
			for (int j = 0; j < times.length; j++) {
				ReminderTimeItemInfo reminderTimeItemInfo = new ReminderTimeItemInfo();
				reminderTimeItemInfo.mTime = times[j];
				reminderTimeItemInfo.mCpIndex = reminderModel.mCpIndex;
				reminderTimeItemInfo.mDosage = (int) reminderModel.mDosage;
				// The full days mask is stored on each item. The per-day encoders later test it
				// against a single day bit to decide whether the item applies to that day.
				reminderTimeItemInfo.weeklyindex = reminderModel.mDaysOfWeek;
				List<ReminderTimeItemInfo> reminderTimeItemInfos = timeItemInfosMap.get(times[j]);
				if (reminderTimeItemInfos == null) {
					reminderTimeItemInfos = new ArrayList<ReminderTimeItemInfo>();
					timeItemInfosMap.put(times[j], reminderTimeItemInfos);
				}
				reminderTimeItemInfos.add(reminderTimeItemInfo);
			}
		}
		return timeItemInfosMap;
	}

	/**
	 * 初始化 一周七天的设置
	 * 
	 * @param weeklyCycleInfoMap
	 */
	private void initWeeklyCycleInfoData(HashMap<String, WeeklyCycleInfo> weeklyCycleInfoMap) {
		for (int i = 1; i <= 7; i++) {
			WeeklyCycleInfo weeklyCycleInfo = new WeeklyCycleInfo();
			// Day i gets bit 1 << (i - 1), so day 1 is 0x01 and day 7 is 0x40. These bits are what
			// removeRepeatData adds together when it merges days.
			weeklyCycleInfo.mWeeklyCycleIndex = 1 << (i - 1);
			weeklyCycleInfoMap.put("" + i, weeklyCycleInfo);
		}
	}

	/**
	 * Walks the days in order from 1 to 7. Each day that has data is kept and its key is recorded
	 * in dayKeys. Later days with identical items are folded into it and removed. For example, if
	 * days 1 and 3 match, day 1's mask becomes 1 + 4 = 5 and day 3 disappears. Days without data
	 * are removed.
	 */
	private void removeRepeatData(HashMap<String, WeeklyCycleInfo> weeklyCycleInfoMap, List<String> dayKeys) {
		for (int i = 1; i <= 7; i++) {
			WeeklyCycleInfo weeklyCycleInfo = weeklyCycleInfoMap.get("" + i);
			if (weeklyCycleInfo != null) {
				if (weeklyCycleInfo.mItemDatas == null) {
					weeklyCycleInfoMap.remove("" + i);
				} else {
					dayKeys.add("" + i);
					for (int j = i + 1; j <= 7; j++) {
						WeeklyCycleInfo weeklyCycleInfoTemp = weeklyCycleInfoMap.get("" + j);
						if (weeklyCycleInfoTemp != null && weeklyCycleInfoTemp.mItemDatas == null) {
							weeklyCycleInfoMap.remove("" + j);
						} else if (weeklyCycleInfoTemp != null
								&& weeklyCycleInfo.mItemDatas.toString().equals(weeklyCycleInfoTemp.mItemDatas.toString())) {
							weeklyCycleInfo.mWeeklyCycleIndex += weeklyCycleInfoTemp.mWeeklyCycleIndex;
							weeklyCycleInfoMap.remove("" + j);
						}
					}
				}
			}
		}
	}

	private List<Byte> getWeeklyParamsList(HashMap<String, WeeklyCycleInfo> weeklyCycleInfoMap, List<String> dayKeys) {
		List<Byte> weeklyParams = new ArrayList<Byte>();
		weeklyParams.add(CMD_ID_WRITE_SYNC_WEEKLY_CYCLE_DATA);
		int size = 0;
		for (int i = 0; i < dayKeys.size(); i++) {
			WeeklyCycleInfo weeklyCycleInfo = weeklyCycleInfoMap.get(dayKeys.get(i));
			List<Byte> temp = new ArrayList<Byte>();
			// Only the kept entries count toward the total, so merged days add their data size
			// once.
			size += weeklyCycleInfo.mDataSize;
			// 一周七天对应的 byte 依次为 1,2,4...64
			temp.add((byte) weeklyCycleInfo.mWeeklyCycleIndex);
			temp.add((byte) weeklyCycleInfo.mTimesCount);
			temp.addAll(weeklyCycleInfo.mItemDatas);
			weeklyParams.addAll(temp);
		}
		// The two length bytes go straight after the command id, in the order sizes[1] then
		// sizes[0]. The total counts only the day entries, not the command id or the length bytes.
		byte[] sizes = DeviceHelper.intToByte(size);
		weeklyParams.add(1, sizes[1]);
		weeklyParams.add(2, sizes[0]);
		return weeklyParams;
	}

	@Override
	public String getName() {
		return "Sysc Weekly Cycle Date";
	}
}
