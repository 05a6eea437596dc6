/*
 * Runs a pill-filling session for a six-box pill device. On creation a background task snapshots
 * the stored check points, builds new ones from the current time, waits until PillBoxActivity
 * reports done, then resets the device's check points and starts its fill mode. The user then
 * steps through the boxes with Next and Back, and each selected box's number goes to the device as
 * an LED command. Next on the last box schedules a 50 second timeout and has a single-thread pool
 * request box status, after which MyTask either syncs check points to the device or asks, box by
 * box, whether each box reported empty was really filled. The fields isNeedCheckBoxStatus,
 * emptyBoxList, okList, mYesNum and mNoNum carry that state from one step to the next, and every
 * cancel path writes the snapshot back before finishing.
 */
package com.lorvitec.pillbox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentDosageBox;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.utils.PillInfo;
import com.lorvitec.pillbox.widget.DosageWidget;
import com.lorvitec.pillbox.widget.PillInfoListAdapter;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.api.DosageState;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registered as an Observer of DeviceControl in initAction and removed on every exit path; update
 * only logs the message code.
 */
@SuppressLint("InflateParams")
public class FillPillActivity extends Activity implements Observer {

	private final String TAG = getClass().getSimpleName();

	private DeviceControl mDeviceControl;
	private PillBoxDatabaseHelper mDBHelper;
	private PillInfoListAdapter mPillInfoListAdapter;
	/**
	 * Keyed by dosage box number 1..6 as a Byte, filled by buildDosageBoxControl; lookups and
	 * removals must cast to byte, or an Integer key matches nothing.
	 */
	private HashMap<Byte, CheckPoint> mCheckPoints;
	private ProgressDialog mProgressDialog;

	/**
	 * Check points read from the database before they are cleared; each cancel path writes this
	 * list back so an aborted fill keeps the earlier schedule.
	 */
	public List<CheckPoint> mOldCheckPointList;

	private DeviceSettings mSettings;
	private CalculateCheckPointsTask task;
	/**
	 * Static; true from startCheckDosage until Next is pressed on the last box or the session is
	 * cancelled.
	 */
	public static boolean isFillPill;
	/**
	 * Message codes handled by fillPillHandler; DEVICE_DISCONNETED is also handled by mHandler,
	 * where it swaps the progress text to the syncing message.
	 */
	public static final int DEVICE_DISCONNETED = 2;
	public static final int RESULT_FILLPILL = 10;
	public static final int SYNC_Fail = 1;
	public static final int SYNC_SUCCESS = 0;
	/**
	 * A new Timer is created by each final Next press; messages 3, 4 and 6 and onDestroy cancel
	 * it.
	 */
	private Timer timer;

	/**
	 * Result of the last fillPhillM call; MyTask.onPostExecute reads it to decide whether the
	 * session moves on.
	 */
	private boolean isSyn = false;

	public AlertDialog syncfailDialog;

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, DosageWidget> mDosageWidgets = new HashMap<Integer, DosageWidget>();
	/**
	 * Set once box status was read with no fault; the 50 second timeout (message 3) acts only
	 * while this is false.
	 */
	private boolean isCheckComplete = false;
	private boolean isSyncComplete = false;
	private boolean SyncClick = false;
	/**
	 * One thread, so status requests from repeated Next presses run one after another in submit
	 * order; onDestroy interrupts it.
	 */
	private ExecutorService mpool = Executors.newSingleThreadExecutor();
	/**
	 * Passed to fillPhillM; the answer to the last box prompt decides it, false for No and true
	 * for Yes.
	 */
	private boolean normal = true;

