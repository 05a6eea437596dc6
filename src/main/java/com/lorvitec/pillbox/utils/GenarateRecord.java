/*
 * Turns dosage-box status records into check-point bookkeeping. createRecordByDosageRecord walks
 * the records and looks up each box's CheckPoint in PillBoxDatabaseHelper. Depending on the state
 * code, it marks the dose through createMissRecord, starts a one-minute polling Timer, or clears
 * everything after a factory reset. Except for the reset code, records whose box index already has
 * an entry in FragmentDosageBox.mIsRecorded are skipped. AskTaskTime, run by that Timer, asks the
 * device for fresh dosage status once more than two hours have passed since the check point.
 */
package com.lorvitec.pillbox.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;

import com.lorvitec.pillbox.activity.BaseApplication;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentDosageBox;
import com.lorvitec.pillbox.widget.DosageWidget;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DosageRecord;
import com.bribevex.pillbox.lib.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GenarateRecord {

	/**
	 * Durations in milliseconds. The int products fit before widening to long; for example, three
	 * hours is 10,800,000.
	 */
	public static final long HALFMINUTESFROMS = 1000 * 30;
	public static final long ONEMINUTESFROMS = 1000 * 60;
	public static final long HALFHOURSFORMS = 1000 * 60 * 30;
	public static final long TWOHOURSFORMS = 1000 * 60 * 60 * 2;
	public static final long THREEHOURSFORMS = 1000 * 60 * 60 * 3;

	public static boolean isShowEatedSelestDlg = false;
	/**
	 * Holds the latest polling Timer. It is cancelled before a new poll starts and on factory
	 * reset.
	 */
	Timer mTimer;
	private Context context;
	private PillBoxDatabaseHelper mDBhelper;
	private DeviceControl mDeviceControl;
	private List<AlertDialog> mIfEetedDlg;
	/**
	 * Index of the last box, which takes the reduced branch below. Boxes are 1-based, as
	 * createMissRecord uses index - 1.
	 */
	private int COUNT_PILLBOX = 6;
	/**
	 * Two DeviceControl parameters are taken; only the last, devicecontrol, is stored and used by
	 * AskTaskTime.
	 */
	public GenarateRecord(Context context,DeviceControl deviceControl,
			List<AlertDialog> dlg ,DeviceControl devicecontrol) {
		this.context = context;
		this.mIfEetedDlg = dlg ;
		// The application context keeps the database helper from holding the caller's Context.
		mDBhelper = PillBoxDatabaseHelper.getInstance(context.getApplicationContext());
		this.mDeviceControl = devicecontrol;
	}

	public void createRecordByDosageRecord(List<DosageRecord> mdl) {
		if(mdl == null){
			return ;
		}
		// A new list on every call, so dialogs gathered on an earlier pass are not shown again.
		mIfEetedDlg = new ArrayList<AlertDialog>();
		for (int j = 0; j < mdl.size(); j++) {
		    MyLog.println(" madl list : "+mdl);
			DosageRecord dosageRecord = mdl.get(j);
			if (dosageRecord == null) {
				continue;
			}
			byte state = dosageRecord.getState();
			MyLog.println(""+state);
			long lastChangeSeconds = dosageRecord.getLastChange();
			byte index = dosageRecord.getIndex();
			// getLastChange is in seconds and is scaled here to compare with check point
			// timestamps in milliseconds.
			long lastChangeMillis = lastChangeSeconds * 1000;
			MyLog.println(""+lastChangeMillis);

            // Each state branch below, except -12, runs only while mIsRecorded has no entry for
            // this box.
            if (state == -11 && FragmentDosageBox.mIsRecorded.get(index) == null) {//状态为-11是提醒时间到
				CheckPoint checkPointByDosageBoxIndex = mDBhelper.getCheckPointByDosageBoxIndex(index);
			}else if (state == -16 && FragmentDosageBox.mIsRecorded.get(index) == null
					&& index != COUNT_PILLBOX) {//盒子关上状态
				
				CheckPoint currentCheckPoint = mDBhelper.getCheckPointByDosageBoxIndex(index);
				// Acts only once the box's check point time has passed.
				if (currentCheckPoint != null
						&& System.currentTimeMillis() >= currentCheckPoint
								.getTimestamp()) {
					long currentCheckPointTimestamp = currentCheckPoint
							.getTimestamp();
					CheckPoint nextHasMedicineCheckPoint = mDBhelper
							.getNextHasMedicineCheckPoint(currentCheckPointTimestamp);
		
					// When there is no next check point, 0 makes the != 0 test below block the
					// miss record.
					long nextCheckPointTimestamp = nextHasMedicineCheckPoint==null?0:nextHasMedicineCheckPoint.getTimestamp();//如果为null 则为0
					if (!currentCheckPoint.getNeedReminder()) {
						currentCheckPoint.isEatedFlag();
					} else {
						// Example: check point at 8:00 and next at 12:00. A box closed at 12:05
						// gets a miss record, while one closed at 9:00 gets none.
						if (lastChangeMillis >= nextCheckPointTimestamp
								&& nextCheckPointTimestamp != 0) {//盒子关闭时间要晚于或等于领取时间
							createMissRecord(lastChangeMillis, currentCheckPoint,
									index);
						}
					}
				}
			

			
			}else if (state == -16 && FragmentDosageBox.mIsRecorded.get(index) == null
					&& index == COUNT_PILLBOX) {//盒子关上状态 最后一个盒子是不弹框的
				CheckPoint currentCheckPoint = mDBhelper.getCheckPointByDosageBoxIndex(index);
				if (currentCheckPoint != null
						&& System.currentTimeMillis() >= currentCheckPoint
								.getTimestamp()) {
					if (!currentCheckPoint.getNeedReminder()) {
						currentCheckPoint.isEatedFlag();
					} 
				}
			}
			 else if (state == -15 && FragmentDosageBox.mIsRecorded.get(index) == null) {//状态为-15是领取
				CheckPoint currentCheckPoint = mDBhelper
						.getCheckPointByDosageBoxIndex(index);
				// With no check point for the box there is nothing to compare, so the record is
				// skipped.
				if (currentCheckPoint == null) {
					continue;
				}

				long currentCheckPointTimestamp = currentCheckPoint.getTimestamp();
				CheckPoint nextHasCheckPoint = mDBhelper
						.getNextHasMedicineCheckPoint(currentCheckPointTimestamp);
				long now = System.currentTimeMillis();
				long nextCheckPointTimestamp = nextHasCheckPoint==null?0:nextHasCheckPoint.getTimestamp();
				// Example: check point at 8:00 and next at 12:00. At 12:30 and at 10:15 a miss
				// record is made, and at 9:00 polling starts. With no next check point, only the
				// two-hour rule can apply.
				if (now >= nextCheckPointTimestamp && nextCheckPointTimestamp != 0) {
					createMissRecord(lastChangeMillis, currentCheckPoint, index);
				} else {
					if (now - currentCheckPointTimestamp >= TWOHOURSFORMS) {//隔开两个小时后进行提示
						createMissRecord(lastChangeMillis, currentCheckPoint,
								index);
					} else {
						if (now < nextCheckPointTimestamp
								&& nextCheckPointTimestamp != 0
								&& now > currentCheckPointTimestamp
								&& now - currentCheckPointTimestamp < TWOHOURSFORMS) {
							//两小时内每分钟检查一次，超过两小时后查询服用状态
							// A new poll replaces the one before, which is stopped.
							if (mTimer != null) {
								mTimer.cancel();
							}
							// A delay of 0 makes the first run immediate. new Timer() runs on a
							// non-daemon thread until cancelled.
							mTimer = new Timer();
							mTimer.schedule(new AskTaskTime(currentCheckPointTimestamp, currentCheckPoint.getDosageBoxIndex(), mTimer), 0,
									ONEMINUTESFROMS);
						}

					}
				}

			}
			else if(state == -12){
				//点击恢复出厂设置
				 if(!mDBhelper.getCheckPointList().isEmpty()){
					 // After a factory reset, stored check points are cleared and the UI is told with
					 // DOSAGE_BOX_CLEAR_ALL. Alarms and any polling timer are stopped, even when the list
					 // was already empty.
					 mDBhelper.clearCheckPoints();
					 Message msg = new Message();
					 msg.what = FragmentDosageBox.DOSAGE_BOX_CLEAR_ALL;
					 BaseApplication.app.sendUpdateDosageBoxHandler(msg);
				 }
				 AlarmManagerHelper.cancelAlarm(context);
				 if(mTimer != null){
					 mTimer.cancel();
					 mTimer = null;
				 }
			}
		}
		// Only the first collected dialog is shown.
		if(!mIfEetedDlg.isEmpty()){
			mIfEetedDlg.get(0).show();
		}
	}

	public void createMissRecord(long lastChangeMillis,
			CheckPoint checkPoint, int index) {
		SimpleDateFormat format = new SimpleDateFormat("MM.dd");
		Calendar timeCalendar = Calendar.getInstance();
		timeCalendar.setTimeInMillis(lastChangeMillis);
		format.format(timeCalendar.getTime());
		
		// index is 1-based: index - 1 selects the widget id, and box 0 would index -1.
		final DosageWidget homeDosageWidget = FragmentDosageBox.mDosageWidgets
				.get(DosageWidget.DOSAGE_WIDGET_IDS[index - 1]);
		// The check point is flagged as taken with 1 before the pill list is read.
		mDBhelper.setEatedflag(checkPoint, 1);

			List<PillInfo> mlist = homeDosageWidget.getPillInfoList();
			String pillName;
			Calendar calendarEated = Calendar.getInstance();
			// 应该服用的时间
			long currentCheckPointTimesamp = checkPoint.getTimestamp();
			long currentTimesamp = System.currentTimeMillis();
				if (mlist != null) {
					for (PillInfo pillInfo : mlist) {
						pillName = pillInfo.getName();
						float pillCount = pillInfo.getCount();
						calendarEated.set(Calendar.HOUR_OF_DAY,
								pillInfo.getHour());
						calendarEated.set(Calendar.MINUTE, pillInfo.getMinute());
						MyLog.println("t4");
					}
				}
	}

	/**
	 * Runs on the Timer's own thread, not the main thread. It stops the timer it runs on, which
	 * may no longer be mTimer, and leaves mTimer to the caller's thread.
	 */
	class AskTaskTime extends TimerTask {
		/**
		 * The check point time in milliseconds that the two-hour limit is measured from.
		 */
		private long reminderTimestamp = 0;
		private byte currIndex = 0;
		private Timer timer;

		public AskTaskTime(long currentCheckPointTimesamp, byte currCheckIndex, Timer timer) {
			super();
			reminderTimestamp = currentCheckPointTimesamp;
			currIndex = currCheckIndex;
			this.timer = timer;
		}

		@Override
		public void run() {
			// Until more than two hours have passed, each one-minute run does nothing. The first
			// run after that sets the fragment flags, requests status and stops its timer, so the
			// request goes out once. If polling starts at 9:00 for an 8:00 check point, this fires
			// on the run just after 10:00.
			if (System.currentTimeMillis() - reminderTimestamp > TWOHOURSFORMS) {
				FragmentDosageBox.sRemineTag = true;
				FragmentDosageBox.sNumTag = currIndex + 1;
				mDeviceControl.checkDosageStatus();
				timer.cancel();
			}
		}
	}
}
