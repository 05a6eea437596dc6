/*
 * Holds a slot index and a state byte, where the six constants 0xf0 to 0xf5 name the known states.
 * getStateString turns each constant into a short label for toString. setState is the only setter,
 * so the state can change after construction while the index is set once.
 */
package com.bribevex.pillbox.lib.api;

public class DosageState {
    public static final byte STATE_WRONG_EAT = (byte)0xf5;
    public static final byte STATE_NOT_CHECK = (byte)0xf4;
    public static final byte STATE_BAD_CHECK = (byte)0xf3;
    public static final byte STATE_BAD_POSITION = (byte)0xf2;
    public static final byte STATE_HAS_MEDICINE = (byte)0xf1;
    public static final byte STATE_NO_MEDICINE = (byte)0xf0;

    byte mIndex;
    byte mState;

    public DosageState(byte index, byte state) {
        mIndex = index;
        mState = state;
    }

    public byte getIndex() {
        return mIndex;
    }

    public byte getState() {
        return mState;
    }

    public void setState(byte state) {
        mState = state;
    }

    @Override
    public String toString() {
        // The index is printed as a signed number, so (byte) 0x80 shows as -128.
        return "[" + Integer.toString(getIndex()) + "] "
                + "state:" + getStateString(getState());
    }

    public static String getStateString(byte state) {
        switch (state) {
            case STATE_NO_MEDICINE:
                return "no medicine";
            case STATE_HAS_MEDICINE:
                return "has medicine";
            case STATE_BAD_POSITION:
                return "bad position";
            case STATE_BAD_CHECK:
                return "bad check";
            case STATE_NOT_CHECK:
                return "not check";
            case STATE_WRONG_EAT:
                return "wrong eat";
            // Any byte outside 0xf0-0xf5 gives "unknown" rather than an error.
            default:
                return "unknown";
        }
    }
}
