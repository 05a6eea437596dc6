/*
 * Plain holder of one reminder's values in public fields that callers read and write directly. The
 * no-argument constructor leaves numbers at zero and strings null.
 */
package com.bribevex.pillbox.lib.api;

public class ReminderModel {
    public int mCpIndex;		//药品
    public float mDosage; 		//剂量
    public String mTimes; 		//运行时间
    public String mPillName;	//药品名称
    public int mDaysOfWeek;		//用药周期


    public ReminderModel() {
        mDosage = 0.0f;
        mTimes = null;
        mPillName = null;
        mDaysOfWeek = 0;
        mCpIndex = 0;
    }

    /**
     * Arguments come in a different order from the fields: dosage, times, pill name, days of week,
     * then index.
     */
    public ReminderModel(float dosage, String times, String pillname, int daysOfweek, int cpIndex) {

        this.mDosage = dosage;
        this.mTimes = times;
        this.mPillName = pillname;
        this.mDaysOfWeek = daysOfweek;
        this.mCpIndex = cpIndex;
    }

    @Override
    public String toString() {
        return "ReminderModel [mDosage=" + mDosage + ", mTimes="
                + mTimes + ", mPillName=" + mPillName + ", mDaysOfWeek="
                + mDaysOfWeek + ", mCpIndex=" + mCpIndex + "]";
    }



}
