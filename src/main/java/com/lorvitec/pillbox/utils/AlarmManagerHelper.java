/*
 * Receives the take-pill alarm broadcast, posts a status bar reminder and then arms the alarm for
 * the following reminder, so each alarm schedules the next. onReceive picks a snooze or normal
 * path, and createNotification branches on the device type (0 is by meal, any other value by
 * medicine). The static setAlarm methods build the broadcast intents whose extras onReceive reads
 * back. The static isSnoozeNotification flag is raised by the snooze setter and cleared by the
 * next-checkpoint setter. In the by-meal path, mNum and timeRight are computed and then read by a
 * minute-interval AskTask.
 */
package com.lorvitec.pillbox.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.BaseApplication;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentDosageBox;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class AlarmManagerHelper extends BroadcastReceiver {
	private final static String TAG = "AlarmManagerHelper";
	// All alarms here use this action with request code 0, and extras are not part of
	// PendingIntent matching. So the snooze alarm, the next-checkpoint alarm and cancelAlarm all
	// address one PendingIntent, and arming one replaces the other.
	private static final String TAKE_PILL_ACTION = "com.bribevex.pillbox.take_pill_action";
	// Extra keys written by the setAlarm methods and read back in onReceive and
	// createNotificationByMeal.
	private static final String KEY_PILL_LIST = "pill_name_list";
	private static final String KEY_PILL_COUNT = "pill_count_list";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_CURR_CHECK_POINT_INDEX = "current_check_point_index";
	private static final String KEY_MISS_take_time = "miss_take_time";
	private boolean isMissTakeTime;
	private Timer mTimer;
	// Box index that createNotificationByMeal finds for the next checkpoint with medicine; AskTask
	// reports it plus one.
	private int mNum;
	// Timestamp of the checkpoint before the next one with medicine, or 0; AskTask waits until two
	// hours have passed since it.
	private long timeRight;
	private DeviceControl mDeviceControl;

	Handler checkhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			FragmentDosageBox.sRemineTag = true;
			FragmentDosageBox.sNumTag = msg.arg1 + 1;
			new AskTask();
		}
	};
	// Static, so it survives between receiver instances within one process; set by
	// setAlarmForSnoozeCheckPoint and cleared by setAlarmForNextCheckPoint.
	private static boolean isSnoozeNotification;

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.v(TAG, "onReceive");
		// In snooze mode the pill extras are not read, because the snooze intent carries only a
		// timestamp and the box index. An intent without the pill list is a snooze one even when
		// the process was restarted and the static flag is false again.
		if (isSnoozeNotification || !intent.hasExtra(KEY_PILL_LIST)) {
			// mDeviceControl must be assigned before createNotification, which reads the device
			// type from its settings.
			mDeviceControl = DeviceControl.getInstance() != null ? DeviceControl.getInstance()
					: new DeviceControl(context);
			createNotification(context,
					context.getResources().getString(R.string.delay_30_minutes), intent);
			return;
		} else {
			MyLog.println(isSnoozeNotification + "");
			String[] pillNames = intent.getStringArrayExtra(KEY_PILL_LIST);
			float[] count = intent.getFloatArrayExtra(KEY_PILL_COUNT);
			long remindTime = intent.getLongExtra(KEY_TIMESTAMP, -1);
			isMissTakeTime = intent.getBooleanExtra(KEY_MISS_take_time, false);

			String message = "";
			// count must be at least as long as pillNames; each pair becomes a line such as "PillA
			// 1.0;" with the float in Java's default format.
			for (int i = 0; i < pillNames.length; i++) {
				message += (pillNames[i] + "  " + count[i] + ";\n");
			}
			mDeviceControl = DeviceControl.getInstance();
			if (mDeviceControl == null) {
				mDeviceControl = new DeviceControl(context);
			}
			Log.e("message  ", message + "");
			Log.e("", intent.getIntExtra(KEY_CURR_CHECK_POINT_INDEX, 0) + "");
			createNotification(context, message, intent);
		}

	}

	// 创建状态栏通知
	private void createNotification(Context context, String message, Intent intent) {
		PillBoxDatabaseHelper mDatabaseHelper = PillBoxDatabaseHelper.getInstance(context);

		PillBoxActivity.showDialog = true;
		Intent mIntent = new Intent(context, PillBoxActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.putExtra("Notification", 0xb1);

		if (BoxStartActivity.sp == null) {
			BoxStartActivity.sp = context.getSharedPreferences("PillBox",
					Context.MODE_PRIVATE);
		}
		int mDeviceType = mDeviceControl.getSettings().getDeviceType();

		// 0 表示按餐提醒的盒子
		if (mDeviceType == 0) {

			createNotificationByMeal(context, message, intent, mDatabaseHelper, mIntent);

		} else {
			createNotificationByMedicine(context, message, mIntent);
		}

		// Re-arming here chains the reminders, so without it no further alarm is set. It also
		// clears the snooze flag, so the next delivery takes the normal path.
		setAlarmForNextCheckPoint(context); // 更新数据库
		FragmentDosageBox.sPreTimeTag = true;
	}

	// Posts notification id 1, which replaces any earlier pill notification. Sound and vibration
	// follow the device settings, and the dosage box handler then gets DOSAGE_BOX_CLEAR_ALL.
	private void createNotificationByMedicine(Context context, String message, Intent mIntent) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setContentTitle(context.getResources().getString(R.string.take_pill_now))
				.setContentText(message).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
				.setContentIntent(pendingIntent).build();
		DeviceSettings mDeviceSettings = new DeviceSettings(context);
		if (mDeviceSettings.getBuzzStatus()) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (mDeviceSettings.getVibrationStatus()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1, notification);
		Message msg = new Message();
		msg.what = FragmentDosageBox.DOSAGE_BOX_CLEAR_ALL;
		BaseApplication.app.sendUpdateDosageBoxHandler(msg);
	}

	private void createNotificationByMeal(Context context, String message, Intent intent,
			PillBoxDatabaseHelper mDatabaseHelper, Intent mIntent) {
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		// 在提醒点列表中查找下一个有药的提醒点，
		// 记录前一个提醒点的时间和对应的盒子
		timeRight = 0;
		// time stays 0 when no later checkpoint has medicine, and that 0 selects the fallback
		// branch below.
		CheckPoint nextCheckPoint = mDatabaseHelper.getNextHasMedicineCheckPoint();
		long time = 0;
		if (nextCheckPoint != null) {
			time = nextCheckPoint.getTimestamp();
		}
		boolean isSame = false;
		mNum = 0;
		List<CheckPoint> checkPointList = mDatabaseHelper.getCheckPointList();
		for (int i = 0; i < checkPointList.size(); i++) {
			CheckPoint checkPoint = checkPointList.get(i);
			// Example: checkpoints at 08:00 (box 1), 12:00 (box 2) and 18:00 (box 3) with the next
			// medicine at 12:00 give timeRight = 08:00 and mNum = 1, the box index minus one.
			if (checkPoint.getTimestamp() == time) {
				isSame = true;

				if (i > 0)
					timeRight = checkPointList.get(i - 1).getTimestamp();
				MyLog.println(" madl remindTime: " + i
						+ sdf2.format(checkPoint.getTimestamp()));
				mNum = checkPoint.getDosageBoxIndex() - 1;
				break;
			}
		}
		// 没有要可以提醒的点，但是目前有可提醒的summery
		if (time == 0 && checkPointList.size() > 0) {
			// Fallback when no next checkpoint exists: the last checkpoint is used, with its box
			// index taken as is (not minus one) and its own timestamp as timeRight.
			CheckPoint checkPoint = checkPointList.get(checkPointList.size() - 1);
			mNum = checkPoint.getDosageBoxIndex();
			timeRight = checkPoint.getTimestamp();
			MyLog.println(" timeRight: " + timeRight);
			isSame = true;
		}

		// 得到app底盒子表示没有提醒的summary
		if (BaseApplication.app.getOkFillPillList() == null) {
			List<Integer> okFillPillList = mDatabaseHelper.getCheckPointIsNotReminderIndex();
			BaseApplication.app.setOkFillPillList(okFillPillList);
		}

		// The index extra is narrowed to a byte, so values above 127 wrap to negative; it is handed
		// on as an int, which PillBoxActivity reads.
		byte cpIndex = (byte) intent.getIntExtra(KEY_CURR_CHECK_POINT_INDEX, 0);
		mIntent.putExtra("CheckPointIndex", (int) cpIndex);
		CheckPoint currCheckPoint = mDatabaseHelper.getCheckPointByDosageBoxIndex(cpIndex);
		List<Integer> getCheckPointIsEatedIndex = mDatabaseHelper.getCheckPointIsEatedIndex();
		// The notification is posted only when the next checkpoint was located (or the fallback
		// ran) and the box of this alarm is not recorded as eaten; a null or empty eaten list
		// counts as not eaten.
		if (isSame
				&& (getCheckPointIsEatedIndex == null || getCheckPointIsEatedIndex.size() <= 0 || !getCheckPointIsEatedIndex
						.contains((int) cpIndex))) {

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			Notification notification = new Notification.Builder(context)
					.setContentTitle(context.getResources().getString(R.string.take_pill_now))
					.setContentText(message).setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(true).setContentIntent(pendingIntent).build();
			DeviceSettings mDeviceSettings = new DeviceSettings(context);
			if (mDeviceSettings.getBuzzStatus()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (mDeviceSettings.getVibrationStatus()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(1, notification);

			// 若果是补盒子的话，时间超过2小时，则补
			if (time == 0 && timeRight != 0 || time - timeRight > 7200000) {
				// Reached when there is no next checkpoint but an earlier time exists, or when the
				// gap between the two exceeds 7200000 ms (two hours); && binds tighter than ||. If
				// the next checkpoint is the first in the list, timeRight is 0 and the gap is its
				// whole timestamp. In the 08:00/12:00 example the gap is four hours, so AskTask
				// runs at once and then every 60000 ms.
				mTimer = new Timer();
				mTimer.schedule(new AskTask(), 0, 1000 * 60);
			}
		}
		// 通知设备提醒对应的盒子
		if (mNum != 0) {

			// Reports mNum to the dosage box as is, and a zero mNum skips the report; the device
			// service is told only while connected.
			FragmentDosageBox.sRemineTag = true;
			FragmentDosageBox.sNumTag = mNum;
			if (mDeviceControl.isDeviceConnected()) {
				mDeviceControl.getDeviceService().notifyApp(DeviceControlMessage.DOSGAGE_STATE_CHANGE, null);
			}
		}

		BaseApplication.app.setCurrCheckPoint(currCheckPoint);

		Log.e("", "getNeedReminder   "
				+ (currCheckPoint != null ? currCheckPoint.getNeedReminder() : null));
		if (currCheckPoint != null && currCheckPoint.getNeedReminder() != true) {
			Message msg = new Message();
			msg.what = FragmentDosageBox.DOSAGE_BOX_UPDATE_BY_INDEX;
			// cpIndex is autoboxed to Byte here, so the handler must cast obj to Byte, not
			// Integer.
			msg.obj = cpIndex;
			boolean sendUpdateDosageBoxHandler = BaseApplication.app
					.sendUpdateDosageBoxHandler(msg);
			// When the send reports false, PillBoxActivity's eaten-selection flag is raised
			// instead.
			if (!sendUpdateDosageBoxHandler) {
				PillBoxActivity.isShowEatedSelestDlg = true;
			}
		}
	}

	/**
	 * Set alarm for snooze checkpoint.
	 * 
	 * @param context
	 */
	public static void setAlarmForSnoozeCheckPoint(Context context, byte currentCheckPointIndex) {

		MyLog.v(TAG, "setAlarmForSnoozeCheckPoint");

		PillBoxDatabaseHelper mDatabaseHelper = PillBoxDatabaseHelper.getInstance(context);

		CheckPoint currCheckPoint = mDatabaseHelper
				.getCheckPointByDosageBoxIndex(currentCheckPointIndex);

		if (currCheckPoint == null) {
			return;
		}

		Intent intent = new Intent(TAKE_PILL_ACTION);
		// The snooze time is 30 minutes (1800000 ms) after the checkpoint's own timestamp, not
		// after now: a checkpoint at 08:00 snoozes to 08:30 even if the alarm is set at 08:20. The
		// intent carries no pill list, and onReceive uses that absence to pick the snooze path.
		intent.putExtra(KEY_TIMESTAMP, currCheckPoint.getTimestamp() + 30 * 60 * 1000);
		intent.putExtra(KEY_CURR_CHECK_POINT_INDEX, (int) currentCheckPointIndex);
		// FLAG_CANCEL_CURRENT drops the shared PendingIntent, so a pending next-checkpoint alarm
		// is replaced.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				currCheckPoint.getTimestamp() + 30 * 60 * 1000, pendingIntent);

		String timeToTest = DeviceHelper.getTimestampString(currCheckPoint.getTimestamp() + 30
				* 60 * 1000);

		// Raised last, so the early return for a missing checkpoint leaves the flag untouched.
		isSnoozeNotification = true;

	}

	/**
	 * Set alarm for next checkpoint.
	 * 
	 * @param context
	 */
	public static void setAlarmForNextCheckPoint(Context context) {

		MyLog.v(TAG, "setAlarmForNextCheckPoint");
		// Cleared first, even when the returns below end up setting no alarm.
		isSnoozeNotification = false;
		long timestamp = 0;
		PillBoxDatabaseHelper mDatabaseHelper = PillBoxDatabaseHelper.getInstance(context);
		DeviceControl mDeviceControl = DeviceControl.getInstance();
		String[] pillNames = null;
		float[] count = null;
		int currentCheckPointIndex = 0;
		// Type 0 (by meal) takes the next checkpoint and its pills from the database; other types
		// derive the next time from the reminder list.
		if (mDeviceControl.getSettings().getDeviceType() == 0) {
			CheckPoint cp = mDatabaseHelper.getNextCheckPoint();
			if (cp == null) {
				MyLog.println("提醒时间为空！");
				return;
			}
			List<PillInfo> pillInfoList = mDatabaseHelper.getPillInfoListByCheckPoint(cp);
			if (pillInfoList == null || pillInfoList.size() == 0) {
				MyLog.v(TAG, "No pill related to check point ? " + cp.toString());
				return;
			} else {
				pillNames = new String[pillInfoList.size()];
				count = new float[pillInfoList.size()];
				for (int i = 0; i < pillInfoList.size(); i++) {
					PillInfo pillInfo = pillInfoList.get(i);
					pillNames[i] = pillInfo.getName();
					count[i] = pillInfo.getCount();
				}
			}

			timestamp = cp.getTimestamp();
			currentCheckPointIndex = cp.getDosageBoxIndex();
		} else {
			List<ParcelReminder> reminders = BaseApplication.app.getReminderList();
			if (reminders == null) {
				reminders = mDatabaseHelper.getAllReminders();
			}
			List<ParcelReminder> nextPeriodPills = new ArrayList<ParcelReminder>();
			// Finds the earliest next time and groups the reminders within one minute of it.
			// Starting from 0, the first positive time is taken by the second branch. A later time
			// more than 60000 ms earlier restarts the group, one more than 60000 ms later is
			// skipped, and one within a minute joins the group and becomes the timestamp. Example:
			// 08:00, 08:00:30 and 07:00 end with timestamp 07:00 and only the third reminder.
			for (int i = 0; i < reminders.size(); i++) {
				ParcelReminder reminder = reminders.get(i);
				DaysOfWeek daysOfWeek = reminder.mDaysOfWeeks;
				Calendar c = Calendar.getInstance();
				long timeInMillis = daysOfWeek.getNextTimeInMillis(reminder.mTimeRecord);
				// A non-positive result means the reminder has no next time, and it is skipped.
				if (timeInMillis > 0) {
					if (timestamp - timeInMillis > 1000 * 60) {
						timestamp = timeInMillis;
						nextPeriodPills.clear();
						nextPeriodPills.add(reminder);
					} else if (timestamp - timeInMillis < -1000 * 60) {
						if (timestamp == 0) {
							timestamp = timeInMillis;
							nextPeriodPills.clear();
							nextPeriodPills.add(reminder);
						}
					} else {
						timestamp = timeInMillis;
						nextPeriodPills.add(reminder);
					}
				}
			}

			if (timestamp == 0) {
				MyLog.println("提醒时间为空！");
				return;
			}
			pillNames = new String[nextPeriodPills.size()];
			count = new float[nextPeriodPills.size()];
			for (int i = 0; i < nextPeriodPills.size(); i++) {
				ParcelReminder reminder = nextPeriodPills.get(i);
				count[i] = reminder.mDosage;
				pillNames[i] = reminder.mPillName;
				// Overwritten on each pass, so the index sent is the one-based position in
				// reminders of the last grouped reminder.
				currentCheckPointIndex = reminders.indexOf(reminder) + 1;
			}
		}

		Intent intent = new Intent(TAKE_PILL_ACTION);
		intent.putExtra(KEY_TIMESTAMP, timestamp);

		intent.putExtra(KEY_PILL_LIST, pillNames);
		intent.putExtra(KEY_PILL_COUNT, count);
		intent.putExtra(KEY_CURR_CHECK_POINT_INDEX, currentCheckPointIndex);
		intent.putExtra(KEY_MISS_take_time, false);

		Log.e("cpIndex", currentCheckPointIndex + "");
		Log.e("pillNames", pillNames + "");
		Log.e("pillNames", timestamp + "");
		// FLAG_UPDATE_CURRENT keeps the shared PendingIntent but replaces its extras with these.
		// Calling set with the same PendingIntent replaces any alarm armed before.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
	}

	/**
	 * Cancel the alarm for next checkpoint.
	 * 
	 * @param context
	 */
	public static void cancelAlarm(Context context) {
		// The new Intent has no extras but still matches the alarms set above, because matching
		// uses the action and ignores extras. Canceling both the PendingIntent and the alarm
		// removes a snooze or next-checkpoint alarm alike.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				TAKE_PILL_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
		pendingIntent.cancel();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	class AskTask extends TimerTask {
		@Override
		public void run() {
			// Polls once a minute until two hours have passed since timeRight, then reports box
			// mNum + 1 once and stops its own timer. Example: with timeRight at 08:00 and a first
			// run at 09:30, it fires on the first run after 10:00.
			if (System.currentTimeMillis() - timeRight > 7200000) {
				FragmentDosageBox.sRemineTag = true;

				FragmentDosageBox.sNumTag = mNum + 1;
				if (mDeviceControl.isDeviceConnected()) {
					mDeviceControl.getDeviceService().notifyApp(DeviceControlMessage.DOSGAGE_STATE_CHANGE, null);
				}
				mTimer.cancel();
				mTimer = null;
			}
		}
	}
}
