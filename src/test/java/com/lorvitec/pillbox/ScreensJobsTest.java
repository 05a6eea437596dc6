/*
 * Exercises the log, settings, profile, about, auto-start and debug screens end to end by seeding
 * shared preferences, the database or the box stub held by AppHost, clicking views and then
 * polling with host.until until the expected state shows. Most tests open the main screen on a tab
 * through mainOnTab, then move to child screens with open, and close each AppHost in
 * try-with-resources so no test's state reaches the next. Tests that send box commands first wait
 * for the connected toast, because the box's replies come back later rather than at once. The last
 * two tests use the bare Robolectric application without AppHost, to check the token broadcast
 * receiver and the greenDAO adapters.
 */
package com.lorvitec.pillbox;

import static com.lorvitec.pillbox.ReminderJobsTest.confirm;
import static com.lorvitec.pillbox.ReminderJobsTest.dialogField;
import static com.lorvitec.pillbox.ReminderJobsTest.mainOnTab;
import static com.lorvitec.pillbox.ReminderJobsTest.open;
import static com.lorvitec.pillbox.ReminderJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.AboutActivity;
import com.lorvitec.pillbox.activity.BaseApplication;
import com.lorvitec.pillbox.activity.ChoiceAvatarActivity;
import com.lorvitec.pillbox.activity.DailyRecordActivity;
import com.lorvitec.pillbox.activity.DebugeActivity;
import com.lorvitec.pillbox.activity.DisclaimerActivity;
import com.lorvitec.pillbox.activity.ImageShower;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.PrivacyPromiseActivity;
import com.lorvitec.pillbox.activity.SettingAutoStartActivity;
import com.lorvitec.pillbox.activity.UpdateUserInfoActivity;
import com.lorvitec.pillbox.activity.UserInfoActivity;
import com.lorvitec.pillbox.activity.WelcomeActivity;
import com.lorvitec.pillbox.db.MyListAdapter;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.db.SystemMedsAdapter;
import com.lorvitec.pillbox.utils.CalendarHelper;
import com.lorvitec.pillbox.utils.Record;
import com.lorvitec.pillbox.utils.Util;
import com.lorvitec.pillbox.widget.PieChartWidget;

