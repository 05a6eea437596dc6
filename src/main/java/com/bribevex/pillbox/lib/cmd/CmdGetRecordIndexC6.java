/*
 * Sends one cage byte as the only write parameter and forwards the raw notify packets to the app
 * as DeviceControlMessage.BOXREMINDERORDER. getADC returns the stored packets.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;

import java.util.List;

public class CmdGetRecordIndexC6 extends PillboxCmd {

	/**
	 * Null until a reply has been processed.
	 */
	private List<byte[]> result = null;

	public CmdGetRecordIndexC6(byte cageNumber) {
		super();
		setWriteParams(new byte[] { cageNumber });
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_GET_DOSAGE_REMINDER_BOX;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_GET_NOTIFY_DOSAGE_REMINDER_BOX;
	}

	@Override
	public String getName() {
		return "Get Next Check Point";
	}

	/**
	 * 
	 * @throws CmdInternalException
	 *             if data is invalid.
	 */
	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		result = getNotifyDataList();
		 // The packets are passed on undecoded.
		 DeviceService.getInstance().notifyApp(DeviceControlMessage.BOXREMINDERORDER, result);
	}


	public List<byte[]> getADC() {
		return result;
	}

}
