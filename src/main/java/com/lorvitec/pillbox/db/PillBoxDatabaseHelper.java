/*
 * Keeps the pill-box app's local SQLite store of nine tables: reminders with their daily times,
 * the user's, bundled and downloaded medicine lists, intake records with a Record_Cash copy, and
 * per-box check points. Rows come from server JSON, from a bundled CSV asset or from the app, and
 * queries over them are answered here. Every method reaches the one writable database that open()
 * caches in the shared helper from getInstance. Two in-memory lists sit beside the tables:
 * reminder times, reset to null on each reminder write so the next read reloads them, and check
 * points kept in box order. Check-point times are computed from the reminder times and later
 * matched back to reminder rows by hour and minute to list the pills due.
 */
package com.lorvitec.pillbox.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorvitec.pillbox.utils.ParcelReminder;
import com.lorvitec.pillbox.utils.PillInfo;
import com.lorvitec.pillbox.utils.Record;
import com.lorvitec.pillbox.utils.ReminderInfo;
import com.lorvitec.pillbox.utils.ReminderTime;
import com.lorvitec.pillbox.utils.Util;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.util.MyLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton SQLiteOpenHelper: the private constructor is reached only through getInstance, and
 * every method below shares the handle that open() caches in mDatabase.
 */
@SuppressLint("SimpleDateFormat")
public class PillBoxDatabaseHelper extends SQLiteOpenHelper {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Context of the first getInstance caller, used to open the CSV asset and to ask Util for the
	 * current language.
	 */
	private Context mContext;

	// 	数据版本
	private static final int DATABASE_VERSION = 29;

	// 	数据库名字
	private static final String DATABASE_NAME = "pillbox.db";

	/**
	 * 提醒表
	 */
	public static final String TABLE_REMINDER = "reminder";
	/**
	 * Same columns as the reminder table with display inserted before upload, so in this table
	 * upload sits at position 14, not 13.
	 */
	public static final String TABLE_REMINDER_DOSAGE = "reminder_DOSAGE";
	/** 提醒时间表 */
	public static final String TABLE_TIME = "time";
	/**
	 * 药品使用记录表
	 */
	public static final String TABLE_RECORD = "Record";
	/**
	 * 缓存使用记录表
	 */
	public static final String TABLE_RECORD_CASH = "Record_Cash";

	/**
	 * Row key used by every table; SQLite assigns it on insert, and replaceReminder stores the new
	 * value back into ParcelReminder.mID.
	 */
	public static final String COL_ID = "_id";
	// TABLE_REMINDER
	public static final String COL_REMINDER_PID = "pid";
	/**
	 * Text key that updateReminderFromNet matches on; replaceReminder writes a fresh "Reminder_"
	 * plus current millis on every save, while loadReminderFromNet keeps the server's localId.
	 */
	public static final String COL_REMINDER_LOCAL_ID = "localId";
	public static final String COL_REMINDER_NET_ID = "net_id";
	public static final String COL_REMINDER_MID = "mid";
	public static final String COL_REMINDER_MEDICINE = "medicine";
	/** 药品名称 */
	public static final String COL_REMINDER_PILL = "pill";
	public static final String COL_REMINDER_TIMES = "times";
	public static final String COL_REMINDER_REPEAT = "repeat";
	public static final String COL_REMINDER_DOSAGE = "dosage";
	public static final String COL_REMINDER_TYPE = "type";
	public static final String COL_REMINDER_NOTE = "note";
	public static final String COL_REMINDER_JUSTFOR_DISPLAY = "display";
	public static final String COL_REMINDER_VERSON = "verson";
	/**
	 * A value of 0 puts a reminder in getUnuploadReminderList; loadReminderFromNet writes 1, and
	 * replaceReminder writes whatever the caller passes.
	 */
	public static final String COL_REMINDER_UPLOAD = "upload";

	//TABLE_TIME
	public static final String COL_TIME_REMINDER_ID = "reminder_id";
	public static final String COL_TIME_HOUR = "hour";
	public static final String COL_TIME_MINUTE = "minute";
	public static final String COL_TIME_REPEAT = "daysofweek";
	public static final String COL_TIME_ENABLE = "enable";
	public static final String COL_TIME_LONG = "time_millis";
	/**
	 * Each time row keeps the original "HH:MM" text beside the parsed hour and minute.
	 */
	public static final String COL_TIME_STRING = "time";

	/**
	 * Cursor positions in a full reminder row, equal to the column order of its CREATE TABLE (_id
	 * 0, pill 1 … upload 13); adding or reordering columns there shifts every value
	 * getUnuploadReminderList reads.
	 */
	public static final int REMINDER_DOSAGE_INDEX = 4;
	public static final int REMINDER_ID_INDEX = 0;
	public static final int REMINDER_LOCAL_ID_INDEX = 9;
	public static final int REMINDER_MEDICINE_INDEX = 10;
	public static final int REMINDER_MID_INDEX = 11;
	public static final int REMINDER_NET_ID_INDEX = 12;
	public static final int REMINDER_NOTE_INDEX = 5;

	public static final int REMINDER_PID_INDEX = 8;

	public static final int REMINDER_PILL_INDEX = 1;
	public static final int REMINDER_REPEAT_INDEX = 3;
	public static final int REMINDER_TIMES_INDEX = 2;
	public static final int REMINDER_TYPE_INDEX = 6;
	public static final int REMINDER_UPLOAD_INDEX = 13;
	public static final int REMINDER_VERSON_INDEX = 7;

	//	TABLE_TIME
	public static final int TIME_DOSAGE_INDEX = 7;
	/**
	 * Positions of the time table's columns; getPillInfoListByCheckPoint also reads them from a
	 * SELECT * join that lists the time table first, so pill is 5 and dosage 7 there as well.
	 */
	public static final int TIME_HOUR_INDEX = 2;
	public static final int TIME_ID_INDEX = 0;
	public static final int TIME_MINUTE_INDEX = 3;
	public static final int TIME_PILL_INDEX = 5;
	public static final int TIME_REMINDER_ID_INDEX = 1;
	public static final int TIME_REPEAT_INDEX = 4;
	public static final int TIME_STRING_INDEX = 6;
	//-------------------------------------------------------
	/**
	 * 用户选择的药品表 用户药品
	 */
	private static final String TABLE_USER_MEDICINES = "pill";
	/**
	 * Text column holding a dense 0-based position for each user medicine; addNewMedicine stores
	 * the current row count and deleteUserMedicine renumbers after a delete.
	 */
	private static final String TABLE_USER_INDEX = "user_pill_index";
	public static final String PILL_NAME = "pill_name";
	public static final String SYN_SIGN = "syn_sign";
	/**
	 * Positions in the pill table: _id 0, user_pill_index 1, pill_name 2, syn_sign 3, Meds_id 4,
	 * Meds_pid 5, local_id 6; PILL_ID_INDEX and USER_PILL_INDEX both point at user_pill_index.
	 */
	public static final int PILL_ID_INDEX = 1;
	public static final int USER_LOCAL_ID = 6;
	private static final String TABLE_USER_LOCAL_ID = "local_id";
	public static final int USER_PILL_PID = 5;
	public static final int USER_PILL_ID = 4;
	public static final int USER_PILL_INDEX = 1;
	public static final int USER_PILL_NAME = 2;
	public static final int USER_SYN_SIGN = 3;
	//--------------------------------------------------
	/** 
	 * 系统中药品表
	 */
	public static final String TABLE_SYSTEM_MEDICINES = "Meds";
	/**
	 * Asset read once into Meds by loadMedicinesTableFromCsv; its first line holds column names.
	 */
	private static final String SYSTEM_MEDICINES_CSV_NAME = "Meds.csv";
	public static final String COL_MEDS_ID = "Meds_id";
	public static final String COL_MEDS_CHINESE = "Meds_chinese";
	public static final String COL_MEDS_ENGLISH = "Meds_english";
	public static final String COL_MEDS_HESD = "Meds_hesd";
	public static final String COL_MEDS_PINYIN = "Meds_pinyin";
	public static final String COL_MEDS_SERVERID = "serverID";
	public static final String COL_MEDS_PID = "Meds_pid";
	/**
	 * Position 5 of a full Meds row is serverID, the column getMedicineNameByMid matches a server
	 * mid against.
	 */
	public static final int SYSTEM_MEDICINES_MID_INDEX = 5;
	//--------------------------------------------------

	//服药记录表
	public static final String COL_RECORD_PILLNAME = "pill_name";
	public static final String COL_RECORD_CURRENTTIME = "current_time";
	public static final String COL_RECORD_TIME = "time";
	public static final String COL_RECORD_SCHEDULE_TIME = "schedule_time";
	public static final String COL_RECORD_DOSAGE = "dosage";
	public static final String COL_RECORD_DATA = "data";
	public static final String COL_RECORD_STATUS = "status";
	public static final String COL_RECORD_TYPE = "type";
	public static final String COL_RECORD_PID = "pid";
	public static final String COL_RECORD_ID = "id";
	public static final String COL_RECORD_COMMENT = "comment";
	/**
	 * Positions in Record and Record_Cash, which share one column list; pid 9, id 10 and comment
	 * 11 have no constants and are not read back into Record objects here.
	 */
	private static final int RECORD_PILLNAME_INDEX = 1;
	private static final int RECORD_CURRENTTIME_INDEX = 2;
	private static final int RECORD_TIME_INDEX = 3;
	private static final int RECORD_SCHEDULE_TIME_INDEX = 4;
	private static final int RECORD_DOSAGE_INDEX = 5;
	private static final int RECORD_DATA_INDEX = 6;
	private static final int RECORD_STATUS_INDEX = 7;
	private static final int RECORD_TYPR_INDEX = 8;
	/**
	 * Check-point positions: _id 0, boxid 1, timestamp 2, enabled 3, flag 4, need_reminder 5,
	 * drug_names 6, drug_counts 7; both check-point loaders read rows by these.
	 */
	private static final String COL_CHECKPOINTS_TIMESTAMP = "timestamp";
	private static final int COL_CHECKPOINTS_TIMESTAMP_INDEX = 2;
	public final static long INVALID_COL_ID_VALUE = -1;
	
	private static final String COL_CHECKPOINTS_BOXID = "boxid";
	private static final int COL_CHECKPOINTS_BOXID_INDEX = 1;

	private static final String COL_CHECKPOINTS_ENABLED= "enabled";
	private static final int COL_CHECKPOINTS_ENABLED_INDEX = 3;

	private static final String COL_CHECKPOINTS_EATEDFLAG = "flag";
	private static final int COL_CHECKPOINTS_EATEDFLAG_INDEX = 4;
	
	private static final String COL_CHECKPOINTS_NEED_REMINDER = "need_reminder";
	private static final int COL_CHECKPOINTS_NEED_REMINDER_INDEX = 5;
	
	private static final String COL_CHECKPOINTS_DRUG_NAMES = "drug_names";
	private static final int COL_CHECKPOINTS_DRUG_NAMES_INDEX = 6;	

