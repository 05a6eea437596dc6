/*
 * Requests the infrared switch ADC reading and passes the device's whole reply list to the app
 * under the ADC message. The same list is kept for later reads through getADC.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;

import java.util.List;

/**
 * @ClassName: CmdIrSwitchAdcValueA3
 * @Description: 读取红外开关ADC值
 */
public class CmdIrSwitchAdcValueA3 extends PillboxCmd {
	private List<byte[]> result;

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_GET_ADC;
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_GET_ADC;
	}

	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		result = getNotifyDataList();
		DeviceService.getInstance().notifyApp(DeviceControlMessage.ADC, result);
	}

	/**
	 * Returns null until processNotifyData has run. After that it returns the same list object
	 * that was sent to the app.
	 */
	public List<byte[]> getADC() {
		return result;
	}

	@Override
	public String getName() {
		return "CmdIrSwitchAdcValue";

	}

}
