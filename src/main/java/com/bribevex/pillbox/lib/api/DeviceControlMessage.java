/*
 * Carries one notice from the device layer to DeviceControl's observers: an integer code from the
 * constants below and an optional payload object. DeviceControl.notifyDeviceMessage logs the code
 * and passes the whole message to notifyObservers.
 */
package com.bribevex.pillbox.lib.api;

public class DeviceControlMessage {
    public static final int ADC = 100;
    public static final int BLUTH_CLOSE = 14;
    public static final int BOXREMINDERORDER = 103;
    public static final int BOXREMINDERTIME = 102;
    public static final int BOX_CAP_STATUS = 5;
    public static final int DEVICE_CONNECTED = 3;
    public static final int DEVICE_CONNECT_TIMEOUT = 6;
    public static final int DEVICE_DISCONNECTED = 4;
    public static final int DEVICE_INVALID_APP_KEY = 7;
    public static final int DOSGAGE_RECORD_CHANGE = 11;
    public static final int DOSGAGE_STATE_CHANGE = 9;
    public static final int FIRST_CONNECT = 17;
    public static final int GET_BATTERY_SUCCESS = 21;
    public static final int GET_NEXT_CHECK_POINT_TIME = 20;
    public static final int GET_SETTING = 13;
    public static final int LASTADC = 101;
    public static final int NEXTTIME = 105;
    public static final int RECIVEMSG = 106;
    public static final int REMOVE_DEVICE = 16;
    public static final int SCAN_FOUND = 1;
    public static final int SCAN_NEW_DEVICE = 15;
    public static final int SCAN_TIMEOUT = 2;
    public static final int SEND_FMC_DOSAGE_PLAN_FAIL = 19;
    public static final int SEND_FMC_DOSAGE_PLAN_SUCCESS = 18;
    public static final int SERVICE_CONNECTED = 8;
    public static final int SERVICE_DISCONNECTED = 10;
    public static final int SYNC_DATA_STATUS = 12;
    public static final int SYSTIME = 104;
    private int mMessageCode;
    /**
     * The payload paired with the code. Nothing here stops it from being null, and its type varies
     * by message, so observers should check the code before casting.
     */
    private Object mWhat;

    /**
     * Both fields are set once here and have no setters, so a message cannot change after it is
     * sent.
     */
    public DeviceControlMessage(int msgCode, Object what) {
        this.mMessageCode = msgCode;
        this.mWhat = what;
    }

    public int getMessageCode() {
        return this.mMessageCode;
    }

    public Object getWhat() {
        return this.mWhat;
    }
}
