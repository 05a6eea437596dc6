/*
 * Pairs a DosageState, which holds a slot index and a state byte, with two long times for last
 * check and last change. The whole record converts to colon-separated text and back, which is the
 * form DeviceSettings stores.
 */
package com.bribevex.pillbox.lib.api;

public class DosageRecord {
    private DosageState mDosageState;
    private long mLastCheck;
    private long mLastChange;

    public DosageRecord(byte index, byte state, long lastCheck, long lastChange) {

        mLastCheck = lastCheck;
        mLastChange = lastChange;

        mDosageState = new DosageState(index, state);
    }

    public byte getIndex() {
        return mDosageState.getIndex();

    }

    public byte getState() {
        return mDosageState.getState();
    }

    public long getLastCheck() {
        return mLastCheck;
    }

    public long getLastChange() {
        return mLastChange;
    }

    @Override
    public String toString() {
        return mDosageState.toString() +
               " last Check: " + Long.toString(mLastCheck) +
               " last Change: " + Long.toString(mLastChange);
    }

    public String toSerializeString () {
        // Bytes are written as signed decimals, so index 2 with STATE_HAS_MEDICINE and times 100
        // and 200 gives "2:-15:100:200", which fromSerializeString parses back unchanged.
        return Byte.toString(mDosageState.getIndex()) + ":" +
                Byte.toString(getState()) + ":" +
                Long.toString(mLastCheck) + ":" +
                Long.toString(mLastChange);
    }

    public static DosageRecord fromSerializeString(String str) {
        // Needs at least four fields, each a valid number of its type, or parsing throws.
        String[] value = str.split(":");

        byte index = Byte.parseByte(value[0]);
        byte state = Byte.parseByte(value[1]);
        long lastCheck = Long.parseLong(value[2]);
        long lastChange = Long.parseLong(value[3]);

        return new DosageRecord(index, state, lastCheck, lastChange);
    }
}
