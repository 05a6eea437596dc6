/*
 * Shows a week of medication records as a pie chart and a table, reading them from the local
 * database and redrawing when the device control singleton notifies its observers, when the
 * application sends a message to the update handler, or when the user picks another week.
 * onCreateView wires the widgets, registers the observer and the handler, and draws the current
 * week; onDestroyView removes the observer. onResume starts a background download of the record
 * history whenever the shared-preference flag "isGetRecord" is not yet true. The flag is set only
 * after the database reports a successful load. Tapping a date column or a table cell opens the
 * daily record screen for that date.
 */
package com.lorvitec.pillbox.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.BaseApplication;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.activity.DailyRecordActivity;
import com.lorvitec.pillbox.activity.PillBoxActivity;
import com.lorvitec.pillbox.common.ConstantValue;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.net.http.HttpUtil;
import com.lorvitec.pillbox.net.http.NetUtil;
import com.lorvitec.pillbox.utils.CalendarHelper;
import com.lorvitec.pillbox.utils.MyToast;
import com.lorvitec.pillbox.utils.Record;
import com.lorvitec.pillbox.widget.PieChartWidget;
import com.lorvitec.pillbox.widget.RecordTableWidget;
import com.lorvitec.pillbox.widget.WeekPickerWidget;
import com.bribevex.pillbox.lib.api.DeviceControl;
import com.bribevex.pillbox.lib.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class FragmentLog extends Fragment implements WeekPickerWidget.OnWeekChangedListener,
		RecordTableWidget.OnDateColumnClickListener, RecordTableWidget.OnTableClickListener, Observer {

	private TextView mTVTitle;
	WeekPickerWidget weekpicker;
	private PieChartWidget chart;
	private RecordTableWidget table;
	private PillBoxDatabaseHelper db;
	// Added to the end-of-week time in refreshLog to push the query's upper bound past the value
	// CalendarHelper returns.
	private long oneDateTimeMillis = 0x5265BFF;
	private Handler handler;
	private boolean isLogin = false;
	protected HttpUtil httpUtil;
	private Button mButtonCancel;
	private Button mButtonOk;
	// Static, so the value is shared by every instance of this fragment; refreshLog overwrites it
	// only when the database returns a nonzero maximum.
	public static long mMaxTime = System.currentTimeMillis();

	// 刷新 UI
	Handler updateRecordUIHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Any message, whatever its content, causes a full redraw of the current week.
			MyLog.println(" madl updateRecordUI " + "001");
			refreshLog();

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// register observer; handler comes first, as update() posts to it from the box's thread

		handler = new Handler();
		DeviceControl.getInstance().addObserver(this);

		View view = inflater.inflate(R.layout.fragment_log, container, false);

		mTVTitle = (TextView) view.findViewById(R.id.tv_fragment_title_text);
		mTVTitle.setText(R.string.log);

		// Assumes the host is a PillBoxActivity; any other host makes this cast throw.
		httpUtil = ((PillBoxActivity) getActivity()).httpUtil;

		mButtonCancel = (Button) view.findViewById(R.id.bt_fragment_title_left);
		mButtonCancel.setText(R.string.share);
		mButtonCancel.setVisibility(View.GONE);
		mButtonOk = (Button) view.findViewById(R.id.bt_fragment_title_right);
		mButtonOk.setText(R.string.allMedicine);
		mButtonOk.setVisibility(View.GONE);

		weekpicker = (WeekPickerWidget) view.findViewById(R.id.wp);
		weekpicker.setOnWeekChangedListener(this);
		chart = (PieChartWidget) view.findViewById(R.id.chart);
		table = (RecordTableWidget) view.findViewById(R.id.table);
		table.setOnColumnClickListener(this);
		table.setOnTableClickListener(this);
		db = PillBoxDatabaseHelper.getInstance(this.getActivity());
		// The legend labels depend on the device type, so they are set before the first draw.
		updateIconIndicateText();
		refreshLog();

		// Hands the application this fragment's handler, so its messages trigger refreshLog; a
		// later view registers its own handler the same way.
		BaseApplication.app.setUpdateRecordUIHandler(updateRecordUIHandler);

		return view;
	}

	// The observer added with the view goes with it; the next view adds it again.
	@Override
	public void onDestroyView() {
		DeviceControl.getInstance().deleteObserver(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reads the shared preferences held statically by BoxStartActivity, so they must exist
		// before this fragment resumes.
		if (!BoxStartActivity.sp.getBoolean("isGetRecord", false)) {
			getRecordFromNet();
		}
	}

	public void updateIconIndicateText() {
		String onTimeText = this.getResources().getString(
				R.string.record_ontime);
		String earlyText = this.getResources().getString(R.string.record_early);
		String lateText = this.getResources().getString(
				R.string.record_late);
		String missedPreText = this.getResources().getString(
				R.string.record_misspre);
		String missedAfterText = this.getResources().getString(
				R.string.record_missafter);
		String snoozeText = this.getResources().getString(R.string.record_snooze);

		// For device type 0 the table keeps three legend entries but merges labels: the second
		// entry lists the early and late texts, the third lists missed-before, missed-after and
		// snooze, each joined with ", ".
		if ((DeviceControl.getInstance().getSettings()).getDeviceType() == 0) {
			lateText = String.format("%s, %s", earlyText, lateText);
			missedAfterText = String.format("%s, %s, %s", missedPreText,
					missedAfterText, snoozeText);
		}

		table.setIconIndicateText(onTimeText, lateText, missedAfterText);
	}

	public void refreshLog() {
		long maxTime = this.db.getMaxTimeFromRecord();
		// When the record table is empty the database returns 0, and the previous static value is
		// kept instead.
		mMaxTime = maxTime = maxTime == 0 ? mMaxTime : maxTime;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The picker is reset to today, so every refresh jumps back to the current week, whichever
		// week was shown before.
		weekpicker.setDate(calendar.getTimeInMillis());

		List<Record> records = db.getRecordByTimeAndPill(CalendarHelper
				.getStartOfWeek(Calendar.getInstance()).getTimeInMillis(),
				CalendarHelper.getEndOfWeek(Calendar.getInstance())
						.getTimeInMillis() + oneDateTimeMillis, null);

		updateRecordUI(records);
	}

	@Override
	public void onWeekChanged(int startYear, int startMonth, int startDay,
			int endYear, int endMonth, int endDay) {
		List<Record> records = db.getRecordByTimeAndPill(CalendarHelper
				.getStartOfDay(startYear, startMonth, startDay)
				.getTimeInMillis(), CalendarHelper.getEndOfDay(endYear,
				endMonth, endDay).getTimeInMillis(), null);

		// An empty week still reaches updateRecordUI, which clears the chart and the table.
		if (records.size() == 0) {
			MyToast.showToast(
					getActivity(),
					getResources()
							.getString(R.string.tip_no_more_record),
					Toast.LENGTH_SHORT);
		}
		updateRecordUI(records);
	}

	@Override
	public void onDateColumnClick(int year, int month, int day) {
		Intent intent = new Intent(getActivity(), DailyRecordActivity.class);
		intent.putExtra("year", year);
		intent.putExtra("month", month);
		intent.putExtra("day", day);
		startActivity(intent);
	}

	private void updateRecordUI(List<Record> records) {

		int normal = 0;
		int missed = 0;
		int delay = 0;

		// tally record statuses into the pie chart's three groups
		for (Record record : records) {
			// Statuses 1, 2 and 6, and 4, 5 and 7 map to the chart's normal, delay and missed
			// groups; any other status is left out of the chart. For statuses [1, 2, 4, 6, 3] the
			// result is normal 1, delay 2, missed 1, and the 3 is skipped.
			switch (record.getStatus()) {
			case 1:
				normal++;
				break;
			case 2:
				delay++;
				break;
			case 4:
			case 5:
			case 7:
				missed++;
				break;
			case 6:
				delay++;
				break;
			default:
				break;
			}
		}

		chart.setProportion(normal, missed, delay);
		// The table receives every record, including those the chart did not count.
		table.setRecordData(records);
	}

	@Override
	public void update(Observable observable, Object data) {
		// update() runs on the notifier's thread, so the redraw is posted to the handler created
		// on the UI thread in onCreateView.
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshLog();
			}
		});
	}

	@Override
	public void OnTableClick(int year, int month, int day) {
		Intent intent = new Intent(getActivity(), DailyRecordActivity.class);
		intent.putExtra("year", year);
		intent.putExtra("month", month);
		intent.putExtra("day", day);
		startActivity(intent);
	}

	private void getRecordFromNet() {
		// With no network the download is skipped and the flag stays unset, so the next onResume
		// tries again.
		if (!NetUtil.checkNet(FragmentLog.this.getActivity())) {
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(FragmentLog.this.getActivity(),
							getResources().getString(R.string.tip_network_error),
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Checks the login state held by FragmentSettings; if it is false the thread
					// ends at once and the flag stays unset.
					if (FragmentSettings.isLogin) {

						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						String endTime = simpleDateFormat
								.format(System.currentTimeMillis());

						// Requests every record from the fixed start date up to today's date,
						// formatted as yyyy-MM-dd.
						String recordUrl = ConstantValue.url_listRecord
								+ "?starttime=1970-01-01&endtime=" + endTime;
						MyLog.println(" madl >>> download  strRecords : "
								+ recordUrl);
						String strRecords = httpUtil.sendGet(recordUrl);
						MyLog.println(" madl >>> download  strRecords : "
								+ strRecords);

						boolean isSuccessLoadRecord = db
								.loadRecordFromNet(strRecords);
						// The flag is written only when the load succeeds; after a failure the
						// download runs again on the next onResume.
						if (isSuccessLoadRecord) {
							SharedPreferences.Editor editor = BoxStartActivity.sp.edit();
							editor.putBoolean("isGetRecord", true);
							editor.commit();

						}
					}
				}
			}).start();
		}

	}
}
