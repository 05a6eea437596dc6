/*
 * Opens the main screen with a paired box, picks each of its five tabs through the host and checks
 * each fragment's bound views. openMain launches and waits for PillBoxActivity; tab picks a label
 * and asserts that the fragment is visible. Several tests count DeviceControl observers before and
 * after leaving a tab, since a tab's view registers with the box while shown and must drop out
 * once it is left.
 */
package com.lorvitec.pillbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.BaseApplication;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.fragment.FragmentDosageBox;
import com.lorvitec.pillbox.fragment.FragmentLog;
import com.lorvitec.pillbox.fragment.FragmentMedicineManager;
import com.lorvitec.pillbox.fragment.FragmentReminder;
import com.lorvitec.pillbox.fragment.FragmentSettings;
import com.lorvitec.pillbox.fragment.dialogs.MyMessageDialogFragment;
import com.lorvitec.pillbox.utils.CalendarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

/** The main screen's five tabs, each picked as the user picks it, with its views bound. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/** Starts the app with the box paired and waits for the main screen. */
	static PillBoxActivity openMain(AppHost host) {
		host.launch();
		assertTrue(host.until(() -> host.top() instanceof PillBoxActivity));
		return (PillBoxActivity) host.top();
	}

	/** Picks the tab with this label and returns its fragment, shown. */
	static <T extends Fragment> T tab(AppHost host, int label) {
		// The fragment is returned as whatever type the caller assigns it to. A label that opens
		// another fragment type fails at that assignment with a ClassCastException.
		T f = host.tab(label);
		assertTrue(f.isVisible());
		return f;
	}

	/**
	 * Reads through the fragment's own view, so it throws for a fragment that has no view.
	 */
	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void myBoxTabShowsSixEmptyBoxes() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = openMain(host);
			// Leaving for the reminder tab and coming back checks the box tab as it is shown
			// again, not only as first opened.
			tab(host, R.string.reminder);
			FragmentDosageBox box = tab(host, R.string.my_box);
			// The static widget map must hold the current view's widgets, keyed by id, with one
			// entry per compartment: six in all.
			assertSame(box.getView().findViewById(R.id.box1), FragmentDosageBox.mDosageWidgets.get(R.id.box1));
			assertEquals(6, FragmentDosageBox.mDosageWidgets.size());
			// No compartment is filled yet, so the tip shows and the pill list stays hidden.
			assertTrue(box.getView().findViewById(R.id.tv_tip_msg).isShown());
			assertFalse(box.getView().findViewById(R.id.lv_pill_infos).isShown());
		}
	}

	/** The box tab goes with its screen: nothing it posted or registered is left to run. */
	@Test
	public void myBoxTabLeavesNothingBehindItsScreen() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = openMain(host);
			main.finish();
			assertTrue(host.until(main::isDestroyed));
			// After the screen is destroyed, the looper runs four more seconds so delayed posts
			// run. Then the update handler must refuse a message by returning false, and no
			// observer may remain on DeviceControl.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertFalse(BaseApplication.app.sendUpdateDosageBoxHandler(
					Message.obtain(null, FragmentDosageBox.DOSAGE_BOX_UPDATE_ALL)));
			assertEquals(0, DeviceControl.getInstance().countObservers());
		}
	}

	/** With no reminder, the fill button of the connected box asks to set reminders first. */
	@Test
	public void reminderTabFillButtonShowsTheMessageDialog() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = openMain(host);
			FragmentReminder reminder = tab(host, R.string.reminder);
			assertEquals(main.getString(R.string.reminder), text(reminder, R.id.tv_fragment_title_text));
			assertEquals(main.getString(R.string.add_pill), text(reminder, R.id.bt_fragment_title_right));
			assertEquals(0, ((ListView) reminder.getView().findViewById(R.id.reminder_list)).getCount());
			// The fill button's answer depends on the link, so the test waits for the connection
			// before clicking.
			assertTrue(host.until(() -> DeviceControl.getInstance().isDeviceConnected()));

			reminder.getView().findViewById(R.id.bt_fragment_title_left).performClick();
			// The looper runs briefly so the dialog fragment is added before it is looked up by
			// its class's simple name.
			host.run(100);
			MyMessageDialogFragment dialog = (MyMessageDialogFragment) main.getFragmentManager()
					.findFragmentByTag(MyMessageDialogFragment.class.getSimpleName());
			assertTrue(dialog.getDialog().isShowing());
			assertEquals(main.getString(R.string.dlg_not_set_remind_title), text(dialog, R.id.tv_dialog_title));
			assertEquals(main.getString(R.string.dlg_not_set_remind_msg), text(dialog, R.id.tv_dialog_message));
			assertEquals(main.getString(R.string.input_ok), text(dialog, R.id.bt_dialog_ok));
			// Cancel must remove the dialog fragment, not only hide its dialog.
			dialog.getView().findViewById(R.id.bt_dialog_cancel).performClick();
			host.run(100);
			assertFalse(dialog.isAdded());

			// Left, the tab's view no longer hears the box.
			int hearing = DeviceControl.getInstance().countObservers();
			// Switching to the type tab must remove exactly one observer: the reminder view's.
			tab(host, R.string.type);
			assertEquals(hearing - 1, DeviceControl.getInstance().countObservers());
		}
	}

	@Test
	public void logTabShowsThisWeek() throws Exception {
		try (AppHost host = new AppHost(true)) {
			openMain(host);
			FragmentLog log = tab(host, R.string.log);
			assertEquals(log.getString(R.string.log), text(log, R.id.tv_fragment_title_text));
			// The on-time label carries a leading colon and a space before its text.
			assertEquals(": " + log.getString(R.string.record_ontime), text(log, R.id.tv_ontime));
			// The date button shows this week's first and last day, each as a two-digit year,
			// month and day, joined by a tilde.
			SimpleDateFormat day = new SimpleDateFormat("yy-MM-dd");
			assertEquals(day.format(CalendarHelper.getStartOfWeek(Calendar.getInstance()).getTime()) + " ~ "
					+ day.format(CalendarHelper.getEndOfWeek(Calendar.getInstance()).getTime()),
					text(log, R.id.bt_date));

			// Left, the tab's view no longer hears the box; shown again, it does.
			int hearing = DeviceControl.getInstance().countObservers();
			tab(host, R.string.type);
			assertEquals(hearing - 1, DeviceControl.getInstance().countObservers());
			// Picking the log tab again restores the count taken before leaving it.
			tab(host, R.string.log);
			assertEquals(hearing, DeviceControl.getInstance().countObservers());
		}
	}

	@Test
	public void typeTabListsTheCatalogue() throws Exception {
		try (AppHost host = new AppHost(true)) {
			openMain(host);
			FragmentMedicineManager type = tab(host, R.string.type);
			assertEquals(type.getString(R.string.choose_pill), text(type, R.id.tv_fragment_title_text));
			ListView meds = (ListView) type.getView().findViewById(R.id.lv_system_mechines);
			// The catalogue list fills after the tab opens, so the test waits for its six entries.
			// The first row's name must be Aspirin.
			assertTrue(host.until(() -> meds.getCount() == 6));
			assertEquals("Aspirin", ((TextView) meds.getAdapter().getView(0, null, meds)
					.findViewById(R.id.pill_name)).getText());
		}
	}

	/** The setting tab shows the user, the box and its settings; its rows reach the box. */
	@Test
	public void settingTabShowsTheBoxAndItsRows() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// The settings and the user name are stored before launch so the tab reads them when
			// it binds. commit writes the preference synchronously.
			DeviceSettings settings = new DeviceSettings(host.app);
			settings.setNeverLostStatus(true);
			settings.setVibrationStatus(true);
			host.app.getSharedPreferences("PillBox", 0).edit().putString("USER_NAME", "ann").commit();
			PillBoxActivity main = openMain(host);
			FragmentSettings setting = tab(host, R.string.setting);
			assertEquals(main.getString(R.string.setting), text(setting, R.id.tv_fragment_title_text));
			assertEquals("ann", text(setting, R.id.tv_settings_user));
			assertEquals(AppHost.BOX_NAME, text(setting, R.id.tv_settings_box_name));
			assertTrue(((CheckBox) setting.getView().findViewById(R.id.cb_settings_never_lost)).isChecked());
			assertTrue(((CheckBox) setting.getView().findViewById(R.id.cb_settings_vibration)).isChecked());

			setting.getView().findViewById(R.id.bt_settings_rename).performClick();
			// getLatestAlertDialog returns the dialog the click just built. The rename dialog's
			// view is an edit field filled with the box name.
			AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.settings_rename_box), shadowOf(rename).getTitle());
			assertEquals(AppHost.BOX_NAME, ((EditText) shadowOf(rename).getView()).getText().toString());
			rename.dismiss();
			setting.getView().findViewById(R.id.bt_settings_remove).performClick();
			AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.settings_remove_box_msg), shadowOf(remove).getMessage());
			remove.dismiss();

			// Find box writes the alert level. StandInPillBox stores it in alert about 120 ms
			// after the write, on its own thread, so the test polls for a value other than the
			// initial 0.
			assertTrue(host.until(() -> DeviceControl.getInstance().isDeviceConnected()));
			setting.getView().findViewById(R.id.bt_settings_find_box).performClick();
			assertTrue(host.until(() -> host.box.alert != 0));
		}
	}
}
