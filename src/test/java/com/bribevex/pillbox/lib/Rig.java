package com.bribevex.pillbox.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.service.DeviceService;
import com.bribevex.pillbox.stub.StandInPillBox;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone side of the tests: the app's DeviceControl bound to DeviceService, and a box in reach. */
final class Rig {
	static final String IMEI = "860000000000001";
	private static final ExecutorService APP = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "app");
		t.setDaemon(true);
		return t;
	});
	private static Rig last;

	final Application app = RuntimeEnvironment.getApplication();
	final StandInPillBox box;
	final DeviceControl control;
	final DeviceService service;
	final List<DeviceControlMessage> messages = new CopyOnWriteArrayList<DeviceControlMessage>();

	/** A box switched on at address, with that address saved as the phone's box or not. */
	Rig(String address, boolean saved) {
		if (last != null) {
			last.service.closeConnectDevice();
			last.box.switchOff();
		}
		last = this;
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		box = StandInPillBox.switchOn(address, "PillBox");
		control = new DeviceControl(app);
		control.addObserver((o, m) -> messages.add((DeviceControlMessage) m));
		if (saved) {
			control.getSettings().setLastAddress(address);
		}
		service = Robolectric.setupService(DeviceService.class);
		Intent bind = new Intent(app, DeviceService.class).putExtra("isFromWelcome", false);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class), service.onBind(bind));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs an app call off the main thread, as the app does, while the main looper runs. */
	static <T> T call(Callable<T> job) throws Exception {
		Future<T> result = APP.submit(job);
		until(result::isDone);
		return result.get();
	}

	static void run(Runnable job) throws Exception {
		call(() -> {
			job.run();
			return null;
		});
	}

	int count(int code) {
		int n = 0;
		for (DeviceControlMessage m : messages) {
			n += m.getMessageCode() == code ? 1 : 0;
		}
		return n;
	}

	/** The latest message with this code, waiting for the n-th one. */
	Object await(int code, int n) {
		until(() -> count(code) >= n);
		Object what = null;
		for (DeviceControlMessage m : messages) {
			what = m.getMessageCode() == code ? m.getWhat() : what;
		}
		return what;
	}

	Object await(int code) {
		return await(code, 1);
	}
}
