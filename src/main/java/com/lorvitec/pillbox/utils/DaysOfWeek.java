/*
 * Keeps a set of weekdays as a seven-bit mask in which bit 0 is Monday and bit 6 is Sunday,
 * following DAY_MAP. It converts that mask into Calendar day constants, booleans, bytes, a
 * localized label and the next scheduled time. setDayOfWeek takes a Calendar constant and maps it
 * to a bit through DAY_TO_BIT_MASK, while set, isSet and getBooleanArray use bit positions
 * directly. getNextTimeInMillis combines the mask with "HH:mm" times to find the next slot from
 * now, with getNextDayDiffCurrentDay supplying the day gap. The only instance state is that one
 * mutable int.
 */
package com.lorvitec.pillbox.utils;

import android.content.Context;

import com.lorvitec.ksopillbox.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DaysOfWeek {

	/**
	 * Bit index to Calendar constant: Calendar.SUNDAY is 1 and MONDAY is 2, so index 0 holds 2 and
	 * index 6 holds 1.
	 */
	private static int[] DAY_MAP = new int[] {
		       Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
		       };
	
	/**
	 * Bit i set means DAY_MAP[i] is selected; 0x7f is all seven days.
	 */
	private int mDays;
	
	/**
	 * Inverse of DAY_MAP, mapping a Calendar constant to a bit index rather than a mask; for
	 * example SUNDAY (1) maps to 6.
	 */
	public static HashMap<Integer,Integer> DAY_TO_BIT_MASK = new HashMap<Integer,Integer>();
	
	static{

		for (int i = 0; i < DAY_MAP.length; i++) {
			DAY_TO_BIT_MASK.put(DAY_MAP[i],i);
		}
		
	}
	
	
	public DaysOfWeek(int mDays) {
		super();
		this.mDays = mDays;
	}

	// Returns the localized string representing all the selected days.
	// Examples are: "Every day", "Never", "Sun, Mon, Tues"
	public String toString(Context context) {
		// The set bits are counted first so the separator goes after every day but the last.
		// dayList starts at Sunday, so DAY_MAP[i] - 1 indexes it. Mask 0b101 (Monday, Wednesday)
		// gives the Monday label, the separator, then the Wednesday label.
		StringBuilder ret = new StringBuilder();
		if (mDays == 0) {
			return context.getResources().getString(R.string.never);
		} else if (mDays == 0x7f) {
			return context.getText(R.string.every_day).toString();
		}
		int count = 0, mask = mDays;
		while (mask > 0) {
			if ((mask & 1) == 1)
				++count;
			mask >>= 1;
		}

		DateFormatSymbols dfs = new DateFormatSymbols();
		// Display of day-of-week is localized
		String[] dayList = { context.getResources().getString(R.string.short_sunday),
			context.getResources().getString(R.string.short_monday),
			context.getResources().getString(R.string.short_tuesday),
			context.getResources().getString(R.string.short_wednesday),
			context.getResources().getString(R.string.short_thursday),
			context.getResources().getString(R.string.short_friday),
			context.getResources().getString(R.string.short_saturday) };

		for (int i = 0; i < 7; i++) {
			if ((mDays & (1 << i)) != 0) {
				ret.append(dayList[DAY_MAP[i] - 1]);
				count--;
				if (count > 0){
					CharSequence day_concat = context.getText(R.string.day_concat);
					ret.append(day_concat);
				}
			}
		}
		return ret.toString();
	}
	
	/**
	 * day is a bit index 0–6, not a Calendar constant. << binds tighter than &, so this tests (1
	 * << day) & mDays.
	 */
	public boolean isSet(int day) {
		return (1 << day & mDays) > 0;
	}
	
	public void setDayOfWeek(int day, boolean set) {
		// day must be a Calendar constant 1–7, because any other key returns null, which throws
		// when unboxed.
		int newDownDay = DAY_TO_BIT_MASK.get(day);
		set(newDownDay, set);
	}

	public void set(int day, boolean set) {
		if (set) {
			mDays |= (1 << day);
		} else {
			mDays &= ~(1 << day);
		}
	}

	public void set(DaysOfWeek dow) {
		mDays = dow.mDays;
	}

	public int getCoded() {
		return mDays;
	}
	
	/**
	 * Unlike getBooleanArray, this returns Calendar constants, not bit indexes.
	 */
	public HashSet<Integer> getSetDays(){
		HashSet<Integer> set = new HashSet<Integer>();
		for (int i = 0; i < 7; i++) {
			if (isSet(i)) {
				set.add(DAY_MAP[i]);
			}
		}
		return set;
	}
	
	public boolean[] getBooleanArray(){
		boolean[] booleans = new boolean[7];
		for (int i = 0; i < 7; i++) {
			booleans[i] = isSet(i);
		}
		return booleans;
		
	}
	
	
	// True if any days are set, false otherwise.
	public boolean isRepeatSet() {
		return mDays != 0;
	}

	/**
	 * 0 means today is selected and -1 means no days are selected. A result of 7 means none of
	 * bits 0–6 is set.
	 */
	public int getNextAlarm(Calendar c) {
		if (mDays == 0) { 
			return -1;
		}

		// Maps Calendar's Sunday=1..Saturday=7 onto bit indexes Monday=0..Sunday=6. For Friday (6)
		// this gives 4, and with only Monday set, i=3 matches, so the result is 3.
		int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;

		int day = 7;
		for (int i = 0; i < 7; i++) {
			if (isSet((today + i) % 7)) {
				day = i;
				break;
			}
		}
		return day;
	}


	/**
	 * Same search as getNextAlarm, but an empty mask returns 0, which cannot be told apart from
	 * today being selected.
	 */
	public int countToNextValidDay(Calendar c){
		if (mDays == 0) {
			return 0;
		}
		
		int today = (c.get(Calendar.DAY_OF_WEEK) + 5 ) % 7;
		
		int count = 7;
		for (int i = 0; i < 7; i++) {
			if (isSet((today + i) % 7)) {
				count=i;
				break;
			}
		}
		
		return count;
	}
	
	/**
	 * times holds zero-padded "HH:mm" strings and is sorted in place, so the caller's list
	 * changes. times must not be empty whenever today is not set or no later time remains today.
	 */
	public long getNextTimeInMillis(List<String> times){
		// Sorting happens before the empty-mask return, so the caller's list is reordered even
		// when 0 comes back.
		Collections.sort(times);
		if (getCoded() == 0) {
			return 0;
		}
		
		// The reversed binary string puts bit 0 first. (i + 1) % 7 + 1 turns bit i into
		// DAY_MAP[i]: bit 0 becomes 2 (Monday), and bit 6 becomes 1 (Sunday).
		String binaryString = Integer.toBinaryString(getCoded());
		StringBuffer sb = new StringBuffer(binaryString);
		sb = sb.reverse();
		List<Integer> setDaysOfWeek = new ArrayList<Integer>();
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) ==  '1') {
				int day = (i + 1) % 7 + 1;
				setDaysOfWeek.add(day);
			}
		}
		
		Calendar currentCalendar = Calendar.getInstance();
		int currentDayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK);
		
		long currentTimeInMillis = currentCalendar.getTimeInMillis();
		// Parsing "HH:mm" yields instants on the epoch day, so comparing parsed values compares
		// times of day only. The current time is formatted and parsed back to drop seconds and
		// date.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		boolean final_set_time = false;
		String cancelHour = sdf.format(currentTimeInMillis);
		try{
			// Picks the first sorted time strictly later than the current minute, so a time equal
			// to now counts as passed. A parse failure ends the loop with final_set_time
			// unchanged.
			for (int i = 0; i < times.size(); i++) {
				String setHour = times.get(i);
				Date setDate = sdf.parse(setHour);
				long setTime = setDate.getTime();
				if (sdf.parse(cancelHour).getTime() < setTime) {//时间相教对大
					cancelHour = setHour ;
					final_set_time = true;
					break;
				}
			}
		}catch (ParseException e) {
			e.printStackTrace();
		}
		int diffDayOfWeek = 0 ;
		// If today is not selected, or no time is left today, the result is the next selected day
		// at the earliest time. Otherwise it is today at the time found. With only Monday selected
		// and the Monday times passed, the helper wraps to 7 days ahead.
		if (!setDaysOfWeek.contains(currentDayOfWeek)) {//当前的这一天不在设置日期内
			diffDayOfWeek = getNextDayDiffCurrentDay(currentDayOfWeek,setDaysOfWeek);//计算出与当前天最接近的可用天

			cancelHour = times.get(0);
		}else {
			if (final_set_time == false) {
				diffDayOfWeek = getNextDayDiffCurrentDay(currentDayOfWeek,setDaysOfWeek);
				cancelHour = times.get(0);
			}
		}
		// Adding to DATE rolls over month and year boundaries.
		currentCalendar.add(Calendar.DATE, diffDayOfWeek);
		
		// Fixed offsets 0–2 and 3–5 assume zero-padded "HH:mm"; a one-digit hour would break them.
		currentCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(cancelHour.substring(0,2)));
		currentCalendar.set(Calendar.MINUTE, Integer.valueOf(cancelHour.substring(3,5)));
		// Milliseconds keep their current value.
		currentCalendar.set(Calendar.SECOND, 0);
		
		return currentCalendar.getTimeInMillis();
	
	}
	/**
	 * setDays holds Calendar constants in bit order (2..7 then 1). Sunday never exceeds currentDay, so
	 * the loop picks the nearest later day this week. Otherwise it wraps: Thursday (5) with only
	 * Monday (2) set gives 7-5+2=4.
	 */
	private int getNextDayDiffCurrentDay(int currentDay,List<Integer> setDays){
		boolean found = false;
		int day = 0;
		for (Integer integer : setDays) {
			// An equal day is skipped, so the result is always between 1 and 7. An empty list
			// would make Collections.min throw.
			if (currentDay >= integer) {
				continue;
			}
			day = integer - currentDay;
			found = true;
			break;
		}
		if (found == false) {
			// 本周没有更晚的可用天，取下周最早的一天
			day = 7 - currentDay + Collections.min(setDays);
		}
		return day;
	}
	
	@Override
	public String toString() {
		return "DaysOfWeek{" +
				"mDays=" + mDays +
				'}';
	}

	/**
	 * Byte i holds i + 1 when bit i is set and 0 otherwise, so Monday is 1 and Sunday is 7, unlike
	 * the Calendar constants from getSetDays. Mask 0b1000001 gives {1,0,0,0,0,0,7}. A bit above 6
	 * would write past index 6 and throw.
	 */
	public byte[] getDayOfWeeksArray(){
		byte[] bytes = new byte[7];
		String binaryString = Integer.toBinaryString(mDays);
		StringBuffer sb = new StringBuffer(binaryString);
		sb = sb.reverse();
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) ==  '1') {
				int day = (i + 1) ;
				bytes[i] = (byte) day;
			}
		}

		return bytes;
	}
}
