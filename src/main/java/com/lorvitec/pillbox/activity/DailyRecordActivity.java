/*
 * Shows the medicine records of one day, given as year, month and day intent extras, and reloads
 * them whenever the date picker changes. Both the first load and the listener query the records
 * from the day's start to one millisecond before getEndOfDay's value. They then wrap the results
 * in a DailyRecordArrayAdapter, which sorts them by scheduled time. onCreate sets the static
 * sRecordBack flag.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.utils.CalendarHelper;
import com.lorvitec.pillbox.utils.Record;
import com.lorvitec.pillbox.widget.DatePickerWidget;

import java.util.Calendar;
import java.util.List;

/**
 *
 * @brief daily record activity
 *
 */
public class DailyRecordActivity extends Activity {
	/**
	 * Intent extra keys; a missing extra reads as 0.
	 */
	public final static String YEAR = "year";
	public final static String MONTH = "month";
	public final static String DAY = "day";

	private Context context;
	private PillBoxDatabaseHelper db;
	private Calendar date;
	private ListView lv_records;
	/**
	 * Stores the new day's start in date and replaces the list adapter with that day's records.
	 */
	private DatePickerWidget.OnDateChangedListener onDateChangedListener = new DatePickerWidget.OnDateChangedListener() {
		public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
			date = CalendarHelper.getStartOfDay(year, monthOfYear, dayOfMonth);
			List<Record> records = db.getRecordByTimeAndPill(
					CalendarHelper.getStartOfDay(year, monthOfYear, dayOfMonth)
							.getTimeInMillis(),
					CalendarHelper.getEndOfDay(year, monthOfYear, dayOfMonth)
							.getTimeInMillis() - 1, null);
			DailyRecordArrayAdapter adapter = new DailyRecordArrayAdapter(
					context, records);
			lv_records.setAdapter(adapter);
		}
	};

	/**
	 * Public static flag, set true each time this activity is created.
	 */
	public static boolean sRecordBack = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_record);
		context = getBaseContext();
		DatePickerWidget dp = (DatePickerWidget) findViewById(R.id.dp);

		lv_records = (ListView) findViewById(R.id.lv_records);

		Intent intent = getIntent();
		final int year = intent.getIntExtra(YEAR, 0);
		final int month = intent.getIntExtra(MONTH, 0);
		final int day = intent.getIntExtra(DAY, 0);

		// Kept in date and pushed to the picker so it opens on the requested day.
		date = CalendarHelper.getStartOfDay(year, month, day);
		dp.setDate(date);
		dp.setOnDateChangedListener(onDateChangedListener);
		db = PillBoxDatabaseHelper.getInstance(getBaseContext());
		// Same query range as the date listener, for the day given in the intent.
		List<Record> records = db.getRecordByTimeAndPill(CalendarHelper
				.getStartOfDay(year, month, day).getTimeInMillis(),
				CalendarHelper.getEndOfDay(year, month, day).getTimeInMillis() - 1, null);
		DailyRecordArrayAdapter adapter = new DailyRecordArrayAdapter(context,
				records);
		lv_records.setAdapter(adapter);
		
		sRecordBack = true;
		
	}

	
}
