/*
 * Schedule parses "kind digits" strings and answers isDue for a window of two times. Windows are
 * one minute or more, built from whole minutes.
 */
package jp.co.bravabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class ScheduleTest {
	/**
	 * Calendar months are zero-based, hence mon - 1; clear zeroes seconds and milliseconds.
	 */
	private static long at(int y, int mon, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mon - 1, d, h, min);
		return c.getTimeInMillis();
	}

	private static Schedule schedule(String s) {
		Schedule sc = new Schedule();
		sc.setSchedule(s);
		return sc;
	}

	@Test
	public void onceIsDueFromItsTimeOn() {
		Schedule once = schedule("once 202501150930");
		// The window excludes its start and includes its end: 9:28 to 9:29 misses 9:30, while 9:29
		// to 9:30 hits it.
		assertFalse(once.isDue(at(2025, 1, 15, 9, 28), at(2025, 1, 15, 9, 29)));
		assertTrue(once.isDue(at(2025, 1, 15, 9, 29), at(2025, 1, 15, 9, 30)));
		// A once schedule stays due for any later window, here 9:40 to midnight.
		assertTrue(once.isDue(at(2025, 1, 15, 9, 40), at(2025, 1, 16, 0, 0)));
		assertEquals(Interval.ONCE, once.getInterval());
	}

	@Test
	public void repeatingIsDueOnceInItsMinute() {
		// 2025-01-15 is a Wednesday: day 4 in Calendar numbering
		Schedule weekly = schedule("weekly 40930");
		assertTrue(weekly.isDue(at(2025, 1, 15, 9, 29), at(2025, 1, 15, 9, 30)));
		// The next window starts at 9:30 itself, so the same run is not due twice.
		assertFalse(weekly.isDue(at(2025, 1, 15, 9, 30), at(2025, 1, 15, 9, 31)));
		assertFalse(weekly.isDue(at(2025, 1, 16, 9, 29), at(2025, 1, 16, 9, 30)));
		assertTrue(schedule("monthly 150930").isDue(at(2025, 1, 15, 9, 0), at(2025, 1, 15, 10, 0)));
		assertTrue(schedule("yearly 01150930").isDue(at(2025, 1, 15, 9, 29), at(2025, 1, 15, 9, 30)));
		// 9:30 lies before a 9:31 to 9:59 window, so a missed daily time is not caught up.
		assertFalse(schedule("daily 0930").isDue(at(2025, 1, 15, 9, 31), at(2025, 1, 15, 9, 59)));
		assertEquals("weekly Wed 09:30", weekly.getDispSchedule());
	}
}
