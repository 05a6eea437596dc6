/*
 * Feeds a list view with one row per ParcelReminder, showing its name, times, repeat days, dosage
 * and note. setReminderList swaps in the backing list and triggers a redraw, and until it is
 * called the adapter reports zero rows. Rows reuse their views through a ViewHolder stored in each
 * view's tag.
 */
package com.lorvitec.pillbox.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.utils.ParcelReminder;

import java.util.List;

@SuppressLint("InflateParams")
public class ReminderListAdapter extends BaseAdapter {

	private Activity mActivity;
	/**
	 * Stays null until setReminderList is called. getCount treats null as empty, so list views
	 * request no rows before that.
	 */
	List<ParcelReminder> mReminderList;

	public ReminderListAdapter(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public int getCount() {

		return mReminderList == null ? 0 : mReminderList.size();
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public Object getItem(int position) {
		Log.e("position", position + "");
		Log.e("position", mReminderList + "");
		return mReminderList == null ? null : mReminderList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// The first time a view is needed, list_item_reminder is inflated without a parent and its
		// five TextViews are cached in a holder on the tag. Recycled views take the holder from
		// the tag and skip the lookups.
		if (null == convertView) {
			convertView = this.mActivity.getLayoutInflater().inflate(
					R.layout.list_item_reminder, null);
			holder = new ViewHolder();
			holder.mTVName = (TextView) convertView.findViewById(
					R.id.list_item_pill_name);
			holder.mTVTime = (TextView) convertView.findViewById(
					R.id.list_item_pill_time);
			holder.mTVDosage = (TextView) convertView.findViewById(
					R.id.list_item_pill_dosage);
			holder.mTVNote = (TextView) convertView.findViewById(
					R.id.list_item_pill_note);
			holder.mTVRepeat = (TextView) convertView.findViewById(
					R.id.list_item_pill_repeat);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Resources res = mActivity.getResources();
		
		ParcelReminder object = mReminderList.get(position);

		holder.mTVName.setText(object.mPillName);
		holder.mTVTime.setText(object.mTakenTimes);
		
		holder.mTVRepeat.setText(res.getString(R.string.repeat) + " :  " + object.mDaysOfWeeks.toString(mActivity));
		holder. mTVDosage.setText(res.getString(R.string.dosage) + " :  " + object.mDosage);
		String note = "";
		// The note is left blank when it is null or is the literal text "null", so in both cases
		// only the note label and separator are shown.
		if( object.mNote != null && !object.mNote.equals("null"))
			note = object.mNote;
		holder. mTVNote.setText(res.getString(R.string.note) + " :  " + note);
		return convertView;
	}

	class ViewHolder {
		TextView mTVName;
		TextView mTVTime;
		TextView mTVDosage;
		TextView mTVNote;
		TextView mTVRepeat;
	}

	/**
	 * Keeps the caller's list itself and not a copy, so later changes to that list appear only
	 * after another notifyDataSetChanged.
	 */
	public void setReminderList(final List<ParcelReminder> reminderList) {
		mReminderList = reminderList;
		Log.e("reminderList", reminderList + "");
		this.notifyDataSetChanged();
	}
}
