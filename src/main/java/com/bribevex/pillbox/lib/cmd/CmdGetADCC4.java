/*
 * Sends a request with no parameters. When notify packets arrive, it keeps the raw packet list and
 * forwards it to the app as DeviceControlMessage.LASTADC. getADC returns the stored list.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;

import java.util.List;

public class CmdGetADCC4 extends PillboxCmd {
	/**
	 * Null until processNotifyData has run.
	 */
	private List<byte[]> result = null;

	public CmdGetADCC4() {

	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_GET_DOSAGE_ADC;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_GET_NOTIFY_DOSAGE_ADC;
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
		// Nothing is parsed or validated here; the packets are passed on undecoded.
		DeviceService.getInstance().notifyApp(DeviceControlMessage.LASTADC, result);
	}


	public List<byte[]> getADC() {
		return result;
	}

}
