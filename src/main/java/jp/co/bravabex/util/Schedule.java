/*
 * Parses a schedule made of an interval word, a space and digits, and decides whether its time
 * fell within a window. isDue compares the digits with the clock formatted to the same length.
 * getDispSchedule turns the digits into a readable line, choosing the label by the number of
 * digits.
 */
package jp.co.bravabex.util;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 送信予定。"&lt;interval&gt; &lt;digits&gt;" の文字列で、digits は interval ごとに
 * once: yyyyMMddHHmm, daily: HHmm, weekly: dHHmm (d = 1 日曜 .. 7 土曜),
 * monthly: ddHHmm, yearly: MMddHHmm。
 *
 */
@SuppressWarnings("serial")
public class Schedule implements Serializable {
	/**
	 * Index 0 is Sunday, so the day digit 1 to 7 maps through (d + 6) % 7.
	 */
	private static final String[] WEEK = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	private String schedule;

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public String getSchedule() {
		return schedule;
	}

	public Interval getInterval() {
		return Interval.toInterval(Toolkit.frontstring(schedule, " "));
	}

	public String getPlanDateTime() {
		return Toolkit.backstring(schedule, " ");
	}

	/**
	 * 一覧に表示する予定 (例: "weekly Mon 09:30")
	 */
	public String getDispSchedule() {
		String d = getPlanDateTime();
		int n = d.length();
		// The last four digits are always HHmm. A string shorter than four is shown as it is, and
		// a 4-digit daily plan falls to the default case.
		String time = n < 4 ? d : d.substring(n - 4, n - 2) + ":" + d.substring(n - 2);
		switch (n) {
		case 12:
			return "once " + d.substring(0, 4) + "/" + d.substring(4, 6) + "/" + d.substring(6, 8) + " " + time;
		case 5:
			// "21230" gives d=2, then (2+6)%7=1, then "weekly Mon 12:30".
			return "weekly " + WEEK[(Toolkit.atoi(d.substring(0, 1), 1) + 6) % 7] + " " + time;
		case 6:
			return "monthly " + d.substring(0, 2) + " " + time;
		case 8:
			return "yearly " + d.substring(0, 2) + "/" + d.substring(2, 4) + " " + time;
		}
		return Toolkit.frontstring(schedule, " ") + " " + time;
	}

	/**
	 * last より後、now 以前 (分単位) に予定の時刻があれば true。once は予定の時刻を過ぎていれば true。
	 */
	public boolean isDue(long last, long now) {
		String d = getPlanDateTime();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		if (Interval.ONCE.equals(getInterval())) {
			// Fixed-width yyyyMMddHHmm strings sort like times, so any plan up to now is due, even
			// one missed earlier.
			return d.compareTo(String.format("%1$tY%1$tm%1$td%1$tH%1$tM", c)) <= 0;
		}
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Walks back one minute at a time from now, cut to the minute, while still after last, so
		// the minutes checked are those in (last, now]. Each step formats MMddHHmm and keeps as
		// many trailing digits as the plan has. Weekly plans use the Calendar day of week (1 is
		// Sunday) plus HHmm. Daily "0930" matches when 09:30 lies in the window.
		for (; c.getTimeInMillis() > last; c.add(Calendar.MINUTE, -1)) {
			String t = String.format("%1$tm%1$td%1$tH%1$tM", c);
			String plan = d.length() == 5
					? c.get(Calendar.DAY_OF_WEEK) + t.substring(4) : t.substring(8 - d.length());
			if (plan.equals(d)) {
				return true;
			}
		}
		return false;
	}
}
