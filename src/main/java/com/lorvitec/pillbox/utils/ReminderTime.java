package com.lorvitec.pillbox.utils;

/**
 * One reminder time of the time table: hour, minute and the coded days it repeats on.
 */
public class ReminderTime {

	private int mHour;
	private int mMinute;
	private DaysOfWeek mDaysOfWeek;

	public ReminderTime(int hour, int minute, int daysOfWeek) {
		super();
		mHour = hour;
		mMinute = minute;
		mDaysOfWeek = new DaysOfWeek(daysOfWeek);
	}

	public int getHour() {
		return mHour;
	}

	public int getMinute() {
		return mMinute;
	}

	public DaysOfWeek getDaysOfWeek() {
		return mDaysOfWeek;
	}
}
