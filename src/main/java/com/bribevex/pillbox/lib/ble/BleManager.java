/*
 * Drives one GATT link at a time through connect, service discovery, notification setup and then
 * key pairing. Each step starts from the callback of the step before, and callbacks from any
 * BluetoothGatt other than the current mGatt are ignored. Outgoing UART frames wait in mOrder, and
 * the mWriting flag lets only one write be outstanding at a time. Scans share mScan and mHeard,
 * and a posted timeout ends each scan. closeGatt is the single teardown point: it nulls mGatt
 * first, which is how a deliberate close differs from a lost link.
 */
package com.bribevex.pillbox.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.bribevex.pillbox.lib.Helper.BleAdvertiseScanData;
import com.bribevex.pillbox.lib.Helper.CMDHelper;
import com.bribevex.pillbox.lib.Helper.OrderContent;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.ble.services.BleBatteryService;
import com.bribevex.pillbox.lib.ble.services.BleDeviceInformationService;
import com.bribevex.pillbox.lib.ble.services.BleImmediateAlertService;
import com.bribevex.pillbox.lib.ble.services.BleLinkLossService;
import com.bribevex.pillbox.lib.ble.services.PillboxUartService;
import com.bribevex.pillbox.lib.cmd.HexHelper;
import com.bribevex.pillbox.lib.cmd.PillboxCmdDispatcher;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owner of the GATT link to the pill box. It connects and discovers the services, hands CMDHelper
 * their characteristics, writes UART frames one at a time in queue order, passes UART
 * notifications to PillboxCmdDispatcher, pairs by key, and reports link and scan events to the
 * service's handler: 1/15 box heard, 2 scan timeout, 3 paired, 5 link lost, 6 connect failed,
 * 21 battery level.
 */
public class BleManager {
	private final String TAG = getClass().getSimpleName();

	private static final UUID UART_SERVICE = UUID.fromString(PillboxUartService.UUID_SERVICE);
	private static final UUID UART_WRITE = UUID.fromString(PillboxUartService.UUID_UART_WRITE);
	private static final UUID UART_NOTIFY = UUID.fromString(PillboxUartService.UUID_UART_NOTIFY);
	private static final UUID BATTERY_SERVICE = UUID.fromString(BleBatteryService.UUID_SERVICE);
	private static final UUID INFO_SERVICE = UUID.fromString(BleDeviceInformationService.UUID_SERVICE);
	private static final UUID ALERT_SERVICE = UUID.fromString(BleImmediateAlertService.UUID_SERVICE);
	private static final UUID LINK_LOSS_SERVICE = UUID.fromString(BleLinkLossService.UUID_SERVICE);
	/**
	 * uuid16 expands a 16-bit Bluetooth SIG short id onto the standard Bluetooth base UUID; these
	 * are the standard characteristic and descriptor ids matching the constant names.
	 */
	private static final UUID BATTERY_LEVEL = uuid16("2a19");
	private static final UUID SERIAL_NUMBER = uuid16("2a25");
	private static final UUID FIRMWARE_REVISION = uuid16("2a26");
	private static final UUID ALERT_LEVEL = uuid16("2a06");
	private static final UUID CLIENT_CONFIG = uuid16("2902");

	/**
	 * The states are ordered, and isBleConnected relies on that with >=, so a link in
	 * STATE_DISCOVERIED also counts as connected.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_DISCOVERIED = 3;

	// A scan is either none, the pairing scan, or a random scan for a device type (0 FM, 1 FMC).
	private static final int SCAN_NONE = -1;
	/**
	 * Random scans use the device type itself as the scan mode, so SCAN_PAIR must differ from both
	 * device-type values and from SCAN_NONE.
	 */
	private static final int SCAN_PAIR = 2;
	/**
	 * Scan length in milliseconds: after 10 s mScanTimeout stops the scan and reports code 2.
	 */
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Set in the constructor, so it is null until a BleManager is built and afterwards holds the
	 * most recently built one.
	 */
	private static BleManager mInstance;

