/*
 * Plain holder filled by DateTimeHelper.getDateTimeModel; month is 1-based.
 */
package com.lorvitec.pillbox.utils;

public class DateTimeModel {
	public long ms_total;

	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int ms;

	public int week_of_year;
	public int week_of_month;
}
