package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceHelper;

/**
 * Hex text of a frame for the log; "null" for no frame.
 */
public class HexHelper {

	public static String encodeHexStr(byte[] data) {
		return data == null ? "null" : DeviceHelper.ByteArrayToHexString(data);
	}
}