	private static final String COL_CHECKPOINTS_DRUG_COUNTS = "drug_counts";
	private static final int COL_CHECKPOINTS_DRUG_COUNTS_INDEX = 7;
	/**药品检查数据表*/
	private static final String TABLE_CHECKPOINTS = "CheckPoints";
	/** 药品网络数据表*/
	public static final String TABLE_NET_MEDICINES = "NetMeds";
	/**
	 * Cached writable handle; null until the first open() and again after close().
	 */
	private SQLiteDatabase mDatabase = null;
	/**
	 * Hour, minute and days rows of the time table; null means stale, and each write to reminders
	 * or times sets it to null so getReminderTimeList reloads.
	 */
	private List<ReminderTime> mReminderTimeList;
	/**
	 * CheckPoints rows in box id order; null forces getCheckPointList to reload. createCheckPoint
	 * and createOnlyCheckPoint append to it as well as to the table.
	 */
	private List<CheckPoint> mCheckPointList;

	/**
	 * Created on the first getInstance call; later calls return it and ignore the context they
	 * pass.
	 */
	private static PillBoxDatabaseHelper mInstance = null;

	private PillBoxDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not yet exist. FLOAT columns get REAL affinity,
		// and LONG, matching no affinity rule, gets NUMERIC, so stored millis still come back as
		// integers.
		db.execSQL("CREATE TABLE " + TABLE_REMINDER + " ("
				+ COL_ID + " INTEGER PRIMARY KEY,"
				+ COL_REMINDER_PILL + " TEXT, "
				+ COL_REMINDER_TIMES + " TEXT, "
				+ COL_REMINDER_REPEAT + " INTEGER, " 
				+ COL_REMINDER_DOSAGE + " FLOAT, "
				+ COL_REMINDER_NOTE + " TEXT, "
				+ COL_REMINDER_TYPE + " INTEGER, "
				+ COL_REMINDER_VERSON + " INTEGER, "
				+ COL_REMINDER_PID + " TEXT, "
				+ COL_REMINDER_LOCAL_ID + " TEXT, "
				+ COL_REMINDER_MEDICINE + " TEXT, "
				+ COL_REMINDER_MID + " INTEGER, "
				+ COL_REMINDER_NET_ID + " INTEGER, "
				+ COL_REMINDER_UPLOAD + " INTEGER);");

		db.execSQL("CREATE TABLE " + TABLE_REMINDER_DOSAGE + " ("
				+ COL_ID + " INTEGER PRIMARY KEY,"
				+ COL_REMINDER_PILL + " TEXT, "
				+ COL_REMINDER_TIMES + " TEXT, "
				+ COL_REMINDER_REPEAT + " INTEGER, " 
				+ COL_REMINDER_DOSAGE + " FLOAT, "
				+ COL_REMINDER_NOTE + " TEXT, "
				+ COL_REMINDER_TYPE + " INTEGER, "
				+ COL_REMINDER_VERSON + " INTEGER, "
				+ COL_REMINDER_PID + " TEXT, "
				+ COL_REMINDER_LOCAL_ID + " TEXT, "
				+ COL_REMINDER_MEDICINE + " TEXT, "
				+ COL_REMINDER_MID + " INTEGER, "
				+ COL_REMINDER_NET_ID + " INTEGER, "
				+ COL_REMINDER_JUSTFOR_DISPLAY + " INTEGER, " 
				+ COL_REMINDER_UPLOAD + " INTEGER);");
		
		db.execSQL("CREATE TABLE " + TABLE_TIME + " ("
				+ COL_ID + " INTEGER PRIMARY KEY,"
				+ COL_TIME_REMINDER_ID + " INTEGER,"
				+ COL_TIME_HOUR + " INTEGER,"
				+ COL_TIME_MINUTE + " INTEGER," 
				+ COL_TIME_REPEAT + " INTEGER," 
				+ COL_REMINDER_PILL + " TEXT,"
				+ COL_TIME_STRING + " TEXT,"
		        + COL_REMINDER_DOSAGE + " FLOAT);");
		// This table is named "pill", the same text as the pill column of reminder and time, and
		// the raw SQL below refers to it by that name.
		db.execSQL("CREATE TABLE " + TABLE_USER_MEDICINES + "(" 
		        + COL_ID + " INTEGER PRIMARY KEY, " 
				+ TABLE_USER_INDEX + " TEXT, " 
		        + PILL_NAME + " TEXT, "//用户自定义的名字
				+ SYN_SIGN + " INTEGER, "
				+ COL_MEDS_ID + " INTEGER, "//关联系统数据库里药品mid
				+ COL_MEDS_PID + " TEXT, "
				+ TABLE_USER_LOCAL_ID + " TEXT);");

		db.execSQL("CREATE TABLE " + TABLE_RECORD + "("
				+ COL_ID + " INTEGER PRIMARY KEY, "
				+ COL_RECORD_PILLNAME + " TEXT, "
				+ COL_RECORD_CURRENTTIME + " LONG, " 
				+ COL_RECORD_TIME + " LONG, " 
				+ COL_RECORD_SCHEDULE_TIME + " LONG, " 
				+ COL_RECORD_DOSAGE + " FLOAT, "
				+ COL_RECORD_DATA + " TEXT, " 
				+ COL_RECORD_STATUS + " INTEGER, " 
				+ COL_RECORD_TYPE + " INTEGER, "
				+ COL_RECORD_PID + " TEXT, "
				+ COL_RECORD_ID + " INTEGER, "
				+ COL_RECORD_COMMENT + " TEXT);");

		db.execSQL("CREATE TABLE " + TABLE_RECORD_CASH + "("
				+ COL_ID + " INTEGER PRIMARY KEY, "
				+ COL_RECORD_PILLNAME + " TEXT, "
				+ COL_RECORD_CURRENTTIME + " LONG, " 
				+ COL_RECORD_TIME + " LONG, " 
				+ COL_RECORD_SCHEDULE_TIME + " LONG, " 
				+ COL_RECORD_DOSAGE + " FLOAT, "
				+ COL_RECORD_DATA + " TEXT, " 
				+ COL_RECORD_STATUS + " INTEGER, " 
				+ COL_RECORD_TYPE + " INTEGER, "
				+ COL_RECORD_PID + " TEXT, "
				+ COL_RECORD_ID + " INTEGER, "
				+ COL_RECORD_COMMENT + " TEXT);");

		// Meds_id is TEXT here but INTEGER in NetMeds; callers read it with getInt, which converts
		// the text.
		db.execSQL("CREATE TABLE " + TABLE_SYSTEM_MEDICINES + "("
				+ COL_ID + " INTEGER PRIMARY KEY, "
				+ COL_MEDS_ID + " TEXT, "
				+ COL_MEDS_CHINESE + " TEXT, " 
				+ COL_MEDS_HESD + " TEXT, " 
				+ COL_MEDS_PINYIN + " TEXT, " 
				+ COL_MEDS_SERVERID + " TEXT, "
				+ COL_MEDS_ENGLISH + " TEXT);");

		// No unique key on boxid or timestamp: the updates below match rows by one or the other
		// and touch every row holding that value.
		db.execSQL("CREATE TABLE " + TABLE_CHECKPOINTS + " ( "
				+ COL_ID + " INTEGER PRIMARY KEY, "
				+ COL_CHECKPOINTS_BOXID + " INTEGER, "
				+ COL_CHECKPOINTS_TIMESTAMP + " LONG, "
				+ COL_CHECKPOINTS_ENABLED + " INTEGER, "
				+ COL_CHECKPOINTS_EATEDFLAG + " INTEGER, "
				+ COL_CHECKPOINTS_NEED_REMINDER + " INTEGER, " 				
				+ COL_CHECKPOINTS_DRUG_NAMES + " TEXT, " 
				+ COL_CHECKPOINTS_DRUG_COUNTS + " TEXT);") ;
		
		db.execSQL("CREATE TABLE " + TABLE_NET_MEDICINES + "("
				+ COL_ID + " INTEGER PRIMARY KEY, "
				+ COL_MEDS_ID + " INTEGER, "
				+ COL_MEDS_CHINESE + " TEXT, " 
				+ COL_MEDS_HESD + " TEXT, " 
				+ COL_MEDS_PINYIN + " TEXT, " 
				+ COL_MEDS_ENGLISH + " TEXT, "
				+ COL_MEDS_PID + " TEXT);");

	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table regardless of oldVersion and rebuilds the empty schema, discarding
		// reminders, records, user medicines and check points alike.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMINDER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMINDER_DOSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_MEDICINES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORD);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORD_CASH);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SYSTEM_MEDICINES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKPOINTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NET_MEDICINES);

