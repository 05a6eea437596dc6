/*
 * Sends single-byte writes to the alert level characteristic of the immediate alert service.
 */
package com.bribevex.pillbox.lib.ble.services;

/**
 * @hide
 */
public class BleImmediateAlertService extends BleService {
	public static String UUID_SERVICE = "00001802-0000-1000-8000-00805f9b34fb";
	private String UUID_ALERT_LEVEL = "00002a06-0000-1000-8000-00805f9b34fb";

	@Override
	public String getServiceUUID() {
		return UUID_SERVICE;
	}

	@Override
	public String getDataReadUUID() {
		return null;
	}

	@Override
	public String getDataWriteUUID() {
		return UUID_ALERT_LEVEL;
	}

	@Override
	public String getNotifyUUID() {
		return null;
	}

	/**
	 * Returns true in every case, since it only queues the write and never sees the write's
	 * outcome.
	 */
	public boolean alert() {
		boolean ret = true;
		write(getConfigValues(true));
		return ret;
	}
}
