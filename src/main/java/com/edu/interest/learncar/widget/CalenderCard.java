/*
 * Builds a month calendar in code: a header with previous and next arrows and a year-month title,
 * a fixed Sunday-first weekday row, and a day grid that fill rebuilds whenever the shown month
 * changes. Two calendars drive it: startDay, the earliest selectable midnight, and showMonth, the
 * first day of the displayed month. setStartDate resets both, while changeMonth moves only
 * showMonth. Days before startDay are drawn disabled.
 */
package com.edu.interest.learncar.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * 月历卡片：标题栏显示年月，左右箭头切换月份，点击某天回调 OnItemClick。
 * setStartDate 给出最早可选的日子，也是最先显示的月份；更早的日子灰色且不可点。
 */
public class CalenderCard extends LinearLayout {

	public interface onCalenderItemClickListener {
		/** 点击了某一天（当天零点） */
		void OnItemClick(Date date);

		/** 显示的月份变化，month 为 1-12 */
		void onMouthChange(int year, int month);
	}

	private static final String[] WEEKS = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int COLOR_THEME = Color.parseColor("#2196F3");
	private static final int COLOR_TEXT = Color.parseColor("#333333");
	private static final int COLOR_DISABLE = Color.parseColor("#CCCCCC");

	private TextView tv_prev, tv_title, tv_next;
	private LinearLayout ll_days;
	private Calendar startDay;
	private Calendar showMonth;
	private onCalenderItemClickListener listener;

	public CalenderCard(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		int pad = dp(10);
		setPadding(pad, pad, pad, pad);

		LinearLayout ll_head = new LinearLayout(context);
		ll_head.setOrientation(HORIZONTAL);
		ll_head.setGravity(Gravity.CENTER_VERTICAL);
		tv_prev = cell(context, "<", 18);
		tv_title = cell(context, "", 18);
		tv_next = cell(context, ">", 18);
		tv_prev.setTextColor(COLOR_THEME);
		tv_next.setTextColor(COLOR_THEME);
		ll_head.addView(tv_prev, new LayoutParams(dp(48), dp(40)));
		ll_head.addView(tv_title, new LayoutParams(0, dp(40), 1));
		ll_head.addView(tv_next, new LayoutParams(dp(48), dp(40)));
		addView(ll_head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout ll_week = new LinearLayout(context);
		ll_week.setOrientation(HORIZONTAL);
		for (String w : WEEKS) {
			TextView tv = cell(context, w, 14);
			tv.setTextColor(COLOR_DISABLE);
			ll_week.addView(tv, new LayoutParams(0, dp(30), 1));
		}
		addView(ll_week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ll_days = new LinearLayout(context);
		ll_days.setOrientation(VERTICAL);
		addView(ll_days, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		tv_prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(-1);
			}
		});
		tv_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(1);
			}
		});
		// Starting at today makes the card usable before any setStartDate call; a later call
		// replaces startDay and jumps to that month.
		setStartDate(new Date());
	}

	/** 最早可选的日子，同时显示它所在的月份 */
	public void setStartDate(Date date) {
		startDay = dayOf(date);
		// showMonth is cloned from startDay and keeps its zeroed time, so every day calendar
		// derived from it is a midnight too, and before and equals compare whole days.
		showMonth = (Calendar) startDay.clone();
		showMonth.set(Calendar.DAY_OF_MONTH, 1);
		fill();
	}

	public void setOnItemClickListener(onCalenderItemClickListener listener) {
		this.listener = listener;
	}

	private void changeMonth(int delta) {
		Calendar next = (Calendar) showMonth.clone();
		next.add(Calendar.MONTH, delta);
		// Going back stops at the start month, while going forward has no limit; on refusal the
		// grid is not rebuilt and the listener is not called. The check uses the current
		// showMonth, not next.
		if (delta < 0 && !isAfterStartMonth(showMonth)) {
			return;
		}
		showMonth = next;
		fill();
		if (listener != null) {
			// Calendar months are 0-based, so 1 is added to report 1-12.
			listener.onMouthChange(showMonth.get(Calendar.YEAR), showMonth.get(Calendar.MONTH) + 1);
		}
	}

	private boolean isAfterStartMonth(Calendar month) {
		// Months are counted from year zero: May 2024 is 2024*12+4 = 24292, so comparing the two
		// counts orders months across years.
		int shown = month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH);
		int start = startDay.get(Calendar.YEAR) * 12 + startDay.get(Calendar.MONTH);
		return shown > start;
	}

	private void fill() {
		tv_title.setText(showMonth.get(Calendar.YEAR) + "年" + (showMonth.get(Calendar.MONTH) + 1) + "月");
		tv_prev.setTextColor(isAfterStartMonth(showMonth) ? COLOR_THEME : COLOR_DISABLE);
		ll_days.removeAllViews();
		// DAY_OF_WEEK is 1 for Sunday, so this is the number of blank cells before day 1, matching
		// the Sunday-first WEEKS row.
		int firstWeekDay = showMonth.get(Calendar.DAY_OF_WEEK) - 1;
		int days = showMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		LinearLayout row = null;
		// The loop runs until every day is placed and then on to a multiple of 7, padding the last
		// row. A month starting on Wednesday (3 blanks) with 31 days needs 34 cells and gets 35,
		// which is five full rows.
		for (int i = 0; i < firstWeekDay + days || i % 7 != 0; i++) {
			if (i % 7 == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				ll_days.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			int day = i - firstWeekDay + 1;
			TextView tv;
			if (day < 1 || day > days) {
				tv = cell(getContext(), "", 16);
			} else {
				tv = cell(getContext(), String.valueOf(day), 16);
				// Each clickable day gets its own clone, so its listener captures that day rather
				// than a shared calendar.
				final Calendar c = (Calendar) showMonth.clone();
				c.set(Calendar.DAY_OF_MONTH, day);
				if (c.before(startDay)) {
					tv.setTextColor(COLOR_DISABLE);
					tv.setEnabled(false);
				} else {
					// The start day itself is drawn in the theme colour.
					tv.setTextColor(c.equals(startDay) ? COLOR_THEME : COLOR_TEXT);
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.OnItemClick(c.getTime());
							}
						}
					});
				}
			}
			row.addView(tv, new LayoutParams(0, dp(40), 1));
		}
	}

	private static Calendar dayOf(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private TextView cell(Context context, String text, int sp) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(COLOR_TEXT);
		return tv;
	}

	private int dp(int dp) {
		// Same rounding as DeviceUtil.dp2px: at density 2, 10 dp gives 20.5, so 20 px.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}
