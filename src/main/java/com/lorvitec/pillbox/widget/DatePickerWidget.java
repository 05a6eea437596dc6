/*
 * Shows one chosen day as yyyy-MM-dd text between a previous-day and a next-day arrow, and lets
 * the day be picked from a dialog. Every path that changes the shared Calendar (setDate, the
 * dialog callback and both arrows) ends in updateDateUI. That method redraws the text, sets the
 * next arrow's state and reports the day to the registered listener. The latest day allowed is the
 * later of the current time and FragmentLog.mMaxTime, used both for the arrow and as the dialog's
 * max date.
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

/**
 * 显示当前选择的日期和前后翻日的组合控件
 */


public class DatePickerWidget extends LinearLayout {

    /**
     * Day being shown. It keeps its time-of-day fields, since the dialog and the arrows change
     * only date fields. After setDate it is the caller's own object, so arrow clicks change it in
     * place.
     */
    private Calendar date;
    private Button buttonDate;
    private ImageButton buttonDateLeft;
    private ImageButton buttonDateRight;

    public DatePickerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_datepicker, this);

        buttonDate = (Button) findViewById(R.id.bt_date);
        buttonDate.setOnClickListener(mOnClickButtonDate);

        buttonDateLeft = (ImageButton) findViewById(R.id.bt_date_left);
        buttonDateLeft.setOnClickListener(mOnClickButtonDateLeft);

        buttonDateRight = (ImageButton) findViewById(R.id.bt_date_right);
        buttonDateRight.setOnClickListener(mOnClickButtonDateRight);

        // Starts at the current instant; the listener is still null here, so this first
        // updateDateUI reports nothing.
        date = Calendar.getInstance();

        updateDateUI();
    }

    /**
     * Stores the reference without copying and refreshes at once, so the listener hears of the new
     * day before this returns.
     */
    public void setDate(Calendar date) {
        this.date = date;
        updateDateUI();
    }

    private void updateDateUI() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        buttonDate.setText(simpleDateFormat.format(date.getTime()));
        long time = System.currentTimeMillis();
        Calendar now = CalendarHelper.getStartOfDay(Math.max(FragmentLog.mMaxTime, time));
        now.add(Calendar.DATE, -1);
        // The right arrow is dimmed and disabled once the shown day (it starts at midnight) is the
        // day of the later of now and FragmentLog.mMaxTime, the dialog's max date, or after it.
        if (now.before(date)) {
            buttonDateRight.setEnabled(false);
            buttonDateRight.setAlpha(0.5f);
        } else {
            buttonDateRight.setEnabled(true);
            buttonDateRight.setAlpha(1f);
        }

        // Month is Calendar's zero-based value, so March arrives as 2.
        if (listener != null) {
            listener.onDateChanged(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        }
    }

    final DatePickerDialog.OnDateSetListener mButtonDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // set(year, month, day) leaves hour and minute unchanged; monthOfYear is already
            // zero-based like Calendar.MONTH.
            date.set(year, monthOfYear, dayOfMonth);
            updateDateUI();
        }
    };

    private OnDateChangedListener listener;

    public static interface OnDateChangedListener {
        public void onDateChanged(int year, int month, int dayOfMonth);
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    private View.OnClickListener mOnClickButtonDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog dialog = new DatePickerDialog(v.getContext(), mButtonDateSetListener, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
            long time = System.currentTimeMillis();
            dialog.getDatePicker().setMaxDate(Math.max(FragmentLog.mMaxTime, time));
            dialog.show();
        }
    };

    private View.OnClickListener mOnClickButtonDateLeft = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The previous arrow has no lower bound. Calendar.add rolls months and years, so 1
            // March minus one day gives the last day of February.
            date.add(Calendar.DATE, -1);
            updateDateUI();
        }
    };

    private View.OnClickListener mOnClickButtonDateRight = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            date.add(Calendar.DATE, 1);
            updateDateUI();
        }
    };
}
