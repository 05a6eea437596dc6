/*
 * Writes a single byte to the link loss service's alert level characteristic and mirrors the
 * chosen on or off state in the device settings.
 */
package com.bribevex.pillbox.lib.ble.services;

import com.bribevex.pillbox.lib.service.DeviceService;

/**
 * @hide
 */
public class BleLinkLossService extends BleService {
	public static String UUID_SERVICE = "00001803-0000-1000-8000-00805f9b34fb";
	private String UUID_WRITE = "00002a06-0000-1000-8000-00805f9b34fb";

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
		return UUID_WRITE;
	}

	@Override
	public String getNotifyUUID() {
		return null;
	}
	
	/**
	 * The setting is stored right after the write is queued, before any write callback confirms
	 * it.
	 */
	public void setStatus(boolean on){
		write(getConfigValues(on));
		DeviceService.getInstance().getSettings().setNeverLostStatus(on);
	}
}
