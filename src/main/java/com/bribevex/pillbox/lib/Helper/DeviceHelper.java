/*
 * Stateless helpers for the pillbox link. They convert between numbers and byte arrays, mostly low
 * byte first, and store timestamps as 32-bit second counts. They also map strings to bytes one
 * char per byte, look up the Bluetooth adapter, and format times.
 */
package com.bribevex.pillbox.lib.Helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.Calendar;

public class DeviceHelper {
	
	public final static String TAG = "DeviceHelper";

	public final static int INVALID_BATTERY_LEVEL = -1;
	public final static long INVALID_TIMESTAMP = -1;
	
    public static byte[] timeStampToBytes(long timestamp)
    {
        // Milliseconds are dropped and the second count is written low byte first; for example
        // 1,000,000 ms becomes 1000 s = 0x03E8, giving {E8 03 00 00}. Seconds above 32 bits are
        // lost.
        byte[] b = new byte[4];
        timestamp = timestamp / 1000;
        b[0] = (byte) (timestamp & 0xFF);
        b[1] = (byte) ((timestamp >> 8) & 0xFF);
        b[2] = (byte) ((timestamp >> 16) & 0xFF);
        b[3] = (byte) ((timestamp >> 24) & 0xFF);

        return b;
    }
	
    public static long bytesToTimeStamp(byte[] byteArray)
    {
    	long v = 0L;
    	
    	// Each byte is masked to undo sign extension and the four are joined as an unsigned 32-bit
    	// second count, then scaled to milliseconds. {E8 03 00 00} gives 1000 s and so 1,000,000
    	// ms; the milliseconds cut off by timeStampToBytes do not come back.
    	v = (long)byteArray[0]&0xFF | (((long)byteArray[1])&0xFF)<<8 | (((long)byteArray[2])&0xFF)<<16 | (((long)byteArray[3])&0xFF)<<24;
    	v *= 1000;
    	
    	return v;
    }
	
	/**
	 * generate a test time stamp, with a 15 minutes based round up 
	 * XX:00, XX:15, XX:30, XX:45
	 * @param delta delta from now in minutes, positive means future, negative means from the past
	 */
	public static long generateTestTimeStamp(int delta)
	{
		long now = System.currentTimeMillis();

	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(now);
	    
	    // 0. add delta minutes
	    calendar.add(Calendar.MINUTE, delta);

	    // 1. round up minutes field to the next quarter hour
	    int hour = calendar.get(Calendar.HOUR);
	    // Calendar.HOUR is the 12-hour field; when the round-up pushes it from 11 to 12, the
	    // default lenient Calendar carries it into the next half of the day.
	    int minutes = calendar.get(Calendar.MINUTE);

	    // Examples: 10:07 becomes 10:15, 10:15 stays 10:15, and 10:47 becomes 11:00.
	    if (minutes <= 15)
	    {
	    	minutes = 15;
	    }
	    else if (minutes <= 30)
	    {
	    	minutes = 30;
	    }
	    else if (minutes <= 45)
	    {
	    	minutes = 45;
	    }
	    else if (minutes <= 60)
	    {
	    	minutes = 0;
	    	hour++;
	    }
	    
	    // 2. set the time stamp to zero seconds
	    calendar.set(Calendar.HOUR, hour);
	    calendar.set(Calendar.MINUTE, minutes);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);

