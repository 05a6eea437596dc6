/*
 * Shows the user's own medicines above a list of system medicines, with type-ahead search, adding,
 * renaming and deleting. onCreateView wires the views and fills both lists from
 * PillBoxDatabaseHelper. Until a download has once succeeded, it also fetches both lists from the
 * server on a worker thread. Adding and renaming share one path: the typed name goes into the
 * static map mLvUserItem, modifyTag picks add or rename, and CheckMedicinesTask compares the name
 * with every stored name before onPostExecute writes it locally or sends it to the server. Each
 * server call logs in first on its own thread and reports back through the handlers, which redraw
 * the lists on the main thread.
 */
package com.lorvitec.pillbox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lorvitec.pillbox.activity.BaseApplication;
import com.lorvitec.pillbox.activity.BoxStartActivity;
import com.lorvitec.pillbox.common.ConstantValue;
import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;
import com.lorvitec.pillbox.net.http.HttpUtil;
import com.lorvitec.pillbox.net.http.NetUtil;
import com.lorvitec.pillbox.utils.Util;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the add button; taps and long presses on the user list go
 * to the two listener fields further down instead.
 */
public class FragmentMedicineManager extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * addTag holds the duplicate check's result and stays true while the name matches no stored
	 * user or system medicine. modifyTag is true for an add and false for a rename, and
	 * onPostExecute sets it back to true after every run.
	 */
	private boolean addTag = true, modifyTag = true;
	private AutoCompleteTextView mACTVSearch;
	/**
	 * Passes candidate names to CheckMedicinesTask, keyed by row slot. An add uses the current
	 * count of user medicines, e.g. key 3 when three exist, and a rename uses touchPos. Being
	 * static, it outlives each fragment instance.
	 */
	@SuppressLint("UseSparseArrays")
	public static Map<Long, String> mLvUserItem = new HashMap<Long, String>();
	private ListView mLVUserMedicines, mLVSystemMedicines;

	/**
	 * Position of the row being renamed. It is set on tap and read by the background task and by
	 * onPostExecute, so it must not change while a rename is in flight.
	 */
	public int touchPos = 0;
	public int idDrug = 0;
	protected EditText mEditReInput;
	private LinearLayout mLinearLayoutUserMedicines;
	private TextView mTVTitle;
	private Button mButtonCancel, mButtonOk;
	private ProgressDialog mProgressDialog;

	private PillBoxDatabaseHelper mDbHelper;
	private String mColumns;
	private Handler handler;

	private HttpUtil httpUtil;
	/**
	 * Set by getMedicinesFromNet once the user list (isLoadUerMdes) or the system list
	 * (isLoadNetMdes) has been stored.
	 */
	private boolean isLoadUerMdes = false, isLoadNetMdes = false;

	/**
	 * mUserUrl (type=1) feeds the user's own list and mNetUrl (type=2) the system list in
	 * getMedicinesFromNet; page 0 with pagesize 10000 asks for everything in one page.
	 */
	public static String mUserUrl = ConstantValue.url_listMedicine + "?type=1"
			+ "&page=0&pagesize=10000";
	public static String mNetUrl = ConstantValue.url_listMedicine + "?type=2"
			+ "&page=0&pagesize=10000";
	String mPostUserUrl = ConstantValue.url_saveMedicine;
	private ProgressDialog mGetMedsProDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created here on the main thread, so worker threads can post their toasts to it.
		handler = new Handler();
		httpUtil = new HttpUtil();
		mGetMedsProDlg = null;
		// inflate view
		View v = inflater.inflate(R.layout.medicine_category_list, container,
				false);

		mTVTitle = (TextView) v.findViewById(R.id.tv_fragment_title_text);
		mTVTitle.setText(R.string.choose_pill);

		mACTVSearch = (AutoCompleteTextView) v
				.findViewById(R.id.actv_search_medicine);
		mACTVSearch.setAdapter(new SearchAutoCompleteAdapter(getActivity(),
				R.layout.list_item_autocomp));
		// Filtering starts after the first typed character.
		mACTVSearch.setThreshold(1);

		mButtonCancel = (Button) v.findViewById(R.id.bt_fragment_title_left);
		mButtonCancel.setVisibility(View.INVISIBLE);
		mButtonOk = (Button) v.findViewById(R.id.bt_fragment_title_right);
		mButtonOk.setText(R.string.add_pill);
		mButtonOk.setOnClickListener(this);

		mLVUserMedicines = (ListView) v.findViewById(R.id.lv_user_medicines);
		mLVUserMedicines.setOnItemClickListener(mOnUserMedicinesClickListener);
		mLVUserMedicines
				.setOnItemLongClickListener(mOnUserMedicinesLongClickListener);

		mLVSystemMedicines = (ListView) v.findViewById(R.id.lv_system_mechines);
		mLinearLayoutUserMedicines = (LinearLayout) v
				.findViewById(R.id.ll_user_medicines);

		// create database object
		mDbHelper = PillBoxDatabaseHelper.getInstance(getActivity());
		// Names the column shown in the system list and decides whether search looks up Chinese or
		// English names.
		mColumns = Util.getColumnsNameFromLanguage(getActivity());

		// Gives the application object mloadDateHandler, the same handler that redraws the system
		// list after a download.
		BaseApplication.app.setLoadDateFromFileHandler(mloadDateHandler);

		refreshUserMedicines();
		displaySystemMedicines();
		// The flag is written only after a system list download has been stored, so each new view
		// repeats the download until one succeeds.
		if (!BoxStartActivity.sp.getBoolean("isGetMedicines", false)) {
			getMedicinesFromNet();
		}

		return v;
	}

	@SuppressLint("HandlerLeak")
	Handler mloadDateHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {

			displaySystemMedicines();
			if (isLoadNetMdes && mGetMedsProDlg != null) {
				isLoadUerMdes = false;
				mGetMedsProDlg.dismiss();
				mGetMedsProDlg = null;
			}
		};
	};
	@SuppressLint("HandlerLeak")
	Handler mloadUserMedicinesHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			mLinearLayoutUserMedicines.setVisibility(View.VISIBLE);
			if (((Integer) msg.obj) != null) {
				refreshKeyUpdate(touchPos, mLvUserItem.get((long) touchPos));
			}
			refreshUserMedicines();

		};
	};

	/**
	 * Hides the user section when no rows exist. Otherwise the list is capped at 600 pixels tall
	 * once it holds more than three rows, e.g. four rows get the fixed height and three rows wrap
	 * their content.
	 */
	public void refreshUserMedicines() {

		if (mDbHelper.getCountOfUserMedicines() == 0) {
			mLinearLayoutUserMedicines.setVisibility(View.GONE);
			return;
		} else {
			mLinearLayoutUserMedicines.setVisibility(View.VISIBLE);
			// limit the list height once there are more than three entries
			if (mDbHelper.getCountOfUserMedicines() > 3) {
				mLVUserMedicines.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 600));
			} else {
				mLVUserMedicines.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			Cursor cursor = mDbHelper.fetchAllUserMedicines();
			String[] from = new String[] { "pill_name" };
			int[] to = new int[] { R.id.pill_name };
			SimpleCursorAdapter listAdapter = (SimpleCursorAdapter) mLVUserMedicines
					.getAdapter();
			// The first call builds the adapter; later calls hand the existing one the fresh
			// cursor, and changeCursor closes the cursor it replaces.
			if (listAdapter == null) {
				listAdapter = new SimpleCursorAdapter(getActivity(),
						R.layout.list_item_medicine, cursor, from, to, 0);
				mLVUserMedicines.setAdapter(listAdapter);
			} else {
				listAdapter.changeCursor(cursor);
			}
		}

	}

	public void displaySystemMedicines() {
		// getActivity is null once the fragment is detached, which can happen before a download's
		// message arrives; the list is then left alone.
		if (getActivity() != null) {
			Cursor cursor = mDbHelper.fetchAllSystemMedicines();
			// The XML defined views which the data will be bound to
			int[] to = new int[] { R.id.pill_name };
			// Create the simple cursor adapter to use for binding values into
			// list view
			System.out.println(" madl this.getActivity():"
					+ this.getActivity());
			MyLog.println(" madl cursor:" + cursor);
			MyLog.println(" madl mColumns:" + mColumns.toString());
			MyLog.println(" madl to:" + to.toString());
			// Binds the language column chosen in onCreateView into each row's pill_name view.
			SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(
					getActivity(), R.layout.list_item_medicine, cursor,
					new String[] { mColumns }, to, 0);
			SimpleCursorAdapter oldAdapter = (SimpleCursorAdapter) mLVSystemMedicines.getAdapter();
			// The new adapter is attached before the old cursor is closed, so the list never binds
			// rows from a closed cursor.
			mLVSystemMedicines.setAdapter(dataAdapter);
			// The adapter it replaces closes its cursor.
			if (oldAdapter != null) {
				oldAdapter.changeCursor(null);
			}
		}
	}

	/**
	 * Opens the add dialog. An empty name only shows a toast. Otherwise the name is stored at the
	 * next free slot and checked in the background, and the progress dialog stays up until
	 * onPostExecute.
	 */
	@Override
	public void onClick(View v) {

		final EditText editTextInputName = new EditText(getActivity());

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.add_new_medicine)
				.setMessage(R.string.input_pill_name)
				.setView(editTextInputName)
				.setPositiveButton(R.string.input_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								if (editTextInputName.getText().toString()
										.length() == 0) {
									Toast.makeText(
											getActivity(),
											getResources()
													.getString(
															R.string.tip_fail_add_medicine),
											Toast.LENGTH_SHORT).show();
								} else {
									showProgressDialog(
											true,
											getResources()
													.getString(
															R.string.dlg_wait_add_medicine_msg));
									// The key is the row count at tap time, e.g. 2 with two rows.
									// onPostExecute reads the count again to find the same entry,
									// so the count must not change in between.
									mLvUserItem
											.put(Long
													.valueOf(mDbHelper
															.getCountOfUserMedicines()),
													editTextInputName.getText()
															.toString());
									// modifyTag is not set here; it is already true because every
									// run of the task ends by resetting it.
									new CheckMedicinesTask()
											.execute(new String[] { "" });
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show().setCanceledOnTouchOutside(false);

	}

	/**
	 * Each show replaces mProgressDialog. Hiding dismisses and clears it, and does nothing when
	 * none is shown.
	 */
	private void showProgressDialog(boolean isShow, String msg) {

		if (isShow) {
			mProgressDialog = ProgressDialog
					.show(getActivity(), getResources().getString(
							R.string.dlg_wait_title), msg);
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	/**
	 * Decides whether the candidate name is free. doInBackground only sets addTag; every write
	 * happens in onPostExecute on the main thread, chosen by addTag and modifyTag together.
	 */
	private class CheckMedicinesTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			addTag = true;
			List<String> mListUserMedicine = mDbHelper.getUserMedicines();
			int len = mListUserMedicine.size();
			// Slot of the candidate: the user count for an add, touchPos for a rename.
			long i = len;
			if (!modifyTag)
				i = touchPos;

			// A rename is compared against all user names, its own row included, so keeping the
			// name unchanged counts as a duplicate.
			for (int j = 0; j < len; j++) {
				if (mLvUserItem.get(i).equals(mListUserMedicine.get(j))) {
					addTag = false;
					break;
				}
			}
			if (addTag) {
				List<String> mListSystemMedicine = mDbHelper
						.getSystemMedicines();
				// With no system list the check ends with addTag still true, having compared only
				// against user names.
				if (mListSystemMedicine == null) {
					return null;
				}
				int len1 = mListSystemMedicine.size();

				for (int j = 0; j < len1; j++) {
					if (mLvUserItem.get(i).equals(mListSystemMedicine.get(j))) {
						addTag = false;
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Closes the dialog opened by the add or rename click before the task started.
			mProgressDialog.dismiss();
			// Outcomes: a new name while logged in with a stored user name goes to the server; a
			// new name otherwise is added locally; a free rename updates the row; a taken rename
			// restores the old name; a taken add blanks its slot and warns.
			if (addTag && modifyTag && FragmentSettings.isLogin
					&& !TextUtils.isEmpty(BoxStartActivity.sp.getString("USER_NAME", ""))) {
				// While the user is logged in the server stores it, and its answer becomes the row.
				uploadNewMedicinesToNet(mPostUserUrl,
						mLvUserItem.get(mDbHelper.getCountOfUserMedicines()));
			} else if (addTag && modifyTag) {
				// Reads the slot keyed by the current count, the same key the add click wrote.
				long posItemUser = mDbHelper.getCountOfUserMedicines();
				String nameNew = mLvUserItem.get(posItemUser);

				mDbHelper.addNewMedicine(nameNew);
				mLinearLayoutUserMedicines.setVisibility(View.VISIBLE);
				refreshUserMedicines();

			}

			else if (addTag && !modifyTag) {

				// Column 0 of the adapter row is the local id used for both lookup and update.
				mCursor = (Cursor) mLVUserMedicines.getAdapter().getItem(
						touchPos);
				Map<String, Object> mapCurrentMedicine = mDbHelper
						.checkUserMedicineById(mCursor.getInt(0));
				if (mapCurrentMedicine != null && !mapCurrentMedicine.isEmpty()) {
					// When logged in, the server is told as well, but the local update below runs
					// at once without waiting for its answer.
					if (FragmentSettings.isLogin) {
						updateNewMedicinesToNet(mCursor.getInt(0), mEditReInput.getText()
								.toString(), (Integer) mapCurrentMedicine.get("id"));
					}
					mDbHelper.updateUserMedicineById(mEditReInput.getText()
							.toString(), mCursor.getInt(0));

					refreshKeyUpdate(touchPos, mLvUserItem.get((long) touchPos));
					refreshUserMedicines();
				}
			}

			else if (!addTag && !modifyTag) {

				// Puts the stored name back in the slot, so the map matches the database again
				// after a rejected rename.
				mLvUserItem.put((long) touchPos, mDbHelper.getUserMedicines()
						.get(touchPos));
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.tip_can_not_modify_repeat_medicine_name),
						Toast.LENGTH_SHORT).show();

			}

			else {

				// Clears the slot of the rejected add.
				mLvUserItem.put(
						Long.valueOf(mDbHelper.getCountOfUserMedicines()), "");
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.tip_same_medicine_name),
						Toast.LENGTH_SHORT).show();

			}
			// Returns to add mode for the next task.
			modifyTag = true;
		}

	}

	/**
	 * Supplies the search box with names from the database. resultList is replaced only in
	 * publishResults, and getCount and getItem read it directly rather than the ArrayAdapter's own
	 * storage.
	 */
	private class SearchAutoCompleteAdapter extends ArrayAdapter<String>
			implements Filterable {

		private ArrayList<String> resultList;

		public SearchAutoCompleteAdapter(Context context, int resource) {

			super(context, resource);
		}

		@Override
		public int getCount() {

			return resultList.size();
		}

		@Override
		public String getItem(int position) {

			return resultList.get(position);
		}

		@Override
		public Filter getFilter() {

			Filter filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					FilterResults filterResults = new FilterResults();
					// A null constraint produces empty results, with values left null and count 0.
					if (constraint != null) {
						// This runs on a worker thread: the names go to publishResults, which
						// swaps them in on the thread that reads resultList.
						ArrayList<String> names;
						// Meds_chinese is the column picked for Chinese; any other value searches
						// English names.
						if (mColumns.equals("Meds_chinese")) {
							names = mDbHelper
									.getMedicineChineseNameByFilterString(constraint
											.toString());
						} else {
							names = mDbHelper
									.getMedicineEnglishNameByFilterString(constraint
											.toString());
						}

						// Assign the data to the FilterResults
						filterResults.values = names;
						filterResults.count = names.size();
					}
					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {

					// When values is null the previous list is kept.
					if (results != null && results.values != null) {
						resultList = (ArrayList<String>) results.values;
					}
					// A search with no match invalidates the data set instead of reporting a
					// change.
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};

			return filter;
		}
	}

	@Override
	public void onResume() {

		// Rebuilds the user list before the base class resumes, so rows changed elsewhere show on
		// return.
		refreshUserMedicines();
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * A tap on a user medicine opens a rename dialog, unless its record is missing or synSign is
	 * 2, in which case a toast shows instead.
	 */
	private AdapterView.OnItemClickListener mOnUserMedicinesClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			mEditReInput = new EditText(getActivity());

			// Stored in the shared mCursor field, which onPostExecute also reads.
			mCursor = (Cursor) mLVUserMedicines.getAdapter().getItem(position);
			Map<String, Object> mapCurrentMedicine = mDbHelper
					.checkUserMedicineById(mCursor.getInt(0));
			// Indexed by the same position as the adapter, so getUserMedicines must return rows in
			// the list's order.
			List<String> mListUserMedicine = mDbHelper.getUserMedicines();

			// Only the visible child that is the tapped view opens a dialog; continue moves on to
			// the remaining children, none of which match.
			for (int i = 0; i < mLVUserMedicines.getChildCount(); i++) {

				if (view == mLVUserMedicines.getChildAt(i)) {

					if (mapCurrentMedicine == null || mapCurrentMedicine.isEmpty())
						continue;
					if (((Integer) mapCurrentMedicine.get("synSign")) == 2) {
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.tip_synced_can_not_modify),
								Toast.LENGTH_SHORT).show();
						continue;
					}

					touchPos = position;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(getResources().getString(
							R.string.dlg_modify_medicine_name_title));
					builder.setMessage(getResources().getString(
							R.string.dlg_modify_medicine_name_msg));
					builder.setView(mEditReInput);
					// Prefills the dialog with the current name.
					mEditReInput.setText(mListUserMedicine.get(touchPos));
					builder.setPositiveButton(
							getResources().getString(R.string.input_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Switches the task to rename mode; the typed name goes into
									// the slot keyed by touchPos.
									modifyTag = false;
									showProgressDialog(
											true,
											getResources()
													.getString(
															R.string.dlg_wait_add_modify_msg));
									mLvUserItem.put(Long.valueOf(touchPos),
											mEditReInput.getText().toString());

									new CheckMedicinesTask()
											.execute(new String[] { "" });
								}
							});
					builder.setNegativeButton(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
					dialog.setCanceledOnTouchOutside(false);
				}
			}

		}
	};

	/**
	 * Writes a name into mLvUserItem at the given slot, replacing any earlier entry.
	 */
	public void refreshKeyUpdate(long position, String string) {

		mLvUserItem.put(position, string);
	}

	/**
	 * Confirms and then deletes a user medicine; rows with synSign 2 are refused with a toast.
	 */
	private AdapterView.OnItemLongClickListener mOnUserMedicinesLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The row's id is read at long-press time: the adapter's cursor moves as rows bind, and
			// a refresh closes it, while the dialog is open.
			mCursor = (Cursor) mLVUserMedicines.getAdapter().getItem(position);
			final int medicineId = mCursor.getInt(0);

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(
							getResources().getString(R.string.remove_medicine))
					.setPositiveButton(R.string.ok_delete,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Looked up again on confirm, so a row that vanished while the
									// dialog was open ends the handler quietly.
									Map<String, Object> mapCurrentMedicine = mDbHelper
											.checkUserMedicineById(medicineId);
									if (mapCurrentMedicine == null
											|| mapCurrentMedicine.isEmpty())
										return;
									if (((Integer) mapCurrentMedicine.get("synSign")) == 2) {
										Toast.makeText(
												getActivity(),
												getResources().getString(
														R.string.tip_synced_can_not_remove),
												Toast.LENGTH_SHORT).show();
										return;
									}

									// The server removal runs on its own thread, while the local
									// row is deleted at once below.
									if (FragmentSettings.isLogin) {
										removeUserMedicinesToNet(medicineId,
												(Integer) mapCurrentMedicine.get("id"));
									}
									if (mDbHelper.deleteUserMedicineById(medicineId)) {
										refreshUserMedicines();
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);

			// Returning true consumes the long press, so the tap handler does not also fire.
			return true;
		}
	};
	/**
	 * Shared by the tap, long-press and onPostExecute paths, each of which sets it just before
	 * use.
	 */
	protected Cursor mCursor = null;

	/**
	 * Logs in, posts a new user medicine to the server and stores the
	 * server's reply in the local database.
	 */
	private void uploadNewMedicinesToNet(String url, final String name) {

		// Without a network nothing is sent, and the name is not stored locally either.
		if (!NetUtil.checkNet(getActivity())) {
			handler.post(new Runnable() {
				@SuppressLint("ShowToast")
				public void run() {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.tip_network_error),
							Toast.LENGTH_SHORT).show();
				};
			});
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Every call logs in again with the stored user name and password. The login
				// counts only when it returns status 200 and a token.
				String nzTicket = httpUtil.getAuthorization(BoxStartActivity.sp.getString("USER_NAME", ""), BoxStartActivity.sp.getString("PASSWORD", ""));
				httpUtil.setHeader("Authorization", nzTicket);

				httpUtil.sendPost(ConstantValue.url_login);
				boolean isLoginSuccess = false;
				if (httpUtil.statusCode == 200) {
					if (null != httpUtil.nztoken) {
						isLoginSuccess = true;
					}
				}

				if (isLoginSuccess) {
					httpUtil.setHeader("nztoken", httpUtil.nztoken);

					JSONObject params = new JSONObject();
					try {
						params.put("name", name);
						// localId is "drug_" followed by the current time in milliseconds, and the
						// request body is a JSON array holding this one object.
						params.put("localId", "drug_"+ System.currentTimeMillis());
						String strUserMedicine = httpUtil.sendPost(mPostUserUrl, "["+params.toString()+"]");
						MyLog.println(" madl >>>>> strUserMedicine : " + strUserMedicine);
						JSONObject dataUserMedicine = new JSONObject(strUserMedicine);
						if (dataUserMedicine.getInt("status") == 1) {
							// The server's reply, not the typed name, becomes the local row; a
							// failed insert skips the redraw.
							if (!mDbHelper.addNewMedicine(dataUserMedicine)) {
								return;
							}
							mloadUserMedicinesHandler.sendEmptyMessage(0);
						}

					} catch (JSONException e) {
						// A reply that is not JSON or lacks status is only logged.
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/*
	 * Logs in, sends the renamed user medicine to the server and updates the
	 * local database on success.
	 */
	private void updateNewMedicinesToNet(int col_id, final String name, final Integer id) {
		// Uses the same login flow as the upload, with the server id added to the posted object.
		if (!NetUtil.checkNet(getActivity())) {
			handler.post(new Runnable() {
				@SuppressLint("ShowToast")
				public void run() {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.tip_network_error),
							Toast.LENGTH_SHORT).show();
				};
			});
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				String nzTicket = httpUtil.getAuthorization(
						BoxStartActivity.sp.getString("USER_NAME", ""),
						BoxStartActivity.sp.getString("PASSWORD", ""));
				httpUtil.setHeader("Authorization", nzTicket);

				httpUtil.sendPost(ConstantValue.url_login);
				boolean isLoginSuccess = false;
				if (httpUtil.statusCode == 200) {
					if (null != httpUtil.nztoken) {
						isLoginSuccess = true;
					}
				}

				if (isLoginSuccess) {
					httpUtil.setHeader("nztoken", httpUtil.nztoken);
					JSONObject params = new JSONObject();
					try {
						params.put("name", name);
						params.put("localId", "drug_"+ System.currentTimeMillis());
						params.put("id", id);
						String strUserMedicine = httpUtil.sendPost(mPostUserUrl, "["+params.toString()+"]");
						JSONObject dataUserMedicine = new JSONObject(
								strUserMedicine);

						if (dataUserMedicine.getInt("status") == 1) {
							// On status 1 the local row is written again with the same name
							// onPostExecute already stored.
							if (!mDbHelper.updateUserMedicineById(name, col_id)) {
								return;
							}

							Message msg = new Message();
							// A non-null obj makes mloadUserMedicinesHandler rewrite the touchPos
							// slot.
							msg.obj = id;
							mloadUserMedicinesHandler.sendMessage(msg);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Downloads the system list and then the user's own list. A progress dialog is created only if
	 * none is already showing.
	 */
	private void getMedicinesFromNet() {

		if (!NetUtil.checkNet(getActivity())) {
			handler.post(new Runnable() {
				@SuppressLint("ShowToast")
				@Override
				public void run() {

					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.tip_network_error),
							Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}

		if (mGetMedsProDlg == null) {
			mGetMedsProDlg = ProgressDialog.show(getActivity(), getResources()
					.getString(R.string.dlg_wait_title), getResources()
					.getString(R.string.getting_medicine));
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				String nzTicket = httpUtil.getAuthorization(BoxStartActivity.sp
						.getString("USER_NAME", ""), BoxStartActivity.sp
						.getString("PASSWORD", ""));
				httpUtil.setHeader("Authorization", nzTicket);

				httpUtil.sendPost(ConstantValue.url_login);
				boolean isLoginSuccess = false;
				if (httpUtil.statusCode == 200) {
					if (null != httpUtil.nztoken) {
						isLoginSuccess = true;
					}
				}

				boolean res = false;
				if (isLoginSuccess) {
					httpUtil.setHeader("nztoken", httpUtil.nztoken);

					String strNetMedicine = httpUtil.sendGet(mNetUrl);
					MyLog.println("madl >>> strNetMedicine: " + strNetMedicine);
					// On success the pref stops later views from downloading again, and
					// mloadDateHandler redraws the system list and closes the dialog.
					if (mDbHelper.loadMedicinesFromNet(strNetMedicine)) {
						isLoadNetMdes = true;
						mloadDateHandler.sendEmptyMessage(0);
						SharedPreferences.Editor editor = BoxStartActivity.sp.edit();
						editor.putBoolean("isGetMedicines", true);
						editor.commit();
						res = true;
						BaseApplication.app.sendUpdateReminderHandler(FragmentReminder.REMINDER_LOAD_DATE);
					}
					// The user's own medicines come next (mUserUrl, pref isGetUserMedicines).
					if (mDbHelper.loadUserMedicinesFromNet(httpUtil.sendGet(mUserUrl))) {
						// Reached whenever login worked, whatever became of the system list; this
						// branch sets its own pref and redraws the user list.
						isLoadUerMdes = true;
						BoxStartActivity.sp.edit().putBoolean("isGetUserMedicines", true).commit();
						mloadUserMedicinesHandler.sendEmptyMessage(0);
						BaseApplication.app.sendUpdateReminderHandler(FragmentReminder.REMINDER_LOAD_DATE);
					}
				}
				// When the system list was not stored, because login or loading failed,
				// mloadDateHandler never closes the dialog, so it is closed here.
				if (!res && mGetMedsProDlg != null) {
					// if getting new medicine list fail, close this dialog.
					mGetMedsProDlg.dismiss();
					mGetMedsProDlg = null;
				}
			}

		}).start();
	}

	/*
	 * Logs in, removes the user medicine on the server and deletes it from the
	 * local database on success.
	 */
	private void removeUserMedicinesToNet(int col_id, int id) {

		// Uses the same login flow, with the server id sent in the ids query parameter.
		if (!NetUtil.checkNet(getActivity())) {
			handler.post(new Runnable() {
				@SuppressLint("ShowToast")
				public void run() {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.tip_network_error),
							Toast.LENGTH_SHORT).show();
				};
			});
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				String nzTicket = httpUtil.getAuthorization(BoxStartActivity.sp.getString("USER_NAME", ""), BoxStartActivity.sp.getString("PASSWORD", ""));
				httpUtil.setHeader("Authorization", nzTicket);

				httpUtil.sendPost(ConstantValue.url_login);
				boolean isLoginSuccess = false;
				if (httpUtil.statusCode == 200) {
					if (null != httpUtil.nztoken) {
						isLoginSuccess = true;
					}
				}

				if (isLoginSuccess) {
					httpUtil.setHeader("nztoken", httpUtil.nztoken);

					String strdelMedicineUrl = httpUtil.sendPost(ConstantValue.url_delMedicine+"?ids="+id);
					try {
						JSONObject userMedicineObj = new JSONObject(strdelMedicineUrl);
						MyLog.println(" madl >>>>> strdelMedicineUrl : " + strdelMedicineUrl);
						if (userMedicineObj.getInt("status") == 1) {
							// The long-press handler also deletes the row locally; when this
							// delete reports false, the redraw is skipped.
							if (!mDbHelper.deleteUserMedicineById(col_id)) {
								return;
							}
							mloadUserMedicinesHandler.sendEmptyMessage(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