import de.greenrobot.daoexample.DaoSession;
import de.greenrobot.daoexample.Meds;
import de.greenrobot.daoexample.Pills;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The log, settings, profile, about, auto-start and debug screens, the token broadcast and the
 * greenDAO store, as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
	/**
	 * Milliseconds in one hour (60 × 60 × 1000); record times and the reminder time below are
	 * built as offsets in this unit.
	 */
	private static final long HOUR = 3600000;

	/** The box's commands wait for its answers one at a time: first let the app's link settle. */
	private static void awaitConnected(AppHost host, PillBoxActivity main) {
		assertTrue(host.until(() -> main.getString(R.string.device_connected).equals(toast())));
	}

	/**
	 * Seeds three records in the current week, then checks the log tab's table, pie chart and week
	 * picker, and the day page that a table cell opens.
	 */
	@Test
	public void theLogShowsTheWeekAndOneDay() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			// getStartOfWeek gives the week's first instant, so 8 h is that day at 08:00 and 20 h
			// is 20:00; 33 h and 32 h fall on the next day at 09:00 and 08:00.
			long sunday = CalendarHelper.getStartOfWeek(Calendar.getInstance()).getTimeInMillis();
			db.addRecord(new Record("Aspirin", sunday, sunday + 8 * HOUR, sunday + 8 * HOUR, 1, "", 1, 0));
			db.addRecord(new Record("Aspirin", sunday, sunday + 20 * HOUR, sunday + 20 * HOUR, 1, "", 2, 0));
			// Zinc is the only record on the second day, and the day page checks for it after
			// stepping right once.
			db.addRecord(new Record("Zinc", sunday, sunday + 33 * HOUR, sunday + 32 * HOUR, 2, "", 5, 0));
			PillBoxActivity main = mainOnTab(host, R.string.log);

			// Two rows (08:00 and 20:00), the pie on time / late / missed.
			TableLayout table = (TableLayout) main.findViewById(R.id.tbl_record);
			// Three records give two rows, so the test expects Zinc (32 h, 08:00 the next day) to
			// share the 08:00 row rather than open a row of its own.
			assertEquals(2, table.getChildCount());
			PieChartWidget chart = (PieChartWidget) main.findViewById(R.id.chart);
			for (String part : new String[] {"mX", "mY", "mZ"}) {
				// Each of the chart's three private fields is read by reflection and must be
				// exactly 1 (delta 0), one record in each part for the three seeded.
				assertEquals(part, 1f, (float) ReflectionHelpers.getField(chart, part), 0f);
			}
			TextView week = (TextView) main.findViewById(R.id.wp).findViewById(R.id.bt_date);
			String thisWeek = week.getText().toString();
			// The week label starts with the week's first day in yy-MM-dd form, so only the prefix
			// is compared.
			assertTrue(thisWeek.startsWith(new SimpleDateFormat("yy-MM-dd").format(sunday)));

			// The week before has nothing; the week picker comes back.
			main.findViewById(R.id.wp).findViewById(R.id.bt_date_left).performClick();
			// The previous week has no records: the table empties and a toast reports there are no
			// more records.
			assertEquals(0, table.getChildCount());
			assertEquals(main.getString(R.string.tip_no_more_record), toast());
			main.findViewById(R.id.wp).findViewById(R.id.bt_date_right).performClick();
			// Stepping right brings back the same label and rows, so paging is symmetric.
			assertEquals(thisWeek, week.getText().toString());
			assertEquals(2, table.getChildCount());

			// Sunday's 08:00 cell opens that day: its two records; the next day has Zinc.
			Activity day = open(host, ((TableRow) table.getChildAt(0)).getChildAt(1), DailyRecordActivity.class);
			ListView records = (ListView) day.findViewById(R.id.lv_records);
			assertEquals(2, records.getCount());
			// getCount reads the adapter, but getChildAt needs rows that have been laid out, so
			// the host runs first.
			host.run(100);
			String unit = main.getString(R.string.pill_unit);
			// The amount 1 is shown as the float "1.0" followed by the pill unit string.
			assertEquals("Aspirin 1.0" + unit, ((TextView) records.getChildAt(0).findViewById(R.id.lb_pillname)).getText().toString());
			day.findViewById(R.id.dp).findViewById(R.id.bt_date_right).performClick();
			host.run(100);
			assertEquals(1, records.getCount());
			assertEquals("Zinc 2.0" + unit, ((TextView) records.getChildAt(0).findViewById(R.id.lb_pillname)).getText().toString());
		}
	}

	/** One day's page steps on up to today, the day of the last record, and no further. */
	@Test
	public void theDayPageStopsAtToday() throws Exception {
		try (AppHost host = new AppHost(true)) {
			long now = System.currentTimeMillis();
			// A single record at the present moment makes today the last day that has a record.
			PillBoxDatabaseHelper.getInstance(host.app).addRecord(new Record("Aspirin", now, now, now, 1, "", 1, 0));
			PillBoxActivity main = mainOnTab(host, R.string.log);
			TableRow row = (TableRow) ((TableLayout) main.findViewById(R.id.tbl_record)).getChildAt(0);
			// DAY_OF_WEEK picks today's column; on a Wednesday it is 4, the fourth day column
			// after the time column.
			Activity day = open(host, row.getChildAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)), DailyRecordActivity.class);
			View next = day.findViewById(R.id.dp).findViewById(R.id.bt_date_right);
			// On today's page the forward button is disabled, so the page cannot step past today.
			assertFalse(next.isEnabled());
			day.findViewById(R.id.dp).findViewById(R.id.bt_date_left).performClick();
			// After stepping back one day, forward is enabled again.
			assertTrue(next.isEnabled());
		}
	}

	/**
	 * Drives the box from the settings tab: vibration, find, rename, and remove.
	 */
	@Test
	public void theSettingsTabDrivesTheBox() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = mainOnTab(host, R.string.setting);
			// Commands sent before the link is up would not reach the box stub, so the test waits
			// for the connected toast first.
			awaitConnected(host, main);
			TextView boxName = (TextView) main.findViewById(R.id.tv_settings_box_name);
			assertEquals(AppHost.BOX_NAME, boxName.getText().toString());

			((CheckBox) main.findViewById(R.id.cb_settings_vibration)).performClick();
			// The vibration click must set bit value 2 in the stub's settingBits; the test polls
			// because the box replies later.
			assertTrue(host.until(() -> (host.box.settingBits & 2) != 0));
			main.findViewById(R.id.bt_settings_find_box).performClick();
			// Find box must leave a nonzero alert on the stub.
			assertTrue(host.until(() -> host.box.alert != 0));

			// A name longer than the box takes is refused; a short one is kept.
			main.findViewById(R.id.bt_settings_rename).performClick();
			dialogField().setText("Kitchen cupboard");
			confirm();
			// After 500 ms the label still shows the old name, so the 16-character name was
			// refused before it reached the box.
			host.run(500);
			assertEquals(AppHost.BOX_NAME, boxName.getText().toString());
			main.findViewById(R.id.bt_settings_rename).performClick();
			dialogField().setText("Kitchen");
			confirm();
			// The shorter name must show both in the tab's label and in the stub's own stored
			// name.
			assertTrue(host.until(() -> "Kitchen".equals(boxName.getText().toString())));
			assertTrue(host.until(() -> "Kitchen".equals(host.box.name)));

			// Removing the box unpairs it and goes back to the welcome screen.
			main.findViewById(R.id.bt_settings_remove).performClick();
			confirm();
			// Removing needs the confirm dialog, then returns to WelcomeActivity and clears the
			// stub's key.
			assertTrue(host.until(() -> host.top() instanceof WelcomeActivity));
			assertEquals(null, host.box.key);
		}
	}

	/**
	 * Edits the profile fields through UpdateUserInfoActivity and sets an avatar through the
	 * picture picker.
	 */
	@Test
	public void theProfileIsEditedAndTheAvatarPicked() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// The stored profile has sex 2, which the profile screen must show as the woman label.
			host.app.getSharedPreferences("PillBox", 0).edit().putString("UserInfo",
					"{\"pname\":\"ann\",\"nickname\":\"Annie\",\"sex\":2,\"birthday\":\"1950-02-01\",\"height\":\"160\"}")
					.commit();
			PillBoxActivity main = mainOnTab(host, R.string.setting);
			Activity profile = open(host, main.findViewById(R.id.tv_settings_user_info), UserInfoActivity.class);
			TextView nickname = (TextView) profile.findViewById(R.id.tv_nickname);
			assertEquals("Annie", nickname.getText().toString());
			assertEquals(main.getString(R.string.woman), ((TextView) profile.findViewById(R.id.tv_sex)).getText().toString());

			// The edit screen is prefilled with the current nickname; saving returns to the same
			// profile instance and updates its label.
			Activity field = open(host, profile.findViewById(R.id.ll_nickname), UpdateUserInfoActivity.class);
			EditText text = (EditText) field.findViewById(R.id.et_updateinfo);
			assertEquals("Annie", text.getText().toString());
			text.setText("Nan");
			field.findViewById(R.id.bt_fragment_title_right).performClick();
			assertTrue(host.until(() -> host.top() == profile));
			assertEquals("Nan", nickname.getText().toString());

			field = open(host, profile.findViewById(R.id.ll_sex), UpdateUserInfoActivity.class);
			((RadioButton) field.findViewById(R.id.radiobutton1)).performClick();
			field.findViewById(R.id.bt_fragment_title_right).performClick();
			assertTrue(host.until(() -> host.top() == profile));
			assertEquals(main.getString(R.string.man), ((TextView) profile.findViewById(R.id.tv_sex)).getText().toString());

			// The avatar: the phone's picture picker hands back a picture.
			Activity choice = open(host, profile.findViewById(R.id.ll_avatar), ChoiceAvatarActivity.class);
			choice.findViewById(R.id.bt_choice_avatar_pick).performClick();
			// The application's queue gives the intent, and the activity's for-result queue is
			// drained as well so receiveResult can match it.
			Intent pick = shadowOf(host.app).getNextStartedActivity();
			shadowOf(choice).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			// A solid 400 × 300 picture means its colour survives any scaling, so one pixel check
			// is enough.
			Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			picture.eraseColor(0xFF3366CC);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
			Uri uri = Uri.parse("content://media/external/images/1");
			// The shadow content resolver hands these PNG bytes to whoever opens the URI the
			// picker returns.
			shadowOf(host.app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
			shadowOf(choice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
			assertTrue(host.until(() -> host.top() == profile));
			Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.iv_avatar)).getDrawable()).getBitmap();
			// The picture is scaled down to 200 wide, and the pixel at (10, 10) keeps the fill
			// colour.
			assertEquals(200, shown.getWidth());
			assertEquals(0xFF3366CC, shown.getPixel(10, 10));
		}
	}
	/**
	 * Opens each settings entry in turn from one main screen: the full avatar, About with its two
	 * pages, and auto-start help.
	 */
	@Test
	public void theSettingsEntriesOpenTheAvatarAboutAndAutoStartPages() throws Exception {
		try (AppHost host = new AppHost(true)) {
			Bitmap avatar = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
			avatar.eraseColor(0xFFCC3333);
			// The avatar is stored as a string made by Util.getStringFromBitmap under USER_AVATAR,
			// which the settings tab and ImageShower read back.
			host.app.getSharedPreferences("PillBox", 0).edit()
					.putString("USER_AVATAR", Util.getStringFromBitmap(avatar)).commit();
			// The brand is set before the main screen opens; it decides which auto-start steps and
			// which target the help screen uses.
			ShadowBuild.setBrand("Xiaomi");
			PillBoxActivity main = mainOnTab(host, R.string.setting);

			// The avatar in full; a touch closes it.
			Activity shower = open(host, main.findViewById(R.id.iv_settings_avatar), ImageShower.class);
			Bitmap shown = ((BitmapDrawable) ((ImageView) shower.findViewById(R.id.iv_shower)).getDrawable()).getBitmap();
			assertEquals(0xFFCC3333, shown.getPixel(5, 5));
			shower.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			assertTrue(host.until(() -> host.top() == main));

			// About: the versions, then the disclaimer and the privacy pages.
			Activity about = open(host, main.findViewById(R.id.tv_settings_about), AboutActivity.class);
			// The version shown must equal the versionName of the installed package.
			assertEquals(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName,
					((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
			Activity page = open(host, about.findViewById(R.id.tv_disclaimer), DisclaimerActivity.class);
			assertEquals("file:///android_asset/iEZTermsOfService(en).html",
					shadowOf((WebView) page.findViewById(R.id.wv_disclaimer)).getLastLoadedUrl());
			// Each page's return row finishes it and brings the previous screen back to the top.
			page.findViewById(R.id.ll_activity_return).performClick();
			assertTrue(host.until(() -> host.top() == about));
			page = open(host, about.findViewById(R.id.tv_privacy), PrivacyPromiseActivity.class);
			assertEquals("file:///android_asset/PrivacyPromise(en).html",
					shadowOf((WebView) page.findViewById(R.id.wv_privacy)).getLastLoadedUrl());
			page.findViewById(R.id.ll_activity_return).performClick();
			assertTrue(host.until(() -> host.top() == about));
			about.findViewById(R.id.ll_activity_return).performClick();
			assertTrue(host.until(() -> host.top() == main));

			// Auto-start help for this phone's brand; its button opens the brand's security screen.
			Activity help = open(host, main.findViewById(R.id.tv_settings_auto_start), SettingAutoStartActivity.class);
			assertEquals(main.getString(R.string.step_open_authorization_manager_xiaomi),
					((TextView) help.findViewById(R.id.tv_step_1)).getText().toString());
			help.findViewById(R.id.bt_setting).performClick();
			Intent security = shadowOf(host.app).getNextStartedActivity();
			shadowOf(help).getNextStartedActivityForResult();
			assertEquals("com.miui.securitycenter", security.getComponent().getPackageName());
			// The default is true, so reading false proves the button click stored false.
			assertFalse(host.app.getSharedPreferences("PillBox", 0).getBoolean("IS_SETTING_AUTOSTART", true));
			// The help screen finishes itself after starting the security screen.
			assertTrue(host.until(() -> host.top() == main));
		}
	}

	/**
	 * Reads the clock, reminder times and box states from the debug screen, and sends a raw
	 * command typed there.
	 */
	@Test
	public void theDebugScreenReadsTheBoxAndSendsRawCommands() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = mainOnTab(host, R.string.setting);
			awaitConnected(host, main);
			Activity debug = open(host, main.findViewById(R.id.tv_settings_debug), DebugeActivity.class);
			// The box's clock, which the app set on connecting.
			TextView time = (TextView) debug.findViewById(R.id.debuge_time);
			// Clicking the time field asks the box for its clock and writes the answer into the
			// field.
			time.performClick();
			// The clock must be within 5000 ms of now; the longs are compared as doubles by the
			// delta overload.
			assertEquals(System.currentTimeMillis(),
					new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(time.getText().toString()).getTime(), 5000.0);
			// Box 2 is filled for a reminder in an hour; the others hold nothing.
			long at = System.currentTimeMillis() / 1000 * 1000 + HOUR;
			// fillPhillM waits for the box's answer, so it runs on its own thread while host.until
			// keeps the app running until the thread ends.
			Thread fill = new Thread(() -> DeviceControl.getInstance().fillPhillM(
					Arrays.asList(new CheckPoint((byte) 2, at)), new ArrayList<Integer>(), false));
			fill.start();
			assertTrue(host.until(() -> !fill.isAlive()));
			TextView times = (TextView) debug.findViewById(R.id.debuge_remindertime);
			times.performClick();
			// One line per box, six in all; the test waits until all six have arrived.
			assertTrue(host.until(() -> times.getText().toString().split("\n").length == 6));
			// Line index 1 is box 2, showing the time filled above.
			assertEquals("2    服药时间点：" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(at),
					times.getText().toString().split("\n")[1]);
			TextView boxes = (TextView) debug.findViewById(R.id.debuge_box_reminder);
			boxes.performClick();
			assertTrue(host.until(() -> boxes.getText().toString().split("\n").length == 6));
			// Every entry ends with a newline; split drops the trailing empty string, which is why
			// the length check above is 6.
			assertEquals("1无药\n2有药\n3无药\n4无药\n5无药\n6无药\n", boxes.getText().toString());
			((EditText) debug.findViewById(R.id.debuge_send_mingling)).setText("160 5");
			debug.findViewById(R.id.debuge_send).performClick();
			// The raw text is sent as typed, and the stub's leds must end at 5.
			assertTrue(host.until(() -> host.box.leds == 5));
		}
	}

	/**
	 * Uses the plain application without AppHost, so only the app's own broadcast receiver runs.
	 */
	@Test
	public void theTokenBroadcastIsKeptForTheNextStart() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.idsmanager.rp.ACTION_TOKEN_RECEIVED")
				.putExtra("token", "{\"rpToken\":\"rp-7\",\"idToken\":\"id-7\"}"));
		// Idling the main looper delivers the broadcast before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Only rpToken is stored under TOKEN; idToken is not checked.
		assertEquals("rp-7", app.getSharedPreferences("PillBox", 0).getString("TOKEN", null));
	}

	/**
	 * Inserts one row into each greenDAO table and checks that each list adapter binds its first
	 * row's name.
	 */
	@Test
	public void theGreenDaoStoreShowsInItsAdapters() {
		Context app = RuntimeEnvironment.getApplication();
		DaoSession session = BaseApplication.app.getDaoSession();
		// A null id lets greenDAO assign the key on insert.
		session.getMedsDao().insert(new Meds(null, "1", "阿司匹林", "aspl", "asipilin", "Aspirin", "1"));
		session.getPillsDao().insert(new Pills(null, "0", "Fish oil", "drug_1", null, 0, null));
		FrameLayout parent = new FrameLayout(app);
		// The "Meds_chinese" argument picks which name field the row shows, here the Chinese name
		// rather than the English one.
		View row = new SystemMedsAdapter(app, session.getMedsDao().loadAll(), "Meds_chinese").getView(0, null, parent);
		assertEquals("阿司匹林", ((TextView) row.findViewById(R.id.pill_name)).getText().toString());
		row = new MyListAdapter(app, session.getPillsDao().loadAll()).getView(0, null, parent);
		assertEquals("Fish oil", ((TextView) row.findViewById(R.id.pill_name)).getText().toString());
	}
}
