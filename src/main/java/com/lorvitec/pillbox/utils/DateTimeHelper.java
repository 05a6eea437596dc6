/*
 * Formats and parses dates with SimpleDateFormat patterns, shifts Date values by fixed spans, and
 * splits a Date into a DateTimeModel of calendar fields. Most string helpers funnel into
 * getDateTime, which builds a new formatter per call in the default time zone and locale. The
 * current-time helpers feed it a new Date. Parsing goes through formatString, which returns null
 * instead of throwing when the text does not match. A few helpers split "yyyy-MM-dd" text by hand
 * to build Calendar instants at midnight.
 */
package com.lorvitec.pillbox.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateTimeHelper {
	public final static String FORMAT10 = "yyyy-MM-dd";
	/**
	 * HH is the 0–23 hour, while hh in FORMAT2 is the 1–12 hour with no AM/PM marker, so FORMAT2
	 * prints 13:05 and 01:05 alike.
	 */
	public final static String FORMAT = "yyyy-MM-dd_HH:mm:ss";
	public final static String FORMAT2 = "yyyy-MM-dd_hh:mm:ss";
	/**
	 * Sortable stamp down to milliseconds, used by getCurrentDateTime2.
	 */
	public final static String FORMAT3 = "yyyyMMdd_HHmmss_SSS";
	public final static String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	public final static String FORMAT6 = "yyyy-MM-dd HH:mm:ss";

	public final static String FORMAT4 = "HH:mm:ss";
	public final static String FORMAT5 = "mm:ss";
	public final static String FORMAT11 = "yyyy/MM/dd";

	/**
	 * Reads each field through a Calendar in the default time zone, adding one to the month so
	 * January is 1 rather than Calendar's 0. The week numbers follow the default locale's
	 * first-day-of-week rule. A null date throws NullPointerException.
	 */
	public static DateTimeModel getDateTimeModel(Date date) {
		DateTimeModel model = new DateTimeModel();
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(date.getTime());

		model.ms_total = calendar.getTimeInMillis();
		model.year = calendar.get(Calendar.YEAR);
		model.month = calendar.get(Calendar.MONTH) + 1;
		model.day = calendar.get(Calendar.DAY_OF_MONTH);
		model.hour = calendar.get(Calendar.HOUR_OF_DAY);
		model.minute = calendar.get(Calendar.MINUTE);
		model.second = calendar.get(Calendar.SECOND);
		model.ms = calendar.get(Calendar.MILLISECOND);
		model.week_of_year = calendar.get(Calendar.WEEK_OF_YEAR);
		model.week_of_month = calendar.get(Calendar.WEEK_OF_MONTH);

		return model;
	}

	public static DateTimeModel getCurrentDateTimeModel() {
		return getDateTimeModel(new Date());
	}

	/**
	 * Keeps the text before the first space and turns slashes into dashes, so "yyyy/MM/dd HH:mm"
	 * text becomes "yyyy-MM-dd". Null stays null.
	 */
	public static String FormatDate(String eventdate) {
		String sResult = null;
		if (eventdate != null) {
			int index = -1;
			sResult = eventdate;
			index = sResult.indexOf(" ");
			if (index != -1) {
				sResult = sResult.substring(0, index);
			}
			sResult = sResult.replace("/", "-");
		}
		return sResult;
	}

	/**
	 * Unlike FormatDate, the time part is kept and only the slashes change.
	 */
	public static String FormatDateTime(String eventdatetime) {
		String sResult = null;
		if (eventdatetime != null) {
			sResult = eventdatetime;
			sResult = sResult.replace("/", "-");
		}
		return sResult;
	}

	public static Date AddDay(Date dt, int day) {
		// The 24L factor widens the product to long before it can overflow int. A day is a fixed
		// 86,400,000 ms, so where the zone offset changes, the wall-clock hour of the result
		// moves.
		long t = day * 24L * 60 * 60 * 1000;
		return new Date(dt.getTime() + t);
	}

	public static Date AddHour(Date dt, int hour) {
		// Negative counts move back in time. The L suffix keeps the product in long arithmetic, as
		// in AddMinute and AddSecond.
		long t = hour * 60L * 60 * 1000;
		return new Date(dt.getTime() + t);
	

}

	public static Date AddMinute(Date dt, int minute) {
		long t = minute * 60L * 1000;
		return new Date(dt.getTime() + t);
	}
	public static Date AddSecond(Date dt, int second) {
		long t = second * 1000L;
		return new Date(dt.getTime() + t);
	}
	
	  
	public static String getDateString(Date date){
		return getDateTime(date, FORMAT10);
	}
	
	/**
	 * Year, month and day are set to 0, and lenient Calendar rolls day 0 back to the previous
	 * month's last day, so the date lies far in the past. Only the time of day matters to the
	 * formatters that use it. Milliseconds keep the current value.
	 */
	public static Date getDate(int hour,int minute,int second){
		Calendar calendar = Calendar.getInstance();
		calendar.set(0, 0, 0, hour, minute, second);
		return calendar.getTime();
	}
	
	/**
	 * ms is an int, so it covers only about 24.8 days of offset from the epoch. The result is
	 * later rendered in the default time zone.
	 */
	public static Date getDate(int ms) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ms);
		return calendar.getTime();
	}

	public static String getTime(int ms) {
		return getDateTime(getDate(ms), DateTimeHelper.FORMAT4);
	}

	/**
	 * FORMAT5 drops the hour: 90,000 ms gives "01:30", and 3,690,000 ms gives "01:30" as well.
	 */
	public static String getShortTime(int ms) {
		return getDateTime(getDate(ms), DateTimeHelper.FORMAT5);
	}

	
	/**
	 * month is 1-based here. The time is midnight, but the milliseconds keep the current value.
	 */
	public static Date getDate2(int year,int month,int day){
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month-1, day, 0, 0, 0);
		return calendar.getTime();
	}
	
	public static String getTime(Date date) {
		return getDateTime(date, FORMAT4);
	}

	public static String getTime(int hour,int minute,int second) {
		Date date = getDate(hour, minute, second);
		return getTime(date);

	}

	/**
	 * The hour is dropped, so (1, 2, 3) gives "02:03".
	 */
	public static String getShortTime(int hour,int minute,int second) {
		Date date = getDate(hour, minute, second);
		return getDateTime(date, FORMAT5);

	}

	public static String getShortTime(Date date) {
		return getDateTime(date, FORMAT5);
	}

	/**
	 * A null or empty pattern gives "" instead of an exception. A new formatter per call means no
	 * formatter state is shared between threads.
	 */
	public static String getDateTime(Date date, String format) {
		if (format == null || format.isEmpty()) {
			return "";
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			return formatter.format(date);

		}

	}

	/**
	 * @return 当前时间
	 */
	public static String getCurrentDateTime(String formatType) {
		Date enrolledDate = new Date();
		return getDateTime(enrolledDate, formatType);
	}

	public static String getCurrentDateTime2() {

		return getCurrentDateTime(FORMAT3);
	}

	/**
	 * @return 当前时间
	 */
	public static String getCurrentTime() {
		return getCurrentDateTime(FORMAT4);
	}

	/**
	 * @return 当前时间
	 */
	public static String getCurrentShortTime() {
		return getCurrentDateTime(FORMAT5);
	}

	public static String getCurrentDateTime() {

		return getCurrentDateTime(FORMAT);
	}

	
	public static String getCurrentDate(){
		return getCurrentDateTime(FORMAT10);
	}
	
	/**
	 * @param format
	 *            时间格式
	 * @param dateStr
	 *            时间字符串
	 * @return 时间
	 */
	public static Date formatString(String format, String dateStr) {
		// On a mismatch the ParseException is only printed and null is returned, so callers must
		// check for null. parse(String) may stop before the end of the text, so trailing
		// characters after a match are ignored.
		SimpleDateFormat dataFormat = new SimpleDateFormat(format);
		Date myDate = null;
		try {
			myDate = dataFormat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return myDate;
	}

	public static Date formatString(String dateStr) {

		return formatString(FORMAT, dateStr);
	}

	/**
	 * The time part and slashes are stripped first, so "yyyy/MM/dd HH:mm" text parses as midnight
	 * of that day.
	 */
	public static Date formatDateString(String dateStr) {
		return formatString(DateTimeHelper.FORMAT10,
				DateTimeHelper.FormatDate(dateStr));
	}

	/**
	 * @param expireDate
	 *            结束日期字符串 格式：yyyy-MM-dd
	 * @return 天数
	 */
	public static int formatTime(String expireDate) {

		if (TextUtils.isEmpty(expireDate)) {
			return 0;
		}

		// expireDate needs three dash-separated numbers, or indexing or Integer.valueOf throws.
		// The base is day 0 of expireDate's month in the current year, which lenient Calendar
		// treats as the last day of the month before. For month 3 day 5 in the current year the
		// result is 5, and each year of difference adds about 365.
		String[] datasArr = expireDate.split("-");
		Calendar current = Calendar.getInstance();
		current.set(current.get(Calendar.YEAR),
				Integer.valueOf(datasArr[1]) - 1, 0, 0, 0, 0);
		long mTime = current.getTimeInMillis();

		current.set(Integer.valueOf(datasArr[0]),
				Integer.valueOf(datasArr[1]) - 1,
				Integer.valueOf(datasArr[2]), 0, 0, 0);

		// Both instants come from the same Calendar, so the leftover milliseconds cancel. Integer
		// division truncates partial days.
		int ll = (int) ((current.getTimeInMillis() - mTime) / (24 * 60 * 60 * 1000));
		Log.e("", expireDate + "");
		Log.e("", ll + "");
		return ll;
	}

	/**
	 * 格式2010-08-01
	 */
	public static long getMill(String prize_cycle) {
		// set() leaves MILLISECOND untouched, so the result is midnight plus the current
		// millisecond (0–999) in the default zone.
		Calendar current = Calendar.getInstance();

		String[] split = prize_cycle.split("-");
		current.set(Integer.valueOf(split[0]),
				Integer.valueOf(split[1]) - 1,
				Integer.valueOf(split[2]), 0, 0, 0);

		return current.getTimeInMillis();
	}

}
