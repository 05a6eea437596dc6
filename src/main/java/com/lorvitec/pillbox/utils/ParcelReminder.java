/*
 * Holds one medicine reminder and passes it between components as a Parcelable; it is built empty
 * or from a reminder table cursor. mTimeRecord is the list form of the space-separated
 * mTakenTimes. The cursor constructor splits the string into the list, and updateTakenTimes joins
 * the list back, so after the list is edited it must be called before mTakenTimes is used. sameAs
 * compares the list, not the string.
 */
package com.lorvitec.pillbox.utils;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorvitec.pillbox.db.PillBoxDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A medicine reminder: pill, dosage, note, days and "HH:mm" times. mID is the reminder row's _id,
 * -1 while it is not stored.
 */
public class ParcelReminder implements Parcelable {

	public long mID;
	public String mPillName;
	public String mTakenTimes;
	public float mDosage;
	public String mNote;
	public int mNetId;
	public int mVerson;
	public DaysOfWeek mDaysOfWeeks;
	public ArrayList<String> mTimeRecord;

	public ParcelReminder() {
		super();
		mID = -1;
		mPillName = "";
		mTakenTimes = "";
		mDosage = 0;
		mNote = "";
		mNetId = 0;
		mVerson = 0;
		mDaysOfWeeks = new DaysOfWeek(0);
		mTimeRecord = new ArrayList<String>();
	}

	/**
	 * Reads a row of the reminder table, columns at the REMINDER_*_INDEX positions.
	 */
	public ParcelReminder(Cursor cursor) {
		this();
		mID = cursor.getLong(PillBoxDatabaseHelper.REMINDER_ID_INDEX);
		mPillName = cursor.getString(PillBoxDatabaseHelper.REMINDER_PILL_INDEX);
		mTakenTimes = cursor.getString(PillBoxDatabaseHelper.REMINDER_TIMES_INDEX);
		mDaysOfWeeks = new DaysOfWeek(cursor.getInt(PillBoxDatabaseHelper.REMINDER_REPEAT_INDEX));
		mDosage = cursor.getFloat(PillBoxDatabaseHelper.REMINDER_DOSAGE_INDEX);
		mNote = cursor.getString(PillBoxDatabaseHelper.REMINDER_NOTE_INDEX);
		mVerson = cursor.getInt(PillBoxDatabaseHelper.REMINDER_VERSON_INDEX);
		mNetId = cursor.getInt(PillBoxDatabaseHelper.REMINDER_NET_ID_INDEX);
		// getString returns null for a NULL column, and the list then stays empty.
		if (mTakenTimes != null && mTakenTimes.length() > 0) {
			// "08:00 20:30" splits into two entries; a double space would add an empty entry.
			Collections.addAll(mTimeRecord, mTakenTimes.split(" "));
		}
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. Changing one side without the other
	 * misreads every later field.
	 */
	private ParcelReminder(Parcel in) {
		mID = in.readLong();
		mPillName = in.readString();
		mTakenTimes = in.readString();
		mDosage = in.readFloat();
		mNote = in.readString();
		mNetId = in.readInt();
		mVerson = in.readInt();
		mDaysOfWeeks = new DaysOfWeek(in.readInt());
		mTimeRecord = new ArrayList<String>();
		// readStringList fills a list it is given, so the empty list is made first.
		in.readStringList(mTimeRecord);
	}

	/**
	 * Rebuilds mTakenTimes from mTimeRecord: the sorted times joined by " ".
	 */
	public void updateTakenTimes() {
		// Sorts the list in place. Two-digit "HH:mm" text sorts the same as time, so "08:00" comes
		// before "20:30".
		Collections.sort(mTimeRecord);
		StringBuilder sb = new StringBuilder();
		for (String t : mTimeRecord) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(t);
		}
		mTakenTimes = sb.toString();
	}

	/**
	 * Same content: pill, times, dosage, note and days. mID is not compared.
	 */
	public boolean sameAs(ParcelReminder r) {
		// The list compare depends on order: the same times in another order differ unless both
		// lists were sorted by updateTakenTimes. Dosages compare with ==.
		return r != null && equal(mPillName, r.mPillName)
				&& mTimeRecord.equals(r.mTimeRecord) && mDosage == r.mDosage
				&& equal(mNote, r.mNote)
				&& mDaysOfWeeks.getCoded() == r.mDaysOfWeeks.getCoded();
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mID);
		dest.writeString(mPillName);
		dest.writeString(mTakenTimes);
		dest.writeFloat(mDosage);
		dest.writeString(mNote);
		dest.writeInt(mNetId);
		dest.writeInt(mVerson);
		// The days go into the parcel as their coded int, and the constructor rebuilds a
		// DaysOfWeek from it.
		dest.writeInt(mDaysOfWeeks.getCoded());
		dest.writeStringList(mTimeRecord);
	}

	public static final Parcelable.Creator<ParcelReminder> CREATOR = new Parcelable.Creator<ParcelReminder>() {

		@Override
		public ParcelReminder createFromParcel(Parcel in) {
			return new ParcelReminder(in);
		}

		@Override
		public ParcelReminder[] newArray(int size) {
			return new ParcelReminder[size];
		}
	};
}
