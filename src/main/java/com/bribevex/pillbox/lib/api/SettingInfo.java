/*
 * Immutable buzzer, vibration and ring-type settings, which toBytes packs into two bytes.
 */
package com.bribevex.pillbox.lib.api;

public class SettingInfo {
    private boolean mBuzzerStatus;
    private boolean mVibrationStatus;
    private int mReminderRingType;
    public SettingInfo(boolean buzzerStatus, boolean vibrationStatus, int reminderRingType) {
        mBuzzerStatus = buzzerStatus;
        mVibrationStatus = vibrationStatus;
        mReminderRingType = reminderRingType;
    }
    public boolean getBuzzStatus() {
        return mBuzzerStatus;
    }

    public boolean getVibrationStatus() {
        return mVibrationStatus;
    }

    public int getReminderRingType() {
        return mReminderRingType;
    }

    public byte[] toBytes() {
        byte data[] = new byte[2];
        // Bit 0 is the buzzer and bit 1 is vibration. The second byte is 0xf0 for ring type 1,
        // 0xf1 for type 2 and 0 otherwise, so true, true, 2 gives {0x03, 0xf1}.
        data[0] = (byte)((mBuzzerStatus ? 0x01:0x00) | (mVibrationStatus ? 0x01:0x00) << 1);
        if (mReminderRingType == 1) {
            data[1] = (byte)0xf0;
        }
        else if (mReminderRingType == 2) {
            data[1] = (byte)0xf1;
        }

        return data;
    }
}
