/*
 * Reads per-cage dosage states. The first notify packet holds a leading byte followed by
 * cage-id/status pairs. These are validated, collected as DosageState objects and posted to the
 * device service as message 9.
 */
package com.bribevex.pillbox.lib.cmd;

import android.os.Message;

import com.bribevex.pillbox.lib.api.DosageState;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class CmdGetDosageStateA8 extends PillboxCmd {
	private final String TAG = this.getClass().getSimpleName();

	private ArrayList<DosageState> mStateList;

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_GET_DOSAGE_STATE;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_GET_DOSAGE_STATE;
	}

	@Override
	public String getName() {
		return "Check dosage status";
	}

	/**
	 * 
	 * @throws CmdInternalException
	 *             if data is invalid.
	 */
	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();

		byte data[];
		List<byte[]> dataList = getNotifyDataList();
		data = dataList.get(0);

		// Needs the leading byte plus at least one more byte.
		if (data == null || data.length < 2) {
			MyLog.e(TAG, "Invalid return data.");
			throw new CmdInternalException(this, "Invalid Parameter");
		}

		// After the leading byte the length must be even: 13 bytes gives 12 data bytes and 6
		// pairs, while 12 bytes is rejected.
		if (((data.length - 1) % 2) != 0) {
			MyLog.e(TAG, "the length of returned data should be even number.");
			throw new CmdInternalException(this, "Invalid Parameter");
		}

		int pairCount = (data.length - 1) / 2;
		MyLog.v(TAG, "Returned " + pairCount + " data.");

		mStateList = new ArrayList<DosageState>();
		for (int i = 0; i < pairCount; i++) {
			int k = i * 2 + 1;
			byte cageId = data[k];
			byte status = data[k + 1];

			MyLog.v(TAG, "Dosage index: " + cageId + " status: " + status);

			// A cage id outside 1..6 aborts with the list partly filled and no message posted.
			if (cageId < 1 || cageId > 6)
				throw new CmdInternalException(this, "Invalid result");

			mStateList.add(new DosageState(cageId, status));
		}
		Message msg = new Message();
		msg.what = 9;
		msg.obj = mStateList;
		getDeviceService().notifyService(msg);
	}

	public List<DosageState> getDosageStateList() {
		// Logs the first six states, then returns the list.
		for (int i = 0; i < 6; i++) {
			MyLog.println(mStateList.get(i).toString());
		}
		return mStateList;
	}

}
