/*
 * Plain holder with four public fields that start as null or zero, and a toString that lists them.
 */
package com.bribevex.pillbox.lib.api;

public class ReminderTimeItemInfo {
    public String mTime = null;
    public int mCpIndex = 0;
    public int mDosage = 0;
    public int weeklyindex = 0;

    @Override
    public String toString() {
        return "ReminderTimeItemInfo [mTime=" + mTime + ", mCpIndex="
                + mCpIndex + ", mDosage=" + mDosage + ", weeklyindex="
                + weeklyindex + "]";
    }

}
