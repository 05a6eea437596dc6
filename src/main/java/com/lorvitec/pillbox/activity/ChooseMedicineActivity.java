/*
 * Lets the user pick a medicine by tapping a row in the user list or the system list, or by typing
 * a name with auto-complete, and returns the choice to the caller as an Intent result. A row tap
 * fills the search box, records which list it came from along with its position and id, and locks
 * the box, so OK can return at once. Typed text is instead looked up by SureMedicinesTask on a
 * background thread, first among user medicines and then among system medicines, before returning.
 * The add button stages a new name in FragmentMedicineManager.mLvUserItem, and CheckMedicinesTask
 * checks it for duplicates before inserting it and refreshing the user list. The fields mTag,
 * isUser, user_pos and mMid carry results from the background work to onPostExecute and into the
 * result extras.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.fragment.FragmentMedicineManager;
import com.lorvitec.pillbox.fragment.FragmentReminder;
import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.utils.Util;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @brief ADD Remind choose pill type activity.
 *
 */
public class ChooseMedicineActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Used as the log tag when the search filter publishes results.
	 */
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Keys of the result extras: the chosen name, whether it came from user medicines, the user
	 * row value, and mMid.
	 */
	public static final String KEY_SELECTION = "pill_selection";
	private boolean isUser = false;
	public static final String USER_TAG = "user_tag";
	/**
	 * Sent under USER_VAULE: the _id column after a row tap, or the value of
	 * getUserMedicinesIdByName after a typed lookup.
	 */
	private int user_pos;
	public static final String USER_VAULE = "user_vaule";
	public static final String MID = "mid";
	
	private TextView mTVTitle;
	private Button mButtonCancel;
	private Button mButtonOk;
	private LinearLayout mLinearLayoutUserMedicines;
	private AutoCompleteTextView mACTVSearch;
	
    private PillBoxDatabaseHelper mDbHelper;
    private ListView mLVUserMedicines;
    private ListView mLVSystemMedicines;
    
    private ProgressDialog mProgressDialog;
   
    
    /**
     * The typed name captured when OK is pressed, so the background lookup reads a fixed value
     * rather than the live text box.
     */
    private String mSureName = null;
    /**
     * Set by both tasks on the worker thread and read in their onPostExecute: true means the name
     * was not found in either list.
     */
    private boolean mTag;
    
    /**
     * Set by a row tap, after which OK returns the stored selection without a database lookup.
     */
    private boolean mSystemMedicineTag = false;
    
    public static final int RESULT_CODE_SELECT_MEDICINE = 0;
    
    /**
     * Language-dependent system medicine column; it is both the display column of the system list
     * and the switch between Chinese and English search.
     */
    String mColumns = null;
    /**
     * Stays -1 until a row is tapped or a typed name is found in a list.
     */
    private int mMid = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medicine_category_list);
        
        mTVTitle = (TextView)findViewById(R.id.tv_fragment_title_text);
        mTVTitle.setText(R.string.type);
        
        mACTVSearch = (AutoCompleteTextView)findViewById(R.id.actv_search_medicine);
        // A threshold of 1 makes suggestions appear after the first typed character.
        mACTVSearch.setAdapter(new SearchAutoCompleteAdapter(this,R.layout.list_item_autocomp));
        mACTVSearch.setThreshold(1);
        
        mButtonCancel = (Button)findViewById(R.id.bt_fragment_title_left);
        mButtonCancel.setText(R.string.cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChooseMedicineActivity.this.finish();
			}
		});
        
        mButtonOk = (Button)findViewById(R.id.bt_fragment_title_right);
        mButtonOk.setText(R.string.input_ok);
        mButtonOk.setOnClickListener(mOnSureClick);
        
        findViewById(R.id.bt_add_medicine).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_add_medicine).setOnClickListener(mOnAddMedicineClick);
        mLinearLayoutUserMedicines = (LinearLayout)findViewById(R.id.ll_user_medicines);
        mLVUserMedicines = (ListView) findViewById(R.id.lv_user_medicines);
        mLVUserMedicines.setOnItemClickListener(this);
        mLVSystemMedicines = (ListView) findViewById(R.id.lv_system_mechines);
        mLVSystemMedicines.setOnItemClickListener(this);
        
        // Both lists are filled from the shared helper before any user interaction.
        mDbHelper = PillBoxDatabaseHelper.getInstance(this);
        mColumns = Util.getColumnsNameFromLanguage(this);
        refreshUserMedicines();
        displaySystemMedicines();
    }
    
    private View.OnClickListener mOnAddMedicineClick = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			final EditText editTextInputName = new EditText(ChooseMedicineActivity.this);
			 new AlertDialog.Builder(ChooseMedicineActivity.this)
             .setTitle(R.string.add_new_medicine)
             .setMessage(R.string.input_pill_name)
             .setView(editTextInputName)             
             .setPositiveButton(
                     R.string.input_ok,
                     new DialogInterface.OnClickListener() {

                         public void onClick(DialogInterface dialog,
                                         int whichButton) {
                                 // An empty name only shows a failure toast and adds nothing.
                                 if(editTextInputName.getText().toString().length() == 0||editTextInputName.getText().toString()==null){
                              	   Toast.makeText(ChooseMedicineActivity.this, 
                              			   getResources().getString(R.string.tip_fail_add_medicine), 
                              			   Toast.LENGTH_SHORT).show();
                                 }else{
                              	    showProgressDialog(true, getResources().getString(R.string.dlg_wait_add_medicine_msg));
                                	// The name is staged under the current user medicine count;
                                	// CheckMedicinesTask reads it back under the size of
                                	// getUserMedicines(), so with 3 user medicines it is stored
                                	// and read under key 3.
                                	FragmentMedicineManager.mLvUserItem.put(mDbHelper.getCountOfUserMedicines(), editTextInputName.getText().toString());
                                	// The wait dialog opened above is dismissed in the task's
                                	// onPostExecute.
                                	new CheckMedicinesTask().execute("");
                                 }
                           }
                 }).setNegativeButton(R.string.cancel,
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog,
                                             int whichButton) {
                         }
                 }).show();	
		}
	 };
		
	 private View.OnClickListener mOnSureClick = new View.OnClickListener() {
		 
		@Override
		public void onClick(View v) {
			// An empty box shows a toast and nothing is returned.
			if (mACTVSearch.getText().toString().length() == 0) {
				Toast.makeText(ChooseMedicineActivity.this, 
						getResources().getString(R.string.tip_empty_medicine_name), 
						Toast.LENGTH_SHORT).show();
			}
			else if (mSystemMedicineTag) {
				// After a row tap, onItemClick has already filled isUser, user_pos and mMid, so
				// they are sent as they are.
				Intent intent = new Intent();
				intent.putExtra(KEY_SELECTION, mACTVSearch.getText().toString());
				intent.putExtra(USER_TAG, isUser);
				intent.putExtra(USER_VAULE, user_pos);
				intent.putExtra(MID, mMid);
				ChooseMedicineActivity.this.setResult(RESULT_CODE_SELECT_MEDICINE, intent);
				ChooseMedicineActivity.this.finish();
			}
			else {
				// Typed or auto-completed text must be matched against the lists before it can be
				// returned.
				mSureName = mACTVSearch.getText().toString();
				showProgressDialog(true, getResources().getString(R.string.dlg_wait_add_remind_msg));
				new SureMedicinesTask().execute("");
			}
		}
	};
	
    /**
     * Hides the user section when it is empty, caps the list at 600 pixels when it has more than 3
     * rows, and otherwise wraps its content; later calls swap the cursor into the existing
     * adapter.
     */
    private void refreshUserMedicines() {
    	// This early return leaves the adapter untouched; CheckMedicinesTask makes the section
    	// visible again before calling this method.
    	if (mDbHelper.getCountOfUserMedicines() == 0) {
    		mLinearLayoutUserMedicines.setVisibility(View.GONE);
    		return;
    	}
    	
    	if (mDbHelper.getCountOfUserMedicines() > 3) {
    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600);
			mLVUserMedicines.setLayoutParams(layoutParams);		
		}
		else {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mLVUserMedicines.setLayoutParams(layoutParams);	
		}
    	
    	Cursor cursor = mDbHelper.fetchAllUserMedicines();
    	String[] from = { "pill_name" };
        int[] to = { R.id.pill_name };
        SimpleCursorAdapter userMedicines = (SimpleCursorAdapter) mLVUserMedicines.getAdapter();
      
        if (userMedicines == null) {
            userMedicines = new SimpleCursorAdapter(
                    this, R.layout.list_item_medicine, cursor, from, to, 0);
            mLVUserMedicines.setAdapter(userMedicines);
        } else {
        	// changeCursor closes the previous cursor, so each refresh does not leave the old one
        	// open.
        	userMedicines.changeCursor(cursor);
        }
    }
    
    /**
     * Binds the language column held in mColumns, so system names show in the UI language.
     */
    private void displaySystemMedicines() {
    	Cursor cursor = mDbHelper.fetchAllSystemMedicines();
        int[] to = new int[] { R.id.pill_name };
        
        SimpleCursorAdapter systemMedicines = new SimpleCursorAdapter(
                this, R.layout.list_item_medicine, cursor,
                new String[] { mColumns }, to, 0);
        mLVSystemMedicines.setAdapter(systemMedicines);
    }
    
    /**
     * true opens a new dialog and keeps a reference to it; false dismisses it and clears the
     * reference.
     */
    private void showProgressDialog(boolean bShow, String message) {
		if (bShow) {
			mProgressDialog = ProgressDialog.show(this, 
					getResources().getString(R.string.dlg_wait_title), 
					message);

		} else {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
    
    /**
     * Finds mSureName by exact, case-sensitive equality, first among user medicine names and then
     * among system names; the first match wins.
     */
    private class SureMedicinesTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
			// Reset on every run so that values from an earlier tap or search do not carry over.
			user_pos = 0;
			isUser = false;
			mTag = true;
			List<String> userMedicineList = mDbHelper.getUserMedicines();
			int userMedicineCount = userMedicineList.size();
			for (int i=0; i<userMedicineCount; i++) {
				if (mSureName.equals(userMedicineList.get(i))) {
					mTag = false;
					isUser = true;
					user_pos = i;
					// The medicine id, as a tap on this row of the user list gives it.
					Cursor user = mDbHelper.fetchAllUserMedicines();
					user.moveToPosition(i);
					mMid = user.getInt(4);
					user.close();
					break;
				}
			}
			// The system list is searched only when no user medicine matched.
			if (mTag) {
				List<String> systemMedicineList = mDbHelper.getSystemMedicines();
				// A null system list leaves mTag true, which ends in the "no medicine" toast.
				if (systemMedicineList != null) {
					int systemMedicineCount = systemMedicineList.size();
					for (int i=0; i<systemMedicineCount; i++) {
						if (mSureName.equals(systemMedicineList.get(i))) {
							mTag = false;
							// The server id, as a tap on this row of the system list gives it.
							Cursor system = mDbHelper.fetchAllSystemMedicines();
							system.moveToPosition(i);
							// Column 4 is read as text and parsed, as in onItemClick; non-numeric
							// text would throw NumberFormatException.
							mMid = Integer.parseInt(system.getString(4));
							system.close();
							break;
						}
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			if(!mTag){
				Intent intent = new Intent();
				intent.putExtra(KEY_SELECTION, mACTVSearch.getText().toString());
				intent.putExtra(USER_TAG, isUser);
				// user_pos is replaced here by the id looked up by name, for system matches as
				// well, so the list index from doInBackground is not what gets sent.
				user_pos = mDbHelper.getUserMedicinesIdByName(mACTVSearch.getText().toString());
				intent.putExtra(USER_VAULE, user_pos);
				intent.putExtra(MID, mMid);
				ChooseMedicineActivity.this.setResult(ChooseMedicineActivity.RESULT_CODE_SELECT_MEDICINE, intent);
				ChooseMedicineActivity.this.finish();
			}else{
				Toast.makeText(ChooseMedicineActivity.this, 
						getResources().getString(R.string.tip_no_medicine_name), 
						Toast.LENGTH_SHORT).show();
			}			
		}
	}
    
    /**
     * Checks the staged name against user and then system names; mTag stays true only when there
     * is no duplicate, and onPostExecute then inserts it.
     */
    private class CheckMedicinesTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
			mTag = true;
			List<String> userMedicineList = mDbHelper.getUserMedicines();
			int userMedicineCount = userMedicineList.size();
			for (int i=0; i<userMedicineCount; i++) {
				// The staged name is fetched again on each iteration under the key equal to the
				// user medicine count.
				if (FragmentMedicineManager.mLvUserItem.get((long) userMedicineCount).equals(userMedicineList.get(i))) {
					mTag = false;
					break;
				}
			}
			if (mTag) {
				List<String> systemMedicineList = mDbHelper.getSystemMedicines();
				if (systemMedicineList != null) {
					int systemMedicineCount = systemMedicineList.size();
					for (int i=0; i<systemMedicineCount; i++) {
						if (FragmentMedicineManager.mLvUserItem.get((long) userMedicineCount).equals(systemMedicineList.get(i))) {
							mTag = false;
							break;
						}
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			if(mTag){
				// getCountOfUserMedicines still equals the key used when staging, because nothing
				// has been inserted yet at this point.
				mDbHelper.addNewMedicine(FragmentMedicineManager.mLvUserItem.get(mDbHelper.getCountOfUserMedicines()));
				mLinearLayoutUserMedicines.setVisibility(View.VISIBLE);
				refreshUserMedicines();
			}else{
				 // On a duplicate the staged entry is overwritten with an empty string.
				 FragmentMedicineManager.mLvUserItem.put(mDbHelper.getCountOfUserMedicines(), "");
				 Toast.makeText(ChooseMedicineActivity.this, 
						 getResources().getString(R.string.tip_same_medicine_name), 
						 Toast.LENGTH_SHORT).show();
			}			
		}
	}
	
	/**
	 * Required by View.OnClickListener; the buttons use their own listeners instead.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Shared by both lists; parent tells the user list from the system list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A cursor adapter item is the cursor moved to the tapped row.
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
		
		TextView pillNameTV = (TextView)view.findViewById(R.id.pill_name);
		boolean isDone =true;
		
		//检查是否重复添加药种
		List<ParcelReminder> alReminder = BaseApplication.app.getReminderList();
		// Falls back to the database when the application holds no cached reminder list.
		if (alReminder == null) {
			alReminder = mDbHelper.getAllReminders();
		}
		// Walks the first FragmentReminder.mReminderNum reminders; any pill name equal to the
		// tapped row's text clears the box and blocks the selection.
		for(int i=0; i<FragmentReminder.mReminderNum; i++){
			ParcelReminder parcelReminder = alReminder.get(i);
			String pillName = parcelReminder.mPillName;
			if (pillName != null) {
				if (pillName.equals(pillNameTV.getText())) {
					Toast.makeText(this, 
							getResources().getString(R.string.tip_unrepeatable_add),
							Toast.LENGTH_SHORT).show();
					mACTVSearch.setText("");
					isDone =false;
			    }
			}    
		}
		
		if (isDone) {
			// The box shows the tapped name, which OK sends as KEY_SELECTION.
			mACTVSearch.setText(pillNameTV.getText());
			
			if (parent == mLVUserMedicines) {
				// Column positions follow the column order of the user medicine query: 0 (_id) is
				// stored as user_pos and 4 as mMid.
				user_pos = cursor.getInt(0);
				isUser = true;
				mMid = cursor.getInt(4);
				Log.e("mMid", ""+mMid);
			}
			else {
				isUser = false;
				// System rows hold this value as text, so it is parsed.
				mMid = Integer.parseInt(cursor.getString(4));
				Log.e("mMid", ""+mMid);
			}
			
			// The box is made unfocusable so the text cannot be edited after a tap, and OK takes
			// the direct return path.
			mSystemMedicineTag = true;
			mACTVSearch.setFocusable(false);
			mACTVSearch.setFocusableInTouchMode(false);
		}
	}
	
	/**
	 * Keeps its suggestions in resultList rather than in ArrayAdapter's own storage; getCount and
	 * getItem read that list, and the filter replaces it.
	 */
	private class SearchAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
		
		private ArrayList<String> resultList;
	 
	    public SearchAutoCompleteAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	    }
	 
	    @Override
	    public int getCount() {
	        return resultList.size();
	    }
	 
	    @Override
	    public String getItem(int index) {
	        return resultList.get(index);
	    }
	 
	    @Override
	    public Filter getFilter() {
	        Filter filter = new Filter() {
	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) {
	                FilterResults filterResults = new FilterResults();
	                // A null constraint returns empty results with count 0 and leaves resultList
	                // as it was.
	                if (constraint != null) {
	                	if (mColumns.equals("Meds_chinese")) {
	                		resultList = mDbHelper.getMedicineChineseNameByFilterString(constraint.toString());
	                	} else {
	                		resultList = mDbHelper.getMedicineEnglishNameByFilterString(constraint.toString());
	                	}
	                    filterResults.values = resultList;
	                    filterResults.count = resultList.size();
	                }
	                return filterResults;
	            }
	 
	            @Override
	            protected void publishResults(CharSequence constraint, FilterResults results) {
	                // Any match refreshes the dropdown; no match invalidates it, which hides it.
	                if (results != null && results.count > 0) {
	                	MyLog.v(TAG, results.toString());
	                    notifyDataSetChanged();
	                } else {
	                    notifyDataSetInvalidated();
	                }
	            }};
	        return filter;
	    }
	}

}
