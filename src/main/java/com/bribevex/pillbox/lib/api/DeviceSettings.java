/*
 * Persists app settings and device records in one SharedPreferences file opened in multi-process
 * mode. Typed get/set pairs are built on generic string, int and boolean helpers, plus string sets
 * for scan names and record lists. Every write commits at once, so a setter returns only after the
 * value is saved. Record lists are stored as sets of the serialized text from DosageRecord and
 * DoseRecordModel, which the getters parse back. Values never saved read as null, 0 or false.
 */
package com.bribevex.pillbox.lib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DeviceSettings {
    private final String TAG = getClass().getSimpleName();
    private final String SETTINGS_FILE_NAME = "PillboxServiceSettings";
    /**
     * Each key names one entry in the same file; changing a value leaves data saved under the old
     * name unread.
     */
    private final String KEY_LAST_ACTION = "last_action";
    private final String KEY_LAST_ADDRESS = "BleDeviceAddress";
    private final String KEY_LAST_NAME = "BleDeviceName";
    private final String KEY_LAST_KEY = "BleDeviceKey";
    private final String KEY_BATTERY_LEVEL = "battery_level";
    private final String KEY_BUZZ_ENABLE = "buzz_enable";
    private final String KEY_VIBRATION_ENABLE = "vibration_enable";
    private final String KEY_REMINDER_RING_TYPE = "reminder_ring_type";
    private final String KEY_LANGUAGE = "language";
    private final String KEY_CAP_STATUS = "cap_status";
    private final String KEY_NEVER_LOST_STATUS = "never_lost_status";
    private final String KEY_SCAN_NAMES = "scan_names";
    private final String KEY_DOSAGE_STATUS = "dosage_status";
    private final String KEY_NEED_SYNC = "need_sync";
    private final String KEY_DEVICE_VERSION = "device_version";
    private final String KEY_DEVICE_NUMBER = "device_number";
    private final String KEY_DEVICE_TYPE = "device_type";
    private final String KEY_DOSAGE_RECORDS = "dosage_records";
    private final String KEY_FILL_PILL_WAYS = "fill_pill_ways";

    private final Context mContext;
    private SharedPreferences mPref;
    private SharedPreferences.Editor mPrefEditor;

    /**
     * getDeviceType defaults to 0, so a type that was never saved reads as DEVICE_TYPE_FM.
     */
    public static final int DEVICE_TYPE_FM = 0;
    public static final int DEVICE_TYPE_FMC = 1;

    public static final String CONNECT_FOR_SCAN = "scan";
    public static final String CONNECT_FOR_CONNECT = "connect";

    public DeviceSettings(Context context) {
        mContext = context;
        mPref = mContext.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Both handles open the same file. This single editor is reused by every setter, and each
        // setter commits right after its put.
        mPrefEditor = mContext.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
    }

    public String getString(String key) {
        String value = mPref.getString(key, null);
        // An empty stored string reads as null; because setString stores null as "", null and ""
        // both read back as null.
        if (value != null && value.length() == 0) {
            return null;
        } else {
            return value;
        }
    }

    public void setString(String key, String value) {
        if (value == null) {
            value = "";
        }
        mPrefEditor.putString(key, value);
        mPrefEditor.commit();
    }

    public int getInt(String key) {
        return mPref.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        mPrefEditor.putInt(key, value);
        mPrefEditor.commit();
    }

    public boolean getBoolean(String key) {
        return mPref.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        mPrefEditor.putBoolean(key, value);
        mPrefEditor.commit();
    }

    public String getLastAction() {
        return getString(KEY_LAST_ACTION);
    }

    public void setLastAction(String action) {
        setString(KEY_LAST_ACTION, action);
    }

    public String getLastAddress() {
        return getString(KEY_LAST_ADDRESS);
    }

    public void setLastAddress(String address) {
        setString(KEY_LAST_ADDRESS, address);
    }

    public String getLastName() {
        return getString(KEY_LAST_NAME);
    }

    public void setLastName(String name) {
        setString(KEY_LAST_NAME, name);
    }

    public byte[] getLastKey() {
        // The key is kept as text: setLastKey decodes the bytes with the default charset and this
        // line re-encodes them. Only bytes that form valid text in that charset come back
        // unchanged, and an empty key reads as null.
        String key = getString(KEY_LAST_KEY);
        if (key == null) {
            return null;
        }
        return key.getBytes();
    }

    public void setLastKey(byte[] key) {
        setString(KEY_LAST_KEY, new String(key));
    }

    public void setBatteryLevel(int level) {
        setInt(KEY_BATTERY_LEVEL, level);
    }

    /**
     * A level never saved reads as 0, not DeviceHelper.INVALID_BATTERY_LEVEL.
     */
    public int getBatteryLevel() {
        return getInt(KEY_BATTERY_LEVEL);
    }

    public void setDeviceVersion(String version) {
        MyLog.v(TAG, "setDeviceVersion(): " + version);
        setString(KEY_DEVICE_VERSION, version);
    }

    public String getDeviceVersion() {
        String version = getString(KEY_DEVICE_VERSION);
        MyLog.v(TAG, "getDeviceVersion(): " + version);
        return version;
    }

    public void setDeviceSerialNumber(String number) {
        MyLog.v(TAG, "setDeviceSerialNumber(): " + number);
        setString(KEY_DEVICE_NUMBER, number);
    }

    public String getDeviceSerialNumber() {
        String number = getString(KEY_DEVICE_NUMBER);
        MyLog.v(TAG, "getDeviceSerialNumber(): " + number);
        return number;
    }

    public void setBuzzStatus(boolean enable) {
        MyLog.v(TAG, "setBuzzStatus(): " + enable);
        setBoolean(KEY_BUZZ_ENABLE, enable);
    }

    public boolean getBuzzStatus() {
        MyLog.v(TAG, "getBuzzEnable():" + getBoolean(KEY_BUZZ_ENABLE));
        return getBoolean(KEY_BUZZ_ENABLE);
    }

    public void setNeverLostStatus(boolean status) {
        MyLog.v(TAG, "setNeverLostStatus(): " + status);
        setBoolean(KEY_NEVER_LOST_STATUS, status);
    }

    public boolean getNeverLostStatus() {
        MyLog.v(TAG, "getNeverLostStatus():" + getBoolean(KEY_NEVER_LOST_STATUS));
        return getBoolean(KEY_NEVER_LOST_STATUS);
    }

    public void setCapStatus(boolean status) {
        MyLog.v(TAG, "setCapStatus(): " + status);
        setBoolean(KEY_CAP_STATUS, status);
    }

    public boolean getCapStatus() {
        MyLog.v(TAG, "getCapStatus():" + getBoolean(KEY_CAP_STATUS));
        return getBoolean(KEY_CAP_STATUS);
    }

    public void setVibrationStatus(boolean enable) {
        MyLog.v(TAG, "setVibrationStatus(): " + enable);
        setBoolean(KEY_VIBRATION_ENABLE, enable);
    }

    public boolean getVibrationStatus() {
        MyLog.v(TAG, "getVibrationStatus():" + getBoolean(KEY_VIBRATION_ENABLE));
        return getBoolean(KEY_VIBRATION_ENABLE);
    }

    public void setReminderRingType(int type) {
        MyLog.v(TAG, "setReminderRingType(): " + type);
        setInt(KEY_REMINDER_RING_TYPE, type);
    }

    public int getReminderRingType() {
        MyLog.v(TAG, "getReminderRingType():" + getInt(KEY_REMINDER_RING_TYPE));
        return getInt(KEY_REMINDER_RING_TYPE);
    }

    public String getLanguage() {
        String language = getString(KEY_LANGUAGE);
        MyLog.println(" madl Language: " + language);
        return language;
    }

    public void setLanguage(String language) {
        setString(KEY_LANGUAGE, language);
    }

    /**
     * Null until addScanName first saves a name. The returned set is the one SharedPreferences
     * holds and must not be modified.
     */
    public Set<String> getScanNames() {
        return mPref.getStringSet(KEY_SCAN_NAMES, null);
    }

    public void addScanName(String name) {
        // Null or empty names are ignored; a name already present leaves the sorted set as it was.
        if (name == null || name.length() == 0) {
            return;
        }

        Set<String> names = getScanNames();
        if (names == null) {
            names = new TreeSet<String>();
        } else {
            // The stored set must not be changed in place, or the commit sees no change to write.
            names = new TreeSet<String>(names);
        }
        names.add(name);
        mPrefEditor.putStringSet(KEY_SCAN_NAMES, names);
        mPrefEditor.commit();
    }

    public List<DosageRecord> getDosageBoxStatus() {
        MyLog.v(TAG, "getDosageStatus");

        // Null only when nothing was ever saved; a saved empty list reads back as an empty list.
        // The order follows the stored set, not the order given to setDosageStatus.
        Set<String> dosage_status = mPref.getStringSet(KEY_DOSAGE_STATUS, null);
        if (dosage_status == null) {
            return null;
        }

        List<DosageRecord> dosageRecordList = new ArrayList<DosageRecord>();
        for (String str: dosage_status) {
            dosageRecordList.add(DosageRecord.fromSerializeString(str));
        }
        return dosageRecordList;
    }

    public void setDosageStatus(List<DosageRecord> dosageRecordList) {
        // The TreeSet sorts by serialized text, so "10:..." comes before "2:...", and records that
        // serialize identically are stored once. A null list throws.
        Set<String> dosage_status = new TreeSet<String>();
        for (DosageRecord record: dosageRecordList) {
            dosage_status.add(record.toSerializeString());
        }
        mPrefEditor.putStringSet(KEY_DOSAGE_STATUS, dosage_status);
        mPrefEditor.commit();
    }

    public List<DoseRecordModel> getDoseRecordModels() {
        MyLog.v(TAG, "getDoseRecordModels");

        // Same rules as getDosageBoxStatus: null if never saved, otherwise one model per stored
        // string, in set order.
        Set<String> dosageRecordModels = mPref.getStringSet(KEY_DOSAGE_RECORDS, null);
        if (dosageRecordModels == null) {
            return null;
        }

        List<DoseRecordModel> ret = new ArrayList<DoseRecordModel>();

        for (String str: dosageRecordModels) {
            ret.add(DoseRecordModel.fromSerializeString(str));
        }

        return ret;
    }

    public void setDoseRecordModels(List<DoseRecordModel> dosageRecordModels) {
        // As in setDosageStatus, models with identical serialized text collapse into one entry,
        // and the order is by text.
        Set<String> dosage_record = new TreeSet<String>();
        for (DoseRecordModel record: dosageRecordModels) {
            dosage_record.add(record.toSerializeString());
        }
        mPrefEditor.putStringSet(KEY_DOSAGE_RECORDS, dosage_record);
        mPrefEditor.commit();

    }

    /**
     * A stored key always wins. Otherwise the telephony device ID is used and persisted, so later
     * calls return the same bytes. Reading that ID needs the phone-state permission; where it is
     * refused or there is no ID, the Android ID is used instead.
     */
    public byte[] getAppKey() {
        byte[] key = getLastKey();
        if (key != null) {
            return key;
        }

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String androidId = null;
        try {
            androidId = tm.getDeviceId();
        } catch (SecurityException e) {
            // Refused where apps may not read it; the Android ID below is used instead.
        }
        if (androidId == null) {
            androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        byte[] out = androidId.getBytes();
        setLastKey(out);

        MyLog.v(TAG, "New generate key:" + out.toString());
        return out;
    }

    public boolean getSyncFlag() {
        return getBoolean(KEY_NEED_SYNC);
    }

    public void setSyncFlag(boolean flag) {
        setBoolean(KEY_NEED_SYNC, flag);
    }

    public int getDeviceType() {
        return getInt(KEY_DEVICE_TYPE);
    }

    public void setDeviceType(int type) {
        setInt(KEY_DEVICE_TYPE, type);
    }

    public void reset() {
        // Clears only the sync flag and the last device address and name. The nulls are stored as
        // "" and so read back as null; the key, settings and records stay as they are.
        setSyncFlag(false);
        setLastAddress(null);
        setLastName(null);
    }
}
