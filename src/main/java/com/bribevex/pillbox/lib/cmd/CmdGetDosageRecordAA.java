/*
 * Requests dosage records for the cages selected by a bitmask byte and expects one notify packet
 * per set bit. Each packet is parsed into a DosageRecord, and the resulting list replaces the
 * dosage status in the settings.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DosageRecord;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class CmdGetDosageRecordAA extends PillboxCmd {
	private String TAG = this.getClass().getSimpleName();

	private List<DosageRecord> mDosageList;

	public CmdGetDosageRecordAA() {
		// The default mask 0x3f sets the six low bits, so six records are expected.
		super(new byte[] { 0x3f });
	}

	public CmdGetDosageRecordAA(byte dosageChecked) {
		super(new byte[] { dosageChecked });
	}

	@Override
	public Byte getWriteCmdId() {
		return CMD_ID_WRITE_GET_DOSAGE_RECORD;
	}

	@Override
	public byte getNotifyCmdId() {
		return CMD_ID_NOTIFY_GET_DOSAGE_RECORD;
	}

	@Override
	public String getName() {
		return "Get Dosage Record";
	}

	@Override
	public int getNotifyDataCount() throws CmdInternalException {
		// one result is expected per bit set in the parameter byte
		int result = 0;
		// The mask is read from index 1 of the assembled write command.
		byte dosageChecked = getWriteCmd()[1];
		// Counts the set bits of the mask: 0x3f gives 6, and 0x05 gives 2.
		for (int i = 0; i < 16; i++) {
			result += (dosageChecked >> i) & 1;
		}
		return result;
	}

	/**
	 * 
	 * @throws CmdInternalException
	 *             if data is invalid.
	 */
	@Override
	public void processNotifyData() throws CmdInternalException {
		super.processNotifyData();
		MyLog.v(TAG, "expect " + getNotifyDataCount() + " results returned.");
		List<byte[]> dataList = getNotifyDataList();
		mDosageList = new ArrayList<DosageRecord>();

		for (byte[] rawData : dataList) {
			// Packets under 11 bytes are skipped, so the list can hold fewer records than the
			// expected count.
			if (rawData.length < 11) {
				MyLog.v(TAG, "invalid raw dosage data.");
				continue;
			}

			// Packet layout: byte 1 is the cage, byte 2 the status, and bytes 3-6 and 7-10 hold
			// two little-endian timestamps.
			byte cageId = rawData[1];
			byte status = rawData[2];
			// Each byte is masked to 0..255 and shifted into place, low byte first; for example,
			// bytes 01 02 00 00 give 1 + 2*256 = 513. The top byte is shifted as a long.
			long takeTimestamp = (long) (rawData[3] & 0xFF) + ((rawData[4] & 0xFF) << 8) + ((rawData[5] & 0xFF) << 16)
					+ ((long) (rawData[6] & 0xFF) << 24);

			// Check time, built from bytes 7 to 10 in the same low-byte-first order, masking each
			// byte after it is shifted.
			long checkTimestamp = (long) (rawData[7] & 0xFF) 
					+ (long) ((rawData[8] << 8) & 0xFF00)
					+ (long) ((rawData[9] << 16) & 0xFF0000) 
					+ (long) ((rawData[10] << 24) & 0xFF000000);
			// The constructor takes the check time before the take time.
			DosageRecord record = new DosageRecord(cageId, status, checkTimestamp, takeTimestamp);
			MyLog.v(TAG, record.toString());
			mDosageList.add(record);
		}
		getSettings().setDosageStatus(mDosageList);
	}

	public List<DosageRecord> getDosageList() {

		// Logs the first six records, then returns the list.
		for (int i = 0; i < 6; i++) {
			MyLog.println(mDosageList.get(i).toString());
		}
		return mDosageList;
	}

}
