/*
 * Shows a week of medication records as a grid in which each row is one time of day and each row
 * holds a time header followed by seven weekday cells, Sunday through Saturday. setRecordData
 * groups the records first by clock time and then by day of week, and builds the rows from the
 * earliest time to the latest. Each cell shows an icon chosen from its record's status. Clicks on
 * the seven date header buttons or on any record cell become a day offset. That offset is added to
 * the day CalendarHelper.getStartOfWeek returns for the first record in recordList, and the
 * resulting date goes to the date-column listener. Because both click handlers read recordList,
 * clicks do nothing until a non-empty list has been set.
 */
package com.lorvitec.pillbox.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.utils.CalendarHelper;
import com.lorvitec.pillbox.utils.Record;
import com.lorvitec.pillbox.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

@SuppressLint("SimpleDateFormat")
public class RecordTableWidget extends LinearLayout {
	/**
	 * Receives the dates produced by both the header-button handler and the cell handler.
	 */
	private OnDateColumnClickListener onDateColumClickListener;
	private OnTableClickListener onTableClickListener;
	private TableLayout tableLayout;
	private ScrollView scrollView;
	private TextView tv_miss;
	private TextView tv_ontime;
	private TextView tv_question;
	/**
	 * Holds the last list given to setRecordData. Its first element anchors the week for every
	 * click, and a null or empty list turns click reporting off.
	 */
	private List<Record> recordList;

	public interface OnTableClickListener {
		void OnTableClick(int nColumn, int nRow, int status);
	}

	public interface OnDateColumnClickListener {
		void onDateColumnClick(int year, int month, int day);
	}
	
