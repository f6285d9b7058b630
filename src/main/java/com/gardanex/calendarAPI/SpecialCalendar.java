/*
 * Gregorian calendar helpers: the leap-year rule, month lengths by 1-based month, and the weekday
 * of a date as 0 for Sunday to 6 for Saturday.
 */
package com.gardanex.calendarAPI;

import java.util.Calendar;

/**
 * Leap years, month lengths and weekdays (0 = Sunday) for the calendar.
 */
public class SpecialCalendar {

	public static boolean isLeapYear(int year) {
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	public static int getDaysOfMonth(boolean isLeapyear, int month) {
		switch (month) {
		case 2:
			return isLeapyear ? 29 : 28;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			return 31;
		}
	}

	public static int getWeekdayofDay(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// clear() drops the current time first; Calendar months are 0-based, hence month - 1.
		cal.set(year, month - 1, day);
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}
}