	private final Context mContext;
	private final Handler mHandler;
	private final DeviceSettings mSettings;
	private final BluetoothAdapter mAdapter;
	private final OrderContent mOrder = new OrderContent();
	/**
	 * A single thread runs pairing and whatever CMDHelper submits in submission order, off the
	 * GATT callback thread; the same pool is handed to CMDHelper again on close.
	 */
	private final ExecutorService mPool = Executors.newSingleThreadExecutor();
	/**
	 * Addresses already reported in the current pairing scan; startScan clears it.
	 */
	private final Set<String> mHeard = new HashSet<String>();

	/**
	 * Volatile because GATT callbacks, scan callbacks and callers read it from different threads;
	 * it is replaced only inside the synchronized connect and closeGatt.
	 */
	private volatile BluetoothGatt mGatt;
	private volatile int mState = STATE_DISCONNECTED;
	private BluetoothGattCharacteristic mWriter;
	/**
	 * True from the moment a frame is handed to writeCharacteristic until its
	 * onCharacteristicWrite arrives or the write call fails.
	 */
	private boolean mWriting;
	private int mScan = SCAN_NONE;

	public BleManager(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mSettings = new DeviceSettings(context);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mInstance = this;
	}

	public static BleManager getInstance() {
		return mInstance;
	}

