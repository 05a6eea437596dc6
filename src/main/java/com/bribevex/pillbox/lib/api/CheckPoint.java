/*
 * Holds one reminder time for a pill box slot, along with the pill names, pill counts and taken
 * flag the app attaches to it, and turns it into the bytes sent to the device. A box index of 0
 * marks a point with no box to check. For such a point toBytes leaves out the index byte and
 * isEnabled always reports true.
 */
package com.bribevex.pillbox.lib.api;

import com.bribevex.pillbox.lib.util.MyLog;

public class CheckPoint {
    private static final byte INVALID_BOX_INDEX = 0;
    private final String TAG = getClass().getSimpleName();
    private String mCounts;
    private boolean mEatedFlag;
    private boolean mEnabled;
    private byte mBoxIndex;
    private String mNames;
    private boolean mNeedReminder;
    private long mReminderTimestamp;

    /**
     * A new point starts disabled, not taken, with its reminder on and empty names and counts.
     * Passing index 0 makes it a point with no box to check.
     */
    public CheckPoint(byte dosageBoxIndex, long timestamp) {
        this.mBoxIndex = dosageBoxIndex;
        this.mReminderTimestamp = timestamp;
        this.mEnabled = false;
        this.mEatedFlag = false;
        this.mNeedReminder = true;
        this.mNames = "";
        this.mCounts = "";
        MyLog.v(this.TAG, "New Check Point: box index = " + dosageBoxIndex + " date = " + DeviceHelper.getTimestampString(timestamp));
    }

    /**
     * The output is 5 bytes when a box index is set and 4 bytes when it is not, and the index byte
     * always comes first. For example, index 3 gives [3, t0, t1, t2, t3] and index 0 gives [t0,
     * t1, t2, t3], where t0 to t3 are the first four bytes from timeStampToBytes. That helper must
     * therefore return at least 4 bytes.
     */
    public byte[] toBytes() {
        int CP_LEN = needCheckDoageBox() ? 5 : 4;
        byte[] data = new byte[CP_LEN];
        if (needCheckDoageBox()) {
            data[0] = this.mBoxIndex;
        }
        int counter = needCheckDoageBox() ? 1 : 0;
        byte[] ts = DeviceHelper.timeStampToBytes(this.mReminderTimestamp);
        for (int index = 0; index < 4; index++) {
            data[counter + index] = ts[index];
        }
        return data;
    }

    public boolean needCheckDoageBox() {
        return this.mBoxIndex != 0;
    }

    /**
     * For index 0 an error is logged but the value is still stored. isEnabled ignores the stored
     * value for such points.
     */
    public void enable(boolean enabled) {
        if (!needCheckDoageBox()) {
            MyLog.e(this.TAG, "Do not need to enable check point for non-check case.");
        }
        this.mEnabled = enabled;
    }

    public boolean isEnabled() {
        if (!needCheckDoageBox()) {
            return true;
        }
        return this.mEnabled;
    }

    public void eatedFlag(boolean eatFlag) {
        this.mEatedFlag = eatFlag;
    }

    public boolean isEatedFlag() {
        return this.mEatedFlag;
    }

    public byte getDosageBoxIndex() {
        return this.mBoxIndex;
    }

    public long getTimestamp() {
        return this.mReminderTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mReminderTimestamp = timestamp;
    }

    public void setNeedReminder(boolean needReminder) {
        this.mNeedReminder = needReminder;
    }

    public boolean getNeedReminder() {
        return this.mNeedReminder;
    }

    public void setPillNames(String names) {
        this.mNames = names;
    }

    public String getPillNames() {
        return this.mNames;
    }

    public void setPillCounts(String counts) {
        this.mCounts = counts;
    }

    public String getPillCounts() {
        return this.mCounts;
    }

    public String toString() {
        return new StringBuilder(String.valueOf("CP: index=")).append(this.mBoxIndex).append(" time=").append(DeviceHelper.getTimestampString(this.mReminderTimestamp)).append(this.mNeedReminder).toString();
    }
}
