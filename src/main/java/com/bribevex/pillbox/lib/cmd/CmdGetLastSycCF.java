/*
 * Sends a request with no parameters and forwards the raw notify packets to the app under
 * DeviceControlMessage.LASTADC, the same message kind CmdGetADCC4 uses. getADC returns the stored
 * packets.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;

import java.util.List;

public class CmdGetLastSycCF extends PillboxCmd {
	/**
	 * Null until processNotifyData has run.
	 */
	private List<byte[]> result = null;

	public CmdGetLastSycCF() {

	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_GET_LAST_SYC;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_LAST_SYC;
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
		// Nothing is parsed here; the packet list goes out as received.
		DeviceService.getInstance().notifyApp(DeviceControlMessage.LASTADC, result);
	}


	public List<byte[]> getADC() {
		return result;
	}

}