	/**
	 * Maps the id of a header button to a day offset from 0 to 6. Any unknown id falls back to 0,
	 * the same as bt_column0. For example, bt_column3 gives offset 3, which is the fourth day of
	 * the week.
	 */
	private View.OnClickListener onClickButtonDate = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int dayMove = 0;
			switch(v.getId()){
			case R.id.bt_column1:
				dayMove = 1;
				break;
			case R.id.bt_column2:
				dayMove = 2;
				break;
			case R.id.bt_column3:
				dayMove = 3;
				break;
			case R.id.bt_column4:
				dayMove = 4;
				break;
			case R.id.bt_column5:
				dayMove = 5;
				break;
			case R.id.bt_column6:
				dayMove = 6;
				break;
			case R.id.bt_column0:
			default:
				dayMove = 0;
				break;
			}
			if(onDateColumClickListener != null && recordList != null && recordList.size() > 0)
			{
				//取得該周第一天
				Calendar date = CalendarHelper.getStartOfWeek(recordList.get(0).getSchuduleTime());
				// Calendar.add rolls over month and year ends, so day 29 of a 31-day month plus 4
				// gives day 2 of the next month.
				date.add(Calendar.DAY_OF_MONTH, dayMove);
				// The month passed on is Calendar.MONTH, which is zero-based, so January arrives
				// as 0.
				onDateColumClickListener.onDateColumnClick(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			}
		}
	};

	/**
	 * Finds the clicked cell's column by searching for the same view instance and turns it into a
	 * date the same way the header buttons do. The row the cell sits in, which is its time, plays
	 * no part in the result.
	 */
	private View.OnClickListener onClickTableCell = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int nColumn = -1;

			TableRow tr;
			// Scans every cell to find the clicked view. nColumn ends up as the cell's index inside
			// its TableRow. The header cell has no listener, so a clicked
			// cell is always at index 1 or higher.
			for (int i = 0; i < tableLayout.getChildCount(); ++i) {
				tr = (TableRow) tableLayout.getChildAt(i);
				for (int j = 0; j < tr.getChildCount(); ++j) {
					View tc = tr.getChildAt(j);
					if (tc == v) {
						nColumn = j;
						break;
					}
				}
				if (nColumn != -1)
					break;
			}
			// If the view is not found anywhere in the table, nothing is reported.
			if (nColumn != -1) 
			{
				if (onDateColumClickListener != null && recordList != null && recordList.size() > 0)
				{
					// 取得該周第一天
					Calendar date = CalendarHelper.getStartOfWeek(recordList.get(0).getSchuduleTime());
					// 第一欄為時間標題,故減一
					date.add(Calendar.DAY_OF_MONTH, nColumn - 1);
					onDateColumClickListener.onDateColumnClick(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
				}
			}
		}
	};

	/**
	 * Inflates widget_record_table into this layout and wires all seven header buttons to one
	 * shared handler. It then keeps references to the table, the scroll view and the three legend
	 * texts.
	 */
	public RecordTableWidget(Context context, AttributeSet attrs) {

		super(context, attrs);

		View layout = inflate(context, R.layout.widget_record_table, this);

		tableLayout = (TableLayout) layout.findViewById(R.id.tbl_record);
		TextView bt_column0 = (TextView) findViewById(R.id.bt_column0);
		bt_column0.setOnClickListener(onClickButtonDate);
		TextView bt_column1 = (TextView) findViewById(R.id.bt_column1);
		bt_column1.setOnClickListener(onClickButtonDate);
		TextView bt_column2 = (TextView) findViewById(R.id.bt_column2);
		bt_column2.setOnClickListener(onClickButtonDate);
		TextView bt_column3 = (TextView) findViewById(R.id.bt_column3);
		bt_column3.setOnClickListener(onClickButtonDate);
		TextView bt_column4 = (TextView) findViewById(R.id.bt_column4);
		bt_column4.setOnClickListener(onClickButtonDate);
		TextView bt_column5 = (TextView) findViewById(R.id.bt_column5);
		bt_column5.setOnClickListener(onClickButtonDate);
		TextView bt_column6 = (TextView) findViewById(R.id.bt_column6);
		bt_column6.setOnClickListener(onClickButtonDate);
		
		scrollView = (ScrollView) this.findViewById(R.id.sroollView);
		tv_miss = (TextView) this.findViewById(R.id.tv_miss);
		tv_ontime = (TextView) this.findViewById(R.id.tv_ontime);
		tv_question = (TextView)this.findViewById(R.id.tv_question);
	}
	
	/**
	 * Each legend text gets a ": " prefix, so "3" is shown as ": 3".
	 */
	public void setIconIndicateText(String ontime, String question, String miss){
		tv_ontime.setText(": "+ontime);
		tv_question.setText(": "+question);
		tv_miss.setText(": "+miss);
	}

	public void setOnColumnClickListener(OnDateColumnClickListener listener) {
		this.onDateColumClickListener = listener;
	}
	public void setOnTableClickListener(OnTableClickListener listener) {
		this.onTableClickListener = listener;
	}

	/**
	 * Removes the rows but leaves recordList untouched, so header clicks still resolve dates
	 * against the previous list.
	 */
	public void clearRecordData() {
		tableLayout.removeAllViews();
	}

	/**
	 * Rebuilds the table from scratch each time it is called. The list is stored before the empty
	 * check, so passing null or an empty list also turns off date clicks.
	 */
	public void setRecordData(final List<Record> list) {
		tableLayout.removeAllViews();
		recordList = list;
		if (list == null || list.size() == 0)
			return;


		// The outer key is the time of day and the inner key is Calendar.DAY_OF_WEEK, which runs
		// from 1 for Sunday to 7 for Saturday. The comparator uses natural integer order, so rows
		// come out with the earliest time first.
		TreeMap<Integer, TreeMap<Integer, Record>> treeMap = new TreeMap<Integer, TreeMap<Integer, Record>>(
				new Comparator<Integer>() {
					public int compare(Integer obj1, Integer obj2) {
						return obj1.compareTo(obj2);
					}
				});
		for (final Record record : list) {

			// Formatting to HH:mm:ss and parsing the result back drops the date and keeps only the
			// clock time on a single fixed day. Records at 08:30:00 on any day therefore share one
			// key, and the millisecond value of less than one day fits in an int.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			Integer time = null;
			try {
				String timeStr = sdf.format(record.getSchuduleTime());
				// 只取排程時間的時分秒轉為數字
				time = (int) sdf.parse(timeStr).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
				// A record whose time cannot be parsed back is skipped and leaves no cell.
				continue;
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(record.getSchuduleTime());
			Integer weekDay = cal.get(Calendar.DAY_OF_WEEK);

			TreeMap<Integer, Record> rowMap = treeMap.get(time);
			if (rowMap == null) {
				rowMap = new TreeMap<Integer, Record>();
				treeMap.put(time, rowMap);
			}

			// If two records share both the same time and the same weekday, the later one in the
			// list replaces the earlier one in that cell.
			rowMap.put(weekDay, record);
		}

		for (TreeMap<Integer, Record> row : treeMap.values()) {
			TableRow tablerow = createRowInTable();

			// The header takes its label from the row's record with the lowest weekday. Every
			// record in a row shares the same clock time down to the second, so any of them would
			// give the same label.
			addHeaderToRow(tablerow, (Record) row.values().toArray()[0]);
			// Seven cells are always added, with null for days that have no record. This keeps
			// each column lined up with its weekday, with Sunday at child index 1.
			for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; ++i) {
				Record record = row.get(i);
				addRecordToRow(tablerow, record);
			}
		}
	}

	private TableRow createRowInTable() {
		TableRow row = new TableRow(this.getContext());
		tableLayout.addView(row);
		return row;
	}

	private void addHeaderToRow(TableRow row, Record record) {
		TextView head = new TextView(this.getContext());
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		// Width 0 together with weight 1 splits the row equally, so the header and each of the
		// seven cells take one eighth of the width.
		params.width = 0;
		params.height = TableRow.LayoutParams.MATCH_PARENT;
		params.setMargins(0, 0, 0, 1);
		params.weight = 1F;
		head.setLayoutParams(params);
		head.setBackgroundColor(Color.WHITE);
		head.setGravity(Gravity.CENTER);
		// "hh" is a 12-hour clock, so the am or pm string supplies which half of the day it is.
		// For example, 13:15 shows the pm label above "01:15".
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(record.getSchuduleTime());
		if (cal.get(Calendar.AM_PM) == Calendar.AM) {
			head.setText(getResources().getString(R.string.am) + "\n" + sdf.format(cal.getTime()));
		}else{
			head.setText(getResources().getString(R.string.pm) + "\n" + sdf.format(cal.getTime()));
		}
		row.addView(head);
	}

	/**
	 * Adds one white cell 36dp high. The cell is clickable even when it is empty, and a null
	 * record leaves it without an image.
	 */
	private void addRecordToRow(TableRow row, Record record) {
		ImageView cell = new ImageView(this.getContext());
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.width = 0;
		params.height = Util.getPxFromDip(this.getContext(), 36);
		params.setMargins(1, 0, 0, 1);
		params.weight = 1F;
		cell.setLayoutParams(params);
		cell.setBackgroundColor(Color.WHITE);
		cell.setOnClickListener(onClickTableCell);
		if ( record != null ){
		    // Status 1 shows the on-time icon, 2, 6 and 7 show the miss icon, and 4 and 5 show the
		    // question icon. Any other status, including 3, shows no icon.
		    switch (record.getStatus()) {
			case 1:
				cell.setImageResource(R.drawable.ic_record_ontime);
				break;
			case 2:
				cell.setImageResource(R.drawable.ic_record_miss);
				break;
			case 4:
				cell.setImageResource(R.drawable.ic_record_question);
				break;
			case 5:
				cell.setImageResource(R.drawable.ic_record_question);
				break;
			case 6:
				cell.setImageResource(R.drawable.ic_record_miss);
				break;
			case 7:
				cell.setImageResource(R.drawable.ic_record_miss);
				break;
			default:
				break;
			}
		}
		row.addView(cell);
	}

}
