package com.solmerix.warmly;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Moves the local clock that Calendar.getInstance() reads: a time zone whose offset makes "now" the
 * given weekday and time (the real clock then runs on from there).
 */
final class TestClock {
	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

	static {
		// The host's alarm manager puts back, after every test, the zone it saw when first loaded:
		// it must see the real one, not a test's.
		ShadowAlarmManager.reset();
	}

	static void at(int dayOfWeek, int hour, int minute) {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Calendar now = Calendar.getInstance();
		Calendar target = (Calendar) now.clone();
		target.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		target.set(Calendar.HOUR_OF_DAY, hour);
		target.set(Calendar.MINUTE, minute);
		target.set(Calendar.SECOND, 0);
		target.set(Calendar.MILLISECOND, 0);
		long offset = Math.floorMod(target.getTimeInMillis() - now.getTimeInMillis(), WEEK);
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
	}

	/** Today (local) at hour:minute, in ms. */
	static long today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static void reset() {
		TimeZone.setDefault(null);
	}
}