		onCreate(db);
	}

	/**
	 * Lazily creates the shared helper; the database itself is opened later by open().
	 */
	public static PillBoxDatabaseHelper getInstance(Context context) {
		if(mInstance == null){
			mInstance = new PillBoxDatabaseHelper(context);
		}
		
		return mInstance;
	}
	/**
	 * 加载从server来的服药历史记录
	 * @param strJson
	 * @return
	 */
	public boolean loadRecordFromNet(String strJson) {
		if(strJson == null){
			return false;
		}
		SQLiteDatabase db = open();
		boolean ret = true;
		try {
			// Expects {"data":[…]} whose items carry medName, takingTime, remindTime, count,
			// status, pid, id and comment; current_time, data and type stay NULL. The first failed
			// insert returns false with earlier rows kept; a JSON error ends the loop, is printed,
			// and the last insert result is returned, true if none failed.
			JSONObject json = new JSONObject(strJson);
			JSONArray jsonArray = json.getJSONArray("data");
			
			int count = jsonArray.length();
			// This format only feeds the two log lines below.
			SimpleDateFormat s = new SimpleDateFormat("yy-MM-dd:hh:mm");
			for(int i = 0; i < count; ++i){
				JSONObject obj = jsonArray.getJSONObject(i);
				
				ContentValues initialValues = new ContentValues();
				
				MyLog.println(" madl >>>>>  remindTime:  " + s.format(obj.getLong("remindTime")));
				MyLog.println(" madl >>>>>  takingTime:  " + s.format(obj.getLong("takingTime")));
				
				initialValues.put(COL_RECORD_PILLNAME, obj.getString("medName"));
				initialValues.put(COL_RECORD_TIME, obj.getLong("takingTime"));
				initialValues.put(COL_RECORD_SCHEDULE_TIME, obj.getLong("remindTime"));
				initialValues.put(COL_RECORD_DOSAGE, (float) obj.getDouble("count"));
				initialValues.put(COL_RECORD_STATUS, obj.getInt("status"));
				initialValues.put(COL_RECORD_PID, obj.getString("pid"));
				initialValues.put(COL_RECORD_ID, obj.getInt("id"));
				initialValues.put(COL_RECORD_COMMENT, obj.getString("comment"));
		
				ret = db.insert(TABLE_RECORD, null, initialValues) != -1;
				if (!ret) {
					return ret;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	public boolean loadMedicinesTableFromCsv() {//加载系统数据库药品表
		// Seeds Meds only while it is empty, so the CSV is parsed once per database;
		// clearSystemMeds empties it and lets the next call reload.
		long count = getCountOfSystemMedicines();//读取Meds表，如果有则返回true
        if (count != 0)
            return true;
        SQLiteDatabase db = open();
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
        try {
        	// The asset is decoded as GBK; the first readLine consumes the header line.
        	inputReader = new InputStreamReader(mContext.getAssets().open(SYSTEM_MEDICINES_CSV_NAME), "GBK");
            reader = new BufferedReader(inputReader);
            String line;
            // read column names
            line = reader.readLine();

            // read values
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                // split drops trailing empty strings, so a line whose last field is empty yields
                // fewer than 7 parts and is logged and skipped: "1,a,b,c,d,e," splits into 6.
                String[] cols = line.split(",");
                if (cols.length != 7) {
                    MyLog.e(TAG, "invalid line: " + line);
                    continue;
                }

                ContentValues initialValues = new ContentValues();
                // Field 4 goes to Meds_english and field 5 to serverID; a seventh field is
                // required by the check above but not stored.
                initialValues.put(COL_MEDS_ID, cols[0]);
                initialValues.put(COL_MEDS_CHINESE, cols[1]);
                initialValues.put(COL_MEDS_HESD, cols[2]);
                initialValues.put(COL_MEDS_PINYIN, cols[3]);
                initialValues.put(COL_MEDS_ENGLISH, cols[4]);
                initialValues.put(COL_MEDS_SERVERID, cols[5]);

                db.insert(TABLE_SYSTEM_MEDICINES, null, initialValues);
            }
            reader.close();
            inputReader.close();
        } catch (Exception e) {
        	// Errors are only logged; true is returned whether or not the load finished, and rows
        	// inserted before the error stay.
        	MyLog.e(TAG, "Fail for loadMedicinesTableFromCsv");
        }
		
		return true;
	}

	public void clearSystemMeds(){//清除系统数据库
		// Empties Meds so a later loadMedicinesTableFromCsv reloads it from the asset.
		open().delete(TABLE_SYSTEM_MEDICINES, null, null);
		getSystemMedicines().clear();
	}
	public boolean loadMedicinesFromNet(String strJson) {//从server加载药品数据,NetMeds表
		if(strJson == null){
			return false;
		}
		SQLiteDatabase db;
		JSONObject json ;
		boolean ret = true ;
		try {
			db = open();
			json = new JSONObject(strJson);
			JSONArray jsonArray = json.getJSONArray("data");
			int count = jsonArray.length();

			// Items need id, name, hesd, pinyin and ename; Meds_pid stays NULL. The first failed
			// insert returns false; a JSON error is printed and the last insert result is
			// returned, so an error on the first item still returns true.
			for(int i = 0; i < count; ++i){
				JSONObject obj = jsonArray.getJSONObject(i);
				ContentValues initialValues = new ContentValues();
				initialValues.put("Meds_id", obj.getInt("id"));
				initialValues.put(COL_MEDS_CHINESE, obj.getString("name"));
				initialValues.put(COL_MEDS_HESD, obj.getString("hesd"));
				initialValues.put(COL_MEDS_PINYIN, obj.getString("pinyin"));
				initialValues.put(COL_MEDS_ENGLISH, obj.getString("ename"));

				ret = db.insert(TABLE_NET_MEDICINES, null, initialValues) != -1;
				if (!ret) {
					return ret;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
//--------------------------常用药品和系统药品-----------------------------------------
	public SQLiteDatabase open() {
		// Opens on first use and keeps the handle, so all methods share one connection; after
		// close() the next call opens a new one.
		if (mDatabase== null) {
			mDatabase = this.getWritableDatabase();//得到数据库
		}

		return mDatabase;
	}

	@Override
	public void close() {
		// Closes and forgets the cached handle, leaving the helper usable through a later open().
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	public long getCountOfUserMedicines() {
		// Row count of the pill table, which addNewMedicine also uses as the next position.
		return DatabaseUtils.queryNumEntries(open(), TABLE_USER_MEDICINES);
	}
	//--------------------------------------------------
	public long getCountOfSystemMedicines() {
		return  DatabaseUtils.queryNumEntries(open(), TABLE_SYSTEM_MEDICINES);
	}

	public Cursor fetchAllUserMedicines() {
		SQLiteDatabase db = open();
		Cursor c = db.query(TABLE_USER_MEDICINES, new String[] {
			COL_ID,
			TABLE_USER_INDEX,
			PILL_NAME,
			SYN_SIGN,
			COL_MEDS_ID,
			COL_MEDS_PID,
			TABLE_USER_LOCAL_ID }, null, null, null, null, null);
		// The cursor comes back already on its first row, or past the end when the table is empty;
		// the caller owns it and closes it.
		if (c != null){
			c.moveToFirst();
		}

		return c;
	}

	public List<String> getUserMedicines() {
		List<String> medicineList = new ArrayList<String>();
		SQLiteDatabase db = open();
		Cursor c = db.query(TABLE_USER_MEDICINES, null, null, null, null, null, null);
		// Names come from pill_name in table order; on an empty table the cursor starts past the
		// end, so the loop adds nothing.
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			medicineList.add(c.getString(USER_PILL_NAME));
			c.moveToNext();
		}

		return medicineList;
	}
	
	public List<Map<String, Object>> getUserMedicinesInfo() {
		List<Map<String, Object>> Infolist = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		SQLiteDatabase db = open();
		Cursor c = db.query(TABLE_USER_MEDICINES, null, null, null, null,
				null, null);
		if(c.moveToFirst()){
			while (!c.isAfterLast()) {
				map = new HashMap<String, Object>();
				// localId is put twice, so the later local_id value replaces the user_pill_index
				// value; "id" here is _id, unlike checkUserMedicine where it is Meds_id.
				map.put("syn_sign", c.getInt(USER_SYN_SIGN));
				map.put("name", c.getString(USER_PILL_NAME));
				map.put("localId", c.getString(USER_PILL_INDEX));
				map.put("id", c.getInt(0));
				map.put("pid", c.getString(USER_PILL_PID));
				map.put("localId", c.getString(USER_LOCAL_ID));
				Infolist.add(map);
				c.moveToNext();
			}
		}
		return Infolist;
	}
	//--------------------------------------------------
	public Cursor fetchAllSystemMedicines() {
		SQLiteDatabase db = open();
		Cursor c = db.query(TABLE_SYSTEM_MEDICINES, new String[] {
			COL_ID,
			COL_MEDS_ID,
			COL_MEDS_CHINESE,
			COL_MEDS_ENGLISH,
			COL_MEDS_SERVERID }, null, null, null, null, null);
		if (c != null){
			c.moveToFirst();
		}
		return c;
	}
	//获得系统中存储的药品名称
	public List<String> getSystemMedicines() {//根据系统当前的语言返回不同的药品名称
		List<String> medicineList = new ArrayList<String>();
		SQLiteDatabase db = open();
		Cursor c = db.query(TABLE_SYSTEM_MEDICINES, new String[] {
				COL_ID,
				COL_MEDS_ID,
				COL_MEDS_CHINESE,
				COL_MEDS_ENGLISH }, null, null, null, null, null);
		c.moveToFirst();
		// The projection is _id, Meds_id, Meds_chinese, Meds_english, so position 2 is the Chinese
		// name and 3 the English one, chosen by the current language.
		int nameColomn = 2;
		if (Util.getLanguageType(mContext) != Util.SIMPLIFIED_CHINESE) {
			nameColomn = 3;
		}

		while (c.isAfterLast() == false) {
			medicineList.add(c.getString(nameColomn));
			c.moveToNext();
		}

		return medicineList;
	}
	//--------------------------------------------------
	public Cursor fetchAllNetMedicines() {
		SQLiteDatabase db = open();
		Cursor c = db.query(TABLE_NET_MEDICINES, new String[] {
				COL_ID,
				COL_MEDS_ID,
				COL_MEDS_CHINESE,
				COL_MEDS_ENGLISH }, null, null, null, null, null);
		if (c != null){
			c.moveToFirst();
		}

		return c;
	}
	//网络药品的名字
	public List<String> getNetMedicines() {
		List<String> medicineList = new ArrayList<String>();
		SQLiteDatabase db = open();
		Cursor c = db.query(TABLE_NET_MEDICINES, new String[] {
				COL_ID,
				COL_MEDS_ID,
				COL_MEDS_CHINESE,
				COL_MEDS_ENGLISH }, null, null, null, null, null);
		c.moveToFirst();
		// Same projection as getSystemMedicines, but over NetMeds: position 2 is the Chinese name,
		// 3 the English one.
		int nameColomn = 2;
		if (Util.getLanguageType(mContext) != Util.SIMPLIFIED_CHINESE) {
			nameColomn = 3;
		}

		while (c.isAfterLast() == false) {
			medicineList.add(c.getString(nameColomn));
			c.moveToNext();
		}

		return medicineList;
	}
	//根据mid返回pill_name或Meds表中对应语言的名称
	private String getMedicineNameByMid(int mid,String language){
		SQLiteDatabase db = open();
		// A non-empty custom pill_name linked to this mid wins; otherwise the Meds column named by
		// language, spliced into the SQL text, is read where serverID equals mid. Returns null
		// when neither query finds a row.
		Cursor cursor = db.rawQuery("select pill_name from pill where Meds_id=?",
				new String[]{Integer.toString(mid)});//这里传递来的是服务器端id
		/*用户自定义名称优先*/
		if (null != cursor && cursor.moveToFirst() && cursor.getString(0) != null && cursor.getString(0).length() > 0){
			return cursor.getString(0);
		} else {//自定义名称不存在
			Cursor cursor1 = db.rawQuery("select "+language+" from Meds where serverID=?",
					new String[]{Integer.toString(mid)});//这里传递来的是服务器端id
			if (null != cursor1 && cursor1.moveToFirst()){
				return cursor1.getString(0);
			}
		}
		
		return null;
	}

	public long getMedicineMidByteName(String name){
		SQLiteDatabase db = open();
		// Exact match on either name column; returns the first row's Meds_id as an int, or -1 when
		// no name matches.
		Cursor cursor = db.rawQuery("select Meds_id from Meds where Meds_chinese=? or Meds_english=?",
				new String[]{name, name});//这里传递来的是名字
		if (null != cursor && cursor.moveToFirst()){
			return cursor.getInt(0);
		}
		
		return -1;
	}
	
	public int getNetMedicinesMidByName(String name,String language){
		SQLiteDatabase db = open();
		// Looks first in pill for a row with this custom name and a non-empty Meds_id, then in
		// NetMeds under the column named by language; -1 when neither holds the name.
		Cursor cursor = db.rawQuery("select Meds_id from pill where pill_name=?",
				new String[]{name});//这里传递来的是名字
		/*用户自定义名称优先*/
		if (null != cursor && cursor.moveToFirst() && cursor.getString(0) != null && cursor.getString(0).length() > 0){
			return cursor.getInt(0);
		} else {//自定义名称不存在
			Cursor cursor1 = db.rawQuery("select Meds_id from NetMeds where "+language+"=?",
					new String[]{name});
			if (null != cursor1 && cursor1.moveToFirst()){
				return cursor1.getInt(0);
			}
		}
		
		return -1;
	}
	public long getCountOfNetMedicines() {
		return DatabaseUtils.queryNumEntries(open(),TABLE_NET_MEDICINES);
	}

	public boolean addNewMedicine(String medicineName) {//添加自定义药品
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		// The new row's position is the current row count: with 3 rows at positions 0–2 it gets
		// "3". syn_sign starts at 0.
		initialValues.put(TABLE_USER_INDEX, Long.toString(getCountOfUserMedicines()));
		initialValues.put(PILL_NAME, medicineName);
		initialValues.put(SYN_SIGN, 0);
		
		return db.insert(TABLE_USER_MEDICINES, null, initialValues) != -1;
	}
	/**
	 * 发送已存储的药品，添加到本地
	 * @param jsonData 从server的json的数据
	 * @return 是否成功添加
	 */
	public boolean addNewMedicine(JSONObject jsonData) {
		if(jsonData == null){
			return false;
		}
		SQLiteDatabase db = open();
		// ret starts false, so an empty data array returns false, while loadUserMedicinesFromNet
		// returns true for one.
		boolean ret = false;
		try {
			JSONArray json = jsonData.getJSONArray("data");
			int count = json.length();
			for(int i = 0; i < count; ++i){
				JSONObject obj = json.getJSONObject(i);
			
				ContentValues initialValues = new ContentValues();
				// The count is re-read for each item, so rows added in one call get consecutive
				// positions: 3 existing rows give 3, 4, 5.
				initialValues.put(TABLE_USER_INDEX, Long.toString(getCountOfUserMedicines()));
				initialValues.put(PILL_NAME, obj.getString("name"));
				initialValues.put(SYN_SIGN, 0);
				initialValues.put(COL_MEDS_ID, obj.getInt("id"));
				initialValues.put(COL_MEDS_PID, obj.getString("pid"));
				initialValues.put(TABLE_USER_LOCAL_ID, obj.getString("localId"));
		
				ret = db.insert(TABLE_USER_MEDICINES, null, initialValues) != -1;
				if (!ret) {
					return ret;
				}
			}
		} catch (JSONException e) {
			// A JSON error returns false, but rows inserted before it stay.
			e.printStackTrace();
			return false;
		}
		return ret;
	}

	/**
	 * 加载从server来的用户存储的历史药品
	 * @param strJson
	 * @return
	 */
	public boolean loadUserMedicinesFromNet(String strJson) {
		if(strJson == null){
			return false;
		}
		// Same row mapping as addNewMedicine(JSONObject), but takes a string, returns true for an
		// empty array, and on a JSON error prints it and returns the last insert result.
		boolean ret = true;
		try {
			SQLiteDatabase db = open();
			JSONObject json = new JSONObject(strJson);
			JSONArray jsonArray = json.getJSONArray("data");
			int count = jsonArray.length();
			
			for(int i = 0; i < count; ++i){
				JSONObject obj = jsonArray.getJSONObject(i);
				ContentValues initialValues = new ContentValues();
				
				initialValues.put(TABLE_USER_INDEX, Long.toString(getCountOfUserMedicines()));
				initialValues.put(PILL_NAME, obj.getString("name"));
				initialValues.put(SYN_SIGN, 0);
				initialValues.put(COL_MEDS_ID, obj.getInt("id"));
				initialValues.put(COL_MEDS_PID, obj.getString("pid"));
				initialValues.put(TABLE_USER_LOCAL_ID, obj.getString("localId"));
		
				ret = db.insert(TABLE_USER_MEDICINES, null, initialValues) != -1;
				if (!ret) {
					return ret;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	public Map<String, Object>  checkUserMedicine(long i){//根据index查看用户选中的药品
		SQLiteDatabase db = open();
		// Looks up by user_pill_index, not _id; an empty map means no row has this position, and
		// "id" holds the linked Meds_id.
		Cursor c = db.query(TABLE_USER_MEDICINES, null, TABLE_USER_INDEX+"=? ",
				new String[] { Long.toString(i) }, null, null, null, null);
		Map<String, Object> map = new HashMap<String, Object>();
		if (c.moveToNext()) {
			map.put("synSign", c.getInt(USER_SYN_SIGN));
			map.put("id", c.getInt(USER_PILL_ID));
			map.put("pid", c.getString(USER_PILL_PID));
			map.put("name", c.getString(USER_PILL_NAME));
			map.put("localId", c.getString(USER_LOCAL_ID));
		}
		c.close();
		
		return map;
	}
	/**
	 * 根据药品id获得用户选中的药品
	 * @param mid
	 * @return
	 */
	public Map<String, Object>  checkUserMedicineById(int mid){
		SQLiteDatabase db = open();
		// Matches _id; in the returned map "id" holds the linked Meds_id, not this _id.
		Cursor c = db.query(TABLE_USER_MEDICINES, null, COL_ID+"=? ",
				new String[] { Integer.toString(mid) }, null, null, null, null);
		// Stays empty when no row has this _id.
		Map<String, Object> map = new HashMap<String, Object>();
		if (c.moveToNext()) {
			map.put("synSign", c.getInt(USER_SYN_SIGN));
			map.put("id", c.getInt(USER_PILL_ID));
			map.put("pid", c.getString(USER_PILL_PID));
			map.put("name", c.getString(USER_PILL_NAME));
			map.put("localId", c.getString(USER_LOCAL_ID));
		}
		
		return map;
	}
	public boolean deleteUserMedicine(long rowId) {//删除自定义药品
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		// Expects a row at this position; a row whose syn_sign is 2 is left in place and false is
		// returned.
		Cursor cu = db.query(TABLE_USER_MEDICINES, null, TABLE_USER_INDEX+"=? ", 
				new String[] {Long.toString(rowId)}, null, null, null, null);
		cu.moveToNext();
		long synSign = cu.getLong(USER_SYN_SIGN);
		if(synSign == 2)
			return false;
		
		db.delete(TABLE_USER_MEDICINES, TABLE_USER_INDEX+" =? ", new String[] { Long.toString(rowId) });
		
		// Rows above the deleted position move down one, keeping positions 0..n-1: deleting 1 from
		// 0,1,2,3 turns 2 into 1 and 3 into 2. CAST compares the TEXT positions as numbers, so
		// "10" counts as above "9".
		Cursor c = db.query(TABLE_USER_MEDICINES, null, "CAST(" + TABLE_USER_INDEX + " AS INTEGER)>=? ", 
				new String[] {Long.toString(rowId + 1)}, null, null, null, null);
		long cur = rowId;
		while (c.moveToNext()) {
			cur = c.getLong(PILL_ID_INDEX);
			initialValues.put(TABLE_USER_INDEX, Long.toString(cur - 1));
			db.update(TABLE_USER_MEDICINES, initialValues, TABLE_USER_INDEX + "=" + Long.toString(cur), null);
		}
		
		return true;
	}
	
	public boolean deleteUserMedicineById(int id) {
		SQLiteDatabase db = open();
		// Deletes by _id and returns false when no row has it; positions of the other rows are not
		// renumbered, so a gap can remain.
		Cursor cu = db.query(TABLE_USER_MEDICINES, null, COL_ID+"=? ", 
				new String[] {Integer.toString(id)}, null, null, null, null);
		if (cu.moveToNext()){
			if (cu.getColumnCount() > 0){
				db.delete(TABLE_USER_MEDICINES, COL_ID+" =? ", new String[]{Integer.toString(id)});
				return true;
			}
			
		}
		
		return false;
	}
	public boolean updateUserMedicine(String medicineName, long rowId) {//更新药品名字
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		
		// Expects a row at this position. syn_sign is read only to be written back unchanged, and
		// the position is rewritten with its own value, so in effect only pill_name changes.
		Cursor cu = db.query(TABLE_USER_MEDICINES, null, TABLE_USER_INDEX+"=? ", 
				new String[] {Long.toString(rowId)}, null, null, null, null);
		cu.moveToNext();
		long synSign = cu.getInt(USER_SYN_SIGN);
		initialValues.put(TABLE_USER_INDEX, Long.toString(rowId));
		initialValues.put(PILL_NAME, medicineName);
		initialValues.put(SYN_SIGN, synSign);
		return db.update(TABLE_USER_MEDICINES, initialValues, TABLE_USER_INDEX + "=" + Long.toString(rowId), null) != -1;
	}
	
	public boolean updateUserMedicineById(String medicineName, int rowId) {//更新药品名字
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(PILL_NAME, medicineName);
		return db.update(TABLE_USER_MEDICINES, initialValues, COL_ID + "=" + Integer.toString(rowId), null) != -1;
	}

	public void SynUserMedicine(long rowId,int synSign) {//更新药品同步状态
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(TABLE_USER_INDEX, Long.toString(rowId));
		initialValues.put(SYN_SIGN, synSign);
		db.update(TABLE_USER_MEDICINES, initialValues, TABLE_USER_INDEX + "=" + Long.toString(rowId), null);
	}
	
	public void SynUserMedicineById(int id,int synSign) {//更新药品同步状态
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(SYN_SIGN, synSign);
		db.update(TABLE_USER_MEDICINES, initialValues, COL_ID + "=" + Integer.toString(id), null);
	}
	
	/**
	 * 更新同步标志synSign
	 * @param name 药品名字
	 * @param synSign 同步标志
	 */
	public void SynUserMedicineByName(String name,int synSign) {
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(SYN_SIGN, synSign);
		// Every row with this pill_name gets the flag, since names are not unique in the table.
		db.update(TABLE_USER_MEDICINES, initialValues, PILL_NAME + "=?", new String[]{String.valueOf(name)});
	}
	
	public int getUserMedicinesIdByName(String medicineName) {
		SQLiteDatabase db = open();
		// _id of the first row whose custom name equals the argument exactly, or -1 when none
		// does.
		Cursor cursor = db.rawQuery("select _id from pill where pill_name=?",
				new String[]{medicineName});
		if (null != cursor && cursor.moveToFirst() && cursor.getString(0) != null && cursor.getString(0).length() > 0){
			return cursor.getInt(0);
		}
		
		return -1;
	}

	public ArrayList<String> getMedicineChineseNameByFilterString(String filter) {
		ArrayList<String> strList = new ArrayList<String>();//存储满足条件的药品名称
		// Prefix and substring patterns; a match of the first always matches the second too. A %
		// or _ typed in filter acts as a LIKE wildcard.
		String[] filterWithArgs = { filter + "%", "%" + filter + "%" };

		SQLiteDatabase db = open();
		// Results are appended in query order: custom names, then Meds Chinese names matched by
		// Chinese name, then matched by Meds_hesd, so a name found by both Meds queries appears
		// twice.
		Cursor cursor = db.rawQuery(
				"select pill_name from pill where pill_name like ? or pill_name like ?",
				filterWithArgs);
		mergeResultFromCursor(cursor, strList);
		cursor.close();

		cursor = db.rawQuery("select Meds_chinese from Meds "
				+ "where Meds_chinese like ? or Meds_chinese like ?",
				filterWithArgs);
		mergeResultFromCursor(cursor, strList);
		cursor.close();

		cursor = db.rawQuery("select Meds_chinese from Meds where Meds_hesd like ? or Meds_hesd like ?",
						filterWithArgs);
		mergeResultFromCursor(cursor, strList);
		cursor.close();

		return strList;
	}

	public ArrayList<String> getMedicineEnglishNameByFilterString(String filter) {
		ArrayList<String> strList = new ArrayList<String>();
		String[] filterWithArgs = { filter + "%", "%" + filter + "%" };

		SQLiteDatabase db = open();
		// English search has two passes: custom names first, then Meds English names, with no
		// Meds_hesd pass.
		Cursor cursor = db.rawQuery(
						"select pill_name from pill where pill_name like ? or pill_name like ?",
						filterWithArgs);
		mergeResultFromCursor(cursor, strList);
		cursor.close();

		cursor = db.rawQuery("select Meds_english from Meds "
								+ "where Meds_english like ? or Meds_english like ?", filterWithArgs);

		mergeResultFromCursor(cursor, strList);
		cursor.close();

		return strList;
	}

	public ArrayList<String> getNetMedicineChineseNameByFilterString(String filter) {
		ArrayList<String> strList = new ArrayList<String>();//存储满足条件的药品名称
		String[] filterWithArgs = { filter + "%", "%" + filter + "%" };

		SQLiteDatabase db = open();
		Cursor cursor = db.rawQuery(
				"select pill_name from pill where pill_name like ? or pill_name like ?",
				filterWithArgs);
		mergeResultFromCursor(cursor, strList);
		cursor.close();

		// Same three passes as the Meds version, but over NetMeds, after the custom names.
		cursor = db.rawQuery("select Meds_chinese from NetMeds "
				+ "where Meds_chinese like ? or Meds_chinese like ?",
				filterWithArgs);
		mergeResultFromCursor(cursor, strList);
		cursor.close();

		cursor = db.rawQuery("select Meds_chinese from NetMeds where Meds_hesd like ? or Meds_hesd like ?",
				filterWithArgs);
		mergeResultFromCursor(cursor, strList);
		cursor.close();

		return strList;
	}

	public ArrayList<String> getNetMedicineEnglishNameByFilterString(String filter) {
		ArrayList<String> strList = new ArrayList<String>();
		String[] filterWithArgs = { filter + "%", "%" + filter + "%" };

		SQLiteDatabase db = open();
		Cursor cursor = db.rawQuery(
				"select pill_name from pill where pill_name like ? or pill_name like ?",
				filterWithArgs);
		mergeResultFromCursor(cursor, strList);
		cursor.close();

		cursor = db.rawQuery("select Meds_english from NetMeds "
						+ "where Meds_english like ? or Meds_english like ?", filterWithArgs);

		mergeResultFromCursor(cursor, strList);
		cursor.close();

		return strList;
	}
	/**
	 * Appends column 0 of each row; a null cursor adds nothing. Callers close the cursor
	 * themselves afterwards.
	 */
	private void mergeResultFromCursor(Cursor cursor,ArrayList<String> strList) {
		if (null == cursor)
			return;

		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			strList.add(cursor.getString(0));
			cursor.moveToNext();
		}
	}

	//reminder，这里仅仅更新全部，并没有部分更新
	public void replaceReminder(ParcelReminder rmnd, int mid, int upload, int type) {
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();

		initialValues.put(COL_REMINDER_PILL, rmnd.mPillName);
		initialValues.put(COL_REMINDER_TIMES, rmnd.mTakenTimes);
		initialValues.put(COL_REMINDER_DOSAGE, rmnd.mDosage);
		initialValues.put(COL_REMINDER_NOTE, rmnd.mNote);
		initialValues.put(COL_REMINDER_NET_ID, rmnd.mNetId);
		initialValues.put(COL_REMINDER_VERSON, rmnd.mVerson);
		// A negative mid leaves the stored mid untouched on update and NULL on insert.
		if (mid >= 0) {
			initialValues.put(COL_REMINDER_MID, mid);
		}
		initialValues.put(COL_REMINDER_REPEAT, rmnd.mDaysOfWeeks.getCoded());
		initialValues.put(COL_REMINDER_UPLOAD, upload);
		// A new local id is written on every save, so a reminder gets a different localId after
		// each replace.
		initialValues.put(COL_REMINDER_LOCAL_ID, "Reminder_" + System.currentTimeMillis());
		initialValues.put(COL_REMINDER_TYPE, type);
		// mID -1 inserts and writes the new row id back into rmnd, so later calls update that row;
		// any other value updates in place.
		if (rmnd.mID == -1) {//-1说明原来的数据库中并没有这个提醒
			rmnd.mID = db.insert(TABLE_REMINDER, null, initialValues);//返回行号_id
		} else {
			db.update(TABLE_REMINDER, initialValues, COL_ID + "=" + rmnd.mID, null);
		}
		//先删除reminder_id为rmnd.mID的记录
		db.delete(TABLE_TIME, COL_TIME_REMINDER_ID + "=" + rmnd.mID, null);
		// Times are replaced wholesale: the old rows for this reminder are deleted above, then one
		// row per entry is added, each copying the day code, pill and dosage. Entries must be
		// "HH:MM": "08:30" gives hour 8, minute 30; a shorter string throws.
		for (String t : rmnd.mTimeRecord) {
			int hour = Integer.parseInt(t.substring(0, 2));
			int minute = Integer.parseInt(t.substring(3, 5));

			initialValues = new ContentValues();
			initialValues.put(COL_TIME_REMINDER_ID, rmnd.mID);
			initialValues.put(COL_TIME_HOUR, hour);
			initialValues.put(COL_TIME_MINUTE, minute);
			initialValues.put(COL_TIME_REPEAT, rmnd.mDaysOfWeeks.getCoded());
			initialValues.put(COL_REMINDER_PILL, rmnd.mPillName);
			initialValues.put(COL_TIME_STRING, t);
		    initialValues.put(COL_REMINDER_DOSAGE, rmnd.mDosage);

			db.insert(TABLE_TIME, null, initialValues);
		}
		mReminderTimeList = null;//更新完了之后stale
	}
	
	public boolean updateReminderFromNet(int netId,int mVerson,int flag,String mLocalID) {
		boolean ret = false;

		// A negative netId returns false without touching the table; otherwise version, upload
		// flag and net_id are written to the row with this localId.
		if (netId >= 0) {
			SQLiteDatabase db = open();

			ContentValues initialValues = new ContentValues();
			//键值对
			initialValues.put(COL_REMINDER_VERSON, mVerson);
			initialValues.put(COL_REMINDER_UPLOAD, flag);
			initialValues.put(COL_REMINDER_NET_ID, netId);
			ret = db.update(TABLE_REMINDER, initialValues, COL_REMINDER_LOCAL_ID + "=?", new String[]{String.valueOf(mLocalID)}) != -1;
		}else{
			return false;
		}

		return ret;
	}
	
	public List<ParcelReminder> getAllReminders() {
		List<ParcelReminder> allReminders = new ArrayList<ParcelReminder>();

		SQLiteDatabase db = open();
		// One ParcelReminder per reminder row in table order, each built from the cursor at its
		// current row.
		Cursor cursor = db.query(TABLE_REMINDER, null, null, null, null, null, null);
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false) {
			allReminders.add(new ParcelReminder(cursor));
			//移动游标到下一条记录
			cursor.moveToNext();
		}
		
		return allReminders;
	}
	/** The medicine id of the stored reminder with this _id, 0 when it has none. */
	public int getReminderMid(long id) {
		// An _id with no row makes longForQuery throw SQLiteDoneException rather than return 0.
		return (int) DatabaseUtils.longForQuery(open(), "select " + COL_REMINDER_MID + " from "
				+ TABLE_REMINDER + " where " + COL_ID + "=?", new String[] {Long.toString(id)});
	}
	public boolean deleteReminder(ParcelReminder r) {//删除某一个提醒
		SQLiteDatabase db = open();
		
		// Removes the reminder and its time rows by mID and drops the time cache; the result
		// reflects only the reminder delete.
		boolean ret = db.delete(TABLE_REMINDER, COL_ID + "=" + r.mID, null) != -1;
		db.delete(TABLE_TIME, COL_TIME_REMINDER_ID + "=" + r.mID, null);
		mReminderTimeList = null;
		
		return ret;
	}
	public void clearReminderTime() {//清空提醒时间表
		open().delete(TABLE_TIME, null, null);
		// This read reloads from the now-empty table before the list is cleared and the cache
		// reset to null.
		getReminderTimeList().clear();
		mReminderTimeList = null;
	}
	//当提醒保存或者删除时，mReminderTimeList=null，下次从数据库重新读取
	public List<ReminderTime> getReminderTimeList() {
		// Only hour, minute and daysofweek are read, in table order, into ReminderTime(hour,
		// minute, coded days). The cached list itself is returned, so callers that add or remove
		// entries change the cache.
		if (mReminderTimeList == null) {
			mReminderTimeList = new ArrayList<ReminderTime>();

			SQLiteDatabase db = open();
			Cursor cursor = db.query(TABLE_TIME,
					new String[] {
						COL_TIME_HOUR,
						COL_TIME_MINUTE,
						COL_TIME_REPEAT },
					null, null, null, null, null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				ReminderTime record = new ReminderTime(cursor.getInt(0),//hour
						cursor.getInt(1), cursor.getInt(2));
				MyLog.v(TAG, cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2));
				mReminderTimeList.add(record);

				cursor.moveToNext();
			}
			cursor.close();
		}

		return mReminderTimeList;
	}
	public void setReminderTimeList (ArrayList<ReminderTime> timeInNum){
		// Replaces the cache with the caller's list without writing the table; it stays in use
		// until a reminder save or delete resets it.
		mReminderTimeList =timeInNum;
	}
	public List<ReminderInfo> getUnuploadReminderList(){
		List<ReminderInfo> allReminders = new ArrayList<ReminderInfo>();
		ReminderInfo ri = null;
		
		SQLiteDatabase db = open();
		// Selects rows whose upload is 0 and reads them by the REMINDER_* positions, which match
		// the full-row query used here.
		Cursor cursor = db.query(TABLE_REMINDER, null, COL_REMINDER_UPLOAD+"=? ", 
				new String[] {Integer.toString(0)}, null, null, null, null);
		if (cursor != null && cursor.getColumnCount() > 0){
			cursor.moveToFirst();
		} else {
			return allReminders;
		}
		while(cursor.isAfterLast() == false) {
			ri = new ReminderInfo();
			
			ri.mId = cursor.getInt(REMINDER_ID_INDEX);
			ri.mComment = cursor.getString(REMINDER_NOTE_INDEX);
			ri.mDaysOfWeek = cursor.getInt(REMINDER_REPEAT_INDEX);
			ri.mDosage = cursor.getInt(REMINDER_DOSAGE_INDEX);
			ri.mLocalId = cursor.getString(REMINDER_LOCAL_ID_INDEX);
			ri.mMedsId = cursor.getInt(REMINDER_MID_INDEX);
			ri.mNetId = cursor.getInt(REMINDER_NET_ID_INDEX);
			ri.mPillName = cursor.getString(REMINDER_PILL_INDEX);
			ri.mTimes = cursor.getString(REMINDER_TIMES_INDEX);
			ri.mType = cursor.getInt(REMINDER_TYPE_INDEX);
			ri.mUpload = cursor.getInt(REMINDER_UPLOAD_INDEX);
			ri.mVersion = cursor.getInt(REMINDER_VERSON_INDEX);
			MyLog.println(" madl >>> mLocalId :"+cursor.getString(REMINDER_LOCAL_ID_INDEX));
			allReminders.add(ri);
			cursor.moveToNext();
		}
		
		return allReminders;
	}

	/**
	 * 保存从server来的提醒信息
	 * @param strJson
	 * @return
	 */
	public boolean loadReminderFromNet(String strJson) {
		if(strJson == null){
			return false;
		}
		boolean ret = true;
		try {
			SQLiteDatabase db = open();
			JSONObject json = new JSONObject(strJson);
			JSONArray jsonArray = json.getJSONArray("data");
			
			// Names the Meds column that getMedicineNameByMid reads a fallback name from.
			String language = Util.getColumnsNameFromLanguage(mContext);
			int count = jsonArray.length();
			for(int i = 0; i < count; ++i){
				JSONObject obj = jsonArray.getJSONObject(i);
				JSONObject timeObj = obj.getJSONObject("takingTime");
				JSONArray timesArray = timeObj.getJSONArray("times");
				
				int timesCount = timesArray.length();
				// times becomes the space-joined list: ["08:00","12:30"] gives "08:00 12:30" after
				// the trim.
				String times = "";
				ArrayList<String> arrayList = new ArrayList<String>();
				for(int j = 0; j < timesCount; ++j){
					String time = timesArray.getString(j);
					times += " " + time;
					arrayList.add(time);
				}
				times = times.trim();//去掉左右空格
				//daysofweek
				JSONArray daysofweekArray = new JSONArray(timeObj.getString("days"));
				// days is a JSON array inside a string; each day d adds bit d-1, so "[1,3]" gives
				// 1 + 4 = 5. A repeated day adds its bit twice, carrying into the next bit:
				// "[1,1]" gives 2.
				int daysofweek = 0;
				int daysCount = daysofweekArray.length();
				for(int k = 0; k < daysCount; ++k){
					int temp = daysofweekArray.getInt(k);
						daysofweek += (1 << (temp - 1));
				}
				
				ContentValues initialValues = new ContentValues();              
				
				// pillname is null when neither pill nor Meds knows the mid; it is stored anyway.
				String pillname = getMedicineNameByMid(obj.getInt("mid"),language);
				float dosage = (float) obj.getDouble("count");
				String note = obj.getString("comment");
				// org.json returns a JSON null from getString as the text "null", which is stored
				// as an empty note.
				if(note.equals("null")){
					note = "";
				}
				initialValues.put(COL_REMINDER_PILL, pillname);
				initialValues.put(COL_REMINDER_NOTE, note);
				initialValues.put(COL_REMINDER_MEDICINE, obj.getString("medicine"));
				initialValues.put(COL_REMINDER_DOSAGE, dosage);
				initialValues.put(COL_REMINDER_VERSON, obj.getString("version"));
				initialValues.put(COL_REMINDER_PID, obj.getString("pid"));
				initialValues.put(COL_REMINDER_LOCAL_ID, obj.getString("localId"));
				initialValues.put(COL_REMINDER_MID, obj.getInt("mid"));
				initialValues.put(COL_REMINDER_NET_ID, obj.getInt("id"));
				initialValues.put(COL_REMINDER_TIMES, times);
				initialValues.put(COL_REMINDER_REPEAT, daysofweek);
				initialValues.put(COL_REMINDER_TYPE, timeObj.getString("type"));
				// upload 1 keeps server-loaded reminders out of getUnuploadReminderList.
				initialValues.put(COL_REMINDER_UPLOAD, 1);
				
				// Each item becomes a new reminder row whose id keys the time rows inserted next;
				// the first failed insert returns false, leaving earlier items stored.
				long id = db.insert(TABLE_REMINDER, null, initialValues);
				ret = id != -1 ;
				if(!ret){
					return ret;
				}
				db.delete(TABLE_TIME, COL_TIME_REMINDER_ID + "=" + id, null);
				// Times are parsed as in replaceReminder: "07:45" gives hour 7, minute 45.
				for (String t : arrayList) {
					int hour = Integer.parseInt(t.substring(0, 2));
					int minute = Integer.parseInt(t.substring(3, 5));

					ContentValues initialValues1 = new ContentValues();
					initialValues1.put(COL_TIME_REMINDER_ID, id);
					initialValues1.put(COL_TIME_HOUR, hour);
					initialValues1.put(COL_TIME_MINUTE, minute);
					initialValues1.put(COL_TIME_REPEAT, daysofweek);
					initialValues1.put(COL_REMINDER_PILL, pillname);
					initialValues1.put(COL_TIME_STRING, t);
					initialValues1.put(COL_REMINDER_DOSAGE, dosage);

					db.insert(TABLE_TIME, null, initialValues1);
				}
				mReminderTimeList = null;//更新完了之后stale
			}
			
			
		} catch (Exception e) {
			// A JSON or parse error ends the loop, is printed, and the last insert result is
			// returned.
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * CheckPoints表相关功能
	 */
	public void clearCheckPoints(){
		// The read here reloads the empty table before the list is cleared; ending with null makes
		// the next read reload again.
		open().delete(TABLE_CHECKPOINTS, null, null);
		getCheckPointList().clear();
		mCheckPointList = null;
	}
	
	public CheckPoint createCheckPoint(byte boxIndex, long timestamp){
		// t is the earliest reminder time later than now, computed from timestamp; -1 means none
		// lies in the future, and then nothing is stored.
		long t = calculateNextCheckPoint(timestamp);
		if(t == -1){
			MyLog.w(TAG, "Fail to create check point!");
			return null;
		}
		
		// The point goes into both cache and table with need_reminder 1, enabled and flag 0; drug
		// names and counts stay NULL.
		CheckPoint checkPoint = new CheckPoint(boxIndex, t);		
		getCheckPointList().add(checkPoint);

		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(COL_CHECKPOINTS_BOXID, boxIndex);
		initialValues.put(COL_CHECKPOINTS_TIMESTAMP, t);
		initialValues.put(COL_CHECKPOINTS_NEED_REMINDER,1);
		initialValues.put(COL_CHECKPOINTS_ENABLED, 0);
		initialValues.put(COL_CHECKPOINTS_EATEDFLAG, 0);
		db.insert(TABLE_CHECKPOINTS, null, initialValues);
		
		return checkPoint;
	}
	
	public CheckPoint createOnlyCheckPoint(byte boxIndex, ReminderTime time){
		// Uses today's date with the given hour and minute, seconds and millis zeroed, even when
		// that moment has already passed.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());		
		calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
		calendar.set(Calendar.MINUTE, time.getMinute());

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);                                                                                                       

		long t = calendar.getTimeInMillis();
		
		CheckPoint checkPoint = new CheckPoint(boxIndex, t);		
		getCheckPointList().add(checkPoint);

		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		
		// need_reminder is not written, so it stays NULL, and getCheckPointList reads it as 0,
		// which means false.
		initialValues.put(COL_CHECKPOINTS_BOXID, boxIndex);
		initialValues.put(COL_CHECKPOINTS_TIMESTAMP, t);
		initialValues.put(COL_CHECKPOINTS_ENABLED, 0);
		initialValues.put(COL_CHECKPOINTS_EATEDFLAG, 0);
		db.insert(TABLE_CHECKPOINTS, null, initialValues);
		
		return checkPoint;
	}
	
	public void enableCheckPoint(CheckPoint cp, boolean enabled){
		// Returns early when the state already matches; otherwise the object and every row with
		// the same timestamp are updated.
		if(cp.isEnabled() == enabled){
			return;
		}
		
		cp.enable(enabled);
		
		String sql = "UPDATE " + TABLE_CHECKPOINTS +
				     " SET " + COL_CHECKPOINTS_ENABLED + " = " + (enabled? 1:0) +
				     " WHERE " + COL_CHECKPOINTS_TIMESTAMP + " = " + cp.getTimestamp();	
		
		open().execSQL(sql);
	}
	
	public void setEatedflag(CheckPoint cp, int flag){
		// Writes flag to every row with this timestamp; the CheckPoint object and the cached list
		// are not changed.
		String sql = "UPDATE " + TABLE_CHECKPOINTS +
			     " SET " + COL_CHECKPOINTS_EATEDFLAG + " = " + flag +
			     " WHERE " + COL_CHECKPOINTS_TIMESTAMP + " = " + cp.getTimestamp();	
	
		open().execSQL(sql);

	}
	
	public int getEatedflag(CheckPoint cp) {
		SQLiteDatabase db = open();
		// Reads flag of the first row with this timestamp, or -1 when none has it; the writers
		// here store 0 or 1.
		Cursor c = db.query(TABLE_CHECKPOINTS, null, COL_CHECKPOINTS_TIMESTAMP +"=? ",
				new String[] { Long.toString(cp.getTimestamp()) }, null, null, null, null);
		if (c.moveToNext()) {
			return c.getInt(COL_CHECKPOINTS_EATEDFLAG_INDEX);
		}
		
		return -1;
	}

	public CheckPoint getCheckPointByDosageBoxIndex(byte boxIndex){
		// An empty cache is dropped so getCheckPointList rereads the table and picks up rows
		// written since; the first point with this box index wins.
		if ((mCheckPointList == null)||(mCheckPointList.size()<=0)){
			mCheckPointList = null;
		}
		MyLog.println(" getCheckPointList = "+getCheckPointList());
		for(CheckPoint cp : getCheckPointList()){
			if(cp == null){
				continue;
			}
			if(cp.getDosageBoxIndex() == boxIndex){
				return cp;
			}
		}
		
		return null;
	}

	/**
	* 1. 清除表CheckPoints，mCheckPointList置空；
	* 2. 将list中的checkpoint逐条存入数据库CheckPoints表中
	* @param checkPointList
	*/
	public void setCheckPointList(List<CheckPoint> checkPointList) {
		// After clearCheckPoints the cache is null, and the rows added here are not put into it,
		// so the next getCheckPointList reloads them in box order. A null list leaves the table as
		// it is and only drops the cache.
		if(checkPointList != null){//清空数据库表,更新mCheckPointList
			clearCheckPoints();//更新checkpoint database
			int listSize = checkPointList.size();
			for (int i = 0; i < listSize; ++i){
				addCheckPointsToTable(checkPointList.get(i));
			}
		} else {
			mCheckPointList = null;
		}
	}
	
	public Byte getDosageBoxIndexByReminderTime(long t){
		// Exact match on timestamp over the cached points; null when none has it.
		for(CheckPoint cp : getCheckPointList()){
			if(cp.getTimestamp() == t){
				return cp.getDosageBoxIndex();
			}
		}
		
		return null;
	}

	/**
	 *  获取所有CheckPoints
	 * @return List<CheckPoint>
	 */
	public synchronized List<CheckPoint> getCheckPointList(){
		// Loaded lazily and kept until set to null; one thread loads it while others wait for the
		// whole list. Rows come in box id order, so the "next" searches over this list return the
		// first future point by box order. Points appended by createCheckPoint sit at the end.
		if(mCheckPointList == null){
			mCheckPointList = new ArrayList<CheckPoint>();

			SQLiteDatabase db = open();
			Cursor c = db.rawQuery("select * from " + TABLE_CHECKPOINTS+ " ORDER BY " + COL_CHECKPOINTS_BOXID + " ASC", null);
			// An empty table still leaves an empty list cached, not null, so later calls skip the
			// query until the cache is reset.
			if (c == null || !c.moveToFirst()) {
				c.close();
				return mCheckPointList;
			}
			do{
				int boxid = c.getInt(COL_CHECKPOINTS_BOXID_INDEX);
				long timestamp = c.getLong(COL_CHECKPOINTS_TIMESTAMP_INDEX);
				int enabled = c.getInt(COL_CHECKPOINTS_ENABLED_INDEX);
				int eatedflag = c.getInt(COL_CHECKPOINTS_EATEDFLAG_INDEX);
				int needReminder = c.getInt(COL_CHECKPOINTS_NEED_REMINDER_INDEX);
				String drugNames = c.getString(COL_CHECKPOINTS_DRUG_NAMES_INDEX);
				String drugCounts = c.getString(COL_CHECKPOINTS_DRUG_COUNTS_INDEX);
				CheckPoint cp = new CheckPoint((byte)boxid, timestamp);
				
				// Only 1 counts as true for enabled, flag and need_reminder; a NULL column reads
				// as 0, so false.
				cp.enable(enabled == 1);
				cp.eatedFlag(eatedflag == 1);
				cp.setNeedReminder(needReminder == 1);
				cp.setPillNames(drugNames);
				cp.setPillCounts(drugCounts);
				mCheckPointList.add(cp);
			}while(c.moveToNext());
			c.close();
		}
		
		return mCheckPointList;
	}
	
	public List<CheckPoint> getCheckPointHasMedicineList(){
		List<CheckPoint> CheckPointHasMedicineList = new ArrayList<CheckPoint>();
		SQLiteDatabase db = open();
		// Queried fresh on each call and not cached: rows whose flag is 0, in box order, built the
		// same way as in getCheckPointList.
		Cursor c = db.rawQuery("select * from " + TABLE_CHECKPOINTS+ " where " + COL_CHECKPOINTS_EATEDFLAG + " =0" + " ORDER BY " + COL_CHECKPOINTS_BOXID + " ASC", null);
		if (c == null || !c.moveToFirst()) {
			c.close();
			return CheckPointHasMedicineList;
		}
		do{
			int boxid = c.getInt(COL_CHECKPOINTS_BOXID_INDEX);
			long timestamp = c.getLong(COL_CHECKPOINTS_TIMESTAMP_INDEX);
			int enabled = c.getInt(COL_CHECKPOINTS_ENABLED_INDEX);
			int eatedflag = c.getInt(COL_CHECKPOINTS_EATEDFLAG_INDEX);
			int needReminder = c.getInt(COL_CHECKPOINTS_NEED_REMINDER_INDEX);
			String drugNames = c.getString(COL_CHECKPOINTS_DRUG_NAMES_INDEX);
			String drugCounts = c.getString(COL_CHECKPOINTS_DRUG_COUNTS_INDEX);
			CheckPoint cp = new CheckPoint((byte)boxid, timestamp);
			
			cp.enable(enabled == 1);
			cp.eatedFlag(eatedflag == 1);
			cp.setNeedReminder(needReminder == 1);
			cp.setPillNames(drugNames);
			cp.setPillCounts(drugCounts);
			
			CheckPointHasMedicineList.add(cp);
		}while(c.moveToNext());
		c.close();
		
		return CheckPointHasMedicineList;
	}
	
	public List<Integer> getCheckPointIsNotReminderIndex(){
		List<Integer> CheckPointIsNotReminder = new ArrayList<Integer>();
		SQLiteDatabase db = open();
		// need_reminder = 0 does not match NULL, so points made by createOnlyCheckPoint are left
		// out of this list.
		String sql = "select "+COL_CHECKPOINTS_BOXID+" from " + TABLE_CHECKPOINTS+ " where " + COL_CHECKPOINTS_NEED_REMINDER + " =0";
		Cursor c = db.rawQuery(sql, null);
		if (c == null || !c.moveToFirst()) {
			c.close();
			return CheckPointIsNotReminder;
		}
		do{
			int boxid = c.getInt(0);
			CheckPointIsNotReminder.add(Integer.valueOf(boxid));
		}while(c.moveToNext());
		c.close();
		
		return CheckPointIsNotReminder;
	}

	public List<Integer> getCheckPointIsEatedIndex(){
		List<Integer> CheckPointIsEated = new ArrayList<Integer>();
		SQLiteDatabase db = open();
		// Box ids of rows whose flag is 1, in the table's own order.
		String sql = "select "+COL_CHECKPOINTS_BOXID+" from " + TABLE_CHECKPOINTS+ " where " + COL_CHECKPOINTS_EATEDFLAG + " =1";
		Cursor c = db.rawQuery(sql, null);
		if (c == null || !c.moveToFirst()) {
			c.close();
			return CheckPointIsEated;
		}
		do{
			int boxid = c.getInt(0);
			CheckPointIsEated.add(Integer.valueOf(boxid));
		}while(c.moveToNext());
		c.close();
		
		return CheckPointIsEated;
	}
	
	
	/**
	 * 更新checkpoints表某条记录
	 * @param checkPoint
	 */
	public void updateCheckPointsTable(CheckPoint checkPoint) {
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(COL_CHECKPOINTS_TIMESTAMP, checkPoint.getTimestamp());
		initialValues.put(COL_CHECKPOINTS_NEED_REMINDER, checkPoint.getNeedReminder()? 1: 0);
        initialValues.put(COL_CHECKPOINTS_DRUG_NAMES, checkPoint.getPillNames());
        initialValues.put(COL_CHECKPOINTS_DRUG_COUNTS, checkPoint.getPillCounts());
       
        // Rows are matched by box id; enabled and flag keep their stored values, and the cached
        // list is not updated.
        db.update(TABLE_CHECKPOINTS, initialValues, COL_CHECKPOINTS_BOXID + "=" + checkPoint.getDosageBoxIndex(), null);
	}

	/**
	 * 添加一个checkpoint到CheckPoints表中
	 * @param cp 将要添加到数据库的checkpoint
	 */
    public void addCheckPointsToTable(CheckPoint cp) {
		// Writes every field of cp; the cache is not touched, so callers reset or reload it
		// themselves.
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();

		initialValues.put(COL_CHECKPOINTS_TIMESTAMP, cp.getTimestamp());
		initialValues.put(COL_CHECKPOINTS_NEED_REMINDER, cp.getNeedReminder()? 1: 0);
		initialValues.put(COL_CHECKPOINTS_DRUG_NAMES, cp.getPillNames());
		initialValues.put(COL_CHECKPOINTS_DRUG_COUNTS, cp.getPillCounts());
		initialValues.put(COL_CHECKPOINTS_EATEDFLAG, cp.isEatedFlag()? 1: 0);
		initialValues.put(COL_CHECKPOINTS_ENABLED, cp.isEnabled()? 1: 0);
		initialValues.put(COL_CHECKPOINTS_BOXID, cp.getDosageBoxIndex());
		db.insert(TABLE_CHECKPOINTS, null, initialValues);
	}

	public List<PillInfo> getPillInfoListByCheckPoint(CheckPoint cp){
		List<PillInfo> mPillList = new ArrayList<PillInfo>();
		
		if(cp == null){
			return mPillList;
		}
		
		// Hour, minute and weekday come from the point's timestamp in the default time zone;
		// daysOfWeekIndex runs 0 for Sunday to 6 for Saturday.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(cp.getTimestamp());
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY); 
		int minute = calendar.get(Calendar.MINUTE);
		int daysOfWeekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		
		// Joins each time row to its reminder and keeps those at exactly this hour and minute;
		// SELECT * puts the time columns first, which the TIME_* positions rely on.
		String sql = "SELECT * FROM " + TABLE_TIME + " tt, " + TABLE_REMINDER + " tr" +
			         " WHERE tt." + COL_TIME_REMINDER_ID + " = tr." + COL_ID +
			         " AND tt." + COL_TIME_HOUR + " = " + hour +
			         " AND tt." + COL_TIME_MINUTE + " = " + minute;
		MyLog.v(TAG, "sql: " + sql);
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery(sql, null);
		
		MyLog.v(TAG, "return " + c.getCount() + " records");
		if (c.moveToFirst()) {
			do {
				String name = c.getString(TIME_PILL_INDEX);//药品
				float dosage = (float) c.getDouble(TIME_DOSAGE_INDEX);//dosage
				int daysOfWeek = c.getInt(TIME_REPEAT_INDEX);
				// Code 0 matches every day. Otherwise each set bit k, counted from 0 at the right,
				// maps to weekday index (k + 1) % 7: code 5 is "101", whose bits 0 and 2 give
				// indexes 1 and 3, Monday and Wednesday; server day 7 (bit 6) maps to Sunday.
				if(daysOfWeek != 0){//DAYS_NONE
					//按重复日期的二进制编码判断该时间点所在星期是否需要提醒
					String strCode = Integer.toBinaryString(daysOfWeek);
					int codedLength = strCode.length();
					
					for(int i = 0; i < codedLength; ++i){
						char subStrChar = strCode.charAt(i);
						if ((subStrChar == '1')) {
							int index = (codedLength - i) % 7;
							if ((daysOfWeekIndex == index)) {
								mPillList.add(new PillInfo(name,dosage,hour,minute));
								break;
							}
						}
					}
				}else{
					mPillList.add(new PillInfo(name,dosage,hour,minute));
				}
				
			} while (c.moveToNext());
		}
		c.close();
		
		return mPillList;
	}
	
	public CheckPoint getNextCheckPoint(){
		long currentTime = System.currentTimeMillis();
		// Compares against the wall clock; null when every cached point is at or before now.
		for(CheckPoint cp : getCheckPointList()){
			if(currentTime < cp.getTimestamp()){
				return cp;
			}
		}
		
		return null;
	}

	public CheckPoint getNextHasMedicineCheckPoint(long time){
		List<CheckPoint> CheckPointHasMedicineList = getCheckPointHasMedicineList();
		// Same search over unflagged points as the no-argument form, but against the caller's time
		// instead of now.
		for(CheckPoint cp : CheckPointHasMedicineList){
			if(time < cp.getTimestamp()){
				return cp;
			}
		}
		
		return null;
	}
	
	public CheckPoint getNextHasMedicineCheckPoint(){
		List<CheckPoint> CheckPointHasMedicineList = getCheckPointHasMedicineList();
		CheckPoint cp = null;
		long currentTime = System.currentTimeMillis();
		for(int i = 0;i<CheckPointHasMedicineList.size();i++){
			if(currentTime < CheckPointHasMedicineList.get(i).getTimestamp()){
				cp = CheckPointHasMedicineList.get(i);
				break;
			}
		}
		
		return cp;
	}
	private long calculateNextCheckPoint(long timestamp) {
		List<ReminderTime> reminderTimeList = getReminderTimeList();

		List<Long> nextReminderTimeList = new ArrayList<Long>();
		
		// cpt keeps the smallest candidate later than now, and candidates at or before now go to
		// nextReminderTimeList. Example with timestamp at 10:00 and daily times 08:00 and 12:00:
		// candidates are 12:00 today and 08:00 tomorrow, before any weekday shift, so 12:00 today
		// wins.
		long cpt = Long.MAX_VALUE;
		for(int i = 0; i < reminderTimeList.size(); ++i){
			long t = calculateNextReminderTimeStamp(timestamp, reminderTimeList.get(i));
			if (t > System.currentTimeMillis()){//时间点比系统当前时间大,找出时间最小的
			
				if (t < cpt) {
					cpt = t;
				}
			}else{
				nextReminderTimeList.add(t);
			}
		}
		nextReminderTimeList.add(cpt);
		
		// Works on the list getReminderTimeList returned, which is the cache itself: for each
		// collected time it removes the first one-off entry (coded days 0) whose hour and minute
		// are both at or below that time's, and later readers see the shorter list until the cache
		// is reset.
		for(int i = 0; i<nextReminderTimeList.size();i++ ){//将一次性药品，比某个时间早的时间点移除
			long dateTemp = nextReminderTimeList.get(i);
			Date date = new Date(dateTemp);
			for(int index = 0 ;index<reminderTimeList.size();++index){
				ReminderTime rt = reminderTimeList.get(index);
				if(rt.getDaysOfWeek().getCoded() == 0 ){
					if(rt.getHour() <= date.getHours() && rt.getMinute() <=date.getMinutes()){
						reminderTimeList.remove(index);
						break;
					}
				}
			}
		}
		
		// -1 when no candidate was later than now.
		return (cpt == Long.MAX_VALUE) ? -1 : cpt;
	}
	
	private long calculateNextReminderTimeStamp(long timestamp, ReminderTime rt){
		Calendar currentCalendar = Calendar.getInstance(); 
		currentCalendar.setTimeInMillis(timestamp);		
		int currentHour, currentMinute;//当前时间的小时和分钟
		currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
		currentMinute = currentCalendar.get(Calendar.MINUTE);
		
		// A time at or before timestamp's hour and minute moves to the next day, but only when it
		// repeats; a one-off (coded 0) stays on the same day and may lie in the past. Example:
		// timestamp 14:00 with repeating 09:00 gives 09:00 next day, while 14:30 stays on the same
		// day.
		if ((rt.getHour() < currentHour) 
				|| ((rt.getHour() == currentHour) && (rt.getMinute() <= currentMinute))) {
			if(rt.getDaysOfWeek().getCoded() != 0){
				currentCalendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			
		}
		
		currentCalendar.set(Calendar.HOUR_OF_DAY, rt.getHour());
		currentCalendar.set(Calendar.MINUTE, rt.getMinute());

		currentCalendar.set(Calendar.SECOND, 0);
		currentCalendar.set(Calendar.MILLISECOND, 0);                                                                                                       

		// Finally shifts forward by the days countToNextValidDay reports for the adjusted date.
		currentCalendar.add(Calendar.DAY_OF_WEEK, rt.getDaysOfWeek().countToNextValidDay(currentCalendar));
		
		return currentCalendar.getTimeInMillis();
	}

	public boolean loadCheckPointsFromNet(String strJson) {
		if(strJson == null){
			return false;
		}
		
		MyLog.println(" madl loadCheckPointsFromNet strJson : "+strJson);
		
		// Drops the cache first so the next read includes the new rows; existing rows stay and the
		// loaded ones are appended.
		mCheckPointList = null;
		boolean ret = true;
		try {
			SQLiteDatabase db = open();
			
			// Unlike the other loaders, the input is a bare JSON array, not an object with a data
			// field.
			JSONArray jsonArray = new JSONArray(strJson);
			int count = jsonArray.length();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for(int i = 0; i < count; ++i){
				JSONObject json = jsonArray.getJSONObject(i);
				ContentValues initialValues = new ContentValues();              
				
				// reminderTime is parsed as local time; on a parse failure the error is printed
				// and the row is still inserted with a NULL timestamp.
				try {
					//这里的getTime表示的是1970年1月1之后的多少毫秒数
					Date date = sdf.parse(json.getString("reminderTime"));
					initialValues.put(COL_CHECKPOINTS_TIMESTAMP, date.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// cellNumber arrives as a string and is converted to the box id; a non-numeric
				// value throws NumberFormatException out of this method.
				initialValues.put(COL_CHECKPOINTS_BOXID, Integer.valueOf(json.getString("cellNumber")));
				initialValues.put(COL_CHECKPOINTS_DRUG_NAMES, json.getString("drugNameArray"));
				initialValues.put(COL_CHECKPOINTS_NEED_REMINDER, json.getBoolean("needReminder")? 1: 0);
				initialValues.put(COL_CHECKPOINTS_DRUG_COUNTS, json.getString("drugQuantityArray"));
				// flag and enabled start at 0 for every loaded point.
				initialValues.put(COL_CHECKPOINTS_EATEDFLAG, 0);
				initialValues.put(COL_CHECKPOINTS_ENABLED,  0);

				ret = db.insert(TABLE_CHECKPOINTS, null, initialValues) != -1;
				if (!ret) {
					return ret;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public long getMaxTimeFromRecord(){
		SQLiteDatabase db = open();
		// Largest schedule_time in Record, taken from the first row of a descending sort; 0 when
		// the table is empty.
		Cursor c = db.rawQuery("select " + COL_RECORD_SCHEDULE_TIME + " from " + TABLE_RECORD + " ORDER BY " + COL_RECORD_SCHEDULE_TIME + " DESC ", null);
		if (c == null || !c.moveToFirst()) {
			return 0;
		}
		
		return c.getLong(0);
	}
	
	public List<Record> getRecordByTimeAndPill(long timeFrom, long timeTo, String pill){
		// The formatter only serves the two log lines; the query below uses the raw millis.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd:MM:ss");
		String strtimeFrom = s.format(timeFrom);
		String strtimeTo = s.format(timeTo);
		MyLog.println(" madl >>> strtimeFrom："+strtimeFrom);
		MyLog.println(" madl >>> strtimeTo："+strtimeTo);
		List<Record> recordList = new ArrayList<Record>();
		SQLiteDatabase db = open();
		
		Cursor c = null;
		if(pill == null || pill.length() == 0){
			// Both bounds are inclusive on schedule_time; a null or empty pill selects every pill,
			// otherwise the name must match exactly.
			c = db.query(TABLE_RECORD, null, COL_RECORD_SCHEDULE_TIME + ">=? and " + COL_RECORD_SCHEDULE_TIME + "<=?", new String[] { String.valueOf(timeFrom), String.valueOf(timeTo) }, null, null, null, null);
		}else{
			c = db.query(TABLE_RECORD, null, COL_RECORD_SCHEDULE_TIME + ">=? and " + COL_RECORD_SCHEDULE_TIME + "<=? and " + COL_RECORD_PILLNAME + "=?", new String[] { String.valueOf(timeFrom), String.valueOf(timeTo), pill }, null, null, null, null);
		}
		if (c == null || !c.moveToFirst()) {
			return recordList;
		}
		
		while(c.isAfterLast() == false){
			Record record = new Record(c.getString(RECORD_PILLNAME_INDEX), c.getLong(RECORD_CURRENTTIME_INDEX), c.getLong(RECORD_TIME_INDEX), c.getLong(RECORD_SCHEDULE_TIME_INDEX),c.getFloat(RECORD_DOSAGE_INDEX), c.getString(RECORD_DATA_INDEX), c.getInt(RECORD_STATUS_INDEX), c.getInt(RECORD_TYPR_INDEX));
			record = new Record(c.getString(RECORD_PILLNAME_INDEX), c.getLong(RECORD_CURRENTTIME_INDEX), c.getLong(RECORD_TIME_INDEX), c.getLong(RECORD_SCHEDULE_TIME_INDEX),c.getFloat(RECORD_DOSAGE_INDEX), c.getString(RECORD_DATA_INDEX), c.getInt(RECORD_STATUS_INDEX), c.getInt(RECORD_TYPR_INDEX));
			recordList.add(record);
			c.moveToNext();
		}
		
		return recordList;
	}
	
	public boolean addRecord(Record record) {
		Log.e("数据库插入服药记录", "");
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		
		// pid, id and comment are not written and stay NULL; loadRecordFromNet is what fills them.
		initialValues.put(COL_RECORD_PILLNAME, record.getPillName());
		initialValues.put(COL_RECORD_CURRENTTIME, record.getCurrentTime());
		initialValues.put(COL_RECORD_TIME, record.getTime());
		initialValues.put(COL_RECORD_SCHEDULE_TIME, record.getSchuduleTime());
		initialValues.put(COL_RECORD_DOSAGE, record.getDosage());
		initialValues.put(COL_RECORD_DATA, record.getmData());
		initialValues.put(COL_RECORD_STATUS, record.getStatus());
		initialValues.put(COL_RECORD_TYPE, record.getType());
		
		return db.insert(TABLE_RECORD, null, initialValues) != -1;
	}
	
	public boolean clearRecord(){
		return open().delete(TABLE_RECORD, null, null) != -1;
	}

	public boolean addCashRecord(Record record) {
		Log.e("数据库插入服药记录", "");
		SQLiteDatabase db = open();
		ContentValues initialValues = new ContentValues();
		
		// Same field mapping as addRecord, written into Record_Cash instead of Record.
		initialValues.put(COL_RECORD_PILLNAME, record.getPillName());
		initialValues.put(COL_RECORD_CURRENTTIME, record.getCurrentTime());
		initialValues.put(COL_RECORD_TIME, record.getTime());
		initialValues.put(COL_RECORD_SCHEDULE_TIME, record.getSchuduleTime());
		initialValues.put(COL_RECORD_DOSAGE, record.getDosage());
		initialValues.put(COL_RECORD_DATA, record.getmData());
		initialValues.put(COL_RECORD_STATUS, record.getStatus());
		initialValues.put(COL_RECORD_TYPE, record.getType());
		
		return db.insert(TABLE_RECORD_CASH, null, initialValues) != -1;
	}
	
	public boolean clearCashRecord(){
		return open().delete(TABLE_RECORD_CASH, null, null) != -1;
	}

	public List<Record> getCashRecordList(){
		List<Record> cashRecordList = new ArrayList<Record>();
		SQLiteDatabase db = open();

		// Every Record_Cash row in table order, built with the same positions as Record rows.
		Cursor c = db.rawQuery("select * from " + TABLE_RECORD_CASH, null);
		if (c == null || !c.moveToFirst()) {
			return cashRecordList;
		}
		
		do{
			Record record = new Record(c.getString(RECORD_PILLNAME_INDEX), c.getLong(RECORD_CURRENTTIME_INDEX), c.getLong(RECORD_TIME_INDEX), c.getLong(RECORD_SCHEDULE_TIME_INDEX), c.getFloat(RECORD_DOSAGE_INDEX), c.getString(RECORD_DATA_INDEX), c.getInt(RECORD_STATUS_INDEX), c.getInt(RECORD_TYPR_INDEX));
			cashRecordList.add(record);
		}while(c.moveToNext());
		c.close();
		
		return cashRecordList;
	}
	
	public void setRecodTimeByScheduleTime(long sourceTime, long destTime){
		// Rows are matched on their time column equal to sourceTime, and their schedule_time is
		// set to destTime.
		String sql = "UPDATE " + TABLE_RECORD +
			     " SET " + COL_RECORD_SCHEDULE_TIME + " = " + destTime +
			     " WHERE " + COL_RECORD_TIME + " = " + sourceTime;	
	
		open().execSQL(sql);
	}

	/*
	* 清空数据库
	*/
	public void reset(){
		// Empties six tables; Meds, Record_Cash and reminder_DOSAGE keep their rows, and the
		// in-memory lists are not reset here.
		SQLiteDatabase db = open();
		db.delete(TABLE_REMINDER, null, null);
		db.delete(TABLE_RECORD, null, null);
		db.delete(TABLE_CHECKPOINTS, null, null);
		db.delete(TABLE_TIME, null, null);
		db.delete(TABLE_USER_MEDICINES, null, null);
		db.delete(TABLE_NET_MEDICINES, null, null);
	}
}
