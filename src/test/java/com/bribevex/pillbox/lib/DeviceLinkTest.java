package com.bribevex.pillbox.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DosageRecord;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs and rules that make or break the link itself: scans, key refusal, link loss, removal. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
	private static final String BOX = "C0:FF:EE:00:00:02";

	private static Rig connected() {
		Rig rig = new Rig(BOX, true);
		rig.control.connect(rig.app);
		rig.await(3);
		return rig;
	}

	@Test
	public void pairingScanReportsTheBoxThenTimesOut() {
		Rig rig = new Rig(BOX, false);
		assertTrue(rig.control.startScan(rig.app));
		assertEquals(BOX, ((BluetoothDevice) rig.await(15)).getAddress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		rig.await(2);
	}

	@Test
	public void randomScanConnectsToTheFirstBoxHeard() {
		Rig rig = new Rig(BOX, false);
		rig.control.connect(rig.app);
		rig.await(3);
		assertEquals(BOX, rig.control.getSettings().getLastAddress());
		assertEquals(0, rig.control.getSettings().getDeviceType());
	}

	@Test
	public void aWrongKeyIsRefused() {
		Rig rig = new Rig(BOX, true);
		byte[] otherPhone = Arrays.copyOf("353000000000002".getBytes(), 18);
		rig.box.key = otherPhone;
		rig.control.connect(rig.app);
		rig.await(7);
		assertEquals(0, rig.count(3));
		assertFalse(rig.control.isDeviceConnected());
		assertArrayEquals(otherPhone, rig.box.key);
	}

	@Test
	public void aLostLinkReportsCode4AndReconnects() throws Exception {
		Rig rig = connected();
		long due = System.currentTimeMillis() / 1000 - 3600;
		Rig.run(() -> rig.control.fillPhillM(Arrays.asList(new CheckPoint((byte) 1, due * 1000)), Collections.<Integer>emptyList(), false));
		rig.box.dropLink();
		// Out of reach, box 1 is opened 50:20 after its check point: late, not on time.
		rig.box.setClock(due + 3020);
		rig.box.openBox(1);
		rig.await(4);
		rig.await(3, 2);
		assertTrue(rig.control.isDeviceConnected());
		DosageRecord record = Rig.call(rig.control::getDosageBoxRecord).stream().filter(r -> r.getIndex() == 1).findFirst().get();
		assertEquals(due, record.getLastCheck());
		assertEquals(due + 3020, record.getLastChange(), 2.0);
	}

	@Test
	public void removeDeviceUnpairsAndForgetsTheBox() throws Exception {
		Rig rig = connected();
		assertTrue(Rig.call(() -> rig.control.removeDevice(rig.app)));
		rig.await(16);
		assertNull(rig.box.key);
		assertNull(rig.control.getSettings().getLastAddress());
	}
}
