/*
 * Binds the pillbox UART link to the generic BLE plumbing. The getters supply the service, write
 * and notify characteristic UUIDs that BleService works with. Each notification from the device is
 * handed as raw bytes to the PillboxCmdDispatcher singleton. Dispatch failures are only logged.
 */
package com.bribevex.pillbox.lib.ble.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bribevex.pillbox.lib.cmd.PillboxCmdDispatcher;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

public class PillboxUartService extends BleService {
	private final String TAG = this.getClass().getSimpleName();

	public static String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String UUID_UART_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String UUID_UART_NOTIFY = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

	@Override
	public String getServiceUUID() {
		return UUID_SERVICE;
	}

	@Override
	public String getDataWriteUUID() {
		return UUID_UART_WRITE;
	}

	/**
	 * Returns null, so no readable data characteristic is declared; device output arrives only
	 * through notifications on the notify characteristic.
	 */
	@Override
	public String getDataReadUUID() {
		return null;
	}

	@Override
	public String getNotifyUUID() {
		return UUID_UART_NOTIFY;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		// Process the Output from Device.
		try {
			// A false return or a CmdInternalException from dispatch is logged and swallowed, so
			// this GATT callback does not rethrow either failure for a bad packet.
			if (!PillboxCmdDispatcher.getInstance().dispatchNotify(
					characteristic.getValue())) {
				MyLog.e(TAG, "Fail to dispatch characteristic change event.");
			}
		} catch (CmdInternalException e) {
			MyLog.e(TAG, e.getMessage());
		}
	}

}
