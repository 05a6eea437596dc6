package com.bribevex.pillbox.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.api.DosageRecord;
import com.bribevex.pillbox.lib.ble.services.BleBatteryService;
import com.bribevex.pillbox.lib.ble.services.BleDeviceInformationService;
import com.bribevex.pillbox.lib.service.DeviceService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs and rules that make or break the link itself: scans, key refusal, link loss, removal, GATT requests. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
	private static final String BOX = "C0:FF:EE:00:00:02";

	/**
	 * The box address is saved before connecting, unlike the random-scan test; the rig is returned
	 * only after the first message with code 3.
	 */
	private static Rig connected() {
		Rig rig = new Rig(BOX, true);
		rig.control.connect(rig.app);
		rig.await(3);
		return rig;
	}

	@Test
	public void pairingScanReportsTheBoxThenTimesOut() {
		// The first code-15 message carries the BluetoothDevice heard; advancing the main looper
		// 10 s lets the scan's timer run out before a code-2 message is awaited.
		Rig rig = new Rig(BOX, false);
		assertTrue(rig.control.startScan(rig.app));
		assertEquals(BOX, ((BluetoothDevice) rig.await(15)).getAddress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		rig.await(2);
	}

	@Test
	public void aScanNameAddedLaterIsWrittenToTheFile() throws Exception {
		DeviceSettings settings = new DeviceSettings(RuntimeEnvironment.getApplication());
		// The second name is the one checked, so the file must hold more than the first name
		// added.
		settings.addScanName("PillBox");
		settings.addScanName("Kitchen");
		File file = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/PillboxServiceSettings.xml");
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Kitchen"));
	}

	@Test
	public void randomScanConnectsToTheFirstBoxHeard() {
		// With no saved address the box comes only from the scan, and the device type saved for it
		// stays 0.
		Rig rig = new Rig(BOX, false);
		rig.control.connect(rig.app);
		rig.await(3);
		assertEquals(BOX, rig.control.getSettings().getLastAddress());
		assertEquals(0, rig.control.getSettings().getDeviceType());
	}

	@Test
	public void aWrongKeyIsRefused() {
		Rig rig = new Rig(BOX, true);
		// This key comes from a different 15-digit ID than the rig's IMEI, zero-padded to the 18
		// bytes a key takes, so the box should refuse the phone.
		byte[] otherPhone = Arrays.copyOf("353000000000002".getBytes(), 18);
		rig.box.key = otherPhone;
		rig.control.connect(rig.app);
		rig.await(7);
		// After the code-7 message, no code-3 message may have come, and the box still holds the
		// other phone's key rather than being re-keyed.
		assertEquals(0, rig.count(3));
		assertFalse(rig.control.isDeviceConnected());
		assertArrayEquals(otherPhone, rig.box.key);
	}

	@Test
	public void aPhoneThatMayNotReadItsDeviceIdPairsByItsAndroidId() {
		Rig rig = new Rig(BOX, false);
		// With no permission to read the device ID, the key written to the box is the Android ID,
		// padded to 18 bytes the same way an IMEI is.
		shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		Settings.Secure.putString(rig.app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		rig.control.connect(rig.app);
		rig.await(3);
		assertArrayEquals(Arrays.copyOf("9774d56d682e549c".getBytes(), 18), rig.box.key);
	}

	@Test
	public void aLostLinkReportsCode4AndReconnects() throws Exception {
		Rig rig = connected();
		// The time is in seconds, one hour ago; CheckPoint takes milliseconds, hence the
		// multiplication by 1000.
		long due = System.currentTimeMillis() / 1000 - 3600;
		Rig.run(() -> rig.control.fillPhillM(Arrays.asList(new CheckPoint((byte) 1, due * 1000)), Collections.<Integer>emptyList(), false));
		rig.box.dropLink();
		// Out of reach, box 1 is opened 50:20 after its check point: late, not on time.
		rig.box.setClock(due + 3020);
		rig.box.openBox(1);
		// Code 4 marks the lost link, and waiting for a second code-3 message is what proves the
		// reconnect.
		rig.await(4);
		rig.await(3, 2);
		assertTrue(rig.control.isDeviceConnected());
		DosageRecord record = Rig.call(rig.control::getDosageBoxRecord).stream().filter(r -> r.getIndex() == 1).findFirst().get();
		// lastCheck is kept in whole seconds and lastChange may differ by up to 2 s from the
		// opening time set on the box clock.
		assertEquals(due, record.getLastCheck());
		assertEquals(due + 3020, record.getLastChange(), 2.0);
	}

	@Test
	public void removeDeviceUnpairsAndForgetsTheBox() throws Exception {
		Rig rig = connected();
		// removeDevice runs on the app thread, because it waits on the box while the main looper
		// has to keep running.
		assertTrue(Rig.call(() -> rig.control.removeDevice(rig.app)));
		rig.await(16);
		assertNull(rig.box.key);
		assertNull(rig.control.getSettings().getLastAddress());
	}

	@Test
	public void aDisconnectedControlIgnoresBluetoothAndBindsAgain() {
		Rig rig = connected();
		rig.control.registerBluetoothStateChangeReceiver(rig.app);
		rig.control.disconnect();
		rig.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// The code-8 count is taken now so the wait below needs a new message, not the one from
		// the first connect.
		int bound = rig.count(8);
		assertTrue(rig.control.connect(rig.app));
		rig.await(8, bound + 1);
		// The receiver is unregistered so it does not outlive this test's application.
		rig.control.unRregisterBluetoothStateChangeReceiver(rig.app);
	}

	// Nothing gives a BleService a GATT link or a GattExecutor, so these tests run its actions as the
	// executor would and pass its read replies back as the link would.
	private static final String LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

	/** The GATT of a box whose battery level is only notified: reads and writes of it are refused. */
	private static BluetoothGatt notifyOnlyBattery() {
		// The level characteristic has only the notify property and no permissions; it is added as
		// discoverable and services are discovered, so the read and write actions find it.
		BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:03")
				.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
		BluetoothGattService battery = new BluetoothGattService(UUID.fromString(BleBatteryService.UUID_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		battery.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(LEVEL), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
		shadowOf(gatt).addDiscoverableService(battery);
		gatt.discoverServices();
		return gatt;
	}

	@Test
	public void aRefusedGattRequestHoldsNeitherTheQueueNorItsReader() throws Exception {
		Robolectric.setupService(DeviceService.class);
		BluetoothGatt gatt = notifyOnlyBattery();
		BleBatteryService battery = new BleBatteryService() {
			@Override
			public void read(String uuid) {
				// execute must still return true for a refused request; readBatteryLevel then
				// returns 0 rather than blocking until Rig.call's 30 s limit.
				assertTrue(getReadAction(uuid).execute(gatt)); // as GattExecutor runs it
			}
		};
		assertEquals(0, (int) Rig.call(battery::readBatteryLevel));
		assertTrue(battery.getWriteAction(LEVEL, new byte[] {1}).execute(gatt));
	}

	@Test
	public void gattReadsAnsweredBeforeTheWaitWakeTheirReaders() throws Exception {
		Robolectric.setupService(DeviceService.class);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString(LEVEL), BluetoothGattCharacteristic.PROPERTY_READ, 0);
		BleBatteryService battery = new BleBatteryService() {
			@Override
			public void read(String uuid) {
				// The reply arrives inside read, before the reader starts waiting; a null value is
				// answered as a failure, so the first read returns 0 and the read after setting 87
				// returns 87.
				onCharacteristicRead(null, level, level.getValue() == null ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
			}
		};
		assertEquals(0, (int) Rig.call(battery::readBatteryLevel)); // failed, with no value
		level.setValue(new byte[] {87});
		assertEquals(87, (int) Rig.call(battery::readBatteryLevel));
		BleDeviceInformationService info = new BleDeviceInformationService() {
			@Override
			public void read(String uuid) {
				// Whichever uuid is read, the reply is a characteristic with that uuid and the
				// string value getDeviceVersion should return.
				BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_READ, 0);
				c.setValue("FW 1.2");
				onCharacteristicRead(null, c, BluetoothGatt.GATT_SUCCESS);
			}
		};
		assertEquals("FW 1.2", Rig.call(info::getDeviceVersion));
	}
}
