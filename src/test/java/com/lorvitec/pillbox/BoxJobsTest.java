/*
 * Drives the app's box workflows under Robolectric, from the start link and first pairing through
 * the main screen, the my-box tab and both fill screens. Each test builds an AppHost, seeds
 * reminders and check points straight into PillBoxDatabaseHelper, then taps views and waits with
 * host.until until the top screen, a dialog or a field of host.box reaches the expected state. The
 * static helpers are shared steps: reminder and checkPoints seed data, launchConnected and listed
 * wait for a screen, dialog finds a shown dialog by its text, and fillToLastBox walks a fill to
 * its last box. Static flags on BoxStartActivity and PillBoxActivity outlive a test, so each wait
 * on them clears them first.
 */
package com.lorvitec.pillbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.api.DosageRecord;
import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.activity.FillPhillCActivity;
import com.lorvitec.pillbox.activity.FillPillActivity;
import com.lorvitec.pillbox.activity.LinkFailActivity;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.WelcomeActivity;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.utils.DaysOfWeek;
import com.lorvitec.pillbox.utils.GenarateRecord;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.utils.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The box jobs as a user runs them, from the screen that opens each, with the stand-in box: the
 * start, first-run pairing, the main screen, the my-box tab and filling the box.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
	/**
	 * Both in milliseconds, so times are built as offsets from System.currentTimeMillis(): now -
	 * 10 * MINUTE is ten minutes ago, and adding DAY gives the same clock time tomorrow.
	 */
	static final long MINUTE = 60000, DAY = 86400000;

	/** A reminder every day at the minute of this time, one pill. */
	static void reminder(AppHost host, String pill, long at) {
		ParcelReminder r = new ParcelReminder();
		r.mPillName = pill;
		r.mDosage = 1;
		// 0x7f sets the seven low bits, one per weekday, so the reminder applies every day.
		r.mDaysOfWeeks = new DaysOfWeek(0x7f);
		// Only hours and minutes of at are kept, formatted in the default time zone, so the date
		// part of at plays no role.
		r.mTimeRecord.add(new SimpleDateFormat("HH:mm").format(at));
		r.updateTakenTimes();
		PillBoxDatabaseHelper.getInstance(host.app).replaceReminder(r, -1, 0, 2);
	}

	/** The check points a fill left: box i+1 at times[i]; the boxes listed need no reminder. */
	static void checkPoints(AppHost host, long[] times, int... noReminder) {
		List<CheckPoint> cps = new ArrayList<CheckPoint>();
		for (int i = 0; i < times.length; i++) {
			// Boxes are numbered from 1, so times[0] goes to box 1 and times[2] to box 3.
			CheckPoint cp = new CheckPoint((byte) (i + 1), times[i]);
			// Every point starts out needing a reminder; a box listed in noReminder turns it off.
			// For times {a, b, c} with noReminder 2, boxes 1 and 3 need one and box 2 does not. A
			// box number listed twice changes nothing.
			cp.setNeedReminder(true);
			for (int box : noReminder) {
				if (box == i + 1) {
					cp.setNeedReminder(false);
				}
			}
			cps.add(cp);
		}
		// The whole list is handed over in one call.
		PillBoxDatabaseHelper.getInstance(host.app).setCheckPointList(cps);
	}

	/** Starts the app from its launcher, as a fresh process; the main screen has done its connected work. */
	static PillBoxActivity launchConnected(AppHost host) {
		// Both flags are cleared before launching so the wait below can only pass on work done in
		// this launch, not on values left by an earlier test.
		BoxStartActivity.isFromWelcome = false;
		PillBoxActivity.doneFillPill = false;
		host.launch();
		// Waits for the main screen on top and for its connected work to have set the flag; on
		// failure the test stops here.
		assertTrue(host.until(() -> host.top() instanceof PillBoxActivity && PillBoxActivity.doneFillPill));
		return (PillBoxActivity) host.top();
	}

	/** The welcome screen once it lists the box. */
	static WelcomeActivity listed(AppHost host) {
		// The list fills after a scan, so a zero count means the box has not been seen yet.
		assertTrue(host.until(() -> host.top() instanceof WelcomeActivity
				&& ((ListView) host.top().findViewById(R.id.lv_welcome_boxes)).getCount() > 0));
		return (WelcomeActivity) host.top();
	}

	static void pick(WelcomeActivity welcome) {
		// Taps the first row; call it after listed so that a row exists.
		ListView boxes = (ListView) welcome.findViewById(R.id.lv_welcome_boxes);
		boxes.performItemClick(boxes.getChildAt(0), 0, 0);
	}

	/** The dialog on top once it shows this message or title. */
	static Dialog dialog(AppHost host, String text) {
		// The assert message is the expected text, so a failed wait names the dialog that never
		// came. String.valueOf turns a null message or title into "null" rather than throwing, so
		// a dialog without one just fails to match.
		assertTrue(text, host.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && (text.equals(String.valueOf(message(d)))
					|| d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
		}));
		// Returns the dialog that just matched, as long as no newer dialog has shown in between.
		return ShadowDialog.getLatestDialog();
	}

	static CharSequence message(Dialog d) {
		// AlertDialogs are read through their shadow; other dialogs carry the text in
		// tv_dialog_message, and a dialog with neither gives null.
		TextView text = (TextView) d.findViewById(R.id.tv_dialog_message);
		return d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : text == null ? null : text.getText();
	}

	static List<Record> records(AppHost host) {
		// The time range runs from 0 to Long.MAX_VALUE, so the tests can count records without
		// knowing when they were written.
		return PillBoxDatabaseHelper.getInstance(host.app).getRecordByTimeAndPill(0, Long.MAX_VALUE, null);
	}

	/** Fill by meal opened from the reminder tab and stepped to its last box, where Next finishes and syncs. */
	static FillPillActivity fillToLastBox(AppHost host, PillBoxActivity main) {
		// The fill button sits in the reminder tab's title bar, so that tab is selected first.
		host.tab(R.string.reminder);
		main.findViewById(R.id.bt_fragment_title_left).performClick();
		assertTrue(host.until(() -> host.top() instanceof FillPillActivity
				&& "Fill box 1".equals(((TextView) host.top().findViewById(R.id.message_title)).getText().toString())));
		FillPillActivity fill = (FillPillActivity) host.top();
		// Five taps move from box 1 to box 6; host.run(200) lets the box answer between taps.
		for (int box = 1; box < 6; box++) {
			fill.findViewById(R.id.fill_next).performClick();
			host.run(200);
		}
		// On the last box the Next button carries the finish-and-sync label.
		assertEquals(main.getString(R.string.finish_and_syc), ((TextView) fill.findViewById(R.id.fill_next)).getText());
		return fill;
	}

	/** Boxes 3 and 5 read empty when the last box's Next is tapped, and the user confirms the list. */
	static void emptyBoxes3And5Confirmed(AppHost host, FillPillActivity fill) {
		// Opening boxes 3 and 5 before the final tap makes them read empty in the status check
		// that tap starts.
		host.box.openBox(3);
		host.box.openBox(5);
		fill.findViewById(R.id.fill_next).performClick();
		// The list names the boxes as #3#5; the positive button confirms it, and a question for
		// each box follows.
		AlertDialog empty = (AlertDialog) dialog(host, "There are 2 empty boxes: #3#5. They will not remind you until filled.");
		empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Whether a progress dialog of this screen is still on show. */
	static boolean progressShowing(Activity screen) {
		// Any shown dialog counts only if it is a ProgressDialog of this screen that still shows.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			// A dialog's context may wrap the activity, so wrappers are peeled until the screen
			// itself or a non-wrapper is reached.
			while (c != screen && c instanceof ContextWrapper) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d instanceof ProgressDialog && c == screen && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Next tapped again while the box is away: the sync fails at once, and Next can still be tapped. */
	static void retryWhileAway(AppHost host, View next) {
		// The box is already out of reach, so the failure dialog comes without waiting for the
		// box.
		next.performClick();
		AlertDialog failed = (AlertDialog) dialog(host, host.app.getString(R.string.tip_sync_fail));
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissing the failure must re-enable Next, or the user could not try again.
		assertTrue(next.isEnabled());
	}

	/** A fill-by-medicine box, and a reminder that takes Fish oil, the user's own medicine not yet synced; its id. */
	static int fishOilReminder(AppHost host) {
		// The fill-by-medicine type makes the fill button open FillPhillCActivity rather than
		// FillPillActivity.
		new DeviceSettings(host.app).setDeviceType(DeviceSettings.DEVICE_TYPE_FMC);
		PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
		db.addNewMedicine("Fish oil");
		int fishOil = db.getUserMedicinesIdByName("Fish oil");
		// The tests read this sign back as synSign: it stays 1 when a sync fails and becomes 2
		// once the box has the plan.
		db.SynUserMedicineById(fishOil, 1); // a reminder takes it
		reminder(host, "Fish oil", System.currentTimeMillis() + 10 * MINUTE);
		return fishOil;
	}

	/** Whether a fill screen closed with its sync done (it keeps the reminders it synced). */
	static boolean synced(AppHost host) {
		// Only the presence of the key is checked, not its value.
		return host.app.getSharedPreferences("PillBox", 0).contains("strReminders");
	}

	@Test
	public void startFromTheSignInLinkOnFirstRun() throws Exception {
		// false starts the host on first run; every later test passes true.
		try (AppHost host = new AppHost(false)) {
			// The rpToken parameter is a JSON object; the test expects its rpToken field, rp-1, to
			// be saved under TOKEN.
			host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ksopillbox://login?rpToken="
					+ Uri.encode("{\"rpToken\":\"rp-1\"}"))).setClassName(host.app, BoxStartActivity.class.getName()));
			assertTrue(host.until(() -> host.top() instanceof WelcomeActivity));
			assertEquals("rp-1", host.app.getSharedPreferences("PillBox", 0).getString("TOKEN", null));
		}
	}

	/** A link without the sign-in token starts as the launcher does, with the token kept before. */
	@Test
	public void startFromALinkWithoutTheToken() throws Exception {
		try (AppHost host = new AppHost(false)) {
			// The token is stored before the start so the test can show that a link lacking one
			// leaves it as it was.
			host.app.getSharedPreferences("PillBox", 0).edit().putString("TOKEN", "rp-1").commit();
			host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ksopillbox://login"))
					.setClassName(host.app, BoxStartActivity.class.getName()));
			assertTrue(host.until(() -> host.top() instanceof WelcomeActivity));
			assertEquals("rp-1", host.app.getSharedPreferences("PillBox", 0).getString("TOKEN", null));
		}
	}

	@Test
	public void firstRunPairsTheBoxPickedAfterALinkFail() throws Exception {
		try (AppHost host = new AppHost(false)) {
			// A key the box does not accept makes the pick fail and opens the link-fail screen.
			host.box.key = "another phone's key".getBytes();
			host.launch();
			// The box is paired with another phone: it refuses the key, and the link-fail screen
			// offers a rescan.
			pick(listed(host));
			assertTrue(host.until(() -> host.top() instanceof LinkFailActivity));
			// With no key held, the box accepts a new pairing on the rescan.
			host.box.key = null; // the other phone lets it go
			host.top().findViewById(R.id.link_bt_scan).performClick();
			WelcomeActivity welcome = listed(host);
			// Choosing by-medicine here is what sets DEVICE_TYPE_FMC, checked below.
			welcome.findViewById(R.id.rb_welcome_by_medicine).performClick();
			((EditText) welcome.findViewById(R.id.et_welcome_name)).setText("Kitchen");
			pick(welcome);
			// The main screen sees the link come up and does its connected work.
			assertTrue(host.until(() -> host.top() instanceof PillBoxActivity && !BoxStartActivity.isFromWelcome));
			DeviceSettings settings = new DeviceSettings(host.app);
			assertEquals(AppHost.BOX_ADDRESS, settings.getLastAddress());
			assertEquals("Kitchen", settings.getLastName());
			assertEquals(DeviceSettings.DEVICE_TYPE_FMC, settings.getDeviceType());
			assertEquals("Kitchen", host.box.name);
			// The box now holds a key from this phone.
			assertNotNull(host.box.key);
		}
	}

	@Test
	public void mainScreenAsksForBluetoothConnectsSyncsTheClockAndAsksBeforeLeaving() throws Exception {
		try (AppHost host = new AppHost(true)) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// With Bluetooth off, the main screen asks to turn it on before connecting.
			shadowOf(adapter).setEnabled(false);
			host.launch();
			assertTrue(host.until(() -> host.top() instanceof PillBoxActivity));
			AlertDialog prompt = (AlertDialog) dialog(host, host.app.getString(R.string.bluetooth_no_open));
			prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(host.until(adapter::isEnabled));
			// What the system then tells the app.
			host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
			PillBoxActivity main = (PillBoxActivity) host.top();
			// Cleared after Bluetooth comes on, so the wait sees the connected work done after the
			// state change.
			PillBoxActivity.doneFillPill = false;
			assertTrue(host.until(() -> PillBoxActivity.doneFillPill));
			// The five tabs are looked up by their labels, so each label must match a tab tag.
			for (int label : new int[] {R.string.my_box, R.string.reminder, R.string.log, R.string.type, R.string.setting}) {
				assertNotNull(shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getSpecByTag(main.getString(label)));
			}
			// The battery text is filled from the level the box reports once connected.
			assertTrue(host.until(() -> "87%".equals(((TextView) main.findViewById(R.id.link_battery_powwer)).getText().toString())));
			assertEquals(main.getString(R.string.bluetooth_connect), ((TextView) main.findViewById(R.id.find)).getText());
			long[] clock = {0};
			// The clock read runs on its own thread while host.until keeps the app's loopers
			// moving; the value is read only after the thread has ended.
			Thread read = new Thread(() -> clock[0] = DeviceControl.getInstance().getCurrentTimestamp());
			read.start();
			assertTrue(host.until(() -> !read.isAlive()));
			// A one-minute delta: the main screen set the box's clock to the phone's time.
			assertEquals(System.currentTimeMillis(), clock[0], MINUTE);

			// Back goes through onKeyDown, which asks before leaving.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog exit = (AlertDialog) dialog(host, main.getString(R.string.exit_dlg_message));
			exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Confirming moves the task to the back rather than finishing the main screen.
			assertTrue(host.until(() -> shadowOf(main).isTaskMovedToBack()));
			assertFalse(main.isFinishing());
		}
	}

	@Test
	public void myBoxTurnsBoxStatesIntoRecordsAndAsksWhenTheBoxCannotTell() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// Rounded down to a whole minute so the HH:mm times written and read below agree.
			long now = System.currentTimeMillis() / MINUTE * MINUTE;
			reminder(host, "Aspirin", now - 10 * MINUTE);
			reminder(host, "Vitamin C", now - 3 * MINUTE);
			// Box 2 read empty at the fill though it held its pills, so it needs no reminder.
			checkPoints(host, new long[] {now - 10 * MINUTE, now - 3 * MINUTE, now - 10 * MINUTE + DAY}, 2);
			// Box 2 is opened before launch; with no reminder expected for it, the box cannot tell
			// whether the pills were taken, so the app asks.
			host.box.openBox(2);
			PillBoxActivity main = launchConnected(host);
			// Answering yes writes a record for box 2.
			AlertDialog asked = (AlertDialog) dialog(host, "Did you take the pills in box 2?");
			asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Opening box 1 later, while connected, writes the second record without a question.
			assertTrue(host.until(() -> records(host).size() == 1));
			host.box.openBox(1);
			assertTrue(host.until(() -> records(host).size() == 2));
			// Both records carry status 1, the state given both to the answered box and to the box
			// opened on time.
			for (Record r : records(host)) {
				assertEquals(r.getPillName(), 1, r.getStatus());
			}
			// Box 3 is the one left, and the tab shows its time.
			assertTrue(host.until(() -> new SimpleDateFormat("HH:mm").format(now - 10 * MINUTE)
					.equals(((TextView) main.findViewById(R.id.message_time)).getText().toString())));
		}
	}

	/** Box 1 reports its pickup again within the two hours: one poll of the box runs, not two. */
	@Test
	public void aPickupReportedAgainKeepsOnePoll() throws Exception {
		try (AppHost host = new AppHost(true)) {
			launchConnected(host);
			// One check point an hour ago for box 1 and one an hour ahead for box 2.
			long now = System.currentTimeMillis();
			checkPoints(host, new long[] {now - 60 * MINUTE, now + 60 * MINUTE});
			GenarateRecord states = new GenarateRecord(host.app, null, null, DeviceControl.getInstance());
			// The last value is in seconds, now / 1000.
			List<DosageRecord> pickedUp = Arrays.asList(new DosageRecord((byte) 1, (byte) -15, 0, now / 1000));
			// The poll timer is private, so it is read by reflection after each report.
			Field timer = GenarateRecord.class.getDeclaredField("mTimer");
			timer.setAccessible(true);
			states.createRecordByDosageRecord(pickedUp);
			// Each report of the same pickup leaves a timer in mTimer; the second must replace the
			// first.
			Timer first = (Timer) timer.get(states);
			states.createRecordByDosageRecord(pickedUp);
			Timer second = (Timer) timer.get(states);
			try {
				// A timer that was stopped takes no more work.
				first.schedule(new TimerTask() {
					@Override
					public void run() {
					}
				}, 0);
				fail("the first poll still runs");
			} catch (IllegalStateException stopped) {
			} finally {
				// Both timers are cancelled so no timer thread outlives the test; cancelling one
				// twice does no harm.
				first.cancel();
				second.cancel();
			}
		}
	}

	/** The link drops and comes back while the box tab asks: the question stays one dialog, answered once. */
	@Test
	public void eatenOrNotAskedAgainAfterAReconnectIsOneDialog() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// Rounded to a minute, as in the my-box test.
			long now = System.currentTimeMillis() / MINUTE * MINUTE;
			reminder(host, "Aspirin", now - 10 * MINUTE);
			// Box 1 needs no reminder, so opening it makes the app ask.
			checkPoints(host, new long[] {now - 10 * MINUTE, now - 10 * MINUTE + DAY}, 1);
			host.box.openBox(1);
			launchConnected(host);
			Dialog first = dialog(host, "Did you take the pills in box 1?");
			// Cleared before the drop so the wait below sees the reconnect's connected work.
			PillBoxActivity.doneFillPill = false;
			host.box.dropLink();
			// Waits for the reconnect and for some newer dialog, so the next lookup cannot return
			// the first question.
			assertTrue(host.until(() -> PillBoxActivity.doneFillPill && ShadowDialog.getLatestDialog() != first));
			AlertDialog again = (AlertDialog) dialog(host, "Did you take the pills in box 1?");
			// The earlier question has closed, so only one dialog asks.
			assertFalse(first.isShowing());
			again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(host.until(() -> records(host).size() == 1));
			assertFalse(again.isShowing());
		}
	}

	@Test
	public void fillByMealStepsThroughTheBoxesAndSyncsTheCheckPoints() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// With no reminders yet, the fill button shows the not-set dialog and stays on the
			// main screen.
			PillBoxActivity main = launchConnected(host);
			host.tab(R.string.reminder);
			main.findViewById(R.id.bt_fragment_title_left).performClick();
			Dialog none = dialog(host, main.getString(R.string.dlg_not_set_remind_msg));
			none.findViewById(R.id.bt_dialog_ok).performClick();
			assertTrue(host.until(() -> !none.isShowing()));
			assertSame(main, host.top());

			// A reminder is added, and switching to my-box and back lets the reminder tab see it.
			reminder(host, "Aspirin", System.currentTimeMillis() + 10 * MINUTE);
			host.tab(R.string.my_box);
			host.tab(R.string.reminder);
			main.findViewById(R.id.bt_fragment_title_left).performClick();
			assertTrue(host.until(() -> host.top() instanceof FillPillActivity
					&& "Fill box 1".equals(((TextView) host.top().findViewById(R.id.message_title)).getText().toString())));
			FillPillActivity fill = (FillPillActivity) host.top();
			for (int box = 1; box < 6; box++) {
				// One LED bit per box, lit for the box being filled: box 1 gives 1, box 5 gives
				// 16.
				assertEquals(1 << (box - 1), host.box.leds);
				fill.findViewById(R.id.fill_next).performClick();
				host.run(200);
			}
			assertEquals(main.getString(R.string.finish_and_syc), ((TextView) fill.findViewById(R.id.fill_next)).getText());
			// Boxes 3 and 5 read empty: 3 holds its pills all the same, 5 is left empty.
			emptyBoxes3And5Confirmed(host, fill);
			dialog(host, "Box #3, does it hold pills?").findViewById(R.id.bt_dialog_fill_pill_yes).performClick();
			dialog(host, "Box #5, does it hold pills?").findViewById(R.id.bt_dialog_fill_pill_sync_only).performClick();
			// Back on the main screen only after both answers, with no progress dialog of the fill
			// left showing.
			assertTrue(host.until(() -> host.top() == main));
			assertFalse(progressShowing(fill));
			// fillState holds the last fill state the box received.
			assertEquals(0xFF, host.box.fillState);
			// Six boxes less box 5, answered sync-only, leaves five check points.
			assertEquals(5, host.box.checkPointCount);
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			// Box 3 keeps its check point, but needs no reminder because it read empty though it
			// holds pills.
			assertFalse(db.getCheckPointByDosageBoxIndex((byte) 3).getNeedReminder());
			assertTrue(db.getCheckPointByDosageBoxIndex((byte) 4).getNeedReminder());
			assertNull(db.getCheckPointByDosageBoxIndex((byte) 5));
			// A completed sync clears the flag.
			assertFalse(new DeviceSettings(host.app).getSyncFlag());
		}
	}

	@Test
	public void fillByMedicineSendsTheWeeklyPlan() throws Exception {
		try (AppHost host = new AppHost(true)) {
			new DeviceSettings(host.app).setDeviceType(DeviceSettings.DEVICE_TYPE_FMC);
			// Only the 08:00 clock time matters, since reminder keeps just HH:mm.
			long eight = new SimpleDateFormat("HH:mm").parse("08:00").getTime();
			for (int i = 1; i <= 7; i++) {
				reminder(host, "Pill " + i, eight);
			}
			PillBoxActivity main = launchConnected(host);
			// Seven reminders do not fit the six boxes.
			host.tab(R.string.reminder);
			main.findViewById(R.id.bt_fragment_title_left).performClick();
			// Seven reminders exceed six boxes, so the fill refuses and the main screen stays on
			// top.
			dialog(host, main.getString(R.string.tip_remind_more_than)).findViewById(R.id.bt_dialog_ok).performClick();
			host.run(100);
			assertSame(main, host.top());

			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			// Deleting the seventh reminder leaves six, one per box.
			db.deleteReminder(db.getAllReminders().get(6));
			host.tab(R.string.my_box);
			host.tab(R.string.reminder);
			// Cancel tells the box the fill stopped, and the reminders still need a sync.
			main.findViewById(R.id.bt_fragment_title_left).performClick();
			assertTrue(host.until(() -> host.top() instanceof FillPhillCActivity));
			// The title-bar left button cancels the fill; 0xF1 is the state the box then holds.
			host.top().findViewById(R.id.bt_fragment_title_left).performClick();
			assertTrue(host.until(() -> host.top() == main && host.box.fillState == 0xF1));
			assertTrue(new DeviceSettings(host.app).getSyncFlag());

			main.findViewById(R.id.bt_fragment_title_left).performClick();
			assertTrue(host.until(() -> host.top() instanceof FillPhillCActivity));
			FillPhillCActivity fill = (FillPhillCActivity) host.top();
			// One tap per box for six boxes; the tap on box 6 finishes and sends the plan.
			for (int box = 1; box <= 6; box++) {
				assertEquals("Fill box " + box, ((TextView) fill.findViewById(R.id.message_title)).getText().toString());
				fill.findViewById(R.id.fill_next).performClick();
				host.run(200);
			}
			assertTrue(host.until(() -> host.top() == main));
			// The six reminders go as one plan item.
			assertEquals(1, host.box.plan.size());
			int[] item = host.box.plan.get(0);
			// item[0] equals the 0x7f day mask each reminder was given, and item[5] the hour of
			// 08:00.
			assertEquals(0x7F, item[0]);
			assertEquals(0x3F, item[1]);
			assertEquals(8, item[5]);
			assertFalse(new DeviceSettings(host.app).getSyncFlag());
			// The box reports the doses taken; they become records.
			host.box.openBox(2);
			// Box 2 was opened; the record pushed for it names Pill 2.
			host.box.pushDoseRecords();
			assertTrue(host.until(() -> records(host).size() == 1));
			assertEquals("Pill 2", records(host).get(0).getPillName());
		}
	}

	@Test
	public void fillByMealTellsOfALostBoxAndLetsTheUserTryAgain() throws Exception {
		try (AppHost host = new AppHost(true)) {
			reminder(host, "Aspirin", System.currentTimeMillis() + 10 * MINUTE);
			PillBoxActivity main = launchConnected(host);
			FillPillActivity fill = fillToLastBox(host, main);
			View next = fill.findViewById(R.id.fill_next);
			// The box goes out of reach while its status is checked.
			next.performClick();
			// The box goes away after the tap, while its status check is pending.
			host.box.switchOff();
			AlertDialog failed = (AlertDialog) dialog(host, main.getString(R.string.tip_sync_fail));
			// Half a second more must not bring a late sync.
			host.run(500);
			assertFalse(synced(host));
			failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Next is usable again after the failure is dismissed.
			assertTrue(next.isEnabled());
			retryWhileAway(host, next);
			assertSame(fill, host.top());
			assertFalse(synced(host));
		}
	}

	@Test
	public void fillByMealStopsAtAFaultyBox() throws Exception {
		try (AppHost host = new AppHost(true)) {
			reminder(host, "Aspirin", System.currentTimeMillis() + 10 * MINUTE);
			PillBoxActivity main = launchConnected(host);
			FillPillActivity fill = fillToLastBox(host, main);
			View next = fill.findViewById(R.id.fill_next);
			// The box reports a fault during the status check, while box 3 also reads empty.
			host.box.faulty = 2;
			host.box.openBox(3);
			next.performClick();
			AlertDialog fault = (AlertDialog) dialog(host, main.getString(R.string.check_dosage_fail));
			host.run(500);
			// Neither the empty box 3 is asked about nor is anything synced.
			assertSame(fault, ShadowDialog.getLatestDialog());
			// The fault stops the fill before any per-box question or sync.
			assertFalse(synced(host));
			fault.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Next comes back only after the fault dialog is dismissed.
			assertTrue(host.until(next::isEnabled));
			assertSame(fill, host.top());
		}
	}

	@Test
	public void fillByMealSyncsOnceWhenBoxesAreAnsweredNoThenYes() throws Exception {
		try (AppHost host = new AppHost(true)) {
			reminder(host, "Aspirin", System.currentTimeMillis() + 10 * MINUTE);
			PillBoxActivity main = launchConnected(host);
			FillPillActivity fill = fillToLastBox(host, main);
			emptyBoxes3And5Confirmed(host, fill);
			// The opposite answers of the fill-by-meal test: box 3 sync-only, box 5 yes.
			dialog(host, "Box #3, does it hold pills?").findViewById(R.id.bt_dialog_fill_pill_sync_only).performClick();
			dialog(host, "Box #5, does it hold pills?").findViewById(R.id.bt_dialog_fill_pill_yes).performClick();
			assertTrue(host.until(() -> host.top() == main));
			assertFalse(progressShowing(fill));
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			// A sync-only box loses its check point; a yes box keeps one without a reminder.
			assertNull(db.getCheckPointByDosageBoxIndex((byte) 3));
			assertFalse(db.getCheckPointByDosageBoxIndex((byte) 5).getNeedReminder());
			// Still five check points, sent in one sync.
			assertEquals(5, host.box.checkPointCount);
		}
	}

	@Test
	public void fillByMealClosedDuringTheBoxCheckSendsNothing() throws Exception {
		try (AppHost host = new AppHost(true)) {
			reminder(host, "Aspirin", System.currentTimeMillis() + 10 * MINUTE);
			PillBoxActivity main = launchConnected(host);
			FillPillActivity fill = fillToLastBox(host, main);
			// Finish is tapped, then the screen closes before the box's status arrives.
			fill.findViewById(R.id.fill_next).performClick();
			// The system closes the screen while it waits for the box's status.
			fill.finish();
			assertTrue(host.until(() -> host.top() == main));
			// Six seconds of looper time let any pending reply play out.
			host.run(6000);
			// 0xF0 is left as it was and no check point arrives: the closed screen sent nothing.
			assertEquals(0xF0, host.box.fillState);
			assertEquals(0, host.box.checkPointCount);
		}
	}

	@Test
	public void fillByMedicineTellsOfALostBoxAndLetsTheUserTryAgain() throws Exception {
		try (AppHost host = new AppHost(true)) {
			int fishOil = fishOilReminder(host);
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			PillBoxActivity main = launchConnected(host);
			host.tab(R.string.reminder);
			// Observers are counted before the fill opens, to show it leaves none behind.
			int observers = DeviceControl.getInstance().countObservers();
			main.findViewById(R.id.bt_fragment_title_left).performClick();
			assertTrue(host.until(() -> host.top() instanceof FillPhillCActivity));
			FillPhillCActivity fill = (FillPhillCActivity) host.top();
			View next = fill.findViewById(R.id.fill_next);
			// Finish is tapped with the box in reach; other work of the app holds the sync up
			// until the box has gone.
			CountDownLatch hold = new CountDownLatch(1);
			// This task occupies AsyncTask.SERIAL_EXECUTOR, so work queued there after it waits
			// until the latch opens; the 30-second limit keeps a stuck test from hanging the
			// executor.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					hold.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			next.performClick();
			host.box.switchOff();
			// The latch opens only after the link is down, so the held sync runs against a box
			// that has gone.
			assertTrue(host.until(() -> !DeviceControl.getInstance().isDeviceConnected()));
			hold.countDown();
			AlertDialog failed = (AlertDialog) dialog(host, main.getString(R.string.tip_sync_fail));
			host.run(500);
			// The medicine keeps sign 1 after the failed sync.
			assertEquals(1, db.checkUserMedicineById(fishOil).get("synSign"));
			failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(next.isEnabled());
			retryWhileAway(host, next);
			fill.findViewById(R.id.bt_fragment_title_left).performClick();
			assertTrue(host.until(() -> host.top() == main));
			// Closing the fill screen leaves the observer count where it was.
			assertEquals(observers, DeviceControl.getInstance().countObservers());
			assertEquals(1, db.checkUserMedicineById(fishOil).get("synSign"));
		}
	}

	@Test
	public void fillByMedicineMarksMedicinesSyncedOnceTheBoxHasThePlan() throws Exception {
		try (AppHost host = new AppHost(true)) {
			int fishOil = fishOilReminder(host);
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			PillBoxActivity main = launchConnected(host);
			host.tab(R.string.reminder);
			main.findViewById(R.id.bt_fragment_title_left).performClick();
			assertTrue(host.until(() -> host.top() instanceof FillPhillCActivity));
			// With a single reminder, one tap on Next finishes the fill and sends the plan.
			host.top().findViewById(R.id.fill_next).performClick();
			// Sign 2 marks the medicine synced once the box has the plan.
			assertTrue(host.until(() -> Integer.valueOf(2).equals(db.checkUserMedicineById(fishOil).get("synSign"))));
			// The one reminder goes as one plan item.
			assertEquals(1, host.box.plan.size());
			assertTrue(host.until(() -> host.top() == main));
		}
	}
}
