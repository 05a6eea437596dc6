/*
 * Declares connection, discovery, read and notification callbacks with the same signatures as the
 * matching BluetoothGattCallback methods, so a listener can receive those GATT events.
 */
package com.bribevex.pillbox.lib.ble.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * @hide
 */
public interface IGattExecutorListener {
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
	public void onServicesDiscovered(BluetoothGatt gatt, int status);
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
