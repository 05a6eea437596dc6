package com.lorvitec.pillbox;

import static com.lorvitec.pillbox.BoxJobsTest.DAY;
import static com.lorvitec.pillbox.BoxJobsTest.MINUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.utils.AlarmManagerHelper;
import com.lorvitec.pillbox.utils.MediaUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * The alarms as a user meets them: the pill-time alarm with its notification, the dialog it opens
 * on the main screen and the snooze; the lost-box alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

	/** The user taps the notification: the system hands its intent to the main screen. */
	static void tap(AppHost host, Notification notification) {
		// The PendingIntent's saved intent is started as the system would start it, and 100 ms of
		// looper time lets the screen react to it.
		host.start(shadowOf(notification.contentIntent).getSavedIntent());
		host.run(100);
	}

	/** The alarm set for the pill time goes off, a moment after that time. */
	static void alarmGoesOff(AppHost host, long pillTime) throws Exception {
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// The clock must pass the pill time by half a second first, so the app sees the alarm as
		// arriving after its time.
		assertTrue(host.until(() -> System.currentTimeMillis() > pillTime + 500));
		// Only the alarm due soonest is fired.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		host.run(100);
	}

	/** The user taps the pill-time notification: the main screen asks whether to snooze. */
	static AlertDialog snoozeDialog(AppHost host, PillBoxActivity main, long pillTime) {
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The dialog is found by its full text, so the HH:mm rendering of pillTime must match the
		// app's to the minute.
		tap(host, shadowOf(notifications).getNotification(1));
		return (AlertDialog) BoxJobsTest.dialog(host, main.getString(R.string.notice) + "\r\n"
				+ new java.text.SimpleDateFormat("HH:mm").format(pillTime) + main.getString(R.string.snooze_dlg_message));
	}

	@Test
	public void pillTimeAlarmNotifiesAndSnoozesFromTheDialog() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = BoxJobsTest.launchConnected(host);
			// The pill time is 3 s ahead, and three check points a day apart give the alarm a
			// first and following times.
			long pillTime = System.currentTimeMillis() + 3000;
			BoxJobsTest.reminder(host, "Aspirin", pillTime);
			BoxJobsTest.checkPoints(host, new long[] {pillTime, pillTime + DAY, pillTime + 2 * DAY});
			AlarmManagerHelper.setAlarmForNextCheckPoint(main);
			AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
			ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
			// The first alarm is set exactly at the first check point.
			assertEquals(pillTime, alarm.triggerAtTime);

			// The alarm goes off; the user opens its notification a moment later.
			assertTrue(host.until(() -> System.currentTimeMillis() > pillTime + 500));
			alarm.operation.send();
			host.run(100);
			NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = shadowOf(notifications).getNotification(1);
			assertEquals(main.getString(R.string.take_pill_now), shadowOf(notification).getContentTitle());
			assertEquals("Aspirin  1.0;\n", shadowOf(notification).getContentText());
			AlertDialog snooze = snoozeDialog(host, main, pillTime);
			shadowOf(snooze).clickOnItem(0);
			assertEquals(main.getString(R.string.tip_delay_success), ShadowToast.getTextOfLatestToast());
			alarm = shadowOf(alarms).getNextScheduledAlarm();
			// The snooze is counted from the pill time, not from when the dialog was clicked:
			// pillTime + 30 × MINUTE.
			assertEquals(pillTime + 30 * MINUTE, alarm.triggerAtTime);

			// Half an hour later the reminder comes again, and opens the same dialog.
			alarm.operation.send();
			host.run(100);
			notification = shadowOf(notifications).getNotification(1);
			assertEquals(main.getString(R.string.delay_30_minutes), shadowOf(notification).getContentText());
			tap(host, notification);
			// The dialog opened from the snooze notification must have the same title as the first
			// one.
			BoxJobsTest.dialog(host, shadowOf(snooze).getTitle().toString());
		}
	}

	/** The process is restarted while the snooze runs: the alarm still comes as the snooze. */
	@Test
	public void snoozeAlarmComesAfterTheProcessRestarted() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = BoxJobsTest.launchConnected(host);
			// The pill time is a minute in the past, so the snooze alarm is the only thing due.
			long pillTime = System.currentTimeMillis() - MINUTE;
			BoxJobsTest.reminder(host, "Aspirin", pillTime);
			BoxJobsTest.checkPoints(host, new long[] {pillTime, pillTime + DAY});
			AlarmManagerHelper.setAlarmForSnoozeCheckPoint(main, (byte) 1);
			// A new process starts with the class's static state at its defaults.
			Field snooze = AlarmManagerHelper.class.getDeclaredField("isSnoozeNotification");
			snooze.setAccessible(true);
			// After isSnoozeNotification is set to false, the notification must still carry the
			// snooze text, so the alarm's own intent has to say that it is a snooze.
			snooze.set(null, false);
			AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
			shadowOf(alarms).getNextScheduledAlarm().operation.send();
			host.run(100);
			NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(main.getString(R.string.delay_30_minutes),
					shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
		}
	}

	/** Box 1 holds no check point (left empty at the fill): ignoring box 2's reminder logs box 2. */
	@Test
	public void ignoringTheReminderOfALaterBoxLogsThatBox() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = BoxJobsTest.launchConnected(host);
			long pillTime = System.currentTimeMillis() + 3000;
			BoxJobsTest.reminder(host, "Aspirin", pillTime);
			List<CheckPoint> cps = new ArrayList<CheckPoint>();
			for (long at : new long[] {pillTime, pillTime + DAY}) {
				// The indices start at 2 (cps.size() + 2 gives 2, then 3), so box 1 has no check
				// point.
				CheckPoint cp = new CheckPoint((byte) (cps.size() + 2), at);
				cp.setNeedReminder(true);
				cps.add(cp);
			}
			PillBoxDatabaseHelper.getInstance(host.app).setCheckPointList(cps);
			AlarmManagerHelper.setAlarmForNextCheckPoint(main);
			alarmGoesOff(host, pillTime);
			// Item 1 is the ignore choice; the single record logged must name the reminder's pill.
			shadowOf(snoozeDialog(host, main, pillTime)).clickOnItem(1);
			assertTrue(host.until(() -> BoxJobsTest.records(host).size() == 1));
			assertEquals("Aspirin", BoxJobsTest.records(host).get(0).getPillName());
		}
	}

	/** A snooze while Bluetooth is off is kept and sent once the box is back, and only once. */
	@Test
	public void snoozeWhileTheBoxIsAwayIsSentOnceItIsBack() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = BoxJobsTest.launchConnected(host);
			long pillTime = System.currentTimeMillis() + 3000;
			BoxJobsTest.reminder(host, "Aspirin", pillTime);
			BoxJobsTest.checkPoints(host, new long[] {pillTime, pillTime + DAY, pillTime + 2 * DAY});
			AlarmManagerHelper.setAlarmForNextCheckPoint(main);
			alarmGoesOff(host, pillTime);
			bluetooth(host, false);
			String away = main.getString(R.string.bluetooth_disconnect);
			// The main screen showing the disconnected text proves the app saw Bluetooth go off
			// before the snooze is chosen.
			assertTrue(host.until(() -> away.equals(((TextView) main.findViewById(R.id.find)).getText().toString())));
			shadowOf(snoozeDialog(host, main, pillTime)).clickOnItem(0);

			// doneFillPill is cleared before each reconnect, so the wait below sees the refill
			// that follows that reconnect.
			PillBoxActivity.doneFillPill = false;
			bluetooth(host, true);
			assertTrue(host.until(() -> PillBoxActivity.doneFillPill && host.box.delays == 1));
			// The link drops and comes back: the snooze is not sent again.
			PillBoxActivity.doneFillPill = false;
			host.box.dropLink();
			assertTrue(host.until(() -> PillBoxActivity.doneFillPill));
			// One more second of looper time gives a repeated snooze time to reach the box before
			// delays is checked.
			host.run(1000);
			assertEquals(1, host.box.delays);
		}
	}

	/** The user turns the phone's Bluetooth on or off. */
	private static void bluetooth(AppHost host, boolean on) {
		// The adapter's state and the broadcast both change, since code may read either one.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
	}

	/** A box confirmed full at the fill needs no reminder: at its time the box tab asks instead. */
	@Test
	public void eatenOrNotDialogKeepsTheAnswerAndClearsTheBoxCheckPoint() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = BoxJobsTest.launchConnected(host);
			// Rounding down to a whole second before adding 3 s makes the exact equality with
			// pillTime + DAY hold: for example, 12,345,678 ms becomes 12,345,000, then 12,348,000.
			long pillTime = System.currentTimeMillis() / 1000 * 1000 + 3000;
			BoxJobsTest.reminder(host, "Aspirin", pillTime);
			BoxJobsTest.checkPoints(host, new long[] {pillTime, pillTime + DAY}, 1);
			AlarmManagerHelper.setAlarmForNextCheckPoint(main);
			DeviceControl control = DeviceControl.getInstance();
			List<CheckPoint> cps = new ArrayList<CheckPoint>(PillBoxDatabaseHelper.getInstance(host.app).getCheckPointList());
			// setDeviceCheckPoints runs on its own thread, because it waits on the box while the
			// main looper keeps running.
			Thread fill = new Thread(() -> control.setDeviceCheckPoints(cps, new ArrayList<Integer>(), false));
			fill.start();
			assertTrue(host.until(() -> !fill.isAlive()));
			alarmGoesOff(host, pillTime);

			AlertDialog asked = (AlertDialog) BoxJobsTest.dialog(host, "Did you take the pills in box 1?");
			asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertTrue(host.until(() -> BoxJobsTest.records(host).size() == 1));
			// The negative answer is stored as status 2.
			assertEquals(2, BoxJobsTest.records(host).get(0).getStatus());
			long[] next = {0};
			// A one-element array carries the thread's result back to the test thread.
			Thread read = new Thread(() -> next[0] = control.getNextCheckPointTimestamp());
			read.start();
			assertTrue(host.until(() -> !read.isAlive()));
			// The answered box's check point is gone, so the next one is a day later.
			assertEquals(pillTime + DAY, next[0]);
		}
	}

	@Test
	public void lostBoxAlarmSoundsWhenThePairedBoxGoesOutOfRange() throws Exception {
		// The host starts unpaired, so the box is picked from the scan list and the welcome flag
		// has to clear before the main screen counts as reached.
		try (AppHost host = new AppHost(false)) {
			host.launch();
			BoxJobsTest.pick(BoxJobsTest.listed(host));
			assertTrue(host.until(() -> host.top() instanceof PillBoxActivity && !BoxStartActivity.isFromWelcome));
			PillBoxActivity main = (PillBoxActivity) host.top();
			host.tab(R.string.setting);
			// Never-lost is switched on in the settings tab, then the box tab is shown again
			// before the box goes away.
			main.findViewById(R.id.cb_settings_never_lost).performClick();
			host.tab(R.string.my_box);

			host.box.switchOff();
			Dialog lost = BoxJobsTest.dialog(host, "PillBox is out of range. Please check where your pill box is.");
			assertTrue(MediaUtils.isPlaying());
			assertEquals(main.getString(R.string.bluetooth_disconnect), ((TextView) main.findViewById(R.id.find)).getText());
			lost.findViewById(R.id.bt_dialog_ok).performClick();
			// Pressing OK on the lost-box dialog stops the sound.
			assertTrue(host.until(() -> !MediaUtils.isPlaying()));
		}
	}
}
