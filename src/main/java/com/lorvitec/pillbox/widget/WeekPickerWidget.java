/*
 * Lets the user pick a week. A centre button shows the week range around the held date and opens a
 * date picker, and two arrow buttons move that date back or forward by seven days. Each change
 * ends in updateDateUI, which recomputes the week bounds through CalendarHelper, relabels the
 * button and reports the bounds to the listener. updateDateUI also disables the forward arrow when
 * the date falls in the same week as the later of now and FragmentLog.mMaxTime. The constructor
 * runs updateDateUI before any listener can be set, so the first week is never reported.
 */
package com.lorvitec.pillbox.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.fragment.FragmentLog;
import com.lorvitec.pillbox.utils.CalendarHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WeekPickerWidget extends LinearLayout {
	private Button buttonDate;
	private ImageButton buttonDateLeft;
	private ImageButton buttonDateRight;
	/**
	 * Can hold any day within the shown week, since only its week affects the label and the
	 * bounds.
	 */
	private Calendar date;

	public interface OnWeekChangedListener {
		void onWeekChanged(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);
	}

	private OnWeekChangedListener listener;

	public WeekPickerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.widget_datepicker, this);
		
		buttonDate = (Button) this.findViewById(R.id.bt_date);
		buttonDate.setOnClickListener(mOnClickButtonDate);
		buttonDateLeft = (ImageButton) this.findViewById(R.id.bt_date_left);
		buttonDateLeft.setOnClickListener(mOnClickButtonDateLeft);
		buttonDateRight = (ImageButton) this.findViewById(R.id.bt_date_right);
		buttonDateRight.setOnClickListener(mOnClickButtonDateRight);
		
		date = Calendar.getInstance();
		updateDateUI();
	}

	public void setOnWeekChangedListener(OnWeekChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * The picker's latest selectable day is the later of the current time and
	 * FragmentLog.mMaxTime, matching the limit updateDateUI enforces on the forward arrow.
	 */
	private OnClickListener mOnClickButtonDate = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			DatePickerDialog dataPicker = new DatePickerDialog(
	        		v.getContext(),
					mButtonDateSetListener,
					date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			long nowTime = System.currentTimeMillis();
			dataPicker.getDatePicker().setMaxDate((nowTime > FragmentLog.mMaxTime)? nowTime : FragmentLog.mMaxTime);
			dataPicker.show();
		}
	};
		
	/** 日期選擇對話框選定日期事件 */
	final DatePickerDialog.OnDateSetListener mButtonDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The chosen date is applied only if the picker view is shown when the callback runs;
			// otherwise the selection is dropped.
			if(view.isShown())
			{
				// Replaces only year, month and day, and keeps the time-of-day fields of date.
				date.set(year, monthOfYear, dayOfMonth);
				updateDateUI();
			}
		}
	};

	/**
	 * Does not call updateDateUI, so the label, the arrow state and the listener stay unchanged
	 * until the caller refreshes them.
	 */
	public void setDate(long millis) {
		date.setTimeInMillis(millis);
	}

	private OnClickListener mOnClickButtonDateLeft = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Calendar.add crosses month and year ends, so stepping back from day 3 of a month
			// lands on a day of the previous month.
			date.add(Calendar.DAY_OF_MONTH, -7);
			updateDateUI();
		}
	};

	private OnClickListener mOnClickButtonDateRight = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// This handler sets no limit of its own, and going further forward is blocked only
			// because updateDateUI disables this button.
			date.add(Calendar.DAY_OF_MONTH, 7);
			updateDateUI();
		}
	};

	public void updateDateUI() {
		// "yy" gives a two-digit year, so the label reads "YY-MM-DD ~ YY-MM-DD" from the week's
		// first day to its last.
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
		Calendar begin = CalendarHelper.getStartOfWeek(date);
		Calendar end = CalendarHelper.getEndOfWeek(date);
		buttonDate.setText(sdf.format(begin.getTime()) + " ~ "+ sdf.format(end.getTime()));
		Calendar nowDate = Calendar.getInstance();
		long nowTime = System.currentTimeMillis();
		nowDate.setTimeInMillis((nowTime > FragmentLog.mMaxTime) ? nowTime : FragmentLog.mMaxTime);
		//檢查是否能按下一週
		if(nowDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)
				&& nowDate.get(Calendar.WEEK_OF_YEAR) == date.get(Calendar.WEEK_OF_YEAR)){
			buttonDateRight.setEnabled(false);
			buttonDateRight.setAlpha(0.5f);
		}else{
			buttonDateRight.setEnabled(true);
			buttonDateRight.setAlpha(1f);
		}
		// Called on every refresh once a listener is set. The months passed to it are zero-based
		// Calendar values.
		if (listener != null) {
			listener.onWeekChanged(begin.get(Calendar.YEAR), begin.get(Calendar.MONTH), begin.get(Calendar.DAY_OF_MONTH), end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
		}

	}
}
