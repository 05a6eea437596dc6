/*
 * Holds a list of integer indices and two long times, and converts itself to and from
 * "list:time:time" text that DeviceSettings stores. The list-taking constructor and setter keep
 * the caller's list object itself, so later changes to that list show through this model.
 */
package com.bribevex.pillbox.lib.api;

import java.util.ArrayList;
import java.util.List;

public class DoseRecordModel {
    private List<Integer> mCpIndexList;		//药品
    private long mReminderTime; 		//闹钟时间
    private long mTackTime; 			//时间点实际拿药时间

    public DoseRecordModel() {
        // A new model starts with an empty list and both times 0, which serializes as "[]:0:0".
        mCpIndexList = new ArrayList<Integer>();
        mReminderTime = 0;
        mTackTime = 0;
    }
    public DoseRecordModel(List<Integer> cpIndexList, long reminderTime, long tackTime) {
        this.mCpIndexList = cpIndexList;
        this.mReminderTime = reminderTime;
        this.mTackTime = tackTime;
    }
    public List<Integer> getCpIndexList() {
        return mCpIndexList;
    }
    public void setCpIndexList(List<Integer> mCpIndexList) {
        this.mCpIndexList = mCpIndexList;
    }
    public long getReminderTime() {
        return mReminderTime;
    }
    public void setReminderTime(long mReminderTime) {
        this.mReminderTime = mReminderTime;
    }
    public long getTackTime() {
        return mTackTime;
    }
    public void setTackTime(long mTackTime) {
        this.mTackTime = mTackTime;
    }
    @Override
    public String toString() {
        return "DoseRecordModel [mCpIndexList=" + mCpIndexList + ", mReminderTime=" + mReminderTime + ", mTackTime="
                + mTackTime + "]";
    }

    public String toSerializeString () {
        String cpIndexListStr = "";
        String str = ",";
        for (int i = 0; i < mCpIndexList.size(); i++) {
            if (i == mCpIndexList.size() - 1) {
                str = "";
            }

            cpIndexListStr += String.valueOf(mCpIndexList.get(i)) + str;

        }
        // The list part is the List's own toString, so indices 1 and 3 with times 100 and 200 give
        // "[1, 3]:100:200". Neither that list text nor a long contains ':', so the three fields
        // split cleanly.
        return mCpIndexList.toString() + ":" +
                Long.toString(mReminderTime) + ":" +
                Long.toString(mTackTime);
    }

    /**
     * Brackets are stripped and the rest is split on ','. An empty list saved as "[]" leaves one
     * empty field, which is skipped.
     */
    public static DoseRecordModel fromSerializeString(String str) {
        String[] value = str.split(":");

        List<Integer> cpIndexList = new ArrayList<Integer>();
        String[] cpIndexListStr = value[0].replace("[", "").replace("]", "").split(",");
        for (int i = 0; i < cpIndexListStr.length; i++) {
            // List.toString() separates entries with ", "
            if (cpIndexListStr[i].trim().length() > 0) {
                cpIndexList.add(Integer.valueOf(cpIndexListStr[i].trim()));
            }
        }

        // Fewer than three fields, or a time that is not a valid long, makes parsing throw.
        long reminderTime = Long.parseLong(value[1]);
        long tackTime = Long.parseLong(value[2]);

        return new DoseRecordModel(cpIndexList, reminderTime, tackTime);
    }
}
