/*
 * Drives the medicine tab and the user's own medicines through the screens, reusing
 * ReminderJobsTest's helpers for row clicks, dialog fields, confirming and toasts. The tests
 * search the catalogue, add, rename and delete own medicines, and check the shown lists against
 * PillBoxDatabaseHelper. They also check which names are refused and how the sync sign blocks
 * edits. The last test calls the database alone to check that indexes past ten keep their names.
 */
package com.lorvitec.pillbox;

import static com.lorvitec.pillbox.ReminderJobsTest.clickItem;
import static com.lorvitec.pillbox.ReminderJobsTest.confirm;
import static com.lorvitec.pillbox.ReminderJobsTest.dialogField;
import static com.lorvitec.pillbox.ReminderJobsTest.longClickItem;
import static com.lorvitec.pillbox.ReminderJobsTest.mainOnTab;
import static com.lorvitec.pillbox.ReminderJobsTest.open;
import static com.lorvitec.pillbox.ReminderJobsTest.pickMedicine;
import static com.lorvitec.pillbox.ReminderJobsTest.save;
import static com.lorvitec.pillbox.ReminderJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.ReminderActivity;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentMedicineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/** The medicine tab (FragmentMedicineManager) and the user's own medicines, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MedicineJobsTest {

	/** Types the name into the tab's add dialog and confirms it. */
	private static void addMedicine(AppHost host, PillBoxActivity main, String name) {
		// The title button opens the add dialog; confirm idles the main looper, and the extra 200
		// ms lets the list update.
		main.findViewById(R.id.bt_fragment_title_right).performClick();
		dialogField().setText(name);
		confirm();
		host.run(200);
	}

	private static String rowText(ListView list, int row) {
		// Rows of both medicine lists are TextViews themselves, so a row's text is read directly.
		return ((TextView) list.getChildAt(row)).getText().toString();
	}

	@Test
	public void searchTheCatalogueAndAddRenameDeleteOwnMedicines() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = mainOnTab(host, R.string.type);
			ListView system = (ListView) main.findViewById(R.id.lv_system_mechines);
			ListView own = (ListView) main.findViewById(R.id.lv_user_medicines);
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(main);
			// The catalogue list shows six rows once loaded, and the own-medicine block stays
			// hidden while that list is empty.
			assertTrue(host.until(() -> system.getChildCount() == 6));
			assertEquals("Aspirin", rowText(system, 0));
			assertEquals(View.GONE, main.findViewById(R.id.ll_user_medicines).getVisibility());

			AutoCompleteTextView search = (AutoCompleteTextView) main.findViewById(R.id.actv_search_medicine);
			search.setText("Ibu");
			// The search adapter filters as the text changes, so typing "Ibu" leaves one match.
			assertTrue(host.until(() -> search.getAdapter().getCount() == 1));
			assertEquals("Ibuprofen", search.getAdapter().getItem(0));
			// The catalogue id stored for Ibuprofen is 4.
			assertEquals(4, db.getMedicineMidByteName("Ibuprofen"));

			addMedicine(host, main, "Vitamin D");
			assertTrue(host.until(() -> own.getChildCount() == 1));
			assertEquals("Vitamin D", rowText(own, 0));
			assertEquals(Arrays.asList("Vitamin D"), db.getUserMedicines());

			// A click on an own row opens a rename dialog already filled with the current name.
			clickItem(own, 0);
			EditText rename = dialogField();
			assertEquals("Vitamin D", rename.getText().toString());
			rename.setText("Vitamin D3");
			confirm();
			assertTrue(host.until(() -> "Vitamin D3".equals(rowText(own, 0))));
			assertEquals(Arrays.asList("Vitamin D3"), db.getUserMedicines());

			longClickItem(own, 0);
			confirm();
			host.run(100);
			// After delete the own count is 0, so the own block is hidden again.
			assertEquals(0, db.getCountOfUserMedicines());
			assertEquals(View.GONE, main.findViewById(R.id.ll_user_medicines).getVisibility());
		}
	}

	@Test
	public void ownMedicinesRefuseBadNamesAndKeepTheirSyncSign() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = mainOnTab(host, R.string.type);
			ListView own = (ListView) main.findViewById(R.id.lv_user_medicines);
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(main);
			// An empty name is refused at once; a catalogue name is checked later, so its toast is
			// awaited.
			addMedicine(host, main, "");
			assertEquals(main.getString(R.string.tip_fail_add_medicine), toast());
			addMedicine(host, main, "Aspirin");
			assertTrue(host.until(() -> main.getString(R.string.tip_same_medicine_name).equals(toast())));
			addMedicine(host, main, "Fish oil");
			addMedicine(host, main, "Zinc");
			assertEquals(Arrays.asList("Fish oil", "Zinc"), db.getUserMedicines());

			// Renaming to a name already there is refused.
			assertTrue(host.until(() -> own.getChildCount() == 2));
			clickItem(own, 1);
			dialogField().setText("Fish oil");
			confirm();
			// Renaming Zinc to Fish oil is refused and both names stay as they were.
			assertTrue(host.until(() -> main.getString(R.string.tip_can_not_modify_repeat_medicine_name).equals(toast())));
			assertEquals(Arrays.asList("Fish oil", "Zinc"), db.getUserMedicines());

			// A reminder for Zinc, picked from the own list, marks Zinc (and only Zinc) as in use.
			host.tab(R.string.reminder);
			Activity edit = open(host, main.findViewById(R.id.bt_fragment_title_right), ReminderActivity.class);
			pickMedicine(host, edit, R.id.lv_user_medicines, 1);
			GridView grid = (GridView) edit.findViewById(R.id.time_grid);
			grid.performItemClick(grid.getChildAt(9), 9, 9);
			((ViewGroup) edit.findViewById(R.id.repeat_days)).getChildAt(2).performClick();
			save(edit);
			assertTrue(host.until(() -> host.top() == main));
			for (Map<String, Object> m : db.getUserMedicinesInfo()) {
				// syn_sign is 1 for Zinc only and 0 for the other; the medicine name is the
				// assertion message, so a failure shows which one.
				assertEquals((String) m.get("name"), "Zinc".equals(m.get("name")) ? 1 : 0, (int) (Integer) m.get("syn_sign"));
			}

			// Once filled into the box (sign 2) it can be neither renamed nor removed.
			db.SynUserMedicineById(db.getUserMedicinesIdByName("Zinc"), 2);
			FragmentMedicineManager type = host.tab(R.string.type);
			// The own list is looked up again after the tab switch instead of reusing the earlier
			// reference.
			ListView own2 = (ListView) main.findViewById(R.id.lv_user_medicines);
			assertTrue(host.until(() -> own2.getChildCount() == 2));
			clickItem(own2, 1);
			assertEquals(main.getString(R.string.tip_synced_can_not_modify), toast());
			longClickItem(own2, 1);
			confirm();
			assertEquals(main.getString(R.string.tip_synced_can_not_remove), toast());
			assertEquals(Arrays.asList("Fish oil", "Zinc"), db.getUserMedicines());

			// The row long-pressed goes, though the list is refreshed (as on resume) meanwhile.
			longClickItem(own2, 0);
			// The refresh runs between the long press and the confirm; Fish oil, the pressed row,
			// is still the one removed.
			type.refreshUserMedicines();
			confirm();
			assertEquals(Arrays.asList("Zinc"), db.getUserMedicines());
		}
	}

	/** Eleven own medicines: each keeps its name, and a delete closes the gap past index 9. */
	@Test
	public void ownMedicinesPastTenKeepTheirNamesAndIndexes() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			// Adds eleven names, Pill 0 to Pill 10, at indexes 0 to 10.
			for (int i = 0; i <= 10; i++) {
				db.addNewMedicine("Pill " + i);
			}
			assertEquals("Pill 0", db.checkUserMedicine(0).get("name"));
			assertTrue(db.deleteUserMedicine(1));
			// Deleting index 1 shifts the later ones down by one: Pill 10 moves from index 10 to
			// 9, and index 10 becomes empty.
			assertEquals("Pill 10", db.checkUserMedicine(9).get("name"));
			assertTrue(db.checkUserMedicine(10).isEmpty());
		}
	}
}
