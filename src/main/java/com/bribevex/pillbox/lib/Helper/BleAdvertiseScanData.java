/*
 * Splits a BLE advertising payload into its type-tagged fields and keeps them in a map keyed by
 * type byte. Calls to process add to that map, so a later field of the same type replaces the
 * earlier one, and getManufactorySpecifc returns the 0xFF entry or null.
 */
package com.bribevex.pillbox.lib.Helper;

import com.bribevex.pillbox.lib.util.MyLog;

import java.util.Arrays;
import java.util.HashMap;

public class BleAdvertiseScanData {
	private final String TAG = getClass().getSimpleName();
	
	private HashMap<Byte, byte[]> mAdvDataMap;
	private static byte TYPE_MANUFACTURER_SPECIFIC = (byte)0xFF;//-1
	
	public BleAdvertiseScanData(){
		mAdvDataMap = new HashMap<>();
	}
	
	public void process(byte[] data){
		int i = 0;
		byte length;
		byte type;
		
		// Each field is a length byte, then a type byte, then length-1 data bytes; for example 03
		// FF 12 34 stores {12 34} under 0xFF and moves i on by 4. Parsing stops at index 31, at a
		// zero length byte, at a negative length, or at a field that would run past the array.
		while ((i <31 ) && (i < data.length) && (data[i] != 0)){
			length = data[i];
			if (length < 1 || i + 1 + length > data.length) {
				break;
			}
			type = data[i+1];
			mAdvDataMap.put(type, Arrays.copyOfRange(data, i+2, i+2+length-1));
			MyLog.v(TAG, "type = " + type + " bytes = " + DeviceHelper.ByteArrayToHexString(mAdvDataMap.get(type)));
			i = i + length + 1;
		}
	}
	
	public byte[] getManufactorySpecifc(){
		return mAdvDataMap.get(TYPE_MANUFACTURER_SPECIFIC);
	}
	
}
