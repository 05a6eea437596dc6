/*
 * Base class for each GATT service wrapper: subclasses give the service UUID and default read,
 * write and notify characteristic UUIDs, and this class builds queued actions that use them. read,
 * write and enable wrap a GattExecutor.ServiceAction and hand it to the executor, which runs it
 * when no other action is pending. Each action's execute result tells the executor whether to move
 * on at once (true) or wait for a GATT callback (false). Subclasses override onCharacteristicRead
 * and onCharacteristicChanged to receive data; the defaults here do nothing.
 */
package com.bribevex.pillbox.lib.ble.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.ble.services.GattExecutor.ServiceAction;
import com.bribevex.pillbox.lib.ble.services.GattExecutor.ServiceAction.ActionType;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.UUID;

/**
 * @hide
 */
public abstract class BleService {
	private final String TAG = this.getClass().getSimpleName();
	private BluetoothGatt mGatt;
	private GattExecutor mGattExecutor;
	/**
	 * Client characteristic configuration descriptor UUID; the notify action writes the enable or
	 * disable value to it.
	 */
	protected static String CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	
	public abstract String getServiceUUID();
	/**
	 * A null from a UUID getter means the service has no default characteristic for that kind of
	 * action, so an action given no explicit UUID logs and finishes.
	 */
	public abstract String getDataReadUUID();
	public abstract String getDataWriteUUID();
	public abstract String getNotifyUUID();
	
