/*
 * Feeds a list of Pills into a list view, showing each pill's name in a list_item_medicine row.
 * The adapter keeps the caller's list by reference, so the count and items follow that list.
 * getView inflates a new row on every call, and getItemId returns 0 for every position.
 */
package com.lorvitec.pillbox.db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;

import de.greenrobot.daoexample.Pills;

import java.util.List;

public class MyListAdapter extends BaseAdapter {

	Context mcontext;

	LayoutInflater inflater;
	private List<Pills> mlist;

	public MyListAdapter(Context context,List<Pills> mlist) {
		mcontext = context;
		this.mlist = mlist;

		inflater = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		 	View	view = inflater.inflate(R.layout.list_item_medicine, null);
				 holder = new ViewHolder();

				 holder.name = (TextView) view.findViewById(R.id.pill_name);
				view.setTag(holder);

		holder.name.setText(mlist.get(position).getPill_name());

		return view;
	}

	class ViewHolder {
	  TextView name;


	}
}
