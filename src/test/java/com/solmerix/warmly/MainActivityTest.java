/*
 * Robolectric tests of the main screen: the saved alarm, its scheduling, its notification, the day
 * panel, the activity preview and the confirm paths. The clock is pinned to a Wednesday at 12:00
 * before each test and reset after, so scheduled trigger times can be checked as exact values.
 * Alarms are saved straight into the preferences with saveAlarm, which the other test classes also
 * use. scheduledTrigger asserts a single daily waking alarm aimed at AlarmReceiver and returns its
 * trigger time, so each scheduling test compares one number.
 */
package com.solmerix.warmly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * One day in milliseconds, added when the next occurrence falls tomorrow.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Wednesday 12:00 is the "now" every worked time in this class assumes.
		TestClock.at(Calendar.WEDNESDAY, 12, 0);
	}

	@After
	public void tearDown() {
		// Puts the clock back so later tests see real time.
		TestClock.reset();
	}

	/**
	 * Writes the three keys the alarm is read from; commit writes them at once, so the next read
	 * sees them.
	 */
	static void saveAlarm(int hour, int min, boolean on) {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_FILENAME, 0).edit()
			.putInt("alarmHour", hour).putInt("alarmMin", min).putBoolean("alarmIsSet", on).commit();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(MainActivity.PREFS_FILENAME, 0);
	}

	private ActivityController<MainActivity> launcher() {
		// Checks that the launcher intent resolves to MainActivity. The controller is returned
		// unstarted, so a test can change fields before setup.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MainActivity.NOTIFY_ID);
	}

	private static String title(Notification n) {
		return n.extras.getString(Notification.EXTRA_TITLE);
	}

	private static int background(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	/** The one scheduled alarm: daily, waking, to AlarmReceiver. */
	private long scheduledTrigger() {
		// Exactly one scheduled alarm, waking, repeating daily, whose pending intent targets
		// AlarmReceiver.
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(),
			shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		return alarm.getTriggerAtMs();
	}

	@Test
	public void launcherOpensSavedAlarm() {
		saveAlarm(6, 45, false);
		prefs().edit().putInt("alarmActivityIndex", 2).commit();
		MainActivity a = launcher().setup().get();

		TimePicker tp = a.findViewById(R.id.timePicker);
		assertEquals(6, tp.getHour());
		assertEquals(45, tp.getMinute());
		// Saved index 2 highlights the third activity button; the others keep the unselected
		// colour.
		assertEquals(a.color(R.color.color_alarm_bg), background(a.findViewById(R.id.imageButton3)));
		assertEquals(a.color(R.color.color_activity_unsel), background(a.findViewById(R.id.imageButton1)));
		assertEquals("Everyday", ((Button) a.findViewById(R.id.btn_multiday)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_setup_screen).getVisibility());
		// With the alarm off, nothing is scheduled on open.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void openWithAlarmOnShowsSetupAndReschedules() {
		saveAlarm(6, 45, true);
		MainActivity a = launcher().setup().get();

		// With the alarm on, the setup screen is hidden, the alarm is scheduled again and the
		// notification is posted.
		assertEquals(View.GONE, a.findViewById(R.id.layout_setup_screen).getVisibility());
		scheduledTrigger();
		assertEquals("Alarm set for 6:45 AM", title(notification()));
	}

	@Test
	public void splashButtonTurnsAlarmOn() {
		saveAlarm(6, 45, false);
		MainActivity a = launcher().setup().get();

		// Turns the alarm on, schedules it and posts an ongoing notification with its time and
		// days.
		a.findViewById(R.id.setAlarmBtnSplash).performClick();

		// 06:45 less 298 s has passed today (it is 12:00): tomorrow at 06:40:02.
		assertEquals(TestClock.today(6, 45) + DAY - MainActivity.ALARM_MS_PRE_SCHEDULE, scheduledTrigger());
		Notification n = notification();
		assertEquals("Alarm set for 6:45 AM", title(n));
		assertEquals("Everyday", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(prefs().getBoolean("alarmIsSet", false));
		assertEquals(a.s(R.string.press_and_hold), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.layout_setup_screen).getVisibility());
	}

	@Test
	public void alarmIsScheduledAtItsNextOccurrenceLessTheLeadTime() {
		saveAlarm(13, 0, true);
		MainActivity.updateAlarmToLastSavedState(app);
		// 13:00 less 298 s is 12:55:02, still ahead at 12:00: today.
		assertEquals(TestClock.today(13, 0) - MainActivity.ALARM_MS_PRE_SCHEDULE, scheduledTrigger());

		// 12:03 less 298 s is 11:58:02, already past at 12:00: the next day.
		saveAlarm(12, 3, true);
		MainActivity.updateAlarmToLastSavedState(app);
		assertEquals(TestClock.today(12, 3) + DAY - MainActivity.ALARM_MS_PRE_SCHEDULE, scheduledTrigger());
	}

	@Test
	public void timePickerChangeSavesAndReschedules() {
		saveAlarm(6, 45, true);
		MainActivity a = launcher().setup().get();
		TimePicker tp = a.findViewById(R.id.timePicker);

		// Each picker change saves the time and reschedules at once; 19:30 less the lead time is
		// still today.
		tp.setHour(19);
		tp.setMinute(30);

		assertEquals(19, prefs().getInt("alarmHour", -1));
		assertEquals(30, prefs().getInt("alarmMin", -1));
		assertEquals(TestClock.today(19, 30) - MainActivity.ALARM_MS_PRE_SCHEDULE, scheduledTrigger());
		// The notification title uses the 12-hour form.
		assertEquals("Alarm set for 7:30 PM", title(notification()));
	}

	@Test
	public void pressingActivityPreviewsItAndReleasingStops() {
		saveAlarm(6, 45, true);
		MainActivity a = launcher().setup().get();
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		View button = a.findViewById(R.id.imageButton6);

		// Touch-down on the sixth button selects index 5 and plays both preview players, with the
		// stream at half its maximum.
		touch(button, MotionEvent.ACTION_DOWN);

		assertEquals(5, prefs().getInt("alarmActivityIndex", -1));
		assertEquals(a.color(R.color.color_alarm_bg), background(button));
		assertEquals(a.color(R.color.color_activity_unsel), background(a.findViewById(R.id.imageButton5)));
		assertTrue(AlarmActivity.mp_preview_a.isPlaying());
		assertTrue(AlarmActivity.mp_preview_b.isPlaying());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Release stops the preview, clears both static players and restores volume 3.
		touch(button, MotionEvent.ACTION_UP);

		assertNull(AlarmActivity.mp_preview_a);
		assertNull(AlarmActivity.mp_preview_b);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void daysPanelSavesChosenDays() {
		saveAlarm(6, 45, true);
		MainActivity a = launcher().setup().get();
		View panel = a.findViewById(R.id.layout_multiday);

		a.findViewById(R.id.btn_multiday).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// mday_0 is Monday; alarmDays_5 and alarmDays_6 are the two weekend days, so unticking
		// them gives "Weekdays".
		CheckBox monday = a.findViewById(R.id.mday_0);
		assertTrue(monday.isChecked());
		((CheckBox) a.findViewById(R.id.mday_5)).setChecked(false);
		((CheckBox) a.findViewById(R.id.mday_6)).setChecked(false);
		a.findViewById(R.id.multiday_ok).performClick();

		assertFalse(prefs().getBoolean("alarmDays_5", true));
		assertFalse(prefs().getBoolean("alarmDays_6", true));
		assertTrue(prefs().getBoolean("alarmDays_4", false));
		assertEquals("Weekdays", ((Button) a.findViewById(R.id.btn_multiday)).getText().toString());
		// The notification text follows the saved days.
		assertEquals("Weekdays", notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void noDayTickedRevertsAndKeepsPanelUntilBack() {
		saveAlarm(6, 45, true);
		MainActivity a = launcher().setup().get();
		View panel = a.findViewById(R.id.layout_multiday);
		a.findViewById(R.id.btn_multiday).performClick();
		int[] days = {R.id.mday_0, R.id.mday_1, R.id.mday_2, R.id.mday_3, R.id.mday_4, R.id.mday_5, R.id.mday_6};
		// Every day unticked.
		for (int id : days) ((CheckBox) a.findViewById(id)).setChecked(false);

		// OK with no day ticked shows a toast, keeps the panel open and saves nothing; the days
		// stay "Everyday".
		a.findViewById(R.id.multiday_ok).performClick();

		assertEquals(a.s(R.string.scheduling_was_blank), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Everyday", MainActivity.getAlarmDaysString(app));

		// Back closes the open panel instead of the activity.
		a.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void daysTextNamesTheTickedDays() {
		saveAlarm(6, 45, true);
		// Index 0 is Monday. The last set ticks 0, 2 and 6, named "Mon, Wed, Sun". All seven are
		// "Everyday", the first five "Weekdays", the last two "Weekends".
		boolean[][] sets = {
			{true, true, true, true, true, true, true},
			{true, true, true, true, true, false, false},
			{false, false, false, false, false, true, true},
			{true, false, true, false, false, false, true}};
		String[] texts = {"Everyday", "Weekdays", "Weekends", "Mon, Wed, Sun"};
		for (int s = 0; s < sets.length; s++) {
			SharedPreferences.Editor e = prefs().edit();
			for (int d = 0; d < 7; d++) e.putBoolean("alarmDays_" + d, sets[s][d]);
			e.commit();
			assertEquals(texts[s], MainActivity.getAlarmDaysString(app));
		}
	}

	@Test
	public void alarmTimeTextFollows12And24HourSetting() {
		saveAlarm(0, 5, true);
		// 12-hour form by default: hour 0 shows as 12 AM, hour 13 as 1 PM.
		assertEquals("12:05 AM", MainActivity.getAlarmSetForString(app));
		saveAlarm(13, 7, true);
		assertEquals("1:07 PM", MainActivity.getAlarmSetForString(app));

		// With the system set to 24 hours the text switches to zero-padded "HH:mm".
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		assertEquals("13:07", MainActivity.getAlarmSetForString(app));
		saveAlarm(0, 5, true);
		assertEquals("00:05", MainActivity.getAlarmSetForString(app));
		saveAlarm(0, 5, false);
		// With the alarm off there is no text at all.
		assertNull(MainActivity.getAlarmSetForString(app));
	}

	@Test
	public void denyButtonTurnsAlarmOff() {
		saveAlarm(6, 45, true);
		MainActivity a = launcher().setup().get();
		assertNotNull(notification());

		// Deny cancels the schedule, removes the notification, saves the alarm as off and shows
		// the setup screen again.
		a.findViewById(R.id.denyBtn).performClick();

		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(notification());
		assertFalse(prefs().getBoolean("alarmIsSet", true));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_setup_screen).getVisibility());
	}

	@Test
	public void confirmOpensClockAndCloses() {
		saveAlarm(6, 45, true);
		MainActivity a = launcher().setup().get();

		// Confirm opens the dock clock and closes this screen.
		a.findViewById(R.id.btn_confirm).performClick();

		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(ClockActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void confirmAfterChangingToNowSoundsAlarmOnLeaving() {
		saveAlarm(6, 45, true);
		ActivityController<MainActivity> c = launcher().setup();
		MainActivity a = c.get();
		// 12:03 less 298 s is 11:58:02: now (12:00) is within the overlap window.
		TimePicker tp = a.findViewById(R.id.timePicker);
		// The new time 12:03 has its lead window start at 11:58:02, already past at 12:00, so the
		// alarm falls due now.
		tp.setHour(12);
		tp.setMinute(3);

		a.findViewById(R.id.btn_confirm).performClick();
		// Confirm then opens no clock but finishes; on pause two toasts show and the alarm is sent
		// straight to AlarmReceiver as a broadcast.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
		c.pause();

		assertTrue(ShadowToast.showedToast(a.s(R.string.close_to_now)));
		assertEquals(a.s(R.string.usually_before), ShadowToast.getTextOfLatestToast());
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
	}

	@Test
	public void overlapWindowTellsAlreadySoundedWhenTimeUnchanged() {
		saveAlarm(12, 3, true);
		ActivityController<MainActivity> c = launcher().setup();
		MainActivity a = c.get();

		// The time was not changed, so the overlap only gets a toast that the alarm already
		// sounded; the clock opens and no broadcast is sent on pause.
		a.findViewById(R.id.btn_confirm).performClick();
		assertEquals(a.s(R.string.alarm_already_sounded), ShadowToast.getTextOfLatestToast());
		assertEquals(ClockActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		c.pause();
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// Outside the window (alarm two minutes before the lead time begins) nothing overlaps.
		saveAlarm(12, 7, true);
		ActivityController<MainActivity> later = launcher().setup();
		TimePicker tp = later.get().findViewById(R.id.timePicker);
		// 12:08 less 298 s is 12:03:02, still ahead at 12:00, so confirm sends no broadcast.
		tp.setMinute(8);
		later.get().findViewById(R.id.btn_confirm).performClick();
		later.pause();
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void licenceGateRefusesAndClosesTheApp() throws InterruptedException {
		saveAlarm(6, 45, true);
		ActivityController<MainActivity> c = launcher();
		MainActivity a = c.get();
		// The licence check is off by default; the field is set before setup so onCreate runs the
		// check.
		assertFalse(a.USES_LICENSING);

		a.USES_LICENSING = true;
		c.setup();
		// 200 passes of 10 ms: the refusal arrives asynchronously and is run by idling the main
		// looper.
		for (int i = 0; i < 200 && !a.isFinishing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}

		assertTrue(a.isFinishing());
		assertEquals(a.s(R.string.license_denied), ShadowToast.getTextOfLatestToast());
		// On refusal the app shows a toast, starts a view intent, hides its content and finishes.
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		assertEquals(View.GONE, a.findViewById(android.R.id.content).getVisibility());
	}
}
