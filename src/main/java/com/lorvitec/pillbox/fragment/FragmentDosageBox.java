/*
 * Shows the six dosage boxes of a medication box and turns box events into intake records. Dosage
 * boxes are filled in one of two patterns: stored check points (by meal, when the device type is
 * 0) or reminder models (by medicine). update() receives DeviceControl messages on the calling
 * thread, records intakes or misses through PillBoxActivity.addRecord, marks check points as eaten
 * in the database, may start an upload, and posts view refreshes to mHandler. onCreateView must
 * run first, as it finds the views, creates the maps and resets the static flags that the other
 * methods read. The application's handler reaches refreshDosageBox and the eaten-or-not dialog
 * queue through updateDosageBoxHandler.
 */
package com.lorvitec.pillbox.fragment;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.BaseApplication;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.common.ConstantValue;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.model.CheckPointModel;
import com.lorvitec.pillbox.net.http.HttpUtil;
import com.lorvitec.pillbox.net.http.NetUtil;
import com.lorvitec.pillbox.utils.CalendarHelper;
import com.lorvitec.pillbox.utils.DaysOfWeek;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.utils.PillInfo;
import com.lorvitec.pillbox.utils.Record;
import com.lorvitec.pillbox.widget.DosageWidget;
import com.lorvitec.pillbox.widget.PillInfoListAdapter;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.api.DosageState;
import com.bribevex.pillbox.lib.api.DoseRecordModel;
import com.bribevex.pillbox.lib.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Fragment of displaying dosage-box of the medication box.
 *
 */
@SuppressLint({ "UseSparseArrays", "SimpleDateFormat", "HandlerLeak" })
public class FragmentDosageBox extends Fragment implements Observer{
	
	// Log tag taken from the runtime class's simple name.
	private final String TAG = this.getClass().getSimpleName();
	
	/** Update by a index of the dosage-box */
	public static final int DOSAGE_BOX_UPDATE_BY_INDEX = 0;
	/** Update all dosage-box */
	public static final int DOSAGE_BOX_UPDATE_ALL = 1;
	/** clear all dosage-box */
	public static final int DOSAGE_BOX_CLEAR_ALL = 2;
	
	/** Two hours. */
	private long max_offset_time = AlarmManager.INTERVAL_FIFTEEN_MINUTES * 8;
	/** 30 minutes. */
	private long tempTime30M = AlarmManager.INTERVAL_FIFTEEN_MINUTES * 2;
	/** 3 hours. */
	private long tempTime3H = AlarmManager.INTERVAL_FIFTEEN_MINUTES * 12;
	// True in the by-meal pattern, where boxes show database check points; false in the
	// by-medicine pattern, where boxes show CheckPointModel objects built from reminders.
	private boolean mIsByMeal;
	
	/** Whether the dosage-box needs to be refreshed by medicine or not. */
	public static boolean isUpdateBox;
	
	// Source of check points, eaten flags and records; every record path below reads and writes
	// through it.
	private PillBoxDatabaseHelper mDBHelper;
	// Singleton box link; this fragment observes it and also reads its settings and connection
	// state.
	private DeviceControl mDeviceControl;
	
	// Keyed by view id from DosageWidget.DOSAGE_WIDGET_IDS; static, so each onCreateView replaces
	// the entries with the widgets of the new view.
	public static Map<Integer, DosageWidget> mDosageWidgets = new HashMap<Integer, DosageWidget>();
	private TextView mTextViewTipMsg;
	private TextView mTextViewDate;
	private TextView mTextViewTime;
	private TextView mTextViewPillmsg;
	private PillInfoListAdapter mPillInfoListAdapter;
	private ListView mLvPillInfos;
	
	private Handler mHandler;
	
	/** 
	 * The flag of the eat_status.
	 */
	public static Map<Integer, Boolean> mIsRecorded;
	// Last state byte per 1-based position in the state list; entries for positions past a shorter
	// later list stay from earlier messages.
	private Map<Integer, Byte> mSaveRecord;
	// Box index per 1-based position in the state list, used to turn a position into a check point
	// and a widget.
	private Map<Integer, Byte> mSavePosition;	
	// While set, a state that is neither empty nor wrong-take runs checkPointTypeByNextPoint; that
	// method clears it when its scan finishes.
	public static boolean sRemineTag;
	
	// Upper bound for the backward scans in checkPointTypeByNextPoint and
	// checkPointTypeByNextPoint2, which start at sNumTag-1; at -1 neither loop runs.
	public static int sNumTag;
	// update ignores dosage-state messages while this is false.
	public static boolean BackTag;
	
	// One instance shared by every upload thread; headers set by one upload stay for the next.
	private HttpUtil httpUtil;
	
	// Reminders from the application cache, or from the database when the cache is null.
	private List<ParcelReminder> reminders = new ArrayList<ParcelReminder>();
	private ImageView bt,battery;
	private TextView battery_power;
	private LinearLayout battery_layout;
	private TextView mButtonFind;
	// Queue of eaten-or-not dialogs. Only the head is shown; each button removes the head and
	// shows the next.
	private ArrayList<AlertDialog> mIfEatedDlg;
	// Set when a record path marks a check point as eaten; update clears it and uploads the stored
	// check points once.
	private boolean mIsUploadCP;
	// Models built by getCheckPointModels in the by-medicine pattern; null until then, and
	// createDoseRecordByRecordModel returns early on null.
	public ArrayList<CheckPointModel> mModels;
	// The state changePointState matched to the current check point's own box;
	// doForDosgageStateChange skips that exact object.
	private DosageState mDosageState;
	
	@SuppressLint("UseSparseArrays")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.v(TAG, "onCreateView");
		
		// Created here, so posted work runs on the thread that creates the view.
		mHandler = new Handler();
		mDBHelper = PillBoxDatabaseHelper.getInstance(getActivity());
		mDeviceControl = DeviceControl.getInstance();
		// Removed again in onDestroy.
		mDeviceControl.addObserver(this);
		// Must be read before mIsByMeal is set from its device type below.
		mSettings = mDeviceControl.getSettings();
		httpUtil = new HttpUtil();

		View view=inflater.inflate(R.layout.fragment_dosage_box, container,false);
		
