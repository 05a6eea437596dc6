package com.lorvitec.pillbox.utils;

/**
 * One pill of a check point: its name, how many to take and the reminder time it belongs to.
 */
public class PillInfo {

	private String mName;
	private float mCount;
	private int mHour;
	private int mMinute;

	public PillInfo(String name, float count, int hour, int minute) {
		super();
		mName = name;
		mCount = count;
		mHour = hour;
		mMinute = minute;
	}

	public String getName() {
		return mName;
	}

	public float getCount() {
		return mCount;
	}

	public int getHour() {
		return mHour;
	}

	public int getMinute() {
		return mMinute;
	}
}
