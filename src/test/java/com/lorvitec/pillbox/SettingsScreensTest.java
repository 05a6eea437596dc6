/*
 * Opens each screen reached from the setting tab through openFromSettings and checks the views it
 * binds and where its buttons lead. The helper starts the main screen, clicks a row in
 * FragmentSettings, and waits until the requested activity is on top. State is seeded beforehand
 * in the PillBox preferences, in DeviceSettings, in the box stub's clock or in the ShadowBuild
 * brand, and each test reads it back through the screen. Static state in ChoiceAvatarActivity
 * outlives the AppHost and is reset in a finally block.
 */
package com.lorvitec.pillbox;

import static com.lorvitec.pillbox.StartTest.text;
import static com.lorvitec.pillbox.TabsTest.openMain;
import static com.lorvitec.pillbox.TabsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.AboutActivity;
import com.lorvitec.pillbox.activity.ChoiceAvatarActivity;
import com.lorvitec.pillbox.activity.DebugeActivity;
import com.lorvitec.pillbox.activity.ImageLoadingDialog;
import com.lorvitec.pillbox.activity.ImageShower;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.PrivacyPromiseActivity;
import com.lorvitec.pillbox.activity.SettingAutoStartActivity;
import com.lorvitec.pillbox.activity.UserInfoActivity;
import com.lorvitec.pillbox.fragment.FragmentSettings;
import com.lorvitec.pillbox.fragment.dialogs.ProgressbarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The screens the setting tab opens, each from its row, with their views bound. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/** Opens the main screen's setting tab and clicks the row with this id; returns the screen it opens. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T openFromSettings(AppHost host, int row, Class<T> screen) {
		// The main screen must exist before its setting fragment can be looked up.
		openMain(host);
		FragmentSettings setting = tab(host, R.string.setting);
		setting.getView().findViewById(row).performClick();
		// Polls until the top activity is of the requested class; that check is what the unchecked
		// cast below relies on.
		assertTrue(host.until(() -> screen.isInstance(host.top())));
		return (T) host.top();
	}

	/** The profile from the stored user info; saving (signed in as ann) shows the progress dialog. */
	@Test
	public void userInfoShowsTheProfileAndSavesWithProgress() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// USER_NAME marks a signed-in user, and here the profile fields sit inside a "data"
			// object.
			host.app.getSharedPreferences("PillBox", 0).edit().putString("USER_NAME", "ann").putString("UserInfo",
					"{\"data\":{\"pname\":\"Ann Lee\",\"nickname\":\"ann\",\"sex\":2,\"birthday\":\"1950-02-03\","
							+ "\"email\":\"ann@example.org\",\"height\":\"160\",\"weight\":\"55\"}}").commit();
			UserInfoActivity info = openFromSettings(host, R.id.tv_settings_user_info, UserInfoActivity.class);
			assertEquals(info.getString(R.string.personal_information), text(info, R.id.tv_fragment_title_text));
			assertEquals(info.getString(R.string.save), text(info, R.id.bt_fragment_title_right));
			assertEquals("Ann Lee", text(info, R.id.tv_username));
			assertEquals(info.getString(R.string.woman), text(info, R.id.tv_sex));
			assertEquals("1950-02-03", text(info, R.id.tv_birthday));
			assertEquals("ann@example.org", text(info, R.id.tv_email));

			// Saving adds ProgressbarFragment after the click, so the test waits until the
			// fragment list is non-empty.
			info.findViewById(R.id.bt_fragment_title_right).performClick();
			assertTrue(host.until(() -> !info.getFragmentManager().getFragments().isEmpty()));
			ProgressbarFragment progress = (ProgressbarFragment) info.getFragmentManager().getFragments().get(0);
			// The fragment's dialog is a ProgressDialog that shows the please-wait message.
			ProgressDialog dialog = (ProgressDialog) progress.getDialog();
			assertTrue(dialog.isShowing());
			assertEquals(info.getString(R.string.please_wait), shadowOf(dialog).getMessage());
		}
	}

	/** The avatar row opens the picker; a picture picked comes back as result 300 and shows. */
	@Test
	public void choiceAvatarReturnsThePickedPicture() throws Exception {
		try (AppHost host = new AppHost(true)) {
			UserInfoActivity info = openFromSettings(host, R.id.tv_settings_user_info, UserInfoActivity.class);
			info.findViewById(R.id.ll_avatar).performClick();
			assertTrue(host.until(() -> host.top() instanceof ChoiceAvatarActivity));
			ChoiceAvatarActivity choice = (ChoiceAvatarActivity) host.top();
			assertEquals(info.getString(R.string.photos), text(choice, R.id.tv_activity_title));

			choice.findViewById(R.id.bt_choice_avatar_pick).performClick();
			// This time the for-result queue gives the picker intent, and the application's queue
			// is drained to match it.
			Intent pick = shadowOf(choice).getNextStartedActivityForResult().intent;
			shadowOf(host.app).getNextStartedActivity();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			Uri picture = Uri.parse("content://media/external/images/1");
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			shadowOf(choice.getContentResolver()).registerInputStream(picture,
					new ByteArrayInputStream(png.toByteArray()));
			shadowOf(choice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
			assertTrue(host.until(() -> host.top() == info));
			// The 400-wide picture is kept as a 200-wide bitmap in the static photo field.
			assertEquals(200, ChoiceAvatarActivity.photo.getWidth());
			// The profile's image view shows that very bitmap object, not a copy.
			assertSame(ChoiceAvatarActivity.photo,
					((BitmapDrawable) ((ImageView) info.findViewById(R.id.iv_avatar)).getDrawable()).getBitmap());
		} finally {
			// photo is static and outlives the host, so it is cleared even when an assertion
			// fails.
			ChoiceAvatarActivity.photo = null;
		}
	}

	/** About shows the app's and the box's versions (as read from the box before); its privacy row opens the privacy page. */
	@Test
	public void aboutShowsVersionsAndOpensPrivacy() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// Version and serial are stored through DeviceSettings before About opens, and About
			// reads them back.
			DeviceSettings settings = new DeviceSettings(host.app);
			settings.setDeviceVersion("FW 1.2");
			settings.setDeviceSerialNumber("SN-C4BE84000001");
			AboutActivity about = openFromSettings(host, R.id.tv_settings_about, AboutActivity.class);
			assertEquals(about.getString(R.string.about), text(about, R.id.tv_activity_title));
			// The app version shown is the package's versionName, "1.0" here.
			assertEquals("1.0", text(about, R.id.tv_app_version));
			assertEquals("FW 1.2", text(about, R.id.tv_device_version));
			assertEquals("SN-C4BE84000001", text(about, R.id.tv_device_serial_number));

			about.findViewById(R.id.tv_privacy).performClick();
			assertTrue(host.until(() -> host.top() instanceof PrivacyPromiseActivity));
			Activity privacy = host.top();
			assertEquals(about.getString(R.string.privacy_promise), text(privacy, R.id.tv_activity_title));
			assertEquals("file:///android_asset/PrivacyPromise(en).html",
					shadowOf((WebView) privacy.findViewById(R.id.wv_privacy)).getLastLoadedUrl());
		}
	}

	/** The avatar opens in full under a loading dialog that closes after 2 s; a touch closes the screen. */
	@Test
	public void imageShowerShowsTheAvatarUnderALoadingDialog() throws Exception {
		try (AppHost host = new AppHost(true)) {
			ImageShower shower = openFromSettings(host, R.id.iv_settings_avatar, ImageShower.class);
			ImageView image = (ImageView) shower.findViewById(R.id.iv_shower);
			// No avatar is stored, so the image is the default bg_head drawable.
			assertEquals(R.drawable.bg_head, shadowOf(image.getDrawable()).getCreatedFromResId());
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading instanceof ImageLoadingDialog);
			assertTrue(loading.isShowing());
			// The loading dialog closes on its own, so the test polls until it is hidden.
			assertTrue(host.until(() -> !loading.isShowing()));
			shower.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			assertTrue(host.until(() -> host.top() instanceof PillBoxActivity));
		}
	}

	/** The auto-start help gives the steps for the phone's brand. */
	@Test
	public void autoStartShowsTheBrandsSteps() throws Exception {
		// Set before AppHost is created so the brand holds for the whole screen.
		ShadowBuild.setBrand("Xiaomi");
		try (AppHost host = new AppHost(true)) {
			Activity help = openFromSettings(host, R.id.tv_settings_auto_start, SettingAutoStartActivity.class);
			assertEquals(help.getString(R.string.step_open_authorization_manager_xiaomi), text(help, R.id.tv_step_1));
			assertEquals(help.getString(R.string.step_open_auto_start_xiaomi), text(help, R.id.tv_step_3));
		}
	}

	/** On another brand the help keeps the layout's steps, and its button opens the phone's settings. */
	@Test
	public void autoStartOpensThePhoneSettingsOnOtherBrands() throws Exception {
		// A brand with no steps of its own keeps the layout's text.
		ShadowBuild.setBrand("samsung");
		try (AppHost host = new AppHost(true)) {
			Activity help = openFromSettings(host, R.id.tv_settings_auto_start, SettingAutoStartActivity.class);
			help.findViewById(R.id.bt_setting).performClick();
			Intent settings = shadowOf(host.app).getNextStartedActivity();
			shadowOf(help).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
			// A null component means an implicit intent for the system settings, not a
			// brand-specific screen.
			assertNull(settings.getComponent());
			assertTrue(host.until(() -> host.top() instanceof PillBoxActivity));
		}
	}

	/** The debug screen reads the box's clock. */
	@Test
	public void debugShowsTheBoxClock() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// The stub's clock is set in seconds, so the milliseconds are divided by 1000.
			host.box.setClock(System.currentTimeMillis() / 1000);
			DebugeActivity debug = openFromSettings(host, R.id.tv_settings_debug, DebugeActivity.class);
			// The debug screen reads the clock from the box, so the link must be connected before
			// the click.
			assertTrue(host.until(() -> DeviceControl.getInstance().isDeviceConnected()));
			debug.findViewById(R.id.debuge_time).performClick();
			// Only the date part is compared, and the shown text is the failure message.
			assertTrue(text(debug, R.id.debuge_time),
					text(debug, R.id.debuge_time).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		}
	}
}