	/**
	 * Given to the application in onCreate so other code can post to this screen; SYNC_Fail shows
	 * the sync failure dialog.
	 */
	Handler fillPillHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DEVICE_DISCONNETED:
				showProgressDialog(false, null);
				break;
			case SYNC_SUCCESS:
				break;
			case SYNC_Fail:
				showSyncFailDialog();
			default:
				break;
			}
		}
	};

	/**
	 * Static; removeReminderFromNoFillPill sets it to the stored check points minus those of boxes
	 * still in emptyBoxList.
	 */
	public static List<CheckPoint> pointList;
	/**
	 * Runs on the UI thread. Codes: 1 finishes after MyTask, 2 switches the progress text, 3 is
	 * the status timeout, 4 resets after a failed sync, 5 starts a new MyTask, 6 reports a faulty
	 * box.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				checkdosageand();
			} else if (msg.what == DEVICE_DISCONNETED) {
				showProgressDialog(false, null);
				showProgressDialog(
						true,
						getResources().getString(R.string.in_synchronization));

			} else if (msg.what == 3) {

				// If box status was never read within 50 seconds, the screen goes back to box 1
				// with the device back in fill mode so the user can try again: the device command
				// queue is cleared, fill state 0 is sent, and the same LED command as after setup
				// is repeated.
				if (!isCheckComplete) {
					showProgressDialog(false, null);
					showSyscFail();

					mBtNext.setEnabled(true);
					mBtNext.setText(getResources().getString(R.string.fill_next));
					mDeviceControl.clearCMDQuene();
					selectDosage(1);
					mDeviceControl.notificationDeviceFillPillBoxState(0);
					DeviceControl.getInstance().enableLedByInedx(new byte[]{(byte) 0xA0,(byte)0x01});
					timer.cancel();
				}

			} else if (msg.what == 4) {

				// Acts only while finishSync has not run; the sync flag stays set and the
				// collected box lists are emptied so the next attempt starts fresh.
				if (!isSyncComplete) {
					showProgressDialog(false, null);
					showSyscFail();
					mBtNext.setEnabled(true);
					mSettings.setSyncFlag(true);
					okList.clear();
					if (emptyBoxList != null) {
						emptyBoxList.clear();
					}
					// 关闭计时器,并通知设备
					timer.cancel();
					mDeviceControl.notificationDeviceFillPillBoxState(0);
					SyncClick = false;

				}

			} else if (msg.what == 5) {
				MyTask task = new MyTask();
				task.execute();

			} else if (msg.what == 6) {
				// Sent by checkdosagestatus when a box reports a fault; the dialog's button hides
				// the progress and re-enables Next for another check.
				timer.cancel();
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						FillPillActivity.this)
						.setMessage(R.string.check_dosage_fail)
						.setPositiveButton(R.string.make_sure,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										showProgressDialog(false, null);
										mBtNext.setEnabled(true);

									}
								});
				dialog.create();
				dialog.show();
			}
		}

	};
	private Button mBtBefor;

	/**
	 * The order matters: initview binds the views before initAction opens the progress dialog and
	 * fetches DeviceControl and the database helper, which startCheckDosage's task uses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fill_pill);

		initview();
		initAction();
		startCheckDosage();

		// 告诉fragment填充药片页面未被销毁
		FragmentDosageBox.BackTag = false;
		BaseApplication.app.setFillPillHandler(fillPillHandler);
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	public static final String SHOW_CALCULATE_CHECK_POINTS_DIALOG = "Try to calculate check points";
	public static final String SHOW_CHECK_DOSAGE_STATUS_DIALOG = "Try to check dosage status";
	/**
	 * Static; set to true by finishSync.
	 */
	public static boolean sCheckFlag;
	private TextView mTVMessageTitle;
	private TextView mTVMessageTime;
	private Button mBtNext;

	/**
	 * Uses the shared DeviceControl or constructs one; reminders come from the application cache
	 * and fall back to the database when that is null.
	 */
	private void initAction() {
		mDeviceControl = DeviceControl.getInstance();
		if (mDeviceControl == null) {
			mDeviceControl = new DeviceControl(this);
		}

		mSettings = mDeviceControl.getSettings();
		mDeviceControl.addObserver(this);

		mDBHelper = PillBoxDatabaseHelper.getInstance(this);

		// This dialog stays up until CalculateCheckPointsTask.onPostExecute hides it.
		showProgressDialog(true, getResources().getString(R.string.calculate_check_points));
		mReminders = BaseApplication.app.getReminderList();
		if (mReminders == null) {
			mReminders = mDBHelper.getAllReminders();
		}

	}

	private void startCheckDosage() {
		isFillPill = true;
		task = new CalculateCheckPointsTask();
		task.execute();
	}

	/**
	 * Back starts disabled because the first box has no previous box; the first Next that moves to
	 * another box enables it.
	 */
	private void initview() {
		Button btLeft = (Button) findViewById(R.id.bt_fragment_title_left);
		Button btRight = (Button) findViewById(R.id.bt_fragment_title_right);
		TextView tvTitle = (TextView) findViewById(R.id.tv_fragment_title_text);
		mBtNext = (Button) findViewById(R.id.fill_next);
		mTVMessageTitle=(TextView) findViewById(R.id.message_title);
		mTVMessageTime=(TextView) findViewById(R.id.message_time);
		mBtBefor = (Button) findViewById(R.id.fill_pill_check_befor);
		mBtBefor.setEnabled(false);
		mBtBefor.setVisibility(View.VISIBLE);
		
		ListView eatenListView = (ListView) findViewById(R.id.lv_pill_infos);
		mBtBefor.setOnClickListener(checkBefor);
		tvTitle.setText(R.string.fill_pill);
		btRight.setVisibility(View.GONE);
		btLeft.setText(R.string.cancel);
		btLeft.setOnClickListener(mOnClickCancelButton);

		mPillInfoListAdapter = new PillInfoListAdapter(this);
		eatenListView.setAdapter(mPillInfoListAdapter);

		mBtNext.setOnClickListener(mOnClickNext);

	}

	/**
	 * Sends fill state 1 to the device, restores the snapshot check points, detaches the observer
	 * and sends an LED command whose second byte is 0 before closing.
	 */
	private View.OnClickListener mOnClickCancelButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			isFillPill = false;
			mDeviceControl.notificationDeviceFillPillBoxState(1);
			MyLog.v(TAG, "Click cancel button!");
			setResult(RESULT_FILLPILL, null);
			FragmentDosageBox.BackTag = true;
			ReminderActivity.sReminderBack = true;
			mDBHelper.setCheckPointList(mOldCheckPointList);
			mDeviceControl.deleteObserver(FillPillActivity.this);
			DeviceControl.getInstance().enableLedByInedx(new byte[]{(byte) 0xA0,(byte)0x00});
			finish();
		}
	};

	/**
	 * getNextDosageId wraps to the first id after the last usable box, so the index checks find
	 * the end: if the id after next is not above next, next is the last box and the label becomes
	 * finish; if next is not above the selection, this press was on the last box and starts the
	 * check.
	 */
	private View.OnClickListener mOnClickNext = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int next = getNextDosageId(getSelectedDosageId());
			int selectedIndex = DosageWidget.getIndexById(getSelectedDosageId());
			int nextIndex = DosageWidget.getIndexById(next);
			int afterNextIndex = DosageWidget.getIndexById(getNextDosageId(next));
			if (nextIndex >= afterNextIndex) {
				mBtNext.setText(getString(R.string.finish_and_syc));
				mTVMessageTime.setText(R.string.hit_the_next_fillcomplete);
			}

			if (selectedIndex >= nextIndex) {
				SyncClick = true;
				isFillPill = false;
				mBtNext.setEnabled(false);
				if (DeviceControl.getInstance().isDeviceConnected()) {
					MyLog.e(TAG, "Click Save button!");
					isNeedCheckBoxStatus = true;
					showProgressDialog(false, null);
					showProgressDialog(
							true,
							getResources().getString(
									R.string.check_dosage_status));

					// If no status arrives within 50 seconds, message 3 resets the screen.
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							mHandler.sendEmptyMessage(3);
						}
					};
					timer = new Timer();
					// 创建计时器定时
					timer.schedule(task, 50000L);
					// 查询取药状态
					mpool.execute(new Runnable() {

						@Override
						public void run() {
							// On the single-thread pool: wait 2 s, request the box status, wait 2
							// s, then MyTask reads the result with getDosageStatus. An interrupt
							// (shutdownNow at destroy) ends it.
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}

							// The device answer is read later by MyTask through getDosageStatus.
							mDeviceControl.checkDosageStatus();

							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}
							MyTask task = new MyTask();
							task.execute();
						}
					});

				} else {
					// Device not connected: the failure dialog re-enables Next so the user can
					// retry.
					showSyncFailDialog();
				}
			} else {

				// Not the last box yet, so move on and allow stepping back.
				selectDosage(next);
				mBtBefor.setEnabled(true);

			}
		}

	};
	/**
	 * Moves the selection one box back; Back is disabled when stepping from the widget with index
	 * 2, and Next drops the finish label because there is again a box after the selection.
	 */
	private View.OnClickListener checkBefor = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int befor = getBeforDosageId(getSelectedDosageId());
			int index = DosageWidget.getIndexById(getSelectedDosageId());
			if (index == 2) {
				mBtBefor.setEnabled(false);
			}

			mBtNext.setText(getResources().getString(R.string.fill_next));

			selectDosage(befor);

		}
	};
	/**
	 * Returns the first id when nothing is selected or the first box is selected, and the previous
	 * id when that box has a widget; if the previous box has no widget the loop finds no other
	 * match and returns -1.
	 */
	private int getBeforDosageId(int selectedDosageId) {

		if (selectedDosageId == -1) {
			return DosageWidget.DOSAGE_WIDGET_IDS[0];
		} else {
			for (int i = 0; i < 6; i++) {
				if (DosageWidget.DOSAGE_WIDGET_IDS[i] == selectedDosageId) {
					if (i <= 0 || i >= 6) {
						return DosageWidget.DOSAGE_WIDGET_IDS[0];
					}
					if (mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[i - 1]) != null) {
						return DosageWidget.DOSAGE_WIDGET_IDS[i - 1];
					}
				}
			}
			return -1;
		}
	}
	/**
	 * Runs on MyTask's background thread in one of two modes. With isNeedCheckBoxStatus true it
	 * reads the device's box states, and the state's decimal text is tested by suffix, so a state
	 * of -16 gives "-16" and puts the box in emptyBoxList, while "-14" marks a fault. With the
	 * flag false, set after the Yes/No prompts, it drops the check points of boxes still empty,
	 * marks the confirmed ones, and syncs.
	 */
	private void checkdosagestatus() {
		if (isNeedCheckBoxStatus) {
			// A new list each check, so results of an earlier round are not carried over.
			emptyBoxList = new ArrayList<Integer>();
			List<DosageState> list_d = mDeviceControl.getDosageStatus();
			String state = "";

			if (list_d != null && !list_d.isEmpty()) {
				for (int i = 0; i < list_d.size(); i++) {

					state = ((int) list_d.get(i).getState()) + "";

					if (state.endsWith("-16")) {

						emptyBoxList.add((int) list_d.get(i).getIndex());
					} else if (state.endsWith("-14")) {
						// 查询到药盒故障
						isCheckBoxOk = false;
					}
				}
			}
			if (list_d != null && !list_d.isEmpty()) {
				for (int i = 0; i < list_d.size(); i++) {
					state = ((int) list_d.get(i).getState()) + "";
					if (state.endsWith("-14")) {
						// 查询到药盒故障
						isCheckBoxOk = false;
						break;
					}
				}
			}
			// One faulty box aborts the whole check. Message 6 shows the failure, and the flag is
			// reset so the next check starts clean. The empty boxes found are dropped, so MyTask
			// asks nothing about them.
			if (isCheckBoxOk == false) {

				mHandler.sendEmptyMessage(6);//确认查询失败
				isCheckBoxOk = true;
				emptyBoxList.clear();
				return;
			}
			// From here the 50 second timeout no longer resets the screen.
			isCheckComplete = true;
			if (emptyBoxList.size() == 0) {
				if (DeviceControl.getInstance().isDeviceConnected()) {
					// Only switches the progress dialog to the syncing text before the check
					// points are written and sent.
					mHandler.sendEmptyMessage(DEVICE_DISCONNETED);
					if (mCheckPoints != null && !mCheckPoints.isEmpty()) {
						Iterator<Map.Entry<Byte, CheckPoint>> it = mCheckPoints
								.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Byte, CheckPoint> entry = it.next();

							CheckPoint cp = entry.getValue();
							// 往数据库存入设置过的checkPoint
							mDBHelper.updateCheckPointsTable(cp);
						}
					}
					syncData();

				} else {

					// The dialog touches views, so it is posted to the UI thread from this
					// background thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showSyncFailDialog();
						}
					});
				}
			} else {
				// Sorted so the warning text and the per-box prompts list boxes in ascending
				// order.
				Collections.sort(emptyBoxList); // 将emptyBoxList 排序输出

			}
		} else {
			// 有药盒空的情况下,
			if (okList != null && !okList.isEmpty() && mCheckPoints != null
					&& !mCheckPoints.isEmpty()) {
				if (emptyBoxList != null && !emptyBoxList.isEmpty()) {
					for (int i : emptyBoxList) {
						// The cast to byte matches the map's Byte keys; boxes answered No lose
						// their check point here.
						mCheckPoints.remove((byte) i);
					}
				}

				for (int i = 0; i < okList.size(); i++) {
					int j = okList.get(i);
					CheckPoint cpk = mCheckPoints.get((byte) j);
					if (cpk != null) {

						// Boxes the user confirmed as filled are stored with
						// setNeedReminder(false) and saved to the database.
						cpk.setNeedReminder(false);
						mCheckPoints.put((byte) j, cpk);
						mDBHelper.updateCheckPointsTable(cpk);
					}
				}
			}

			// Syncs even when okList or mCheckPoints is empty.
			syncData();

		}

	}
	
	
	/**
	 * Runs on the UI thread for message 1. When no box was empty, or after the Yes/No prompts,
	 * user medicines whose synSign is 1 are set to 2 and the session finishes. Otherwise a warning
	 * lists the empty boxes, e.g. emptyBoxList [2, 5] gives "#2#5", and OK starts one prompt per
	 * box.
	 */
	private void checkdosageand() {
		Log.e("isNeedCheckBoxStatus", isNeedCheckBoxStatus+"");
		if (isNeedCheckBoxStatus) {
			if (emptyBoxList.size() == 0) {

				List<Map<String, Object>> allUserMedicines = mDBHelper
						.getUserMedicinesInfo();
				for (Map<String, Object> map : allUserMedicines) {
					int tempId = (Integer) map.get("id");
					Map<String, Object> map1 = mDBHelper
							.checkUserMedicineById(tempId);
					if (map1 != null
							&& !map1.isEmpty()
							&& (Integer) map1
									.get("synSign") == 1) {
						mDBHelper.SynUserMedicineById(tempId, 2);
					}
				}
				finishSync();
			} else {
				showProgressDialog(false, null);
				for (int i = 0; i < emptyBoxList.size(); i++) {
					emptyBox += "#" + String.valueOf(emptyBoxList.get(i));
				}
				AlertDialog alertDialog_empty = new AlertDialog.Builder(
						FillPillActivity.this)
						.setTitle(
								getResources().getString(
										R.string.warning_dlg_empty_title))
						.setMessage(
								getResources().getString(
										R.string.warning_dlg_empty_msg1)
										+ emptyBoxList.size()
										+ getResources().getString(
												R.string.warning_dlg_empty_msg2)
										+ emptyBox
										+ getResources().getString(
												R.string.warning_dlg_empty_msg3))
						.setPositiveButton(
								getResources()
										.getString(R.string.input_ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// A copy of the list, so the prompts can drop their head
										// while emptyBoxList keeps the boxes that end up answered
										// No.
										unconfirmedBoxList = new ArrayList<Integer>();
										unconfirmedBoxList
												.addAll(emptyBoxList);
										// The list is sorted, so the prompts start at the lowest
										// box number.
										int index = emptyBoxList.get(0);
										ensureFillBox(index);
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Cancelling here ends the session the same way as the
										// title bar's cancel button.
										showProgressDialog(false, null);
										FragmentDosageBox.BackTag = true;
										isFillPill = false;

										mDeviceControl
												.notificationDeviceFillPillBoxState(1);
										MyLog.println(" 填药取消");
										mDBHelper
												.setCheckPointList(mOldCheckPointList);
										ReminderActivity.sReminderBack = true;
										setResult(RESULT_FILLPILL, null);
										mDeviceControl
												.deleteObserver(FillPillActivity.this);
										DeviceControl.getInstance().enableLedByInedx(new byte[]{(byte) 0xA0,(byte)0x00});

										finish();
									}
								}).create();
				alertDialog_empty.setCancelable(false);
				alertDialog_empty.show();
			}
			// Reset so the next warning does not append to the old list text.
			emptyBox = "";
		} else {

			List<Map<String, Object>> allUserMedicines = mDBHelper
					.getUserMedicinesInfo();
			for (Map<String, Object> map : allUserMedicines) {
				int tempId = (Integer) map.get("id");
				Map<String, Object> map1 = mDBHelper
						.checkUserMedicineById(tempId);
				if (map1 != null
						&& !map1.isEmpty()
						&& (Integer) map1.get("synSign") == 1) {
					mDBHelper.SynUserMedicineById(tempId, 2);
				}
			}
			finishSync();
		}
	}

	// 药盒空时的软件数据取值和发送数据
	String emptyBox = "";
	/**
	 * True while the next MyTask must read box states; the prompt handlers set it false so the
	 * final MyTask syncs instead.
	 */
	boolean isNeedCheckBoxStatus = true;
	/**
	 * Null until the first status check; MyTask.onPostExecute reads it, and Yes answers remove
	 * boxes from it.
	 */
	List<Integer> emptyBoxList = null;
	/**
	 * Its head is the box the open prompt is asking about.
	 */
	List<Integer> unconfirmedBoxList = null;
	/**
	 * Counts of Yes and No answers, used to start exactly one sync after the last prompt.
	 */
	int mYesNum = 0;
	int mNoNum = 0;
	/**
	 * Boxes answered Yes; passed to fillPhillM and stored in the application after a successful
	 * sync.
	 */
	List<Integer> okList = new ArrayList<Integer>();
	/**
	 * Cleared by a box reporting a fault and set back to true as soon as that fault is reported.
	 */
	private boolean isCheckBoxOk = true;
	private List<ParcelReminder> mReminders;

	/**
	 * Sends a fresh copy of the database's check points together with okList and normal; the
	 * call's return value decides whether the post-sync cleanup in syncDataComplete runs.
	 */
	private void syncData() {
		List<CheckPoint> list = new ArrayList<CheckPoint>();
		list.addAll(mDBHelper.getCheckPointList());
		Log.e("",list+"");
		isSyn = mDeviceControl.fillPhillM(list, okList, normal);

		syncDataComplete(isSyn, list);
	}

	/**
	 * The body tests the field isSyn, which syncData has just set to the same value as success; on
	 * success the confirmed boxes are kept in the application and the wrong-eat and recorded lists
	 * are emptied.
	 */
	private void syncDataComplete(boolean success, List<CheckPoint> mCheckPoints) {
		MyLog.println(" 发送结束: ");

		if (isSyn == true) {
			MyLog.println(" 填药结束 ");
			BaseApplication.app.setOkFillPillList(okList);
			// 成功收药并填药之后就,清除数据库的记录
			BaseApplication.app.setWrongEatPointList(new ArrayList<Byte>());
			FragmentDosageBox.mIsRecorded.clear();

		}
	}

	/**
	 * Builds views, so callers on background threads post it to the UI thread first.
	 */
	private void showSyncFailDialog() {

		// Nothing was synced, so Next may start the sync again.
		mBtNext.setEnabled(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				FillPillActivity.this);
		builder.setTitle(getResources().getString(R.string.notice));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(
				getResources().getString(R.string.tip_sync_fail));
		builder.setPositiveButton(
				getResources()
						.getString(R.string.input_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						syncfailDialog.dismiss();
					}

				});
		syncfailDialog = builder.create();
		syncfailDialog.show();
	}

	/**
	 * A plain notice; its button only closes it.
	 */
	private void showSyscFail() {
		new AlertDialog.Builder(FillPillActivity.this)
				.setTitle(getResources().getString(R.string.notice))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(getResources().getString(R.string.sysc_fail))
				.setPositiveButton(
						getResources().getString(R.string.input_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								return;

							}

						}).show();
	}



	// 接下来的1~emptyBoxList.size()步骤,都可能被点击【取消】而终止,需要过滤
	private void ensureFillBox(int index) {

		// Shows one prompt for the box at the head of unconfirmedBoxList and chains to the next
		// until the last one. Example: boxes [2, 5], Yes on 2 then No on 5 leaves okList [2],
		// emptyBoxList [5], mNoNum 1; removeReminderFromNoFillPill starts the sync, and
		// addReminderFromYesFillPill returns early, so the sync runs once.
		final AlertDialog dialog = new AlertDialog.Builder(
				FillPillActivity.this).create();
		dialog.setTitle(getResources().getString(
				R.string.dlg_fill_pill_comfirm_title1)
				+ "#"
				+ index
				+ ","
				+ getResources().getString(
						R.string.dlg_fill_pill_comfirm_title2));

		View layout = FillPillActivity.this.getLayoutInflater().inflate(
				R.layout.dialog_fill_pill_sync, null);
		dialog.setView(layout);
		Button yes = (Button) layout.findViewById(R.id.bt_dialog_fill_pill_yes);
		yes.setText(getResources().getString(R.string.yes));
		Button no = (Button) layout
				.findViewById(R.id.bt_dialog_fill_pill_sync_only);
		no.setVisibility(View.VISIBLE);
		no.setText(getResources().getString(R.string.no));
		Button cancel = (Button) layout
				.findViewById(R.id.bt_dialog_fill_pill_cancel);

		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mYesNum++;
				// 将已经查询到确实是有药的盒子放入数组中，填好药之后加相应的闹钟
				okList.add(unconfirmedBoxList.get(0));

				// Last box answered Yes: it is removed from emptyBoxList and the single sync is
				// started.
				if (unconfirmedBoxList.size() <= 1) {
					emptyBoxList.remove(unconfirmedBoxList.get(0));
					// 如果数组中有数据,且点击了,Yes
					if (mNoNum > 0) {
						removeReminderFromNoFillPill();
					}
					addReminderFromYesFillPill();
					normal = true;
				}

				else {
					emptyBoxList.remove(unconfirmedBoxList.get(0));
					unconfirmedBoxList.remove(0);
					// The next prompt opens before this one is dismissed.
					ensureFillBox(unconfirmedBoxList.get(0));

				}
				dialog.dismiss();
			}
		});

		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNoNum++;
				// Last box answered No: it stays in emptyBoxList, so its check point is marked
				// eaten and left out.
				if (unconfirmedBoxList.size() <= 1) {
					removeReminderFromNoFillPill();

					if (mYesNum > 0) {
						addReminderFromYesFillPill();

					}
					normal = false;
				} else {
					unconfirmedBoxList.remove(0);
					ensureFillBox(unconfirmedBoxList.get(0));
				}
				dialog.dismiss();
			}
		});

		// Aborts the whole session: restores the snapshot, tells the reminder page to refresh, and
		// closes.
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDeviceControl.notificationDeviceFillPillBoxState(1);
				MyLog.println(" 填药取消");
				showProgressDialog(false, null);
				isFillPill = false;
				FragmentDosageBox.BackTag = true;
				ReminderActivity.sReminderBack = true;
				mDBHelper.setCheckPointList(mOldCheckPointList);
				BaseApplication.app.getToRemindPageHandler().sendEmptyMessage(0);
				dialog.dismiss();
				mDeviceControl.deleteObserver(FillPillActivity.this);
				DeviceControl.getInstance().enableLedByInedx(new byte[]{(byte) 0xA0,(byte)0x00});
				finish();
			}
		});
		dialog.show();
		dialog.setCancelable(false);
	}

	private void addReminderFromYesFillPill() {// 未填满药的情况下,在对应的刺激点上添加闹钟传给硬件
		// With boxes answered No, removeReminderFromNoFillPill has already started the one sync,
		// which sends the Yes boxes too.
		if (mNoNum > 0) {
			return;
		}
		// Switches the next MyTask to the sync branch of checkdosagestatus.
		isNeedCheckBoxStatus = false;
		if (DeviceControl.getInstance().isDeviceConnected()) {
			showProgressDialog(true, getResources().getString(R.string.in_synchronization));
			MyTask task = new MyTask();
			task.execute();
		} else {
			showSyncFailDialog();
		}

	}

	/**
	 * Timestamps of the six new check points, written by CalculateCheckPointsTask; after a failed
	 * creation the later entries keep their earlier values.
	 */
	public static long[] remindTimeList = new long[6];

	/**
	 * Box numbers are 1-based and map to list position j - 1, so box 3 reads list.get(2); a box
	 * beyond the list's size is skipped. Each found check point is flagged eaten with
	 * setEatedflag(cp, 1) and removed from the list published in pointList, then the sync runs.
	 */
	public void removeReminderFromNoFillPill() {
		List<CheckPoint> list = mDBHelper.getCheckPointList();
		List<CheckPoint> emptyPointList = new ArrayList<CheckPoint>();

		for (int i = 0; i < emptyBoxList.size(); i++) {
			int j = emptyBoxList.get(i);

			if (list.size() >= j) {
				CheckPoint cp = list.get(j - 1);

				emptyPointList.add(cp);

				mDBHelper.setEatedflag(cp, 1);
			}
		}

		MyLog.println(" madl checkPointList1 : " + emptyPointList.toString());

		list.removeAll(emptyPointList);
		MyLog.println(" madl checkPointList : " + list.toString());

		pointList = list;

		isNeedCheckBoxStatus = false;
		if (DeviceControl.getInstance().isDeviceConnected()) {
			showProgressDialog(true, getResources().getString(R.string.in_synchronization));
			MyTask task = new MyTask();
			task.execute();
		} else {
			showSyncFailDialog();
		}
	}

	/**
	 * Runs before any box can be selected: it snapshots and clears the stored check points,
	 * creates one per box with each timestamp feeding the next, stops at the first failed
	 * creation, then polls PillBoxActivity.getIsDone once a second before resetting the device. An
	 * interrupt during polling is logged and polling goes on.
	 */
	private class CalculateCheckPointsTask extends
			AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			mOldCheckPointList = new ArrayList<CheckPoint>();
			mDBHelper.setCheckPointList(null);
			mOldCheckPointList.addAll(mDBHelper.getCheckPointList()); // 将数据库中的checkPointList取出来，存在这边
			mDBHelper.clearCheckPoints();
			mDBHelper.setReminderTimeList(null);

			// 计算检测点时间戳
			CheckPoint mCheckPoint;
			long reminderTimestamp = System.currentTimeMillis();
			for (byte i = 0; i < 6; i++) {
				// 生成CheckPoint并写入数据库
				mCheckPoint = mDBHelper.createCheckPoint(
						(byte) (i + 1), reminderTimestamp);
				if (mCheckPoint == null) {
					MyLog.v(TAG, "Fail to create check point!!!");
					break;
				}

				// 更新提醒时间戳
				reminderTimestamp = mCheckPoint.getTimestamp();
				remindTimeList[i] = reminderTimestamp;
			}

			// 等待PillBoxActivity处理完成
			while (!PillBoxActivity.getIsDone()) {
				Log.e("", PillBoxActivity.getIsDone() + "");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Device calls happen only after PillBoxActivity reports done.
			mDeviceControl.clearDeviceCheckPoints(true);
			DeviceControl.getInstance().enableLedByInedx(new byte[]{(byte) 0xA0,(byte)0x01});
			mDeviceControl.notificationDeviceFillPillBoxState(0);

			return "Executed";

		}

		@Override
		protected void onPostExecute(String result) {
			buildDosageBoxControl(); // 画是否有药的背景图，并且将checkPoint赋值在DosageWidget上
			showProgressDialog(false, null);
			int id = getSelectedDosageId();
			int next = getNextDosageId(id);
			selectDosage(next);
			int nextIndex = DosageWidget.getIndexById(next);
			int afterNextIndex = DosageWidget.getIndexById(getNextDosageId(next));
			if (nextIndex == afterNextIndex) {
				mBtNext.setText(getString(R.string.finish_and_syc));
				mTVMessageTime.setText(R.string.hit_the_next_fillcomplete);
			}
		}
	}

	/**
	 * Binds each box 1..6 that has a check point to its widget, stores its pills in the check
	 * point as JSON arrays (two pills with counts 1 and 2 give a counts text of [1,2]), and
	 * records both in mCheckPoints and mDosageWidgets.
	 */
	private void buildDosageBoxControl() {

		mCheckPoints = new HashMap<Byte, CheckPoint>();

		for (int i = 0; i < 6; i++) {

			CheckPoint cp = mDBHelper
					.getCheckPointByDosageBoxIndex((byte) (i + 1));

			if (cp != null) {
				DosageWidget dosageWidget = (DosageWidget) findViewById(DosageWidget.DOSAGE_WIDGET_IDS[i]);
				dosageWidget.setCheckPoint(cp);
				// 找到当前检测点，并设置到widget上
				List<PillInfo> pillInfoList = mDBHelper
						.getPillInfoListByCheckPoint(cp);
				dosageWidget.setPillInfoList(pillInfoList);

				int pillInfoListNumber = pillInfoList.size();
				JSONArray pillnameArray = new JSONArray();
				JSONArray countArray = new JSONArray();
				PillInfo pillInfo;
				for (int j = 0; j < pillInfoListNumber; j++) {
					pillInfo = pillInfoList.get(j);
					try {
						pillnameArray.put(j, pillInfo.getName());
						countArray.put(j, pillInfo.getCount());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// 在CheckPoint里面写药品名称和药品数量
				cp.setPillNames(pillnameArray.toString());
				cp.setPillCounts(countArray.toString());

				mCheckPoints.put(cp.getDosageBoxIndex(), cp);

				mDosageWidgets.put(DosageWidget.DOSAGE_WIDGET_IDS[i], dosageWidget);

			}
		}
	}

	/**
	 * With show false and no dialog up this does nothing; callers hide before showing to change
	 * the text.
	 */
	private void showProgressDialog(boolean show, String message) {
		if (show) {
			mProgressDialog = ProgressDialog.show(this, getResources()
					.getString(R.string.dlg_wait_title), message);
		} else if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Stops at the first box without a widget, so boxes after that one are never updated. The
	 * selected box's 1-based number fills the title, its pills fill the list, and the number is
	 * sent to the device through que and getCmd.
	 */
	private void selectDosage(int selectedId) {
		DosageWidget widget;
		for (int i = 0; i < 6; i++) {
			widget = mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[i]);
			if (widget == null) {
				return;
			}

			if (DosageWidget.DOSAGE_WIDGET_IDS[i] == selectedId) {
				widget.setSelected(true);
				mTVMessageTime.setText(getResources().getString(R.string.hit_the_next_fillnext));
				mTVMessageTitle.setText(getResources().getString(R.string.tip_fill_pill).replace("{index}", ""+(i+1)));
				mPillInfoListAdapter.setPillInfoList(widget.getPillInfoList());
				if(i==5){
					mTVMessageTime.setText(R.string.hit_the_next_fillcomplete);
				}
				// 需要把选中的刺激点的编号传到板子上
				que.add(i + 1);

				if (que.size() > 0) {
					getCmd(que.poll());
				}
			} else {
				widget.setSelected(false);
			}
		}
	}

	/**
	 * The second byte has only bit i - 1 set: box 3 gives 1 << 2 = 0x04, box 6 gives 0x20.
	 */
	private void getCmd(int i) {
		byte[] cmdDosageBox = new byte[]{(byte) 0xA0, (byte) (1 << (i - 1))};

		DeviceControl.getInstance().enableLedByInedx(cmdDosageBox);

	}

	/**
	 * Returns the id of the first selected widget found, or -1 when none is selected or there are
	 * no widgets.
	 */
	private int getSelectedDosageId() {
		Set<Integer> ids = mDosageWidgets.keySet();
		for (Integer id : ids) {
			if (mDosageWidgets.get(id).isSelected()) {
				return id;
			}
		}
		return -1;
	}

	private Queue<Integer> que = new LinkedList<Integer>();

	/**
	 * Returns the first id for -1, for the last box, and when the following box has no widget; an
	 * id not among the known ids gives -1.
	 */
	private int getNextDosageId(int selectedId) {
		if (selectedId == -1) {
			return DosageWidget.DOSAGE_WIDGET_IDS[0];
		} else {
			boolean findSelectedId = false;
			for (int i = 0; i < 6; i++) {
				if (DosageWidget.DOSAGE_WIDGET_IDS[i] == selectedId) {
					findSelectedId = true;
					if (i >= 5) {
						// selectedId is last dosage box
						return DosageWidget.DOSAGE_WIDGET_IDS[0];
					} else if (mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[i + 1]) != null) {
						return DosageWidget.DOSAGE_WIDGET_IDS[i + 1];
					}
				}
			}
			if (findSelectedId) {
				return DosageWidget.DOSAGE_WIDGET_IDS[0];
			}
			return -1;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		showProgressDialog(false, null);
		if (mpool != null) {
			mpool.shutdownNow();
		}
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Marks the session done, stores the sync flag as false on the device, saves the application's
	 * reminder strings into BoxStartActivity's preferences, detaches the observer, and closes five
	 * seconds later.
	 */
	private void finishSync() {

		sCheckFlag = true;
		isSyncComplete = true;
		FragmentDosageBox.isUpdateBox = true;
		// 向Device保存同步标志为false
		mSettings.setSyncFlag(false);
		BaseApplication.app.setWrongEatPointList(new ArrayList<Byte>());
		BaseApplication.app.setMsg(null);
		Set<String> Reminders = BaseApplication.app.getStrReminders();
		SharedPreferences.Editor edit = BoxStartActivity.sp.edit();
		edit.putStringSet("strReminders", Reminders);
		edit.commit();

		FragmentDosageBox.BackTag = true;
		mDeviceControl.deleteObserver(FillPillActivity.this);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 5000L);
	}

	@Override
	public void update(Observable observable, Object data) {
		DeviceControlMessage msg = (DeviceControlMessage) data;
		int code = msg.getMessageCode();
		MyLog.v(TAG, "observer message: " + code);

	}

	/**
	 * Reads box status or syncs off the UI thread through checkdosagestatus; its onPostExecute
	 * moves on with message 1.
	 */
	class MyTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			checkdosagestatus();

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// A check that found a faulty box or lost the device synced nothing and has no empty
			// boxes to ask about, so nothing follows it.
			if (isSyn || !emptyBoxList.isEmpty()) {
				mHandler.sendEmptyMessage(1);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			mDeviceControl.notificationDeviceFillPillBoxState(1);
			MyLog.println(" 填药取消");
			showProgressDialog(false, null);
			isFillPill = false;
			FragmentDosageBox.BackTag = true;
			ReminderActivity.sReminderBack = true;
			mDBHelper.setCheckPointList(mOldCheckPointList);
			BaseApplication.app.getToRemindPageHandler().sendEmptyMessage(0);
			mDeviceControl.deleteObserver(FillPillActivity.this);
			DeviceControl.getInstance().enableLedByInedx(new byte[]{(byte) 0xA0,(byte)0x00});

				finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

}
