package com.bribevex.pillbox.lib.ble.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.service.DeviceService;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @hide
 */
public class BleBatteryService extends BleService {
	public static String UUID_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
	private String TAG = getClass().getSimpleName();
	private String UUID_NOTIFY = "00002a19-0000-1000-8000-00805f9b34fb";
	private String UUID_READ = UUID_NOTIFY;

	private Lock mLock = new ReentrantLock(); 
	private Condition mWaitNotify = mLock.newCondition(); 
	private int mBatteryLevel;
	private volatile boolean mReplied;
	
	@Override
	public String getServiceUUID() {
		return UUID_SERVICE;
	}

	@Override
	public String getDataReadUUID() {
		return UUID_READ;
	}

	@Override
	public String getDataWriteUUID() {
		return null;
	}

	@Override
	public String getNotifyUUID() {
		return UUID_NOTIFY;
	}
	
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		MyLog.v(TAG, "onCharacteristicRead: " + DeviceHelper.ByteArrayToHexString(characteristic.getValue()));
		// The lock must be held to call signal. A reply of the wrong length or with no value still
		// signals, so the waiter wakes with the previous level.
		mLock.lock();
		byte[] data = characteristic.getValue();
		
		if (data == null || data.length != 1) {
			MyLog.e(TAG, "Wrong battery value.");
		} else {
			// A signed byte, so levels from 0 to 100 fit as they are.
			mBatteryLevel = data[0]; 
		}
		mReplied = true;
		mWaitNotify.signal();
		mLock.unlock();
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		MyLog.v(TAG, "onCharacteristicChanged: " + DeviceHelper.ByteArrayToHexString(characteristic.getValue()));
		// A notified value updates the level but does not wake a waiting reader.
		byte[] data = characteristic.getValue();
		
		if (data.length != 1) {
			MyLog.e(TAG, "Wrong battery value.");
		} else {
			mBatteryLevel = data[0]; 
		}
	}
	
	/**
	 * Blocks the caller until a read reply has come, even one that came before the wait began. On
	 * interrupt it returns the last stored level. Each result is also written to settings.
	 */
	public int readBatteryLevel() {
		mReplied = false;
		read();
		mLock.lock();
		try {
			while (!mReplied) {
				mWaitNotify.await();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}
		
		DeviceService.getInstance().getSettings().setBatteryLevel(mBatteryLevel);
		return mBatteryLevel;
	}
}
