/*
 * Shows the stored medication reminder plans in a list, lets the user add, edit and delete them,
 * decides whether the pill box needs a sync, and starts filling it. Reminders live in the local
 * database through PillBoxDatabaseHelper and are mirrored on the server: new and edited plans go
 * up through ReminderTask, deletions go through removeReminderFromNet, and getReminderFromNet
 * pulls the full plan list once. refreshReminderList rebuilds the list. It also sets the device
 * sync flag by comparing plan signatures with the set saved in preferences under strReminders. Two
 * handlers bring background results back: mHandler only refreshes the list, while
 * updateReminderHandler also re-arms the check alarm and reloads the dosage box fragment. The
 * fragment observes DeviceControl from onCreateView to onDestroyView.
 */
package com.lorvitec.pillbox.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.BaseApplication;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.activity.FillPhillCActivity;
import com.lorvitec.pillbox.activity.FillPillActivity;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.activity.ReminderActivity;
import com.lorvitec.pillbox.common.ConstantValue;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.db.interfaces.MyAction;
import com.lorvitec.pillbox.fragment.dialogs.MyMessageDialogFragment;
import com.lorvitec.pillbox.net.http.HttpUtil;
import com.lorvitec.pillbox.net.http.NetUtil;
import com.lorvitec.pillbox.utils.AlarmManagerHelper;
import com.lorvitec.pillbox.utils.DaysOfWeek;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.widget.ReminderListAdapter;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.api.DeviceControlMessage;
import com.bribevex.pillbox.lib.api.DeviceSettings;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提醒方案Fragment
 * 
 * @ClassName: FragmentReminder
 */
@SuppressLint("InflateParams")
public class FragmentReminder extends Fragment implements Observer {

    private static final String TAG = "FragmentReminder";

    // 调用添加/编辑提醒时的请求码。
    public final static int REQUEST_CODE_REMINDER_ACTIVITY = 0;
    // 调用填充药仓界面时的请求码。
    public final static int REQUEST_CODE_FILLPILL_ACTIVITY = 1;
    /**
     * Count of reminders in the adapter, rewritten by each refreshReminderList; being static, it
     * keeps the last value across fragment instances.
     */
    public static int mReminderNum = 0;
    
    /**
     * Weekday bitmask built in onShowSyncMessageDialog: bit i is set when day i+1 has more than 14
     * distinct reminder times. The ok action reads it later, so it must stay as that method left
     * it.
     */
    private int mDays = 0;
    /**
     * Reminder count taken in onShowSyncMessageDialog; on device type 1 the ok action allows
     * filling only at 6 or fewer.
     */
    private int mReminderCount = 0;


    // 显示提醒列表
    private ListView mReminderList;
    // 提醒方案列表适配器
    private ReminderListAdapter mReminderListAdapter;
    // 填充药仓按钮。
    private Button mButtonSync;
    // 添加提醒方案按钮
    private Button mButtonAddReminder;
    // 数据库接口对象
    private PillBoxDatabaseHelper mDBHelper;
    // 提醒文字
    private TextView mTVReminderChange;
    // 设备的设置和状态。
    private DeviceSettings mSettings;
    private MyMessageDialogFragment mShowMessageDialog;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mGetDateProDlg = null;
    private HttpUtil httpUtil;
    /**
     * Page 0 with a page size of 10000 asks for the whole plan list in one response.
     */
    private String mGetReminderUrl = ConstantValue.url_listByPagePlan + "?page=0&pagesize=10000";
    /** Set while a plan download runs, so that showing this tab again starts no second one. */
    private volatile boolean isLoadingReminder;
    /**
     * Message codes for updateReminderHandler; mHandler also receives REMINDER_LOAD_DATE but
     * ignores the code.
     */
    public static final int REMINDER_LOAD_DATE = 1;
    public static final int REMINDER_UPDATE_LISTVIEW = 2;
    private RelativeLayout mReminderGuide;

