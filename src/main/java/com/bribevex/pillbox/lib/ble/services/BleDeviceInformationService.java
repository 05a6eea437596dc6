/*
 * Reads the version and serial number characteristics of the standard device information service
 * as text, turning the asynchronous read callback into a blocking call. Each getter sets mIndex,
 * clears mReplied, queues a read through the base class and waits on the shared lock condition. It
 * waits until onCharacteristicRead stores the decoded value and signals. The result is then
 * written to the device settings and returned.
 */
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
public class BleDeviceInformationService extends BleService {
	public static String UUID_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
	private String TAG = getClass().getSimpleName();
	private String UUID_READ_VERSION = "00002a26-0000-1000-8000-00805f9b34fb";
	private String UUID_READ_SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
	private String mDeviceInfo = null;
	/**
	 * Chooses the default read UUID in getDataReadUUID: 1 selects the version characteristic, 2
	 * the serial number, and any other value gives null.
	 */
	int mIndex = 0;
	private volatile boolean mReplied;
	private Lock mLock = new ReentrantLock(); 
	private Condition mWaitNotify = mLock.newCondition(); 
	@Override
	public String getServiceUUID() {
		return UUID_SERVICE;
	}

	@Override
	public String getDataReadUUID() {
		String ret = null;
		switch (mIndex) {
		case 1:
			ret = UUID_READ_VERSION;
			break;
		case 2:
			ret = UUID_READ_SERIAL_NUMBER;
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	public String getDataWriteUUID() {
		return null;
	}

	@Override
	public String getNotifyUUID() {
		return null;
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		MyLog.v(TAG, "onCharacteristicRead: " + DeviceHelper.ByteArrayToHexString(characteristic.getValue()));
		mLock.lock();
		byte[] data = characteristic.getValue();
		
		// Decoded with the platform default charset. A failed read with no value gives null.
		mDeviceInfo = data == null ? null : new String(data);
		
		mReplied = true;
		mWaitNotify.signal();
		mLock.unlock();
	}

	/**
	 * Blocks until onCharacteristicRead has come, even if it came before the wait began. Both
	 * getters share mDeviceInfo and one condition, so their calls must not overlap. On interrupt
	 * this returns whatever mDeviceInfo last held.
	 */
	public String getDeviceVersion() {
		mIndex = 1;
		String ret = "";
		mReplied = false;
		// The UUID is passed explicitly, so the base read action uses it instead of the mIndex
		// default.
		read(UUID_READ_VERSION);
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
		ret = mDeviceInfo;
		DeviceService.getInstance().getSettings().setDeviceVersion(ret);
		return ret;
	}
	
	/**
	 * Same sequence as getDeviceVersion, but with index 2 and the serial number characteristic,
	 * and the result goes to the serial number setting.
	 */
	public String getDeviceSerialNumber() {
		mIndex = 2;
		String ret = "";
		mReplied = false;
		read(UUID_READ_SERIAL_NUMBER);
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
		ret = mDeviceInfo;
		DeviceService.getInstance().getSettings().setDeviceSerialNumber(ret);
		return ret;
	}

}
