/*
 * Stateless static helpers for talking to a Bluetooth LE device. They pack and unpack timestamps
 * and ints as little-endian bytes, read longs big-endian, and render bytes as hex or as
 * one-char-per-byte text. They also slice, compare and join arrays, find and switch on the
 * Bluetooth adapter, and format or round times. Byte layouts round-trip only through matching
 * pairs, such as timeStampToBytes with bytesToTimeStamp or intToByte with bytesToInt.
 */
package com.bribevex.pillbox.lib.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.Calendar;

public class DeviceHelper {
    public static final String TAG = "DeviceHelper";

    public static final long INVALID_TIMESTAMP = -1;
    public static final int INVALID_BATTERY_LEVEL = -1;

    /**
     * Milliseconds are dropped and only the low 32 bits of the seconds count are kept, lowest byte
     * first, so 1500 ms becomes {0x01, 0x00, 0x00, 0x00}.
     */
    public static byte[] timeStampToBytes(long timeStamp) {
        // the unit is second
        long tmp = timeStamp/1000;
        return new byte[] {
                (byte) (tmp & 0xff),
                (byte) ((tmp >> 8) & 0xff),
                (byte) ((tmp >> 16) & 0xff),
                (byte) ((tmp >> 24) & 0xff)
        };
    }

    /**
     * Reads data[0..3] as unsigned little-endian seconds; the 0xffL masks stop sign extension. It
     * then scales back to milliseconds, so the bytes from timeStampToBytes(1500) come back as
     * 1000. Needs at least four bytes.
     */
    public static long bytesToTimeStamp(byte[] data) {
        long tmp = ((data[3] & 0xffL) << 24) | ((data[2] & 0xffL) << 16) | ((data[1] & 0xffL) << 8) | (data[0] & 0xffL);
        return tmp * 1000;
    }

