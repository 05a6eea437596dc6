/*
 * Computes day and week boundaries as Calendar objects in the default time zone. Each overload
 * converts its input to milliseconds and delegates to the long version, which shifts the date and
 * then zeroes the time with clearDay.
 */
package com.lorvitec.pillbox.utils;

import java.util.Calendar;

public class CalendarHelper {

	public static Calendar getStartOfDay(int year, int monthOfYear,
			int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// set changes only the year, zero-based month and day, keeping the current time of day,
		// which the delegate then clears.
		cal.set(year, monthOfYear, dayOfMonth);
		long timeInMillis = cal.getTimeInMillis();
		return getStartOfDay(timeInMillis);
	}

	public static Calendar getStartOfDay(long timeInMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);

		clearDay(cal);
		return cal;
	}

	public static Calendar getStartOfDay(Calendar cal) {
		long timeInMillis = cal.getTimeInMillis();
		return getStartOfDay(timeInMillis);
	}

	public static Calendar getEndOfDay(int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, monthOfYear, dayOfMonth);
		long timeInMillis = cal.getTimeInMillis();
		return getEndOfDay(timeInMillis);
	}

	public static Calendar getEndOfDay(long timeInmillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInmillis);

		// The end of a day is midnight at the start of the next day, so any time on a Tuesday
		// yields Wednesday 00:00:00.000.
		cal.add(Calendar.DATE, 1);
		clearDay(cal);

		return cal;
	}

	public static Calendar getEndOfDay(Calendar cal) {
		long timeInMillis = cal.getTimeInMillis();
		return getEndOfDay(timeInMillis);
	}

	public static Calendar getStartOfWeek(int year, int monthOfYear,
			int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, monthOfYear, dayOfMonth);
		long timeInMillis = cal.getTimeInMillis();
		return getStartOfWeek(timeInMillis);
	}

	public static Calendar getStartOfWeek(long timeInmillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInmillis);

		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so weeks start on Sunday: a Wednesday
		// (4) moves by 1 - 4 = -3 days to Sunday.
		cal.add(Calendar.DATE, 1 - cal.get(Calendar.DAY_OF_WEEK));
		clearDay(cal);

		return cal;
	}

	public static Calendar getStartOfWeek(Calendar cal) {
		long timeInMillis = cal.getTimeInMillis();
		return getStartOfWeek(timeInMillis);
	}

	public static Calendar getEndOfWeek(long timeInmillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInmillis);
		// The result is Saturday at 00:00, the start of the week's last day: a Wednesday (4) moves
		// by 7 - 4 = 3 days.
		cal.add(Calendar.DATE, 7 - cal.get(Calendar.DAY_OF_WEEK));
		clearDay(cal);
		return cal;
	}

	public static Calendar getEndOfWeek(int year, int monthOfYear,
			int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, monthOfYear, dayOfMonth);
		long timeInMillis = cal.getTimeInMillis();
		return getEndOfWeek(timeInMillis);
	}

	public static Calendar getEndOfWeek(Calendar cal) {
		long timeInMillis = cal.getTimeInMillis();
		return getEndOfWeek(timeInMillis);
	}

	/**
	 * Zeroes the hour, minute, second and millisecond, leaving the date unchanged.
	 */
	private static void clearDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
}
