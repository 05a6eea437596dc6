/*
 * Mutable record of one reminder entry: a day-of-week value, pill name, dosage, time text, note
 * and box index. All fields are public and are read and written directly, and toString prints
 * every field.
 */
package com.lorvitec.pillbox.model;

public class CheckPointModel {

	public int mDaysOfWeeks ;// 日期
	public String mPillName;//药品名字
	public float mDosage ;// 药品剂量
	public String mTakenTimes ;// 时间 
	public String mNote;//备注
	public int mIndex;//第几个盒

  /**
   * Defaults are zeros and empty strings, never null.
   */
  public   CheckPointModel( ) {
		
		super();
		mDaysOfWeeks = 0;
		mPillName = "";
		mDosage = (float) 0.0;
		mTakenTimes = "";
		mNote="";
		mIndex=0;
	
	}

	public   CheckPointModel(int  daysOfWeeks,String pillName, float dosage,
			String takenTimes,String note,int index) {
		super();
		mDaysOfWeeks = daysOfWeeks;
		mPillName = pillName;
		mDosage = dosage;
		mTakenTimes = takenTimes;
		mNote = note;
	    mIndex  = index;
	}
	@Override
	public String toString() {
		return "CheckPointModel [mDaysOfWeeks=" + mDaysOfWeeks + ", mPillName="
				+ mPillName + ", mDosage=" + mDosage + ", mTakenTimes="
				+ mTakenTimes + ", mNote=" + mNote + ", mIndex=" + mIndex + "]";
	}

}
