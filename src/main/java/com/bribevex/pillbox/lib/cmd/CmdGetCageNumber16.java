/*
 * Requests the cage count and stores the second byte of the first notify packet as that number,
 * which is read later through getNumber.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;

import java.util.List;

public class CmdGetCageNumber16 extends PillboxCmd {

	/**
	 * Zero until a reply has been processed.
	 */
	private int number = 0;

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_GET_CAGE_NUMBER;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_GET_CAGE_NUMBER_NOTIFY;
	}

	@Override
	public String getName() {
		return null;
	}

	/**
	 * 
	 * @throws CmdInternalException
	 *             if data is invalid.
	 */
	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		List<byte[]> data_list = getNotifyDataList();
		byte[] data = data_list.get(0);
		// The byte is sign-extended into the int, so values above 0x7f come out negative. Index 1
		// is read with no length check.
		number = data[1];
	}

	public int getNumber() {
		return number;
	}
}