	/**
	 * Returns one byte: the first byte of the platform's enable-indication value when on, else the
	 * first byte of the disable value.
	 */
	protected byte[] getConfigValues(boolean on){
		int config = on ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0] : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0];
		return new byte[]{(byte) config};
	};
	
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
	}

	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	}
	
	/**
	 * Looks up the characteristic under this subclass's service on the given connection; the
	 * service lookup is chained directly, so the service must be among those discovered.
	 */
	public BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String characteristicUUID) {
		UUID sUUID = UUID.fromString(getServiceUUID());
		UUID cUUID = UUID.fromString(characteristicUUID);
		return gatt.getService(sUUID).getCharacteristic(cUUID);
	}
	
	/**
	 * Action results follow GattExecutor. True means finished, so the queue moves to the next
	 * action. False means a request was sent and the queue waits for a callback. A refused request
	 * gets no callback, so it counts as finished.
	 */
	public GattExecutor.ServiceAction getReadAction(final String uuid){
		return new ServiceAction(ActionType.READ) {
			@Override
			public boolean execute(BluetoothGatt bluetoothGatt) {
				if (bluetoothGatt == null) {
					return false;
				}
				// An explicit uuid wins over the subclass default; for example, read() on the
				// battery service passes null and so uses its default read UUID.
				String validReadUUID = getValidUUID(uuid, getDataReadUUID());
				if (validReadUUID == null) {
					MyLog.e(TAG, "Fail to find valid UUID for read.");
					return true;
				}
				final boolean isSuccess = bluetoothGatt.readCharacteristic(getCharacteristic(bluetoothGatt, validReadUUID));
				if (isSuccess) {
					MyLog.v(TAG, "Success to send request for read characteristic.");
				} else {
					MyLog.e(TAG, "Fail to send request for read characteristic.");
					// No reply will come, so the reader is told of the failed read here.
					onCharacteristicRead(bluetoothGatt, getCharacteristic(bluetoothGatt, validReadUUID), BluetoothGatt.GATT_FAILURE);
				}
				// A sent request keeps the queue blocked until onCharacteristicRead clears the
				// current action.
				return !isSuccess;
			}
			@Override
			public String toString() {
				return "[BLE Read] S: " + getServiceUUID() + " C:" + getValidUUID(uuid, getDataReadUUID());
			}
		};
	}
	
	public ServiceAction getWriteAction(final String uuid, final byte[] value){
		return new ServiceAction(ActionType.WRITE) {
			@Override
			public boolean execute(BluetoothGatt bluetoothGatt) {
				String validWriteUUID = getValidUUID(uuid, getDataWriteUUID());
				if (validWriteUUID == null) {
					MyLog.e(TAG, "FAIL to find valid UUID for write.");
					return true;
				}
				BluetoothGattCharacteristic characteristic = getCharacteristic(bluetoothGatt, validWriteUUID);
				// A missing characteristic finishes the action without sending anything.
				if (characteristic == null) {
					MyLog.e(TAG, "Fail to get UUID to write.");
					return true;
				}
				characteristic.setValue(value);
				final boolean isSuccess = bluetoothGatt.writeCharacteristic(characteristic);
				if (isSuccess) {
					MyLog.v(TAG, "Success to write " + DeviceHelper.ByteArrayToHexString(value) + " to " + getValidUUID(uuid, getDataWriteUUID()));
				} else {
					MyLog.e(TAG, "Fail to write " + DeviceHelper.ByteArrayToHexString(value) + " to " + getValidUUID(uuid, getDataWriteUUID()));
				}
				// A sent write is completed by onCharacteristicWrite, which clears the current
				// action; a refused write finishes immediately with true.
				return !isSuccess;
			}
			@Override
			public String toString() {
				return "[BLE Write] S: " + getServiceUUID() + " C:" + getValidUUID(uuid, getDataWriteUUID()) + "\n    V:" + DeviceHelper.ByteArrayToHexString(value);
			}
		};
	}
	
	public ServiceAction getNotifyAction(final String uuid, final boolean enable){
		return new ServiceAction(ActionType.NOTIFY) {
			@Override
			public boolean execute(BluetoothGatt bluetoothGatt) {
				String validNotifyUUID = getValidUUID(uuid, getNotifyUUID());
				if (validNotifyUUID == null) {
					MyLog.e(TAG, "FAIL to find valid UUID for notify.");
					return true;
				}
				BluetoothGattCharacteristic characteristic = getCharacteristic(bluetoothGatt, validNotifyUUID);
				bluetoothGatt.setCharacteristicNotification(characteristic, true);
				// The config descriptor must exist on the characteristic; without it the action
				// finishes unsent.
				BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString(CHARACTERISTIC_CONFIG));
				if (config == null) {
					MyLog.e(TAG, "Can not find config UUID for notification.");
					return true;
				}
				config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				final boolean writeDescSuccess = bluetoothGatt.writeDescriptor(config);
				if (writeDescSuccess) {
					MyLog.v(TAG, "Success to send request for notify descriptor write");
				} else {
					MyLog.e(TAG, "Fail to send request for notify descriptor write");
				}
				// A sent request makes the queue wait for onDescriptorWrite.
				return !writeDescSuccess;
			}
			@Override
			public String toString() {
				return "[BLE Notify] S: " + getServiceUUID() + " notify " + getValidUUID(uuid, getNotifyUUID()) + " " + enable;
			}
		};
	}
	
	/**
	 * If nothing is pending, the queued action runs at once on the calling thread; otherwise it
	 * waits behind earlier actions until their callbacks arrive.
	 */
	public void read(String readUUID){
		ServiceAction action = getReadAction(readUUID);
		mGattExecutor.executeAction(mGatt, action);
	}
	
	/**
	 * The shorter overloads pass null so that getValidUUID falls back to the subclass default.
	 */
	public void read(){
		read(null);
	}
	
	public void write(String writeUUID, byte[] value){
		ServiceAction action = getWriteAction(writeUUID, value);
		mGattExecutor.executeAction(mGatt, action);
	}
	
	public void write(byte[] value){
		write(null, value);
	}
	
	public void enable(String enableUUID, boolean enable){
		ServiceAction action = getNotifyAction(enableUUID, enable);
		mGattExecutor.executeAction(mGatt, action);
	}
	
	public void enable(boolean enable){
		enable(null, enable);
	}
	
	/**
	 * 
	 * @param uuid
	 * @param defaultUUID
	 * @return null - find no uuid in service
	 */
	private String getValidUUID(String uuid, String defaultUUID){
		// Returns uuid if set, else defaultUUID, and null only when both are null; it does not
		// check that the service actually contains the UUID.
		if (uuid == null && defaultUUID == null) {
			return null;
		}
		if (uuid == null) {
			uuid = defaultUUID;
		}
		return uuid;
	}
	
}
