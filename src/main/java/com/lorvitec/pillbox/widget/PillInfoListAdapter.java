/*
 * Feeds a ListView with one row per PillInfo, showing its name, count and unit. Rows are recycled.
 * The first inflation stores a ViewHolder in the row's tag, and later calls take it back and
 * overwrite every field. setPillInfoList swaps the list reference and calls notifyDataSetChanged;
 * a null list counts as empty.
 */
package com.lorvitec.pillbox.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.utils.PillInfo;

import java.util.List;

/**
 * 药物列表的适配器
 */


public class PillInfoListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<PillInfo> mPillInfoList;

    public PillInfoListAdapter(Activity parent) {
        mLayoutInflater = parent.getLayoutInflater();
    }

    @Override
    public int getCount() {
        if (mPillInfoList != null) {
            return mPillInfoList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or a position at or past the end.
        if (mPillInfoList != null && position < getCount()) {
            return mPillInfoList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the layout params on the row's XML root are not
            // applied.
            convertView = mLayoutInflater.inflate(R.layout.list_item_pill_info, null);

            viewHolder = new ViewHolder();
            viewHolder.mTVName = (TextView) convertView.findViewById(R.id.tv_drug_name);
            viewHolder.mTVCount = (TextView) convertView.findViewById(R.id.tv_drug_count);
            viewHolder.mTVUnit = (TextView) convertView.findViewById(R.id.tv_drug_unit);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder set in the branch above.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.mTVName.setText(mPillInfoList == null ? "" : mPillInfoList.get(position).getName());
        viewHolder.mTVCount.setText(mPillInfoList == null ? "" : mPillInfoList.get(position).getCount() + "");
        // Hides count and unit when the count's text is "0", "0.0" or empty; a count printing as
        // 0.0 leaves only the name shown.
        if (viewHolder.mTVCount.getText().equals("0.0") || viewHolder.mTVCount.getText().equals("0") || viewHolder.mTVCount.getText().equals("")) {
            viewHolder.mTVCount.setVisibility(View.GONE);
            viewHolder.mTVUnit.setVisibility(View.GONE);
        } else {
            // 复用的行可能之前被隐藏
            viewHolder.mTVCount.setVisibility(View.VISIBLE);
            viewHolder.mTVUnit.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Keeps the caller's list without copying and redraws the rows at once.
     */
    public void setPillInfoList(List<PillInfo> pillInfoList) {
        mPillInfoList = pillInfoList;
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView mTVName;
        TextView mTVCount;
        TextView mTVUnit;
    }

}
