/*
 * Keeps one process-wide map from a service UUID string to the BleService wrapper built for it.
 * add matches the UUID against each known service class, stores a new instance under the UUID
 * exactly as given, and queues a notify-enable action on it. Unknown UUIDs are logged and skipped.
 */
package com.bribevex.pillbox.lib.ble.services;

import com.bribevex.pillbox.lib.util.MyLog;

import java.util.HashMap;

/**
 * @hide
 */
public class PillboxBleServiceFactory {
	private final String TAG = getClass().getSimpleName();
	
	private HashMap<String, BleService> mPillboxServices = new HashMap<String, BleService>();
	private static PillboxBleServiceFactory mInstance = null;
	public void add(String serviceUUID){
		MyLog.v(TAG, " Add service to factory: " + serviceUUID);
		BleService service = null;
		if( serviceUUID.equalsIgnoreCase(BleGenericAccessService.UUID_SERVICE)){
			service = new BleGenericAccessService();
		} else if( serviceUUID.equalsIgnoreCase(BleGenericAttributeService.UUID_SERVICE)){
			service = new BleGenericAttributeService();
		} else if( serviceUUID.equalsIgnoreCase(BleBatteryService.UUID_SERVICE)){
			service = new BleBatteryService();
		} else if( serviceUUID.equalsIgnoreCase(BleImmediateAlertService.UUID_SERVICE)){
			service = new BleImmediateAlertService();
		} else if( serviceUUID.equalsIgnoreCase(BleTxPowerService.UUID_SERVICE)){
			service = new BleTxPowerService();
		} else if( serviceUUID.equalsIgnoreCase(PillboxUartService.UUID_SERVICE)){
			service = new PillboxUartService();
		} else if( serviceUUID.equalsIgnoreCase(BleDeviceInformationService.UUID_SERVICE)){
			service = new BleDeviceInformationService();
		} else if( serviceUUID.equals(BleLinkLossService.UUID_SERVICE)){
			service = new BleLinkLossService();
		} else {
			MyLog.e(TAG, "uncatched service " + serviceUUID);
			return;
		}
		// The key keeps the caller's casing, so getService must be called with the same string; a
		// repeated add replaces the earlier instance.
		mPillboxServices.put(serviceUUID, service);
		// For services with no notify UUID, this action logs and finishes at once.
		service.enable(true);
	}
	
	public void clear(){
		mPillboxServices.clear();
	}
	
	public BleService getService(String serviceUUID){
		return mPillboxServices.get(serviceUUID);
	}
	
	/**
	 * Creates the single instance on first call, with no locking.
	 */
	public static PillboxBleServiceFactory getInstance(){
		if (mInstance == null) {
			mInstance = new PillboxBleServiceFactory();
		}
		return mInstance;
	}
	
}
