/*
 * Checks the app's cloud sync end to end under Robolectric: each test opens an AppHost, brings up
 * PillBoxActivity through launch, then works the screens or calls the activity directly. It then
 * checks two things: the local PillBoxDatabaseHelper store, and the per-account state that
 * host.server keeps (records, medicines, plans, profile, avatar, token). Requests from "another
 * phone" are made with sentBefore, which logs in and posts JSON through the app's own HttpUtil.
 * Connectivity is switched with setNetwork plus a CONNECTIVITY_ACTION broadcast. Every
 * asynchronous result is awaited with host.until, and static flags on app classes are cleared in
 * reset before each test.
 */
package com.lorvitec.pillbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.activity.ChoiceAvatarActivity;
import com.lorvitec.pillbox.activity.ChooseMedicineActivity;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.ReminderActivity;
import com.lorvitec.pillbox.activity.UpdateUserInfoActivity;
import com.lorvitec.pillbox.activity.UserInfoActivity;
import com.lorvitec.pillbox.common.ConstantValue;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentMedicineManager;
import com.lorvitec.pillbox.fragment.FragmentSettings;
import com.lorvitec.pillbox.net.http.HttpUtil;
import com.lorvitec.pillbox.stub.StandInServer.Account;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.utils.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cloud sync jobs against the stand-in server: the app's own screens and tasks send, the
 * server keeps, and what comes back lands in the app's store.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	/**
	 * Runs before every test so that login and welcome flags left set by an earlier test do not
	 * carry over into the next one.
	 */
	@Before
	public void reset() {
		// App statics outlive a test in Robolectric's class loader.
		FragmentSettings.isLogin = false;
		BoxStartActivity.isFromWelcome = false;
	}

	/** Launches the paired app and waits for the box to connect (then it logs in if online). */
	private static PillBoxActivity launch(AppHost host) {
		// A null sign-in token selects the plain launcher path in the overload below.
		return launch(host, null);
	}

	/** The same from this sign-in link (or the launcher with null). */
	private static PillBoxActivity launch(AppHost host, String rpToken) {
		// Null starts the launcher; any other token starts BoxStartActivity with a sign-in link
		// built by signIn.
		if (rpToken == null) {
			host.launch();
		} else {
			host.start(signIn(host, rpToken));
		}
		// The three conditions together mean the main screen is on top, the box has reported a
		// serial number and the connected toast has been shown; only after that can the app log in
		// with the serial.
		assertTrue(host.until(() -> host.top() instanceof PillBoxActivity && device() != null
				&& ShadowToast.showedToast(host.app.getString(R.string.device_connected))));
		// The medicine tab keeps its list URLs in statics made when the class loaded.
		FragmentMedicineManager.mUserUrl = ConstantValue.url_listMedicine + "?type=1&page=0&pagesize=10000";
		// Both URLs are rebuilt here from the current ConstantValue.url_listMedicine, each asking
		// for page 0 with a page size of 10000.
		FragmentMedicineManager.mNetUrl = ConstantValue.url_listMedicine + "?type=2&page=0&pagesize=10000";
		// The cast is safe because the wait above already saw PillBoxActivity on top.
		return (PillBoxActivity) host.top();
	}

	private static Intent signIn(AppHost host, String rpToken) {
		// The rpToken query parameter is itself a small JSON object holding the token, escaped
		// with Uri.encode; setClass routes the VIEW intent straight to BoxStartActivity.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("ksopillbox://login?rpToken=" + Uri.encode(
				"{\"rpToken\":\"" + rpToken + "\"}"))).setClass(host.app, BoxStartActivity.class);
	}

	/** The box's serial number: PillBoxActivity logs in with it. */
	private static String device() {
		// Null until the box connects, which is why launch waits on it before returning.
		return DeviceControl.getInstance().getSettings().getDeviceSerialNumber();
	}

	private static SharedPreferences prefs(AppHost host) {
		// The preferences file where the tests read flags such as isGetRecord, isGetUserMedicines
		// and USER_NAME.
		return host.app.getSharedPreferences("PillBox", Context.MODE_PRIVATE);
	}

	private static void setNetwork(AppHost host, Integer type) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null type clears the active network so the app sees itself offline; any other type
		// installs a connected NetworkInfo of that type. No broadcast is sent here, so callers
		// send CONNECTIVITY_ACTION when the app should react.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** What another phone of the user sent before: a request through the app's HttpUtil. */
	private static void sentBefore(AppHost host, String user, String url, String json) {
		// A fresh HttpUtil with its own session, separate from the one the app under test uses.
		HttpUtil http = new HttpUtil();
		// Basic credentials for the given user with an empty password.
		http.setHeader("Authorization", http.getAuthorization(user, ""));
		http.sendPost(ConstantValue.url_login);
		// The login above must run first: it fills http.nztoken, which authorises the second post.
		http.setHeader("nztoken", http.nztoken);
		http.sendPost(url, json);
		// Only the data post is checked; a failed login would show up here as a non-200 status.
		assertEquals(200, http.statusCode);
	}

	private static Record record(String pill, long at) {
		// Uses one timestamp for all three time fields and a dosage of 1.
		return new Record(pill, at, at, at, 1, "", 1, 0);
	}

	@Test
	public void recordsCachedOfflineUploadedAfterLoginAndDownloadedIntoTheLog() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// Starting offline makes the log tab fail its fetch and sends new records to the cache
			// table.
			setNetwork(host, null);
			PillBoxActivity main = launch(host);
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			host.tab(R.string.log);
			// The log tab tried the network and reported the error as a toast.
			assertEquals(main.getString(R.string.tip_network_error), ShadowToast.getTextOfLatestToast());
			long now = System.currentTimeMillis();
			main.addRecord(record("Aspirin", now - 2000));
			// Online again but not yet logged in: still cached.
			setNetwork(host, ConnectivityManager.TYPE_WIFI);
			// Network is back but no login has happened yet, so this record is cached too; the
			// count of 2 below confirms it.
			main.addRecord(record("Metformin", now - 1000));
			assertFalse(FragmentSettings.isLogin);
			assertEquals(2, db.getCashRecordList().size());

			// The broadcast is what prompts the app to log in; kept is the live list the server
			// holds for the box's account, so the waits below see it grow.
			host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			List<JsonObject> kept = host.server.account(device()).records;
			// Both cached records are uploaded and the cache is emptied.
			assertTrue(host.until(() -> kept.size() == 2 && db.getCashRecordList().isEmpty()));
			// Added while logged in, so it goes straight up; the 1.5 dosage checks that a
			// fractional value survives the round trip.
			main.addRecord(new Record("Ibuprofen", now, now, now, 1.5f, "", 1, 0));
			assertTrue(host.until(() -> kept.size() == 3));
			assertEquals("Ibuprofen", kept.get(2).get("medName").getAsString());

			// A phone without them: the log tab downloads the records once.
			db.clearRecord();
			host.tab(R.string.my_box);
			host.tab(R.string.log);
			// isGetRecord turns true once the download has run.
			assertTrue(host.until(() -> prefs(host).getBoolean("isGetRecord", false)));
			// A window of plus or minus 60 s around now covers all three records; they come back
			// in time order: now-2000, now-1000, then now.
			List<Record> log = db.getRecordByTimeAndPill(now - 60000, now + 60000, null);
			assertEquals(3, log.size());
			assertEquals(now - 1000, log.get(1).getTime());
			assertEquals(1.5f, log.get(2).getDosage(), 0f);
		}
	}

	/** A record the server turns away (the box's session ended there) is kept and goes up after the next login. */
	@Test
	public void recordTurnedAwayIsCachedAndUploadedAfterTheNextLogin() throws Exception {
		try (AppHost host = new AppHost(true)) {
			PillBoxActivity main = launch(host);
			// Waiting for the login first makes sure the app holds a session before the server
			// ends it.
			assertTrue(host.until(() -> FragmentSettings.isLogin));
			// A separate client logs in as the box serial and logs out, ending that account's
			// session on the server, so the app's next upload is refused.
			HttpUtil other = new HttpUtil();
			other.setHeader("Authorization", other.getAuthorization(device(), ""));
			other.sendPost(ConstantValue.url_login);
			other.setHeader("nztoken", other.nztoken);
			other.sendPost(ConstantValue.url_logout);
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			main.addRecord(record("Aspirin", System.currentTimeMillis()));
			// The refused record lands in the cache rather than being lost.
			assertTrue(host.until(() -> db.getCashRecordList().size() == 1));

			setNetwork(host, ConnectivityManager.TYPE_WIFI);
			// The connectivity broadcast prompts a new login, after which the cached record goes
			// up and the cache empties.
			host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			List<JsonObject> kept = host.server.account(device()).records;
			assertTrue(host.until(() -> kept.size() == 1 && db.getCashRecordList().isEmpty()));
		}
	}

	@Test
	public void medicinesUpAndDown() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// With USER_NAME set, the app logs in as this user, so the server keeps the data under
			// that account.
			prefs(host).edit().putString("USER_NAME", "alice").commit();
			// One catalogue entry whose fourth field, Vitamin C, is the name later found in
			// getNetMedicines.
			host.server.addToCatalogue("维生素C", "wssc", "weishengsuc", "Vitamin C");
			// An own medicine saved for the user before the app starts, so the download must bring
			// it down.
			sentBefore(host, "alice", ConstantValue.url_saveMedicine, "[{\"name\":\"Fish oil\",\"localId\":\"drug_1\"}]");
			PillBoxActivity main = launch(host);
			assertTrue(host.until(() -> FragmentSettings.isLogin));
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			Fragment medicines = host.tab(R.string.type);
			// Opening the tab downloads both lists; the own-list flag is awaited, and the
			// catalogue flag is already set by then.
			assertTrue(host.until(() -> prefs(host).getBoolean("isGetUserMedicines", false)));
			assertTrue(prefs(host).getBoolean("isGetMedicines", false));
			assertEquals(Arrays.asList("Vitamin C"), db.getNetMedicines());
			assertEquals(Arrays.asList("Fish oil"), db.getUserMedicines());

			// The title bar's right button opens the add dialog, whose view is the EditText filled
			// next.
			medicines.getView().findViewById(R.id.bt_fragment_title_right).performClick();
			AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(add).getView()).setText("Cod liver oil");
			add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Map<Integer, JsonObject> kept = host.server.account("alice").medicines;
			assertTrue(host.until(() -> db.getUserMedicines().contains("Cod liver oil")));
			// Finds the server's copy by name; its id must equal the id stored locally for that
			// name, which shows the server id was written back.
			JsonObject saved = kept.values().stream()
					.filter(m -> m.get("name").getAsString().equals("Cod liver oil")).findFirst().get();
			assertEquals(saved.get("id").getAsInt(),
					db.checkUserMedicineById(db.getUserMedicinesIdByName("Cod liver oil")).get("id"));
		}
	}

	@Test
	public void plansReadBackAddedEditedAndDeleted() throws Exception {
		try (AppHost host = new AppHost(true)) {
			prefs(host).edit().putString("USER_NAME", "alice").commit();
			PillBoxActivity main = launch(host);
			assertTrue(host.until(() -> FragmentSettings.isLogin));
			PillBoxDatabaseHelper db = PillBoxDatabaseHelper.getInstance(host.app);
			// Another phone's plan for Aspirin (server id 1) comes down once the medicines are in,
			// here with the Medicines tab opened before the Reminders tab.
			sentBefore(host, device(), ConstantValue.url_savePlan, "[{\"mid\":1,\"takingTime\":{\"type\":2,"
					+ "\"times\":[\"08:00\"],\"days\":[\"2\",\"3\"]},\"count\":1,\"comment\":\"\",\"version\":1,\"localId\":7}]");
			host.tab(R.string.type);
			assertTrue(host.until(() -> prefs(host).getBoolean("isGetUserMedicines", false)));
			// The plan list is held until the tab has been left and shown again: one download runs.
			CountDownLatch release = new CountDownLatch(1);
			AtomicInteger asked = new AtomicInteger();
			// A loopback relay on a free port that counts plan-list requests and holds each one.
			HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			// A cached pool lets each request run on its own thread, so a held request cannot keep
			// a second one from being counted.
			held.setExecutor(Executors.newCachedThreadPool());
			held.createContext("/", ex -> {
				asked.incrementAndGet();
				try {
					release.await();
				} catch (InterruptedException e) {
					// The handler may only throw IOException, so the interrupt is wrapped.
					throw new IOException(e);
				}
				// After release, the relay forwards the same path and query to the real server,
				// carrying only the nztoken header, and returns that body with status 200.
				HttpURLConnection c = (HttpURLConnection) new URL(host.server.baseUrl() + ex.getRequestURI()).openConnection();
				c.setRequestProperty("nztoken", ex.getRequestHeaders().getFirst("nztoken"));
				byte[] body = c.getInputStream().readAllBytes();
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			held.start();
			// Points the app's plan-list URL at the relay so the download has to pass through the
			// gate.
			ConstantValue.url_listByPagePlan = "http://127.0.0.1:" + held.getAddress().getPort() + "/api/plan/listByPage";
			host.tab(R.string.reminder);
			// One download has started and is now held.
			assertTrue(host.until(() -> asked.get() == 1));
			host.tab(R.string.type);
			host.tab(R.string.reminder);
			host.run(500);
			// Leaving the tab and showing it again while the first request is held started no
			// second request, even after 500 ms.
			assertEquals(1, asked.get());
			release.countDown();
			// Once released, the held download finishes and sets isGetReminder.
			assertTrue(host.until(() -> prefs(host).getBoolean("isGetReminder", false)));
			// A delay of 0 stops the relay at once.
			held.stop(0);
			List<ParcelReminder> stored = db.getAllReminders();
			assertEquals(1, stored.size());
			assertEquals("Aspirin", stored.get(0).mPillName);
			assertEquals(6, stored.get(0).mDaysOfWeeks.getCoded());
			assertEquals("08:00", stored.get(0).mTakenTimes);

			// Added by a typed name: kept here with its name in one row, and saved on the server.
			addReminder(host, main, "Nifedipine", false);
			Map<Integer, JsonObject> plans = host.server.account(device()).plans;
			// The server has a second plan, and the new local row has received its server id.
			assertTrue(host.until(() -> plans.size() == 2 && db.getAllReminders().get(1).mNetId > 0));
			ListView list = (ListView) main.findViewById(R.id.reminder_list);
			// Lets the list redraw before its rows are read.
			host.run(100);
			assertEquals(2, list.getCount());
			assertEquals("Nifedipine", ((TextView) list.getChildAt(1).findViewById(R.id.list_item_pill_name)).getText().toString());
			ParcelReminder added = db.getAllReminders().get(1);
			assertEquals("Nifedipine", added.mPillName);
			// The server plan has medicine id 6 for this name and days ["1"] from the single day
			// cell clicked in addReminder.
			assertEquals(6, plans.get(added.mNetId).get("mid").getAsInt());
			assertEquals("[\"1\"]", plans.get(added.mNetId).getAsJsonObject("takingTime").get("days").toString());

			// An edit without a new pick keeps the plan's medicine; Tuesday alone goes up as day "2".
			ReminderJobsTest.clickItem(list, 1);
			assertTrue(host.until(() -> host.top() instanceof ReminderActivity));
			((EditText) host.top().findViewById(R.id.ed_medcine_count)).setText("1.5");
			ViewGroup days = (ViewGroup) host.top().findViewById(R.id.repeat_days);
			// Clicking the first day cell turns the earlier day off and clicking the second turns
			// the next one on, leaving only day "2".
			days.getChildAt(1).performClick();
			days.getChildAt(2).performClick();
			ReminderJobsTest.save(host.top());
			// The count follows the dosage field; the medicine id is unchanged because no new pick
			// was made.
			assertTrue(host.until(() -> plans.get(added.mNetId).get("count").getAsFloat() == 1.5f));
			assertEquals(6, plans.get(added.mNetId).get("mid").getAsInt());
			assertEquals("[\"2\"]", plans.get(added.mNetId).getAsJsonObject("takingTime").get("days").toString());
			assertEquals(2, db.getAllReminders().size());

			// A long press followed by confirm deletes the plan on both sides: one plan remains on
			// the server and one row locally.
			ReminderJobsTest.longClickItem(list, 1);
			ReminderJobsTest.confirm();
			assertTrue(host.until(() -> plans.size() == 1));
			assertEquals(1, db.getAllReminders().size());

			// An own medicine kept only on this phone has no server id: the reminder stays here.
			addReminder(host, main, "Cod liver oil", true);
			assertTrue(host.until(() -> db.getAllReminders().size() == 2));
			host.run(100);
			assertEquals("Cod liver oil", db.getAllReminders().get(1).mPillName);
			// The server still has one plan, because a medicine without a server id is not
			// uploaded.
			assertEquals(1, plans.size());
		}
	}

	/** Adds a reminder through the screens: the medicine typed in the chooser, 20:00 on Mondays. */
	private static void addReminder(AppHost host, Activity main, String medicine, boolean own) {
		// Opens the edit screen from the reminder tab's title button, then the chooser from its
		// medicine field.
		Activity edit = ReminderJobsTest.open(host, main.findViewById(R.id.bt_fragment_title_right), ReminderActivity.class);
		Activity choose = ReminderJobsTest.open(host, edit.findViewById(R.id.pill_name), ChooseMedicineActivity.class);
		if (own) {
			choose.findViewById(R.id.bt_add_medicine).performClick();
			ReminderJobsTest.dialogField().setText(medicine);
			ReminderJobsTest.confirm();
			// Waits until the own medicine is saved before it is typed, so the chooser can find
			// it.
			assertTrue(host.until(() -> PillBoxDatabaseHelper.getInstance(host.app).getUserMedicines().contains(medicine)));
		}
		((TextView) choose.findViewById(R.id.actv_search_medicine)).setText(medicine);
		// OK in the chooser accepts the typed name and returns to the edit screen, which the wait
		// confirms.
		choose.findViewById(R.id.bt_fragment_title_right).performClick();
		assertTrue(host.until(() -> host.top() == edit));
		GridView grid = (GridView) edit.findViewById(R.id.time_grid);
		// Clicks the grid cell at position 20 with id 20 (20:00); it assumes all cells are laid
		// out as children.
		grid.performItemClick(grid.getChildAt(20), 20, 20);
		((ViewGroup) edit.findViewById(R.id.repeat_days)).getChildAt(1).performClick();
		// Saves without waiting, so callers wait for the result themselves.
		ReminderJobsTest.save(edit);
	}

	@Test
	public void boxProfileUploadedWhenABoxIsTaken() throws Exception {
		try (AppHost host = new AppHost(true)) {
			prefs(host).edit().putString("USER_NAME", "alice").commit();
			// A single checkpoint for cell 1, one minute in the past, needing a reminder, with one
			// pill name and count as JSON arrays; it is stored before launch so the app has it
			// once the box connects.
			CheckPoint cp = new CheckPoint((byte) 1, System.currentTimeMillis() - 60000);
			cp.setNeedReminder(true);
			cp.setPillNames("[\"Aspirin\"]");
			cp.setPillCounts("[1]");
			PillBoxDatabaseHelper.getInstance(host.app).setCheckPointList(Arrays.asList(cp));
			launch(host);
			// Taking a dose from cell 1 on the box leads the app to upload the box profile under
			// the logged-in user.
			host.box.openBox(1);
			Account alice = host.server.account("alice");
			assertTrue(host.until(() -> alice.boxProfile != null));
			JsonObject cell = alice.boxProfile.get(0).getAsJsonObject();
			assertEquals("1", cell.get("cellNumber").getAsString());
			// pillText joins name and count with a tab, and the count is written as a float, so 1
			// appears as 1.0.
			assertEquals("Aspirin\t1.0", cell.get("pillText").getAsString());
		}
	}

	@Test
	public void userInfoReadSavedAndLoggedOut() throws Exception {
		try (AppHost host = new AppHost(true)) {
			prefs(host).edit().putString("USER_NAME", "alice").commit();
			PillBoxActivity main = launch(host);
			// The explicit Fragment type argument lets getView be called on the result.
			host.<Fragment>tab(R.string.setting).getView().findViewById(R.id.tv_settings_user_info).performClick();
			assertTrue(host.until(() -> host.top() instanceof UserInfoActivity
					&& "alice".equals(text(host, R.id.tv_username))));
			// The nickname row opens the edit screen; its title button returns with the typed
			// value.
			host.top().findViewById(R.id.ll_nickname).performClick();
			assertTrue(host.until(() -> host.top() instanceof UpdateUserInfoActivity));
			((EditText) host.top().findViewById(R.id.et_updateinfo)).setText("Ali Bába");
			host.top().findViewById(R.id.bt_fragment_title_right).performClick();
			assertTrue(host.until(() -> host.top() instanceof UserInfoActivity));
			// A static 8 by 8 bitmap is the photo the save uploads as the avatar; it is cleared
			// further down so it does not leak into other tests.
			ChoiceAvatarActivity.photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			host.top().findViewById(R.id.bt_fragment_title_right).performClick();
			Account alice = host.server.account("alice");
			// Both uploads are awaited, because the profile and the avatar arrive separately.
			assertTrue(host.until(() -> alice.user.has("nickname") && alice.avatar != null));
			assertEquals("Ali Bába", alice.user.get("nickname").getAsString());
			assertEquals((byte) 0xFF, alice.avatar[0]); // the JPEG
			ChoiceAvatarActivity.photo = null;

			host.top().findViewById(R.id.bt_logout).performClick();
			// Logout removes the user's token on the server and clears USER_NAME locally.
			assertTrue(host.until(() -> host.server.tokenOf("alice") == null
					&& prefs(host).getString("USER_NAME", "").isEmpty()));
		}
	}

	/**
	 * The id card and telephone rows are only shown; the profile goes up as typed; a save or a
	 * logout the server fails is reported as failed, or still signs out here.
	 */
	@Test
	public void userInfoSentAsTypedAndServerFailuresHandled() throws Exception {
		try (AppHost host = new AppHost(true)) {
			prefs(host).edit().putString("USER_NAME", "alice").commit();
			launch(host);
			host.<Fragment>tab(R.string.setting).getView().findViewById(R.id.tv_settings_user_info).performClick();
			assertTrue(host.until(() -> host.top() instanceof UserInfoActivity
					&& "alice".equals(text(host, R.id.tv_username))));
			Activity info = host.top();
			// performClick returns false when a view has no click listener, so these two rows
			// cannot be edited.
			assertFalse(info.findViewById(R.id.ll_idcard).performClick());
			assertFalse(info.findViewById(R.id.ll_telephone).performClick());

			info.findViewById(R.id.ll_nickname).performClick();
			assertTrue(host.until(() -> host.top() instanceof UpdateUserInfoActivity));
			((EditText) host.top().findViewById(R.id.et_updateinfo)).setText("Tom & Jerry");
			host.top().findViewById(R.id.bt_fragment_title_right).performClick();
			assertTrue(host.until(() -> host.top() == info));
			info.findViewById(R.id.bt_fragment_title_right).performClick();
			assertTrue(host.until(() -> ShadowToast.showedToast(info.getString(R.string.tip_save_success))));
			Account alice = host.server.account("alice");
			assertEquals("Tom & Jerry", alice.user.get("nickname").getAsString());
			// No blood pressure entries are sent with a plain profile save.
			assertTrue(alice.bloodPressure.isEmpty());

			// The update answered with no JSON, then the login refused: each save fails, and the wait ends.
			String failed = info.getString(R.string.tip_save_Fail);
			// The update now goes to a path the server answers without JSON, so the save must
			// report failure.
			ConstantValue.url_userInfoUpdate = host.server.baseUrl() + "/nowhere";
			info.findViewById(R.id.bt_fragment_title_right).performClick();
			assertTrue(host.until(() -> ShadowToast.showedToast(failed)));
			// Clears the toast record so the next check can only match a new failure toast.
			ShadowToast.reset();
			// Now the login that precedes the save is refused; the failure toast shows and the
			// fragment manager is left empty, so the waiting view is gone.
			ConstantValue.url_login = host.server.baseUrl() + "/nowhere";
			info.findViewById(R.id.bt_fragment_title_right).performClick();
			assertTrue(host.until(() -> ShadowToast.showedToast(failed) && info.getFragmentManager().getFragments().isEmpty()));

			// Logout still clears USER_NAME locally even though the login URL no longer works.
			info.findViewById(R.id.bt_logout).performClick();
			assertTrue(host.until(() -> prefs(host).getString("USER_NAME", "").isEmpty()));
		}
	}

	@Test
	public void startPostsTheSignInToken() throws Exception {
		try (AppHost host = new AppHost(true)) {
			// Asks the server's rp_login for a real sign-in token, using a bearer header that
			// names the user.
			HttpUtil sso = new HttpUtil();
			sso.setHeader("Authorization", "Bearer alice");
			String rpToken = JsonParser.parseString(sso.sendPost(host.server.baseUrl() + "/api/agent/rp_login", "{}"))
					.getAsJsonObject().get("rpToken").getAsString();
			host.server.addToCatalogue("维生素C", "wssc", "weishengsuc", "Vitamin C");
			// A token the server never issued names nobody, and a login without a user is refused.
			PillBoxActivity main = launch(host, "never-issued");
			assertTrue(host.until(() -> FragmentSettings.isLogin));
			assertEquals("", prefs(host).getString("USER_NAME", ""));
			host.tab(R.string.type);
			AlertDialog fetching = ShadowAlertDialog.getLatestAlertDialog();
			// The medicine tab shows its fetching dialog, which closes without setting the flag or
			// storing any catalogue rows.
			assertEquals(main.getString(R.string.getting_medicine), shadowOf(fetching).getMessage());
			assertTrue(host.until(() -> !fetching.isShowing()));
			assertFalse(prefs(host).getBoolean("isGetMedicines", false));
			assertTrue(PillBoxDatabaseHelper.getInstance(host.app).getNetMedicines().isEmpty());

			// A second sign-in link with the issued token logs in as the user the token was issued
			// for.
			host.start(signIn(host, rpToken));
			assertTrue(host.until(() -> "alice".equals(prefs(host).getString("USER_NAME", ""))));
		}
	}

	private static String text(AppHost host, int id) {
		// Reads a text view on whatever activity is on top at the moment of the call.
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}
}
