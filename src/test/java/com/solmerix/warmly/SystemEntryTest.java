package com.solmerix.warmly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SystemEntryTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		TestClock.reset();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	private boolean notified() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MainActivity.NOTIFY_ID) != null;
	}

	private Intent alarmBroadcast() {
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Delivers a system broadcast to each receiver that the manifest registers for it. */
	private void send(Intent intent) throws Exception {
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
		}
	}

	@Test
	public void alarmBroadcastStartsAlarmScreenOnTickedDay() {
		TestClock.at(Calendar.SUNDAY, 7, 0);
		MainActivityTest.saveAlarm(7, 5, true);

		Intent started = alarmBroadcast();
		assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		app.getSharedPreferences(MainActivity.PREFS_FILENAME, 0).edit().putBoolean("alarmDays_6", false).commit();
		assertNull(alarmBroadcast());

		app.getSharedPreferences(MainActivity.PREFS_FILENAME, 0).edit().putBoolean("alarmDays_6", true).commit();
		MainActivityTest.saveAlarm(7, 5, false);
		assertNull(alarmBroadcast());
	}

	@Test
	public void weekdaysMapMondayFirst() {
		int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
			Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
		for (int i = 0; i < days.length; i++) {
			TestClock.at(days[i], 12, 0);
			assertEquals(i, MainActivity.getWarmlyCurrentDayOfWeek());
		}
	}

	@Test
	public void bootReappliesTheSavedAlarm() throws Exception {
		MainActivityTest.saveAlarm(6, 45, true);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertTrue(notified());

		MainActivityTest.saveAlarm(6, 45, false);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertFalse(notified());
	}

	@Test
	public void upgradeCancelsOldAlarmAndReappliesOnlyForThisPackage() throws Exception {
		MainActivityTest.saveAlarm(6, 45, true);
		// The earlier version's alarm, made as the receiver makes it to cancel it.
		PendingIntent old = PendingIntent.getActivity(app, 1, new Intent(app, AlarmActivity.class),
			PendingIntent.FLAG_CANCEL_CURRENT);
		app.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, old);

		send(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
		assertEquals(old, alarms().peekNextScheduledAlarm().operation);
		assertFalse(notified());

		send(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.solmerix.warmly")));
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(AlarmReceiver.class.getName(),
			shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		assertTrue(notified());
	}

	@Test
	public void mainServiceStopsItselfWhenStarted() throws Exception {
		assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, MainService.class), 0));
		MainService service = Robolectric.buildService(MainService.class).create().get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