	private static UUID uuid16(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	public BluetoothAdapter getAdapter() {
		return mAdapter;
	}

	public BluetoothGatt getGatt() {
		return mGatt;
	}

	public boolean isBleDisconnected() {
		return mState == STATE_DISCONNECTED;
	}

	public boolean isBleConnected() {
		return mState >= STATE_CONNECTED;
	}

	public boolean isBleDiscoveried() {
		return mState == STATE_DISCOVERIED;
	}

	/**
	 * The key is not sent here: once the UART is ready, DeviceService.validAppKey sends the stored one.
	 */
	public synchronized boolean connect(String address, byte[] appKey) {
		MyLog.v(TAG, "connect " + address + " key " + HexHelper.encodeHexStr(appKey));
		// In these cases it returns false and leaves any current link untouched.
		if (mAdapter == null || !mAdapter.isEnabled() || address == null) {
			return false;
		}
		// The old link is torn down first, so only one GATT exists, and late callbacks from the
		// old one fail the gatt != mGatt checks.
		closeGatt();
		mState = STATE_CONNECTING;
		// autoConnect false makes a direct connection attempt; the outcome arrives in
		// mGattCallback.onConnectionStateChange.
		mGatt = mAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
		return mGatt != null;
	}

	/**
	 * After a failed connect nothing of the old link is used again.
	 */
	public void setIsValid() {
		closeGatt();
	}

	/**
	 * The link goes down as if lost: the callback reports code 5, and a reconnect follows.
	 */
	public void disconnectBle() {
		// Copied to a local because closeGatt on another thread may null mGatt between the check
		// and the call.
		BluetoothGatt gatt = mGatt;
		if (gatt != null) {
			// Only disconnect is called here: the GATT stays current, so the callback sees the
			// disconnection, runs closeGatt and reports it.
			gatt.disconnect();
		}
	}

	/**
	 * A deliberate close: no code is reported and nothing reconnects.
	 */
	public void closeBleConnect() {
		closeGatt();
	}

	private synchronized void closeGatt() {
		BluetoothGatt gatt = mGatt;
		// Nulling mGatt before disconnect means the disconnection callback fails the gatt != mGatt
		// check, so a deliberate close reports no code.
		mGatt = null;
		mState = STATE_DISCONNECTED;
		mWriting = false;
		clearQuene();
		// CMDHelper is given null for every characteristic and the gatt, keeping only the pool, so
		// no command can reach the closed link.
		CMDHelper.init(null, null, null, null, null, null, null, mPool);
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	public void add(byte[] frame) {
		mOrder.add(frame);
		// If no write is outstanding the new frame goes out immediately; otherwise it waits for
		// the current write to complete.
		sendNext(false);
	}

	public void clearQuene() {
		while (!mOrder.isEmpty()) {
			mOrder.delete();
		}
	}

	// One frame is in flight at a time; the next goes out when the write of the last one is done.
	private synchronized void sendNext(boolean written) {
		// On a completed write, the finished frame is deleted from the queue and the flag is
		// released before the next frame is fetched.
		if (written) {
			mOrder.delete();
			mWriting = false;
		}
		byte[] frame = mOrder.getdata();
		// Nothing is sent while a write is outstanding, when the queue is empty or when there is
		// no link.
		if (mWriting || frame == null || mGatt == null) {
			return;
		}
		mWriting = true;
		mWriter.setValue(frame);
		// A false return means no write callback will come, so the flag is cleared and the whole
		// queue dropped; otherwise the queue would wait forever.
		if (!mGatt.writeCharacteristic(mWriter)) {
			MyLog.e(TAG, "Fail to write " + HexHelper.encodeHexStr(frame));
			mWriting = false;
			clearQuene();
		}
	}

	public boolean scanBle() {
		return startScan(SCAN_PAIR);
	}

	public boolean scanBleRadom() {
		return startScan(DeviceSettings.DEVICE_TYPE_FM);
	}

	public boolean scanBleRadomFMC() {
		return startScan(DeviceSettings.DEVICE_TYPE_FMC);
	}

	private synchronized boolean startScan(int scan) {
		if (mAdapter == null || !mAdapter.isEnabled()) {
			return false;
		}
		// Stopping first cancels any earlier scan and its timeout, so only one timeout is pending
		// at a time.
		stopScan();
		mScan = scan;
		mHeard.clear();
		mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
		return mAdapter.startLeScan(mScanCallback);
	}

	public synchronized void stopScan() {
		// With no scan running this does nothing, so the timeout and found() can call it freely.
		if (mScan == SCAN_NONE) {
			return;
		}
		mScan = SCAN_NONE;
		mHandler.removeCallbacks(mScanTimeout);
		mAdapter.stopLeScan(mScanCallback);
	}

	private final Runnable mScanTimeout = new Runnable() {
		public void run() {
			stopScan();
			// Code 2 is sent after stopScan has set SCAN_NONE, so results arriving late are
			// ignored.
			mHandler.sendEmptyMessage(2);
		}
	};

	private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			BleAdvertiseScanData data = new BleAdvertiseScanData();
			data.process(scanRecord);
			// Only advertisements carrying manufacturer-specific data count as a box; all others
			// are ignored.
			if (data.getManufactorySpecifc() != null) {
				found(device);
			}
		}
	};

	// The pairing scan reports each box once: 1 for the saved box, 15 for a new one. A random scan
	// connects to the first box heard.
	private synchronized void found(BluetoothDevice device) {
		String address = device.getAddress();
		if (mScan == SCAN_PAIR) {
			// Set.add returns false for an address already seen, so a box advertising repeatedly
			// is reported once per scan.
			if (mHeard.add(address)) {
				mHandler.obtainMessage(address.equals(mSettings.getLastAddress()) ? 1 : 15, device).sendToTarget();
			}
		} else if (mScan != SCAN_NONE) {
			// mScan is read for the device type before stopScan resets it to SCAN_NONE; stopScan
			// also makes further results in this scan do nothing.
			mSettings.setDeviceType(mScan);
			mSettings.setLastAddress(address);
			stopScan();
			// connect is also synchronized on this object, and the lock is reentrant, so it runs
			// within the same hold.
			connect(address, mSettings.getAppKey());
		}
	}