    // Generate time stamp, which is minute accuracy
    public static long generateTestTimeStamp(int offset) {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // The offset, in minutes, is applied before rounding: at 10:37 an offset of 5 gives 10:42,
        // which the steps below turn into 10:45:00.000.
        calendar.add(Calendar.MINUTE, offset);
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        // Rounds up to a quarter hour and keeps exact quarters. 10:30 stays 10:30, 10:00 becomes
        // 10:15, and any minute past 45 becomes 00 of the next hour.
        if (minute <= 15) {
            minute = 15;
        }
        else if (minute <= 30) {
            minute = 30;
        }
        else if (minute <= 45) {
            minute = 45;
        }
        else if (minute <= 60) {
            hour ++;
            minute = 0;
        }
        // Calendar.HOUR is the 12-hour field; the lenient default Calendar carries an incremented
        // value of 12 into the next half of the day when the time is recomputed.
        calendar.set(Calendar.HOUR, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * An interruption ends the wait early and is kept on the thread for the caller to see.
     */
    public static void delay(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    public static String getTimestampString(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        // Day-month-year with a 24-hour clock, in the default time zone that
        // Calendar.getInstance() uses.
        CharSequence timestampString = DateFormat.format("dd-MM-yyyy HH:mm:ss", c);
        return timestampString.toString();
    }
    static public BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            return null;
        }

        return mBluetoothManager.getAdapter();
    }

    static public boolean CheckBleSupport(Context context) {
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Null when there is no adapter or enable() refuses the request. enable() returns before the
     * radio is on, so the adapter may still be switching on.
     */
    static public BluetoothAdapter EnableBle(Context context) {
        BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter(context);
        if (mBluetoothAdapter == null || !mBluetoothAdapter.enable()) {
            return null;
        }
        return mBluetoothAdapter;
    }

    static public byte[] MACStringToByteArray(String mac) {
        // Each colon-separated part is parsed as hex and byteValue() keeps the low 8 bits, so "AA"
        // gives (byte) 0xAA. Fewer than six parts leave the trailing bytes 0; a seventh part or
        // non-hex text throws.
        String[] mac_byte =  mac.split(":");

        byte[] macArr = new byte[6];
        for(int i = 0;i<mac_byte.length;i++){
            macArr[i] = Integer.decode("0x" + mac_byte[i]).byteValue();

        }
        return macArr;
    }

    // Output data; null gives null
    static public String ByteArrayToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (byte b: data ) {
            // Two uppercase hex digits and a space per byte: {0x01, (byte) 0xAB} gives "{ 01 AB
            // }", and an empty array gives "{ }".
            sb.append(String.format("%02X ", b&0xff));
        }

        return "{ " + sb.toString() + "}";
    }


    // byte配列を文字列型に変換する
    static public String ByteArrayToString(byte[] data) {
        if (data == null){
            return null;
        }
        String text = "";
        // Each byte becomes the char with the same unsigned value 0-255, with no charset decoding,
        // so StringToByteArray gives back exactly these bytes.
        for(byte b: data){
            text += (char) (b & 255);
        }
        return text;
    }

    // String to Byte Array
    static public byte[] StringToByteArray(String data) {
        if (data == null) {
            return null;
        }

        ArrayList<Byte> chars = new ArrayList<Byte>();
        for (char c: data.toCharArray()){
            // Only each char's low 8 bits are kept, so char 0x141 becomes byte 0x41.
            byte b = (byte)(c & 0xff);
            chars.add(b);
        }

        byte[] ret = new byte[chars.size()];
        for (int i = 0; i < chars.size(); i++){
            ret[i] = chars.get(i);
        }

        return ret;
    }

    // Byte配列を比較する
    static public boolean ByteArrayCompare(byte[] data1, byte[] data2) {
        // A null or empty input never matches, even two empty arrays; otherwise both arrays need
        // the same length and the same bytes in order.
        if(data1 == null || data2 == null ||
                data1.length ==0 || data2.length == 0){
            return false;
        }
        if(data1.length != data2.length){
            return false;
        }

        for(int i =0; i < data1.length; i++){
            if(data1[i] != data2[i]){
                return false;
            }
        }
        return true;
    }

    // Byteの一部をコピーする
    static public byte[] SubArray(byte[] origin, int index, int length) {
        if(origin == null || origin.length == 0){
            return null;
        }
        byte[] ret = null;;
        int n = length;
        // A run past the end is cut to what remains: with 10 bytes, index 8 and length 5 copy only
        // bytes 8 and 9. The index itself must lie within the array.
        if(index + length > origin.length){
            n = origin.length - index;
            MyLog.v(TAG, "Short length from "+length+" to "+n);
        }
        ret = new byte[n];

        for(int i = index; i < index + n; i++){
            ret[i - index] = origin[i];
        }

        return ret;
    }


    public static int bytesToInt(byte[] data){

        // Little-endian; the masks drop the sign extension from byte-to-int promotion, so {0x78,
        // 0x56, 0x34, 0x12} gives 0x12345678.
        int addr = data[0] & 0xFF;
        addr |= ((data[1] << 8) & 0xFF00);
        addr |= ((data[2] << 16) & 0xFF0000);
        addr |= ((data[3] << 24) & 0xFF000000);

        return addr;

    }

    public static byte[] intToByte(int input){

        byte[] output=new byte[4];

        // Lowest byte first, the inverse of bytesToInt; each cast keeps just the low 8 bits of the
        // shifted value.
        output[0]=(byte)(input&0xff);
        output[1]=(byte)((input&0xff00)>>8);
        output[2]=(byte)((input&0xff0000)>>16);
        output[3]=(byte)((input&0xff000000)>>24);


        return output;

    }

    public static byte[] combineTowBytes(byte[] data1, byte[] data2){


        byte[] output=new byte[data1.length+data2.length];

        System.arraycopy(data1, 0, output, 0, data1.length);

        System.arraycopy(data2, 0, output, data1.length, data2.length);

        return output;
    }



    public static long bytes2Long(byte[] byteNum) {
        long num = 0;
        // Big-endian, unlike the other readers here: data[0] is most significant, so seven zero
        // bytes followed by 0x01 give 1. Needs at least eight bytes.
        for (int ix = 0; ix < 8; ++ix) {
            num <<= 8;
            num |= (byteNum[ix] & 0xff);
        }


        return num;
    }

}