		mTextViewDate = (TextView)view.findViewById(R.id.message_title);
		mTextViewTime = (TextView)view.findViewById(R.id.message_time);
		mTextViewTipMsg = (TextView)view.findViewById(R.id.tv_tip_msg);
		mTextViewPillmsg = (TextView)view.findViewById(R.id.tv_pill_msg);
		bt = (ImageView)view.findViewById(R.id.link_bt);
		battery = (ImageView)view.findViewById(R.id.link_battery);
		battery_power = (TextView)view.findViewById(R.id.link_battery_powwer);
		mLvPillInfos = (ListView)view.findViewById(R.id.lv_pill_infos);
		mLvPillInfos.setVisibility(View.VISIBLE);
		
		mPillInfoListAdapter = new PillInfoListAdapter(getActivity());
		mLvPillInfos.setAdapter(mPillInfoListAdapter);
		
		mButtonFind = (TextView)view.findViewById(R.id.find);
		battery_layout = (LinearLayout)view.findViewById(R.id.link_layout_battery);
		battery_layout.setVisibility(View.INVISIBLE);
		ImageButton btn = (ImageButton)view.findViewById(R.id.pen);
		btn.setOnClickListener(mOnClickButtonPen);
		
		for (int id : DosageWidget.DOSAGE_WIDGET_IDS) {
			DosageWidget dw = (DosageWidget)view.findViewById(id);
			mDosageWidgets.put(id, dw);
			dw.setOnClickListener(mDosageClickListener);
		}
		
		// Fresh maps mean records from a previous view of this fragment no longer block new ones.
		mIsRecorded = new HashMap<Integer, Boolean>();
		mSaveRecord = new HashMap<Integer, Byte>();
		mSavePosition = new HashMap<Integer, Byte>();
		sRemineTag = true;
		sNumTag = -1;
		BackTag = true;
		sPreTimeTag = false;
		
