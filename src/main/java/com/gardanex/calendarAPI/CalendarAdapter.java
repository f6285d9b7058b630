/*
 * Lays out a month as 42 grid cells from the Sunday before its 1st. The constructor derives the
 * shown year and month, its length and the weekday of its 1st, and dayOf maps each position to a
 * day of that month or to 0. getView and getCurrentWeekDates both build on dayOf, stateOf and
 * otherMonthDay, so the grid and the week row agree on which cells belong to the month and what
 * state each one shows.
 */
package com.gardanex.calendarAPI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardanex.faceCloudAPI.R;

/**
 * The month grid, six weeks from Sunday: the shown month is today's month plus jumpMonth. Cells of
 * the shown month are tagged "yyyy-MM-dd" and carry their attendance state.
 */
public class CalendarAdapter extends BaseAdapter {

	private static final String[] STATE_TEXT = { "", "正常", "异常" };

	private final Context mContext;
	private final Resources res;
	private final int showYear;
	private final int showMonth;
	private final int daysOfMonth;
	private final int firstWeekday;
	private final int today;
	/**
	 * Empty until setAttendState is called, so stateOf gives 0 for every day; entry i holds the
	 * state of day i+1.
	 */
	private int[] attendState = new int[0];

	public CalendarAdapter(Context context, Resources rs, int jumpMonth, int jumpYear, int year_c, int month_c, int day_c) {
		mContext = context;
		res = rs;
		// Counts months from year 0 so any month offset carries into the year: with month_c 12 and
		// jumpMonth 1, months is (year_c+1)*12, giving showYear year_c+1 and showMonth 1.
		int months = (year_c + jumpYear) * 12 + month_c - 1 + jumpMonth;
		showYear = months / 12;
		showMonth = months % 12 + 1;
		daysOfMonth = SpecialCalendar.getDaysOfMonth(SpecialCalendar.isLeapYear(showYear), showMonth);
		firstWeekday = SpecialCalendar.getWeekdayofDay(showYear, showMonth, 1);
		today = (showYear == year_c && showMonth == month_c) ? day_c : -1;
	}

	public String getShowYear() {
		return String.valueOf(showYear);
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}

	// 每天的考勤状态：0 无，1 正常，2 异常
	public void setAttendState(int[] states) {
		// Keeps the array as given; it must not be null, since stateOf reads its length.
		attendState = states;
	}

	@Override
	public int getCount() {
		return 42;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 本月的第几天，不属于本月时为0
	private int dayOf(int position) {
		// firstWeekday counts the leading cells: with firstWeekday 3, position 3 is day 1 and
		// position 2 gives 0.
		int day = position - firstWeekday + 1;
		return day >= 1 && day <= daysOfMonth ? day : 0;
	}

	private int stateOf(int day) {
		// Days past the array's end and unknown codes fall back to 0, so a short or odd array
		// never throws.
		int state = day > 0 && day <= attendState.length ? attendState[day - 1] : 0;
		return state >= 0 && state < STATE_TEXT.length ? state : 0;
	}

	// 其他月份的日期
	private int otherMonthDay(int position) {
		if (position < firstWeekday) {
			int prevMonth = showMonth == 1 ? 12 : showMonth - 1;
			int prevYear = showMonth == 1 ? showYear - 1 : showYear;
			// Leading cells count back from the previous month's end: 30 days and firstWeekday 3
			// give 28, 29 and 30 for positions 0 to 2; January takes December of the year before.
			return SpecialCalendar.getDaysOfMonth(SpecialCalendar.isLeapYear(prevYear), prevMonth) - firstWeekday + position + 1;
		}
		// Trailing cells restart at 1: with firstWeekday 3 and 31 days, position 34 shows 1.
		return position - firstWeekday - daysOfMonth + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.calendar_item, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.tvtext);
		int day = dayOf(position);
		textView.setBackgroundColor(Color.TRANSPARENT);
		if (day == 0) {
			// Other-month cells have no tag, so a lookup by date only matches days of the shown
			// month.
			convertView.setTag(null);
			textView.setText(String.valueOf(otherMonthDay(position)));
			textView.setTextColor(Color.GRAY);
			return convertView;
		}
		convertView.setTag(String.format("%04d-%02d-%02d", showYear, showMonth, day));
		int state = stateOf(day);
		String d = String.valueOf(day);
		String dv = STATE_TEXT[state];
		SpannableString sp = new SpannableString(d + "\n" + dv);
		sp.setSpan(new RelativeSizeSpan(1.2f), 0, d.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (dv.length() > 0) {
			sp.setSpan(new RelativeSizeSpan(0.6f), d.length() + 1, d.length() + 1 + dv.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(sp);
		textView.setTextColor(state == 2 ? res.getColor(R.color.text_calendar_warn) : Color.WHITE);
		if (day == today) {
			textView.setBackgroundResource(R.drawable.calendar_currentday_bg);
		}
		return convertView;
	}

	/**
	 * The row of position as FloatCurrnetWeekAdapter reads it: seven "d.dv.mark.currentDay" cells,
	 * then the weekday of the chosen cell.
	 */
	public String[] getCurrentWeekDates(int weekday, int position) {
		String[] week = new String[8];
		// Rounds down to the row's first cell: position 17 gives 14.
		int start = position - position % 7;
		for (int i = 0; i < 7; i++) {
			int day = dayOf(start + i);
			int state = stateOf(day);
			String d = String.valueOf(day == 0 ? otherMonthDay(start + i) : day);
			week[i] = d + "." + STATE_TEXT[state] + "." + state + "." + (day != 0 && day == today ? 1 : 0);
		}
		week[7] = String.valueOf(weekday);
		return week;
	}
}
