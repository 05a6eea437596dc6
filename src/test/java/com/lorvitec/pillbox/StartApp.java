package com.lorvitec.pillbox;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, as a first run: the launcher intent, then the main
 * looper runs on, the user picks the stand-in box that WelcomeActivity lists, and the main screen
 * opens with its tabs, each picked in turn. Every screen that opens is saved under target/screens.
 * Not part of the test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		try (AppHost host = new AppHost(false)) {
			host.screens = new File("target/screens");
			host.launch();
			assertTrue(host.until(() -> host.top() instanceof WelcomeActivity
					&& ((ListView) host.top().findViewById(R.id.lv_welcome_boxes)).getCount() > 0));
			host.shoot();
			ListView boxes = (ListView) host.top().findViewById(R.id.lv_welcome_boxes);
			boxes.performItemClick(boxes.getChildAt(0), 0, 0);
			assertTrue(host.until(() -> host.top() instanceof PillBoxActivity));
			host.run(3000);
			int[] tabs = {R.string.reminder, R.string.log, R.string.type, R.string.setting, R.string.my_box};
			for (int tab : tabs) {
				host.tab(tab);
				host.run(800);
				host.shoot();
			}
			host.run(Long.getLong("start.millis", 5000));
			host.shoot();
		}
	}
}
