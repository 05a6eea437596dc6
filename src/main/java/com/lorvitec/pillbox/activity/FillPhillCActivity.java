/*
 * Guides the user through filling up to six pill box compartments, one per reminder that has days
 * set, then sends the resulting weekly plan to the device. onCreate wires the views, gets the
 * device control and reminders, builds a model per compartment and selects the first one. Next and
 * Before then step the selection through the bound compartments, lighting each one's LED. On the
 * last compartment, Next queues a job on a single-thread pool that stores check points and sends
 * the plan. The device's answer arrives through update, which on success saves reminders, raises
 * refresh flags and closes the screen, while Cancel writes back the check points captured at
 * start.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentDosageBox;
import com.lorvitec.pillbox.model.CheckPointModel;
import com.lorvitec.pillbox.net.http.HttpUtil;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.utils.PillInfo;
import com.lorvitec.pillbox.widget.DosageWidget;
import com.lorvitec.pillbox.widget.PillInfoListAdapter;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.api.ReminderModel;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FillPhillCActivity extends Activity implements Observer
{
	private final String TAG = getClass().getSimpleName();
	public static final String SHOW_CALCULATE_CHECK_POINTS_DIALOG = "Try to calculate check points";
	public static final String SHOW_CHECK_DOSAGE_STATUS_DIALOG = "Try to check dosage status";
	/**
	 * Message codes read by fillPillHandler; only SYNC_Fail and DEVICE_DISCONNETED change anything
	 * there.
	 */
	public static final int SYNC_SUCCESS = 0;
	/**
	 * Result code handed back when the screen is left through Cancel.
	 */
	public static final int RESULT_FILLPILL = 10;
	public static final int DEVICE_DISCONNETED = 2;
	public static final int SYNC_Fail = 1;

	private DeviceControl mDeviceControl;
	private DeviceSettings mSettings;
	private PillBoxDatabaseHelper mDBHelper;
	/**
	 * Static, so other screens can read it: set when the fill flow starts, and cleared on Cancel
	 * or when the final sync starts.
	 */
	public static boolean isFillPill;
	private Button mBtNext;
	private Button mBtBefor;
	private TextView mTVMessageTitle;
	private TextView mTVMessageTime;
	private TextView mTVTemp;

	private ProgressDialog mProgressDialog;

	private List<ParcelReminder> mReminders;
	public static List<CheckPoint> pointList;
	public List<CheckPoint> mOldCheckPointList;
	/**
	 * One model per compartment, in compartment order, with mIndex counting from 1; built in
	 * startCheckDosage and later turned into the plan sent to the device.
	 */
	private ArrayList<CheckPointModel> mModels;
	private HashMap<Byte, CheckPoint> mCheckPoints;

	private PillInfoListAdapter mPillInfoListAdapter;
	private boolean isSyn = false;

	/**
	 * Keyed by compartment widget view id and holding only compartments bound to a model; since
	 * models are numbered 1..n, these are the first n slots of DOSAGE_WIDGET_IDS, which the
	 * navigation methods rely on.
	 */
	@SuppressLint("UseSparseArrays") private HashMap<Integer, DosageWidget> mDosageWidgets =
	        new HashMap<Integer, DosageWidget>();
	HttpUtil httpUtil = null;
    /**
     * One worker thread, so submitted jobs run one at a time in the order queued; shut down in
     * onDestroy.
     */
    private  ExecutorService pool=Executors.newSingleThreadExecutor();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		httpUtil=new HttpUtil();
		setContentView(R.layout.activity_fill_pill);
		initview();
		initAction();
		// startCheckDosage needs the views from initview and the reminders from initAction, so it
		// runs last.
		startCheckDosage();
		FragmentDosageBox.BackTag = false;
		// From here the application can post the sync and disconnect codes to this screen.
		BaseApplication.app.setFillPillHandler(fillPillHandler);

	}

	private void initAction()
	{
		// Reuses the shared device control when one exists; the observer added here receives the
		// plan send results in update.
		mDeviceControl = DeviceControl.getInstance();
		if (mDeviceControl == null)
		{
			mDeviceControl = new DeviceControl(this);
		}
		mSettings = mDeviceControl.getSettings();
		mDeviceControl.addObserver(this);

		mDBHelper = PillBoxDatabaseHelper.getInstance(this);
		// The stored check points as they were, for Cancel to write back.
		mOldCheckPointList = new ArrayList<CheckPoint>(mDBHelper.getCheckPointList());
		showProgressDialog(true, getResources().getString(R.string.calculate_check_points));
		// The reminder list held by the application wins; the database is read only when that list
		// is null.
		if ((mReminders = BaseApplication.app.getReminderList()) == null)
			mReminders = mDBHelper.getAllReminders();
	}

	private void startCheckDosage()
	{
		isFillPill = true;
		mModels = new ArrayList<CheckPointModel>();
		for (int i = 0; i < mReminders.size(); i++)
		{
			ParcelReminder reminder = mReminders.get(i);
			// Reminders whose coded days are 0 get no compartment, and mIndex counts only kept
			// ones: coded values 5, 0 and 3 give models with indices 1 and 2.
			if (reminder.mDaysOfWeeks.getCoded() > 0)
			{
				CheckPointModel model = new CheckPointModel();
				model.mDosage = reminder.mDosage;
				model.mPillName = reminder.mPillName;
				model.mTakenTimes = reminder.mTakenTimes;
				model.mNote = reminder.mNote;
				model.mDaysOfWeeks = reminder.mDaysOfWeeks.getCoded();
				model.mIndex = mModels.size() + 1;
				mModels.add(model);
			}
			// At most six models, one per compartment widget.
			if (mModels.size() >= 6)
				break;
		}
		buildDosageBoxControlByMedicine();
		showProgressDialog(false, null);
		// With nothing selected yet, getSelectedDosageId gives -1, so this picks the first
		// compartment.
		int id = getNextDosageId(getSelectedDosageId());
		selectDosage(id);
		// The next id wraps back to the same compartment only when at most one is bound, so that
		// box is already the last and Next is labeled for finishing.
		if (DosageWidget.getIndexById(id) == DosageWidget.getIndexById(getNextDosageId(id)))
		{
			mBtNext.setText(getString(R.string.finish_and_syc));
			mTVMessageTime.setText(R.string.hit_the_next_fillcomplete);
		}
	}

	private void initview()
	{
		Button btCancel = (Button) findViewById(R.id.bt_fragment_title_left);
		Button btTitleSync = (Button) findViewById(R.id.bt_fragment_title_right);
		TextView tvTitleText = (TextView) findViewById(R.id.tv_fragment_title_text);

		mBtNext = (Button) findViewById(R.id.fill_next);

		mTVMessageTitle = (TextView) findViewById(R.id.message_title);
		mTVMessageTime = (TextView) findViewById(R.id.message_time);
		mTVTemp = (TextView) findViewById(R.id.tv_temp);
		mBtBefor = (Button) findViewById(R.id.fill_pill_check_befor);
		mBtBefor.setEnabled(false);
		mBtBefor.setVisibility(View.VISIBLE);
		ListView lvPillInfos = (ListView) findViewById(R.id.lv_pill_infos);

		mBtBefor.setOnClickListener(checkBefor);
		tvTitleText.setText(R.string.fill_pill);
		btTitleSync.setVisibility(View.GONE);
		btCancel.setText(R.string.cancel);
		btCancel.setOnClickListener(mOnClickCancelButton);

		mPillInfoListAdapter = new PillInfoListAdapter(this);
		lvPillInfos.setAdapter(mPillInfoListAdapter);

		mBtNext.setOnClickListener(mOnClickNext);
	}

	/**
	 * Walks the six slots and binds each one whose number matches a model's mIndex: the widget
	 * gets the model, a one-item pill list with the pill's name, a prompt and a label built from
	 * the slot number (slot 3 reads 3 followed by the number_medchine text), and is stored in
	 * mDosageWidgets. Slots with no model have their model cleared and stay out of the map.
	 */
	private void buildDosageBoxControlByMedicine()
	{

		for (int i = 0; i < 6; i++)
		{
			boolean isFind = true;
			for (int j = 0; j < mModels.size(); j++)
			{
				CheckPointModel model = null;

				model = mModels.get(j);

				if (model.mIndex == i + 1)
				{
					DosageWidget dosageWidget = (DosageWidget) findViewById(DosageWidget.DOSAGE_WIDGET_IDS[i]);
					dosageWidget.setCheckPointModel(model);
					String pillName = model.mPillName;
					float dosage = model.mDosage;
					PillInfo pillInfo = new PillInfo(pillName, 0, 0, 0);
					List<PillInfo> pillInfoList = new ArrayList<PillInfo>();
					pillInfoList.add(pillInfo);
					dosageWidget.setPillInfoList(pillInfoList);
					mDosageWidgets.put(DosageWidget.DOSAGE_WIDGET_IDS[i], dosageWidget);
					dosageWidget.setmTextViewDate(getResources().getString(R.string.make_sure));
					dosageWidget.setmTextViewTime((i + 1) + getResources().getString(R.string.number_medchine));
					isFind = false;

				}
			}
			if (mModels.size() <= 1)
			{
				mBtBefor.setEnabled(false);
			}
			if (isFind)
			{
				DosageWidget dosageWidget = (DosageWidget) findViewById(DosageWidget.DOSAGE_WIDGET_IDS[i]);
				dosageWidget.setCheckPointModel(null);
			}

		}

	}

	/**
	 * Showing always creates a new dialog and drops the reference to any old one, so callers hide
	 * first; hiding when none is shown does nothing.
	 */
	private void showProgressDialog(boolean show, String message)
	{
		if (show)
		{
			mProgressDialog = ProgressDialog.show(FillPhillCActivity.this, getResources().getString(R.string.dlg_wait_title), message);
		}
		else if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Receives messages from BaseApplication. SYNC_Fail shows the failure dialog and
	 * DEVICE_DISCONNETED hides the progress dialog and lets Next start a sync the lost link broke.
	 * SYNC_SUCCESS and other codes are ignored.
	 */
	Handler fillPillHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{	
			switch (msg.what)
			{
			case SYNC_Fail:
				showSyncFailDialog();
				break;
			case DEVICE_DISCONNETED:
				FillPhillCActivity.this.showProgressDialog(false, null);
				mBtNext.setEnabled(true);
				break;
			default:
				break;
			}

		}

	};/**
	 * 跳转到下一个药盒 
	 */
	private void selectDosage(int id)
	{

		// Walks the slots in order and returns at the first one without a bound widget, so only
		// the bound prefix is touched. The matching compartment is selected, its number (slot
		// index plus 1) fills the {index} placeholder of the prompt, its pill list fills the
		// adapter and its LED is lit; every other bound one is deselected.
		for (int i = 0; i < 6; i++)
		{
			DosageWidget dosageWidget = mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[i]);
			if (dosageWidget == null)
			{
				return;
			}
				
			if (DosageWidget.DOSAGE_WIDGET_IDS[i] == id)
			{
				dosageWidget.setSelected(true);
				mTVMessageTime.setText(getResources().getString(R.string.hit_the_next_fillcomplete));
				mTVMessageTitle.setText(getResources().getString(R.string.tip_fill_pill).replace("{index}", i + 1 + ""));
				mTVTemp.setVisibility(View.VISIBLE);
				mTVMessageTime.setGravity(Gravity.CENTER);
				mPillInfoListAdapter.setPillInfoList(dosageWidget.getPillInfoList());
				DeviceControl.getInstance().enableLED(i + 1);
			}
			else
			{
				dosageWidget.setSelected(false);
			}			
				
		}
	}

	/**
	 * Returns the view id of a selected widget, or -1 when none is selected.
	 */
	private int getSelectedDosageId()
	{
		for (int id : mDosageWidgets.keySet())
		{
			if (mDosageWidgets.get(id).isSelected())
			{
				return id;
			}
		}
		return -1;
	}

	/**
	 * Steps forward through the bound compartments and wraps to the first: from the last slot, or
	 * when the following slot is unbound, the first id comes back. With three bound, slot 0 gives
	 * slot 1 and slot 2 gives slot 0. An input of -1 gives the first id; an id not in
	 * DOSAGE_WIDGET_IDS gives -1.
	 */
	private int getNextDosageId(int currentId)
	{
		if (currentId == -1)
		{
			return DosageWidget.DOSAGE_WIDGET_IDS[0];
		}
		boolean findCurrentId = false;
		for (int i = 0; i < 6; i++)
		{
			if (DosageWidget.DOSAGE_WIDGET_IDS[i] == currentId)
			{
				findCurrentId = true;
				if (i < 5)
				{
					if (mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[i + 1]) != null)
						return DosageWidget.DOSAGE_WIDGET_IDS[i + 1];
				}
				else
				{
					return DosageWidget.DOSAGE_WIDGET_IDS[0];
				}
			}
		}

		if (findCurrentId)
		{
			return DosageWidget.DOSAGE_WIDGET_IDS[0];
		}
		return -1;
	}

	private View.OnClickListener checkBefor = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int id = getSelectedDosageId();
			int befor = getBeforDosageId(id);
			int index = DosageWidget.getIndexById(id);
			Log.e("", "" + befor);
			Log.e("", "" + id);
			if (index == 2)
			{
				mBtBefor.setEnabled(false);
			}
			// Moving back means the box reached is not the last, so Next gets its normal label
			// again.
			mBtNext.setText(getResources().getString(R.string.fill_next));
			selectDosage(befor);

		}

	};

	/**
	 * Steps back without wrapping: the first compartment, or -1, maps to the first id, any later
	 * bound one to the bound slot before it, and an unknown id to -1.
	 */
	private int getBeforDosageId(int currentId)
	{
		if (currentId == -1)
		{
			return DosageWidget.DOSAGE_WIDGET_IDS[0];
		}

		for (int i = 0; i < 6; i++)
		{
			if (DosageWidget.DOSAGE_WIDGET_IDS[i] == currentId)
			{
				if (i > 0 && i < 6)
				{
					if (mDosageWidgets.get(DosageWidget.DOSAGE_WIDGET_IDS[i - 1]) != null)
						return DosageWidget.DOSAGE_WIDGET_IDS[i - 1];
				}
				else
				{
					return DosageWidget.DOSAGE_WIDGET_IDS[0];
				}
			}
		}

		return -1;
	}

	// 结束填药
	private View.OnClickListener mOnClickCancelButton = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{

			// The device is told filling has ended and the sync flag is set to true (the success
			// path in update sets it to false); the check points captured in initAction are then
			// put back, so the stored list is as it was before this screen.
			isFillPill = false;
			mDeviceControl.notificationDeviceFillPillBoxState(1);// 通知设备处于非填药状态
			mSettings.setSyncFlag(true);
			MyLog.v(TAG, "Click cancel button!");
			setResult(RESULT_FILLPILL, null);
			FragmentDosageBox.BackTag = true;
			ReminderActivity.sReminderBack = true;
			mDBHelper.setCheckPointList(mOldCheckPointList);
			finish();

		}

	};

	private View.OnClickListener mOnClickNext = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{

			int id = getSelectedDosageId();
			int next = getNextDosageId(id);
			int selectedIndex = DosageWidget.getIndexById(id);
			int nextIndex = DosageWidget.getIndexById(next);
			// The three indices decide the state. If the compartment after next wraps back (its
			// index not above next's), next is the last, so Next is relabeled for finishing. If
			// next itself wraps, the current compartment is the last and this click syncs. With
			// three bound and indices rising by slot, a click from slot 0 just moves, from slot 1
			// it also relabels, and from slot 2 it starts the sync.
			int afterNextIndex = DosageWidget.getIndexById(getNextDosageId(next));

			if (nextIndex >= afterNextIndex)
			{
				mBtNext.setText(getString(R.string.finish_and_syc));
			}
			if (selectedIndex >= nextIndex)
			{
				isFillPill = false;
				// Next stays off until a failure or disconnect turns it back on, so the sync
				// cannot be started twice.
				mBtNext.setEnabled(false);

				if (DeviceControl.getInstance().isDeviceConnected())
				{
					MyLog.e(TAG, "Click Save button!");					
					// checkdosageand reads this after a successful send: while it is set,
					// medicines are marked synced only when no box was recorded empty.
					isNeedCheckBoxStatus=true;
					// Hidden first because showing drops the old dialog's reference without
					// closing it.
					showProgressDialog(false, null);
					showProgressDialog(true,
							getResources().getString(R.string.in_synchronization));
					// This pool job only starts MyTask; its checkdosagestatus then queues the
					// save-and-send job on the same pool, which runs once this job has returned.
					pool.execute(new Runnable(){
						@Override
						public void run() {
							new MyTask().execute();	
						}					
					});	
				}
				else
				{
					showSyncFailDialog();
				}

			}
			else
			{
				selectDosage(next);
				mBtBefor.setEnabled(true);
			}

		}

	};

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Raised on a successful send for other screens to read.
	 */
	public static boolean sCheckFlag;
	public static long[] remindTimeList = new long[6];
	String emptyBox = "";
	boolean isNeedCheckBoxStatus=true;
	List<Integer> emptyBoxList = null;
	List<Integer> unconfirmedBoxList = null;
	int mYesNum = 0, mNoNum = 0;
	/**
	 * Handed to the application as the filled-box list when the send succeeds.
	 */
	List<Integer> okList = new ArrayList<Integer>();
	
	/*
	 * 开启线程保存检查点并同步数据
	 */
	private void checkdosagestatus()
	{
		// A fresh empty list on each run, which checkdosageand later checks.
		emptyBoxList=new ArrayList<Integer>();
		MyLog.e("", "我勒个去！！！");
		pool.execute(new Runnable()
		{
			public void run()
			{
				// Runs on the pool thread: check points in mCheckPoints, if any, are written to
				// the database one by one, then syncData sends the plan; without a connection the
				// failure dialog is shown on the UI thread instead.
				if (DeviceControl.getInstance().isDeviceConnected())
				{
					if (mCheckPoints != null && !mCheckPoints.isEmpty())
					{
						Iterator<Map.Entry<Byte, CheckPoint>> iterator =
						        mCheckPoints.entrySet().iterator();
						while (iterator.hasNext())
						{
							Map.Entry<Byte, CheckPoint> checkPoint = iterator.next();
							CheckPoint pointMessage = checkPoint.getValue();
							mDBHelper.updateCheckPointsTable(pointMessage);	
								   	
						}
					}
					syncData();	

				}
				else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showSyncFailDialog();
						}
					});
				}
			}
		});		
	}
	
	/**
	 * Runs on the main thread through mHandler after a successful send. Both branches change
	 * synSign from 1 to 2 for each user medicine that has it; with isNeedCheckBoxStatus unset this
	 * happens unconditionally, and with it set only when emptyBoxList is empty.
	 */
	private void checkdosageand(){
		if(!isNeedCheckBoxStatus){		
			List<Map<String, Object>> list = mDBHelper.getUserMedicinesInfo();
			for (Map<String, Object> medicineInfo : list)
			{
				int id = (Integer) medicineInfo.get("id");
				Map<String, Object> map = mDBHelper.checkUserMedicineById(id);
				if (map != null && !map.isEmpty())
				{
					int syn = (Integer) map.get("synSign");					
					if (syn == 1)
					{
						mDBHelper.SynUserMedicineById(id, 2);
					}
				}
			}		
			return;
		}
   
		
		if(emptyBoxList.size()==0){		
			
			List<Map<String, Object>> list = mDBHelper.getUserMedicinesInfo();
			for (Map<String, Object> medicineInfo : list)
			{
				int id = (Integer) medicineInfo.get("id");
				Map<String, Object> map = mDBHelper.checkUserMedicineById(id);
				if (map != null && !map.isEmpty())
				{
					int syn = (Integer) map.get("synSign");					
					if (syn == 1)
					{
						mDBHelper.SynUserMedicineById(id, 2);
					}
				}
			}		
		}
		 emptyBox = "";

	}
	
	/**
	 * Moves checkdosagestatus off the main thread; it returns an empty string, which onPostExecute
	 * ignores.
	 */
	class MyTask extends AsyncTask<String, String, String>
    {

	 	@Override
	 	protected String doInBackground(String... params) {
	 		
	 		checkdosagestatus();
	 		return "";
	 	}

	 	@Override
	 	protected void onPostExecute(String flag) {
	 		
	 		// The sync is still queued here; code 18, the box taking the plan, marks the
	 		// medicines synced.
	 		
	 	}
  }
	
	private void syncData()
	{		
		List<CheckPoint> checkPointList = mDBHelper.getCheckPointList();
		isSyn = setWeeklyCycleData();
		syncDataComplete(isSyn, checkPointList);
	}
	
	/**
	 * Decides by isSyn, which syncData has just set to the send result: on success, it records
	 * okList as the filled list and empties the wrong-eat list and the recorded set.
	 */
	private void syncDataComplete(boolean syncResult, List<CheckPoint> pointList)
	{		
		MyLog.println(" 发送结束: ");
		if (isSyn)
		{
			MyLog.println(" 填药结束 ");
			BaseApplication.app.setOkFillPillList(okList);
			BaseApplication.app.setWrongEatPointList(new ArrayList<>());
			FragmentDosageBox.mIsRecorded.clear();
		}
		
	}

	 public AlertDialog syncfailDialog;
	/**
	 * Converts each compartment model into a ReminderModel, copying days, dosage, name, times and
	 * compartment number, and returns what FMCfillPhillC returns; with no models it sends nothing
	 * and returns false.
	 */
	private boolean setWeeklyCycleData()
	{
		
		if (mModels == null || mModels.isEmpty())
		{	
			return false;
		}
		List<ReminderModel> models = new ArrayList<ReminderModel>();
		for (int i = 0; i < mModels.size(); i++)
		{
			CheckPointModel item = mModels.get(i);
			ReminderModel model = new ReminderModel();
			model.mDaysOfWeek = item.mDaysOfWeeks;
			Log.e("", "" + model.mDaysOfWeek);
			model.mDosage = item.mDosage;
			Log.e("", "" + model.mDosage);
			model.mPillName = item.mPillName;
			Log.e("", "" + model.mPillName);
			model.mTimes = item.mTakenTimes;
			Log.e("", "" + model.mTimes);
			model.mCpIndex = item.mIndex;
			Log.e("", "" + model.mCpIndex);
			models.add(model);
		}
		return mDeviceControl.FMCfillPhillC(models);
		
	}

	private void showSyncFailDialog()
	{
		// Nothing was synced, so Next may start the sync again.
		mBtNext.setEnabled(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notice));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(getResources().getString(R.string.tip_sync_fail));
		builder.setPositiveButton(getResources().getString(R.string.input_ok), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				syncfailDialog.dismiss();
			}
		});
		// Kept in a field so the OK handler can dismiss it.
		syncfailDialog = builder.create();
		syncfailDialog.show();
		
	}

    /**
     * Shown when the device reports a failed plan send; OK only closes it.
     */
    private void showSyscFail()
    {
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setTitle(getResources().getString(R.string.notice));
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setMessage(getResources().getString(R.string.sysc_fail));
    	builder.setPositiveButton(getResources().getString(R.string.input_ok), new android.content.DialogInterface.OnClickListener()
        {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		}).show();
    	
    }

	/**
	 * Message 1 is posted by update on success, which moves checkdosageand onto the thread that
	 * created this handler.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what){
		    case 1:
		    	checkdosageand();		    	
		    	break;
			}
		}
	};

	/**
	 * Hiding the progress dialog keeps a window from outliving the activity. shutdown lets queued
	 * jobs finish but accepts no new ones. The observer added in initAction goes with the activity.
	 */
	@Override
	protected void onDestroy()
	{
		showProgressDialog(false, null);
		mDeviceControl.deleteObserver(this);
		if (pool != null)
			pool.shutdown();
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Every notification from the device control is cast to DeviceControlMessage; only the two
		// plan send result codes act.
		DeviceControlMessage message = ((DeviceControlMessage) data);
		switch (message.getMessageCode())
		{
		// A failed send: Next is re-enabled so the user can try again.
		case DeviceControlMessage.SEND_FMC_DOSAGE_PLAN_FAIL:
			showProgressDialog(false, null);
			showSyscFail();
			mBtNext.setEnabled(true);
			break;
		case DeviceControlMessage.SEND_FMC_DOSAGE_PLAN_SUCCESS:
			// Code 18 means the sync finished. The reminder set is saved under "strReminders",
			// refresh flags are raised, message 1 marks the medicines synced, and the activity
			// closes.
			mSettings.setSyncFlag(false);
			// 更新本地列表
			Set<String> reminderSet = BaseApplication.app.getStrReminders();
			SharedPreferences.Editor editor = BoxStartActivity.sp.edit();
			editor.putStringSet("strReminders", reminderSet);
			editor.commit();
			FragmentDosageBox.BackTag = true;
			sCheckFlag = true;
			FragmentDosageBox.isUpdateBox = true;
			mHandler.sendEmptyMessage(1);
			finish();
			break;
		default:
			break;
		}
	}	
}
