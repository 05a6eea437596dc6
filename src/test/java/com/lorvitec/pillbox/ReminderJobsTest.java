/*
 * Drives the reminder screens as a user would, and holds package-private helpers that
 * MedicineJobsTest and CloudSyncTest import: clicking or long-pressing list rows, confirming the
 * latest dialog, reading its text field and the latest toast, opening a screen and waiting for it,
 * and picking a medicine in the chooser. One test adds, edits, refuses and deletes a reminder,
 * checking the stored ParcelReminder rows, the list, the box widget and the next scheduled alarm.
 * The other checks the order of the edit screen's prompts for a missing time, medicine and dosage.
 */
package com.lorvitec.pillbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.ChooseMedicineActivity;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.ReminderActivity;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentDosageBox;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.widget.DosageWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** Reminders (FragmentReminder, ReminderActivity, ChooseMedicineActivity) as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

	/** Starts the paired app and opens the given tab of the main screen. */
	static PillBoxActivity mainOnTab(AppHost host, int tab) {
		// TabsTest.openMain starts the app on the main screen; the tab is switched after that.
		PillBoxActivity main = TabsTest.openMain(host);
		host.tab(tab);
		return main;
	}

	static void clickItem(ListView list, int position) {
		// getChildAt takes an index among visible children, so the first visible position is
		// subtracted; the id comes from the adapter.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}

	static void longClickItem(ListView list, int position) {
		// Calls the long-click listener directly, passing the position as the id.
		list.getOnItemLongClickListener().onItemLongClick(list,
				list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// Idling the main looper runs the work posted by the button before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The text field of the dialog on top. */
	static EditText dialogField() {
		// Expects the dialog's custom view to hold the EditText as its first child.
		return (EditText) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom))
				.getChildAt(0);
	}

	static <T extends Activity> T open(AppHost host, View button, Class<T> screen) {
		button.performClick();
		// The wait ends only once an instance of the requested class is on top, so the cast below
		// holds.
		assertTrue(host.until(() -> screen.isInstance(host.top())));
		return screen.cast(host.top());
	}

	/** In the chooser: the medicine at this row of the given list, then OK. */
	static void pickMedicine(AppHost host, Activity edit, int list, int row) {
		Activity choose = open(host, edit.findViewById(R.id.pill_name), ChooseMedicineActivity.class);
		ListView medicines = (ListView) choose.findViewById(list);
		// Waits until the list has more rows than the index, so the row exists before it is
		// clicked.
		assertTrue(host.until(() -> medicines.getChildCount() > row));
		clickItem(medicines, row);
		choose.findViewById(R.id.bt_fragment_title_right).performClick();
		assertTrue(host.until(() -> host.top() == edit));
	}

	static void save(Activity edit) {
		edit.findViewById(R.id.bt_fragment_title_right).performClick();
	}

	/** The next Monday or Wednesday at 08:00 or 20:30. */
	private static long nextMondayOrWednesdayAlarm() {
		// Starts today with seconds and milliseconds at zero, so the result matches a
		// minute-aligned alarm.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Tries each day from today in turn; the first Monday or Wednesday time that is after now
		// wins, so the loop ends within a week. Example: on a Monday at 12:00, 08:00 has passed
		// and 20:30 is returned.
		for (;; c.add(Calendar.DAY_OF_MONTH, 1)) {
			for (int minutes : new int[] {8 * 60, 20 * 60 + 30}) {
				c.set(Calendar.HOUR_OF_DAY, minutes / 60);
				c.set(Calendar.MINUTE, minutes % 60);
				int weekday = c.get(Calendar.DAY_OF_WEEK);
				if (c.getTimeInMillis() > System.currentTimeMillis()
						&& (weekday == Calendar.MONDAY || weekday == Calendar.WEDNESDAY)) {
					return c.getTimeInMillis();
				}
			}
		}
	}

	@Test
	public void addEditAndDeleteAReminder() throws Exception {
		try (AppHost host = new AppHost(true)) {
			new DeviceSettings(host.app).setDeviceType(DeviceSettings.DEVICE_TYPE_FMC);
			PillBoxActivity main = mainOnTab(host, R.string.reminder);
			ListView list = (ListView) main.findViewById(R.id.reminder_list);
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(main);

			// Add: Aspirin from the catalogue, 08:00 on Monday and Wednesday, 2 pills, a note.
			Activity edit = open(host, main.findViewById(R.id.bt_fragment_title_right), ReminderActivity.class);
			pickMedicine(host, edit, R.id.lv_system_mechines, 0);
			assertEquals("Aspirin", ((TextView) edit.findViewById(R.id.pill_name)).getText().toString());
			GridView grid = (GridView) edit.findViewById(R.id.time_grid);
			// Cell 8 selects 08:00.
			grid.performItemClick(grid.getChildAt(8), 8, 8);
			// A long press on 20 offers its quarters: 20:30.
			grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(20), 20, 20);
			// The long press on 20 opens a quarter-hour dialog; its third time choice is 20:30.
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_time3).performClick();
			// The grid recycles a cell: 20:30's, pressed, comes back for 09:00 with its time and plain.
			View cell = grid.getAdapter().getView(9, grid.getAdapter().getView(20, null, grid), grid);
			assertEquals("09:00", ((TextView) cell.findViewById(R.id.reminder_time)).getText().toString()
					+ ((TextView) cell.findViewById(R.id.change_time)).getText());
			assertEquals(edit.getDrawable(R.drawable.bg_edit_grid_item).getConstantState(),
					cell.getBackground().getConstantState());
			ViewGroup days = (ViewGroup) edit.findViewById(R.id.repeat_days);
			// The second and fourth day cells are Monday and Wednesday.
			days.getChildAt(1).performClick();
			days.getChildAt(3).performClick();
			((EditText) edit.findViewById(R.id.ed_medcine_count)).setText("2");
			((EditText) edit.findViewById(R.id.note)).setText("after meals");
			save(edit);
			assertTrue(host.until(() -> host.top() == main && list.getChildCount() == 1));
			// Lets the list and its follow-up work settle before the database and rows are read.
			host.run(100);

			List<ParcelReminder> stored = db.getAllReminders();
			assertEquals(1, stored.size());
			// Times are stored in order, joined by a space.
			assertEquals("08:00 20:30", stored.get(0).mTakenTimes);
			assertEquals(2f, stored.get(0).mDosage, 0f);
			assertEquals("after meals", stored.get(0).mNote);
			View row = list.getChildAt(0);
			assertEquals("Aspirin", ((TextView) row.findViewById(R.id.list_item_pill_name)).getText().toString());
			assertEquals(View.VISIBLE, main.findViewById(R.id.tv_reminder_change).getVisibility());
			// The box view and the alarm follow the new reminder.
			DosageWidget box1 = FragmentDosageBox.mDosageWidgets.get(R.id.box1);
			assertEquals("Aspirin", box1.getCheckPointModel().mPillName);
			AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
			// The next scheduled alarm must fall within 1000 ms of the computed Monday or
			// Wednesday time.
			assertEquals(nextMondayOrWednesdayAlarm(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime, 1000.0);
			// While connected, the My box tab shows it each time it is shown, after another tab too.
			assertTrue(host.until(() -> DeviceControl.getInstance().isDeviceConnected()));
			host.tab(R.string.my_box);
			host.tab(R.string.log);
			host.tab(R.string.my_box);
			// The widget is fetched again from the static map after the tab switches, not reused
			// from before.
			box1 = FragmentDosageBox.mDosageWidgets.get(R.id.box1);
			assertEquals("Aspirin", box1.getCheckPointModel().mPillName);
			assertEquals(new SimpleDateFormat("HH:mm").format(nextMondayOrWednesdayAlarm()),
					((TextView) box1.findViewById(R.id.tv_dosage_item_time)).getText().toString());
			host.tab(R.string.reminder);
			ListView reminders = (ListView) main.findViewById(R.id.reminder_list);

			// Edit: the dosage becomes 1.5.
			clickItem(reminders, 0);
			assertTrue(host.until(() -> host.top() instanceof ReminderActivity));
			edit = host.top();
			EditText dosage = (EditText) edit.findViewById(R.id.ed_medcine_count);
			// The stored dosage is shown as a float, so 2 reads as "2.0".
			assertEquals("2.0", dosage.getText().toString());
			dosage.setText("1.5");
			save(edit);
			assertTrue(host.until(() -> host.top() == main));
			host.run(100);
			stored = db.getAllReminders();
			assertEquals(1, stored.size());
			assertEquals(1.5f, stored.get(0).mDosage, 0f);
			assertTrue(((TextView) reminders.getChildAt(0).findViewById(R.id.list_item_pill_dosage)).getText().toString()
					.endsWith("1.5"));

			// The chooser refuses a medicine that has a reminder already; both screens cancelled.
			edit = open(host, main.findViewById(R.id.bt_fragment_title_right), ReminderActivity.class);
			Activity choose = open(host, edit.findViewById(R.id.pill_name), ChooseMedicineActivity.class);
			ListView system = (ListView) choose.findViewById(R.id.lv_system_mechines);
			assertTrue(host.until(() -> system.getChildCount() > 0));
			clickItem(system, 0);
			// Aspirin already has a reminder, so picking it is refused; the left title buttons
			// then cancel the chooser and the edit screen.
			assertEquals(main.getString(R.string.tip_unrepeatable_add), toast());
			choose.findViewById(R.id.bt_fragment_title_left).performClick();
			edit.findViewById(R.id.bt_fragment_title_left).performClick();
			assertTrue(host.until(() -> host.top() == main));
			assertEquals(1, db.getAllReminders().size());

			// Delete: a long press, then the delete button.
			longClickItem(reminders, 0);
			confirm();
			host.run(100);
			// Both the list and the database are empty after the confirm.
			assertEquals(0, reminders.getCount());
			assertEquals(0, db.getAllReminders().size());
		}
	}

	@Test
	public void theReminderScreenRefusesWhatIsMissing() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = mainOnTab(host, R.string.reminder);
			Activity edit = open(host, main.findViewById(R.id.bt_fragment_title_right), ReminderActivity.class);
			String[] prompts = {main.getString(R.string.prompt_time), main.getString(R.string.prompt_pill),
					main.getString(R.string.prompt_dosage)};

			// Saving an empty screen prompts for the time first; after a time and one day are set,
			// it prompts for the medicine.
			save(edit);
			assertEquals(prompts[0], toast());
			GridView grid = (GridView) edit.findViewById(R.id.time_grid);
			grid.performItemClick(grid.getChildAt(20), 20, 20);
			((ViewGroup) edit.findViewById(R.id.repeat_days)).getChildAt(0).performClick();
			save(edit);
			assertEquals(prompts[1], toast());

			// In the chooser: OK with no name, then a name it does not know.
			Activity choose = open(host, edit.findViewById(R.id.pill_name), ChooseMedicineActivity.class);
			View ok = choose.findViewById(R.id.bt_fragment_title_right);
			ok.performClick();
			// OK with no name shows a toast at once; an unknown name is checked later, so that
			// toast is awaited.
			assertEquals(main.getString(R.string.tip_empty_medicine_name), toast());
			AutoCompleteTextView search = (AutoCompleteTextView) choose.findViewById(R.id.actv_search_medicine);
			search.setText("Unobtainium");
			ok.performClick();
			assertTrue(host.until(() -> main.getString(R.string.tip_no_medicine_name).equals(toast())));
			// Not known: the user adds it to the own medicines there.
			choose.findViewById(R.id.bt_add_medicine).performClick();
			dialogField().setText("Unobtainium");
			confirm();
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(main);
			assertTrue(host.until(() -> db.getUserMedicines().contains("Unobtainium")));
			// A typed name from the catalogue is taken.
			search.setText("Metformin");
			ok.performClick();
			assertTrue(host.until(() -> host.top() == edit));
			assertEquals("Metformin", ((TextView) edit.findViewById(R.id.pill_name)).getText().toString());

			((EditText) edit.findViewById(R.id.ed_medcine_count)).setText("");
			save(edit);
			assertEquals(prompts[2], toast());
			assertTrue(host.top() == edit);
			assertEquals(0, db.getAllReminders().size());
		}
	}
}
