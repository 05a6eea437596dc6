/*
 * Shows a list of Meds in list_item_medicine rows, in Chinese or English depending on the type
 * given at construction. When the list view passes in a recycled row, getView reuses it and reads
 * its TextView from the ViewHolder stored as its tag. Otherwise it inflates a new row and tags it.
 */
package com.lorvitec.pillbox.db;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;

import de.greenrobot.daoexample.Meds;

import java.util.List;

public class SystemMedsAdapter extends BaseAdapter {

	Context mcontext;
	List<Meds> mlist;
	LayoutInflater inflater;
	String type;

	public SystemMedsAdapter(Context context, List<Meds> mlist,String type) {
		mcontext = context;
		this.mlist = mlist;
		this.type = type;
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.list_item_medicine,null);
			holder.name = (TextView) convertView.findViewById(R.id.pill_name);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		Log.e("",""+mlist.get(position).getMeds_chinese());
       // type must not be null; only the exact text of GreenDaoTest.COL_MEDS_CHINESE selects the
       // Chinese name, and any other value, such as COL_MEDS_ENGLISH, shows the English one.
       if(type.equals(GreenDaoTest.COL_MEDS_CHINESE)){
		holder.name.setText(mlist.get(position).getMeds_chinese());
	   }else{
		holder.name.setText(mlist.get(position).getMeds_english());
       }
		return convertView;
	}

	class ViewHolder {
	  TextView name;
	}
}
