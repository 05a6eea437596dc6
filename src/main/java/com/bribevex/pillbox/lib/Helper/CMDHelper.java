/*
 * Holds one GATT connection and its characteristics in static fields set by init, and offers
 * one-call device commands over them. Serial number, battery and revision requests are plain
 * characteristic reads. Alert and link settings are direct characteristic writes. Command frames
 * go through sendCmd into BleManager's queue for the writer characteristic. Every command returns
 * without doing anything until init has supplied the gatt and the characteristic it needs.
 */
package com.bribevex.pillbox.lib.Helper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bribevex.pillbox.lib.ble.BleManager;

import java.util.concurrent.ExecutorService;

public class CMDHelper {

	/**
	 * Command ID bytes, where the WRITE and NOTIFY names for one request differ by one, for
	 * example GET_CURRENT_TIME is 0xC0 to write and 0xC1 to notify.
	 */
	public static byte CMD_ID_NOTIFY_GET_CURRENT_TIME = (byte) 0xC1;
	public static byte CMD_ID_NOTIFY_GET_DOSAGE_RECORD = (byte) 0xAB;
	public static byte CMD_ID_NOTIFY_GET_DOSAGE_RECORD_C = (byte) 0xE6;
	public static byte CMD_ID_NOTIFY_GET_DOSAGE_STATE = (byte) 0xA9;
	public static byte CMD_ID_NOTIFY_GET_NEXT_CHECKPOINT = (byte) 0xC9;
	public static byte CMD_ID_NOTIFY_GET_SETTING_INFO = (byte) 0xB8;
	public static byte CMD_ID_NOTIFY_KEY_PAIR = (byte) 0xBB;
	public static byte CMD_ID_NOTIFY_SYNC_WEEKLY_CYCLE_DATA = (byte) 0xE7;
	public static byte CMD_ID_WRITE_CAP_STATUS = (byte) 0xAC;
	public static byte CMD_ID_WRITE_CLEAR_CHECKPOINTS = (byte) 0xB4;
	public static byte CMD_ID_WRITE_CLEAR_ONE_CHECKPOINT = (byte) 0xB9;
	public static byte CMD_ID_WRITE_FILL_PILLBOX_STATE = (byte) 0xE0;
	public static byte CMD_ID_WRITE_GET_CURRENT_TIME = (byte) 0xC0;
	public static byte CMD_ID_WRITE_GET_DOSAGE_RECORD = (byte) 0xAA;
	public static byte CMD_ID_WRITE_GET_DOSAGE_STATE = (byte) 0xA8;
	public static byte CMD_ID_WRITE_GET_NEXT_CHECKPOINT = (byte) 0xC8;
	public static byte CMD_ID_WRITE_GET_SETTING_INFO = (byte) 0xB7;
	public static byte CMD_ID_WRITE_KEY_PAIR = (byte) 0xBA;
	public static byte CMD_ID_WRITE_SET_NAME = (byte) 0xB6;
	public static byte CMD_ID_WRITE_SET_SETTING_INFO = (byte) 0xAE;
	public static byte CMD_ID_WRITE_SKIPPED_OR_DELAY_NOTIFICATION = (byte) 0xBD;
	public static byte CMD_ID_WRITE_SYNC_CHECKPOINTS = (byte) 0xA2;
	public static byte CMD_ID_WRITE_SYNC_WEEKLY_CYCLE_DATA = (byte) 0xE5;

	/**
	 * State shared by all static methods and replaced as a whole by each init call; a null passed
	 * to init disables only the commands that use that characteristic.
	 */
	static BluetoothGatt mBluetoothGatt;
	static BluetoothGattCharacteristic chrWriter;
	static BluetoothGattCharacteristic chrBatterLevel;
	static BluetoothGattCharacteristic chrHardwareRevision;
	static BluetoothGattCharacteristic chrAlertLevel;
	static BluetoothGattCharacteristic serialNumber;
	static BluetoothGattCharacteristic neverLost;
	static ExecutorService mpool;

