package com.lorvitec.pillbox.utils;

/**
 * A reminder row as it is uploaded to the server; fields are read and written directly.
 */
public class ReminderInfo {

	public int mId;
	public String mComment;
	public int mDaysOfWeek;
	public int mDosage;
	public String mLocalId;
	public int mMedsId;
	public int mNetId;
	public String mPillName;
	public String mTimes;
	public int mType;
	public int mUpload;
	public int mVersion;
}
