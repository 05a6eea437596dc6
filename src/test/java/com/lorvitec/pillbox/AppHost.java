package com.lorvitec.pillbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TabHost;

import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.cmd.PillboxCmdDispatcher;
import com.bribevex.pillbox.lib.service.DeviceService;
import com.bribevex.pillbox.stub.StandInPillBox;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.common.ConstantValue;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.stub.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The Android host the app runs in under Robolectric, with the stand-in pill box and the stand-in
 * server: it starts the activities the app starts, in one task, with their lifecycles, launch
 * modes and results, and lets the main looper run on in step with the clock. Bound services are
 * Robolectric's real ones (robolectric.bindRealServices). It adds no behaviour of its own.
 */
public class AppHost implements AutoCloseable {
	public static final String BOX_ADDRESS = "C4:BE:84:00:00:01";
	public static final String BOX_NAME = "PillBox";
	public static final String IMEI = "860000000000001";
	private static final long STEP = 20;

	public final Application app = RuntimeEnvironment.getApplication();
	public final StandInServer server;
	public final StandInPillBox box;
	/** Where each screen is saved as a PNG when it opens, or null. */
	public File screens;
	private final List<Entry> task = new ArrayList<Entry>();
	private int shots;
	private final Set<Thread> threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Entry caller;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}
	}

	/** A phone with the stand-in box in reach; paired: the app has paired with it before. */
	public AppHost(boolean paired) throws IOException {
		server = new StandInServer(0);
		ConstantValue.setServerUrl(server.baseUrl());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
		box = StandInPillBox.switchOn(BOX_ADDRESS, BOX_NAME);
		if (paired) {
			DeviceSettings settings = new DeviceSettings(app);
			settings.setLastAddress(BOX_ADDRESS);
			settings.setLastName(BOX_NAME);
			settings.setDeviceType(DeviceSettings.DEVICE_TYPE_FM);
		}
	}

	/** Starts the app from its launcher icon. */
	public Activity launch() {
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, BoxStartActivity.class.getName()));
		return top();
	}

	/** Starts an activity as the system would for this intent. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent) {
		start(intent, null, -1);
		return (T) top();
	}

	private void start(Intent intent, Entry caller, int requestCode) {
		ComponentName component = intent.getComponent();
		ActivityInfo info;
		Class<? extends Activity> cls;
		try {
			info = app.getPackageManager().getActivityInfo(component, 0);
			cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (Exception e) {
			throw new IllegalStateException("no activity for " + intent, e);
		}
		boolean clearTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		for (int i = task.size() - 1; clearTop && i >= 0; i--) {
			if (task.get(i).activity().getClass() == cls) {
				while (task.size() > i + 1) {
					finishTop();
				}
				Entry existing = task.get(i);
				if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
						|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
					// As on Android, the activity is paused around the new intent.
					existing.controller.pause().newIntent(intent).resume();
					return;
				}
				finishTop();
				break;
			}
		}
		Entry below = task.isEmpty() ? null : task.get(task.size() - 1);
		if (below != null) {
			below.controller.pause();
		}
		Entry entry = new Entry(Robolectric.buildActivity(cls, intent), caller, requestCode);
		task.add(entry);
		entry.controller.setup();
		if (below != null) {
			below.controller.stop();
		}
		idle();
		shoot();
	}

	private void finishTop() {
		Entry top = task.remove(task.size() - 1);
		Activity a = top.activity();
		top.controller.pause();
		Entry below = task.isEmpty() ? null : task.get(task.size() - 1);
		if (top.caller != null && task.contains(top.caller)) {
			ShadowActivity result = shadowOf(a);
			// As the system does: to the activity or fragment that asked, under its request code.
			shadowOf(top.caller.activity()).receiveResult(top.controller.getIntent(),
					result.getResultCode(), result.getResultIntent());
		}
		if (below != null && below.activity() != null && !below.activity().isFinishing()) {
			below.controller.restart().resume();
		}
		top.controller.stop().destroy();
	}

	/** The user picks the main screen's tab with this label: its fragment, once shown. */
	@SuppressWarnings("unchecked")
	public <T extends Fragment> T tab(int label) {
		Activity main = top();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(main.getString(label));
		run(200);
		return (T) main.getFragmentManager().findFragmentByTag(main.getString(label));
	}

	/** The activity on top of the task, or null once the task is empty. */
	public Activity top() {
		return task.isEmpty() ? null : task.get(task.size() - 1).activity();
	}

	/** Runs the main looper, in step with the clock, for this long. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds; false when 30 s pass first. */
	public boolean until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			Entry caller = null;
			int requestCode = -1;
			// Robolectric keeps one list of starts for the whole app: the caller is the screen on top.
			Entry e = task.isEmpty() ? null : task.get(task.size() - 1);
			ShadowActivity.IntentForResult forResult = e == null ? null : shadowOf(e.activity()).peekNextStartedActivityForResult();
			if (forResult != null && forResult.intent == started) {
				shadowOf(e.activity()).getNextStartedActivityForResult();
				if (forResult.requestCode >= 0) {
					caller = e;
					requestCode = forResult.requestCode;
				}
			}
			start(started, caller, requestCode);
		}
		for (int i = task.size() - 1; i >= 0; i--) {
			if (i < task.size() && task.get(i).activity().isFinishing()) {
				if (i == task.size() - 1) {
					finishTop();
				} else {
					task.remove(i).controller.destroy();
				}
			}
		}
		try {
			Thread.sleep(STEP);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Saves the screen on top as a PNG, when screens is set. */
	public void shoot() {
		Activity activity = top();
		if (screens == null || activity == null) {
			return;
		}
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		screens.mkdirs();
		File file = new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Closes the app and switches the box and the server off. */
	@Override
	public void close() throws Exception {
		while (!task.isEmpty()) {
			finishTop();
		}
		DeviceService service = DeviceService.getInstance();
		if (service != null) {
			service.closeConnectDevice();
		}
		box.switchOff();
		server.stop();
		endDeviceWork();
		// The database helper keeps the first context it was given; the next app gets its own.
		Field helper = PillBoxDatabaseHelper.class.getDeclaredField("mInstance");
		helper.setAccessible(true);
		helper.set(null, null);
		// So does the box's command dispatcher: a command left waiting when the box went off
		// would turn away every command of the next app.
		Field dispatcher = PillboxCmdDispatcher.class.getDeclaredField("mInstance");
		dispatcher.setAccessible(true);
		dispatcher.set(null, null);
	}

	/**
	 * The app's threads still in its or the device library's code (the link's set-up, a command
	 * waiting for the box that is gone) end with this app, as with its process, instead of
	 * sending into the next app's link.
	 */
	private void endDeviceWork() throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (threadsBefore.contains(t.getKey())) {
				continue;
			}
			for (StackTraceElement frame : t.getValue()) {
				String cls = frame.getClassName();
				if ((cls.startsWith("com.bribevex.pillbox.lib.") || cls.startsWith("com.lorvitec.pillbox."))
						&& !cls.contains(".stub.")) {
					while (t.getKey().isAlive() && System.currentTimeMillis() < end) {
						t.getKey().interrupt();
						t.getKey().join(50);
					}
					break;
				}
			}
		}
	}
}
