/*
 * Runs the main tabbed screen of a pill box app: it connects to the box over Bluetooth through
 * DeviceControl, listens to that control as an Observer, and turns the box's dosage records into
 * local intake records. update() receives device messages; a connect posts UI work, and getSetting
 * fetches records on a thread pool and hands them back through the main-thread handler to
 * createRecordByDosageRecord. That method writes records, asks the user about doses, or starts
 * per-minute timers. addRecord saves each record and uploads it with the shared httpUtil session
 * that LoginTask opens, or caches it for CashRecordTask. onResume reads static flags and intent
 * extras to pick a tab and to show the snooze or take-medicine dialog for a reminder notification.
 */
package com.lorvitec.pillbox.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.common.ConstantValue;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.db.interfaces.MyAction;
import com.lorvitec.pillbox.fragment.FragmentDosageBox;
import com.lorvitec.pillbox.fragment.FragmentLog;
import com.lorvitec.pillbox.fragment.FragmentMedicineManager;
import com.lorvitec.pillbox.fragment.FragmentReminder;
import com.lorvitec.pillbox.fragment.FragmentSettings;
import com.lorvitec.pillbox.fragment.FragmentTabActivity;
import com.lorvitec.pillbox.fragment.dialogs.MyMessageDialogFragment;
import com.lorvitec.pillbox.net.http.HttpUtil;
import com.lorvitec.pillbox.net.http.NetUtil;
import com.lorvitec.pillbox.utils.AlarmManagerHelper;
import com.lorvitec.pillbox.utils.MediaUtils;
import com.lorvitec.pillbox.utils.PillInfo;
import com.lorvitec.pillbox.utils.Record;
import com.lorvitec.pillbox.widget.DosageWidget;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.api.DosageRecord;
import com.bribevex.pillbox.lib.cmd.CmdSetSkippedOrDelayNotificationBD;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.service.DeviceService;
import com.bribevex.pillbox.lib.util.MyLog;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Observes the DeviceControl it gets in init and stops observing it in onDestroy, so device
 * messages arrive only while the activity exists.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class PillBoxActivity extends FragmentTabActivity implements Observer {

	public static final String TAG = "PillBox";

	// Message codes for the handler field: 0 means records were fetched, 1 (AUTO_LOGIN_SUCCESS)
	// and 2 (LOGIN_TASK) are declared further down, and all three must stay distinct.
	public static final int MSG_GET_SETTING = 0;
	private DeviceControl mDeviceControl;
	private BluetoothAdapter mBluetoothAdapter;
	private DeviceSettings mSettings;
	private String mDeviceName;
	public String mDeviceAddress;
	// Set when onCreate starts a connect, so connected() shows the "connected" toast once and then
	// clears it.
	private boolean isConnect;
	// Set when a snooze is chosen while the box is disconnected; connected() replays that snooze
	// with saveDisconnectDelayTime.
	boolean isWaitConnect;

	// Arms the out-of-range alarm: connected() sets it and disconnect() resets it, so only a link
	// that was up can trigger the alarm.
	protected boolean isLostReminder;
	private PillBoxActivity mActivity;
	public static final String START_BY = "start_by";
	private Handler mhandler;
	private ProgressDialog progressDialog;
	private PillBoxDatabaseHelper mDBhelper;
	private List<DosageRecord> mList = null;
	// When this is 1 at onDestroy, the welcome screen is started again and the value is put back
	// to 0.
	public static int Destroy_Tag = 0;
	// Starts at -1 and goes up by one for each snooze sent while connected. onResume switches from
	// the snooze dialog to the take-medicine dialog once it is above 2, that is after four such
	// snoozes.
	private int delayCount = -1;
	// True between connected() and disconnect(); doSnooze uses it to choose between sending now
	// and deferring.
	private Boolean isDeviceConnect = false;
	protected MyMessageDialogFragment mLostMessageDialog;
	private boolean isActivity;
	// Holds the queued "eaten or not" dialogs of the latest record pass; the queue is explained in
	// createRecordByDosageRecord.
	private List<AlertDialog> mIfEetedDlg;
	public static boolean isShowEatedSelestDlg = false;
	public static boolean isFromChangeLun = false;
	Timer mTimer;
	private ExecutorService pool;
	private AlertDialog mDialog = null;
	// The box has compartments 1 to COUNT_PILLBOX. The last one takes separate branches in
	// createRecordByDosageRecord, and getSetting scans this many compartments.
	private int COUNT_PILLBOX = 6;
	// Absolute time in milliseconds that a deferred snooze should reach; the delay is worked out
	// from it only when the box reconnects.
	private long saveDisconnectDelayTime;
	public static int recordStatus = 1;
	public static int AUTO_LOGIN_SUCCESS = 1;
	public static int LOGIN_TASK = 2;
	// The login session (LoginTask) that FragmentSettings.isLogin stands for; the log and reminder
	// tabs send with it too.
	public HttpUtil httpUtil = new HttpUtil();
	// Set on a start from the welcome screen and on every device connect; read through getIsDone.
	public static boolean doneFillPill = false;
	// Run once on a new thread from onCreate. It loads the medicines table from CSV and tells the
	// application's load handler, if one is set, that loading is done.
	Runnable loadRunable = new Runnable() {

		@Override
		public void run() {
			if (mDBhelper.loadMedicinesTableFromCsv()) {
				Handler loadHandler = BaseApplication.app.getLoadDateFromFileHandler();
				if (loadHandler != null) {
					loadHandler.sendEmptyMessage(0);
				}
			} else {
				MyLog.e(TAG, "Fail to load system medicines database.");
			}
		}
	};
	// Durations in milliseconds, e.g. HALFHOURSFORMS = 30 × 60 × 1000 = 1,800,000 and
	// TWOHOURSFORMS = 7,200,000.
	public static final long ONEMINUTESFROMS = 1 * 60 * 1000;
	public static final long HALFMINUTESFROMS = 30 * 1000;
	public static final long HALFHOURSFORMS = 30 * 60 * 1000;
	public static final long TWOHOURSFORMS = 2 * 60 * 60 * 1000;
	public static final long THREEHOURSFORMS = 3 * 60 * 60 * 1000;
	// onResume shows the notification dialogs only while this is true; in this class every dialog
	// choice sets it to false.
	public static boolean showDialog = true;

	// Overrides dispatchMessage, so any message, whatever its content, only sets sReminderBack;
	// the next onResume then opens the reminder tab.
	Handler toRemindPageHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			ReminderActivity.sReminderBack = true;
		}
	};

	// init has to run first because it creates mDeviceControl, mSettings and mDBhelper, and
	// loadResource adds the tabs that onResume selects.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		registerConnectReciever();
		this.updateLocale();
		this.loadResource();
		// A control that is not connected yet makes the app start a connect; isConnect records
		// this so the success toast appears.
		if (mDeviceControl != null && !mDeviceControl.isDeviceConnected()) {

			Log.e("", "重启app连接蓝牙设备");
			connectPillbox();
			isConnect = true;
		} else {
			isConnect = false;
		}

		new Thread(loadRunable).start();

		BaseApplication.app.setToRemindPageHandler(toRemindPageHandler);
		// Worked out once per process: the first onCreate stores the indexes of check points that
		// need no reminder, and later activity instances reuse that list.
		if (BaseApplication.app.getOkFillPillList() == null) {
			List<Integer> indexNotReminders = mDBhelper
					.getCheckPointIsNotReminderIndex();
			BaseApplication.app.setOkFillPillList(indexNotReminders);
			MyLog.println(" madl >>> indexNotReminders : "
					+ indexNotReminders.toString());
		}

		MyLog.println(" madl >>> ***     0003   *******  ");
	}

	// Compares the result with 0, the value of PackageManager.PERMISSION_GRANTED.
	public static boolean checkPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission,
				context.getPackageName()) == 0;
	}

	// On a start from the welcome screen it reuses the shared DeviceControl, syncs its clock and
	// logs in at once; otherwise it builds a new control for this activity. In both cases it then
	// registers as observer and loads the last device name and address from settings. If Bluetooth
	// is off, the positive button turns the adapter on and the negative button does nothing.
	private void init() {
		pool = Executors.newCachedThreadPool();
		mActivity = this;
		MyLog.v(TAG, "onCreate");
		if (BoxStartActivity.isFromWelcome) {
			mDeviceControl = DeviceControl.getInstance();
			mDeviceControl.syncCurrentTimestamp();
			mSettings = mDeviceControl.getSettings();
			doneFillPill = true;
			new LoginTask().execute();
		} else {
			mDeviceControl = new DeviceControl(this);
			mSettings = mDeviceControl.getSettings();
		}
		mDeviceControl.addObserver(this);
		mhandler = new Handler();
		isLostReminder = false;
		mDBhelper = PillBoxDatabaseHelper.getInstance(this);
		mDeviceName = mSettings.getLastName();
		mDeviceAddress = mSettings.getLastAddress();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.bluetooth_no_open).setPositiveButton(
					R.string.make_sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mBluetoothAdapter.enable();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
	}

	// Clearing isActivity keeps the delayed out-of-range check in disconnect() from opening a
	// dialog while the screen is in the background; a playing alarm is paused.
	@Override
	protected void onPause() {
		super.onPause();
		isActivity = false;

		if (MediaUtils.isPlaying()) {
			MediaUtils.pauseMedia();
		}
		MobclickAgent.onPause(this);
	}

	// Steps, in order: reschedule the check point alarm after a fill screen, show the lost dialog
	// again if the alarm is still sounding, handle a logout extra, pick the tab from static return
	// flags, then handle a reminder notification.
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Both fill screen flags are cleared together after the alarm for the next check point is
		// set, so the alarm is set again only after another fill.
		if(FillPillActivity.sCheckFlag||FillPhillCActivity.sCheckFlag){
			AlarmManagerHelper.setAlarmForNextCheckPoint(this);
			FillPhillCActivity.sCheckFlag = false;
			FillPillActivity.sCheckFlag = false;
		}
		isActivity = true;
		if (MediaUtils.isPlaying()
				&& (mLostMessageDialog == null || !mLostMessageDialog
						.isVisible())) {
			mLostMessageDialog = showLostMessageDialog();
		}
		Intent it = getIntent();
		// The extra is cleared first so a later resume with the same intent does not log out
		// again; the device is removed and the welcome screen replaces this one.
		if (it.getBooleanExtra("logout", false)) {
			it.putExtra("logout", false);
			Intent i = new Intent(this, WelcomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("name", true);
			startActivity(i);
			mDeviceControl.removeDevice(this);
			finish();
		}
		// The first return flag that is set wins and is cleared; with no flag set, the box tab is
		// shown.
		if (ReminderActivity.sReminderBack) {
			this.mTabHost.setCurrentTabByTag(getResources().getString(
					R.string.reminder));
			ReminderActivity.sReminderBack = false;
		} else if (DailyRecordActivity.sRecordBack) {
			this.mTabHost.setCurrentTabByTag(getResources().getString(
					R.string.log));
			DailyRecordActivity.sRecordBack = false;
		} else if (UserInfoActivity.sUserInfoBack) {
			this.mTabHost.setCurrentTabByTag(getResources().getString(
					R.string.setting));
			UserInfoActivity.sUserInfoBack = false;
		} else if (AboutActivity.sAboutBack) {
			this.mTabHost.setCurrentTabByTag(getResources().getString(
					R.string.setting));
			AboutActivity.sAboutBack = false;
		} else {
			this.mTabHost.setCurrentTabByTag(getResources().getString(
					R.string.my_box));
		}

		// Reacts only to the extra value 177 while showDialog is true; resetting the extra to 0
		// stops a second resume from showing the dialog again.
		int cupIndex = it.getIntExtra("Notification", 0);
		if (cupIndex == 177 && showDialog) {
			it.putExtra("Notification", 0);
			this.mTabHost.setCurrentTabByTag(getResources().getString(
					R.string.my_box));

			long currentTime = System.currentTimeMillis();

			// The compartment index is cast to byte and accepted only from 1 to 6; any other
			// value, or a compartment with no check point, leaves the first time at 0 and ends
			// onResume.
			byte index = (byte) it.getIntExtra("CheckPointIndex", -1);
			long checkPointFirstTime = 0;
			if (index > 0 && index < 7) {
				CheckPoint checkPoint = mDBhelper.getCheckPointByDosageBoxIndex(index);
				if (checkPoint != null) {
					checkPointFirstTime = checkPoint.getTimestamp();
				} 
			} else {
				checkPointFirstTime = 0;
			} 

			if (checkPointFirstTime == 0) {
				return;
			} 
			long nextCupRemindeTime = 0;

			CheckPoint checkPoint = mDBhelper.getNextHasMedicineCheckPoint();
			if (checkPoint != null) {
				nextCupRemindeTime = checkPoint.getTimestamp();
			} 
			// A snooze pushes the reminder 30 minutes past now. Example: check point 08:00, now
			// 08:40, so the snooze target is 09:10. At or after 10:00 (two hours) the dose counts
			// as missed and nothing is shown. Before that, the take-medicine dialog replaces
			// snoozing when more than three earlier snoozes were sent, when 09:10 reaches the
			// two-hour limit, or when the next check point (say 09:00) comes no later than 09:10.
			long delayForNextTime = currentTime + HALFHOURSFORMS;
			MyLog.println(" delayCount ： " + delayCount);
			MyLog.println(" delayForNextTime ： " + delayForNextTime);
			MyLog.println(" nextCupRemindeTime : " + nextCupRemindeTime);
			if (currentTime - checkPointFirstTime >= TWOHOURSFORMS) {

				MyLog.println("错过服药");
				return;
			} 
			if (delayCount > 2) {
				showTakeMedicineDialog(checkPointFirstTime);
			} else if (delayForNextTime >= checkPointFirstTime + TWOHOURSFORMS) {
				showTakeMedicineDialog(checkPointFirstTime);
			} else if (nextCupRemindeTime != 0
					&& delayForNextTime >= nextCupRemindeTime) {
				showTakeMedicineDialog(checkPointFirstTime);
			} else {
				showSnoozeDialog(checkPointFirstTime, delayForNextTime, nextCupRemindeTime);
			}
		} 
	}

	// Lists three choices: snooze, ignore, and acknowledge. The time shown is the formatted
	// timestamp cut from index 11 to three characters before its end, so that string needs at
	// least 14 characters.
	private void showSnoozeDialog(final long oldTime,
			final long delayForNextTime, final long nextCupRemindeTime) {

		String tempStr = DeviceHelper.getTimestampString(oldTime);
		final String fistPointTime = tempStr.substring(11, tempStr.length() - 3);
		MyLog.println("fistPointTime: " + fistPointTime);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String titleStr = getResources().getString(R.string.notice) + "|"
				+ fistPointTime
				+ getResources().getString(R.string.snooze_dlg_message);
		// The "|" joins the notice text and the time so it can be turned into a line break in the
		// title.
		titleStr = titleStr.replace("|","\r\n");
		builder.setTitle(titleStr);
		builder.setCancelable(false);
		String[] items = { getResources().getString(R.string.snooze_dlg_item1),
				getResources().getString(R.string.snooze_dlg_item2),
				getResources().getString(R.string.input_ok)
				};
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The snooze choice checks the limits again with values captured when the dialog
				// was built. If they allow it, doSnooze runs, and for each check point whose
				// timestamp equals oldTime the current alarm is cancelled and a snooze alarm is
				// set for its compartment.
				switch (which) {
				case 0:
					if (delayForNextTime >= oldTime + TWOHOURSFORMS) {
						Toast.makeText(PillBoxActivity.this,
								getResources().getString(R.string.tip_time_out),
								Toast.LENGTH_SHORT).show();
					} else if (nextCupRemindeTime != 0
							&& delayForNextTime >= nextCupRemindeTime) {
						Toast.makeText(PillBoxActivity.this,
								getResources().getString(R.string.tip_conflict),
								Toast.LENGTH_SHORT).show();
					} else {
						doSnooze(isDeviceConnect, delayForNextTime);
						PillBoxDatabaseHelper helper = PillBoxDatabaseHelper
								.getInstance(PillBoxActivity.this);
						List<CheckPoint> list = helper.getCheckPointList();
						for (int i = 0; i < list.size(); i++) {
							CheckPoint checkPoint = list.get(i);
							if (checkPoint.getTimestamp() == oldTime) {
								AlarmManagerHelper
										.cancelAlarm(PillBoxActivity.this);
								AlarmManagerHelper.setAlarmForSnoozeCheckPoint(
										PillBoxActivity.this,
										checkPoint.getDosageBoxIndex());

							}
						}
					}
					// Every choice clears showDialog, so the reminder notification does not bring
					// this dialog back on later resumes.
					showDialog = false;
					break;
				// Ignore sends the skip/delay command with a zero delay and marks the matching
				// check point as eaten. It then adds records for the compartment's pills dated
				// with today's MM.dd.
				case 1:
					CmdSetSkippedOrDelayNotificationBD cmd = new CmdSetSkippedOrDelayNotificationBD(
							false, 0);
					try {
						cmd.execute();
					} catch (CmdInternalException e) {
						e.printStackTrace();
					}
					Toast.makeText(PillBoxActivity.this,
							getResources().getString(R.string.tip_ignore),
							Toast.LENGTH_SHORT).show();
					PillBoxDatabaseHelper mDBhelper = PillBoxDatabaseHelper
							.getInstance(PillBoxActivity.this);
					List<CheckPoint> list = mDBhelper.getCheckPointList();
					// Position is the compartment index less one of the last check point whose
					// timestamp equals oldTime, or 0 if none match. The compartment is position + 1,
					// and the widget array is read at position.
					int position = 0;
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getTimestamp() == oldTime) {
							position = list.get(i).getDosageBoxIndex() - 1;
						}
					}
					CheckPoint checkPoint = mDBhelper
							.getCheckPointByDosageBoxIndex((byte) (position + 1));
					long timestamp = checkPoint.getTimestamp();
					SimpleDateFormat formatDate = new SimpleDateFormat("MM.dd");
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					String date = formatDate.format(calendar.getTime());
					DosageWidget widget = FragmentDosageBox.mDosageWidgets
							.get(DosageWidget.DOSAGE_WIDGET_IDS[position]);
					mDBhelper.setEatedflag(checkPoint, 1);
					List<PillInfo> pillsInfo = widget.getPillInfoList();
					String medicineName = null;
					float medicineCount = 0;
					Calendar medicineCalendar = Calendar.getInstance();
					if (pillsInfo != null) {
						for (PillInfo medicine : pillsInfo) {
							if (medicineName != null) {
								medicineName += ("," + medicine.getName());
							} else {
								medicineName = medicine.getName();
							}
							medicineCount += medicine.getCount();

							medicineCalendar.set(Calendar.HOUR_OF_DAY,
									medicine.getHour());
							medicineCalendar.set(Calendar.MINUTE,
									medicine.getMinute());
							MyLog.println("fine");
							addRecord(new Record(medicineName, System
									.currentTimeMillis(), timestamp, timestamp,
									medicineCount, date, 7, 2));
							// Marking the compartment in mIsRecorded makes
							// createRecordByDosageRecord skip it, because every record branch
							// there needs a null entry.
							FragmentDosageBox.mIsRecorded.put(position + 1,
									true);

						}
					}
					showDialog = false;
					break;
				case 2:
					showDialog = false;
					break;
				default:
					break;
				}

			}
		});
		mSnoozeDialog = builder.create();
		mSnoozeDialog.show();
		mSnoozeDialog.setCanceledOnTouchOutside(false);
	}

	// Connected: the box gets a relative delay, e.g. a target of 09:10 at 08:40 sends 1,800,000
	// ms, and the counter goes up even when the command throws. Disconnected: the absolute target
	// is saved, and connected() calls this again, so a reconnect at 08:50 sends 1,200,000 ms.
	protected void doSnooze(boolean isDeviceConnect, long delayForNextTime) {
		long currentTimestamp = System.currentTimeMillis();
		if (isDeviceConnect) {
			CmdSetSkippedOrDelayNotificationBD cmd = new CmdSetSkippedOrDelayNotificationBD(
					false, delayForNextTime - currentTimestamp);
			try {
				cmd.execute();
				Toast.makeText(this,
						getResources().getString(R.string.tip_delay_success),
						Toast.LENGTH_SHORT).show();
			} catch (CmdInternalException e) {
				e.printStackTrace();
			}
			delayCount++;

		} else {
			isWaitConnect = true;
			saveDisconnectDelayTime = delayForNextTime;
		}
	}

	private AlertDialog mSnoozeDialog = null;
	private AlertDialog mTakeMedicineDialog = null;

	// Has a single button and can be dismissed neither by touch nor by back, so the user must
	// press it; pressing it clears showDialog.
	private void showTakeMedicineDialog(final long oldTime) {

		String tempStr = DeviceHelper.getTimestampString(oldTime);
		String fistPointTime = tempStr.substring(11, tempStr.length() - 3);
		MyLog.println("fistPointTime: " + fistPointTime);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.take_medicine_dlg_title));
		builder.setMessage(fistPointTime
				+ getResources().getString(R.string.take_medicine_dlg_message));

		builder.setNegativeButton(getResources().getString(
				R.string.btn_look_over),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialog = false;

					}
				});
		mTakeMedicineDialog = builder.create();
		mTakeMedicineDialog.show();
		mTakeMedicineDialog.setCanceledOnTouchOutside(false);
		mTakeMedicineDialog.setCancelable(false);

	}

	@Override
	protected void setOnContentView() {
		setContentView(R.layout.fragment_tabs_bottom);
	}

	// onResume reads the logout and notification extras through getIntent, so those extras come
	// from the newest intent.
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent); // 这句要加上，不然你的getIntent()取到的还是以前的
	}

	// Switching to the reminder tab while its fragment holds unsynced changes and the box is
	// connected selects that tab again and shows a warning that cannot be cancelled.
	@Override
	public void onTabChanged(String tabId, Fragment fragment, String tag) {
		if (tag != null && tag.equals(getString(R.string.reminder))) {
			FragmentReminder fragmentReminder = (FragmentReminder) mActivity
					.getFragmentManager().findFragmentByTag(tag);
			if (fragmentReminder != null && fragmentReminder.getSyncFlag()
					&& mDeviceControl.isDeviceConnected()) {
				// 是否有同步数据到设备上
				mTabHost.setCurrentTabByTag(tag);
				MyMessageDialogFragment md = new MyMessageDialogFragment();
				md.init(getString(R.string.warning),
						getString(R.string.dlg_need_sync_msg),
						getString(R.string.cancel),
						getString(R.string.input_ok));
				md.showDialog(getFragmentManager(), true);
				md.setCancelable(false);
			}
		}

	}

	// Undoes what onCreate and init set up: closes the device link, stops observing, and
	// unregisters the network receiver registered in onCreate. It then dismisses every dialog it
	// still holds so none stays attached to the destroyed activity, releases the media player and
	// shuts down the pool.
	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		mDeviceControl.closeConnecttion();
		mDeviceControl.unRregisterBluetoothStateChangeReceiver(mActivity);
		mDeviceControl.disconnect();
		mDeviceControl.deleteObserver(this);
		unregisterReceiver(myNetReceiver);
		if (Destroy_Tag == 1) {
			Intent it = new Intent(this, WelcomeActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("name", true);
			startActivity(it);
			Destroy_Tag = 0;
		}
		if (mSnoozeDialog != null) {
			mSnoozeDialog.dismiss();
		}
		if (mTakeMedicineDialog != null) {
			mTakeMedicineDialog.dismiss();
		}
		if (mDialog != null) {
			mDialog.dismiss();
		}

		if (MediaUtils.isPlaying()) {
			MediaUtils.stopMedia();
		}
		MediaUtils.releaseMedia();
		if (mLostMessageDialog != null) {
			mLostMessageDialog.dismiss();
			mLostMessageDialog = null;
		}
		removeProgressDialog();
		if (pool != null) {
			pool.shutdown();
		}
		super.onDestroy();
	}

	// The language setting "cn" maps to Simplified Chinese, "en" to English, and any other value
	// to the device default; the new locale is written into the app's resource configuration.
	private void updateLocale() {
		String language = mSettings.getLanguage();
		MyLog.d(TAG, "locale  == " + getResources().getConfiguration().locale);
		Configuration config = getResources().getConfiguration();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if ("cn".equals(language)) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		} else if ("en".equals(language)) {
			config.locale = Locale.ENGLISH;
		} else {
			config.locale = Locale.getDefault();
		}

		getResources().updateConfiguration(config, dm);

	}

	// Adds the five tabs in display order (box, reminder, log, type, settings), then sets each
	// tab's background colour.
	private void loadResource() {

		addTab(R.string.my_box, R.layout.tab_mybox, FragmentDosageBox.class);
		addTab(R.string.reminder, R.layout.tab_reminder, FragmentReminder.class);
		addTab(R.string.log, R.layout.tab_log, FragmentLog.class);
		addTab(R.string.type, R.layout.tab_type, FragmentMedicineManager.class);
		addTab(R.string.setting, R.layout.tab_setting, FragmentSettings.class);

		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {

			mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(R.color.tab_bottom));
		}
	}

	// A false return from connect means the service could not be reached, so any progress dialog
	// is closed. On success nothing happens here, because the result arrives later as a
	// DeviceControlMessage in update().
	public void connectPillbox() {
		MyLog.println("connectPillbox");
		if (!mDeviceControl.connect(PillBoxActivity.this)) {
			removeProgressDialog();
			MyLog.println(".removeProgressDialog");
			MyLog.e(TAG, "fail to connect to box service!");
			return;
		}

	}

	// Returns null until the box tab's fragment has been added under its localized tag.
	public FragmentDosageBox getDosageBoxPage() {

		return (FragmentDosageBox) getFragmentManager()
				.findFragmentByTag(getResources().getString(R.string.my_box));

	}

	// Only the back key does something: it opens an exit confirmation. Every key returns false.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MyLog.println(" madl : >>  " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(getResources().getString(R.string.exit_dlg_title));
			dlg.setMessage(getResources().getString(R.string.exit_dlg_message));
			dlg.setButton(
					getResources().getString(R.string.input_ok), listener);
			dlg.setButton2(
					getResources().getString(R.string.cancel), listener);
			dlg.show();
			dlg.setCanceledOnTouchOutside(false);

			break;
		default:
			break;
		}
		return false;

	}

	// Confirming moves the whole task to the background without finishing the activity, so the
	// device connection and observers stay alive; cancel does nothing.
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:// "确认"按钮退出程序
				moveTaskToBack(true);

				break;

			default:
				break;
			}
		}
	};

	// Created as a field on the main thread, so work posted here from the pool or from AsyncTasks
	// runs on the UI thread. Fetched records become local records and dialogs; a successful login
	// uploads cached records; a network change starts a new login.
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			if (msg.what == MSG_GET_SETTING) {
				// For device type 0, once records exist, the dosage box is also told to update the
				// current check point's compartment if the eaten-choice flag is set and that check
				// point needs no reminder; the flag is then cleared.
				if (mSettings.getDeviceType() == 0) {
					Log.e("", "专业版服药记录");
					createRecordByDosageRecord();
					CheckPoint cp = BaseApplication.app.getCurrCheckPoint();
					if (isShowEatedSelestDlg && cp != null && !cp.getNeedReminder()) {
						Message um = new Message();
						um.what = 0;
						um.obj = cp.getDosageBoxIndex();
						BaseApplication.app.sendUpdateDosageBoxHandler(um);
						isShowEatedSelestDlg = false;
					}
				} else {
					createRecordByDosageRecord();
				}
				updateUI();
			} else if (msg.what == AUTO_LOGIN_SUCCESS) {
				Log.e("", "CashRecordTask excute");
				new CashRecordTask().execute();

			} else if (msg.what == LOGIN_TASK) {
				Log.e("", "login task excute");
				new LoginTask().execute();

			}

		}
	};

	// Routes DeviceControl messages. A connect sets up the UI and then fetches records, a
	// disconnect may sound the out-of-range alarm, a dosage change marks settings as unsynced, and
	// a sync result goes to the fill screen handler.
	@Override
	public void update(Observable observable, Object data) {
		DeviceControlMessage controlMessage = (DeviceControlMessage) data;
		int code = controlMessage.getMessageCode();
		MyLog.v(TAG, "observer message: " + code);

		switch (code) {
		// connected() runs before getSetting, so isDeviceConnect is already true when the record
		// fetch is queued.
		case DeviceControlMessage.DEVICE_CONNECTED: {
			connected();
			getSetting();
			doneFillPill = true;
			break;
		}
		case DeviceControlMessage.DEVICE_DISCONNECTED: {

			disconnect();
			break;
		}

		case DeviceControlMessage.DEVICE_CONNECT_TIMEOUT: {
			connectTimeOut();
			break;
		}

		case DeviceControlMessage.SERVICE_CONNECTED: {
			MyLog.println("SERVICE_CONNECTED");
			mDeviceControl.registerBluetoothStateChangeReceiver(mActivity);
			break;
		}
		case DeviceControlMessage.DOSGAGE_STATE_CHANGE: {
			mSettings.setSyncFlag(false);
			break;
		}
		case DeviceControlMessage.SYNC_DATA_STATUS: {

			// The message's Boolean is true on success and is sent on as SYNC_SUCCESS or
			// SYNC_Fail.
			boolean faled = !((Boolean) controlMessage.getWhat());
			BaseApplication.app.sendFillPillHandler(faled?FillPillActivity.SYNC_Fail:FillPillActivity.SYNC_SUCCESS);

			break;
		}
		default:

			break;
		}

	}

	// Sleeps for one second on the thread that delivered the connect message, then fetches the
	// box's dosage records on the pool. The fetch is skipped only when both fill flags are set, or
	// when a type-0 device has no check point in compartments 1 to 6. In those cases, or when the
	// command throws, mList keeps its earlier value. MSG_GET_SETTING is posted in every case, so
	// records and UI refresh run on each connect.
	private void getSetting() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		MyLog.e("", "获取服药记录");
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				if(!FillPhillCActivity.sCheckFlag||!FillPillActivity.sCheckFlag){
					if (mSettings.getDeviceType() == 0) {

						int i = 0;
						// find the first compartment that has a check point
						for (i = 0; i < COUNT_PILLBOX; i++) {
							CheckPoint check = mDBhelper.getCheckPointByDosageBoxIndex((byte) (i + 1));
							if (check != null) {
								break;

							} 
						} 
							// The loop stops at the first compartment with a check point, so i
							// equals COUNT_PILLBOX only when all six are empty.
							if (i != COUNT_PILLBOX) {
								try {
									mList = DeviceService.getInstance().getDosageBoxRecord();
								} catch (CmdInternalException e) {
									e.printStackTrace();
								}
								Log.e("mList", "" + String.valueOf(mList));
							}
					} else {
						try {
							mList = DeviceService.getInstance().getDosageBoxRecord();
						} catch (CmdInternalException e) {
							e.printStackTrace();
						}
					}
					}
					handler.sendEmptyMessage(MSG_GET_SETTING);
			}
		});
		
	}

	// Clears both fill flags. If the link had been up, the never-lost setting is on and Bluetooth
	// is enabled, the alarm plays after 5 seconds unless the box has reconnected by then; the
	// dialog appears only if the screen is in the foreground.
	private void disconnect() {
		isDeviceConnect = false;
		FillPhillCActivity.sCheckFlag = false;
		FillPillActivity.sCheckFlag = false;
		if (isLostReminder) {
			if (mSettings.getNeverLostStatus() && mDeviceControl.isBleEnabled()) {
				mhandler.postDelayed(new Runnable() {

					public void run() {
						if (!mDeviceControl.isDeviceConnected()) {
							MediaUtils.playMedia(mActivity, R.raw.alarm_sound);
							if (isActivity) {
								mLostMessageDialog = showLostMessageDialog();
							}
						}
					}

				}, 5000);
			}
			
		}
		
		isLostReminder = false;

		mhandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(
						mActivity,
						getResources().getString(
								R.string.device_disconnected),
						Toast.LENGTH_SHORT).show();
				removeProgressDialog();
				BaseApplication.app.sendFillPillHandler(FillPillActivity.DEVICE_DISCONNETED);
			}
	    });


	}

	// Replays a snooze that was deferred while disconnected, shows the connect toast once, arms
	// the out-of-range alarm, stops any alarm sound and lost dialog, and opens the reminder tab
	// when settings have unsynced changes. The UI steps are posted to the main thread.
	private void connected() {
		MyLog.println("DEVICE_CONNECTED");
		isDeviceConnect = true;
		DeviceControl.getInstance().syncCurrentTimestamp();
		mhandler.post(new Runnable() {

			@Override
			public void run() {
				if (isWaitConnect) {
					isWaitConnect = false;
					doSnooze(isDeviceConnect, saveDisconnectDelayTime);
				}
				if (isConnect) {
					Toast.makeText(
							mActivity,
							getResources().getString(
									R.string.device_connected),
							Toast.LENGTH_SHORT).show();
					isConnect = false;
				}
				BoxStartActivity.isFromWelcome = false;
				isLostReminder = true;
				if (MediaUtils.isPlaying()) {
					MediaUtils.pauseMedia();
				}
				if (mLostMessageDialog != null) {
					mLostMessageDialog.dismiss();
					mLostMessageDialog = null;
				}
				removeProgressDialog();
				if (mSettings.getSyncFlag()) {
					mTabHost.setCurrentTabByTag(getResources().getString(
							R.string.reminder));
				}
			}
		});
		// 有设备序列号且联网时登录
		if(!TextUtils.isEmpty(mSettings.getDeviceSerialNumber()) && NetUtil.checkNet(this)){
			
			Log.e("getDeviceSerialNumber", ""+ mSettings.getDeviceSerialNumber());
			new LoginTask().execute();
		}
		
	}

	private void connectTimeOut() {
		MyLog.println("DEVICE_CONNECT_TIMEOUT");
		Toast.makeText(this,
				getResources().getString(R.string.device_connect_timeout),
				Toast.LENGTH_SHORT).show();
		removeProgressDialog();
	}

	// Puts the last device name in place of the "{%}" placeholder; confirming pauses the alarm
	// sound. The dialog is returned so callers can keep it and dismiss it on reconnect or destroy.
	protected MyMessageDialogFragment showLostMessageDialog() {

		MyMessageDialogFragment md = new MyMessageDialogFragment();
		md.init(getString(R.string.warning), getString(
				R.string.dlg_out_of_range_msg).replace("{%}",
						mSettings.getLastName()), getString(R.string.cancel),
						getString(R.string.input_ok));
		md.showDialog(getFragmentManager(), true);
		md.okAction = new MyAction() {

			@Override
			public void OnAction() {
				if (MediaUtils.isPlaying()) {
					MediaUtils.pauseMedia();
				}
			}
		};
		return md;
	}

	// Adds one record per pill in the compartment's widget. The box time is used for both event
	// times and the check point time as the scheduled time, dated MM.dd from the box time. The
	// index is 1-based, so compartment 3 reads widget id slot 2.
	private void createWrongEatedRecord(long timestamp, CheckPoint cp,
			byte index) {
		SimpleDateFormat formatDate = new SimpleDateFormat("MM.dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		String date = formatDate.format(calendar.getTime());
		DosageWidget widget = FragmentDosageBox.mDosageWidgets
				.get(DosageWidget.DOSAGE_WIDGET_IDS[index - 1]);
		mDBhelper.setEatedflag(cp, 1);
		List<PillInfo> pillsInfo = widget.getPillInfoList();
		long rigthTime = cp.getTimestamp();
		Calendar medicineCalendar = Calendar.getInstance();
		if (pillsInfo != null) {
			for (PillInfo medicine : pillsInfo) {
				String medicineName = medicine.getName();
				float medicineCount = medicine.getCount();

				medicineCalendar
						.set(Calendar.HOUR_OF_DAY, medicine.getHour());
				medicineCalendar.set(Calendar.MINUTE, medicine.getMinute());
				MyLog.println("t1");

				addRecord(new Record(medicineName, timestamp, timestamp,
						rigthTime, medicineCount, date, 6, 3));
				FragmentDosageBox.mIsRecorded.put((int) index, true);

			}
		}
	}

	// Each pill's status comes from how far the box time lies from the scheduled time. Example:
	// scheduled 08:00, opened 08:45 gives a +45 minute difference, which is status 5 in
	// getTackPillStatus.
	public void createTackingRecrod(long timestamp, CheckPoint cp, byte index) {
		SimpleDateFormat formatDate = new SimpleDateFormat("MM.dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		String date = formatDate.format(calendar.getTime());
		DosageWidget widget = FragmentDosageBox.mDosageWidgets
				.get(DosageWidget.DOSAGE_WIDGET_IDS[index - 1]);
		mDBhelper.setEatedflag(cp, 1);
		List<PillInfo> pillsInfo = widget.getPillInfoList();
		Calendar medicineCalendar = Calendar.getInstance();
		long rigthTime = cp.getTimestamp();
		if (pillsInfo != null) {
			for (PillInfo medicine : pillsInfo) {
				String medicineName = medicine.getName();
				float medicineCount = medicine.getCount();

				medicineCalendar
						.set(Calendar.HOUR_OF_DAY, medicine.getHour());
				medicineCalendar.set(Calendar.MINUTE, medicine.getMinute());
				MyLog.println("t4");
				int status = getTackPillStatus(timestamp - rigthTime);
				addRecord(new Record(
						medicineName, timestamp, timestamp, rigthTime,
						medicineCount, date, status, 0));
				FragmentDosageBox.mIsRecorded.put((int) index, true);

			}
		}
	}

	// Unlike the other two builders, the first time field is the current time and the passed
	// timestamp goes second; the status is always 2. The date still comes from the passed
	// timestamp.
	public void createMissRecord(long timestamp, CheckPoint cp, int index) {
		SimpleDateFormat formatDate = new SimpleDateFormat("MM.dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		String date = formatDate.format(calendar.getTime());
		DosageWidget widget = FragmentDosageBox.mDosageWidgets
				.get(DosageWidget.DOSAGE_WIDGET_IDS[index - 1]);
		mDBhelper.setEatedflag(cp, 1);
		List<PillInfo> pillsInfo = widget.getPillInfoList();
		Calendar medicineCalendar = Calendar.getInstance();
		long rigthTime = cp.getTimestamp();
		long currentTime = System.currentTimeMillis();
		if (pillsInfo != null) {
			for (PillInfo medicine : pillsInfo) {
				String medicineName = medicine.getName();
				float medicineCount = medicine.getCount();
				medicineCalendar
						.set(Calendar.HOUR_OF_DAY, medicine.getHour());
				medicineCalendar.set(Calendar.MINUTE, medicine.getMinute());
				MyLog.println("t4");
				addRecord(new Record(medicineName, currentTime, timestamp,
						rigthTime, medicineCount, date, 2, 2));
				FragmentDosageBox.mIsRecorded.put(index, true);
			}
		}
	}

	// Clearing the field after dismissing makes repeated calls from the connect, disconnect and
	// timeout paths do nothing.
	private void removeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// Refreshes only the box and log fragments that are attached; a tab not created yet is
	// skipped.
	private void updateUI() {
		String dosageTag = mActivity.getString(R.string.my_box);
		FragmentDosageBox fragmentDosageBox = (FragmentDosageBox) getFragmentManager()
				.findFragmentByTag(dosageTag);
		if (fragmentDosageBox != null) {
			fragmentDosageBox.refreshDosageBox();
		}
		String logTag = mActivity.getString(R.string.log);
		FragmentLog fragmentLog = (FragmentLog) getFragmentManager()
				.findFragmentByTag(logTag);
		if (fragmentLog != null) {
			fragmentLog.refreshLog();
		}
	}

	// Reads the fetched box records on the main thread. Each record's index is a compartment from
	// 1 to 6, and its last-change time comes in seconds, so 1,000 becomes 1,000,000 ms. A
	// compartment already present in mIsRecorded is skipped. Otherwise the state code picks the
	// branch: write a wrong-eaten, taken or missed record, queue a question dialog, start a
	// per-minute timer, or clear alarms and timers.
	public void createRecordByDosageRecord() {
		if (mList == null) {
			return;
		}

		// Queue of "eaten or not" dialogs built during this pass; only the head is shown, and each
		// button removes the head and shows the next one. A pass asks again what an earlier pass
		// still asks, so the earlier pass's dialogs are closed.
		if (mIfEetedDlg != null) {
			for (AlertDialog dlg : mIfEetedDlg) {
				dlg.dismiss();
			}
		}
		mIfEetedDlg = new ArrayList<AlertDialog>();

		for (int i = 0; i < mList.size(); i++) {

			MyLog.println(" madl list : " + mList);
			DosageRecord dosageRecord = mList.get(i);
			if (dosageRecord != null) {

				byte status = dosageRecord.getState();
				MyLog.println("" + status);
				long recordTime = dosageRecord.getLastChange();
				byte index = dosageRecord.getIndex();
				long timestamp = recordTime * 1000;
				MyLog.println("" + timestamp);
				if (status == -11
						&& (FragmentDosageBox.mIsRecorded.get(index) == null)) {

					// A compartment with no local check point gets no record.
					CheckPoint cp = mDBhelper.getCheckPointByDosageBoxIndex(index);

					if (cp != null) {
						Log.e("cuofu", "");
						createWrongEatedRecord(timestamp, cp, index);

					}
				} else if (status == -16
						&& (FragmentDosageBox.mIsRecorded.get(index) == null)
						&& index != COUNT_PILLBOX) {

					CheckPoint cp = mDBhelper.getCheckPointByDosageBoxIndex(index);
					if ((cp == null)) {
						continue;
					}
					// Check points still in the future are skipped. A check point that needs no
					// reminder and is not yet eaten queues a question. Otherwise the box time is
					// compared with the next check point that has medicine: at 08:00 with the next
					// at 12:00, a box time of 12:30 gives a missed record and 09:00 gives a taken
					// record. When there is no next check point, the taken record is always used.
					if (System.currentTimeMillis() >= cp.getTimestamp()) {

						long checkPointFirstTime = cp.getTimestamp();
						long checkPointSecondTime = 0;
						CheckPoint cps = mDBhelper
								.getNextHasMedicineCheckPoint(checkPointFirstTime);
						if (cps != null) {
							checkPointSecondTime = cps.getTimestamp();
						} else {
							checkPointSecondTime = 0;
						}
						if (!cp.getNeedReminder()) {
							if (!cp.isEatedFlag()) {
								createSeleteEatedOrNoDialog(cp, index);
							} else {
								continue;
							}

						} else {

							if (timestamp >= checkPointSecondTime
									&& checkPointSecondTime != 0) {
								createMissRecord(timestamp, cp, index);

							} else {
								createTackingRecrod(timestamp, cp, index);

							}
						}

					} else {
						continue;

					}

				} else if (status == -16
						&& (FragmentDosageBox.mIsRecorded.get(index) == null)
						&& index == COUNT_PILLBOX) {

					CheckPoint cp = mDBhelper.getCheckPointByDosageBoxIndex(index);
					if ((cp == null)) {
						continue;
					}
					// The last compartment has no following check point, so a reached check point
					// gives either a question or a taken record.
					if (System.currentTimeMillis() >= cp.getTimestamp()) {

						if (!cp.getNeedReminder()) {
							if (!cp.isEatedFlag()) {
								createSeleteEatedOrNoDialog(cp, index);

							}
						} else {

							createTackingRecrod(timestamp, cp, index);

						}

					}

				} else if (status == -15
						&& (FragmentDosageBox.mIsRecorded.get(index) == null)
						&& index == COUNT_PILLBOX) {

					CheckPoint cp = mDBhelper.getCheckPointByDosageBoxIndex(index);

					if ((cp == null)) {

						continue;

					}

					long checkPointFirstTime = cp.getTimestamp();
					long currentTime = System.currentTimeMillis();
					// Within two hours after the last compartment's check point, a per-minute
					// AskTaskTime starts; after more than two hours a missed record is written.
					// Exactly two hours, or a check point still ahead, does nothing.
					if (currentTime > checkPointFirstTime
							&& currentTime - checkPointFirstTime < TWOHOURSFORMS) {
						mTimer = new Timer();
						mTimer.schedule(
								new AskTaskTime(checkPointFirstTime, cp
										.getDosageBoxIndex()), 0,
								ONEMINUTESFROMS);
					} else if (currentTime - checkPointFirstTime > TWOHOURSFORMS) {

						createMissRecord(timestamp, cp, index);

					}

				} else if (status == -15
						&& (FragmentDosageBox.mIsRecorded.get(index) == null)) {

					CheckPoint cp = mDBhelper.getCheckPointByDosageBoxIndex(index);
					if ((cp == null)) {

						continue;

					}

					// Example with a check point at 08:00 and the next one at 12:00: at 12:00 or
					// later, or from 10:00 on, a missed record is written; at 09:00 a per-minute
					// AskTaskTime starts. Before 08:00 nothing happens.
					long checkPointFirstTime = cp.getTimestamp();
					long checkPointSecondTime = 0;
					CheckPoint cps = mDBhelper
							.getNextHasMedicineCheckPoint(checkPointFirstTime);
					long currentTime = System.currentTimeMillis();
					if (cps == null) {
						checkPointSecondTime = 0;
					} else {
						checkPointSecondTime = cps.getTimestamp();
					}
					if (currentTime >= checkPointSecondTime
							&& checkPointSecondTime != 0) {

						createMissRecord(timestamp, cp, index);

					} else if (currentTime - checkPointFirstTime >= TWOHOURSFORMS) {

						createMissRecord(timestamp, cp, index);

					} else if (currentTime < checkPointSecondTime
							&& currentTime > checkPointFirstTime
							&& currentTime - checkPointFirstTime < TWOHOURSFORMS) {

						mTimer = new Timer();
						mTimer.schedule(
								new AskTaskTime(checkPointFirstTime, cp
										.getDosageBoxIndex()), 0,
								ONEMINUTESFROMS);
					}

				} else if (status == -12) {
					// The dosage box is told (message what 2) only when check points exist; the
					// alarm and any running timer are always stopped.
					if (!mDBhelper.getCheckPointList().isEmpty()) {
						Message cupTakeRemove = new Message();
						cupTakeRemove.what = 2;
						BaseApplication.app
								.sendUpdateDosageBoxHandler(cupTakeRemove);
					}
					AlarmManagerHelper.cancelAlarm(this);
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
				}

			}
		}
		// Only the head of the queue is shown; the button handlers in createSeleteEatedOrNoDialog
		// move through the rest.
		if (!mIfEetedDlg.isEmpty()) {
			mIfEetedDlg.get(0).show();
		}
	}

	// Builds and queues the dialog without showing it. "Eaten" writes a taken record at the
	// scheduled time, so the difference is 0 and the status is 1. "Not eaten" writes a missed
	// record dated three hours after the check point. Both remove the head, show the next dialog
	// and refresh the UI.
	private void createSeleteEatedOrNoDialog(final CheckPoint cp,
			final byte index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notice)).setIcon(
				android.R.drawable.ic_dialog_info);
		String msg = getResources().getString(R.string.dlg_eated_or_no_msg);
		msg = msg.replace("{index}", "" + (int) index);
		builder.setMessage(msg);
		builder.setPositiveButton(
				getResources().getString(R.string.is_eated),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						createTackingRecrod(cp.getTimestamp(), cp, index);
						mIfEetedDlg.remove(0);
						if (!mIfEetedDlg.isEmpty()) {
							mIfEetedDlg.get(0).show();
						}
						updateUI();
					}
				});

		builder.setNegativeButton(
				getResources().getString(R.string.no_eat),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						createMissRecord(cp.getTimestamp() + THREEHOURSFORMS,
								cp, index);

						mIfEetedDlg.remove(0);
						if (!mIfEetedDlg.isEmpty()) {
							mIfEetedDlg.get(0).show();
						}
						updateUI();
					}

				});
		AlertDialog dlg = builder.create();
		mIfEetedDlg.add(dlg);
		dlg.setCanceledOnTouchOutside(false);
	}

	// Always stores locally and refreshes the log UI. The record is cached for upload after the
	// next login when there is no network or no login; otherwise an upload task runs.
	public boolean addRecord(Record record) {
		//本地添加记录到数据库
		Log.e(TAG, "增添服药记录");
		// A null record is neither stored nor uploaded and makes the method return false.
		if (record == null) {
			return false;
		}
		mDBhelper.addRecord(record);

		sendUpdateRecordUIMessage();
		// 无网络或未登录时先缓存记录，否则直接上传
		if (!NetUtil.checkNet(this) || !FragmentSettings.isLogin) {
			mDBhelper.addCashRecord(record);
			Log.e("", "缓存服药记录");
		} else {
			new RecordTask().execute(record);
		}

		return true;
	}

	private void sendUpdateRecordUIMessage() {
		Handler handler = BaseApplication.app
				.getUpdateRecordUIHandler();
		if (handler != null) {
			MyLog.println(" madl sendMessade 001 ");
			handler.sendEmptyMessage(0);
		}
	}

	// Sorts the signed difference, taken time minus scheduled time, into bands: within ±30 min
	// gives 1, more than +2 h gives 2, more than 30 min up to +2 h gives 5, −2 h up to −30 min
	// (exclusive) gives 4, and below −2 h gives 6. Example: −45 minutes gives 4.
	private int getTackPillStatus(long timeDifference) {
		if (Math.abs(timeDifference) <= HALFHOURSFORMS) {
			return 1;
		}
		if (timeDifference > TWOHOURSFORMS) {
			return 2;
		}
		if (timeDifference < -TWOHOURSFORMS) {
			return 6;
		}
		if (timeDifference <= TWOHOURSFORMS && timeDifference > HALFHOURSFORMS) {
			return 5;
		}
		if (timeDifference >= -TWOHOURSFORMS && timeDifference < -HALFHOURSFORMS) {
			return 4;
		}
		return 7;
	} 


	// Exposes doneFillPill to other screens.
	public static boolean getIsDone(){
		return PillBoxActivity.doneFillPill;
		
	}

	// Runs every minute from its start. Once more than two hours have passed since the reminder,
	// it sets the dosage box flags (the number is the index plus one), asks the box for its dosage
	// status and cancels the shared mTimer.
	class AskTaskTime extends TimerTask {
		private long reminderTimestamp = 0;
		private byte currIndex = 0;

		public AskTaskTime(long reminderTime, byte currIndex) {
			this.reminderTimestamp = reminderTime;
			this.currIndex = currIndex;
		}

		public void run() {
			if (System.currentTimeMillis() - reminderTimestamp > TWOHOURSFORMS) {
				FragmentDosageBox.sRemineTag = true;
				FragmentDosageBox.sNumTag = currIndex + 1;
				mDeviceControl.checkDosageStatus();
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	// Matched by the unregisterReceiver call in onDestroy.
	public void registerConnectReciever() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myNetReceiver, filter);
	}

	// Wi-Fi and mobile networks post LOGIN_TASK to the handler, so login and the cached upload run
	// again after the network returns; Ethernet only shows a toast.
	BroadcastReceiver myNetReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager cmgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cmgr.getActiveNetworkInfo();

				if (info != null && info.isAvailable()) {
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {
						Toast.makeText(context, "无线网络连接成功！",
								Toast.LENGTH_SHORT).show();
						handler.sendEmptyMessage(LOGIN_TASK);
					} else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
						Toast.makeText(context, "手机网络连接成功！",
								Toast.LENGTH_SHORT).show();

					} else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
						handler.sendEmptyMessage(LOGIN_TASK);
					}
				}
			}
		}
	};

	public class RecordTask extends AsyncTask<Record, String, String> {

		@Override
		protected String doInBackground(Record... params) {
			// Uploads only while logged in, as a one-element JSON array; a record not uploaded is
			// cached for the upload after the next login.
			Record record = params[0];
			if (record != null&& FragmentSettings.isLogin) {
				JSONArray array = new JSONArray();
				array.put(record.toJsonObject());
				String  result=httpUtil.sendPost(ConstantValue.url_uploadingRecord,
						array.toString());
				Log.e("result", ""+result);
				Log.e("", "增添服药记录"+array.toString());
				// Any HTTP status other than 200 puts the record in the cache, so CashRecordTask
				// can upload it after the next login.
				if(httpUtil.statusCode==200){
					Log.e("上传记录成功", "上传记录成功");
					Log.e("上传记录成功", "上传记录成功");
					Log.e("上传记录成功", "上传记录成功");
					Log.e("上传记录成功", "上传记录成功");
				}else{
					Log.e("上传记录失败", "上传记录失败");
					Log.e("上传记录失败", "上传记录失败");
					Log.e("上传记录失败", "上传记录失败");
					Log.e("上传记录失败", "上传记录失败");
					mDBhelper.addCashRecord(record);
				}
			} else if (record != null) {
				mDBhelper.addCashRecord(record);
			}
			return null;
		}

	}

	// Started after each successful login. It sends all cached records in one JSON array and
	// clears the cache only on HTTP 200; on any other status the records stay cached for the next
	// try.
	public class CashRecordTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			List<Record> cashLig = mDBhelper.getCashRecordList();
			Log.e("cashLig cashLig ", "cashLig cashLig "+cashLig);
			if (!cashLig.isEmpty() && FragmentSettings.isLogin) {
				JSONArray array = new JSONArray();
				for (Record cash : cashLig) {
					array.put(cash.toJsonObject());
					Log.e("cashLig cashLig ", "cashLig cashLig "+cash.toJsonObject());
				}
				String  result=httpUtil.sendPost(ConstantValue.url_uploadingRecord,
						array.toString());
				Log.e("cashLig cashLig ", "cashLig cashLig "+array.toString());
				Log.e("cashLig cashLig ", "cashLig cashLig "+result);
				if(httpUtil.statusCode==200){
					Log.e("上传记录成功", "上传记录成功");
					Log.e("上传记录成功", "上传记录成功");
					Log.e("上传记录成功", "上传记录成功");
					Log.e("上传记录成功", "上传记录成功");
					mDBhelper.clearCashRecord();
				}else{
					Log.e("上传记录失败", "上传记录失败");
					Log.e("上传记录失败", "上传记录失败");
					Log.e("上传记录失败", "上传记录失败");
					Log.e("上传记录失败", "上传记录失败");
				}

			}
			return null;
		}

	}

	// Builds the Authorization header from the device serial number and sets it on the shared
	// httpUtil. On HTTP 200 it also sets the returned nztoken header, marks the session as logged
	// in and posts AUTO_LOGIN_SUCCESS so cached records are uploaded. Any other status marks the
	// session as logged out, which sends new records to the cache.
	class LoginTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String  authentication=httpUtil.getAuthorization(mSettings.getDeviceSerialNumber(), "PASSWORD_PLACEHOLDER");
			Log.e("loging result", ""+mSettings.getDeviceSerialNumber());
			httpUtil.setHeader("Authorization", authentication);
			String loginResult=httpUtil.sendPost(ConstantValue.url_login);
			Log.e("loging result", ""+loginResult);
			if(httpUtil.statusCode==200){
				Log.e("登录成功", "登录成功");
				Log.e("登录成功", "登录成功");
				httpUtil.setHeader("nztoken", httpUtil.nztoken);
				FragmentSettings.isLogin = true;
				handler.sendEmptyMessage(AUTO_LOGIN_SUCCESS);
			}else{
				FragmentSettings.isLogin = false;
			}
			return null;
		}
		
	}

	// 不显示右上角菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
