/*
 * Drives the app from its launcher start through AppHost and checks where each start lands. A
 * first run reaches WelcomeActivity listing the box. A silent box leads to LinkFailActivity and a
 * rescan. A paired host opens PillBoxActivity connected, and a lowered database version is raised
 * again. Each test closes its host through try-with-resources and asserts host.until before
 * reading screens that appear later.
 */
package com.lorvitec.pillbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevex.pillbox.stub.StandInPillBox;
import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.activity.LinkFailActivity;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.WelcomeActivity;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentDosageBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The start from the launcher: a first run pairs in WelcomeActivity, a paired box opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Reads a TextView's text by id. An id missing from the layout fails with a
	 * NullPointerException, and one on another view type fails with a ClassCastException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void firstRunListsTheBoxInWelcome() throws Exception {
		try (AppHost host = new AppHost(false)) {
			assertTrue(host.launch() instanceof BoxStartActivity);
			// The list fills only once an advertisement reaches the scan, so the wait covers both
			// the screen change and a non-empty list.
			assertTrue(host.until(() -> host.top() instanceof WelcomeActivity
					&& ((ListView) host.top().findViewById(R.id.lv_welcome_boxes)).getCount() > 0));
			Activity welcome = host.top();
			ListView boxes = (ListView) welcome.findViewById(R.id.lv_welcome_boxes);
			// An entry is the box name and its address joined by a newline.
			assertEquals(AppHost.BOX_NAME + "\n" + AppHost.BOX_ADDRESS, boxes.getItemAtPosition(0));
			assertEquals(welcome.getString(R.string.welcome_pick_box), text(welcome, R.id.tv_welcome_status));
		}
	}

	/** No box heard: the scan times out into LinkFailActivity, whose button scans again. */
	@Test
	public void noBoxHeardOpensLinkFailForARescan() throws Exception {
		try (AppHost host = new AppHost(false)) {
			// With the box off, no advertisement reaches the scan.
			host.box.switchOff();
			host.launch();
			assertTrue(host.until(() -> host.top() instanceof WelcomeActivity));
			// The scan's 10 s pass at once.
			assertTrue(host.until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertTrue(host.until(() -> host.top() instanceof LinkFailActivity));
			// A new box with the same address and name is switched on before the rescan so the
			// rescan hears it. The finally block switches it off, which shuts down its radio
			// thread.
			StandInPillBox box = StandInPillBox.switchOn(AppHost.BOX_ADDRESS, AppHost.BOX_NAME);
			try {
				host.top().findViewById(R.id.link_bt_scan).performClick();
				assertTrue(host.until(() -> host.top() instanceof WelcomeActivity
						&& ((ListView) host.top().findViewById(R.id.lv_welcome_boxes)).getCount() > 0));
			} finally {
				box.switchOff();
			}
		}
	}

	/** A paired box: the splash opens the main screen on its first tab, connected to the box. */
	@Test
	public void pairedBoxOpensTheMainScreenConnected() throws Exception {
		try (AppHost host = new AppHost(true)) {
			host.launch();
			assertTrue(host.until(() -> host.top() instanceof PillBoxActivity));
			PillBoxActivity main = (PillBoxActivity) host.top();
			FragmentDosageBox box = (FragmentDosageBox) main.getFragmentManager()
					.findFragmentByTag(main.getString(R.string.my_box));
			assertTrue(box.isVisible());
			String connected = main.getString(R.string.bluetooth_connect);
			assertTrue(host.until(() -> connected.equals(text(main, R.id.find))));
			// 87% matches the battery level StandInPillBox starts with, and the 6 below matches
			// its compartment count.
			assertEquals("87%", text(main, R.id.link_battery_powwer));
			assertEquals(6, FragmentDosageBox.mDosageWidgets.size());
		}
	}

	/** After an update of the app, the start opens the database the older version left. */
	@Test
	public void startAfterAnUpdateOpensTheOlderDatabase() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			int version = db.open().getVersion();
			// Lowering the stored version by one and closing makes the next open find an older
			// database, so the final check shows the start raised it back.
			db.open().setVersion(version - 1);
			db.close();
			host.launch();
			assertTrue(host.until(() -> host.top() instanceof PillBoxActivity));
			assertEquals(version, db.open().getVersion());
		}
	}
}
