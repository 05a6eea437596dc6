/*
 * Supplies a 24-cell grid, one cell per hour, for marking which times a reminder uses. Each cell's
 * label starts at the whole hour and is rewritten in place to a quarter-hour time when a matching
 * time exists for that hour. The edited reminder's mTimeRecord is checked first, then the times of
 * the other reminders given to setReminders. Backgrounds tell apart the edited reminder's times,
 * times taken by other reminders and free times. TIME_STRINGS is mutable state belonging to each
 * adapter, shared by getView, setTimeString and getTimeString, so a label can change from one draw
 * to the next.
 */
package com.lorvitec.pillbox.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.utils.ParcelReminder;

import java.util.ArrayList;
import java.util.List;

public class TimeGridAdapter extends BaseAdapter {
	/**
	 * Each entry is "HH:mm" with a two-digit hour, so substring(0, 2) gives the hour and
	 * substring(2, 5) gives ":mm".
	 */
	private String[] TIME_STRINGS = { "00:00", "01:00", "02:00", "03:00",
			"04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00",
			"11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
			"18:00", "19:00", "20:00", "21:00", "22:00", "23:00" };
	private LayoutInflater mLayoutInflater;
	private ParcelReminder mReminderObject;
	/**
	 * Stays null until setReminders receives a non-null list. After that it holds the flattened
	 * times of all the given reminders.
	 */
	private ArrayList<String> mTimeList;
	private List<ParcelReminder> mReminders;

	public TimeGridAdapter(Activity activity, ParcelReminder reminderObject) {
		mLayoutInflater = activity.getLayoutInflater();
		mReminderObject = reminderObject;
	}

	@Override
	public int getCount() {

		return TIME_STRINGS.length;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public Object getItem(int position) {

		return TIME_STRINGS[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		for (int i = 0; i < TIME_STRINGS.length; ++i) {
			String hour = TIME_STRINGS[position].substring(0, 2);
			boolean isFound = false;
			// The label as it currently stands is checked first, then :15, :30 and :45 for the
			// same hour. For example, if mTimeRecord holds "08:30", cell 8 becomes "08:30".
			if (mReminderObject.mTimeRecord.contains(TIME_STRINGS[position])) {
				isFound = true;
			} else if (mReminderObject.mTimeRecord.contains(hour + ":15")) {
				TIME_STRINGS[position] = hour + ":15";
				isFound = true;
			} else if (mReminderObject.mTimeRecord.contains(hour + ":30")) {
				TIME_STRINGS[position] = hour + ":30";
				isFound = true;
			} else if (mReminderObject.mTimeRecord.contains(hour + ":45")) {
				TIME_STRINGS[position] = hour + ":45";
				isFound = true;
			}

			// The other reminders' times are consulted only when the edited reminder has no match
			// for this hour. This branch never checks the whole hour, and with no match the label
			// keeps its current value.
			if (!isFound && mTimeList != null) {
				if (mTimeList.contains(hour+":15")) {
					TIME_STRINGS[position] = hour+":15";
				} else if (mTimeList.contains(hour+":30")) {
					TIME_STRINGS[position] = hour+":30";
				} else if (mTimeList.contains(hour+":45")) {
					TIME_STRINGS[position] = hour+":45";
				}
			}

		}
		if (null == convertView) {
			convertView = mLayoutInflater
					.inflate(R.layout.grid_item_reminder, null);
		}
		TextView tvHour = (TextView) convertView
				.findViewById(R.id.reminder_time);
		// The time is split across two views, so "07:45" shows "07" in one and ":45" in the other.
		tvHour.setText(TIME_STRINGS[position].substring(0, 2));
		TextView tvMinute = (TextView) convertView
				.findViewById(R.id.change_time);
		tvMinute.setText(TIME_STRINGS[position].substring(2, 5));
		// Gives each cell a view id equal to its grid position.
		convertView.setId(position);

		// Own times get the pressed background and other reminders' times get the selected one.
		// Other cells get the plain one.
		if (!mReminderObject.mTimeRecord.isEmpty()
				&& mReminderObject.mTimeRecord.contains(TIME_STRINGS[position])) {
			convertView.setBackgroundResource(R.drawable.bg_edit_grid_item_press);
		} else if (mTimeList != null
				&& mTimeList.contains(TIME_STRINGS[position])) {
			convertView.setBackgroundResource(R.drawable.bg_edit_grid_item_selected);
		} else {
			convertView.setBackgroundResource(R.drawable.bg_edit_grid_item);
		}

		return convertView;
	}

	/**
	 * The position must be 0 to 23, and the new value must keep the "HH:mm" shape because getView
	 * slices labels at fixed offsets.
	 */
	public void setTimeString(int position, String newTimeString) {
		TIME_STRINGS[position] = newTimeString;
	}

	public String getTimeString(int position) {
		return TIME_STRINGS[position];
	}

	/**
	 * A null list is ignored and keeps the previous times. No notifyDataSetChanged is called, so
	 * the grid shows the new times only when it is next redrawn.
	 */
	public void setReminders(List<ParcelReminder> reminders) {
		if (reminders == null) {
			return;
		}

		mTimeList = new ArrayList<String>();
		for (ParcelReminder reminder : reminders) {
			// Splits on single spaces, so "08:00 12:30" gives two entries, while two spaces in a
			// row add an empty string.
			String[] strArr = reminder.mTakenTimes.split(" ");
			for(int i=0;i<strArr.length;i++){
				mTimeList.add(strArr[i]);
			}
		}
	}

}
