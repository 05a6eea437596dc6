/*
 * Edits one medication reminder, either a new one or an existing one passed in as marshalled
 * parcel bytes. The working ParcelReminder sits in a static field, so getNewReminderObject can
 * read it, and the grid, day toggles, dosage and note fields all read from it and write into it.
 * For an edit, a second untouched copy is kept so that save can tell whether anything changed.
 * Choosing a pill launches a chooser activity whose reply fills in the name and some sync flags.
 * Save checks the input, returns the result with one of three result codes and reschedules the
 * next alarm.
 */
package com.lorvitec.pillbox.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.utils.AlarmManagerHelper;
import com.lorvitec.pillbox.utils.DaysOfWeek;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.widget.TimeGridAdapter;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@SuppressLint("InflateParams")
public class ReminderActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	public static boolean sReminderBack = false;
	/**
	 * Static, so it outlives the activity and is shared by every instance; onCreate replaces it
	 * each time the screen is built.
	 */
	private static ParcelReminder mReminderObject;

	private String mPillName;
	private GridView mGridViewTime;
	private TextView mTextViewPillName;
	private TimeGridAdapter mTimeGridAdapter;
	private LinearLayout mLinearLayoutRepeatDays;
	private EditText mEditTextMedicineDosage;
	private EditText mEditTextNote;

	private Context mContext;
	private PillBoxDatabaseHelper mDbHelper;
	/**
	 * Original reminder when editing; null when adding a new one
	 */
	private ParcelReminder mOriginReminderObject;

	/**
	 * Maps a button index (0..6) to the day id used by DaysOfWeek (1..7); with this identity
	 * order, button 0 is day 1.
	 */
	private final int[] DAY_ORDER_IDS = new int[] { 1, 2, 3, 4, 5, 6, 7 };
	private ToggleButton[] mToggleButtonDays = new ToggleButton[7];
	public static final String ACTION_NAME = "reminder_action_name";
	public static final String ACTION_EDIT = "pill.reminder.edit";
	public static final String ACTION_ADD = "pill.reminder.add";
	public static final int RESULT_REMINDER_NO_CHANGE = 0;
	public static final int RESULT_REMINDER_UPDATE = 1;
	public static final int RESULT_REMINDER_ADD = 2;
	private int user_tag = 0;
	private boolean user_list = false;
	private int mMid = -1;

	/**
	 * Event onClick on option choose pill name
	 */
	private View.OnClickListener mOnChoicePillClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MyLog.v(TAG, "mOnChoicePillClickListener");
			Intent i = new Intent(mContext, ChooseMedicineActivity.class);
			// Request code 0 is the one onActivityResult checks for.
			startActivityForResult(i, 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDbHelper = PillBoxDatabaseHelper.getInstance(this);
		mContext = this;
		setContentView(R.layout.activity_reminder);
		// Has to be assigned before initUI, because every field and the adapter read their start
		// values from this object.
		mReminderObject = getReminderObject();
		mPillName = mReminderObject.mPillName;
		sReminderBack = true;
		initUI();
	}

	/**
	 * Get new created or modified reminder object
	 */
	public static ParcelReminder getNewReminderObject() {
		// Returns the object of the most recently created ReminderActivity, which stays readable
		// after that activity finishes.
		return mReminderObject;
	}

	private ParcelReminder getReminderObject() {

		Intent intent = getIntent();
		// Add gives a blank reminder with ID -1; edit rebuilds two copies from the byte extra
		// keyed ACTION_EDIT; missing bytes give a blank reminder.
		ParcelReminder object = null;
		String actionName = intent.getStringExtra(ACTION_NAME);
		if (actionName.equalsIgnoreCase(ACTION_ADD)) {
			object = new ParcelReminder();
			object.mID = -1;
			return object;
		} else if (!actionName.equalsIgnoreCase(ACTION_EDIT)) {
			MyLog.e(TAG, "Invalid action parameter for reminder activity.");
			finish();
		}
		byte[] data = intent.getByteArrayExtra(ACTION_EDIT);
		if (data == null) {
			MyLog.e(TAG, "Invalid parcel array! Create new one");
			return new ParcelReminder();
		}
		Parcel parcel = Parcel.obtain();
		// The parcel must be rewound to 0 after unmarshalling, or the read would start at the end
		// of the data.
		parcel.unmarshall(data, 0, data.length);
		parcel.setDataPosition(0);

		mOriginReminderObject = ParcelReminder.CREATOR.createFromParcel(parcel);
		// Rewinding again lets the same bytes yield a second, separate object: the original stays
		// as it was for the sameAs check, and the copy is the one edited.
		parcel.setDataPosition(0);
		object = ParcelReminder.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return object;
	}

	private void initUI() {
		// Runs first because the title text and both buttons looked up below live in the custom
		// action bar view it installs.
		customizeActionBar();
		TextView title = (TextView) findViewById(R.id.tv_fragment_title_text);
		// mOriginReminderObject is only set on the edit path, so null means this is a new
		// reminder.
		if (mOriginReminderObject == null) {
			title.setText(R.string.new_reminder);
		} else {
			title.setText(R.string.update_reminder);
		}
		mTextViewPillName = (TextView) findViewById(R.id.pill_name);
		mButtonSave = (Button) findViewById(R.id.bt_fragment_title_right);
		mButtonSave.setText(R.string.save);
		mButtonCancel = (Button) findViewById(R.id.bt_fragment_title_left);
		mButtonCancel.setText(R.string.cancel);
		mButtonSave.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);

		// =======================Time GridView=========================

		mGridViewTime = (GridView) findViewById(R.id.time_grid);
		mTimeGridAdapter = new TimeGridAdapter(this, mReminderObject);
		mGridViewTime.setAdapter(mTimeGridAdapter);
		mGridViewTime.setOnItemClickListener(this);
		mGridViewTime.setOnItemLongClickListener(this);

		// Uses the application's cached reminder list when there is one and falls back to a
		// database read otherwise.
		List<ParcelReminder> list = BaseApplication.app.getReminderList();
		if (list == null) {
			list = mDbHelper.getAllReminders();
		}
		mTimeGridAdapter.setReminders(list);
		// =======================Repeat Days=========================

		initRepeatDaysLayout();

		// =======================Dosage=========================

		mEditTextMedicineDosage = (EditText) findViewById(R.id.ed_medcine_count);
		// A stored dosage of 0 or less (a new reminder, for example) shows 1 as the default.
		if (mReminderObject.mDosage <= 0)
			mEditTextMedicineDosage.setText("1");
		else
			mEditTextMedicineDosage.setText(mReminderObject.mDosage + "");
		// ========================Note===============
		mEditTextNote = (EditText) findViewById(R.id.note);
		mEditTextNote.setText(mReminderObject.mNote);
		updateDaysOfWeekButtons(mReminderObject.mDaysOfWeeks);
		// An empty name leaves the label's layout text as it is.
		if (mReminderObject.mPillName != null && mReminderObject.mPillName.length() != 0)
			mTextViewPillName.setText(mReminderObject.mPillName);
		mTextViewPillName.setOnClickListener(mOnChoicePillClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every extra is read only for the chooser request.
		if (requestCode == 0) {
			MyLog.v(TAG, "resultCode = " + resultCode + " data = " + data);
			// Without data (the chooser closed with no reply) the earlier selection stays.
			if (data == null)
				return;
			String pillName = data.getStringExtra("pill_selection");
			// The boolean extra keyed "user_tag" goes into user_list, and the int keyed
			// "user_vaule" goes into user_tag; save uses both for the add-time sync.
			user_list = data.getBooleanExtra("user_tag", false);

			user_tag = data.getIntExtra("user_vaule", 0);
			// Defaults to -1 when the chooser sends no id; save passes it on unchanged.
			mMid = data.getIntExtra("mid", -1);
			Log.e("mMid", mMid + pillName);
			mTextViewPillName.setText(pillName);
		}
	}

	/**
	 * Customize the action bar if need. Set action bar view.
	 */
	private void customizeActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.fragment_title);
	}

	private void initRepeatDaysLayout() {
		mLinearLayoutRepeatDays = (LinearLayout) findViewById(R.id.repeat_days);
		String[] dayShort = new String[] { getResources().getString(R.string.short_sunday),
				getResources().getString(R.string.short_monday), getResources().getString(R.string.short_tuesday),
				getResources().getString(R.string.short_wednesday), getResources().getString(R.string.short_thursday),
				getResources().getString(R.string.short_friday), getResources().getString(R.string.short_saturday) };
		for (int i = 0; i < 7; i++) {
			ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.widget_day_button,
					mLinearLayoutRepeatDays, false);
			ToggleButton toggleButton = (ToggleButton) viewGroup.findViewById(R.id.tb_repeat_days);
			// Label index is day id minus 1, so button 0 (id 1) gets the short Sunday text.
			String text = dayShort[DAY_ORDER_IDS[i] - 1];
			toggleButton.setText(text);
			toggleButton.setTextOn(text);
			toggleButton.setTextOff(text);
			mLinearLayoutRepeatDays.addView(viewGroup);

			mToggleButtonDays[i] = toggleButton;
			final int index = i;
			// Clicks are taken on the wrapping view group. The handler reads the toggle's current
			// state, writes the inverse into the reminder's DaysOfWeek and then redraws the
			// button, so the model and the button stay in step.
			viewGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = mToggleButtonDays[index].isChecked();
					int dayId = DAY_ORDER_IDS[index];
					mReminderObject.mDaysOfWeeks.setDayOfWeek(dayId, !checked);
					switchDayOfWeekButton(index, !checked);
					MyLog.v(TAG, "day index = " + index + " checked = " + checked);
					MyLog.v(TAG, mReminderObject.mDaysOfWeeks.toString());
				}
			});
		}

	}

	private void updateDaysOfWeekButtons(DaysOfWeek daysOfWeeks) {
		MyLog.v(TAG, "updateDaysOfWeekButtons");
		// A button is checked exactly when its day id is in the reminder's set of days.
		HashSet<Integer> set = daysOfWeeks.getSetDays();
		for (int i = 0; i < 7; i++) {
			boolean checked = set.contains(DAY_ORDER_IDS[i]);
			switchDayOfWeekButton(i, checked);
		}
	}

	private void switchDayOfWeekButton(int index, boolean checked) {
		mToggleButtonDays[index].setChecked(checked);
		// Checked days are drawn black, unchecked ones light gray.
		mToggleButtonDays[index].setTextColor(checked ? getResources().getColor(R.color.black) : getResources()
				.getColor(R.color.light_gray));
	}

	public Button mButtonCancel;
	public Button mButtonSave;

	@Override
	public void onItemClick(AdapterView<?> adapter, final View v, int position, long id) {
		// Only LinearLayout cells react; other views in the grid ignore taps.
		if (v instanceof LinearLayout) {
			String time = mTimeGridAdapter.getTimeString(position);
			// A tap toggles the cell's time in the record. Sorting after each change keeps the
			// list in order, because zero-padded "HH:mm" strings sort by time.
			if (!mReminderObject.mTimeRecord.contains(time)) {
				mReminderObject.mTimeRecord.add(time);
				Collections.sort(mReminderObject.mTimeRecord);
				v.setBackgroundResource(R.drawable.bg_edit_grid_item_press);
			} else {
				// Removing a time also resets the cell to its full hour, for example "08:45"
				// becomes "08:00" (first two characters taken as the hour).
				String presentTime = time.substring(0, 2) + ":00";
				mTimeGridAdapter.setTimeString(position, presentTime);
				// Posted to the handler, so the minute label is reset only after the current click
				// has been handled.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						TextView changText = (TextView) v.findViewById(R.id.change_time);
						changText.setText(":00");
					}
				});

				mReminderObject.mTimeRecord.remove(time);
				Collections.sort(mReminderObject.mTimeRecord);
				v.setBackgroundResource(R.drawable.bg_edit_grid_item);
			}

		}

	}

	/**
	 * Created when the activity is constructed, so posted work runs on that thread's looper, the
	 * main thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * Dialog state shared by the four quarter-hour listeners; each new long press overwrites it,
	 * and the listeners read it when they are clicked.
	 */
	String time;
	String time1;
	String time2;
	String time3;
	String time4;
	AlertDialog alertDialog;
	int timePosition;
	TextView changAfterTime;

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, final View v, int position, long id) {
		timePosition = position;
		changAfterTime = ((TextView) v.findViewById(R.id.change_time));

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View editDialogView = inflater.inflate(R.layout.fragment_dialog_choice_time, null);

		TextView tv_time1 = (TextView) editDialogView.findViewById(R.id.tv_time1);
		TextView tv_time2 = (TextView) editDialogView.findViewById(R.id.tv_time2);
		TextView tv_time3 = (TextView) editDialogView.findViewById(R.id.tv_time3);
		TextView tv_time4 = (TextView) editDialogView.findViewById(R.id.tv_time4);

		// Only the hour prefix is kept; "14:00" gives the choices "14:00", "14:15", "14:30" and
		// "14:45".
		time = mTimeGridAdapter.getTimeString(position).substring(0, 2);
		time1 = time + ":00";
		time2 = time + ":15";
		time3 = time + ":30";
		time4 = time + ":45";
		tv_time1.setText(time1);
		tv_time2.setText(time2);
		tv_time3.setText(time3);
		tv_time4.setText(time4);

		alertDialog = new AlertDialog.Builder(ReminderActivity.this).setView(editDialogView).create();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int widthZoomSize = (int) (dm.widthPixels * 0.5 + 0.5);
		int heightZoomSize = (int) (dm.heightPixels * 0.5 + 0.5);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthZoomSize, heightZoomSize);
		Window dialogWindow = alertDialog.getWindow();

		// The dialog window is sized to 30% of the screen in each direction, for example 324x576
		// pixels on a 1080x1920 display.
		dialogWindow.setLayout((int) (dm.widthPixels * 0.3), (int) (dm.heightPixels * 0.3));

		alertDialog.show();

		tv_time1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				mTimeGridAdapter.setTimeString(timePosition, time1);
				// substring(2, 5) of "14:00" is ":00", the minute part shown in the cell's
				// change_time label.
				changAfterTime.setText(time1.substring(2, 5));
				alertDialog.dismiss();
				String time = time1;
				if (!mReminderObject.mTimeRecord.contains(time)) {
					// Choosing one quarter first removes the hour's other three quarters, so each
					// hour holds at most one time; choosing a quarter that is already recorded
					// removes it instead.
					if (mReminderObject.mTimeRecord.contains(time2)) {
						mReminderObject.mTimeRecord.remove(time2);
					}
					if (mReminderObject.mTimeRecord.contains(time3)) {
						mReminderObject.mTimeRecord.remove(time3);
					}
					if (mReminderObject.mTimeRecord.contains(time4)) {
						mReminderObject.mTimeRecord.remove(time4);
					}
					mReminderObject.mTimeRecord.add(time);
					Collections.sort(mReminderObject.mTimeRecord);
					v.setBackgroundResource(R.drawable.bg_edit_grid_item_press);
				} else {
					mReminderObject.mTimeRecord.remove(time);
					Collections.sort(mReminderObject.mTimeRecord);
					v.setBackgroundResource(R.drawable.bg_edit_grid_item);
				}
			}
		});

		tv_time2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				mTimeGridAdapter.setTimeString(timePosition, time2);
				changAfterTime.setText(time2.substring(2, 5));
				alertDialog.dismiss();
				// Hour prefix plus the label just set, for example "14" + ":15" gives "14:15",
				// which is the same as time2.
				String time = ReminderActivity.this.time + changAfterTime.getText().toString();
				if (!mReminderObject.mTimeRecord.contains(time)) {
					if (mReminderObject.mTimeRecord.contains(time1)) {
						mReminderObject.mTimeRecord.remove(time1);
					}
					if (mReminderObject.mTimeRecord.contains(time3)) {
						mReminderObject.mTimeRecord.remove(time3);
					}
					if (mReminderObject.mTimeRecord.contains(time4)) {
						mReminderObject.mTimeRecord.remove(time4);
					}
					mReminderObject.mTimeRecord.add(time);
					Collections.sort(mReminderObject.mTimeRecord);
					v.setBackgroundResource(R.drawable.bg_edit_grid_item_press);
				} else {
					mReminderObject.mTimeRecord.remove(time);
					Collections.sort(mReminderObject.mTimeRecord);
					v.setBackgroundResource(R.drawable.bg_edit_grid_item);
				}
			}
		});
		tv_time3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				mTimeGridAdapter.setTimeString(timePosition, time3);
				changAfterTime.setText(time3.substring(2, 5));
				alertDialog.dismiss();
				String time = ReminderActivity.this.time + changAfterTime.getText().toString();
				if (!mReminderObject.mTimeRecord.contains(time)) {
					if (mReminderObject.mTimeRecord.contains(time1)) {
						mReminderObject.mTimeRecord.remove(time1);
					}
					if (mReminderObject.mTimeRecord.contains(time2)) {
						mReminderObject.mTimeRecord.remove(time2);
					}
					if (mReminderObject.mTimeRecord.contains(time4)) {
						mReminderObject.mTimeRecord.remove(time4);
					}
					mReminderObject.mTimeRecord.add(time);
					Collections.sort(mReminderObject.mTimeRecord);
					v.setBackgroundResource(R.drawable.bg_edit_grid_item_press);
				} else {
					mReminderObject.mTimeRecord.remove(time);
					Collections.sort(mReminderObject.mTimeRecord);
					v.setBackgroundResource(R.drawable.bg_edit_grid_item);
				}
			}
		});
		tv_time4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				mTimeGridAdapter.setTimeString(timePosition, time4);
				changAfterTime.setText(time4.substring(2, 5));
				alertDialog.dismiss();
				String time = ReminderActivity.this.time + changAfterTime.getText().toString();
				if (!mReminderObject.mTimeRecord.contains(time)) {
					if (mReminderObject.mTimeRecord.contains(time1)) {
						mReminderObject.mTimeRecord.remove(time1);
					}
					if (mReminderObject.mTimeRecord.contains(time3)) {
						mReminderObject.mTimeRecord.remove(time3);
					}
					if (mReminderObject.mTimeRecord.contains(time2)) {
						mReminderObject.mTimeRecord.remove(time2);
					}
					mReminderObject.mTimeRecord.add(time);
					Collections.sort(mReminderObject.mTimeRecord);
					v.setBackgroundResource(R.drawable.bg_edit_grid_item_press);
				} else {
					mReminderObject.mTimeRecord.remove(time);
					Collections.sort(mReminderObject.mTimeRecord);
					v.setBackgroundResource(R.drawable.bg_edit_grid_item);
				}
			}
		});
		// Returning true uses up the long press, so onItemClick does not also toggle the cell.
		return true;
	}

	/**
	 * Check the action of cancel and save. Cancel: close this screen. Save: 1) Validate the
	 * input; 2) Return the modifications as result; 3) Set the next alarm.
	 */
	@Override
	public void onClick(View view) {
		// Cancel finishes without setResult, so the caller gets RESULT_CANCELED, which is 0, the
		// same value as RESULT_REMINDER_NO_CHANGE.
		if (view.getId() == R.id.bt_fragment_title_left) {
			finish();
			return;
		}
		// Inputs are copied into the shared reminder before validation, so they stay there even
		// when a check below fails and the screen remains open.
		mReminderObject.mNote = mEditTextNote.getText().toString();
		try {
			// Parses decimals such as "1.5"; empty or non-numeric text becomes 0, which the dosage
			// check then rejects.
			mReminderObject.mDosage = Float.valueOf(mEditTextMedicineDosage.getText().toString());
		} catch (NumberFormatException e) {
			// Empty or malformed input is treated as no dosage
			mReminderObject.mDosage = 0;
		}
		mReminderObject.mPillName = (String) mTextViewPillName.getText();

		Log.e("mDaysOfWeeks", mReminderObject.mDaysOfWeeks.getCoded() + "");
		// Checks run in this order: times and days, then pill name, then dosage. The first failure
		// shows its prompt and returns.
		if (mReminderObject.mTimeRecord == null || mReminderObject.mTimeRecord.size() == 0
				|| mReminderObject.mDaysOfWeeks.getCoded() == 0) {
			Toast.makeText(this, R.string.prompt_time, Toast.LENGTH_LONG).show();
			return;
		}
		if (mReminderObject.mPillName == null || mReminderObject.mPillName.length() == 0) {
			Toast.makeText(this, R.string.prompt_pill, Toast.LENGTH_LONG).show();
			return;
		}
		if (mReminderObject.mDosage <= 0) {
			Toast.makeText(this, R.string.prompt_dosage, Toast.LENGTH_LONG).show();
			return;
		}

		if (mReminderObject.mTimeRecord.size() == 0 || mReminderObject.mDaysOfWeeks.getCoded() == 0) {
			if (DeviceControl.getInstance().getSettings().getDeviceType() == 1) {
				Toast.makeText(this, R.string.prompt_cycle, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Called before the sameAs comparison, so the comparison includes whatever it changes.
		mReminderObject.updateTakenTimes();
		// Only edits have an original to compare with. An unchanged edit returns
		// RESULT_REMINDER_NO_CHANGE and finishes without rescheduling alarms.
		if (mOriginReminderObject != null) {
			if (mOriginReminderObject.sameAs(mReminderObject)) {
				MyLog.i("PillBox", "no modify");
				Toast.makeText(ReminderActivity.this,
						getResources().getString(R.string.tip_nothing_update), Toast.LENGTH_LONG).show();
				setResult(RESULT_REMINDER_NO_CHANGE, null);
				finish();
				return;
			}
		}
		Intent i = new Intent();
		String actionName = getIntent().getStringExtra(ACTION_NAME);
		String className = ParcelReminder.class.getSimpleName();
		// Carries the chooser's medicine id, or -1 if no pill was chosen on this screen.
		i.putExtra("mid", mMid);
		if (actionName.equalsIgnoreCase(ACTION_EDIT)) {
			MyLog.i("PillBox", "have  modified");
			// An edit returns the pair [original, updated] under the ParcelReminder class's simple
			// name; an add returns only the new reminder under the same key.
			Parcelable[] arrays = new Parcelable[2];
			arrays[0] = mOriginReminderObject;
			arrays[1] = mReminderObject;
			i.putExtra(className, arrays);
			setResult(RESULT_REMINDER_UPDATE, i);
		} else if (actionName.equalsIgnoreCase(ACTION_ADD)) {
			i.putExtra(className, mReminderObject);
			setResult(RESULT_REMINDER_ADD, i);
			// Syncs the chosen user medicine only when the chooser said it came from the user's
			// list, and only when adding.
			if (user_list) {
				mDbHelper.SynUserMedicineById(user_tag, 1);
			}
		}

		// Reached for both add and edit, so the next alarm is recomputed after any saved change.
		AlarmManagerHelper.setAlarmForNextCheckPoint(this);

		finish();

	}

}