		// Device type 0 selects the by-meal pattern; any other type selects the by-medicine
		// pattern.
		mIsByMeal = mSettings.getDeviceType() == 0 ? true : false;
		mIsUploadCP = false;
		mIfEatedDlg = new ArrayList<AlertDialog>();
		// This needs the views found above and the maps created above. The new widgets hold no
		// models yet, so they are filled in either pattern.
		isUpdateBox = true;
		refreshDosageBox();
		// Lets other code send DOSAGE_BOX_* messages to this fragment; onDestroy clears it only if
		// it is still this handler.
		BaseApplication.app.setUpdateDosageBoxHandler(updateDosageBoxHandler);
		// The connection and battery view is first drawn after three seconds; onDestroyView
		// removes this if the view goes earlier.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				updateUIState();
				
			}
		}, 3000);
		return view;
	}

	 /**
	 * onClick of the pen button.
	 */
	private View.OnClickListener mOnClickButtonPen = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	
	// Assigned in onCreateView; the click listener reads its sync flag on each click.
	private DeviceSettings mSettings;
	
	/**
	 * onClick of the dosage-box.
	 */
	private View.OnClickListener mDosageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int checkId = v.getId();
			
			for (int id : DosageWidget.DOSAGE_WIDGET_IDS) {
				
				DosageWidget dosageWidget = mDosageWidgets.get(id);
				
				// Only the clicked widget is selected here, and not while the sync flag is set.
				// Clearing the others is left to selectDosage or selectDosageByMedicine.
				if (id == checkId && mIsByMeal && !mSettings.getSyncFlag())
					dosageWidget.setSelected(id == checkId ? true : false);
			}

			// In the by-meal pattern a set sync flag blocks selection entirely; in the by-medicine
			// pattern a click always selects.
			if (mIsByMeal) {
				
				if(!mSettings.getSyncFlag())				
					selectDosage(checkId);
				
			}else {
				
				selectDosageByMedicine(checkId);
			}
		}
	};
	
	protected boolean isConfirm = false;
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Reloads reminders and check points each time the fragment resumes, so changes made
		// elsewhere show.
		refreshDosageBox();
	}

	// What this view posted is for this view only.
	@Override
	public void onDestroyView() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	// As the activities do: once gone, the box's last messages (the link closing) are not for it.
	// The observer stays while another tab is shown, as box states still become records then. The
	// alarm asks through PillBoxActivity.isShowEatedSelestDlg when no box tab takes its message.
	@Override
	public void onDestroy() {
		mDeviceControl.deleteObserver(this);
		mHandler.removeCallbacksAndMessages(null);
		if (BaseApplication.app.getUpdateDGosageBoxHandler() == updateDosageBoxHandler) {
			BaseApplication.app.setUpdateDosageBoxHandler(null);
		}
		super.onDestroy();
	}
	
	/**
	 * By index to get chart unit.
	 * @param boxIndex
	 * @return DosageWidget
	 */
	public DosageWidget getDosageWidgetByIndex(int boxIndex) {
		
		// boxIndex is 0-based, 0 to 5; a larger value throws ArrayIndexOutOfBoundsException, and
		// an id missing from the map returns null.
		int viewId = DosageWidget.DOSAGE_WIDGET_IDS[boxIndex];
		return mDosageWidgets.get(viewId);
	}
	
	/**
	 * Update the chart unit.
	 */
	public void refreshDosageBox() {
		// Starts from the by-meal layout; the by-medicine branch below swaps the list for the pill
		// message.
		mTextViewTipMsg.setVisibility(View.GONE);
		mLvPillInfos.setVisibility(View.VISIBLE);
		mTextViewPillmsg.setVisibility(View.GONE);
		
		// The application's cached list takes precedence; the database is only read when the cache
		// is null.
		reminders = BaseApplication.app.getReminderList();
		
		if (reminders == null) {
			reminders = mDBHelper.getAllReminders();
		}
		
		// With no reminders the by-meal refresh runs even in the by-medicine pattern, and the time
		// label is hidden.
		if (mIsByMeal || reminders.isEmpty()) {
			
			refreshDosageBoxByMeal();
			mTextViewTime.setVisibility(reminders.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			
			return;
		}
		// Models are rebuilt on every call, but widgets only receive them below when the box is
		// disconnected or isUpdateBox is set.
		mModels = getCheckPointModels(reminders);
		mLvPillInfos.setVisibility(View.GONE);
		mTextViewPillmsg.setVisibility(View.VISIBLE);
		mTextViewTime.setVisibility(View.VISIBLE);

		// While connected, the record-change path calls refreshDosageBoxByMedicine directly
		// instead.
		if (!mDeviceControl.isDeviceConnected() || isUpdateBox) {
			isUpdateBox = false;
			refreshDosageBoxByMedicine();
			return;
		}
	}
	
	/**
	 * Update the dosage-box in the medication box pattern by medicine.
	 */
	private void refreshDosageBoxByMedicine() {
		// Empty or null models leave the widgets as they were.
		if (mModels == null || mModels.isEmpty()) {
			return;
		}
		
		// Box i gets the model whose mIndex is i+1. Models from getCheckPointModels are numbered
		// 1..n, so with 4 models boxes 0-3 get one each and boxes 4-5 get null.
		for (int i = 0; i < 6; i++) {
			
			DosageWidget dosageWidget = getDosageWidgetByIndex(i);

			boolean notSetCheckPointModel = true;
			
			for (int j = 0;j < mModels.size(); j++) {
				
				CheckPointModel checkPointModel = mModels.get(j);
				
				if (checkPointModel.mIndex == i + 1) {
					
					dosageWidget.setCheckPointModel(checkPointModel);
					notSetCheckPointModel = false;
				}
			}
			
			if (notSetCheckPointModel) {
				
				dosageWidget.setCheckPointModel(null);
			}
		}
		
		// The first box is always selected after a refresh in this pattern.
		selectDosageByMedicine(DosageWidget.DOSAGE_WIDGET_IDS[0]);
	}
	/**
	 * Update the dosage-box in the pattern by meal.
	 */
	private void refreshDosageBoxByMeal() {
		
		Log.e("getCheckPointList",mDBHelper.getCheckPointList()+"");
		
		/** The index of the earliest meal untaking medicine. */
		int indexOfFirstCheckPoint = 6;
		
		/** Locating the earliest meal untaking medicine */
		for (int i = 0; i < 6; i++) {
			
			// Boxes whose widget is missing are skipped and keep no new check point.
			DosageWidget dosageWidget = getDosageWidgetByIndex(i);
			
			if (dosageWidget == null)
				continue;
			
			// Database box indices are 1-based, so loop index i maps to box i+1.
			CheckPoint cp = mDBHelper.getCheckPointByDosageBoxIndex((byte)(i + 1));
			
			// An eaten flag of 0 means not yet taken, so only untaken check points are shown.
			if (cp != null && mDBHelper.getEatedflag(cp) == 0) {
				
				// Keeps the lowest i; as the loop ascends, that is the first untaken box.
				indexOfFirstCheckPoint = indexOfFirstCheckPoint > i ? i : indexOfFirstCheckPoint;
				dosageWidget.setCheckPoint(cp);
				dosageWidget.setPillInfoList(mDBHelper.getPillInfoListByCheckPoint(cp));
			}else {
				
				dosageWidget.setCheckPoint(null);
			}
		}
		
		// 6 is the "none found" value; otherwise the first untaken box is selected.
		if (indexOfFirstCheckPoint != 6) {
			
			int selectedId = DosageWidget.DOSAGE_WIDGET_IDS[indexOfFirstCheckPoint];
			selectDosage(selectedId);
		}else {
			
			mTextViewDate.setText("");
			mTextViewTime.setText("");
			mPillInfoListAdapter.setPillInfoList(null);
			
			mLvPillInfos.setVisibility(View.GONE);
			mTextViewTipMsg.setVisibility(View.VISIBLE);
			mTextViewPillmsg.setVisibility(View.GONE);
			
			// The "no medicine" tip text is set only when check points exist, i.e. all of them are
			// eaten.
			if(!mDBHelper.getCheckPointList().isEmpty()){
				
				mTextViewTipMsg.setText(R.string.tip_no_medicine_msg2);
			}
			
			// With no untaken box left, all stored check points are cleared. Example: boxes 1-3
			// all with eaten flag 1 give the tip text and an empty store.
			mDBHelper.clearCheckPoints();
		}
	}
	
	/**
	 * Select one dosage-box in the pattern by meal.
	 * @param id
	 */
	private void selectDosage(int id) {
		
		// Exactly the widget with this id is selected and all others deselected; an id not in the
		// list deselects all and leaves the labels unchanged.
		for (int i = 0; i < 6; i++) {
			
			DosageWidget temp = mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[i]);
			
			if (DosageWidget.DOSAGE_WIDGET_IDS[i] == id) {
				
				temp.setSelected(true);
				
				String strDate = "";
				String strTime = "";
				List<PillInfo> pillInfoList = null;
				
				// A box without a check point clears the date, the time and the pill list.
				if (temp.getCheckPoint() != null) {
					
					strDate = temp.getDateString();
					strTime = temp.getTimeString();
					pillInfoList = temp.getPillInfoList();
				}
				
				mTextViewDate.setText(strDate);
				mTextViewTime.setText(strTime);
				mPillInfoListAdapter.setPillInfoList(pillInfoList);
			}else {
				
				temp.setSelected(false);
			}
		}
	}

	/**
	 * Select one dosage-box in the pattern by medicine.
	 * @param id
	 */
	private void selectDosageByMedicine(int id) {
		
		for (int i = 0; i < 6; i++) {
			
			DosageWidget temp = mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[i]);
			
			if (DosageWidget.DOSAGE_WIDGET_IDS[i] == id) {
				
				temp.setSelected(true);
				CheckPointModel cpm = temp.getCheckPointModel();
				
				String strTime;
				DaysOfWeek daysOfWeeks = null;
				
				// The tip template's {index} becomes the day text and {times} the taken-times text
				// of the model.
				if (cpm != null) {
					
					strTime = cpm.mPillName;
					daysOfWeeks = new DaysOfWeek(cpm.mDaysOfWeeks);
					
					String day = daysOfWeeks.toString(getActivity());
					
					String strPillmsg = getResources().getString(R.string.tip_tack_pill);
					strPillmsg = strPillmsg.replace("{index}", day);
					strPillmsg = strPillmsg.replace("{times}", cpm.mTakenTimes);
					
					mTextViewPillmsg.setText(strPillmsg);
					MyLog.println(" strPillmsg : "+strPillmsg);
					
				}else {
					
					mTextViewPillmsg.setText(R.string.tip_no_fill_pill);
					// An empty box shows the "no fill" tip and the standby text in the time label.
					strTime = getResources().getString(R.string.standby);
				}
				
				// This pattern has no date, so the date label is always cleared.
				mTextViewDate.setText("");
				mTextViewTime.setText(strTime);
				
			}else {
				
				temp.setSelected(false);
			}
		}
	}
	
	/**
	 * Update the connection and battery state shown for the medication box.
	 */
	private void updateUIState() {
		
		// Connected: shows the battery and the connected text; disconnected: hides the battery
		// icon and clears its text.
		if (mDeviceControl.isDeviceConnected()) {
			
			battery.setVisibility(View.VISIBLE);
			battery_layout.setVisibility(View.VISIBLE);
			mButtonFind.setText(getResources().getString(R.string.bluetooth_connect));
			mButtonFind.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
			bt.setImageDrawable(getResources().getDrawable(R.drawable.link_bt_normal));
			
			// Level thresholds: below 10 low, 10 to 69 middle, 70 and above high; for example 45
			// shows the middle icon.
			int battery_level = DeviceControl.getInstance().getSettings().getBatteryLevel();
			battery_power.setText(battery_level + "%");
			battery_power.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
			
			if(battery_level < 10)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.link_battery_low));
			else if (battery_level < 70)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.link_battery_mindle));
			else 
				battery.setImageDrawable(getResources().getDrawable(R.drawable.lin_battery_high));
			
		}else {
			
			mButtonFind.setText(getResources().getString(R.string.bluetooth_disconnect));
			mButtonFind.setTextColor(getResources().getColor(android.R.color.darker_gray));
			bt.setImageDrawable(getResources().getDrawable(R.drawable.link_bt_nolink));
			battery.setVisibility(View.INVISIBLE);
			battery_power.setText("");
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		
		// Every message from DeviceControl is expected to be a DeviceControlMessage.
		DeviceControlMessage message = (DeviceControlMessage)data;
		
		int whatType = message.getMessageCode();

		// Connect, disconnect and battery messages only refresh the connection and battery view.
		// That work is posted to mHandler because it touches views.
		if (whatType == DeviceControlMessage.DEVICE_CONNECTED || whatType == DeviceControlMessage.DEVICE_DISCONNECTED || whatType == DeviceControlMessage.GET_BATTERY_SUCCESS) {
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Log.e("", "收到消息，更新按钮");
					updateUIState();
				}
			});
		}

		// A state change is handled only while BackTag is set. The state list is processed on the calling
		// thread, and only the refresh is posted.
		if (whatType == DeviceControlMessage.DOSGAGE_STATE_CHANGE && BackTag) {
			
			MyLog.println("药盒状态变化"+message.getWhat());	
			// The latest state message is kept in the application.
			BaseApplication.app.setMsg(message);

			if (whatType == DeviceControlMessage.DOSGAGE_STATE_CHANGE) {
				
				Log.e("状态","药盒状态变化");
								
				// Ensures the wrong-take list exists before the record paths add box indices to
				// it.
				if (BaseApplication.app.getWrongEatPointList()==null)
					BaseApplication.app.setWrongEatPointList(new ArrayList<Byte>());
				
				doForDosgageStateChange(message);
				// A check point taken or missed goes up with the box profile, as it is now: the
				// upload runs later, and the stored list may be cleared meanwhile.
				if (mIsUploadCP) {
					mIsUploadCP = false;
					uploadCheckPointsToNet(new ArrayList<CheckPoint>(mDBHelper.getCheckPointList()));
				}
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						refreshDosageBox();
					}
				});
				
				MyLog.println(" madl  rongEatPointList :  "+ BaseApplication.app.getWrongEatPointList()+"");
			}
			
		}else if (whatType == DeviceControlMessage.DOSGAGE_RECORD_CHANGE) {
			
			@SuppressWarnings("unchecked")
			List<DoseRecordModel> models = (List<DoseRecordModel>) message.getWhat();
			MyLog.e(" 服药记录 ： DoseRecordModel ", models.toString()+"");
			// Uses mModels; in the by-meal pattern it is null and no records are made.
			createDoseRecordByRecordModel(models, mModels);
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					refreshDosageBoxByMedicine();
				}
			});
		}
	}
	
	private void doForDosgageStateChange(DeviceControlMessage message){
		// 1-based position counter used as the key of mSaveRecord and mSavePosition.
		int num = 1;
		
		@SuppressWarnings("unchecked")
		List<DosageState> stateList = (List<DosageState>) message.getWhat();
		
		// A null state list skips the per-box handling and runs the box-index scan instead.
		if (stateList != null) {
			
			// Runs first, so states it forces to "has medicine" are the ones saved and tested
			// below.
			changePointState(stateList);
			
			for (DosageState dosageState : stateList) {
				
				MyLog.println(" madl num : "+num); 
				MyLog.println(" madl state : "+dosageState.getState());				
				mSaveRecord.put(num, dosageState.getState());
				mSavePosition.put(num, dosageState.getIndex());
				num++;
			}
			
			// 0-based position; m+1 is the key checked in mIsRecorded.
			int m = 0;
			
			for (DosageState dosageState : stateList) {
				
				if (mDosageState!=dosageState) {
					
					// An empty box (0xf0) or a wrong take (0xf5) is passed on only for positions
					// without a record, and the state that is the same object as mDosageState is
					// skipped entirely.
					if ((dosageState.getState()==DosageState.STATE_NO_MEDICINE || dosageState.getState()==DosageState.STATE_WRONG_EAT)
							&& !mIsRecorded.containsKey(m+1)) {
						
						MyLog.println("  madl num: "+m);
						doBoxIsEmpty(m, dosageState);
					}else if (sRemineTag) {
						
						checkPointTypeByNextPoint();
					}	
				}		
				m++;
			}
		}else {
			
			checkPointTypeByNextPoint2();
		}
	}
	
	/**
	 * 当用户在手机上操作完确认框后改变CheckPoint
	 * @param stateList
	 */
	private void changePointState(List<DosageState> stateList) {
		
		// Box indices that the user confirmed on the phone, kept by the application.
		List<Integer> okFillPillList = BaseApplication.app.getOkFillPillList();
		
		if (okFillPillList == null || okFillPillList.isEmpty())
			return;
		
		MyLog.println(" madl >>>>  okFillPillList : "+okFillPillList.toString());
		
		// Without a current check point, the stored one in the box of the next check point is
		// used, or the one in box 6 when there is no next one.
		CheckPoint cp = BaseApplication.app.getCurrCheckPoint();
		
		if (cp == null) {
			
			List<CheckPoint> checkPoints = mDBHelper.getCheckPointList();
			
			CheckPoint nextCp = mDBHelper.getNextCheckPoint();
			MyLog.println(" madl nextCp : "+nextCp);
			
			for (int k = 0; k < checkPoints.size(); k++) {
				
				byte indexCurr = nextCp == null ? 6 : nextCp.getDosageBoxIndex();
				
				MyLog.println(" madl k : "+k);
				
				if (checkPoints.get(k).getDosageBoxIndex() == indexCurr) {
					MyLog.println(" madl indexCurr : "+indexCurr);
					MyLog.println(" madl cp : "+checkPoints.get(k));
					cp = checkPoints.get(k);
					break;
				}
			}
		}
		
		// For each confirmed index, the first state at or after the check point's box with that
		// index is matched. Its own box is remembered in mDosageState; any other gets "has
		// medicine". Example: check point in box 2, confirmed [2,4]: state 2 becomes mDosageState,
		// state 4 is forced, state 1 is never matched.
		for (int i = 0; i < okFillPillList.size(); i++) {
			
			for (int j = 0; j < stateList.size(); j++) {
				
				DosageState ds = stateList.get(j);
					
				if (cp == null || ds == null)
					continue;
				
				if (ds.getIndex() >= cp.getDosageBoxIndex() && ds.getIndex() == okFillPillList.get(i)) {
					
					if (cp != null && cp.getDosageBoxIndex() == okFillPillList.get(i)) {
						
						mDosageState = ds;
					}else {
						
						ds.setState(DosageState.STATE_HAS_MEDICINE);
						stateList.set(j, ds);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Handles a dosage-box that has been found empty.
	 * @param m
	 * @param dosageState
	 */
	private void doBoxIsEmpty(int m, DosageState dosageState) {
		
		// Position 0 goes to firstPointIsEmpty with the state's box index and the current time;
		// any other position goes to doForHasMedicine with the same m.
		if (m != 0) {
			
			MyLog.println(" madl num:"+m);
			MyLog.println(" madl mSaveRecord:"+mSaveRecord.toString());
			MyLog.println(" madl mSaveRecord:num:"+String.valueOf(mSaveRecord.get(m)));
			
			if (mSaveRecord.get(m)==DosageState.STATE_HAS_MEDICINE) {
				doForHasMedicine(m);
			}else {
				doForHasMedicine(m);
			} 
		}else {
			
			firstPointIsEmpty(m, dosageState.getIndex(), System.currentTimeMillis());
		}
	}
	
	
	/**
	 * Records the intake for the emptied dosage-box at {@code m} and records
	 * earlier unrecorded dosage-boxes as missed.
	 * @param m
	 */
	@SuppressLint("SimpleDateFormat")
	private void doForHasMedicine(int m) {
		
		// Only logs this week's records; it changes nothing.
		getdata(mDBHelper);
		
		// Walks from position m+1 back to position 1. The first position without a check point,
		// already recorded, or eaten ends the whole walk.
		for(int num = m; num >= 0; num--){
			
			boolean flag = false;
			
			CheckPoint cp = mDBHelper.getCheckPointByDosageBoxIndex(mSavePosition.get(num+1));
			
			if (cp == null || mIsRecorded.get(num+1)!=null || mDBHelper.getEatedflag(cp)==1) {
				
				return;
			}
			
			long reminderTimestamp = cp.getTimestamp();
			
			// The record's date label is today's month and day, "MM.dd".
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM.dd");
			Calendar calCurr = Calendar.getInstance();
			calCurr.setTimeInMillis(System.currentTimeMillis());		
			String date = dateFormat2.format(calCurr.getTime());
			
			// Box indices are 1-based, hence the -1 to reach the widget id.
			DosageWidget dw = mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[mSavePosition.get(num+1)-1]);
			
			// The check point is marked eaten before its records are added, and an upload is
			// requested.
			mDBHelper.setEatedflag(cp, 1);	
			mIsUploadCP = true;
			
			// One record is added per pill of the box; a box with no pill list gets none.
			List<PillInfo> pfs = dw.getPillInfoList();
			Calendar c = Calendar.getInstance();
			
			if (pfs != null) {
				
				for (PillInfo pf : pfs) {
					
					String pillName = pf.getName();
					float pillCount = pf.getCount();
					c.set(Calendar.HOUR_OF_DAY, pf.getHour());
					c.set(Calendar.MINUTE, pf.getMinute());
					
					long take_time = System.currentTimeMillis();
					
					// Earlier positions become misses: status 2, record time now, take time
					// reminder + 3 h (10,800,000 ms).
					if (num != m) {
						
						MyLog.println("1");
						((PillBoxActivity)getActivity()).addRecord(new Record(pillName, take_time, reminderTimestamp + tempTime3H, reminderTimestamp, pillCount, date, 2, 2));
						Log.e("未服", "检测到药盒变化，增添服药记录");
						mIsRecorded.put(num+1, true);
					}else if (num == m && take_time < reminderTimestamp) {
						
						// t ends at 0 only when positions m down to 1 are all recorded, which the
						// early-take cases below require.
						int t = m;
						
						while (t > 0) {
							
							if (mIsRecorded.get(t) != null) {
								
								t--;
							}else {
								
								break;
							}
						}
						
						// Taken between 30 min and 2 h early gives status 4; within 30 min early
						// gives 1; anything else here gives 6. Example: taken 1 h before the
						// reminder, with t 0, gives status 4 and adds the box to the wrong-take
						// list.
						if ( 	tempTime30M < reminderTimestamp - take_time 
								&& 
								reminderTimestamp - take_time < max_offset_time
								&&
								t == 0) {
							
							MyLog.println("haha");
							((PillBoxActivity)getActivity()).addRecord(new Record(pillName, take_time, take_time, reminderTimestamp, pillCount, date, 4, 4));
							Log.e("早服", "检测到药盒变化，增添服药记录");
							mIsRecorded.put(m+1, true);
							BaseApplication.app.getWrongEatPointList().add(cp.getDosageBoxIndex());
						}else if(	reminderTimestamp - take_time < tempTime30M
								&&
								t == 0){
							
							MyLog.println("haha");
							((PillBoxActivity)getActivity()).addRecord(new Record(pillName, take_time, take_time, reminderTimestamp, pillCount, date, 1, 1));
							Log.e("正常服药", "检测到药盒变化，增添服药记录");
							mIsRecorded.put(m+1, true);
						}else {
							
							MyLog.println("2");
							((PillBoxActivity)getActivity()).addRecord(new Record(pillName, take_time, take_time, reminderTimestamp, pillCount, date, 6, 3));
							getdata(mDBHelper);
							Log.e("错服", "检测到药盒变化，增添服药记录");
							getdata(mDBHelper);
							mIsRecorded.put(m+1, true);
							BaseApplication.app.getWrongEatPointList().add(cp.getDosageBoxIndex());
						}
						
						// An early take ends the walk, so earlier positions are not turned into
						// misses.
						sPreTimeTag = true;
						flag = true;
					}else if (num == m && take_time >= reminderTimestamp) {
						
						MyLog.println("3");
						
						int status = getTackPillStatus(take_time - reminderTimestamp);
						
						if (status == 6 || status == 4) {
							BaseApplication.app.getWrongEatPointList().add(cp.getDosageBoxIndex());
						}
						
						((PillBoxActivity)getActivity()).addRecord(new Record(pillName, take_time, take_time, reminderTimestamp, pillCount, date, status, 0));
						mIsRecorded.put(m+1, true);
					}
				}
			}
			if (flag) {
				break;
			}
		}
	}

	// Logs records from the start of this week to the end of the week's last day.
	private void getdata(PillBoxDatabaseHelper helper) {
		
		long timeStart = CalendarHelper.getStartOfWeek(Calendar.getInstance()).getTimeInMillis();
		long timeEnd = CalendarHelper.getEndOfWeek(Calendar.getInstance()).getTimeInMillis();
		
		List<Record> records = helper.getRecordByTimeAndPill(timeStart, timeEnd + oneDateTimeMillis, null);
		
		for (Record record : records) {
			
			Log.e("服药记录", record + "");
		}
	}

	/**
	 * 软件服药确认提醒框
	 * @param m
	 * @param cp
	 * @param box
	 * @param mFoodPack
	 */
	private void createSeleteEatedOrNoDialog(final int m,final CheckPoint cp, byte box, final List<PillInfo> mFoodPack) {
		
		// The message template's {index} becomes the check point's box index.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.notice)).setIcon(android.R.drawable.ic_dialog_info);
		
		String strMsg = getResources().getString(R.string.dlg_eated_or_no_msg);
		strMsg = strMsg.replace("{index}", cp.getDosageBoxIndex()+"");
		
		builder.setMessage(strMsg);
		
		// "Eaten" records the intake at the reminder time, clears the box on the device,
		// refreshes, then moves to the next queued dialog.
		builder.setPositiveButton(getResources().getString(R.string.is_eated), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				long timestamp = cp.getTimestamp();

				((PillBoxActivity)getActivity()).createTackingRecrod(timestamp, cp, cp.getDosageBoxIndex());
				isConfirm = true;
				mDeviceControl.clearDeviceCheckPointByIndex(cp.getDosageBoxIndex());
				mTextViewTipMsg.setText(R.string.tip_no_medicine_msg2);
				
				refreshDosageBox();
				
				// Assumes this dialog is the queue head, which holds because only the head is
				// shown.
				mIfEatedDlg.remove(0);
				if (!mIfEatedDlg.isEmpty()) {
					
					mIfEatedDlg.get(0).show();
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no_eat), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				isConfirm = true;
				
				// "Not eaten" records a miss 3 hours after the reminder time.
				long timestamp = cp.getTimestamp() + tempTime3H;
				
				((PillBoxActivity)getActivity()).createMissRecord(timestamp, cp, cp.getDosageBoxIndex());
				
				mDeviceControl.clearDeviceCheckPointByIndex(cp.getDosageBoxIndex());
				
				refreshDosageBox();
				
				mIfEatedDlg.remove(0);
				
				if (!mIfEatedDlg.isEmpty()) {
					
					mIfEatedDlg.get(0).show();
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		// Queued first; it shows at once only when the head is not already showing, otherwise it
		// waits its turn.
		mIfEatedDlg.add(dialog);
		
		if (!mIfEatedDlg.isEmpty() && !mIfEatedDlg.get(0).isShowing()) {
			mIfEatedDlg.get(0).show();
		}
		
		// A touch outside does not dismiss it, so the user picks one of the two buttons.
		dialog.setCanceledOnTouchOutside(false);
	}

	// Set when an intake is recorded before its reminder time; cleared in onCreateView.
	public static boolean sPreTimeTag;
	
	// One day minus 1 ms, 86,399,999 ms, so the record query ends just before the next day.
	private long oneDateTimeMillis = AlarmManager.INTERVAL_DAY - 1;
	
	/**
	 * Records the intake for the first dosage-box when it is found empty.
	 * @param m - Position of the dosage state
	 * @param boxIndex - DosageBox Index
	 * @param time - Take time
	 */
	private void firstPointIsEmpty(final int m, byte boxIndex, long time) {
		final CheckPoint cp = mDBHelper.getCheckPointByDosageBoxIndex(boxIndex);
		
		// boxIndex is the 1-based box index. The take time is time, the record time is the current
		// time, and the status comes from getTackPillStatus on their offset.
		if (cp == null || mIsRecorded.get((int)boxIndex)!=null || mDBHelper.getEatedflag(cp)==1) {
			return;
		}
		
		long take_time = time;
		long reminderTimestamp = cp.getTimestamp();
		long currentTimeMillis = System.currentTimeMillis();
		
		// 12-hour format used only for the log lines.
		SimpleDateFormat format = new SimpleDateFormat("hh:mm");
		MyLog.println(" madl >>> take_time : " + format.format(take_time));
		MyLog.println(" madl >>> reminderTimestamp : " + format.format(reminderTimestamp));
		
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM.dd");
		Calendar calCurr = Calendar.getInstance();
		calCurr.setTimeInMillis(currentTimeMillis);		
		String date = dateFormat2.format(calCurr.getTime());
		
		// Widget of the 1-based box index.
		DosageWidget dw = mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[boxIndex-1]);
		
		// Marked eaten before its records are added, and an upload is requested.
		mDBHelper.setEatedflag(cp, 1);
		mIsUploadCP = true;
		
		List<PillInfo> pfs = dw.getPillInfoList();
		Calendar c = Calendar.getInstance();
		
		if (pfs != null) {
			
			for (PillInfo pf : pfs) {
				
				String pillName = pf.getName();
				float pillCount = pf.getCount();
				c.set(Calendar.HOUR_OF_DAY, pf.getHour());
				c.set(Calendar.MINUTE, pf.getMinute());
				
				MyLog.println("4");
				// Example: reminder 08:00, taken 08:20 gives offset 20 min and status 1; taken
				// 07:00 gives -1 h, status 4, and the box joins the wrong-take list.
				int status = getTackPillStatus(take_time - reminderTimestamp);
				
				if (status == 6 || status == 4) {
					BaseApplication.app.getWrongEatPointList().add(cp.getDosageBoxIndex());
				}
				
				((PillBoxActivity)getActivity()).addRecord(new Record(pillName, currentTimeMillis, take_time, reminderTimestamp, pillCount, date, status,0));
				// Keyed by position m+1, while the check above uses the box index.
				mIsRecorded.put(m + 1, true);
				
				// A take before the reminder time also sets sPreTimeTag.
				if(System.currentTimeMillis()< reminderTimestamp){
					sPreTimeTag = true;
				}
			}
		}
	}
	
	private void checkPointTypeByNextPoint() {
		
		// Scans positions sNumTag-1 down to 1. Each one saved as "has medicine" gets miss records
		// (status 2, take time reminder + 3 h). Example: sNumTag 4 scans positions 3, 2, 1.
		int i = sNumTag-1;
		
		while (i > 0) {
			
			if (mSaveRecord.get(i)!=null && mSaveRecord.get(i)==DosageState.STATE_HAS_MEDICINE){
				
				final CheckPoint cp = mDBHelper.getCheckPointByDosageBoxIndex(mSavePosition.get(i));
				
				// Returning here skips the reset below, so sRemineTag and sNumTag keep their
				// values for the next message.
				if (cp == null || mIsRecorded.get((int)mSavePosition.get(i))!=null || mDBHelper.getEatedflag(cp)==1)
					return;
				
				long reminderTimestamp = cp.getTimestamp();
				
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM.dd");
				Calendar calCurr = Calendar.getInstance();
				calCurr.setTimeInMillis(System.currentTimeMillis());		
				String date = dateFormat2.format(calCurr.getTime());
				
				DosageWidget dw = mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[mSavePosition.get(i)-1]);
				
				mDBHelper.setEatedflag(cp, 1);
				mIsUploadCP = true;
				
				List<PillInfo> pfs = dw.getPillInfoList();
				Calendar c = Calendar.getInstance();
				
				if (pfs != null) {
					
					for (PillInfo pf : pfs) {
						
						String pillName = pf.getName();
						float pillCount = pf.getCount();
						c.set(Calendar.HOUR_OF_DAY, pf.getHour());
						c.set(Calendar.MINUTE, pf.getMinute());

						MyLog.println("5");
						((PillBoxActivity)getActivity()).addRecord(new Record(pillName, System.currentTimeMillis(), reminderTimestamp + tempTime3H, reminderTimestamp, pillCount, date, 2, 2));
						MyLog.println(" madl (int)mSavePosition.get("+i+") :"+mSavePosition.get(i));
						// Keyed by box index rather than position.
						mIsRecorded.put((int) mSavePosition.get(i), true);
					}
				}
			}
			i--;
		}
		
		// After a full scan the flags stop further scans until they are set again.
		sRemineTag = false;
		sNumTag = -1;
	}
	
	private void checkPointTypeByNextPoint2() {
		// Like checkPointTypeByNextPoint, but i is used directly as the box index, and a check
		// point with no reminder needed also ends the scan.
		int i = sNumTag-1;
		
		while (i > 0) {
			
			final CheckPoint cp = mDBHelper.getCheckPointByDosageBoxIndex((byte)i);
			
			mDBHelper.getNextCheckPoint();
			
			Log.e("", "getNextCheckPoint" + i);
			
			if (cp == null || mIsRecorded.get(i)!=null || mDBHelper.getEatedflag(cp)==1)
				return;
			if (!cp.getNeedReminder()) {
				return;
			}
			
			long reminderTimestamp = cp.getTimestamp();
			
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM.dd");
			Calendar calCurr = Calendar.getInstance();
			calCurr.setTimeInMillis(System.currentTimeMillis());		
			String date = dateFormat2.format(calCurr.getTime());
			
			DosageWidget dw = mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[i-1]);
			
			// Unlike the state-list paths, this scan does not set mIsUploadCP, so no upload
			// follows from it.
			mDBHelper.setEatedflag(cp, 1);
			
			List<PillInfo> pfs = dw.getPillInfoList();
			Calendar c = Calendar.getInstance();
			
			if (pfs != null) {
				
				for (PillInfo pf : pfs) {
					
					String pillName = pf.getName();
					float pillCount = pf.getCount();
					c.set(Calendar.HOUR_OF_DAY, pf.getHour());
					c.set(Calendar.MINUTE, pf.getMinute());

					((PillBoxActivity)getActivity()).addRecord(new Record(pillName, System.currentTimeMillis(), reminderTimestamp + tempTime3H, reminderTimestamp, pillCount, date, 2, 2));
					mIsRecorded.put(i, true);
				}
			}
			i--;
		}
		
		sRemineTag = false;
		sNumTag = -1;
	}

	public ArrayList<CheckPointModel> getCheckPointModels(List<ParcelReminder> reminders) {
		
		// Reminders whose coded days are 0 or less are skipped; the kept ones get mIndex 1, 2, ...
		// up to 6. Example: days codes [0, 5, 3] give two models, with mIndex 1 and 2.
		ArrayList<CheckPointModel> cpm = new ArrayList<CheckPointModel>();
		
		for (int i = 0; i < reminders.size(); i++) {
			
			ParcelReminder pr = reminders.get(i);
			
			if (pr.mDaysOfWeeks.getCoded() > 0) {
				
				CheckPointModel model = new CheckPointModel();
				model.mDosage = pr.mDosage;
				model.mPillName = pr.mPillName;
				model.mTakenTimes = pr.mTakenTimes;
				model.mNote = pr.mNote;
				model.mDaysOfWeeks = pr.mDaysOfWeeks.getCoded();
				model.mIndex = cpm.size() + 1;
				
				cpm.add(model);
			}
			
			if (cpm.size() >= 6) {
				
				break;
			}
		}
		
		return cpm;
	}
	
	public void createDoseRecordByRecordModel(List<DoseRecordModel> models, ArrayList<CheckPointModel> cpms) {
		
		if (models == null || cpms == null)
			return;
		
		// One record is added for each matched model of each DoseRecordModel.
		for (int i = 0, size = models.size(); i < size; i++) {
			
			DoseRecordModel model = models.get(i);
			
			List<Integer> cpIndexList = model.getCpIndexList();
			
			int sizeOfCpms = cpms.size();
			List<CheckPointModel> findCpModels = new ArrayList<CheckPointModel>();
			
			// Not reset between values, so indices must come in the same order as cpms: [1,3]
			// finds both, but [3,1] never finds 1. A repeated value matches the same model again.
			int indexOfCm = 0;
			
			for (int value : cpIndexList) {
				
				for (; indexOfCm < sizeOfCpms; indexOfCm++) {
					
					CheckPointModel cpm = cpms.get(indexOfCm);
					
					if (value == cpm.mIndex) {
						
						findCpModels.add(cpm);
						break;
					}
				}
			}
			
			for (CheckPointModel cpm : findCpModels) {

				// A positive offset means taken after the reminder time.
				long offset = model.getTackTime() - model.getReminderTime();
				
				int status = getTackPillStatus(offset);
				
				// A take time of 0 means not taken, and overrides the status with 2.
				if (model.getTackTime() == 0)
					status = 2;
				
				long pillTackTime = model.getTackTime();
				long currTime = System.currentTimeMillis();
				
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM.dd");
				Calendar calCurr = Calendar.getInstance();
				calCurr.setTimeInMillis(currTime);		
				String date = dateFormat2.format(calCurr.getTime());
				
				((PillBoxActivity)getActivity()).addRecord(new Record(cpm.mPillName, currTime, pillTackTime, model.getReminderTime(), cpm.mDosage, date, status, 0));
			}
		}
	}
	
	// Offset in ms, take time minus reminder time. Within ±30 min: 1; later than 2 h: 2; earlier
	// than 2 h: 6; 30 min to 2 h late: 5; 30 min to 2 h early: 4. Example: +45 min gives 5, -3 h
	// gives 6.
	private int getTackPillStatus(long offset) {
		if (Math.abs(offset) <= tempTime30M)
			return 1;
		else if (offset > max_offset_time)
			return 2;
		else if (offset < -max_offset_time)
			return 6;
		else if (offset <= max_offset_time && offset > tempTime30M)
			return 5;
		else if (offset >= -max_offset_time && offset < -tempTime30M)
			return 4;
		
		return 7;
	}
	
	/**
	 * Logs in and uploads the check points to the server.
	 * @param cps
	 */
	public void uploadCheckPointsToNet(final List<CheckPoint> cps) {
		// Without a network a toast is shown and nothing is sent.
		if(!NetUtil.checkNet(getActivity())) {
			mHandler.post(new Runnable() {
				@SuppressLint("ShowToast")
				@Override
				public void run() {
					Toast.makeText(getActivity(), FragmentDosageBox.this.getResources().getString(R.string.tip_network_error), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		
		// Runs on its own thread, so both requests stay off the thread that called it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String username = BoxStartActivity.sp.getString("USER_NAME", "");
				String password = BoxStartActivity.sp.getString("PASSWORD", "");
				String authorization = httpUtil.getAuthorization(username, password);
				httpUtil.setHeader("Authorization", authorization);
				httpUtil.sendPost(ConstantValue.url_login);
				
				// Uploads only after a 200 login response that yields a token, which is sent as a
				// header.
				if (httpUtil.statusCode == 200 && httpUtil.nztoken != null) {				
					httpUtil.setHeader("nztoken", httpUtil.nztoken);
					
					JSONArray dataList = new JSONArray();
					
					for (CheckPoint cp : cps) {
						JSONObject data = new JSONObject();
						
						// Reminder time as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
						String reminderTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cp.getTimestamp());
						String cellNumber = cp.getDosageBoxIndex() + "";
						boolean needReminder = cp.getNeedReminder();
						
						// Names and counts are stored as JSON array strings. A null becomes "",
						// which JSONArray rejects with JSONException, so that check point is left
						// out.
						String drugNameArray = cp.getPillNames();
						String drugQuantityArray = cp.getPillCounts();
						
						if (drugNameArray == null) {
							
							drugNameArray = "";
						}
						
						if (drugQuantityArray == null) {
							
							drugQuantityArray = "";
						}
						
						String pillText = "";
						
						try {

							JSONArray dNA = new JSONArray(drugNameArray);
							JSONArray dQA = new JSONArray(drugQuantityArray);
							
							for (int i = 0; i < dNA.length(); i++) {
								// One "name<TAB>count" line per pill; names ["A","B"] with counts
								// [1, 0.5] give "A\t1.0\nB\t0.5". Fewer counts than names throws
								// and leaves the check point out.
								pillText += dNA.getString(i) + "\t" + dQA.getDouble(i);
								
								if (i != dNA.length() - 1) {
									
									pillText += "\n";
								}
							}
							data.put("cellNumber", cellNumber);
							data.put("reminderTime", reminderTime);
							data.put("needReminder", needReminder);
							data.put("drugNameArray", dNA);
							data.put("drugQuantityArray", dQA);
							data.put("pillText", pillText);
							
							dataList.put(data);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					String dataArray = dataList.toString();
					// The whole array is posted in one request; the response is only logged.
					String strResult = httpUtil.sendPost(ConstantValue.url_uploadingProfile, dataArray);
					MyLog.println(" madl >>> strResult : " + strResult);
				}
			}
		}).start();
	}
	
	// Receives the DOSAGE_BOX_* codes sent through the application.
	Handler updateDosageBoxHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case DOSAGE_BOX_UPDATE_ALL:
				refreshDosageBox();
				break;
				
			case DOSAGE_BOX_UPDATE_BY_INDEX:
				// msg.obj must be a Byte holding the 1-based box index.
				refreshDosageBoxByIndex((Byte)msg.obj);
				break;
				
			case DOSAGE_BOX_CLEAR_ALL:
				// Clearing refreshes just as updating all does, then reaches the default break.
				refreshDosageBox();
				
			default:
				break;
			}
		};
		
		// Opens the eaten-or-not dialog for the first stored check point in box boxIndex.
		// Nothing happens when none matches.
		private void refreshDosageBoxByIndex(byte boxIndex) {
			
			// Only the first stored check point in that box gets a dialog.
			List<CheckPoint> cps = mDBHelper.getCheckPointList();
			
			if (cps != null && cps.size() > 0) {
				
				for (CheckPoint cp : cps) {
					
					if (cp != null && cp.getDosageBoxIndex() == boxIndex) {
						
						DosageWidget dw = mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[cp.getDosageBoxIndex()-1]);
						
						// The 0-based position is passed as m, with the same box index and its
						// widget's pills.
						createSeleteEatedOrNoDialog(boxIndex - 1, cp, boxIndex, dw.getPillInfoList());
						break;
					}
				}
			}
		};
	};
}