	public static void init(BluetoothGatt mBluetoothGatt, 
			BluetoothGattCharacteristic mCharacteristic,
			BluetoothGattCharacteristic chrBatterLevel,
			BluetoothGattCharacteristic chrHardwareRevision,
			BluetoothGattCharacteristic chrAlertLevel,
			BluetoothGattCharacteristic serialNumbers,
			BluetoothGattCharacteristic neverLost,
			ExecutorService mpool) {
		CMDHelper.mBluetoothGatt = mBluetoothGatt;
		CMDHelper.chrWriter = mCharacteristic;
		CMDHelper.chrBatterLevel = chrBatterLevel;
		CMDHelper.chrHardwareRevision = chrHardwareRevision;
		CMDHelper.chrAlertLevel = chrAlertLevel;
		CMDHelper.serialNumber = serialNumbers;
		CMDHelper.neverLost = neverLost;
		CMDHelper.mpool = mpool;
	}
	
	//BLE Service CMD
	//Device Serial
	public static void getSerialBumber() {
		if (mBluetoothGatt == null || serialNumber == null) {
			return;
		}
		// The read only starts here; the value arrives later through the BluetoothGattCallback
		// registered with this gatt, so nothing is returned.
		mBluetoothGatt.readCharacteristic(serialNumber);
	}
	
	//Get Battery Power Level
	public static void getBatteryPower() {
		if (mBluetoothGatt == null || chrBatterLevel == null) {
			return;
		}
		mBluetoothGatt.readCharacteristic(chrBatterLevel);
	}
	
	//Get System HW/FW Revisions
	public static void getHardwareVersion() {
		if (mBluetoothGatt == null || chrHardwareRevision == null) {
			return;
		}
		mBluetoothGatt.readCharacteristic(chrHardwareRevision);
	}

	public static void removeDevice() {
		byte[] frame = {0x14, (byte) 0xf1, (byte) 0xf1, (byte) 0xf0, (byte) 0xf1};
		
		if (mBluetoothGatt == null || chrWriter == null) {
			return;
		}
		// The frame goes through sendCmd, so it is queued in order behind any frames already
		// waiting rather than written at once.
		sendCmd(frame);
	}
	
	//Enable Never Lose Link
	public static void enableNerverLostLink(boolean enable) {
		// The value is {2} when enabling and {0} when disabling.
		byte[] value = getConfigValues(enable);
		if (mBluetoothGatt == null || neverLost == null) {
			return;
		}
		neverLost.setValue(value);
		mBluetoothGatt.writeCharacteristic(neverLost);
	}
	
	//Find My Device
	public static void findMyDevice() {
		if (mBluetoothGatt == null || chrAlertLevel == null) {
			return;
		}
		byte[] alert_value = new byte[]{2};
		chrAlertLevel.setValue(alert_value);
		mBluetoothGatt.writeCharacteristic(chrAlertLevel);
	}
	
	/**
	 * Synchronized so that concurrent callers append whole frames to BleManager's queue one at a
	 * time; nothing is written to the device here.
	 */
	public static synchronized void sendCmd(byte[] value){
		if(mBluetoothGatt == null || chrWriter == null) {
			return;
		}
		BleManager.getInstance().add(value);
	}
	
	public static void clearQuene() {
		BleManager.getInstance().clearQuene();
	}
	
	public static void sleep() {
		try {
			// Blocks the calling thread for 1.2 seconds; an interrupt ends the wait early and only
			// prints the stack trace.
			Thread.sleep(1200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static BluetoothGatt getGatt() {
		return mBluetoothGatt;
	}
	public static BluetoothGattCharacteristic getWritter() {
		return chrWriter;
	}
	
	public static byte[] getConfigValues(boolean enable) {
		// A new one-byte array is built on every call, so a caller may keep or change it without
		// affecting later results.
		byte[] value = {0};
		if (enable) {
			value[0] = 2;
		}
		return value;
	}
	public static ExecutorService getPool() {
		return mpool;
	}
}
