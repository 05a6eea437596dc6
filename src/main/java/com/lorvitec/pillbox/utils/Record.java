/*
 * Holds one dose event as a value that does not change, with one predicate per status code.
 * toJsonObject turns it into an entry of the record list. mCurrentTime, mData and mType are not
 * part of that JSON.
 */
package com.lorvitec.pillbox.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One dose record. Status: 1 on time, 2 missed, 4 early, 5 late, 6 wrong box or far too early,
 * 7 skipped from the snooze dialog. Times are in ms.
 */
public class Record {

	private String mPillName;
	private long mCurrentTime;
	private long mTime;
	private long mSchuduleTime;
	private float mDosage;
	private String mData;
	private int mStatus;
	private int mType;

	/**
	 * Three long arguments come in a row (currentTime, time, schuduleTime), so swapping them is
	 * not caught by the compiler.
	 */
	public Record(String pillName, long currentTime, long time,
			long schuduleTime, float dosage, String data, int status, int type) {
		super();
		mPillName = pillName;
		mCurrentTime = currentTime;
		mTime = time;
		mSchuduleTime = schuduleTime;
		mDosage = dosage;
		mData = data;
		mStatus = status;
		mType = type;
	}

	public String getPillName() {
		return mPillName;
	}

	public long getCurrentTime() {
		return mCurrentTime;
	}

	public long getTime() {
		return mTime;
	}

	public long getSchuduleTime() {
		return mSchuduleTime;
	}

	public float getDosage() {
		return mDosage;
	}

	public String getmData() {
		return mData;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getType() {
		return mType;
	}

	public boolean isOnTime() {
		return mStatus == 1;
	}

	public boolean isMissAfter() {
		return mStatus == 2;
	}

	public boolean isEarly() {
		return mStatus == 4;
	}

	public boolean isLate() {
		return mStatus == 5;
	}

	public boolean isMissPre() {
		return mStatus == 6;
	}

	public boolean isSnooze() {
		return mStatus == 7;
	}

	/**
	 * The keys PillBoxDatabaseHelper.loadRecordFromNet reads back from the record list.
	 */
	public JSONObject toJsonObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("medName", mPillName);
			obj.put("takingTime", mTime);
			obj.put("remindTime", mSchuduleTime);
			obj.put("count", mDosage);
			obj.put("status", mStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
