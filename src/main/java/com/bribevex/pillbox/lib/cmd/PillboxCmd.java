/*
 * Models each request and reply exchange with the pill box as a command object: static tables map
 * command id bytes to command classes, a write is the id byte followed by optional parameters, and
 * each instance collects the notifications the device sends back. execute() checks that the
 * service, BLE manager, GATT and UART writer exist and sends the write through CMDHelper. If a
 * notify id is defined, it then blocks in PillboxCmdDispatcher until the expected number of
 * notifications arrives. processNotifyData() then forwards the collected list to the app through
 * DeviceService. The dispatcher also builds commands from notify_map with Class.newInstance for
 * notifications nobody waits for, so those classes need an accessible no-argument constructor.
 */
package com.bribevex.pillbox.lib.cmd;

import android.annotation.SuppressLint;

import com.bribevex.pillbox.lib.Helper.CMDHelper;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public abstract class PillboxCmd {
	/**
	 * Resolved at runtime, so log lines carry the concrete subclass name rather than PillboxCmd.
	 */
	private final String TAG = this.getClass().getSimpleName();	

    /**
     * Sentinel for both "no write id" and "no notify id"; the base getters return it, so a
     * subclass that overrides neither sends nothing and waits for nothing.
     */
    protected final byte INVALID_CMD_ID = -1;
    
	/**
	 * The maps below are filled with these values once, at class load, so assigning one of these
	 * fields later would not change which class a byte resolves to.
	 */
	public static byte CMD_ID_NOTIFY_GET_DOSAGE_RECORD_C = (byte) 0xE6;
	public static byte CMD_ID_WRITE_SYNC_WEEKLY_CYCLE_DATA = (byte) 0xE5;
	public static byte CMD_ID_WRITE_FILL_PILLBOX_STATE = (byte) 0xE0;
	public static byte CMD_ID_NOTIFY_SYNC_WEEKLY_CYCLE_DATA = (byte) 0xE7;
	
	public static byte CMD_ID_GET_DOSAGE_REMINDER_TIME = (byte) 0xc2;
	public static byte CMD_ID_GET_DOSAGE_ADC = (byte) 0xC4;
	public static byte CMD_ID_WRITE_GET_ADC = (byte) 0xA5;
	public static byte CMD_ID_NOTIFY_GET_ADC = (byte) 0xA6;
	public static byte CMD_ID_GET_DOSAGE_REMINDER_BOX = (byte) 0xC6;
	public static byte CMD_ID_GET_NOTIFY_DOSAGE_REMINDER_BOX = (byte) -57;//0xC7;
	public static byte CMD_ID_GET_NOTIFY_DOSAGE_ADC = (byte) -59;//0xC5;
	public static byte CMD_ID_GET_NOTIFY_DOSAGE_REMINDER_TIME = (byte) -61;;//0xC3
	public static byte CMD_ID_GET_LAST_SYC = (byte) 0xCF;
	public static byte CMD_ID_NOTIFY_LAST_SYC = (byte) 0xD0;

	public static byte CMD_ID_REMOVE_DEVICE = (byte) 0x14;
	public static byte CMD_ID_REMOVE_DEVICE_NOTIFY = (byte) 0x15;

	public static byte CMD_ID_GET_CAGE_NUMBER = (byte) 0x16;// 请求cage number
	public static byte CMD_ID_GET_CAGE_NUMBER_NOTIFY = (byte) 0x17;  // notify request cage num

	public static byte CMD_ID_WRITE_DEVICE_UPGRADE = (byte) 0x10;
	public static byte CMD_ID_NOTIFY_DEVICE_UPGRADE = (byte) 0x11;
	
	public static byte CMD_ID_WRITE_GET_SETTING_INFO = (byte) 0xB7;
	public static byte CMD_ID_WRITE_SET_SETTING_INFO = (byte) 0xAE;
	public static byte CMD_ID_WRITE_GET_DOSAGE_RECORD = (byte) 0xAA;
	public static byte CMD_ID_WRITE_SET_NAME = (byte) 0xB6; //set device name
	public static byte CMD_ID_WRITE_SYNC_CHECKPOINTS = (byte) 0xA2;
	public static byte CMD_ID_WRITE_CLEAR_CHECKPOINTS = (byte) 0xB4;
	public static byte CMD_ID_WRITE_CLEAR_ONE_CHECKPOINT =(byte) 0xB9;
	public static byte CMD_ID_WRITE_GET_NEXT_CHECKPOINT = (byte) 0xC8;
	public static byte CMD_ID_WRITE_GET_CURRENT_TIME = (byte) 0xC0;
	public static byte CMD_ID_WRITE_GET_DOSAGE_STATE = (byte) 0xA8;
	public static byte CMD_ID_WRITE_KEY_PAIR = (byte) 0xBA;
	
	public static byte CMD_ID_WRITE_SKIPPED_OR_DELAY_NOTIFICATION = (byte) 0xBD;
	public static byte CMD_ID_NOTIFY_GET_SETTING_INFO =(byte) 0xB8;

	public static byte CMD_ID_NOTIFY_GET_DOSAGE_RECORD = (byte) 0xAB;
	public static byte CMD_ID_NOTIFY_GET_NEXT_CHECKPOINT = (byte) 0xC9;
	public static byte CMD_ID_NOTIFY_GET_CURRENT_TIME = (byte) 0xC1;
	public static byte CMD_ID_NOTIFY_GET_DOSAGE_STATE = (byte) 0xA9;
	public static byte CMD_ID_NOTIFY_KEY_PAIR = (byte) 0xBB;

	private List<byte[]> mNotifyData = new ArrayList<byte[]>();
	private byte[] mWriteParams = null;
	
	/**
	 * Keyed by boxed Byte; a lookup with a primitive byte autoboxes, and Byte.equals matches by
	 * value. A class can sit in both maps when it handles both its write and its reply.
	 */
	private static HashMap<Byte, Class<?>> write_map = new HashMap<Byte, Class<?>>();
	private static HashMap<Byte, Class<?>> notify_map = new HashMap<Byte, Class<?>>();
	
	static{
		/* The first section register the write command class*/
		write_map.put(CMD_ID_WRITE_SKIPPED_OR_DELAY_NOTIFICATION, CmdSetSkippedOrDelayNotificationBD.class);
		write_map.put(CMD_ID_WRITE_KEY_PAIR, CmdKeyPairBA.class);
		write_map.put(CMD_ID_WRITE_GET_DOSAGE_RECORD, CmdGetDosageRecordAA.class);
		write_map.put(CMD_ID_WRITE_GET_SETTING_INFO, CmdGetSettingInfoB7.class);
		write_map.put(CMD_ID_WRITE_SET_SETTING_INFO, CmdSetSettingInfoAE.class);
		write_map.put(CMD_ID_WRITE_SET_NAME, CmdSetNameB6.class);
		write_map.put(CMD_ID_WRITE_SYNC_CHECKPOINTS, CmdSetCheckPointsA2.class);
		write_map.put(CMD_ID_WRITE_CLEAR_CHECKPOINTS, CmdClearCheckPointsB4.class);
		write_map.put(CMD_ID_WRITE_CLEAR_ONE_CHECKPOINT, CmdClearOneCheckPointByIndexB9.class);
		write_map.put(CMD_ID_WRITE_GET_NEXT_CHECKPOINT, CmdGetNextCheckPointC8.class);
		write_map.put(CMD_ID_WRITE_GET_CURRENT_TIME, CmdGetCurrentTimeC0.class);
		write_map.put(CMD_ID_WRITE_GET_DOSAGE_STATE, CmdGetDosageStateA8.class);

		write_map.put(CMD_ID_WRITE_FILL_PILLBOX_STATE, CmdFillPillBoxStateE0.class);
		write_map.put(CMD_ID_WRITE_SYNC_WEEKLY_CYCLE_DATA, CmdSetWeeklyCycleDataE5.class);
		
		write_map.put(CMD_ID_GET_DOSAGE_REMINDER_TIME, CmdGetDosageReminderc2.class);
		write_map.put(CMD_ID_GET_DOSAGE_ADC, CmdGetADCC4.class);
		write_map.put(CMD_ID_WRITE_GET_ADC, CmdIrSwitchAdcValueA3.class);
		write_map.put(CMD_ID_GET_DOSAGE_REMINDER_BOX, CmdGetRecordIndexC6.class);
		write_map.put(CMD_ID_GET_LAST_SYC, CmdGetLastSycCF.class);
		
		write_map.put(CMD_ID_REMOVE_DEVICE, CMDRemoveDevice14.class);
		write_map.put(CMD_ID_WRITE_DEVICE_UPGRADE, CmdDeviceUpgrade.class);
		write_map.put(CMD_ID_GET_CAGE_NUMBER, CmdGetCageNumber16.class);
				
		
		/* The second section register the notify command class*/
		
		notify_map.put(CMD_ID_GET_CAGE_NUMBER_NOTIFY, CmdGetCageNumber16.class); 
		notify_map.put(CMD_ID_REMOVE_DEVICE_NOTIFY, CMDRemoveDevice14.class);
		notify_map.put(CMD_ID_NOTIFY_DEVICE_UPGRADE, CmdDeviceUpgrade.class);
		
		notify_map.put(CMD_ID_NOTIFY_LAST_SYC, CmdGetLastSycCF.class);
		notify_map.put(CMD_ID_GET_NOTIFY_DOSAGE_REMINDER_BOX, CmdGetRecordIndexC6.class);
		notify_map.put(CMD_ID_NOTIFY_GET_ADC, CmdIrSwitchAdcValueA3.class);
		notify_map.put(CMD_ID_GET_NOTIFY_DOSAGE_ADC, CmdGetADCC4.class);
		notify_map.put(CMD_ID_GET_NOTIFY_DOSAGE_REMINDER_TIME, CmdGetDosageReminderc2.class);
		notify_map.put(CMD_ID_NOTIFY_KEY_PAIR, CmdKeyPairBA.class);
		notify_map.put(CMD_ID_NOTIFY_GET_DOSAGE_RECORD, CmdGetDosageRecordAA.class);
		notify_map.put(CMD_ID_NOTIFY_GET_SETTING_INFO, CmdGetSettingInfoB7.class);
		notify_map.put(CMD_ID_NOTIFY_GET_NEXT_CHECKPOINT, CmdGetNextCheckPointC8.class);
		notify_map.put(CMD_ID_NOTIFY_GET_CURRENT_TIME, CmdGetCurrentTimeC0.class);
		notify_map.put(CMD_ID_NOTIFY_GET_DOSAGE_STATE, CmdGetDosageStateA8.class);
		// Replies with this id are the only ones the dispatcher reassembles from several
		// fragments, using the length in their header (see analysisData).
		notify_map.put(CMD_ID_NOTIFY_GET_DOSAGE_RECORD_C, CmdGetDosageRecordE6.class);


		notify_map.put(CMD_ID_NOTIFY_SYNC_WEEKLY_CYCLE_DATA, CmdSetWeeklyCycleDataE5.class);

	}
	

	

	/**
	 * Every construction clears the dispatcher's pending command, so any wait record it held is
	 * dropped. The dispatcher keeps it across the reflective construction it does for unsolicited
	 * notifications.
	 */
	public PillboxCmd() {
		PillboxCmdDispatcher.getInstance().resetCurrentExecuteCmd();
	}

	/**
	 * The parameters become the bytes after the id in getWriteCmd; they are stored before the
	 * dispatcher reset.
	 */
	public PillboxCmd(byte[] write_params) {
		setWriteParams(write_params);
		PillboxCmdDispatcher.getInstance().resetCurrentExecuteCmd();
	}

	public DeviceService getDeviceService() {
		return DeviceService.getInstance();
	}
	
	public DeviceSettings getSettings() {
		DeviceService ds = DeviceService.getInstance();
		return ds.getSettings();
	}

	/**
	 * Appends rather than replaces, so a command expecting several notifications sees them in
	 * arrival order; the log prints the array's identity, not its contents.
	 */
	public void addNotifyData(byte[] data) {
		MyLog.println("data="+data.toString());
		mNotifyData.add(data);
		
	}

	public abstract String getName();

	public byte getNotifyCmdId() {
		return INVALID_CMD_ID;
	}

	/**
	 * Returns the live list itself; execute() and processNotifyData() compare its size with
	 * getNotifyDataCount().
	 */
	public List<byte[]> getNotifyDataList() {
		return mNotifyData;
	}

	/**
	 * Boxed so a subclass can return null; getWriteCmd then sends the parameters without a prefix,
	 * and execute() still sends.
	 */
	public Byte getWriteCmdId() {
		return INVALID_CMD_ID;
	}

	public void setWriteParams(byte[] write_params) {
		mWriteParams = write_params;
	}

	public byte[] getWriteParams() {
		return mWriteParams;
	}

	/**
	 * Number of notifications the dispatcher waits for, and the size the collected list must
	 * match; a subclass overrides it when a reply spans several notifications.
	 */
	public int getNotifyDataCount() throws CmdInternalException {
		return 1;
	}

	/**
	 * Example: id 0xB6 with parameters {0x41, 0x42} gives {0xB6, 0x41, 0x42}; with null or empty
	 * parameters the result is just {0xB6}, or {INVALID_CMD_ID} when the id is null.
	 */
	public byte[] getWriteCmd() throws CmdInternalException {
		byte[] cmd = null;
		byte[] params = mWriteParams;

		if (params == null || params.length == 0) {
			return new byte[] { getWriteCmdId() == null ? INVALID_CMD_ID : getWriteCmdId() };
		}

		cmd = new byte[params.length + 1];
		if (getWriteCmdId() != null) {
			cmd[0] = getWriteCmdId();
			System.arraycopy(params, 0, cmd, 1, params.length);
		}else{
			// With a null id the parameter array itself is returned, so exactly the bytes passed
			// to setWriteParams go out.
			cmd = params;
		}

		return cmd;
	}

	/**
	 * Shared by both delivery paths: execute() calls it after a solicited reply, and the
	 * dispatcher calls it on a newly built command for an unsolicited notification. A list whose
	 * size differs from getNotifyDataCount() is rejected before the app sees anything.
	 */
	public void processNotifyData() throws CmdInternalException {
		MyLog.v(TAG, "Process notification data for cmd :" + getName());
		
		List<byte[]> list = getNotifyDataList();
		if (list == null || list.size() != getNotifyDataCount()) {
			throw new CmdInternalException(this, "invalid returned data.");
		}
	
		DeviceService ds = DeviceService.getInstance();
		ds.notifyApp(DeviceControlMessage.RECIVEMSG, list);
	}

	/**
	 * Preconditions are checked in order, and the first missing piece raises CmdInternalException,
	 * so nothing is written unless the GATT connection and the UART writer are in place.
	 */
	public void execute() throws CmdInternalException {
		MyLog.v(TAG, "Execute cmd :" + getName());

		//check pre-conditions
		DeviceService ds = DeviceService.getInstance();
		if( ds == null){
			throw new CmdInternalException(this, "Device service is not ready.");
		}
		
		if( ds.getBleManager() == null){
			throw new CmdInternalException(this, "Ble manager is not ready.");
		}
		
		if( CMDHelper.getGatt() == null){
			throw new CmdInternalException(this, "Ble gatt is not ready.");
		}
		
		if( ds.isDeviceReady() ==false){
			throw new CmdInternalException(this, "device is not connected");
		}		
		
		if(CMDHelper.getWritter() == null){
			throw new CmdInternalException(this, "Ble UART service is not ready.");
		}
		
		/* send write command to device. */
		DeviceHelper.delay(100);

		// Only INVALID_CMD_ID suppresses the write, leaving a notify-only command that just waits.
		// A null id still sends, and because the null test comes first, the Byte is never unboxed
		// when null.
		if ((getWriteCmdId() == null || getWriteCmdId() != INVALID_CMD_ID)	&& CMDHelper.getWritter() != null) {	
			CMDHelper.sendCmd(getWriteCmd());
		}
		
		// Commands without a notify id return right after the write.
		if (getNotifyCmdId() == INVALID_CMD_ID) {
			return;
		}
		
		try {
			// Blocks until the dispatcher has added the expected notifications to this command's
			// list; any exception, including interruption, is rethrown as CmdInternalException.
			PillboxCmdDispatcher.getInstance().executeCmd(this);
			MyLog.d(TAG, "wakeup from notify command");		
			
		} catch (Exception e) {
			MyLog.e(TAG, "Fail to wait notify.");
			e.printStackTrace();
			throw new CmdInternalException(this, "Fail to wait notification.");
		}
		MyLog.println("getNotifyDataList().size() ="+getNotifyDataList().size());
		// If executeCmd returned at once because another command was still pending, this list is
		// empty; with the default count of 1 the check sees 0 != 1 and throws.
		if (getNotifyDataList().size() != getNotifyDataCount()) {
			MyLog.e(TAG, "Expect " + getNotifyDataCount() + " results returned. But only get " + getNotifyDataList().size() + " records");
			throw new CmdInternalException(this, "Invalid result returned.");
		}
		processNotifyData();
	}

	/**
	 * Returns null for an unregistered id; the dispatcher then logs the id and drops the
	 * notification.
	 */
	public static Class<?> getNotifyCmdClass(byte notify_cmd) {
		return notify_map.get(notify_cmd);
	}

	public static Class<?> getWriteCmdClass(byte write_cmd) {
		return write_map.get(write_cmd);
	}

	/**
	 * Returns null when nothing follows the leading command byte, for example {0xAB}; otherwise
	 * hands index 1 and data.length - 1 to DeviceHelper.SubArray.
	 */
	public byte[] getPayload(byte[] data) {
		if (data == null || data.length <= 1)
			return null;

		return DeviceHelper.SubArray(data, 1, data.length - 1);
	}

	/**
	 * An InterruptedException is swallowed, and Thread.sleep has already cleared the thread's
	 * interrupt flag, so callers cannot see the interruption.
	 */
	public void delay() {
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
	}
}
