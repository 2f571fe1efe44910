/*
 * Main alarm-setup screen: the user picks a wake-up time, an alarm activity and the weekdays, and
 * the choice is saved and scheduled as a daily repeating system alarm that leads the wake time.
 * The alarm settings live in static fields that saveState and loadState sync with shared
 * preferences, so the screen and the public static helpers read the same values. Every UI change
 * writes the fields, then re-schedules or cancels the alarm with a matching ongoing notification,
 * then saves. On pause, an alarm whose window has already begun is broadcast at once instead of
 * waiting a day.
 */
package com.solmerix.warmly;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends ChaosActivity {

	/**
	 * How far ahead of the alarm time the alarm is scheduled.
	 */
	public static final long ALARM_MS_PRE_SCHEDULE = Math.max(MainActivity.ALARM_MS_PRE_NATURE, 
			MainActivity.ALARM_MS_PRE_ACTIVITY) - 2*1000;
	
	/**
	 * Lead times of the nature sounds and of the alarm activity.
	 */
	public static final long ALARM_MS_PRE_NATURE = 5 * (60 * 1000);
	/**
	 * With 5 minutes for nature sounds and 3 for the activity, the schedule lead above is
	 * max(300000, 180000) - 2000 = 298000 ms, so an 8:00 alarm is scheduled for 7:55:02.
	 */
	public static final long ALARM_MS_PRE_ACTIVITY = 3 * (60 * 1000);
	
	public static final long ALARM_MS_PRE_FINAL = 0;
	
	/**
	 * The volume levels for the interactive activity and the nature sounds, during the alarm.
	 */
	public static final float ALARM_MAX_VOL_ACTIVITY = 0.7f;
	public static final float ALARM_MAX_VOL_NATURE = 0.2f;
	
	/**
	 * The time after which the alarm turns itself off.
	 */
	public static final long ALARM_MS_POST_AUTO_OFF = 15 * (60 * 1000);
	
	/**
	 * The snooze time.
	 */
	public static final long ALARM_MS_SNOOZE = 9 * (60 * 1000);
	
	
	/**
	 * Request code shared by setAlarm and cancelAlarm so both build the same PendingIntent and a
	 * cancel hits the scheduled alarm.
	 */
	public static final int RQS_1 = 1;
	public static final String PREFS_FILENAME = "WarmlyprefsFile";
	public static final String APP_NAME = "Warmly";
	
	/**
	 * Fixed id lets setOngoingNotification replace the one notification and
	 * removeOngoingNotification clear it.
	 */
	public static final int NOTIFY_ID = 42102823;
	private static int instanceCount = 0;
	
	/**
	 * The licensing fields are set in the constructor so they are already in place when the
	 * superclass's onCreate runs; the tag gets a per-process counter, giving e.g. MainActivity[0],
	 * then MainActivity[1].
	 */
	public MainActivity() {
		USES_LICENSING = false;
		LICENSE_BASE64_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
		LICENSE_RAND_SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		logTag = getClass().getSimpleName() + "[" + instanceCount++ + "]";
	}
	
	/**
	 * Loads saved state only after initUIOnCreate has found the views, because updateUI writes to
	 * the picker, layouts and buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (USES_LICENSING) hideAllAppContent(); // NOTE: This is a MUST plus SEE onCreateAndLicensed
		
		setContentView(R.layout.activity_main);
		initUIOnCreate();
		loadStateAndUpdateUI();
	}
	
	/**
	 * Called with the licence result; a denied licence cancels any scheduled alarm before leaving
	 * for the app's store page, so no alarm fires for an unlicensed install.
	 */
	@Override
	protected void onCreateAndLicensed(boolean isLicensed) {
		super.onCreateAndLicensed(isLicensed);
		
		// Notify user of license denial, and prevent any use of app from starting:
		if (isLicensed != true) {
			cancelAlarm(this);
			
			Toast.makeText(this, s(R.string.license_denied), Toast.LENGTH_LONG).show();
			log("NOT LICENSED -- SHOW BUY PAGE >> ");
			String urlWarmlyOnStore = "https://play.google.com/store/apps/details?id=com.solmerix.warmly";
			exitAppAndGotoURL(urlWarmlyOnStore);
		}else{
			log("LICENSED -- THANKS! :D");
			showAllAppContent(); // must be called if USES_LICENSING= true
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * updateUI re-applies the saved time to the picker and also re-schedules or cancels the alarm.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		log("Configuration change...");
		updateUI();
	}
	
	/**
	 * Saves first so the broadcast receiver reads the current settings; the alarm is sounded now
	 * only if its window has begun and the user changed something since resuming, so merely
	 * reopening the screen during the window does not sound it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveState(this);
		if (alarmOverlapsWithNow()) {
			if (timeChangedSinceLastResume == false) {
				log("* User didn't change time since onResume. Not sounding alarm.");
			}else{
				log("Alarm overlaps with now: SOUND IMMEDIATELY.");
				Toast.makeText(this, s(R.string.close_to_now), Toast.LENGTH_LONG).show();
				Toast.makeText(this, s(R.string.usually_before), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, AlarmReceiver.class);
				sendBroadcast(intent); // Don't waste time with AlarmManager, just broadcast now- for it-self.
			}
		}
	}
	
	/**
	 * Reset on each resume and set by any time, AM/PM, day or splash change; onPause and the Set
	 * button use it to tell a fresh edit from a plain revisit.
	 */
	private boolean timeChangedSinceLastResume = false;
	/**
	 * Reloading here picks up changes made while the activity was away, such as another component
	 * changing the saved state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		timeChangedSinceLastResume = false;
		loadStateAndUpdateUI();
	}
	
	/**
	 * Finishes when the user leaves, e.g. with the home key, so the next launch builds a fresh
	 * screen from saved state.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (!isFinishing()) {
			log("onUserLeaveHint -- finishing.");
			finish();
		}
	}
	
	/**
	 * Saves once more so edits made just before destruction are kept.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy ## Saving and Cleaning up.");
		saveState(this);
	}
	
	/**
	 * Override: First hides Multi-day if showing.
	 */
	@Override
	public void onBackPressed() {
		if (layout_multiday.getVisibility() == View.VISIBLE) {
			layout_multiday.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * State Vars (of this Activity):
	 * hour, min, alarm on/off, selected activity and alarm days.
	 */
	private static int alarmHour = 8, alarmMin = 0;
	/**
	 * These fields are static, so every instance and the static helpers below share them;
	 * loadState overwrites them from preferences.
	 */
	private static boolean alarmIsSet = false;
	private static int alarmActivityIndex = 4;
	/**
	 * Index 0 is Monday through 6 Sunday, the same mapping getWarmlyCurrentDayOfWeek returns.
	 */
	private static boolean[] alarmDays = new boolean[7]; // Mon-Thr, Fri, Sat, Sun
		
	/**
	 * Writes every field, with one key per day, alarmDays_0 to alarmDays_6; commit writes
	 * synchronously so a read right after sees the new values.
	 */
	protected static void saveState(Context context) {
		logs("MainActivity: SAVE STATE...");
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
    
		editor.putInt("alarmHour", alarmHour);
		editor.putInt("alarmMin", alarmMin);
		editor.putBoolean("alarmIsSet", alarmIsSet);
		editor.putInt("alarmActivityIndex", alarmActivityIndex);
		
		editor.putBoolean("alarmDays_0", alarmDays[0]);
		editor.putBoolean("alarmDays_1", alarmDays[1]);
		editor.putBoolean("alarmDays_2", alarmDays[2]);
		editor.putBoolean("alarmDays_3", alarmDays[3]);
		editor.putBoolean("alarmDays_4", alarmDays[4]);
		editor.putBoolean("alarmDays_5", alarmDays[5]);
		editor.putBoolean("alarmDays_6", alarmDays[6]);
		
		editor.commit();
	}

	/**
	 * Missing keys fall back to 8:00, alarm off, activity 0 and every day on; a stored set with no
	 * days at all is also turned into every day, so at least one day is always selected after
	 * loading.
	 */
	protected static void loadState(Context context) {
		logs("MainActivity: LOAD STATE...");
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		
		alarmHour = settings.getInt("alarmHour", 8);
		alarmMin = settings.getInt("alarmMin", 0);
		alarmIsSet = settings.getBoolean("alarmIsSet", false);
		alarmActivityIndex = settings.getInt("alarmActivityIndex", 0);
		
		alarmDays[0] = settings.getBoolean("alarmDays_0", true);
		alarmDays[1] = settings.getBoolean("alarmDays_1", true);
		alarmDays[2] = settings.getBoolean("alarmDays_2", true);
		alarmDays[3] = settings.getBoolean("alarmDays_3", true);
		alarmDays[4] = settings.getBoolean("alarmDays_4", true);
		alarmDays[5] = settings.getBoolean("alarmDays_5", true);
		alarmDays[6] = settings.getBoolean("alarmDays_6", true);
		if (alarmDays[0] == false && alarmDays[1] == false && alarmDays[2] == false && 
			alarmDays[3] == false && alarmDays[4] == false && alarmDays[5] == false && alarmDays[6] == false) {
			alarmDays[0] = true;
			alarmDays[1] = true;
			alarmDays[2] = true;
			alarmDays[3] = true;
			alarmDays[4] = true;
			alarmDays[5] = true;
			alarmDays[6] = true;
		}
		
		logs("MainActivity: LOADED: "+alarmHour+":"+alarmMin+", "+alarmIsSet);
	}
	
	private void loadStateAndUpdateUI() {
		loadState(this);
		updateUI();
	}
	
	/**
	 * Perform "Splash screen" to Setup transition.
	 * And set the alarm.
	 */
	private void uiTransToAlarmSetup() {
		// Order matters: updateUI hides the splash and schedules, setAlarm runs again so
		// lastAlarmCalSet is fresh, and the flag counts this as a change so an overlapping alarm
		// sounds on pause.
		alarmIsSet = true;
		updateUI();
		setAlarm(this);
		saveState(this);
		Toast.makeText(this, s(R.string.press_and_hold), Toast.LENGTH_LONG).show();
		timeChangedSinceLastResume = true;
	}
	
	/**
	 * Button Activities: the selected activity's background must be changed and updated.
	 */
	private Button alarm_btn_multiday;
	/**
	 * layout_setup_screen is the splash shown while the alarm is off; layout_multiday is the
	 * day-picker panel.
	 */
	private RelativeLayout layout_multiday, layout_setup_screen; 
	private TimePicker tp;
	private ArrayList<ImageButton> imgButtons = new ArrayList<ImageButton>();
	
	/**
	 * Wires all listeners once; every handler follows the same pattern of updating the static
	 * fields, re-scheduling only when the alarm is on, then saving.
	 */
	private void initUIOnCreate() {
		// -- Time Picker -- 
		tp = (TimePicker)findViewById(R.id.timePicker);
		// The 24-hour setting is read from the device via get24HourMode, matching how
		// getAlarmTimeTxt formats the notification.
		tp.setIs24HourView(get24HourMode(this));
		
		// Note: This works to prevent keyboard (nullify the "focus the first element" feature):
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		
		// The flag is set only when the value really differs, because updateUI also sets the
		// picker and this listener can see those unchanged values.
		tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hour, int min) {
				if (alarmHour != hour || alarmMin != min) {
					timeChangedSinceLastResume = true;
				}
				alarmHour = hour;
				alarmMin = min;

				if (alarmIsSet) setAlarm(MainActivity.this);
				saveState(MainActivity.this);
			}
		});
		
		// Add AM/PM to time picker functionality:
		View amPmView = ((ViewGroup)tp.getChildAt(0)).getChildAt(2);
		// The AM/PM control is found by its position in the picker's view tree; the checks skip
		// wiring when that child is missing or is not a Button.
		if (amPmView != null && amPmView instanceof Button) {
			amPmView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					log("TimePicker, On AM/PM");
					if (v instanceof Button) {
						// Toggling moves the hour by 12 in the matching direction, e.g. 7 with AM
						// showing becomes PM and 19; 19 with PM showing becomes AM and 7.
						if (((Button)v).getText().equals("AM")) {
							((Button)v).setText("PM");
							if (tp.getCurrentHour() < 12) tp.setCurrentHour(tp.getCurrentHour() + 12);
						}else{
							((Button)v).setText("AM");
							if (tp.getCurrentHour() >= 12) tp.setCurrentHour(tp.getCurrentHour() - 12);
						}
						
						alarmHour = tp.getCurrentHour();
						timeChangedSinceLastResume = true;
						if (alarmIsSet) setAlarm(MainActivity.this);
						saveState(MainActivity.this);
					}
				}
			});
		}
		
		// Add AM/PM to time picker functionality (for some phones/versions):
		amPmView = ((ViewGroup)tp.getChildAt(0)).getChildAt(3);
		// On layouts where the AM/PM control is a NumberPicker, the fourth child is wired the same
		// way.
		if (amPmView != null && amPmView instanceof NumberPicker) {
			final NumberPicker np = (NumberPicker) amPmView;
			
			// AM/PM is read when the touch is released
			np.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						log("TimePicker/NumberPicker, On AM/PM TOUCH: "+np.getValue());
						
						// A value above 0 is read as PM; e.g. hour 6 with value 1 becomes 18, and
						// hour 18 with value 0 becomes 6.
						if (np.getValue() > 0) {
							if (tp.getCurrentHour() < 12) tp.setCurrentHour(tp.getCurrentHour() + 12);
						}else{
							if (tp.getCurrentHour() >= 12) tp.setCurrentHour(tp.getCurrentHour() - 12);
						}
						
						alarmHour = tp.getCurrentHour();
						timeChangedSinceLastResume = true;
						if (alarmIsSet) setAlarm(MainActivity.this);
						saveState(MainActivity.this);
                     }
					return false; // false continues default behavior
				}
			});
		}
		
		layout_setup_screen =(RelativeLayout)findViewById(R.id.layout_setup_screen);
		layout_multiday = (RelativeLayout)findViewById(R.id.layout_multiday);
		
		// -- [Set] Button --
		// Opens the clock unless the changed alarm time overlaps with now.
		Button btn_confirm = (Button)findViewById(R.id.btn_confirm);
		// Normally opens the clock screen; when the alarm window overlaps now and the time was
		// just edited, no clock is opened here, since onPause is where that case sounds the alarm.
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean overlapsTime = alarmOverlapsWithNow();
				// The clock still opens for an overlap the user did not cause, with a note that
				// today's alarm has already sounded.
				if (!overlapsTime || !timeChangedSinceLastResume) {
					if (!timeChangedSinceLastResume && overlapsTime) {
						Toast.makeText(MainActivity.this, s(R.string.alarm_already_sounded), Toast.LENGTH_LONG).show();
					}
					Intent intent = new Intent(MainActivity.this, ClockActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					      .addFlags(Intent.FLAG_FROM_BACKGROUND);
					startActivity(intent);
				}
				finishThisActivity();
			}
		});
		
		/**
		 * [Get Started] splash button, [Alarm] splash button, and 2 x clickable logo.
		 **/
		findViewById(R.id.appIconImageView).setOnClickListener(new View.OnClickListener() {
			// The two logos and the splash button all switch the alarm on via uiTransToAlarmSetup.
			public void onClick(View v) {
				uiTransToAlarmSetup();
			}
		});  
		findViewById(R.id.appIconImageView2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uiTransToAlarmSetup();
			}
		});
		findViewById(R.id.setAlarmBtnSplash).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uiTransToAlarmSetup();
			} 
		});
		// Turning the alarm off goes through updateUI as well, which shows the splash again and
		// cancels the alarm.
		findViewById(R.id.denyBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alarmIsSet = false;
				updateUI();
				log("SET ALARM TO OFF.");
				cancelAlarm(MainActivity.this);
				saveState(MainActivity.this);
			} 
		});
		
		// -- Image buttons -- : Add all 9 image buttons.
		imgButtons.add( (ImageButton)findViewById(R.id.imageButton1) );
		// The list order defines the activity index: imageButton1 is index 0 and imageButton9 is
		// index 8, which is what alarmActivityIndex and the preview receive.
		imgButtons.add( (ImageButton)findViewById(R.id.imageButton2) );
		imgButtons.add( (ImageButton)findViewById(R.id.imageButton3) );
		imgButtons.add( (ImageButton)findViewById(R.id.imageButton4) );
		imgButtons.add( (ImageButton)findViewById(R.id.imageButton5) );
		imgButtons.add( (ImageButton)findViewById(R.id.imageButton6) );
		imgButtons.add( (ImageButton)findViewById(R.id.imageButton7) );
		imgButtons.add( (ImageButton)findViewById(R.id.imageButton8) );
		imgButtons.add( (ImageButton)findViewById(R.id.imageButton9) );
		
		// Copies of i and the button are made final so each listener keeps its own index.
		for (int i = 0; i < imgButtons.size(); i++) {
			final int imgID = i;
			final ImageButton ib = imgButtons.get(i);
			ib.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Pressing selects and saves the activity at once and plays a preview at
					// medium volume for as long as the finger stays down.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						alarmActivityIndex = imgID;
						updateUI();
						saveState(MainActivity.this);
						
						setVolumeMedium();
						AlarmActivity.startPreviewingAlarm(alarmActivityIndex, MainActivity.this);
						
						// Change background, to indicate selection.
						ib.setBackgroundColor(color(R.color.color_alarm_bg));
						
					}else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Releasing stops the preview and restores the volume that was in place
						// before the press.
						AlarmActivity.stopPreviewingAlarm();
						setVolumeToPrevious();
					
					}
					// Returning false lets the button keep its normal touch handling.
					return false;
				}
			});
		}
		
		// Multi-day events:
		alarm_btn_multiday = (Button)findViewById(R.id.btn_multiday);
		// Opens the day panel filled from the current alarmDays.
		alarm_btn_multiday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				multiday_updateAndShow();
			}
		});

		( (Button)findViewById(R.id.multiday_ok) ).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				multiday_updateAndHide();
				// Changing days counts as a change, so a day newly including today can sound an
				// overlapping alarm on pause.
				timeChangedSinceLastResume = true;
			}
		});
	}

	/**
	 * Shared refresh used on create, resume, configuration change and after edits; besides the
	 * views it re-schedules or cancels the system alarm, so each call also refreshes
	 * lastAlarmCalSet and the notification.
	 */
	private void updateUI() {
		int loadedHour = alarmHour;
		int loadedMin = alarmMin;
		// Copying the fields first means picker listeners firing here cannot change the values
		// being applied.
		tp.setCurrentHour(loadedHour);
		tp.setCurrentMinute(loadedMin);
		
		if (alarmIsSet) {
			layout_setup_screen.setVisibility(View.GONE);
			setAlarm(this);
		}else{
			layout_setup_screen.setVisibility(View.VISIBLE);
			cancelAlarm(this);
		}
		
		// Only the selected activity gets the highlight colour; all other buttons get the
		// unselected colour.
		for (int i = 0; i < imgButtons.size(); i++) {
			
			if (i == alarmActivityIndex) {
				imgButtons.get(i).setBackgroundColor(color(R.color.color_alarm_bg));
			}else{
				imgButtons.get(i).setBackgroundColor(color(R.color.color_activity_unsel));
			}
		}
		alarm_btn_multiday.setText(getAlarmDaysTxt(this));
	}
	
	private void multiday_updateAndShow() {
		log("Showing multi-day: update checkboxes from alarm days.");
		( (CheckBox)findViewById(R.id.mday_0) ).setChecked(alarmDays[0]);
		( (CheckBox)findViewById(R.id.mday_1) ).setChecked(alarmDays[1]);
		( (CheckBox)findViewById(R.id.mday_2) ).setChecked(alarmDays[2]);
		( (CheckBox)findViewById(R.id.mday_3) ).setChecked(alarmDays[3]);
		( (CheckBox)findViewById(R.id.mday_4) ).setChecked(alarmDays[4]);
		( (CheckBox)findViewById(R.id.mday_5) ).setChecked(alarmDays[5]);
		( (CheckBox)findViewById(R.id.mday_6) ).setChecked(alarmDays[6]);
		// The checkboxes are copied from alarmDays each time the panel opens, so edits abandoned
		// with back are not shown again.
		layout_multiday.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads the seven checkboxes into alarmDays, then either saves and closes or rejects an empty
	 * choice.
	 */
	private void multiday_updateAndHide() {
		alarmDays[0] = ((CheckBox)findViewById(R.id.mday_0)).isChecked();
		alarmDays[1] = ((CheckBox)findViewById(R.id.mday_1)).isChecked();
		alarmDays[2] = ((CheckBox)findViewById(R.id.mday_2)).isChecked();
		alarmDays[3] = ((CheckBox)findViewById(R.id.mday_3)).isChecked();
		alarmDays[4] = ((CheckBox)findViewById(R.id.mday_4)).isChecked();
		alarmDays[5] = ((CheckBox)findViewById(R.id.mday_5)).isChecked();
		alarmDays[6] = ((CheckBox)findViewById(R.id.mday_6)).isChecked();
		
		// With no day ticked the panel stays open and loadState restores the last saved settings,
		// keeping the at-least-one-day rule.
		if (alarmDays[0] == false && alarmDays[1] == false && alarmDays[2] == false && 
			alarmDays[3] == false && alarmDays[4] == false && alarmDays[5] == false && alarmDays[6] == false) {
			log("No days selected! revert to previous.");
			Toast.makeText(this, s(R.string.scheduling_was_blank), Toast.LENGTH_SHORT).show();
			loadState(this);
			
		}else{
			log("Hiding multi-day: update alarm days from checkboxes.");
			saveState(this);
			updateUI();
			
			layout_multiday.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a persistent notification showing the alarm time and days; tapping it reopens this
	 * screen.
	 */
	private static void setOngoingNotification(Context context) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
	    
    	mBuilder.setOngoing(true);
    	// A when of 0 keeps a timestamp from being tied to the notification.
    	mBuilder.setWhen(0);
    	
    	if (alarmIsSet) {
			mBuilder.setSmallIcon(R.drawable.icon_alarm_on);
			mBuilder.setContentTitle(ss(R.string.alarm_set_for, context)+" "+ getAlarmTimeTxt(context));
			mBuilder.setContentText(getAlarmDaysTxt(context));
			
    	}else{
    		logs("MainActivity: Don't set notification when alarm is off?!");
    	}
    	
	    Intent appIntent = new Intent(context, MainActivity.class);
	    // Request code 0 and no flags; the intent always targets this activity.
	    PendingIntent pendAppIntent = PendingIntent.getActivity(context, 0, appIntent, 0);
    	mBuilder.setContentIntent(pendAppIntent);
	    
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(NOTIFY_ID, mBuilder.build());
	}
	
	/**
	 * Clears the notification by the same fixed id used when posting it.
	 */
	private static void removeOngoingNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFY_ID);
	}
	
	
	/**
	 * The trigger time from the most recent setAlarm, already moved back by the schedule lead and
	 * forward to tomorrow if it had passed; null until setAlarm has run in this process.
	 */
	private static Calendar lastAlarmCalSet = null;
	/**
	 * Is the alarm set to occur right now, and does the alarm even occur today (multi-day checkboxes).
	 * 
	 * NOTE: A difference in time <= 1 second does not count as overlapping.
	 */
	private boolean alarmOverlapsWithNow() {
		// Because lastAlarmCalSet is always in the future, moving it back 24 hours gives the
		// latest trigger that could already have passed; overlap means now lies between 1 s and
		// 298000 + 60000 = 358000 ms after it, and that today is an alarm day. E.g. an 8:00 alarm
		// and now 7:56 give a trigger of 7:55:02 tomorrow, 7:55:02 today after the shift, a
		// difference of 58 s, so it overlaps.
		boolean alarmOverlaps = false;
		
		if (alarmIsSet && lastAlarmCalSet != null) {
			int alarmDay = getWarmlyCurrentDayOfWeek();
			if (alarmDays[alarmDay]) {
				
				// Take NOW, and a clone of the pertinent alarm set (intent fires when scheduled):
				Calendar calNow = Calendar.getInstance();
				Calendar setMinusDay = (Calendar)lastAlarmCalSet.clone();
				setMinusDay.add(Calendar.HOUR, -24); // get the day before because alarm time set is in the future and now is not.
				
				// Get the difference in milliseconds between the two:
				long tdiff = calNow.getTimeInMillis() - setMinusDay.getTimeInMillis();
				if (tdiff > 1*1000 && tdiff < ALARM_MS_PRE_SCHEDULE + 1*60*1000) {
					alarmOverlaps = true;
				}
			}
		}
		return alarmOverlaps;
	}
	
	/**
	 * Maps Calendar's Sunday=1 to Saturday=7 onto this app's Monday-first index; e.g. Sunday (1)
	 * gives 6 and Monday (2) gives 0.
	 */
	public static int getWarmlyCurrentDayOfWeek() {
		// first, determine which day of the week it is today
		// in warmly, 0=monday, 1=tuesday, 2=wed, 3=thr, 4=fri, 5=sat, 6=sun
		int dayofweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); //  Sun=1, Sat=7
		int alarmDay = 0;
		if (dayofweek==Calendar.MONDAY)    alarmDay=0;
		if (dayofweek==Calendar.TUESDAY)   alarmDay=1;
		if (dayofweek==Calendar.WEDNESDAY) alarmDay=2;
		if (dayofweek==Calendar.THURSDAY)  alarmDay=3;
		if (dayofweek==Calendar.FRIDAY)    alarmDay=4;
		if (dayofweek==Calendar.SATURDAY)  alarmDay=5;
		if (dayofweek==Calendar.SUNDAY)    alarmDay=6;
		
		return alarmDay;
	}
	
	/**
	 * Formats the alarm for the notification; e.g. hour 0, minute 5 gives 12:05 AM, or 00:05 in
	 * 24-hour mode, and hour 13 gives 1:05 PM.
	 */
	private static String getAlarmTimeTxt(Context context) {		
		String ampm = "AM";
		if (alarmHour >= 12) ampm = "PM";
		int hour = alarmHour % 12;
		if (hour==0) hour = 12;
		String min = ""+alarmMin;
		if (alarmMin < 10) min = "0"+min;
		
		String s;
		if (get24HourMode(context)) {
			String hr = ""+alarmHour;
			if (alarmHour < 10) hr = "0"+hr;
			s = hr + ":" + min;
		}else{
			s = hour + ":" + min + " " + ampm;
		}
		return s;
	}
	
	/**
	 * Full weeks, Monday to Friday and Saturday plus Sunday get their own localized names; any
	 * other set lists its days in order with commas, e.g. Mon, Wed and Sat gives the three day
	 * names joined by ", ".
	 */
	private static String getAlarmDaysTxt(Context context) {
		String txt;
		if  ((alarmDays[0]==true) && 
			(alarmDays[1]==true) && 
			(alarmDays[2]==true) && 
			(alarmDays[3]==true) && 
			(alarmDays[4]==true) && 
			(alarmDays[5]==true) && 
			(alarmDays[6]==true)) {
			txt = ss(R.string.days_everyday, context);
		}
		else if ((alarmDays[0]==true) && 
				(alarmDays[1]==true) && 
				(alarmDays[2]==true) && 
				(alarmDays[3]==true) && 
				(alarmDays[4]==true) && 
				(alarmDays[5]==false) && 
				(alarmDays[6]==false)) {
			txt = ss(R.string.days_weekdays, context);}
		else if ((alarmDays[0]==false) && 
				(alarmDays[1]==false) && 
				(alarmDays[2]==false) && 
				(alarmDays[3]==false) && 
				(alarmDays[4]==false) && 
				(alarmDays[5]==true) && 
				(alarmDays[6]==true)) {
			txt = ss(R.string.days_weekends, context);
		}else{
			txt = "";
			String sep = ", ";
			if (alarmDays[0]) { if (!txt.equals("")) txt+=sep; txt += ss(R.string.day_mon, context); }
			if (alarmDays[1]) { if (!txt.equals("")) txt+=sep; txt += ss(R.string.day_tue, context); }
			if (alarmDays[2]) { if (!txt.equals("")) txt+=sep; txt += ss(R.string.day_wed, context); }
			if (alarmDays[3]) { if (!txt.equals("")) txt+=sep; txt += ss(R.string.day_thr, context); }
			if (alarmDays[4]) { if (!txt.equals("")) txt+=sep; txt += ss(R.string.day_fri, context); }
			if (alarmDays[5]) { if (!txt.equals("")) txt+=sep; txt += ss(R.string.day_sat, context); }
			if (alarmDays[6]) { if (!txt.equals("")) txt+=sep; txt += ss(R.string.day_sun, context); }
		}
		return txt;
	}
	
	/**
	 * Builds today's alarm time, moves it back by ALARM_MS_PRE_SCHEDULE, and pushes it one day if
	 * that point is not after now; e.g. 8:00 set at 9:00 becomes 7:55:02 tomorrow.
	 */
	private static void setAlarm(Context context) {
		// Schedule ahead of the alarm time by ALARM_MS_PRE_SCHEDULE:
		Calendar calNow = Calendar.getInstance();
		Calendar calSet = (Calendar)calNow.clone();
		calSet.set(Calendar.HOUR_OF_DAY, alarmHour);
		calSet.set(Calendar.MINUTE, alarmMin);
		calSet.set(Calendar.SECOND, 0);
		calSet.set(Calendar.MILLISECOND, 0);
		calSet.add(Calendar.MILLISECOND, -(int)ALARM_MS_PRE_SCHEDULE);
		
		if (calSet.compareTo(calNow) <= 0) calSet.add(Calendar.DATE, 1); // Past alarm should be for the next day.
		
		logs("MainActivity: Setting alarm: "+ calSet.getTime());
		
		Intent intent =     new Intent(context, AlarmReceiver.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// The same target class and request code with FLAG_UPDATE_CURRENT give the same
		// PendingIntent each time, so each call replaces the previous schedule instead of adding
		// another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, RQS_1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		
		// Repeat daily:
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		// The notification is refreshed together with the schedule so its time and days match.
		setOngoingNotification(context);
		
		// Stored last, for alarmOverlapsWithNow.
		lastAlarmCalSet = calSet;
	}

	private static void cancelAlarm(Context context) {
        // The intent has no flags, unlike in setAlarm, but PendingIntent matching ignores intent
        // flags, so this still matches the scheduled alarm.
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
  		Intent intent = new Intent(context, AlarmReceiver.class);
  		PendingIntent pendingIntentC = PendingIntent.getBroadcast(context, RQS_1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  		alarmManager.cancel(pendingIntentC);
  		logs("MainActivity: Canceled pending intent...");
  		removeOngoingNotification(context);
	}
	
	/**
	 * Updates the active, system-level scheduled alarm to the settings loaded in saved state.
	 * This persists beyond app exit, for repeating alarms.
	 */
	public static void updateAlarmToLastSavedState(Context context) {
		// Lets other components bring the system alarm back in line with saved settings without
		// this screen being open.
		MainActivity.loadState(context);
		if (alarmIsSet) {
			setAlarm(context);
		}else{
			cancelAlarm(context);
		}
	}
	
	/**
	 * Returns the time displayed to the user, of the alarm appointment they set e.g. in language "Set For..." notification, 
	 * or (if alarm is not set) returns null.
	 * Always updates state first, before retrieving the information.
	 */
	public static String getAlarmSetForString(Context context) {
		// Reloads before reading because the static fields may be stale in a process where this
		// activity never ran; returns null when the alarm is off.
		String s = null;
		loadState(context);
		if (alarmIsSet) {
			s = getAlarmTimeTxt(context);
		}
		return s;
	}
	
	/**
	 * Returns the days which were selected to display to the user.
	 * Always updates state first, before retrieving the information.
	 */
	public static String getAlarmDaysString(Context context) {
		// Same reload-then-read pattern as getAlarmSetForString, returning null when the alarm is
		// off.
		String s = null;
		loadState(context);
		if (alarmIsSet) {
			s = getAlarmDaysTxt(context);
		}
		return s;
	}

}