	private void pair(BluetoothGatt gatt) {
		// Runs on mPool. On success the box's name is saved and code 3 is sent; on refusal the
		// link is closed only if that gatt is still current, so a link replaced meanwhile is left
		// alone.
		if (DeviceService.getInstance().validAppKey()) {
			mSettings.setLastName(gatt.getDevice().getName());
			mHandler.sendEmptyMessage(3);
		} else if (gatt == mGatt) {
			MyLog.e(TAG, "The box refused the key.");
			closeBleConnect();
			// The app notification is posted to the service handler's thread rather than run on
			// the pool thread.
			mHandler.post(new Runnable() {
				public void run() {
					DeviceService.getInstance().notifyApp(DeviceControlMessage.DEVICE_INVALID_APP_KEY, null);
				}
			});
		}
	}

	private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
		BluetoothGattService s = gatt.getService(service);
		// Returns null when either the service or the characteristic is absent, so CMDHelper
		// receives null for features the box lacks.
		return s == null ? null : s.getCharacteristic(characteristic);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			MyLog.v(TAG, "onConnectionStateChange status " + status + " state " + newState);
			if (gatt != mGatt) {
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mState = STATE_CONNECTED;
				// Discovery starts only after a successful connection; its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The earlier state must be read before closeGatt resets it: a drop after
				// connecting reports 5 (link lost), while a drop during STATE_CONNECTING reports 6
				// (connect failed).
				boolean lost = isBleConnected();
				closeGatt();
				mHandler.sendEmptyMessage(lost ? 5 : 6);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService uart = gatt.getService(UART_SERVICE);
			// Without the UART service nothing is set up, and the link stays in STATE_CONNECTED.
			if (gatt != mGatt || uart == null) {
				MyLog.e(TAG, "No UART service.");
				return;
			}
			mWriter = uart.getCharacteristic(UART_WRITE);
			CMDHelper.init(gatt, mWriter, find(gatt, BATTERY_SERVICE, BATTERY_LEVEL),
					find(gatt, INFO_SERVICE, FIRMWARE_REVISION), find(gatt, ALERT_SERVICE, ALERT_LEVEL),
					find(gatt, INFO_SERVICE, SERIAL_NUMBER), find(gatt, LINK_LOSS_SERVICE, ALERT_LEVEL), mPool);
			BluetoothGattCharacteristic notify = uart.getCharacteristic(UART_NOTIFY);
			// The local call routes notifications to this callback; the client-config descriptor
			// write then tells the box to send them, and its completion arrives in
			// onDescriptorWrite.
			gatt.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(config);
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (gatt != mGatt) {
				return;
			}
			// Commands need the link ready, and pairing blocks until the box answers.
			mState = STATE_DISCOVERIED;
			// GATT callbacks must return quickly, so the blocking pairing runs on the pool.
			mPool.execute(new Runnable() {
				public void run() {
					pair(gatt);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only completions on the UART write characteristic advance the frame queue.
			if (UART_WRITE.equals(characteristic.getUuid())) {
				sendNext(true);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (!UART_NOTIFY.equals(characteristic.getUuid())) {
				return;
			}
			try {
				// A notification the dispatcher rejects or throws on is logged and dropped.
				if (!PillboxCmdDispatcher.getInstance().dispatchNotify(characteristic.getValue())) {
					MyLog.e(TAG, "Fail to dispatch characteristic change event.");
				}
			} catch (CmdInternalException e) {
				MyLog.e(TAG, e.getMessage());
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			UUID uuid = characteristic.getUuid();
			MyLog.v(TAG, "onCharacteristicRead " + uuid + " " + HexHelper.encodeHexStr(value));
			if (BATTERY_LEVEL.equals(uuid)) {
				// The first byte is the level; it is saved and also sent as code 21 with the value
				// boxed as an Integer.
				mSettings.setBatteryLevel(value[0]);
				mHandler.obtainMessage(21, Integer.valueOf(value[0])).sendToTarget();
			} else if (SERIAL_NUMBER.equals(uuid)) {
				// The serial number and firmware revision are decoded from raw bytes with the
				// platform's default charset.
				mSettings.setDeviceSerialNumber(new String(value));
			} else if (FIRMWARE_REVISION.equals(uuid)) {
				mSettings.setDeviceVersion(new String(value));
			}
		}
	};
}
