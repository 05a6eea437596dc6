/*
 * Parses dose history pushed by the device. The first notify packet of at least 12 bytes is split
 * into 9-byte records after a 3-byte header. Each record becomes a DoseRecordModel holding its
 * checkpoint indexes and its reminder and take times. The list is stored in the settings and
 * posted to the device service as message 11; no write command id is overridden here.
 */
package com.bribevex.pillbox.lib.cmd;

import android.os.Message;
import android.util.Log;

import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.api.DoseRecordModel;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CmdGetDosageRecordE6 extends PillboxCmd {


	private List<DoseRecordModel> mRecordModels;

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_GET_DOSAGE_RECORD_C;
	}

	@Override
	public String getName() {
		return "Get Dosage Record";
	}

	/**
	 * 
	 * @throws CmdInternalException
	 *             if data is invalid.
	 */
	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		// Only the first packet long enough to hold a record is parsed:
		// 3 header bytes followed by 9-byte records.
		List<byte[]> dataList = getNotifyDataList();
		for (int i = 0; i < dataList.size(); i++) {
			byte[] rawData = dataList.get(i);
			// 12 bytes is the header plus one record.
			if (rawData.length < 12) {
				continue;
			}
			// For example, a 21-byte packet gives (21 - 3) / 9 = 2 records; trailing bytes that do
			// not fill a whole record are ignored.
			int records = (rawData.length - 3) / 9;
			List<byte[]> list = new ArrayList<>();
			for (int j = 0; j < records; j++) {
				byte[] bytes = new byte[9];
				System.arraycopy(rawData, 3 + 9 * j, bytes, 0, 9);
				list.add(bytes);
			}
			mRecordModels = new ArrayList<>();
			for (int j = 0; j < list.size(); j++) {
				byte[] record = list.get(j);
				//解析逻辑
				String string = Integer.toBinaryString(record[0]);
				StringBuffer stringBuffer = new StringBuffer(string);
				stringBuffer.reverse();
				List<Integer> cpIndexList = new ArrayList<>();
				for (int k = 0; k < stringBuffer.length(); k++) {
					if (stringBuffer.charAt(k) == '1') {
						cpIndexList.add(k + 1);
					}
				}
				// Bytes 1-4 are placed in reverse order after four zero bytes before bytes2Long,
				// and the result is scaled by 1000. Bytes 5-8 are handled the same way for the
				// take time.
				byte[] reminderBytes = {0, 0, 0, 0, record[4], record[3], record[2], record[1]};
				long reminderTime = DeviceHelper.bytes2Long(reminderBytes) * 1000;

				final byte[] takeBytes = {0, 0, 0, 0, record[8], record[7], record[6], record[5]};
				long takeTime = DeviceHelper.bytes2Long(takeBytes) * 1000;

				// 8bit bytes length to long type requires 8 bytes.
				final Calendar c = Calendar.getInstance();
				final TimeZone tz = c.getTimeZone();
				// The local time zone offset at each instant is subtracted from that instant.
				final int deltaTime = tz.getOffset(reminderTime);

				final int deltaTime2 = tz.getOffset(takeTime);
				reminderTime -= deltaTime;
				// A take time of zero is left unadjusted, so it stays zero.
				if (takeTime > 0) {
					takeTime -= deltaTime2;
				}

				DoseRecordModel recordModel = new DoseRecordModel(cpIndexList,reminderTime,takeTime);
				mRecordModels.add(recordModel);
			}
			Log.e("", "recordsize" + mRecordModels.size());
			getSettings().setDoseRecordModels(mRecordModels);
			// Stops after the first usable packet; any later packets are ignored.
			break;
		}

		// Posted even when no packet qualified; obj then holds whatever list was stored before, or
		// null.
		Message msg = new Message();
		msg.what = 11;
		msg.obj = mRecordModels;
		getDeviceService().notifyService(msg);
		return;
	}

	public List<DoseRecordModel> getDoseRecordModels() {
		// Null until a qualifying packet has been parsed; otherwise each record is logged before
		// the list is returned.
		if(mRecordModels==null){
			return null;
		}
		for (int i = 0; i < mRecordModels.size(); i++) {
			MyLog.println(mRecordModels.get(i).toString());
		}
		return mRecordModels;
	}

}
