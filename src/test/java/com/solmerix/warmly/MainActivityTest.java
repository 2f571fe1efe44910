package com.solmerix.warmly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_FILENAME, 0);
	}

	@Test
	public void openShowsSavedAlarmAndSplashWhenOff() {
		prefs().edit().putInt("alarmHour", 6).putInt("alarmMin", 45).putBoolean("alarmIsSet", false)
			.putInt("alarmActivityIndex", 2).commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		TimePicker tp = a.findViewById(R.id.timePicker);
		assertEquals(6, (int) tp.getHour());
		assertEquals(45, (int) tp.getMinute());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_setup_screen).getVisibility());
		assertEquals("Everyday", ((Button) a.findViewById(R.id.btn_multiday)).getText().toString());
	}
}
