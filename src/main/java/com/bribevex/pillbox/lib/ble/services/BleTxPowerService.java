package com.bribevex.pillbox.lib.ble.services;

/**
 * @hide
 */
public class BleTxPowerService extends BleService {
	/**
	 * Standard Tx Power service. Every UUID getter returns null, so requests without an explicit
	 * UUID are dropped.
	 */
	public static String UUID_SERVICE = "00001804-0000-1000-8000-00805f9b34fb";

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
		return null;
	}

	@Override
	public String getNotifyUUID() {
		return null;
	}

}
