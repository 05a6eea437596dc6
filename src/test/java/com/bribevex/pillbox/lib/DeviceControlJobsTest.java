/*
 * Drives each DeviceControl job against the Rig's box and asserts on what the app reads back and
 * on the state the box records. The Rig is static and built by the first test, so all tests share
 * one connection and whatever box state earlier tests leave. Rig.run and Rig.call run a job, and
 * Rig.call returns its result. Rig.until polls a condition. rig.await waits for a callback code
 * and returns its payload. Tests take rig.count before they act, so they wait for new callbacks
 * and not for ones an earlier test caused.
 */
package com.bribevex.pillbox.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.api.DosageRecord;
import com.bribevex.pillbox.lib.api.DosageState;
import com.bribevex.pillbox.lib.api.DoseRecordModel;
import com.bribevex.pillbox.lib.api.ReminderModel;
import com.bribevex.pillbox.lib.api.SettingInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each DeviceControl job as the app drives it, over one connection to the stand-in box. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlJobsTest {
	private static final String BOX = "C0:FF:EE:00:00:01";
	private static final long HOUR = 3600000;
	/**
	 * Static because JUnit makes a new test instance for each test; an instance field would
	 * connect again every time.
	 */
	private static Rig rig;
	private DeviceControl control;

	@Before
	public void connectOnce() {
		if (rig == null) {
			rig = new Rig(BOX, true);
			rig.control.connect(rig.app);
			// Waits for callback code 3 before any test uses the connection.
			rig.await(3);
		}
		control = rig.control;
	}

	private static List<CheckPoint> checkPoints(long time, int... boxes) {
		CheckPoint[] cps = new CheckPoint[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			// Compartments get times one minute apart: boxes 1, 2, 3 at time, time + 60000, time +
			// 120000.
			cps[i] = new CheckPoint((byte) boxes[i], time + i * 60000);
		}
		return Arrays.asList(cps);
	}

	private long syncClock(int deviceType) throws Exception {
		control.getSettings().setDeviceType(deviceType);
		Rig.run(control::syncCurrentTimestamp);
		// The box clock read back after the sync, in ms, which callers use as the box's now.
		return Rig.call(control::getCurrentTimestamp);
	}

	@Test
	public void connectPairsByKeyAndReadsTheBox() {
		for (int code : new int[] {8, 17, 21, 13}) {
			rig.await(code);
		}
		// Arrays.copyOf pads the IMEI's bytes with zeros, or cuts them, to 18 bytes.
		assertArrayEquals(Arrays.copyOf(Rig.IMEI.getBytes(), 18), rig.box.key);
		DeviceSettings settings = control.getSettings();
		assertEquals(87, settings.getBatteryLevel());
		assertEquals("SN-C0FFEE000001", control.getDeviceSerialNumber());
		assertEquals("FW 1.2", control.getDeviceVersion());
		assertEquals("PillBox", settings.getLastName());
		assertTrue(control.isDeviceConnected());
	}

	@Test
	public void syncTimeThenReadTheClockBack() throws Exception {
		rig.box.setClock(978307200L);
		// The box keeps seconds and the app reports ms: 978307200 s reads back as 978307200000 ms,
		// within 2 s.
		assertEquals(978307200000L, Rig.call(control::getCurrentTimestamp), 2000.0);
		assertEquals(System.currentTimeMillis(), syncClock(DeviceSettings.DEVICE_TYPE_FM), 2000.0);
	}

	@Test
	public void nextCheckPointIsTheEarliestToCome() throws Exception {
		// Dropping the ms part matches the box's one-second steps, so the expected timestamps
		// compare exactly.
		long now = syncClock(DeviceSettings.DEVICE_TYPE_FM) / 1000 * 1000;
		List<CheckPoint> cps = Arrays.asList(new CheckPoint((byte) 1, now - HOUR),
				new CheckPoint((byte) 2, now + 2 * HOUR), new CheckPoint((byte) 3, now + HOUR));
		Rig.run(() -> control.setDeviceCheckPoints(cps, Collections.<Integer>emptyList(), false));
		// The point an hour ago is past and the one two hours ahead comes later, so box 3 at now +
		// HOUR is next. Callback 20 carries the same value.
		assertEquals(now + HOUR, (long) Rig.call(control::getNextCheckPointTimestamp));
		assertEquals(now + HOUR, rig.await(20));
	}

	/** A compartment's reminder time as the debug screen reads it: [C3, box, time]. */
	private long reminder(int box) throws Exception {
		byte[] reply = Rig.call(() -> control.getReminders((byte) box)).get(0);
		// The reply starts with its command byte and the box, followed by four time bytes.
		assertArrayEquals(new byte[] {(byte) 0xC3, (byte) box}, Arrays.copyOf(reply, 2));
		return DeviceHelper.bytesToTimeStamp(Arrays.copyOfRange(reply, 2, 6));
	}

	@Test
	public void checkPointsAreSetClearedAndFilled() throws Exception {
		List<CheckPoint> cps = checkPoints(System.currentTimeMillis() / 1000 * 1000 + HOUR, 1, 2, 3, 4);
		Rig.run(() -> control.notificationDeviceFillPillBoxState(DeviceControl.typeStart));
		Rig.until(() -> rig.box.fillState == 0xF0);
		assertTrue(Rig.call(() -> control.fillPhillM(cps, Arrays.asList(4), false)));
		Rig.until(() -> rig.box.fillState == 0xFF);
		assertEquals(4, rig.box.checkPointCount);
		// Four points were sent, but box 4 is in the list passed to fillPhillM, so the mask has
		// bits for boxes 1 to 3 only: 0b0111.
		assertEquals(0x07, rig.box.checkPointMask);
		assertEquals(cps.get(1).getTimestamp(), reminder(2));
		Rig.run(() -> control.clearDeviceCheckPointByIndex(2));
		assertEquals(0, reminder(2));
		// Clearing index 2 empties box 2 only; box 3 keeps its time.
		assertEquals(cps.get(2).getTimestamp(), reminder(3));
		Rig.run(() -> control.clearDeviceCheckPoints(false));
		assertEquals(0, reminder(3));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dosageRecordsAndStatesFollowTheBox() throws Exception {
		long remind = System.currentTimeMillis() / 1000 * 1000 + HOUR;
		Rig.run(() -> control.fillPhillM(checkPoints(remind, 1, 2), Collections.<Integer>emptyList(), false));
		int code9 = rig.count(9);
		Rig.run(control::checkDosageStatus);
		rig.await(9, code9 + 1);
		assertEquals(DosageState.STATE_HAS_MEDICINE, control.getDosageStatus().get(0).getState());
		rig.box.setClock(978307200L); // 0x3A4FD500: its second byte is past 0x7F
		rig.box.openBox(1);
		List<DosageState> states = (List<DosageState>) rig.await(9, code9 + 2);
		assertEquals(DosageState.STATE_NO_MEDICINE, states.get(0).getState());
		assertEquals(DosageState.STATE_HAS_MEDICINE, states.get(1).getState());
		List<DosageRecord> records = Rig.call(control::getDosageBoxRecord);
		// Six records come back although only two compartments were filled here.
		assertEquals(6, records.size());
		for (DosageRecord r : records) {
			if (r.getIndex() == 1) {
				assertEquals(DosageState.STATE_NO_MEDICINE, r.getState());
				// The last check is the reminder time in seconds. The last change is the clock set
				// just before the box was opened, within 2 s.
				assertEquals(remind / 1000, r.getLastCheck());
				assertEquals(978307200L, r.getLastChange(), 2.0);
			}
		}
	}

	@Test
	public void weeklyPlanIsTakenOrRefused() throws Exception {
		List<ReminderModel> plan = Arrays.asList(new ReminderModel(1, "08:00", "A", 0x1F, 1),
				new ReminderModel(2, "20:30", "B", 0x7F, 2));
		int taken = rig.count(18);
		assertTrue(Rig.call(() -> control.fillPhillC(plan)));
		rig.await(18, taken + 1);
		assertEquals(3, rig.box.plan.size());
		int refused = rig.count(19);
		// The hour 24 is out of range, so the box refuses the plan with callback 19 and keeps the
		// three entries it had.
		Rig.call(() -> control.FMCfillPhillC(Arrays.asList(new ReminderModel(1, "24:30", "C", 0x7F, 3))));
		rig.await(19, refused + 1);
		assertEquals(3, rig.box.plan.size());
	}

	@Test
	public void aTimeTwiceOrTwoPlansAtOneTimeLightTheirOwnBox() throws Exception {
		int taken = rig.count(18);
		assertTrue(Rig.call(() -> control.fillPhillC(Arrays.asList(new ReminderModel(1, "08:00 08:00", "A", 0x7F, 1)))));
		rig.await(18, taken + 1);
		// The second byte of the first plan row: 0x01 after one plan with 08:00 twice, 0x02 after
		// two plans both at 09:00.
		assertEquals(0x01, rig.box.plan.get(0)[1]);
		Rig.call(() -> control.FMCfillPhillC(Arrays.asList(new ReminderModel(1, "09:00", "A", 0x7F, 2),
				new ReminderModel(2, "09:00", "B", 0x7F, 2))));
		rig.await(18, taken + 2);
		assertEquals(0x02, rig.box.plan.get(0)[1]);
	}

	/** Reads the FMC dose records on a thread of its own; returns once it waits for the box's push. */
	private static Thread waitForPush(List<Object> result) {
		Thread reader = new Thread(() -> {
			try {
				result.add(rig.service.getDosageBoxRecordFMC());
			} catch (Exception e) {
				result.add(e);
			}
		});
		reader.start();
		// WAITING means the reader is blocked for the push. Acting while the reader is still
		// RUNNABLE could send the frame before it waits.
		Rig.until(() -> reader.getState() == Thread.State.WAITING);
		return reader;
	}

	@Test
	public void aReadWaitingForItsReplyOutlastsAnInterruptedOneAndAnotherFrame() throws Exception {
		List<Object> result = new CopyOnWriteArrayList<Object>();
		Thread interrupted = waitForPush(result);
		// Whatever the interrupted reader added sits at index 0, which is why the second reader's
		// result is checked at index 1.
		interrupted.interrupt();
		Rig.until(() -> !interrupted.isAlive());
		int code9 = rig.count(9);
		Thread reader = waitForPush(result);
		// Opening box 2 sends another frame, seen as callback 9, while the second reader waits.
		// The reader must not take that frame as its reply.
		rig.box.openBox(2);
		rig.await(9, code9 + 1);
		rig.box.pushDoseRecords();
		Rig.until(() -> !reader.isAlive());
		assertTrue(result.get(1) instanceof List);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pushedDoseRecordsReachTheApp() throws Exception {
		syncClock(DeviceSettings.DEVICE_TYPE_FMC);
		// The clock is synced as FMC, then the type is set back to FM before the push.
		control.getSettings().setDeviceType(DeviceSettings.DEVICE_TYPE_FM);
		for (int i = 0; i < 15; i++) {
			// The last open, i = 14, uses box 1 + 14 % 6 = 3, which the final record reports.
			rig.box.openBox(1 + i % 6);
		}
		int pushed = rig.count(11);
		rig.box.pushDoseRecords();
		List<DoseRecordModel> records = (List<DoseRecordModel>) rig.await(11, pushed + 1);
		assertEquals(15, records.size());
		assertEquals(Arrays.asList(3), records.get(14).getCpIndexList());
		assertEquals(System.currentTimeMillis(), records.get(14).getTackTime(), 3000.0);
	}

	@Test
	public void aSavedDoseRecordWithNoCompartmentIsRestored() {
		// A default DoseRecordModel has no compartment list; reading it back gives an empty list,
		// not null.
		control.getSettings().setDoseRecordModels(Arrays.asList(new DoseRecordModel()));
		assertEquals(Collections.emptyList(), control.getDoseRecordModels().get(0).getCpIndexList());
	}

	@Test
	public void settingsAreWrittenAndReadBack() throws Exception {
		// SettingInfo(false, true, 2) reads back as buzz off, vibration on and ring type 2.
		assertTrue(Rig.call(() -> control.setSettingInfo(new SettingInfo(false, true, 2))));
		SettingInfo read = Rig.call(() -> control.getDeviceService().getSettingInfo());
		assertFalse(read.getBuzzStatus());
		assertTrue(read.getVibrationStatus());
		assertEquals(2, read.getReminderRingType());
	}

	@Test
	public void ledLightsTheCompartment() throws Exception {
		assertTrue(Rig.call(() -> control.enableLED(3)));
		// Compartment 3 is bit 2: 1 << 2 = 0x04.
		Rig.until(() -> rig.box.leds == 0x04);
	}

	@Test
	public void findBoxMakesItAlert() {
		assertTrue(control.findBox());
		Rig.until(() -> rig.box.alert == 2);
	}

	@Test
	public void renameNamesTheBox() throws Exception {
		assertTrue(Rig.call(() -> control.setNewDeviceName("Kitchen")));
		assertEquals("Kitchen", control.getSettings().getLastName());
		Rig.until(() -> "Kitchen".equals(rig.box.name));
		Rig.run(() -> control.setNewDeviceName("PillBox"));
		// The 12-byte name is not taken, so the last name stays "PillBox" from the call before.
		Rig.run(() -> control.setNewDeviceName("\u836f\u76d2\u836f\u76d2")); // 4 chars, 12 bytes in UTF-8
		assertEquals("PillBox", control.getSettings().getLastName());
	}

	@Test
	public void firmwareUpgradeHandshake() throws Exception {
		assertTrue(Rig.call(() -> control.upgradeDevice("/sdcard/pillbox.bin")));
		assertTrue(rig.box.upgrading);
	}

	@Test
	public void debugReadsAnswerFromTheBox() throws Exception {
		byte[] adc = Rig.call(control::getAdc).get(0);
		assertEquals(0xA6, adc[0] & 0xFF);
		byte[] last = Rig.call(control::getLastAdc).get(0);
		// Bytes 1 to 6 of the last ADC reply equal those of the current one.
		assertArrayEquals(Arrays.copyOfRange(adc, 1, 7), Arrays.copyOfRange(last, 1, 7));
		long synced = syncClock(DeviceSettings.DEVICE_TYPE_FM);
		byte[] sync = Rig.call(control::getLastSyc).get(0);
		// Bytes 1 to 4 of the sync reply hold the synced time in the form bytesToTimeStamp reads.
		assertEquals(synced, DeviceHelper.bytesToTimeStamp(Arrays.copyOfRange(sync, 1, 5)), 2000.0);
		Rig.run(() -> control.fillPhillM(checkPoints(synced + HOUR, 6, 5), Collections.<Integer>emptyList(), false));
		assertArrayEquals(new byte[] {(byte) 0xC7, 5, (byte) 0xF1}, Rig.call(() -> control.getRemiderIndex((byte) 5)).get(0));
		rig.box.openBox(5);
		// Opening box 5 changes the third byte of its index reply from 0xF1 to 0xF0.
		assertArrayEquals(new byte[] {(byte) 0xC7, 5, (byte) 0xF0}, Rig.call(() -> control.getRemiderIndex((byte) 5)).get(0));
		// The box reports six compartments.
		assertEquals(6, control.getCageNumber());
	}
}
