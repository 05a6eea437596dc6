package com.bribevex.pillbox.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for the Bluetooth pill box, a device that is not rebuilt here. It plugs into
 * Robolectric's Bluetooth shadows: it advertises while it has no link (its reports reach
 * BluetoothAdapter.startLeScan callbacks on the main looper), takes the GATT connections made to
 * its address, offers the box's services (UART 6e400001/2/3, battery 180F, device information
 * 180A, immediate alert 1802, link loss 1803), keeps its own state (paired key, clock, check
 * points, compartments, settings, weekly plan, dose log) and answers each UART frame from that
 * state as notifications sent from its own radio thread, a little after the write.
 *
 * Use: {@code StandInPillBox box = StandInPillBox.switchOn(address, name)} (also enables the
 * shadow Bluetooth adapter); then {@link #openBox}, {@link #pushDoseRecords}, {@link #dropLink},
 * {@link #setClock} and {@link #switchOff}. The public fields show its state; set key before a
 * connection to make it a box paired with another phone.
 */
public class StandInPillBox {
	private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private static final int F0 = 0xF0, F1 = 0xF1, F2 = 0xF2, F3 = 0xF3, F4 = 0xF4, FF = 0xFF;
	private static final int BOXES = 6;
	/** How long the box takes to answer a frame, in ms. */
	private static final long LATENCY = 120;

	public final String address;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in pill box");
		t.setDaemon(true);
		return t;
	});
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean on = true;
	private volatile Link link;

	// The box's state.
	public volatile String name;
	public volatile byte[] key;
	public volatile int battery = 87, leds, alert, linkLoss, settingBits = 0x01, ring = F0, fillState;
	public volatile int checkPointCount, checkPointMask;
	public volatile boolean upgrading;
	/** How many times the box was told to delay a notification (BD F1), as a snooze tells it. */
	public volatile int delays;
	/** A failed compartment (1 to 6), whose state the box reports as F2, a fault; 0 for none. */
	public volatile int faulty;
	/** Weekly plan items: {dayMask, boxMask, dose12, dose34, dose56, hour, minute}. */
	public volatile List<int[]> plan = Collections.emptyList();
	private long clock = 978307200L, clockAt = System.currentTimeMillis(), lastSync;
	private final List<long[]> checkPoints = new ArrayList<long[]>(); // {box or 0, time}
	private final boolean[] filled = new boolean[BOXES + 1];
	private final long[] taken = new long[BOXES + 1];
	private final int[] lastAdc = new int[BOXES];
	private final List<long[]> doseLog = new ArrayList<long[]>(); // {boxMask, remind, taken}

	private StandInPillBox(String address, String name) {
		this.address = address;
		this.name = name;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		radio.scheduleWithFixedDelay(this::advertise, 0, 200, TimeUnit.MILLISECONDS);
	}

	/** Switches a box on at this address: it enables the phone's Bluetooth, advertises and takes connections. */
	public static StandInPillBox switchOn(String address, String name) {
		return new StandInPillBox(address, name);
	}

	public void switchOff() {
		if (!on) {
			return;
		}
		on = false;
		shadowOf(device).setGattConnectionInterceptor(null);
		dropLink();
		radio.execute(radio::shutdown);
	}

	/** The link is lost, as when the box goes out of range for a moment; it takes the next connection. */
	public void dropLink() {
		radio.execute(() -> {
			Link l = link;
			link = null;
			if (l != null) {
				shadowOf(l.gatt).notifyDisconnection(address);
			}
		});
	}

	/** Sets the box's clock (seconds), as a fresh battery would. */
	public void setClock(long sec) {
		radio.execute(() -> {
			clock = sec;
			clockAt = System.currentTimeMillis();
		});
	}

	/** A compartment (1 to 6) is opened: it is emptied, the opening is logged and its states are pushed. */
	public void openBox(int box) {
		radio.execute(() -> {
			long now = now();
			filled[box] = false;
			taken[box] = now;
			long remind = 0; // the plan's latest time for this compartment today, if any
			for (int[] item : plan) {
				long at = now / 86400 * 86400 + item[5] * 3600 + item[6] * 60;
				if ((item[0] >> weekday(now) & 1) != 0 && (item[1] >> (box - 1) & 1) != 0 && at <= now) {
					remind = Math.max(remind, at);
				}
			}
			doseLog.add(new long[] {1 << (box - 1), remind == 0 ? now : remind, now});
			send(states());
		});
	}

	/** Pushes the logged openings as one dose-record frame (E6) and clears the log. */
	public void pushDoseRecords() {
		radio.execute(() -> {
			int size = 9 * doseLog.size();
			byte[] f = frame(0xE6, size >> 8, size);
			for (long[] r : doseLog) {
				f = plus(f, frame((int) r[0]), time(r[1]), time(r[2]));
			}
			doseLog.clear();
			send(f);
		});
	}

	private long now() {
		return clock + (System.currentTimeMillis() - clockAt) / 1000;
	}

	// Monday is 0; 1 January 1970 was a Thursday.
	private static int weekday(long sec) {
		return (int) ((sec / 86400 + 3) % 7);
	}

	private void advertise() {
		if (!on || link != null) {
			return;
		}
		byte[] n = name.getBytes();
		byte[] record = new byte[11 + n.length];
		System.arraycopy(new byte[] {2, 1, 6, (byte) (n.length + 1), 9}, 0, record, 0, 5);
		System.arraycopy(n, 0, record, 5, n.length);
		System.arraycopy(new byte[] {5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 'P', 'B'}, 0, record, 5 + n.length, 6);
		main.post(() -> {
			for (BluetoothAdapter.LeScanCallback c : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
				c.onLeScan(device, -60, record);
			}
		});
	}

	private void accept(BluetoothGatt gatt) {
		if (!on) {
			return;
		}
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		Link l = new Link(gatt, shadow.getGattCallback());
		shadow.setGattCallback(l);
		for (BluetoothGattService s : l.services) {
			shadow.addDiscoverableService(s);
		}
		shadow.allowCharacteristicNotification(l.tx);
		radio.schedule(() -> {
			if (on && link == null) {
				link = l;
				shadow.notifyConnection(address);
			}
		}, 20, TimeUnit.MILLISECONDS);
	}

	/** One connection: it sits between the phone's GATT and the app's callback. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
		final BluetoothGattCharacteristic rx, tx, alertLevel, linkLossLevel;
		boolean notifying;
		byte[] part; // a weekly plan arriving in pieces

		Link(BluetoothGatt gatt, BluetoothGattCallback app) {
			this.gatt = gatt;
			this.app = app;
			int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
			int read = BluetoothGattCharacteristic.PROPERTY_READ;
			BluetoothGattService uart = service(UART);
			rx = characteristic(uart, UART_RX, write, null);
			tx = characteristic(uart, UART_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
			tx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			characteristic(service(uuid("180f")), uuid("2a19"), read, new byte[] {(byte) battery});
			BluetoothGattService info = service(uuid("180a"));
			characteristic(info, uuid("2a25"), read, ("SN-" + address.replace(":", "")).getBytes());
			characteristic(info, uuid("2a26"), read, "FW 1.2".getBytes());
			alertLevel = characteristic(service(uuid("1802")), uuid("2a06"), write, null);
			linkLossLevel = characteristic(service(uuid("1803")), uuid("2a06"), write | read, new byte[] {0});
		}

		private BluetoothGattService service(UUID id) {
			BluetoothGattService s = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			services.add(s);
			return s;
		}

		private BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID id, int properties, byte[] value) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.setValue(value);
			s.addCharacteristic(c);
			return c;
		}

		// Every callback reaches the app from the radio thread, in order.
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			radio.execute(() -> {
				if (state == BluetoothProfile.STATE_DISCONNECTED && link == this) {
					link = null;
				}
				app.onConnectionStateChange(g, status, state);
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			radio.execute(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			boolean enable = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			radio.execute(() -> {
				notifying = enable;
				app.onDescriptorWrite(g, d, status);
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			radio.execute(() -> app.onCharacteristicRead(g, c, value, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] v = c.getValue().clone();
			radio.execute(() -> app.onCharacteristicWrite(g, c, status));
			radio.schedule(() -> {
				if (c == rx) {
					receive(this, v);
				} else if (c == alertLevel) {
					alert = v[0];
				} else if (c == linkLossLevel) {
					linkLoss = v[0];
					c.setValue(v);
				}
			}, LATENCY, TimeUnit.MILLISECONDS);
		}
	}

	private static UUID uuid(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	/** Sends frames as notifications of at most 20 bytes over the current link. */
	private void send(byte[]... frames) {
		Link l = link;
		if (l == null || !l.notifying) {
			return;
		}
		for (byte[] f : frames) {
			for (int i = 0; i < f.length; i += 20) {
				byte[] piece = Arrays.copyOfRange(f, i, Math.min(f.length, i + 20));
				l.tx.setValue(piece);
				l.app.onCharacteristicChanged(l.gatt, l.tx, piece);
			}
		}
	}

	private static byte[] frame(int... bytes) {
		byte[] f = new byte[bytes.length];
		for (int i = 0; i < f.length; i++) {
			f[i] = (byte) bytes[i];
		}
		return f;
	}

	private static byte[] time(long sec) {
		return frame((int) sec, (int) (sec >> 8), (int) (sec >> 16), (int) (sec >> 24));
	}

	private static long le(byte[] f, int at) {
		long v = 0;
		for (int i = 3; i >= 0; i--) {
			v = v << 8 | f[at + i] & 0xFF;
		}
		return v;
	}

	private int state(int box) {
		return box == faulty ? F2 : filled[box] ? F1 : taken[box] != 0 ? F0 : F4;
	}

	private byte[] states() {
		byte[] f = new byte[1 + 2 * BOXES];
		f[0] = (byte) 0xA9;
		for (int b = 1; b <= BOXES; b++) {
			f[2 * b - 1] = (byte) b;
			f[2 * b] = (byte) state(b);
		}
		return f;
	}

	private long checkPointOf(int box) {
		for (long[] cp : checkPoints) {
			if (cp[0] == box) {
				return cp[1];
			}
		}
		return 0;
	}

	/** Handles one UART frame written by the phone. */
	private void receive(Link l, byte[] f) {
		if (l.part != null) {
			l.part = plus(l.part, f);
			weeklyPlan(l);
			return;
		}
		int param = f.length > 1 ? f[1] & 0xFF : 0;
		switch (f[0] & 0xFF) {
		case 0xBA: // key pairing
			byte[] given = Arrays.copyOfRange(f, 1, 19);
			if (key == null) {
				key = given;
				send(plus(frame(0xBB, F1), key));
			} else {
				send(Arrays.equals(key, given) ? plus(frame(0xBB, F2), key) : frame(0xBB, F3));
			}
			break;
		case 0xA1: // clock: UTC (FM), or local time and a day mask (FMC)
			clock = lastSync = le(f, 1);
			clockAt = System.currentTimeMillis();
			break;
		case 0xC0:
			send(plus(frame(0xC1), time(now())));
			break;
		case 0xCF:
			send(plus(frame(0xD0), time(lastSync)));
			break;
		case 0xB4: // F1 clears the check points, F0 the weekly plan too
			checkPoints.clear();
			checkPointCount = checkPointMask = 0;
			if (param == F0) {
				plan = Collections.emptyList();
			}
			break;
		case 0xA2:
			if (param == FF) {
				checkPointCount = f[2] & 0xFF;
				checkPointMask = f[3] & 0xFF;
			} else {
				int size = param == F1 ? 5 : 4;
				for (int i = 2; i + size <= f.length; i += size) {
					checkPoints.add(new long[] {param == F1 ? f[i] : 0, le(f, i + size - 4)});
				}
			}
			break;
		case 0xB9:
			checkPoints.removeIf(cp -> cp[0] > 0 && (param >> (cp[0] - 1) & 1) != 0);
			break;
		case 0xC8: // the next check point to come, 0 when none
			long next = 0;
			for (long[] cp : checkPoints) {
				if (cp[1] >= now() && (next == 0 || cp[1] < next)) {
					next = cp[1];
				}
			}
			send(plus(frame(0xC9), time(next)));
			break;
		case 0xC2: // a compartment's reminder time, 0 when it has none
			send(plus(frame(0xC3, param), time(checkPointOf(param))));
			break;
		case 0xC6: // whether a compartment holds medicine
			send(frame(0xC7, param, param <= BOXES && filled[param] ? F1 : F0));
			break;
		case 0xE0: // filling: F0 start, F1 cancel, FF done
			fillState = param;
			if (param == FF) {
				for (int b = 1; b <= BOXES; b++) {
					filled[b] |= checkPointOf(b) != 0 || inPlan(b);
				}
			}
			break;
		case 0xAA: // one record per compartment asked for
			for (int b = 1; b <= BOXES; b++) {
				if ((param >> (b - 1) & 1) != 0) {
					send(plus(frame(0xAB, b, state(b)), time(taken[b]), time(checkPointOf(b))));
				}
			}
			break;
		case 0xA8:
			send(states());
			break;
		case 0xA5: // a fresh reading of the compartments' light sensors
			byte[] reading = new byte[1 + BOXES];
			reading[0] = (byte) 0xA6;
			for (int b = 1; b <= BOXES; b++) {
				lastAdc[b - 1] = filled[b] ? 0xC8 : 0x1E;
				reading[b] = (byte) lastAdc[b - 1];
			}
			send(reading);
			break;
		case 0xC4: // the last reading
			byte[] lastReading = new byte[1 + BOXES];
			lastReading[0] = (byte) 0xC5;
			for (int b = 0; b < BOXES; b++) {
				lastReading[b + 1] = (byte) lastAdc[b];
			}
			send(lastReading);
			break;
		case 0x16:
			send(frame(0x17, BOXES));
			break;
		case 0xB7:
			send(frame(0xB8, settingBits, ring));
			break;
		case 0xAE:
			settingBits = param;
			ring = f[2] & 0xFF;
			break;
		case 0xB6:
			name = new String(f, 1, f.length - 1);
			shadowOf(device).setName(name);
			break;
		case 0xA0:
			leds = param;
			break;
		case 0x14: // unpair: the box forgets the phone and its schedule
			key = null;
			checkPoints.clear();
			plan = Collections.emptyList();
			send(frame(0x15, 0));
			break;
		case 0x10: // firmware upgrade, refused on a low battery
			upgrading = battery >= 20;
			send(frame(0x11, upgrading ? 0 : 1));
			break;
		case 0xE5:
			l.part = f;
			weeklyPlan(l);
			break;
		case 0xBD: // a skipped (F0) or delayed (F1) notification: only the delays are counted
			if (param == F1) {
				delays++;
			}
			break;
		default:
			break;
		}
	}

	private boolean inPlan(int box) {
		for (int[] item : plan) {
			if ((item[1] >> (box - 1) & 1) != 0) {
				return true;
			}
		}
		return false;
	}

	/** Takes the weekly plan once all of it has come: [E5 lenHi lenLo {days n {boxes d d d HH MM}*n}*]. */
	private void weeklyPlan(Link l) {
		byte[] f = l.part;
		if (f.length < 3 || f.length < 3 + ((f[1] & 0xFF) << 8 | f[2] & 0xFF)) {
			return;
		}
		l.part = null;
		List<int[]> items = new ArrayList<int[]>();
		boolean ok = f.length == 3 + ((f[1] & 0xFF) << 8 | f[2] & 0xFF);
		for (int i = 3; ok && i + 2 <= f.length; ) {
			int days = f[i] & 0xFF, n = f[i + 1] & 0xFF;
			i += 2;
			ok = days != 0 && days < 0x80 && n <= 14 && i + 6 * n <= f.length;
			for (int k = 0; ok && k < n; k++, i += 6) {
				int[] item = {days, f[i] & 0xFF, f[i + 1] & 0xFF, f[i + 2] & 0xFF, f[i + 3] & 0xFF, f[i + 4], f[i + 5]};
				ok = item[1] != 0 && item[1] < 1 << BOXES && item[5] >= 0 && item[5] < 24 && item[6] >= 0 && item[6] < 60;
				items.add(item);
			}
		}
		if (ok) {
			plan = Collections.unmodifiableList(items);
		}
		send(frame(0xE7, ok ? F1 : F0, ok ? items.size() : 0));
	}

	private static byte[] plus(byte[]... parts) {
		byte[] r = new byte[0];
		for (byte[] p : parts) {
			r = Arrays.copyOf(r, r.length + p.length);
			System.arraycopy(p, 0, r, r.length - p.length, p.length);
		}
		return r;
	}
}