    /**
     * 在消息队列中实现对主线程的更新 .
     */
    Handler mHandler = new Handler() {
        // Every message, whatever its what value, just rebuilds the list from the database, so the
        // REMINDER_LOAD_DATE messages sent after server saves and deletes land here. showProgress
        // and removeReminderFromNet also post runnables through this handler.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshReminderList();
        }
    };

    /**
     * 在消息队列中实现对主线程的更新 .
     */
    @SuppressLint("HandlerLeak")
	Handler updateReminderHandler = new Handler() {
    	// Counts REMINDER_LOAD_DATE messages for the life of this handler and is never reset, so
    	// the server load is tried only when the second such message arrives; from the third on
    	// nothing happens.
    	protected int nLoadMsg = 0;
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REMINDER_LOAD_DATE: // 自动载入数据
            	nLoadMsg += msg.what;
            	if (nLoadMsg == 2) {
            		getReminderFromNet();
            	}
            	break;
            case REMINDER_UPDATE_LISTVIEW: // 更新ListView
            	refreshReminderList();
                // The reminders may have changed, so the next check-point alarm is recomputed from
                // them.
                AlarmManagerHelper.setAlarmForNextCheckPoint(getActivity());
                // The list refresh has just put the database reminders into the app cache, so lp
                // is normally non-null here and the database read is a fallback.
                List<ParcelReminder> lp = BaseApplication.app.getReminderList();
                if (lp == null) {
                    lp = mDBHelper.getAllReminders();
                }
                if (lp.size() > 0) {
                    // Passing the first reminder as the old one makes the dosage box reload; it
                    // logs a delete, but the reload is the same in every case.
                    notifyFragmentDosageBox(lp.get(0), null);
                }
    			// Closes the loading dialog if one is open, so it goes away once the data is
    			// shown.
    			if (mGetDateProDlg != null) {
    				mGetDateProDlg.dismiss();
    				mGetDateProDlg = null;
    			}
                break;
            }
        }
    };  
	
    /**
     * 添加提醒方案响应函数。
     */
    private OnClickListener mOnAddReminderClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The action name extra tells ReminderActivity which mode to open in; onActivityResult
            // treats a resultCode of 2 as a new reminder.
            Intent i = new Intent(getActivity(), ReminderActivity.class);
            i.putExtra("reminder_action_name", "pill.reminder.add");
            startActivityForResult(i, REQUEST_CODE_REMINDER_ACTIVITY);
        }
    };

    /**
     * 调用编辑提醒界面响应函数。
     * 
     * @param parent
     *            下拉列表事件源。
     * @param view
     *            被选中的View。
     * @param position
     *            ListView中被选中项的索引。
     * @param id
     *            被选中项的ID
     */
    private OnItemClickListener mOnReminderClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            MyLog.i("PillBox","position = " + position + " id = " + id);
            ParcelReminder reminder = (ParcelReminder) mReminderListAdapter
                    .getItem(position);
            // The reminder is flattened into a Parcel and sent as raw bytes under the extra named
            // by the action, so ReminderActivity has to unmarshall it the same way; marshall
            // returns a byte array, so recycling the Parcel after the start loses nothing.
            Parcel p = Parcel.obtain();
            reminder.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent i = new Intent(getActivity(), ReminderActivity.class);
            i.putExtra("reminder_action_name", "pill.reminder.edit");
            i.putExtra("pill.reminder.edit", p.marshall());
            startActivityForResult(i, REQUEST_CODE_REMINDER_ACTIVITY);
            p.recycle();
        }
    };

    /**
     * 删除提醒方案的响应函数。
     * 
     * @param parent
     *            下拉列表事件源。
     * @param view
     *            被选中的View。
     * @param pos
     *            ListView中被选中项的索引。
     * @param id
     *            被选中项的ID
     */
    private OnItemLongClickListener mOnReminderLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                final int pos, long id) {
            MyLog.d("PillBox","long click  position = " + pos + " id = "+id);

            // The item is looked up again by pos only when the user confirms; outside touches do
            // not close the dialog, which is set after show.
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete)
                    .setPositiveButton(R.string.ok_delete,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // 将数据从数据库中删除。
                                    ParcelReminder reminder = (ParcelReminder) mReminderListAdapter
                                            .getItem(pos);

                                    // The local row is deleted first, then the server delete is
                                    // started with the reminder's server id as text.
                                    mDBHelper.deleteReminder(reminder);
                                    removeReminderFromNet("" + reminder.mNetId);
                                    mSettings.setSyncFlag(true);
                                    // 刷新提醒列表状态
                                    refreshReminderList();
                                    refreshSyncNotification();

                                    // 通知药仓界面刷新。
                                    notifyFragmentDosageBox(reminder, null);
                                    // 设置下一次查药时间提醒。
                                    AlarmManagerHelper
                                            .setAlarmForNextCheckPoint(getActivity());
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // 什么都不做。
                                }
                            }).create();
            alert.show();
            alert.setCanceledOnTouchOutside(false);
            // Returning true consumes the long press, so the item click that opens the editor does
            // not also fire.
            return true;
        }
    };

    /**
     * 填充药仓按钮响应函数。
     * 
     * @param v
     *            事件源 。
     */
    private OnClickListener mOnSyncClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
			MyLog.println("我点击了同步");
            // Filling needs a live device connection; without one only the failure dialog is
            // shown.
            if (!DeviceControl.getInstance().isDeviceConnected()) {
                showSyncFailDialog();
                return;
            }
            // 手机与设备处于连接状态，处理填充药仓动作。
            onShowSyncMessageDialog();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The database helper and device settings must be set before refreshReminderList below,
        // which uses both.
        mDBHelper = PillBoxDatabaseHelper.getInstance(getActivity());

        mSettings = DeviceControl.getInstance().getSettings();
        // The cast requires the host activity to be PillBoxActivity; its HTTP helper serves every
        // server call in this class.
        httpUtil = ((PillBoxActivity) getActivity()).httpUtil;
        // 监听设备状态变化。
        DeviceControl.getInstance().addObserver(this);
        View v = inflater.inflate(R.layout.fragment_reminder, container, false);

        TextView titleText = (TextView) v
                .findViewById(R.id.tv_fragment_title_text);
        titleText.setText(R.string.reminder);

        mButtonSync = (Button) v.findViewById(R.id.bt_fragment_title_left);
        mButtonSync.setText(R.string.fill_pill);
        mButtonSync.setOnClickListener(mOnSyncClick);

        mButtonAddReminder = (Button) v
                .findViewById(R.id.bt_fragment_title_right);
        mButtonAddReminder.setText(R.string.add_pill);
        mButtonAddReminder.setOnClickListener(mOnAddReminderClick);

        mReminderList = (ListView) v.findViewById(R.id.reminder_list);
        mReminderList.setOnItemClickListener(mOnReminderClickListener);
        mReminderList.setOnItemLongClickListener(mOnReminderLongClickListener);
        mReminderListAdapter = new ReminderListAdapter(getActivity());
        mReminderList.setAdapter(mReminderListAdapter);

        mTVReminderChange = (TextView) v.findViewById(R.id.tv_reminder_change);
        // Registering the handler with the application lets code outside this fragment post
        // REMINDER_LOAD_DATE and REMINDER_UPDATE_LISTVIEW messages to it.
        BaseApplication.app.setUpdateReminderHandler(updateReminderHandler);
        // The list is built from the database before the server load, so stored plans show at
        // once.
        refreshReminderList();
        // The medicines may have come in before this tab was first shown.
        getReminderFromNet();

		// 设置下一次查药时间提醒。
		AlarmManagerHelper.setAlarmForNextCheckPoint(getActivity());

        return v;
    }

    /**
     * 获取同步状态。
     * 
     * @return 返回同步状态。
     */
    public boolean getSyncFlag() {
        // Reads the flag from the shared device settings, which refreshReminderList, deletions and
        // SyncCheckPointsTask write.
        return mSettings.getSyncFlag();
    }

    /**
     * 根据同步状态刷新提示文字。
     */
    private void refreshSyncNotification() {
        // A true flag shows the sync button and the change notice; false hides only the notice and
        // leaves the button as it is.
        if (mSettings.getSyncFlag()) {
            mButtonSync.setVisibility(View.VISIBLE);
            mTVReminderChange.setVisibility(View.VISIBLE);
        } else {
            mTVReminderChange.setVisibility(View.GONE);
        }
    }

    /**
     * 显示进度条对话框，或在延时之后关闭进度条。
     * 
     * @param syncToDevice
     *            为true时显示进度条，否则延时关闭。
     */
    private void showProgress(boolean syncToDevice) {
        if (syncToDevice) {
			mProgressDialog = ProgressDialog.show(
					getActivity(),
					getResources().getString(R.string.in_synchronization),
					getResources().getString(
							R.string.dlg_wait_show_sync_msg));

        } else {
            // 如果进度条对话框没有关闭。则取消。
            if (mProgressDialog != null) {
                // The dismissal runs on mHandler's thread 2000 ms later and reads the field then,
                // so a call from a background thread still closes the dialog there; the null check
                // happens only at call time.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }, 2000);
            }
        }
    }

    /**
     * 根据当前硬件确定启动A版本或C版本填充药仓界面。
     */
    private void startFillPillActivity() {
        // Type 0 opens FillPillActivity and every other type FillPhillCActivity; both use
        // REQUEST_CODE_FILLPILL_ACTIVITY, which onActivityResult does not branch on, so their
        // return only triggers the list update message.
        if (DeviceControl.getInstance().getSettings()
                .getDeviceType() == 0) {
            startActivityForResult(new Intent(getActivity(),
                    FillPillActivity.class), REQUEST_CODE_FILLPILL_ACTIVITY);
        } else {
            startActivityForResult(new Intent(getActivity(),
                    FillPhillCActivity.class), REQUEST_CODE_FILLPILL_ACTIVITY);
        }
    }

    /**
     * 显示同步失败对话框。
     */
    private void showSyncFailDialog() {

        // Any dialog still held is dismissed first, so only one message dialog is tracked at a
        // time.
        if (mShowMessageDialog != null) {
            mShowMessageDialog.dismiss();
            mShowMessageDialog = null;
        }

        mShowMessageDialog = new MyMessageDialogFragment();
        mShowMessageDialog.init(getResources().getString(R.string.notice),
                getResources().getString(R.string.tip_sync_fail),
                getResources().getString(R.string.cancel),
                getResources().getString(R.string.input_ok));
        mShowMessageDialog.showDialog(getFragmentManager(), true);
        // The ok action does nothing beyond the base action, so the dialog only informs.
        mShowMessageDialog.okAction = new MyAction() {

            @Override
            public void OnAction() {

                super.OnAction();
            }
        };
    }

    /**
     * 显示同步提示对话框。
     */
    private void onShowSyncMessageDialog() {

        if (mShowMessageDialog != null) {
            mShowMessageDialog.dismiss();
            mShowMessageDialog = null;
        }

        mShowMessageDialog = new MyMessageDialogFragment();
        // The app cache is preferred; it is null after notifyFragmentDosageBox clears it, and then
        // the database is read.
        List<ParcelReminder> lp = BaseApplication.app.getReminderList();
        if (lp == null) {
            lp = mDBHelper.getAllReminders();
        }
		mDays = 0;
		// lp.size() 提醒数目
		mReminderCount = lp.size();
		// getChildCount counts the row views currently laid out, so an empty list view takes this
		// branch.
		if (mReminderList.getChildCount() == 0) {
            // 判读本地或者服务器是否有提醒需要同步
            if (!mSettings.getSyncFlag()) {
                // No rows and no pending change: the user is told no reminder is set. No rows but
                // a pending change: the other dialog offers a sync, which then clears the device
                // check points.
                mShowMessageDialog.init(getResources().getString(R.string.dlg_not_set_remind_title),
                        getResources().getString(R.string.dlg_not_set_remind_msg),
                        getResources().getString(R.string.cancel),
                        getResources().getString(R.string.input_ok));
                mShowMessageDialog.showDialog(getFragmentManager(), true);
            }else {
                mShowMessageDialog.init(getResources().getString(R.string.dlg_not_valid_title),
                        getResources().getString(R.string.dlg_not_valid_msg),
                        getResources().getString(R.string.cancel),
                        getResources().getString(R.string.sync_only));
                mShowMessageDialog.showDialog(getFragmentManager(), false);
            }
		} else {
			// Device type 0 skips the limit checks and opens the fill screen at once; the dialog
			// created above is not shown on this path.
			if (mSettings.getDeviceType() == 0) {
				startFillPillActivity();
			} else if (mReminderCount > 6) {
            	// More than 6 reminders on another device type only shows the limit tip; for
            	// example, 7 reminders stop here.
            	mShowMessageDialog.init(getResources().getString(R.string.fill_pill),
                        getResources().getString(R.string.tip_remind_more_than),
                        getResources().getString(R.string.cancel),
                        getResources().getString(R.string.input_ok));
				mShowMessageDialog.showDialog(getFragmentManager(), true);
			} else {
				// 统计每周每天的提醒时间
				Map<Byte, Set<String>> dayTimes = new HashMap<Byte, Set<String>>();
				// Maps each weekday byte to the distinct time strings of every reminder on that
				// day; being a set, a time used by two reminders on one day counts once.
				for (int i = 0; i < mReminderCount; i++) {
					ParcelReminder parcelReminder = lp.get(i);
					// This local array shadows the mDays field only inside the loop; the field is
					// written after it.
					byte[] mDays = parcelReminder.mDaysOfWeeks
							.getDayOfWeeksArray();
					for (int j = 0; j < mDays.length; j++) {
						if (dayTimes.get(mDays[j]) == null) {
							Set<String> mTime = new HashSet<String>();
							mTime.addAll(parcelReminder.mTimeRecord);
							dayTimes.put(mDays[j], mTime);
						} else {
							Set<String> mTime = dayTimes.get(mDays[j]);
							mTime.addAll(parcelReminder.mTimeRecord);
							dayTimes.put(mDays[j], mTime);
						}
					}
				}
				// 提醒时间超过14个的日子记入mDays
				for (Map.Entry<Byte, Set<String>> entry : dayTimes.entrySet()) {
					Byte key = entry.getKey();
					Set<String> value = entry.getValue();
					// For example, two reminders on day 3 with 8 different times each give 16
					// times, more than 14, so bit 2 is added and mDays becomes 4.
					if (value.size() > 14) {
						mDays += 1 << (key - 1);
					}
				}
				// Any flagged day shows a tip naming those days, built from the mask by DaysOfWeek
				// and put in place of {times}; with none, filling starts directly.
				if (mDays != 0) {
					DaysOfWeek weeks = new DaysOfWeek(mDays);
					String string = getResources().getString(R.string.tip_remind_time_more_than).replace("{times}", weeks.toString(getActivity()));

					mShowMessageDialog.init(getResources()
							.getString(R.string.fill_pill),
							string,
							getResources().getString(R.string.cancel),
							getResources().getString(R.string.input_ok));
					mShowMessageDialog.showDialog(getFragmentManager(), true);

				} else {
					startFillPillActivity();
				}
			}

		}

        // The ok action rechecks the list and settings when pressed, not when the dialog was
        // built.
        mShowMessageDialog.okAction = new MyAction() {

			@Override
            public void OnAction() {
                // With no rows, only a pending change starts the progress dialog and
                // SyncCheckPointsTask.
                if (mReminderList.getChildCount() == 0) {     //没有设置药品提醒
                    if (mSettings.getSyncFlag()) {
                        showProgress(true);
                        //没有提醒参数 传过去也没用
        				new SyncCheckPointsTask().execute("");
                    }
                } else {
                    if (mSettings.getDeviceType() == 0) {
                        startFillPillActivity();
                    } else if (mSettings.getDeviceType() == 1) {
                        // On type 1, filling starts only when no day went over 14 times and there
                        // are 6 or fewer reminders, the same limits that chose the dialog; other
                        // types do nothing here.
                        if (mDays == 0) {
                            if (mReminderCount <= 6) {
                                startFillPillActivity();
                            }
                        }
                    }
                }

                super.OnAction();
            }
        };
        mShowMessageDialog.cancelAction = new MyAction() {

            @Override
            public void OnAction() {

                super.OnAction();
            }

        };
    }

    /**
     * 刷新提醒列表
     */
    public void refreshReminderList() {
    	// Each reminder becomes one signature string of name, coded days, dosage, taken times and
    	// note; time records are not part of it, and equal signatures merge in the set.
    	List<ParcelReminder> list = mDBHelper.getAllReminders();
    	Log.e("mRepeat", "" + list);
		Set<String> strReminders = new HashSet<String>();
		for (int i = 0; i < list.size(); i++) {
			ParcelReminder remind = list.get(i);
			strReminders.add(remind.mPillName
					+ remind.mDaysOfWeeks.getCoded() + remind.mDosage
					+ remind.mTakenTimes + remind.mNote);
		}
		// The signatures are handed to the application before the comparison with the saved set.
		BaseApplication.app.setStrReminders(strReminders);

		// The set saved under strReminders holds the signatures of the last synced plans;
		// SyncCheckPointsTask stores an empty set there.
		Set<String> strReminders2 = BoxStartActivity.sp.getStringSet(
				"strReminders", new HashSet<String>());
		// The flag turns true when nothing is saved but plans exist, when the counts differ, or
		// when the counts match but a current signature is missing from the saved set. Example:
		// saved {A,B} and current {A,C} give true; both empty give false.
		if (strReminders2.size() == 0 && strReminders.size() > 0
				|| strReminders2.size() > 0
				&& strReminders2.size() != strReminders.size()
				|| (strReminders2.size() > 0
						&& strReminders2.size() == strReminders.size() && !strReminders2
							.containsAll(strReminders))) {
			mSettings.setSyncFlag(true);
		} else {
			mSettings.setSyncFlag(false);
		}
        refreshSyncNotification();
        // Putting the list in the app cache lets later readers skip the database until
        // notifyFragmentDosageBox clears it.
        BaseApplication.app.setReminderList(list);
        mReminderListAdapter.setReminderList(list);
        
        mReminderNum = mReminderListAdapter.getCount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        MyLog.d(TAG, "onActivityResult   requestCode = " + requestCode + "    resultCode = "+resultCode);
        Log.e(TAG, "requestCode=" + requestCode + "   resultCode=" + resultCode);
        // 如果请求码为添加/编辑提醒，处理数据库操作。 
        if (requestCode == REQUEST_CODE_REMINDER_ACTIVITY) {

            // 如果返回CANCELED什么都不做。
            if (resultCode == Activity.RESULT_CANCELED) {
            	return;
            }

            // resultCode 1 carries an array of reminders, and the edited reminder is read from
            // index 1.
            if (resultCode == 1) {
                Parcelable[] parcelables = data.getParcelableArrayExtra(ParcelReminder.class.getSimpleName());

				Parcelable oldReminder = parcelables[1];
                boolean repeat = false;
                /**
				 * 判断提醒方案是否与当前的提醒方案重复
				 */

				List<ParcelReminder> lp = BaseApplication.app
						.getReminderList();
				if (lp == null) {
					lp = mDBHelper.getAllReminders();
                }
				ParcelReminder old = (ParcelReminder) oldReminder;

				// The loop runs over the adapter count but indexes lp, so both must hold the same
				// number of reminders. A match of any listed reminder with the edited one rejects
				// the result with a toast, except when the list holds a single reminder.
				for (int i = 0; i < mReminderListAdapter.getCount(); i++) {
					if (lp.get(i).sameAs((ParcelReminder) oldReminder)
							&& mReminderListAdapter.getCount() != 1) {
						repeat = true;
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.tip_medicine_remind_exist),
								Toast.LENGTH_SHORT).show();
						break;
					}
				}

                if (repeat) {
                    return;
                }

                int mid = data.getIntExtra("mid", -1);
                // A missing mid arrives as -1, and the reminder keeps the one it has.
                mDBHelper.replaceReminder(old, mid, 0, 2);
                // Saves to the server with the medicine id the database now holds for this
                // reminder and its existing server id, so ReminderTask updates the plan instead of
                // creating one.
                saveReminderToNet(old, mDBHelper.getReminderMid(old.mID), old.mNetId);
            } else if (resultCode == 2) {
                ParcelReminder newReminder = data
                        .getParcelableExtra(ParcelReminder.class.getSimpleName());
                int mid = data.getIntExtra("mid", -1);
                Log.e("newReminder mID", ""+newReminder.mID);
                mDBHelper.replaceReminder(newReminder,mid,0,2);
                // A new reminder has no server id yet, so -1 makes ReminderTask create the plan
                // and store the id it gets back.
                saveReminderToNet(newReminder, mid, -1);
                int size = mDBHelper.getAllReminders().size();
                Log.e("mRepeat size", "" + size);
            }
        }

        // Runs for every request code, except after a cancel or a rejected duplicate, which return
        // early: the list, then the alarm and the box view from the stored reminders.
        updateReminderHandler.sendEmptyMessage(REMINDER_UPDATE_LISTVIEW);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSyncNotification();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed only when visible, but the reference is dropped either way so
        // the next dialog starts fresh.
        if (mShowMessageDialog != null) {
            if (mShowMessageDialog.isVisible()) {
                mShowMessageDialog.dismiss();
            }
            mShowMessageDialog = null;
        }
    }

    // The observer added with the view goes with it; the next view adds it again.
    @Override
    public void onDestroyView() {
        DeviceControl.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * 通知药仓Fragment。
     * 
     * @param oldReminder
     *            如果为删除操作，oldReminder为被删除提醒，otherwise为空。
     * @param newReminder
     *            如果为添加操作，newReminder为增加提醒，otherwise为空。
     */
    public void notifyFragmentDosageBox(ParcelReminder oldReminder,
            ParcelReminder newReminder) {

        if (oldReminder == null && newReminder != null) {
            // 添加操作。
            MyLog.v(TAG, "add");
        } else if (oldReminder != null && newReminder != null) {
            // 编辑操作。
            MyLog.v(TAG, "modify");
        } else if (oldReminder != null && newReminder == null) {
            // 删除操作。
            MyLog.v(TAG, "delete");
        }
        // Clearing the application cache makes the next reader fall back to the database.
        BaseApplication.app.setReminderList(null);

        String tag = getActivity().getString(R.string.my_box);
        // The lookup result is used directly, so the box fragment must already be added under the
        // my_box string as its tag.
        FragmentDosageBox dosageBox = (FragmentDosageBox) getFragmentManager()
                .findFragmentByTag(tag);
        dosageBox.isUpdateBox = true;
        dosageBox.refreshDosageBox();
    }

    /**
     * SyncCheckPointsTask(同步方案请求的异步线程，显示同步进度，发送指令给硬件同步，处理结果信息，)
     * 
     * @ClassName: SyncCheckPointsTask
     */
    private class SyncCheckPointsTask extends AsyncTask<String, Integer, String> {

        /**
         * Runs on the main thread after the empty background step, so all real work happens here;
         * the pending-change flag is cleared first.
         */
        @Override
        protected void onPostExecute(String result) {
            mSettings.setSyncFlag(false);
            refreshSyncNotification();
            // With no reminders left, the local and device check points are cleared and the box
            // reloads. After 1000 ms the progress dialog is scheduled to close, 2000 ms later
            // through showProgress. An empty set is then saved as the synced signatures, so an
            // empty list compares as in sync.
            if (mReminderListAdapter.getCount() == 0) {
                mDBHelper.clearCheckPoints();
                DeviceControl.getInstance()
                        .clearDeviceCheckPoints(true);

                notifyFragmentDosageBox(null, null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
						SharedPreferences.Editor edit = BoxStartActivity.sp.edit();
						edit.putStringSet("strReminders", new HashSet<String>());
						edit.commit();
                    }
                }, 1000);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // No background work is done; the task exists so that onPostExecute runs on the main
            // thread after execute.
            return "Executed";
        }
    }

    @Override
    public void update(Observable observable, final Object data) {

        // The cast expects DeviceControl to notify only with DeviceControlMessage objects.
        int code = ((DeviceControlMessage) data).getMessageCode();
        // Only connect and disconnect messages refresh the notice; all other codes are ignored.
        if (code == DeviceControlMessage.DEVICE_CONNECTED || code == DeviceControlMessage.DEVICE_DISCONNECTED) {
            refreshSyncNotification();
        }
    }


    /**
     * Saves a stored reminder on the server with ReminderTask while logged in and online, when its
     * medicine has an id the server knows (mid above 0); id is its server id, or -1 for a new one.
     */
    private void saveReminderToNet(ParcelReminder reminder, int mid, int id) {
        if (mid <= 0 || !FragmentSettings.isLogin || !NetUtil.checkNet(getActivity())) {
            return;
        }
        // The map keys must match what ReminderTask.doInBackground reads; all four are always put,
        // so its unboxing casts get a value.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("newReminder", reminder);
        params.put("mid", mid);
        params.put("isNew", id == -1);
        params.put("id", id);
        new ReminderTask().execute(params);
    }

    /**
     * Loads the user's plans from the server once the medicines are in (pref isGetReminder).
     */
    private void getReminderFromNet() {
        // Runs only after both medicine lists have been fetched, only while the plans are not yet
        // loaded, and never while a load is running; it is called from onCreateView and on the
        // second REMINDER_LOAD_DATE message.
        if (!BoxStartActivity.sp.getBoolean("isGetUserMedicines", false)
                || !BoxStartActivity.sp.getBoolean("isGetMedicines", false)
                || BoxStartActivity.sp.getBoolean("isGetReminder", false) || isLoadingReminder) {
            return;
        }
        isLoadingReminder = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A logged-out user, or a response the database helper rejects, leaves
                // isGetReminder false so a later call tries again; success sets it, so the
                // download is not repeated.
                if (FragmentSettings.isLogin
                        && mDBHelper.loadReminderFromNet(httpUtil.sendGet(mGetReminderUrl))) {
                    BoxStartActivity.sp.edit().putBoolean("isGetReminder", true).commit();
                    updateReminderHandler.sendEmptyMessage(REMINDER_UPDATE_LISTVIEW);
                }
                // Cleared on both outcomes, so a later call may try again.
                isLoadingReminder = false;
            }
        }).start();
    }

    /**
     * 从服务器上删除提醒数据
     */
    private void removeReminderFromNet(final String strIds) {
        MyLog.println(" madl >> strIds： " + strIds);
        // Offline, the server delete is dropped with a toast posted through mHandler; the local
        // delete has already happened.
        if (!NetUtil.checkNet(getActivity())) {

            mHandler.post(new Runnable() {
                @SuppressLint("ShowToast")
                @Override
                public void run() {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(
                                    R.string.tip_network_error),
                            Toast.LENGTH_SHORT).show();
                }
            });

            showProgress(false);
        }else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Only a logged-in user sends the delete, with the ids in the query string; a
                    // JSON response with status 1 sends REMINDER_LOAD_DATE to mHandler, which
                    // refreshes the list.
                    if (FragmentSettings.isLogin) {
                        String string = ConstantValue.url_delPlan + "?ids="
                                + strIds;

                        String strResult = httpUtil.sendPost(string);
                        MyLog.println(" madl strResult: "
                                + strResult.toString());
                        try {
                            JSONObject json = new JSONObject(strResult);
                            if (json.getInt("status") == 1) {

                                mHandler.sendEmptyMessage(REMINDER_LOAD_DATE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs whatever the outcome, through mHandler's delayed dismissal.
                    showProgress(false);
                }
            }).start();
        }
    }

    /**
     * 将新添加或修改的提醒方案保存到服务器
     */
    class ReminderTask extends AsyncTask<Map<String,Object>, String, String> {
    	 
        /**
         * Filled from the params map at the start of doInBackground.
         */
        ParcelReminder newReminder = null;
        Integer mid = null;
        boolean isNew = false;
        int id = -1;

        @Override
        protected String doInBackground(Map<String,Object>... params) {
            newReminder = (ParcelReminder) params[0].get("newReminder");
            mid = (Integer) params[0].get("mid");
            isNew = (boolean) params[0].get("isNew");
            id = (int) params[0].get("id");
            JSONObject objectReminder = new JSONObject();// "mid"

            JSONObject takingTime = new JSONObject();

            ArrayList<String> mTimeRecord = newReminder.mTimeRecord;
            JSONArray timeArray = new JSONArray();
            JSONArray dayArray = new JSONArray();
            try {
                for (String time : mTimeRecord) {
                    timeArray.put(time);
                }

                // Bit i of the coded days is day "i+1", as loadReminderFromNet reads it back: coded
                // 6 (Tuesday, Wednesday) gives days "2" and "3".
                for (byte day : newReminder.mDaysOfWeeks.getDayOfWeeksArray()) {
                    if (day != 0) {
                        dayArray.put("" + day);
                    }
                }
                // The schedule object always carries type 2, the time strings and the day numbers.
                takingTime.put("type", 2);
                takingTime.put("times", timeArray);
                takingTime.put("days", dayArray);



                // The plan body holds the medicine id, the schedule, the dosage as a float, the
                // note, version 1 and the local database id, and is sent wrapped as a one-item
                // JSON array.
                objectReminder.put("mid", mid);
                objectReminder.put("takingTime", takingTime);
                objectReminder.put("count",
                        Float.valueOf(newReminder.mDosage));
                objectReminder.put("comment", newReminder.mNote);
                objectReminder.put("version", 1);
                objectReminder.put("localId", newReminder.mID);

                Log.e("ididid", ""+id);
                // With a server id the plan is updated; success only triggers a list refresh,
                // since the local row needs no change.
                if (id != -1) {     //修改
                    objectReminder.put("id", id);
                    String string = "[" + objectReminder.toString() + "]";
                    MyLog.println(" madl >>> strObjectReminder: " + string);


                    String strReminder = httpUtil.sendPost(
                            ConstantValue.url_savePlan, string);
                    Log.e("", "strReminder"+id);
                    Log.e("", "strReminder"+strReminder);
                    
                    if (strReminder != null
                            && new JSONObject(strReminder).getInt("status") == 1) {
                        mHandler.sendEmptyMessage(REMINDER_LOAD_DATE);
                    }
                }else {
                    String string = "[" + objectReminder.toString() + "]";
                    MyLog.println(" madl >>> strObjectReminder: " + string);
                    String strReminder = httpUtil.sendPost(ConstantValue.url_savePlan, string);
                    MyLog.println(" madl strReminder: " + strReminder);

                    // For a new plan the response must parse as JSON; on status 1, the first
                    // object of its data array supplies the server id.
                    JSONObject jsonObject = new JSONObject(strReminder);
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        // The reminder is stored here already: it takes the plan's server id.
                        newReminder.mNetId = jsonObject.getJSONArray("data").getJSONObject(0).getInt("id");
                        mDBHelper.replaceReminder(newReminder, mid, 1, 2);
                        mHandler.sendEmptyMessage(REMINDER_LOAD_DATE);
                    }
                }
            } catch (JSONException e) {
                // A JSON error ends the task without any refresh.
                e.printStackTrace();
            }
            return null;
        }
    }
}
