/*
 * Full-screen clock activity that stays over the lock screen and keeps the display lit while the
 * device has power. onCreate sets the window flags, shows the layout and starts a background
 * Timer. Every 15 s the timer checks whether the device is plugged in. Once it has been unplugged
 * for more than MAX_MS_UNPLUGGED_TO_STOP, the timer lets the screen turn off, and it turns keep-on
 * back on when power returns. Window changes are posted to the UI thread, and onDestroy cancels
 * the timer.
 */
package com.solmerix.warmly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ClockActivity 
	extends Activity 
{

	// power vars
	private static final long MAX_MS_UNPLUGGED_TO_STOP = 120000L;
	/**
	 * Tracks whether FLAG_KEEP_SCREEN_ON is currently applied, so each switch is logged and posted
	 * only once rather than on every 15 s check.
	 */
	private boolean screenSetToStayOn = true;
	/**
	 * Kept so onDestroy can cancel it; it is set to null after cancelling, so a second stop call
	 * does nothing.
	 */
	private volatile Timer powerCheckTimer = null;
	/**
	 * Package-private, so PowerCheckTask can also read it; this timer task writes it from the
	 * Timer thread.
	 */
	long lastPluggedInTimeMS = 0;
		
	// keep screen on, turn it on and show over the lock screen
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Wakes the screen, keeps it on, dismisses the keyguard and draws above the lock screen;
		// only FLAG_KEEP_SCREEN_ON is later toggled by the power timer.
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 	
		);
		
		setContentView(R.layout.activity_clock);
		
		// lets clocktime clock be tappable
		CustomDigitalClock cdc = (CustomDigitalClock)findViewById(R.id.clockTimeClock);
		// Tapping the clock finishes this activity through handleDockScreenPress.
		cdc.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				handleDockScreenPress();
			}
		});
		
		// Must run after setContentView, because the timer's first run happens at once and may
		// touch the window.
		startDynamicTimer();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		TextView alarmSetForView = 
			(TextView)findViewById(R.id.clockAlarmSetForTxt);
		TextView alarmDaysView = 
			(TextView)findViewById(R.id.clockAlarmDaysTxt);
		String alarmSetFor = MainActivity.getAlarmSetForString(this);
		String alarmDays = MainActivity.getAlarmDaysString(this);
		// A null set-for string means no alarm is set, so the days line is cleared rather than
		// left showing stale text.
		if (alarmSetFor != null) {
			alarmSetForView.setText(
				getResources().getString(R.string.alarm_set_for) 
				+ " " + alarmSetFor
			);
			alarmDaysView.setText(alarmDays);
		} else {
			alarmSetForView.setText(getResources().getString(R.string.alarm_not_set));
			alarmDaysView.setText("");
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this, the Timer thread would keep running and keep a reference to the destroyed
		// activity.
		stopDynamicTimerIfRunning();
	}
	
	
	
	@Override
	protected void onUserLeaveHint() {
		System.out.println("ClockActivity: onUserLeaveHint -- finishing.");
		if (!isFinishing()) {
			// Leaving via Home or another app closes the clock, rather than leaving it waiting in
			// the background.
			finish();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Opens MainActivity in a new task before this activity finishes, instead of simply
		// closing it.
		gotoActivity(MainActivity.class);
		if (!isFinishing()) {
			finish();
		}
	}

	private void handleDockScreenPress() {
		if (!isFinishing()) {
			finish();
		}
	}

	private void gotoActivity(Class clazz) {
		Intent intent = new Intent(this, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		.addFlags(Intent.FLAG_FROM_BACKGROUND);
		startActivity(intent);
	}

	private void startDynamicTimer() {

		// Starts the unplugged clock at launch, so a device that is already unplugged still gets
		// the full grace period.
		lastPluggedInTimeMS = Calendar.getInstance().getTimeInMillis();
				
		powerCheckTimer = new Timer();
		final Activity activity = this;
		
		// periodically check power and let the screen go off if unplugged for too long.
		powerCheckTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer thread; each check that finds power resets the timestamp.
				boolean pluggedIn = 
					ChaosActivity.deviceIsPluggedIn(activity);
				if (pluggedIn) {
					lastPluggedInTimeMS = 
						Calendar.getInstance().getTimeInMillis();
				} 
				
				long msDiff = Calendar.getInstance().getTimeInMillis() - 
					lastPluggedInTimeMS;
				
				// The comparison is strict. If power was last seen at T, the check at T+120 s
				// gives exactly 120000 and keeps the screen on; the check at T+135 s clears the
				// flag.
				if (msDiff > MAX_MS_UNPLUGGED_TO_STOP) {

					if (screenSetToStayOn) {
						screenSetToStayOn = false;
	
						System.out.println("ClockActivity: "
							+ "Power unplugged for too long; allowing screen to go off."
						);
						
						// allow screen to go off
						try {
			          	   	// Window flags must be changed on the UI thread, so the change is
			          	   	// posted there instead of being made on the Timer thread.
			          	   	activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.getWindow().clearFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									);	
								}
							});
							
						} catch (Exception e) {
							e.printStackTrace();
						}		
					}
				} else {
					// Only acts after the screen was released, so reconnecting power re-adds the
					// flag a single time.
					if (!screenSetToStayOn) {
						screenSetToStayOn = true;

						System.out.println("ClockActivity: "
								+ "Power plugged in; keep screen on."
								);
			           	
						try {
			          	   	activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.getWindow().addFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									);	
								}
							});
							
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}					
				}				
			}}, 
			0, 	// delay
			15000	// period
		);
	}

	
	private void stopDynamicTimerIfRunning() {
		if (powerCheckTimer != null) {
			System.out.println("ClockActivity: Stopping powerCheckTimer.");
			// cancel stops further runs, purge drops the cancelled task from the queue, and the
			// thread then ends.
			powerCheckTimer.cancel();
			powerCheckTimer.purge();
			powerCheckTimer = null;
		}		
	}
}
