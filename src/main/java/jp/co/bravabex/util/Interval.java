/*
 * A fixed set of five schedule intervals, each holding an integer code from 0 (once) to 4
 * (yearly). toString and toInterval convert between those codes and lower-case names, and equals
 * compares by code.
 */
package jp.co.bravabex.util;

import java.io.Serializable;

/**
 * タイマーの時間間隔を表すエニュメレーションクラス
 * 
 */
@SuppressWarnings("serial")
public class Interval implements Serializable {
	/** インターバル値 */
	int interval;

	/** YEARLY */
	public static final Interval YEARLY = new Interval(4);
	/** MONTHLY */
	public static final Interval MONTHLY = new Interval(3);
	/** WEEKLY */
	public static final Interval WEEKLY = new Interval(2);
	/** DAILY */
	public static final Interval DAILY = new Interval(1);
	/** ONCE */
	public static final Interval ONCE = new Interval(0);

	/**
	 * コンストラクタ
	 * 
	 * @param interval インターバル値
	 */
	private Interval(int interval) {
		// Only the five constants call this private constructor, so codes stay within 0 to 4.
		this.interval = interval;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		switch (interval) {
		case 0:
			return "once";
		case 1:
			return "daily";
		case 2:
			return "weekly";
		case 3:
			return "monthly";
		case 4:
			return "yearly";
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o) {
		// Comparing codes rather than identity lets a deserialized copy equal its constant, since
		// deserialization creates a new instance.
		if (o instanceof Interval) {
			Interval i = (Interval) o;
			return interval == i.interval;
		}
		return false;
	}

	/**
	 * String型からインターバル値に変換する
	 * 
	 * @param interval インターバル値（String型）
	 * @return Interval型
	 */
	public static Interval toInterval(String interval) {
		// Lower-casing makes the match case-insensitive, so "Weekly" yields WEEKLY; a null
		// argument throws NullPointerException here.
		String s = interval.toLowerCase();
		if ("once".equals(s)) {
			return ONCE;
		} else if ("daily".equals(s)) {
			return DAILY;
		} else if ("weekly".equals(s)) {
			return WEEKLY;
		} else if ("monthly".equals(s)) {
			return MONTHLY;
		} else if ("yearly".equals(s)) {
			return YEARLY;
		}
		throw new IllegalArgumentException("invalid interval");
	}
}