	    return calendar.getTimeInMillis();
	}
	
	public static void delay(int timer) {
		try {
			Thread.sleep(timer);
		} catch (InterruptedException e) {
			// The wait ends early; the interrupt is kept for the caller to see.
			Thread.currentThread().interrupt();
		}
	}

	public static String getTimestampString(long times) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(times);
		return DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar)
				.toString();
	}
	
	public static BluetoothAdapter getBluetoothAdapter(Context context)
	{
		// getSystemService can return null, and then so does this method, just as it does for a
		// device with no adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null){
			return null;
		}
		return bluetoothManager.getAdapter();
	}
	
	public static boolean CheckBleSupport(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public static BluetoothAdapter EnableBle(Context context) {
		final BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter(context);
		// Returns null when there is no adapter or enable() reports failure.
		if(mBluetoothAdapter == null || !mBluetoothAdapter.enable()) {
			return null;
		}
		return mBluetoothAdapter;
	}
	
	/**
	 * convert mac string to byte array
	 * @param mac mac string
	 */
	public static byte[] MACStringToByteArray(String mac)
	{
	    // Each colon-separated part is read as hex, so "1A:2B:3C:4D:5E:6F" gives {1A 2B 3C 4D 5E
	    // 6F}. Fewer than six parts leave trailing zero bytes, more than six throw
	    // ArrayIndexOutOfBoundsException, and a non-hex part throws NumberFormatException.
	    String[] macAddressParts = mac.split(":");
	    byte[] macAddressBytes = new byte[6];
	    for(int i=0; i<macAddressParts.length; i++){
	        Integer hex = Integer.decode("0x" + macAddressParts[i]);
	        macAddressBytes[i] = hex.byteValue();
	    }
	    
	    return macAddressBytes;
	}
	
	public static String ByteArrayToHexString(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i<bytes.length; i++)
	    {
	        // Each byte is written as two uppercase hex digits and a space, so {0x0A, 0xFF}
	        // becomes "{ 0A FF }"; bytes must not be null.
	        sb.append(String.format("%02X ", bytes[i] & 0xFF));
	    }
		return "{ " + sb.toString() + "}";
	}
	
	public static String ByteArrayToString(byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}
		
		String value = "";
		
		for (int i=0; i<bytes.length; i++)
	    {
	        // Each byte 0-255 becomes the char with the same code, so StringToByteArray gives the
	        // bytes back for any string whose chars are all below 256.
	        value += (char)(bytes[i] & 0xFF);
	    }
		
		return value;
	}
	
	public static byte[] StringToByteArray(String string)
	{
		if (string == null)
		{
			return null;
		}
		
		ArrayList<Byte> array = new ArrayList<Byte>();
		
		char[] chars = string.toCharArray();
		for (char ch : chars) {
		      array.add((byte) ((byte)ch&(0xFF)));
		}
		
		byte[] values = new byte[array.size()];
		
		for (int i=0; i<array.size(); i++)
		{
			values[i] = array.get(i);
		}
		
		return values;
	}
	
	/**
	 * compare two byte array
	 */
	public static boolean ByteArrayCompare(byte[] data1, byte[] data2)
	{
		// Two empty arrays count as different here even though their contents match.
		if (data1 == null || data2 == null || data1.length == 0 || data2.length == 0)
		{
			return false;
		}
		
		if (data1.length != data2.length)
		{
			return false;
		}
		
		for (int i=0; i<data1.length; i++)
		{
			if (data1[i] != data2[i])
			{
				return false;
			}
		}
		
		return true;
	}
	
    public static byte[] SubArray(byte[] input, int offest, int length) {
    	
    	if (input == null || input.length == 0)
    	{
    		return null;
    	}
    	
    	byte bt[] = null;
    	int copyLength = length;
    	
    	/* clamp the copied part, and the result, to the end of the input */
    	if ((offest + length) > input.length)
    	{
    		copyLength = input.length - offest;
    		MyLog.v(TAG, "Short length from " + length + " to " + copyLength);
    	}
        bt = new byte[copyLength];

        for (int i = offest; i < (offest+copyLength); i++) {
            bt[i - offest] = input[i];
        }

        return bt;
    }
    
	public static int bytesToInt(byte[] src) {
	     int value;    
	     // Little-endian, the inverse of intToByte; src needs at least four bytes, and {01 00 00
	     // 80} gives 0x80000001, a negative int.
	     value = ((src[0] & 0xFF) 
	    		 | ((src[1] & 0xFF)<<8) 
	     	     | ((src[2] & 0xFF)<<16) 
	     	     | ((src[3] & 0xFF)<<24));
	     return value;
	}
	/*
     * int to byte[] 
     */
	public static byte[] intToByte(int number) { 
	      byte[] b = new byte[4];   
	      b[0] = (byte) (number & 0xFF);             
	      b[1] = (byte) ((number >> 8) & 0xFF);    
	      b[2] = (byte) ((number >> 16) & 0xFF);   
	      b[3] = (byte) ((number >> 24) & 0xFF);  
	      return b;
	} 
	
	public static byte[] combineTowBytes(byte[] source,byte[] newBytes){
		// The result holds the bytes of source followed by those of newBytes; neither array may be
		// null.
		byte[] result = new byte[source.length + newBytes.length];
        System.arraycopy(source, 0, result, 0, source.length);
        System.arraycopy(newBytes, 0, result, source.length, newBytes.length);
		return result;
    }
	
	public static long bytes2Long(byte[] byteNum) {
		long num = 0;
		// Unlike the helpers above, this reads the first eight bytes high byte first, so {00 .. 00
		// 01} gives 1; byteNum needs at least eight bytes.
		for (int ix = 0; ix < 8; ++ix) {
			num <<= 8;
			num |= (byteNum[ix] & 0xff);
		}
		return num;
	}
}
