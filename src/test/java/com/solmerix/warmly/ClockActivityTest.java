/*
 * Robolectric tests of the dock clock screen: the clock text, the alarm line under it, how it
 * closes and when it keeps the screen on. The plug state is set by sending a sticky battery
 * broadcast, which the screen reads on its power checks. Keep-screen-on tests wait in real time
 * for those checks, which run every 15 s, and backdate the screen's last-plugged time instead of
 * waiting two minutes. Every controller opened is destroyed after each test.
 */
package com.solmerix.warmly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class ClockActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<ClockActivity>> opened = new ArrayList<>();

	@After
	public void closeClocks() {
		// Destroys each opened clock so its repeating power check does not run on into the next
		// test.
		for (ActivityController<ClockActivity> c : opened) c.destroy();
	}

	private ActivityController<ClockActivity> open() {
		ActivityController<ClockActivity> c = Robolectric.buildActivity(ClockActivity.class).setup();
		opened.add(c);
		return c;
	}

	private void battery(int plugged) {
		// A sticky battery broadcast stays readable after sending, so the screen's later checks
		// see this plug state; 0 means unplugged.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	private static String text(ClockActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean keepsScreenOn(ClockActivity a) {
		// True only while the window carries the keep-screen-on flag.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** Waits (20 s at most: the power check runs every 15 s) for the keep-screen-on flag. */
	private static void awaitKeepScreenOn(ClockActivity a, boolean on) throws InterruptedException {
		// 400 passes of 50 ms give 20 s, more than one 15 s check interval; idling runs the checks
		// posted to the main thread.
		for (int i = 0; i < 400 && keepsScreenOn(a) != on; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(on, keepsScreenOn(a));
	}

	@Test
	public void showsTimeAndAlarmAndClosesOnTap() {
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		MainActivityTest.saveAlarm(6, 45, true);
		ClockActivity a = open().get();

		SimpleDateFormat hm = new SimpleDateFormat("h:mm");
		// The clock's 12-hour format is "h:mm", matching this formatter.
		assertEquals(hm.format(new Date(ShadowSystem.currentTimeMillis())), text(a, R.id.clockTimeClock));
		// The window shows the clock (the host does not tell the view); three minutes pass.
		a.findViewById(R.id.clockTimeClock).onVisibilityAggregated(true);
		// Three minutes of looper time let the clock's scheduled updates run; the text must follow
		// the shadow clock.
		ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
		assertEquals(hm.format(new Date(ShadowSystem.currentTimeMillis())), text(a, R.id.clockTimeClock));
		// The alarm line gives the saved time in 12-hour form and the day set; with no days saved
		// the text is "Everyday".
		assertEquals("Alarm set for 6:45 AM", text(a, R.id.clockAlarmSetForTxt));
		assertEquals("Everyday", text(a, R.id.clockAlarmDaysTxt));

		// A tap on the clock closes the screen.
		a.findViewById(R.id.clockTimeClock).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void withAlarmOffSaysNotSet() {
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		MainActivityTest.saveAlarm(6, 45, false);
		ClockActivity a = open().get();

		// With alarmIsSet false the line says the alarm is not set and the days line is empty.
		assertEquals("Alarm not set", text(a, R.id.clockAlarmSetForTxt));
		assertEquals("", text(a, R.id.clockAlarmDaysTxt));
	}

	@Test
	public void backOpensMainScreenAndLeavingCloses() {
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		ClockActivity a = open().get();
		// Back opens the main screen and closes the clock; leaving it only closes it.
		a.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		ActivityController<ClockActivity> c = open();
		c.userLeaving();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void screenMayGoOffAfterTwoMinutesUnpluggedAndStaysOnWhenPluggedAgain() throws Exception {
		// USB counts as plugged in, so the screen is kept on from the start.
		battery(BatteryManager.BATTERY_PLUGGED_USB);
		ActivityController<ClockActivity> c = open();
		ClockActivity a = c.get();
		assertTrue(keepsScreenOn(a));
		Thread.sleep(200); // the first power check runs at once

		battery(0);
		// Backdating the last plugged-in time by 121 s, past the two-minute limit, lets the next
		// check clear the flag at once.
		a.lastPluggedInTimeMS = System.currentTimeMillis() - 121000;
		awaitKeepScreenOn(a, false);

		// Plugging in again sets the flag on the next check.
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		awaitKeepScreenOn(a, true);
	}
}
