/*
 * Turns each Record into a list row with a status icon, the pill name with dosage, the scheduled
 * time and a status line with the actual time. The constructor sorts the given list in place by
 * scheduled time, earliest first. getView inflates a new row for every position.
 */
package com.lorvitec.pillbox.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.utils.Record;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DailyRecordArrayAdapter extends ArrayAdapter<Record>{
	private final Context context;
	/**
	 * The same list that is passed to super, so sorting it also reorders the items ArrayAdapter
	 * serves.
	 */
	private final List<Record> records;
	
	public DailyRecordArrayAdapter(Context context,
			List<Record> records) {
		super(context, R.layout.list_item_record, records);
		this.context = context;
		this.records = records;
		// Sorts the caller's list in place; for example, scheduled times of 9:00 and 8:00 end up
		// with 8:00 first.
		Collections.sort(this.records, new Comparator<Record>() {

			@Override
			public int compare(Record lh, Record rh) {
				// Explicit comparisons return -1, 1 or 0 without casting a long difference to int.
				if (lh.getSchuduleTime() < rh.getSchuduleTime())
					return -1;
				else if (lh.getSchuduleTime() > rh.getSchuduleTime()) {
					return 1;
				} else
					return 0;
			}

		});
	}
	@SuppressLint({ "SimpleDateFormat", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call.
		View rowView = inflater.inflate(R.layout.list_item_record, parent, false);
		// "hh" is a 12-hour clock with the AM or PM label added from resources, so 14:05 displays
		// as the pm string followed by "02:05".
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");

		Record r = records.get(position);
		ImageView ic_status = (ImageView) rowView.findViewById(R.id.ic_status);
		// record status codes
		switch (r.getStatus()) {
		// Code 1 gets the on-time icon, 2, 6 and 7 the miss icon, 4 and 5 the question icon; any
		// other code keeps the layout's icon.
		case 1:
			ic_status.setImageResource(R.drawable.ic_record_ontime);
			break;
		case 2:
			ic_status.setImageResource(R.drawable.ic_record_miss);
			break;
		case 4:
			ic_status.setImageResource(R.drawable.ic_record_question);
			break;
		case 5:
			ic_status.setImageResource(R.drawable.ic_record_question);
			break;
		case 6:
			ic_status.setImageResource(R.drawable.ic_record_miss);
			break;
		case 7:
			ic_status.setImageResource(R.drawable.ic_record_miss);
			break;
		}
		
		TextView tv_schedule_time = (TextView) rowView
				.findViewById(R.id.lb_schedule_time);
		TextView tv_status = (TextView) rowView.findViewById(R.id.lb_status);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(r.getTime());

		// AM_PM is 0 for Calendar.AM.
		String amPmString = calendar.get(Calendar.AM_PM) == 0 ? context
				.getResources().getString(R.string.am) : context.getResources()
				.getString(R.string.pm);
		TextView tv_pillname = (TextView) rowView.findViewById(R.id.lb_pillname);
		tv_pillname.setText(r.getPillName() + " " + r.getDosage()
				+ context.getResources().getString(R.string.pill_unit));

		Calendar schedule_Calendar = Calendar.getInstance();
		schedule_Calendar.setTimeInMillis(r.getSchuduleTime());

		StringBuilder sb = new StringBuilder();
		// Snooze and missed-after each show a label only; otherwise one of early, late, on time or
		// missed-before is followed by "@", the actual time and, for missed-before, its date as
		// well.
		if (r.isSnooze()) {
			sb.append(context.getResources().getString(R.string.record_snooze));
		} else {
			if (r.isMissAfter()) {
				sb.append(context.getResources().getString(R.string.record_missafter));
			} else {
				if (r.isEarly()) {
					sb.append(context.getResources().getString(R.string.record_early));
				} else if (r.isLate()) {
					sb.append(context.getResources().getString(R.string.record_late));
				} else if (r.isOnTime()) {
					sb.append(context.getResources().getString(R.string.record_ontime));
				} else if (r.isMissPre()) {
					sb.append(context.getResources().getString(R.string.record_misspre));
				}

				sb.append("@");

				if (r.isMissPre()) {
					SimpleDateFormat sdfDate = new SimpleDateFormat(
							"yyyy.MM.dd");
					// The date is added only for missed-before records, so the day of the actual
					// time is visible.
					sb.append(sdfDate.format(r.getTime()));
				}

				sb.append(amPmString + sdf.format(calendar.getTime()));
			}
		}
		tv_status.setText(sb.toString());

		StringBuilder sbSchdulktime = new StringBuilder();
		// The scheduled-time label uses the schedule calendar, not the actual time shown in the
		// status line.
		if (schedule_Calendar.get(Calendar.AM_PM) == 0) {
			sbSchdulktime.append(context.getResources().getString(R.string.am));
		} else {
			sbSchdulktime.append(context.getResources().getString(R.string.pm));
		}
		tv_schedule_time.setText(sbSchdulktime
				+ sdf.format(schedule_Calendar.getTime()));
		return rowView;
	}

}
