/*
 * Sends caller-supplied bytes as the write parameters, with no command id of its own. Whatever the
 * device replies is kept and forwarded to the app under the box reminder order message.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;

import java.util.List;

/**
 * @ClassName: CmdWrite 
 * @Description: 写入原始数据
 *
 */
public class CmdWrite extends PillboxCmd {

	private List<byte[]> result;
	public CmdWrite(byte[] data){
		setWriteParams(data);
	}
	@Override
	public Byte getWriteCmdId() {
		// Returning null leaves the frame defined only by the raw data passed to the constructor.
		return null;
	}

	@Override
	public byte getNotifyCmdId() {
		return INVALID_CMD_ID;
	}
	
	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		result = getNotifyDataList();
		DeviceService.getInstance().notifyApp(DeviceControlMessage.BOXREMINDERORDER, result);
	}
	
	/**
	 * Returns the last reply list, or null before any reply has been processed.
	 */
	public List<byte[]> getADC(){
		return result;
	}

	@Override
	public String getName() {
		return "Get Next Check Point";
	}

}
