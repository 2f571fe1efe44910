/*
 * Robolectric tests of the alarm screen, from the alarm broadcast to silence. Most tests fire
 * AlarmReceiver, open the AlarmActivity it starts, and wait for the weather answer and the sounds
 * to begin. They then move the screen through time by backdating its recorded sounding start and
 * running its tick by hand, instead of waiting in real time. The weather cache in AlarmActivity's
 * static fields is cleared before each test, and tests that need a fresh fetch clear it again. The
 * stub weather service runs for the whole class, and every opened controller is destroyed after
 * each test.
 */
package com.solmerix.warmly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

// Conscrypt off: with it on, the host's EC parameters break the JVM's TLS, which the weather
// request uses here (on the phone that request goes through the phone's own TLS).
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

	/**
	 * The lead time between the alarm starting to sound and the alarm time; tickAt offsets are
	 * measured against it.
	 */
	private static final long P = MainActivity.ALARM_MS_PRE_SCHEDULE;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The music stream whose volume the alarm raises and must put back to the baseline set in
	 * setUp.
	 */
	private final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
	private ShadowLocationManager gps;
	/**
	 * Every controller a test opens, so closeAlarms can destroy it even when the test fails part
	 * way.
	 */
	private final List<ActivityController<AlarmActivity>> opened = new ArrayList<>();

	@BeforeClass
	public static void startWeatherService() throws Exception {
		// Started once for the class; noLocationOrFailedFetchLeavesDashes stops it and restarts it
		// in a finally block so later tests still get answers.
		WeatherStub.start();
	}

	@Before
	public void setUp() {
		// Reports every media source as 60000 ms long with no preparation delay, so the shadow
		// players can prepare and play any sound file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		gps = shadowOf(app.getSystemService(LocationManager.class));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The weather cache is static and outlives an activity, so it is cleared here; otherwise a
		// fetch from one test would be reused by the next within its twenty minutes.
		AlarmActivity.lastWeatherFetch = 0;
		AlarmActivity.w_lastWasValid = false;
		// Baseline volume 3: tests assert the stream is back at 3 once the alarm stops, finishes
		// or is refused.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		MainActivityTest.saveAlarm(6, 45, true);
		// Activity index 4; alarmSoundsWithWeatherAndRampsUp expects it to pick the activity sound
		// file "05".
		app.getSharedPreferences(MainActivity.PREFS_FILENAME, 0).edit().putInt("alarmActivityIndex", 4).commit();
	}

	@After
	public void closeAlarms() {
		// Destroying each opened activity stops any players and timers a test left running before
		// the next test starts.
		for (ActivityController<AlarmActivity> c : opened) c.destroy();
	}

	private void lastKnownAt(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** The alarm broadcast arrives; AlarmActivity opens as AlarmReceiver starts it. */
	private ActivityController<AlarmActivity> alarmFires() {
		// The explicit intent reaches AlarmReceiver; idling the main looper lets its onReceive run
		// and start the activity.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
		// Building from the started intent gives the activity the same extras and flags the
		// receiver set; setup runs it through create, start and resume.
		ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class, started).setup();
		opened.add(c);
		return c;
	}

	/** Waits (15 s at most) for the weather answer and the sounds to start. */
	private static AlarmActivity awaitSounds(AlarmActivity a) throws InterruptedException {
		// 750 passes of 20 ms give the 15 s limit. The real sleep gives time to work off the main
		// thread, such as the weather request, and idling then runs whatever it posted back.
		for (int i = 0; i < 750 && !AlarmActivity.getMpActivityA(a).isPlaying(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// Fails the test if the activity sound never started within the limit.
		assertTrue(AlarmActivity.getMpActivityA(a).isPlaying());
		return a;
	}

	private AlarmActivity sounding() throws InterruptedException {
		return awaitSounds(alarmFires().get());
	}

	private static Object field(AlarmActivity a, String name) throws Exception {
		// Reads a private field by reflection, for state the activity has no accessor for.
		Field f = AlarmActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(a);
	}

	/** Ticks the alarm timer at msDiff past the recorded start of sounding. */
	private static void tickAt(AlarmActivity a, long msDiff) throws Exception {
		Field f = AlarmActivity.class.getDeclaredField("timeAlarmStartedSounding");
		f.setAccessible(true);
		// Backdating the start makes elapsed time equal msDiff. With the 298 s lead time, msDiff P
		// - 150000 puts the tick 150 s before the alarm time.
		f.setLong(a, Calendar.getInstance().getTimeInMillis() - msDiff);
		// Runs the tick directly, so the checks see its effect at once, with no timer involved.
		AlarmActivity.getAlarmTimerTick(a).run();
	}

	private static float volume(MediaPlayer mp) {
		// The left channel volume stands for the player's volume in these checks.
		return shadowOf(mp).getLeftVolume();
	}

	private static String text(AlarmActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private MediaPlayer finalAlarm(AlarmActivity a) throws Exception {
		return (MediaPlayer) field(a, "mp_final_alarm");
	}

	private Vibrator vibrator() {
		return app.getSystemService(Vibrator.class);
	}

	@Test
	public void alarmSoundsWithWeatherAndRampsUp() throws Exception {
		// A last known location, so no GPS fix has to be waited for; the stub answers this
		// position with light rain at 55°F.
		lastKnownAt(47.5, -122.2);
		AlarmActivity a = sounding();

		assertEquals("light rain", text(a, R.id.txt_weather_desc));
		assertEquals("55°F", text(a, R.id.txt_weather));
		ImageView icon = a.findViewById(R.id.img_weather);
		assertEquals(R.drawable.weather_10, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The weather sound set is chosen from the answer; rain here.
		assertEquals("rain", field(a, "audioWeatherCurrentFileID"));
		assertEquals("05", field(a, "audioActivityCurrentFileID"));
		assertTrue(AlarmActivity.getMpWeatherA(a).isPlaying());
		assertTrue(AlarmActivity.getMpWeatherA(a).isLooping());
		// The activity sound starts at volume 0 and is raised only by the ticks.
		assertEquals(0f, volume(AlarmActivity.getMpActivityA(a)), 0f);
		// The alarm raises the music stream to 96% of its maximum, truncated: a maximum of 15
		// gives 14.
		assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.96), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// 2.5 minutes before the alarm time: weather half way to 0.2, activity a sixth of the way to 0.7.
		tickAt(a, P - 150000);
		assertEquals(0.1f, volume(AlarmActivity.getMpWeatherB(a)), 0.005f);
		assertEquals(0.7f / 6, volume(AlarmActivity.getMpActivityA(a)), 0.005f);
		assertFalse(finalAlarm(a).isPlaying());

		// The alarm time: full ramps, the final alarm at full volume, the vibration pattern.
		tickAt(a, P + 1000);
		assertEquals(0.2f, volume(AlarmActivity.getMpWeatherA(a)), 0.001f);
		assertEquals(0.7f, volume(AlarmActivity.getMpActivityA(a)), 0.001f);
		assertTrue(finalAlarm(a).isPlaying());
		assertEquals(1f, volume(finalAlarm(a)), 0f);
		assertTrue(shadowOf(vibrator()).isVibrating());
		// Vibration pattern starting with 10000; repeat index 0 makes the vibrator loop the whole
		// pattern from its first entry.
		assertEquals(10000, shadowOf(vibrator()).getPattern()[0]);
		assertEquals(0, shadowOf(vibrator()).getRepeat());

		// AlarmVolumeRunnable's ramps at that moment: weather capped at 0.3, both activity players at 1.0.
		new AlarmVolumeRunnable(a).run();
		assertEquals(0.3f, volume(AlarmActivity.getMpWeatherA(a)), 0.001f);
		assertEquals(1f, volume(AlarmActivity.getMpActivityB(a)), 0.001f);

		// 15 minutes later it turns itself off.
		tickAt(a, P + 15 * 60000 + 1000);
		assertFalse(finalAlarm(a).isPlaying());
		assertFalse(AlarmActivity.getMpWeatherA(a).isPlaying());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(a.isFinishing());
	}

	@Test
	public void alarmOffInPreferencesClosesSilently() {
		MainActivityTest.saveAlarm(6, 45, false);
		// Built without the receiver's intent. With alarmIsSet false the activity finishes on open
		// without sounding and without touching the stream volume.
		ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class).setup();
		opened.add(c);
		AlarmActivity a = c.get();

		assertTrue(a.isFinishing());
		assertFalse(AlarmActivity.getMpWeatherA(a).isPlaying());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void weatherIconChoosesTheSoundSetAndRainIsPerHour() throws Exception {
		lastKnownAt(33.4, -112.0);
		AlarmActivity a = sounding();
		assertEquals("sun", field(a, "audioWeatherCurrentFileID"));

		// Clearing the fetch time forces a new request; otherwise the answer for the first
		// location would be reused within twenty minutes.
		AlarmActivity.lastWeatherFetch = 0;
		lastKnownAt(51.5, 0.0);
		a = sounding();
		assertEquals("clouds", field(a, "audioWeatherCurrentFileID"));

		// Mumbai reports 6.3 mm over 3 hours, as thunderstorm "11d".
		AlarmActivity.lastWeatherFetch = 0;
		lastKnownAt(19.0, 72.8);
		a = sounding();
		assertEquals("11", AlarmActivity.w_weatherIcon);
		// 6.3 mm over 3 hours is stored per hour: 6.3 / 3 = 2.1.
		assertEquals(2.1, AlarmActivity.w_rain, 1e-9);
		// The icon is a thunderstorm, yet the sound set is rain.
		assertEquals("rain", field(a, "audioWeatherCurrentFileID"));
		ImageView icon = a.findViewById(R.id.img_weather);
		assertEquals(R.drawable.weather_11, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void weatherFetchedWithinTwentyMinutesIsReused() throws Exception {
		lastKnownAt(47.5, -122.2);
		sounding().finish();

		// A different location answers differently, but the fetch time left from the first alarm
		// makes the second reuse the first answer.
		lastKnownAt(33.4, -112.0);
		AlarmActivity again = sounding();
		assertEquals("light rain", text(again, R.id.txt_weather_desc));
	}

	@Test
	public void gpsFixIsAskedWhenNoLocationIsKnown() throws Exception {
		// No last known location is set, so no sound is awaited yet: the weather still shows
		// dashes and exactly one GPS listener waits for a fix.
		AlarmActivity a = alarmFires().get();
		assertEquals("--°F", text(a, R.id.txt_weather));
		assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(64.1);
		fix.setLongitude(-21.9);
		// Delivering the fix lets the weather request run; the listener is then removed.
		gps.simulateLocation(fix);
		awaitSounds(a);
		assertEquals("mist", text(a, R.id.txt_weather_desc));
		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void gpsGivingNoFixIn12SecondsSoundsWithoutWeather() throws Exception {
		AlarmActivity a = alarmFires().get();
		// Without a fix the sounds wait for the location.
		assertFalse(AlarmActivity.getMpActivityA(a).isPlaying());

		// awaitSounds allows 15 s, more than the 12 s the screen gives GPS, so the sounds start
		// without weather and the listener is removed.
		awaitSounds(a);
		assertEquals("--°F", text(a, R.id.txt_weather));
		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void noLocationOrFailedFetchLeavesDashes() throws Exception {
		// With the provider off there is no location at all; the temperature shows dashes and the
		// description stays empty.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AlarmActivity a = sounding();
		assertEquals("--°F", text(a, R.id.txt_weather));
		assertEquals("", text(a, R.id.txt_weather_desc));

		AlarmActivity.lastWeatherFetch = 0;
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lastKnownAt(47.5, -122.2);
		// Stopping the stub makes the weather request fail.
		WeatherStub.stop();
		try {
			a = sounding();
		} finally {
			WeatherStub.start();
		}
		assertEquals("--°F", text(a, R.id.txt_weather));
		// The weather players still play after a failed fetch.
		assertTrue(AlarmActivity.getMpWeatherA(a).isPlaying());
	}

	@Test
	public void snoozeSilencesForNineMinutes() throws Exception {
		lastKnownAt(47.5, -122.2);
		AlarmActivity a = sounding();
		// At the alarm time, so the final alarm and vibration are running before snooze.
		tickAt(a, P + 1000);
		View layout = a.findViewById(R.id.layout_alarm);
		TextView clock = a.findViewById(R.id.alarmTimeClock);
		View snooze = a.findViewById(R.id.alarm_snooze_txt);

		snooze.performClick();

		// While snoozing, the screen turns grey with a white clock, the final alarm and vibration
		// stop, and the activity player keeps playing at volume 0.
		assertEquals(0xFF666666, ((ColorDrawable) layout.getBackground()).getColor());
		assertEquals(0xFFFFFFFF, clock.getCurrentTextColor());
		assertFalse(finalAlarm(a).isPlaying());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertTrue(AlarmActivity.getMpActivityA(a).isPlaying());
		assertEquals(0f, volume(AlarmActivity.getMpActivityA(a)), 0f);
		assertEquals(View.INVISIBLE, snooze.getVisibility());
		assertEquals("snoozing 9 min", ShadowToast.getTextOfLatestToast());
		// Snooze moves the recorded sounding start more than eight minutes into the future, so
		// later ticks treat the alarm as not yet begun.
		assertTrue(AlarmActivity.getTimeAlarmStartedSounding(a) - Calendar.getInstance().getTimeInMillis() > 8 * 60000);

		// The nine minutes are over (and 2.5 more): the ramps run again.
		tickAt(a, 150000);
		assertEquals(a.color(R.color.color_alarm_bg), ((ColorDrawable) layout.getBackground()).getColor());
		assertEquals(0xFF000000, clock.getCurrentTextColor());
		assertEquals(View.VISIBLE, snooze.getVisibility());
		assertTrue(volume(AlarmActivity.getMpWeatherA(a)) > 0.1f);
	}

	@Test
	public void yesButtonSilencesAndCloses() throws Exception {
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		// Restricted input mode makes the keyguard report the phone as locked.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		lastKnownAt(47.5, -122.2);
		ActivityController<AlarmActivity> c = alarmFires();
		AlarmActivity a = awaitSounds(c.get());
		// The locked phone shows the alarm without its lock screen.
		ShadowKeyguardManager.ShadowKeyguardLock lock = shadowOf(keyguard.newKeyguardLock("test"));
		// While the alarm shows, the keyguard lock is disabled so the screen appears over the lock
		// screen.
		assertFalse(lock.isEnabled());
		tickAt(a, P + 1000);
		View yes = a.findViewById(R.id.btn_yes);

		// The yes button reacts to touch-down, so a down event is dispatched rather than a click.
		yes.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
			MotionEvent.ACTION_DOWN, 1, 1, 0));

		assertTrue(a.isFinishing());
		assertFalse(finalAlarm(a).isPlaying());
		assertFalse(AlarmActivity.getMpWeatherA(a).isPlaying());
		assertFalse(AlarmActivity.getMpActivityB(a).isPlaying());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Once the alarm screen is gone, the lock screen is back.
		opened.remove(c);
		// Taking the activity through pause, stop and destroy re-enables the lock.
		c.pause().stop().destroy();
		assertTrue(lock.isEnabled());
	}

	@Test
	public void backOrLeavingAlsoSilences() throws Exception {
		lastKnownAt(47.5, -122.2);
		AlarmActivity a = sounding();
		// Back silences the alarm and finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertFalse(AlarmActivity.getMpActivityA(a).isPlaying());

		ActivityController<AlarmActivity> c = alarmFires();
		// Leaving the screen, as by pressing Home, also finishes it and restores volume 3.
		c.userLeaving();
		assertTrue(c.get().isFinishing());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void weatherBoxSwitchesTemperatureUnit() throws Exception {
		lastKnownAt(47.5, -122.2);
		AlarmActivity a = sounding();
		View box = a.findViewById(R.id.alarm_weatherbox);

		// Each tap on the weather box switches the unit and saves it in showTempInF: 55°F is (55 -
		// 32) × 5 / 9 = 12.8, shown as 13°C.
		box.performClick();
		assertEquals("13°C", text(a, R.id.txt_weather));
		assertFalse(app.getSharedPreferences(MainActivity.PREFS_FILENAME, 0).getBoolean("showTempInF", true));

		box.performClick();
		assertEquals("55°F", text(a, R.id.txt_weather));
		assertTrue(app.getSharedPreferences(MainActivity.PREFS_FILENAME, 0).getBoolean("showTempInF", false));
	}
}
