/*
 * Full-screen alarm that, on its first resume, reads the alarm settings, fetches weather for the
 * device location and plays looping weather and activity sounds whose volumes ramp up before a
 * final alarm with vibration. Control runs from onResume through soundAlarm to a location lookup,
 * then a throttled weather request whose JSON fills the static w_ fields, then sound selection and
 * a 5-second Timer whose ticks run on the UI thread. Each tick measures the time since
 * timeAlarmStartedSounding, which snoozing pushes forward, to set volumes, start the final alarm
 * and eventually finish the activity. Silencing clears alarmIsSounding first so late ticks and
 * callbacks stop, and the players are released in onDestroy. Static helpers also play activity
 * sound previews outside the alarm.
 */
package com.solmerix.warmly;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns five MediaPlayers: two weather layers, two activity layers and the final alarm. The weather
 * pair and the activity pair are each released and recreated together, so both layers of a sound
 * set always match.
 */
public class AlarmActivity extends ChaosActivity {
	
	// how many ms between weather updates. 
	public static final long MIN_MS_BETWEEN_WEATHER = 1000*60*20;
	
	// Log tag
	private static int instanceCount = 0;
	
	// member variables.
	private volatile boolean alarmIsSounding = false;
	/**
	 * True from a snooze tap until the first tick after the snooze delay ends; it debounces
	 * snoozeAlarm and tells the tick to show the snooze text again.
	 */
	private volatile boolean alarmIsSnoozing = false;
	
	/**
	 * These three are static, so every instance shares them; loadState overwrites all of them from
	 * preferences, and the index then defaults to 0, so the initializer 4 only holds before the
	 * first load.
	 */
	private static int alarmActivityIndex = 4;
	private static boolean showTempInF = true;
	/**
	 * When this is false on the first resume, the activity finishes without sounding.
	 */
	private static boolean alarmIsSet = false;
	/**
	 * Zero point of the volume ramp, since each tick uses now minus this value. It is set to the
	 * start time when sounding and to a future time when snoozing, so the alarm's age goes
	 * negative during a snooze.
	 */
	private long timeAlarmStartedSounding = 0l;
	
	// weather information
	public static String w_locName = "";
	/**
	 * The w_ fields hold the last parsed current weather and are static, so a new alarm within the
	 * fetch interval reuses them; the defaults apply until a parse succeeds.
	 */
	public static String w_weatherDesc = "";
	/**
	 * Two-character icon code; "00" selects the missing-data image and the sun sounds until a real
	 * code is parsed.
	 */
	public static String w_weatherIcon = "00";
	public static long w_sunrise = 0;
	public static long w_sunset = 0;
	public static int w_humidity = 50;
	public static double w_pressure = 1000;
	public static double w_temp = 280; // kelvin
	public static int w_tempF = 50;
	public static double w_wind_speed = 0; // mph
	public static double w_wind_deg = 0; // deg
	public static int w_cloudCover = 50; //% 
	public static double w_rain = 0; // per hour
	public static String w_text = "Weather for ____ ";
	/**
	 * Up to 24 entries built by updateWeatherForecast, each with time in ms plus temp, tempF,
	 * humidity, clouds, rain, icon, wind_speed and pressure; the array is replaced as a whole and
	 * never edited in place.
	 */
	public static JSONArray w_forecasts = new JSONArray();
	
	/**
	 * Set true by a successful current-weather parse and false when a fetch is due but no location
	 * exists; updateUITemp shows "--" while it is false.
	 */
	public static boolean w_lastWasValid = false;
	/**
	 * Static epoch ms of the last fetch attempt, shared across instances, used by updateWeather's
	 * throttle.
	 */
	public static long lastWeatherFetch = 0;
	
	// previews
	public static MediaPlayer mp_preview_a = null;
	/**
	 * Static, so a preview started from another screen can later be stopped through
	 * stopPreviewingAlarm.
	 */
	public static MediaPlayer mp_preview_b = null;
	
	
	//-----------------------------------------
	// UI objects
	//-----------------------------------------
	private RelativeLayout layout_alarm;
	private ImageView alarmActivityImage;
	private CustomDigitalClock alarm_bigclock;
	private TextView alarmSnoozeTxt;
	private TextView txt_weather;
	private TextView txt_weather_desc;
	private ImageView img_weather;
	
	
	//-----------------------------------------
	// Audio
	//-----------------------------------------
	MediaPlayer mp_weather_a = null;
	/**
	 * initUIOnCreate fills these with the sun and activity 01 sounds. The file ID fields below
	 * must name what these players hold, because the setAudio methods skip reloading when the ID
	 * already matches.
	 */
	private MediaPlayer mp_weather_b = null;
	private MediaPlayer mp_activity_a = null;
	private MediaPlayer mp_activity_b = null;
	private MediaPlayer mp_final_alarm = null;
	/**
	 * Guards onCreateFromResume so that setup and sounding happen once per instance, not on every
	 * resume.
	 */
	private boolean alreadyCreated = false;
	/**
	 * They start as "sun" and "01" to match the players created in initUIOnCreate.
	 */
	private volatile String audioWeatherCurrentFileID = "sun";
	private volatile String audioActivityCurrentFileID = "01";
	/**
	 * Non-null only while a tick schedule is active; stopDynamicTimerIfRunning cancels it and sets
	 * it back to null.
	 */
	private volatile Timer dynamicAlarmTimer = null;
	
	
	/**
	 * Constructor
	 */
	public AlarmActivity(){
		// Set in the constructor so the inherited flag is in place before any lifecycle method
		// runs.
		USES_WAKELOCK = true;
		// instanceCount goes up on each construction, which gives tags such as AlarmActivity[0]
		// and then AlarmActivity[1].
		logTag = getClass().getSimpleName() + "[" + (instanceCount++) +"]";
	}
	
	/**
	 * onCreate
	 */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Window window = getWindow();
    	// Lets the alarm show over the lock screen, dismiss the keyguard, turn the screen on and
    	// keep it on while ringing.
    	window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
    	int onCreateDeviceOrientation = ChaosActivity.getScreenOrientation(this);
        log("onCreate Orientation: " + onCreateDeviceOrientation);
        setRequestedOrientation(onCreateDeviceOrientation);
        
        setContentView(R.layout.activity_alarm);
        wakeDevice();
        unlockDeviceIfNeeded();
    }
    /**
     * One-time setup on the first resume: views and players come first, then loadState, so
     * alarmIsSet is current before deciding whether to sound.
     */
    private void onCreateFromResume(){
    	// runs only on the first resume.
    	if(alreadyCreated){ return; }
    	alreadyCreated = true;
    	
    	initUIOnCreate();
    	loadState();
    	updateUI();
    	
    	// With no alarm set, the activity finishes instead of sounding.
    	if(alarmIsSet == false){ 
	    	log("HACK: soundAlarm was called, but alarm is not set. Abort.");
	    	finishThisActivity();
    	}else{
	        soundAlarm();
    	}
    }
    
    // menu
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
	
	// configuration change (screen rotate)
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    log("Configuration change...");
	}
	
	//---------------------------------------------------------------
	// State
	//---------------------------------------------------------------
	protected void onPause() {
		super.onPause();
		saveState();
	}
	protected void onUserLeaveHint(){
		super.onUserLeaveHint();
		// Leaving through Home or by switching apps counts as dismissing: the alarm is silenced
		// and the activity finished.
		silenceAndFinishAlarm();
	}
	protected void onResume() {
		super.onResume();
		onCreateFromResume();
		// Settings are reloaded on every resume; on the first resume this repeats what
		// onCreateFromResume just did.
		loadState();
		updateUI();
	}
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// The new intent is only logged, and a running alarm is not restarted.
		log("NEW INTENT!!");
	}
	protected void onDestroy(){
		super.onDestroy();
		log("onDestroy ## Saving and Cleaning up.");
		saveState();
		
		// Silencing comes before releasing, so the pause calls act on live players and the timer
		// is cancelled first.
		silenceAlarm();
		
		// safelyStopAndReleaseMP cannot clear these fields, so after this point they still
		// reference released players.
		safelyStopAndReleaseMP(mp_weather_a);
		safelyStopAndReleaseMP(mp_weather_b);
		safelyStopAndReleaseMP(mp_activity_a);
		safelyStopAndReleaseMP(mp_activity_b);
		safelyStopAndReleaseMP(mp_final_alarm);
	}
	
	// back button override
	public void onBackPressed() {
		log("back button override: silence and destroy alarm.");
	    // Back dismisses the alarm; super is not called, and finishThisActivity does the closing.
	    silenceAndFinishAlarm();
	}
	
	
	/**
	 * Save State...
	 */
	protected void saveState(){
		log("SAVE STATE...");
		SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_FILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Only showTempInF is persisted here; loadState also reads alarmActivityIndex and
		// alarmIsSet, which this activity never writes.
		editor.putBoolean("showTempInF", showTempInF);
		
		// commit writes synchronously, so the value is stored before onPause returns.
		editor.commit();
	}
	
	/**
	 * Load state...
	 */
	protected void loadState(){
		log("LOAD STATE...");
		SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_FILENAME, MODE_PRIVATE);
		// Defaults are activity index 0, Fahrenheit shown and no alarm set.
		alarmActivityIndex = settings.getInt("alarmActivityIndex", 0);
		showTempInF = settings.getBoolean("showTempInF", true);
		alarmIsSet = settings.getBoolean("alarmIsSet", false);
	}
	
	
	
	
	//---------------------------------------------------------------
	// Initialize UI
	//---------------------------------------------------------------

	/**
	 * initUIOnCreate
	 */
	private void initUIOnCreate(){
		txt_weather = (TextView) this.findViewById(R.id.txt_weather);
		txt_weather_desc = (TextView) this.findViewById(R.id.txt_weather_desc);
		img_weather = (ImageView) this.findViewById(R.id.img_weather);
		
		ImageView btn_yes = (ImageView) this.findViewById(R.id.btn_yes);
		// Any touch event dismisses, including the initial press, and returning false leaves the
		// touch unconsumed.
		btn_yes.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View view, MotionEvent motionEvent) {
				silenceAndFinishAlarm();
				return false;
			}
		});
    
		alarmActivityImage = (ImageView) this.findViewById(R.id.alarmActivityImg);
		alarm_bigclock = (CustomDigitalClock) this.findViewById(R.id.alarmTimeClock);
		
		alarmSnoozeTxt = (TextView) this.findViewById(R.id.alarm_snooze_txt);
		// snoozeAlarm hides this text, and the first tick after the snooze ends shows it again.
		alarmSnoozeTxt.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
		    	snoozeAlarm();
			}
		});		
		
		layout_alarm = (RelativeLayout) this.findViewById(R.id.layout_alarm); // used for background change
		
		LinearLayout alarm_weatherBox = (LinearLayout) this.findViewById(R.id.alarm_weatherbox);
		// Tapping the weather box toggles between Fahrenheit and Celsius, persists the choice at
		// once and redraws the temperature.
		alarm_weatherBox.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				showTempInF = !showTempInF;
				saveState();
				updateUI();
			}
		});
		
		// init audio
		mp_weather_a = MediaPlayer.create(this, R.raw.weather_sun_a);
		// The players start with the sun and activity 01 sounds to match the default file IDs;
		// MediaPlayer.create returns null if a resource cannot be prepared.
		mp_weather_b = MediaPlayer.create(this, R.raw.weather_sun_b);
		mp_activity_a = MediaPlayer.create(this, R.raw.activity_01_a);
		mp_activity_b = MediaPlayer.create(this, R.raw.activity_01_b);
		mp_final_alarm = MediaPlayer.create(this, R.raw.final_alarm);
	}
	
	private void updateUI(){
		// activity image
		int aPlus = alarmActivityIndex + 1;
		// alarmActivityIndex 0 to 8 maps to images 01 to 09; any other value leaves the current
		// image in place.
		if(aPlus == 1){ alarmActivityImage.setImageResource(R.drawable.activity_01_img); } 
		if(aPlus == 2){ alarmActivityImage.setImageResource(R.drawable.activity_02_img); } 
		if(aPlus == 3){ alarmActivityImage.setImageResource(R.drawable.activity_03_img); } 
		if(aPlus == 4){ alarmActivityImage.setImageResource(R.drawable.activity_04_img); } 
		if(aPlus == 5){ alarmActivityImage.setImageResource(R.drawable.activity_05_img); } 
		if(aPlus == 6){ alarmActivityImage.setImageResource(R.drawable.activity_06_img); } 
		if(aPlus == 7){ alarmActivityImage.setImageResource(R.drawable.activity_07_img); } 
		if(aPlus == 8){ alarmActivityImage.setImageResource(R.drawable.activity_08_img); } 
		if(aPlus == 9){ alarmActivityImage.setImageResource(R.drawable.activity_09_img); }
		
		// temperature
		updateUITemp();
	}
	
	/**
	 * Maps an icon code to one of three sound sets: 00 to 02 give sun; 03, 04 and 50 give clouds;
	 * 09, 10, 11 and 13 give rain. Any other code keeps the sun default.
	 */
	private void setAudioForWeather(String iconID){
		String newFileID = "sun";
		if(iconID.equals("00")){ newFileID = "sun"; }
		if(iconID.equals("01")){ newFileID = "sun"; }
		if(iconID.equals("02")){ newFileID = "sun"; }
		if(iconID.equals("03")){ newFileID = "clouds"; }
		if(iconID.equals("04")){ newFileID = "clouds"; }
		if(iconID.equals("09")){ newFileID = "rain"; }
		if(iconID.equals("10")){ newFileID = "rain"; }
		if(iconID.equals("11")){ newFileID = "rain"; }
		if(iconID.equals("13")){ newFileID = "rain"; }
		if(iconID.equals("50")){ newFileID = "clouds"; }
 		
		
		// do nothing if the file IDs are the same. 
		if(audioWeatherCurrentFileID.equals(newFileID)){ return; }
		
		// stop current audio.
		safelyStopAndReleaseMP(mp_weather_a);
		safelyStopAndReleaseMP(mp_weather_b);
		
		// load new audio.
		log("LOAD WEATHER AUDIO: " + newFileID);
		// newFileID is always one of these three values, so exactly one branch runs and both
		// players are recreated after the release above.
		if(newFileID.equals("sun")){
			mp_weather_a = MediaPlayer.create(getApplicationContext(), R.raw.weather_sun_a);
			mp_weather_b = MediaPlayer.create(getApplicationContext(), R.raw.weather_sun_b);
		}
		if(newFileID.equals("clouds")){
			mp_weather_a = MediaPlayer.create(getApplicationContext(), R.raw.weather_clouds_a);
			mp_weather_b = MediaPlayer.create(getApplicationContext(), R.raw.weather_clouds_b);
		}
		if(newFileID.equals("rain")){
			mp_weather_a = MediaPlayer.create(getApplicationContext(), R.raw.weather_rain_a);
			mp_weather_b = MediaPlayer.create(getApplicationContext(), R.raw.weather_rain_b);
		}

		// The set is recorded only after loading, so the early-return check reflects what the
		// players hold.
		audioWeatherCurrentFileID = newFileID;
	}
	
	/**
	 * Index 0 to 8 gives "01" to "09", and an out-of-range index falls back to "01". The method is
	 * static so previews can use it without an activity.
	 */
	private static String getActivityFileID(int activityIndex){
		String newFileID = "01";
		int aPlus = activityIndex + 1;
		if(aPlus == 1){ newFileID = "01"; } 
		if(aPlus == 2){ newFileID = "02"; } 
		if(aPlus == 3){ newFileID = "03"; } 
		if(aPlus == 4){ newFileID = "04"; } 
		if(aPlus == 5){ newFileID = "05"; } 
		if(aPlus == 6){ newFileID = "06"; } 
		if(aPlus == 7){ newFileID = "07"; } 
		if(aPlus == 8){ newFileID = "08"; } 
		if(aPlus == 9){ newFileID = "09"; }
		return newFileID;
	}
	
	/**
	 * Returns the a or b raw resource for a two-digit activity ID; an unknown ID yields
	 * activity_01_a for either layer.
	 */
	private static int getRawFileActivityID(String newFileID, boolean file_a){
		int id =  R.raw.activity_01_a;
		
		if(newFileID.equals("01") && file_a){ id = R.raw.activity_01_a; }
		if(newFileID.equals("01") && !file_a){ id = R.raw.activity_01_b; }
		
		if(newFileID.equals("02") && file_a){ id = R.raw.activity_02_a; }
		if(newFileID.equals("02") && !file_a){ id = R.raw.activity_02_b; }
		
		if(newFileID.equals("03") && file_a){ id = R.raw.activity_03_a; }
		if(newFileID.equals("03") && !file_a){ id = R.raw.activity_03_b; }
		
		if(newFileID.equals("04") && file_a){ id = R.raw.activity_04_a; }
		if(newFileID.equals("04") && !file_a){ id = R.raw.activity_04_b; }
		
		if(newFileID.equals("05") && file_a){ id = R.raw.activity_05_a; }
		if(newFileID.equals("05") && !file_a){ id = R.raw.activity_05_b; }
		
		if(newFileID.equals("06") && file_a){ id = R.raw.activity_06_a; }
		if(newFileID.equals("06") && !file_a){ id = R.raw.activity_06_b; }
		
		if(newFileID.equals("07") && file_a){ id = R.raw.activity_07_a; }
		if(newFileID.equals("07") && !file_a){ id = R.raw.activity_07_b; }
		
		if(newFileID.equals("08") && file_a){ id = R.raw.activity_08_a; }
		if(newFileID.equals("08") && !file_a){ id = R.raw.activity_08_b; }
		
		if(newFileID.equals("09") && file_a){ id = R.raw.activity_09_a; }
		if(newFileID.equals("09") && !file_a){ id = R.raw.activity_09_b; }
		
		return id;
	}
	/**
	 * Follows the weather pattern: both players are released and the pair for the new ID is
	 * created only when the ID changed, e.g. index 3 gives "04" and so activity_04_a and
	 * activity_04_b.
	 */
	private void setAudioForActivity(int activityIndex){
		String newFileID = getActivityFileID(activityIndex);
		
		// do nothing if the file IDs are the same. 
		if(audioActivityCurrentFileID.equals(newFileID)){ return; }
		
		// stop current audio
		safelyStopAndReleaseMP(mp_activity_a);
		safelyStopAndReleaseMP(mp_activity_b);
		
		// load new audio
		log("LOAD ACTIVITY AUDIO: " + newFileID);
		// These players are released in onDestroy or on the next change of activity sound.
		mp_activity_a = MediaPlayer.create(getApplicationContext(), getRawFileActivityID(newFileID, true));
		mp_activity_b = MediaPlayer.create(getApplicationContext(), getRawFileActivityID(newFileID, false));

		audioActivityCurrentFileID = newFileID;
	}
	
	//---------------------------------------------------------------
	// WEATHER!
	//---------------------------------------------------------------
	
	private void updateWeatherCurrent(Object data){
		// Fills the static w_ fields from the current-weather JSON. A null or non-JSON response
		// throws at the parse and is caught with nothing changed; an error later on leaves the
		// fields already set in place and w_lastWasValid as it was.
		try{
			JSONObject obj = new JSONObject((String) data);
			
			// Each key is optional, and a missing key keeps the previous static value rather than
			// a default.
			if(obj.has("name")){
				w_locName = obj.getString("name");
			}
			if(obj.has("weather")){
				JSONArray wArray = obj.getJSONArray("weather");
				if(wArray.length() > 0){
					JSONObject wobj = wArray.getJSONObject(0);
					if(wobj.has("description")){ w_weatherDesc = wobj.getString("description"); }
					// Only the first two characters of the icon code are kept, e.g. "10n" becomes
					// "10", so day and night variants share images and sounds.
					if(wobj.has("icon")){ w_weatherIcon = wobj.getString("icon").substring(0, 2); }
				}
			}
			
			if(obj.has("sys")){
				JSONObject sobj = obj.getJSONObject("sys");
				if(sobj.has("sunrise")){ w_sunrise = sobj.getLong("sunrise"); }
				if(sobj.has("sunset")){ w_sunset = sobj.getLong("sunset"); }
			}
			
			if(obj.has("main")){
				JSONObject mobj = obj.getJSONObject("main");
				if(mobj.has("humidity")){ w_humidity = mobj.getInt("humidity"); }
				if(mobj.has("pressure")){ w_pressure = mobj.getDouble("pressure"); }
				// temp arrives in Kelvin because no units parameter is sent; e.g. 280 K later
				// becomes round(6.85 * 1.8 + 32) = 44 F.
				if(mobj.has("temp")){ w_temp = mobj.getDouble("temp"); }
			}
			
			if(obj.has("rain")){
				JSONObject robj = obj.getJSONObject("rain");
				// The result is a per-hour figure: a 3-hour total is divided by 3, and a 1-hour
				// value wins when both are present because it is read second.
				if(robj.has("3h")){ w_rain = robj.getDouble("3h")/3.0; }
				if(robj.has("1h")){ w_rain = robj.getDouble("1h")/1.0; }
			}
			
			if(obj.has("wind")){
				JSONObject windobj = obj.getJSONObject("wind");
				if(windobj.has("speed")){ w_wind_speed = windobj.getDouble("speed"); }
				if(windobj.has("deg")){ w_wind_deg = windobj.getDouble("deg"); }
			}
			
			if(obj.has("clouds")){
				JSONObject cloudsobj = obj.getJSONObject("clouds");
				if(cloudsobj.has("all")){ w_cloudCover = cloudsobj.getInt("all"); }
			}
			
			// convert temp to F
			w_tempF = (int) Math.round((w_temp - 273.15)*1.8 + 32.0);
			
			// mark weather as valid.
			w_lastWasValid = true; 

			
			// build text..
			w_text = "Weather for " + w_locName + ": " + w_weatherDesc + " (" + w_weatherIcon + "), " + w_cloudCover + "% cloudy, " + w_humidity + "% humidity, " + w_tempF + "F, wind at " + w_wind_speed + " mph, rain: " + w_rain + " mm/h";
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Rebuilds w_forecasts from the "list" array, converting each entry to the flat shape that
	 * getAverageWeatherForecast reads.
	 */
	private void updateWeatherForecast(Object data){
		try{
			JSONObject obj = new JSONObject((String) data);
			if(obj.has("list")){
				JSONArray lArray = obj.getJSONArray("list");
				JSONArray newForecasts = new JSONArray();
				
				// The i < 24 bound caps the work, and a shorter list is taken whole.
				for(int i = 0; i < lArray.length() && i < 24; i++){
					JSONObject lobj = lArray.getJSONObject(i);
					
					// Defaults are reset for each entry, so a missing key yields a neutral value
					// rather than the previous entry's value.
					double temp = 280;
					int humidity = 50;
					double rainPerHour = 0;
					long atMS = 0;
					String icon = "00";
					int clouds = 50;
					double wind_speed = 0.0;
					double pressure = 1000.0;
					
					if(lobj.has("dt")){
						// dt is in epoch seconds; multiplying by 1000 puts it on the same scale as
						// Calendar time for the window check in getAverageWeatherForecast.
						atMS = lobj.getLong("dt");
						// convert into MS
						atMS = atMS*1000l;
					}
					if(lobj.has("main")){
						JSONObject mobj = lobj.getJSONObject("main");
						if(mobj.has("temp")){ temp = mobj.getDouble("temp"); }
						if(mobj.has("humidity")){ humidity = mobj.getInt("humidity"); }
						if(mobj.has("pressure")){ pressure = mobj.getDouble("pressure"); }
					}
					
					if(lobj.has("clouds")){
						JSONObject cobj = lobj.getJSONObject("clouds");
						if(cobj.has("all")){  clouds = cobj.getInt("all"); }
					}
					
					if(lobj.has("rain")){
						JSONObject robj = lobj.getJSONObject("rain");
						if(robj.has("3h")){ rainPerHour = robj.getDouble("3h") / 3.0; }
						if(robj.has("1h")){ rainPerHour = robj.getDouble("1h") / 1.0; }
					}
					
					if(lobj.has("wind")){
						JSONObject windobj = lobj.getJSONObject("wind");
						if(windobj.has("speed")){ wind_speed = windobj.getDouble("speed"); }
					}
					
					// weather for icon
					if(lobj.has("weather")){
						JSONArray wArray = lobj.getJSONArray("weather");
						if(wArray.length() > 0){
							JSONObject wobj = wArray.getJSONObject(0);
							if(wobj.has("icon")){ icon = wobj.getString("icon").substring(0, 2); }
						}
					}
					
					// convert temp to F
					int tempF = (int) Math.round((temp - 273.15)*1.8 + 32.0);
					
					// current weather forecast
						JSONObject newObject = new JSONObject();
						// getAverageWeatherForecast reads exactly these keys, so renaming one
						// breaks averaging.
						newObject.put("time", atMS);
						newObject.put("temp", temp);
						newObject.put("tempF", tempF);
						newObject.put("humidity", humidity);
						newObject.put("clouds", clouds);
		 				newObject.put("rain", rainPerHour);
		 				newObject.put("icon", icon);
		 				newObject.put("wind_speed", wind_speed);
						newObject.put("pressure", pressure);
		 				
		 				newForecasts.put(newObject);
					
				}
				
				// The new list is swapped in only after the whole list has parsed, so an exception
				// partway through keeps the previous forecasts.
				w_forecasts = newForecasts;
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Return a weather 'average' for hoursAhead from now.
	 * Uses data from w_forecasts + the current weather values.
	 */
	private JSONObject getAverageWeatherForecast(long hoursAhead){
		// determine min/max time to run on..
		long nowMS = Calendar.getInstance().getTimeInMillis();
		// hoursAhead is a long, so the product is computed in long and cannot overflow; e.g. 3
		// hours gives a window from now to now + 10,800,000 ms.
		long maxMS = nowMS + (1000*60*60*hoursAhead);
		
		// sums & count
		double count = 1.0;
		// The current weather is the first sample (count 1), so with no forecasts in the window
		// the result equals the current values. E.g. current 60F plus entries at 64F and 68F
		// average to 64F.
		double temp = w_temp;
		double tempF = w_tempF;
		double humidity = w_humidity;
		double wind_speed = w_wind_speed;
		double clouds = w_cloudCover;
		double rain = w_rain;
		double pressureDiff = 0.0;
		
		
		JSONObject avgWeather = new JSONObject();
		try{
			for(int i = 0; i < w_forecasts.length(); i++){
				JSONObject fobj = w_forecasts.getJSONObject(i);
				long ms = fobj.getLong("time");
				// Both ends are inclusive, and entries already in the past are skipped.
				if(ms >= nowMS && ms <= maxMS){
					count += 1.0;
					temp += fobj.getDouble("temp");
					tempF += fobj.getInt("tempF");
					humidity += fobj.getInt("humidity");
					wind_speed += fobj.getDouble("wind_speed");
					clouds += fobj.getInt("clouds");
					rain += fobj.getDouble("rain");
					
					double pdiff = fobj.getDouble("pressure") - w_pressure;
					// Keeps the signed difference from current pressure with the largest
					// magnitude, e.g. differences of +2, -5 and +3 keep -5; this value is not
					// averaged.
					if(Math.abs(pdiff) > Math.abs(pressureDiff)){ pressureDiff = pdiff; }
				}
			}
			
			// If a forecast entry lacks one of the keys, the loop throws before these puts and the
			// object comes back empty.
			avgWeather.put("temp", temp / count);
			avgWeather.put("tempF", tempF / count);
			avgWeather.put("humidity", humidity / count);
			avgWeather.put("wind_speed", wind_speed / count);
			avgWeather.put("clouds", clouds / count);
			avgWeather.put("rain", rain / count);
			avgWeather.put("pressure_diff", pressureDiff);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return avgWeather;
	}
	
	
	/**
	 * Returns a 0.0 - 1.0 (where 1 is best) for this time period. 
	 * Probably best to keep it within a given day. 
	 */
	private double getWeatherScore(double tempF, double rain, double wind_speed, double humidity, double clouds){
		// The weights add up to 1.0, so the score stays between 0 and 1; e.g. 65F with no rain,
		// wind or clouds and 50% humidity scores exactly 1.0.
		double score = 0.0;
		
		// each factor is clamped to 0 - 1 (1 is best) and added with its weight.
		
		// temperature. 65F is best.
		double sTemp = 1.0 - (Math.abs(tempF - 65.0) / 30.0); // 30 is some range where 35 -> 95 yields 0, 65 yields 1.
		// E.g. 80F gives 1 - 15/30 = 0.5, while 100F gives a negative value that is clamped to 0.
		sTemp = Math.max(0, Math.min(1.0, sTemp));
		score += 0.30 * sTemp; // weight = 0.3
		
		// rain. no rain is best, 4mm/hr or more yields 0.
		double sRain = 1.0 - rain / 4.0;
		// E.g. 1 mm/h gives 0.75.
		sRain = Math.max(0, Math.min(1.0, sRain));
		score += 0.40 * sRain; // weight = 0.4
		
		// wind. no wind is best, 20 or more yields 0.
		double sWind = 1.0 - 0.05 * wind_speed;
		// E.g. a wind speed of 10 gives 0.5.
		sWind = Math.max(0, Math.min(1.0, sWind));
		score += 0.10 * sWind; // weight = 0.1
		
		// humidity. 50% is best, 85% or 15% yields 0.
		double sHumidity = 1.0 - Math.abs(humidity - 50) / 35.0;
		// E.g. 70% gives 1 - 20/35, about 0.43.
		sHumidity = Math.max(0, Math.min(1.0, sHumidity));
		score += 0.10 * sHumidity; // weight = 0.1
		
		// clouds. no clouds is best, 100% yields 0.
		double sClouds = 1.0 - clouds / 100.0;
		sClouds = Math.max(0, Math.min(1.0, sClouds));
		score += 0.10 * sClouds; // weight = 0.1
		
		// Worked total for 80F, 1 mm/h rain, wind 10, 70% humidity and 50% clouds: 0.15 + 0.30 +
		// 0.05 + 0.043 + 0.05, about 0.59.
		return score;
	}
	private double getWeatherScoreNow(){
		// Scores the current w_ values, which are the defaults if no parse has succeeded yet.
		return getWeatherScore(w_tempF, w_rain, w_wind_speed, w_humidity, w_cloudCover);
	}
	private double getWeatherScoreFromAvg(JSONObject aw){
		// Returns a neutral 0.5 when any key is missing, such as the empty object from a failed
		// average.
		double score = 0.5;
		try{
			score = getWeatherScore(aw.getDouble("tempF"), aw.getDouble("rain"), aw.getDouble("wind_speed"), aw.getDouble("humidity"), aw.getDouble("clouds"));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return score;
	}
	
	/**
	 * cb gets null once the w_ values are ready to read, whether cached, freshly parsed or left
	 * over from a failed request. It gets an error string only when a fetch is due and the
	 * location is null.
	 */
	private void updateWeather(Location loc, final ChaosActivity.Callback cb){
		// keep track of updating.
		if(Calendar.getInstance().getTimeInMillis() - lastWeatherFetch < MIN_MS_BETWEEN_WEATHER){ 
			// Within 20 minutes (1,200,000 ms) of the last attempt, the static values are reused
			// and cb runs synchronously on the caller's thread.
			log("Weather fetched very recently. Using existing values.");
			cb.fn(null); 
			return; 
		}
		// The time is stamped before the location check and before the request completes, so null
		// locations and failed requests also start a new 20-minute window.
		lastWeatherFetch = Calendar.getInstance().getTimeInMillis();
		
		// fail update if GPS loc is null
		if(loc == null){
			log("Not fetching weather. Location was NULL.");
			// Marking the weather invalid makes the temperature show "--" even if earlier values
			// exist.
			w_lastWasValid = false; 
			cb.fn("Null location");
			return;
		}
		
		String weatherURL = "https://api.openweathermap.org/data/2.5/weather?appid=YOUR_OPENWEATHERMAP_APP_ID&lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude();
		// The request runs on a background thread, and the callback below runs after it completes.
		ChaosActivity.URLRequestTask urlReqTask = new ChaosActivity.URLRequestTask();
        urlReqTask.setCallback(new ChaosActivity.Callback(){
			public void fn(Object data) {
				updateWeatherCurrent(data);
		        // null is passed even if the request failed. updateWeatherCurrent then leaves
		        // earlier values, and whether they are valid, in place.
		        cb.fn(null);
			}
        });
        urlReqTask.execute(weatherURL);
	}
	
	/**
	 * setWeatherIcon
	 * @param iconID
	 */
	private void setWeatherIcon(String iconID){
		// 00: missing data image. (default)
		if(iconID.equals("00")){
			// Unknown codes leave the image unchanged; soundAlarm sets "00" first, so the
			// missing-data image shows until a code arrives.
			img_weather.setImageResource(R.drawable.weather_00);
		}
		// 01: clear sky
		if(iconID.equals("01")){
			img_weather.setImageResource(R.drawable.weather_01);
		}
		// 02: few clouds
		if(iconID.equals("02")){
			img_weather.setImageResource(R.drawable.weather_02);
		}
		// 03: scattered clouds
		if(iconID.equals("03")){
			img_weather.setImageResource(R.drawable.weather_03);
		}
		// 04: broken clouds
		if(iconID.equals("04")){
			img_weather.setImageResource(R.drawable.weather_04);
		}
		// 09: shower rain
		if(iconID.equals("09")){
			img_weather.setImageResource(R.drawable.weather_09);
		}
		// 10: rain
		if(iconID.equals("10")){
			img_weather.setImageResource(R.drawable.weather_10);
		}
		// 11: thunderstorm
		if(iconID.equals("11")){
			img_weather.setImageResource(R.drawable.weather_11);
		}
		// 13: snow
		if(iconID.equals("13")){
			img_weather.setImageResource(R.drawable.weather_13);
		}
		// 50: mist
		if(iconID.equals("50")){
			img_weather.setImageResource(R.drawable.weather_50);
		}
	}
	
	/**
	 * Re-Start the audio file from the beginning.
	 * @param mp
	 */
	private void playLoopingSoundFromBeginning(MediaPlayer mp){
		// Starting muted matters: the weather and activity layers get louder only through the
		// timer tick's ramp.
		if(mp != null){
			mp.setLooping(true);
			mp.setVolume(0f, 0f);
			// Rewinds only a player that has already played, for example after a snooze.
			if(mp.getCurrentPosition() > 0){ mp.seekTo(0); }
			mp.start();
		}else{
			log("WARNING: mp was null.");
		}
	}
	
	/**
	 * Celsius is derived from the rounded Fahrenheit value, e.g. 44F gives round(12 / 1.8) = 7C;
	 * Html.fromHtml turns &deg; into the degree sign.
	 */
	private void updateUITemp(){
		String tempHTML = ""; 
		if(showTempInF){
			if(w_lastWasValid){
				tempHTML = w_tempF + "&deg;F";
			}else{
				tempHTML = "--&deg;F";
			}
		}else{
			
			int tempC = (int) Math.round((w_tempF - 32.0) / 1.8);
			if(w_lastWasValid){
				tempHTML = tempC + "&deg;C";
			}else{
				tempHTML = "--&deg;C";
			}
		}
		txt_weather.setText(Html.fromHtml(tempHTML));
	}
	
	
	/**
	 * soundAlarm
	 */
	private void soundAlarm(){
		
		// It only warns if already sounding; the timer is replaced later rather than duplicated.
		if(alarmIsSounding){ log("FYI: alarm is already sounding?!"); }
		alarmIsSounding = true;
		// The ramp is measured from this moment, so without a snooze the first tick sees an age
		// near zero.
		timeAlarmStartedSounding = Calendar.getInstance().getTimeInMillis();
		log("SOUNDING THE ALARM! --> ");
		
		// determine weather for UI & to prepare sounds.
    	if(showTempInF){ txt_weather.setText(Html.fromHtml("--&deg;F")); } 
    	else{ txt_weather.setText(Html.fromHtml("--&deg;C")); }
    	// Placeholders clear any stale weather text and icon while the location and weather are
    	// fetched.
    	txt_weather_desc.setText("");
    	setWeatherIcon("00"); // default value
    	
    	// A cached location skips the GPS request; otherwise the GPS callback is moved to the UI
    	// thread before any view or player is touched.
    	Location loc = getLastLocation();
    	if(loc != null){
    		soundAlarm_withLocation(loc);
    	}else{
        	// go get the GPS location:
        	getGPSLocation(new ChaosActivity.Callback(){
				public void fn(final Object result) {

					log("Callback from GPS loation.");
					
					// switch to UI thread....
			    	runOnUiThread(new Runnable() {
			    	    public void run() {
			    	    	log("Callback from UI thread runner.");
			    	    	// A null result still goes through updateWeather, which reuses cached
			    	    	// values inside the fetch interval and otherwise reports an error.
			    	    	soundAlarm_withLocation((Location) result);
			    	    }
			    	});
				}
        	});
    	}
	}
	
	/**
	 * The weather callback decides the sounds. In every case the sound set follows w_weatherIcon,
	 * which keeps its last or default value when a fetch failed.
	 */
	private void soundAlarm_withLocation(Location loc){
		// update weather..
    	// ## Note: if weather fetch takes too long >this is bad>
    	updateWeather(loc, new ChaosActivity.Callback(){
			@Override
			public void fn(Object result) {
				// null means the w_ values should be used, even after a failed request; a string
				// is an error message, and it leaves the description and icon at the placeholders.
				if(result == null){ 
					// ok.
			    	log("REPORT: " + w_text);
			    	
			    	// The score is only logged here and does not affect the sounds.
			    	double scoreNow = getWeatherScoreNow();
			    	log("Weather Score now: " + scoreNow);
			    	
			    	txt_weather_desc.setText(w_weatherDesc);
			    	setWeatherIcon(w_weatherIcon);
				}
				
		    	updateUITemp();
			    
				// Silenced and closed while the weather was fetched: the players are released.
				if(alarmIsSounding == false){
					log("Alarm canceled while getting weather.");
					return;  
				}
				
		    	setAudioForWeather(w_weatherIcon);
		    	// Activity sounds follow the index loaded from preferences.
		    	setAudioForActivity(alarmActivityIndex);
		    		
		    	
				// start playing.
				// initial setting from beginning.
			   	setVolumeFairlyLoud(); 
		    	
		    	// All four layers start muted and looping, and the first tick, which runs with no
		    	// delay, sets their volumes.
		    	playLoopingSoundFromBeginning(mp_weather_a);
		    	playLoopingSoundFromBeginning(mp_weather_b);
		    	playLoopingSoundFromBeginning(mp_activity_a);
		    	playLoopingSoundFromBeginning(mp_activity_b);
		    	
		    	// cancel any other dynamic timer?
		    	stopDynamicTimerIfRunning();
		    	
		    	// start dynamic timer. 
		    	dynamicAlarmTimer = new Timer();
		    	// The tick runs every 5000 ms starting at once. The TimerTask runs on the Timer's
		    	// own thread, so it posts alarmTimerTick to the UI thread where the views and
		    	// players are used.
		    	dynamicAlarmTimer.schedule(new TimerTask(){
					public void run() { runOnUiThread(alarmTimerTick); }
		    	}, 0, 5000); // update every 5 seconds...
			}
    	});
	}
	
	/**
	 * A tick can be posted just before the timer is cancelled, so checking alarmIsSounding keeps a
	 * late tick from changing volumes or starting the final alarm.
	 */
	private Runnable alarmTimerTick = new Runnable(){
		public void run() {
			
			// make sure the alarm is still running. (race conds!)
			if(alarmIsSounding == false){ 
				log("ARG. Why is the alarmTimerTick still running?!"); 
				stopDynamicTimerIfRunning();
				return;
			}
			
			alarmTimerTick_updateSounds();
		}
	};
	
	/**
	 * Everything comes from the alarm's age. After a snooze the start lies in the future, so the
	 * age is negative, both ramps compute 0 and no volume changes until the snooze ends.
	 */
	private void alarmTimerTick_updateSounds(){
		// age of alarm in MS.
		long msDiff = Calendar.getInstance().getTimeInMillis() - timeAlarmStartedSounding;
		
		// alarm is firing it's time to undo snoozing.
		if(msDiff > 0){
			// Restores the normal colors and the snooze text once any snooze is over; this runs on
			// every tick with a positive age, not just the first.
			layout_alarm.setBackgroundColor(color(R.color.color_alarm_bg));
	    	alarm_bigclock.setTextColor(0xFF000000);
	    	
			if(alarmIsSnoozing){ alarmSnoozeTxt.setVisibility(View.VISIBLE); }
			
			alarmIsSnoozing = false;
		}
		
		// Alarm...
		// weather fades in over the 5 min and activity over the 3 min before the final alarm.
		// the alarm turns itself off 15 min after the final alarm.
		
		long timeToStartW = MainActivity.ALARM_MS_PRE_SCHEDULE - MainActivity.ALARM_MS_PRE_NATURE;
		// Fraction through the weather fade: 0 when the fade starts and 1 at
		// ALARM_MS_PRE_SCHEDULE, clamped to that range. E.g. halfway through gives 0.5 and half of
		// ALARM_MAX_VOL_NATURE.
		double percentPlaybackW = (msDiff - timeToStartW) / (double) MainActivity.ALARM_MS_PRE_NATURE;
		
		float newVolumeW = MainActivity.ALARM_MAX_VOL_NATURE * (float) Math.max(0.0, Math.min(1.0, percentPlaybackW));
		// Zero volumes are skipped, so before the fade the players stay at the 0 they were started
		// with, and the same holds after a snooze restart.
		if(mp_weather_a != null && mp_weather_b != null && newVolumeW > 0f){
			mp_weather_a.setVolume(newVolumeW, newVolumeW);
			mp_weather_b.setVolume(newVolumeW, newVolumeW);
		}
		
		// The activity layers use the same ramp over ALARM_MS_PRE_ACTIVITY, ending at
		// ALARM_MAX_VOL_ACTIVITY.
		long timeToStartA = MainActivity.ALARM_MS_PRE_SCHEDULE - MainActivity.ALARM_MS_PRE_ACTIVITY;
		double percentPlaybackA = (msDiff - timeToStartA) / (double) MainActivity.ALARM_MS_PRE_ACTIVITY;
		float newVolumeA = MainActivity.ALARM_MAX_VOL_ACTIVITY * (float) Math.max(0.0, Math.min(1.0, percentPlaybackA));
		if(mp_activity_a != null && mp_activity_b != null && newVolumeA > 0f){
			mp_activity_a.setVolume(newVolumeA, newVolumeA);
			mp_activity_b.setVolume(newVolumeA, newVolumeA);
		}
		
		// final alarm: start at alarm + 0, !!
		long timeToStartF = MainActivity.ALARM_MS_PRE_SCHEDULE - MainActivity.ALARM_MS_PRE_FINAL;
		// Auto-off comes ALARM_MS_POST_AUTO_OFF after the scheduled alarm time.
		long timeToAutoOff = MainActivity.ALARM_MS_PRE_SCHEDULE + MainActivity.ALARM_MS_POST_AUTO_OFF;
		
		// if final alarm is ready to play and not playing back..
		if((msDiff - timeToStartF) > 0 && mp_final_alarm.isPlaying() == false){ 
			// The final alarm loops, so isPlaying stays true after this and the block runs once
			// per start; a snooze pauses it, so the block runs again after the next threshold.
			log("Final Alarm Starting!");
			
			// play final alarm
			playLoopingSoundFromBeginning(mp_final_alarm);
			// Full volume is set at once, unlike the ramped layers.
			if(mp_final_alarm != null){ mp_final_alarm.setVolume(1f, 1f); } // max volume
			
			// start vibration pattern.
			// FEATURE: for snooze mode maybe re-start pattern after alarm is restarted..
		    Vibrator vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		    // In an Android vibration pattern the first value is the delay before vibrating (10000
		    // ms), followed by alternating on and off durations; here the on pulses grow longer
		    // and then hold at 500 ms.
		    long[] vibePattern = {
   	    	10000, 
   	    		20, 1500, 
   	    		20, 1500, 
   	    		30, 1500,
   	    		40, 1500,
   	    		50, 1500, 
   	    		60, 1500,
   	    		70, 1500,  
   	    		80, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		500, 1500,
   	    		};
		    // Repeat index 0 loops the whole pattern, including the first delay, until
		    // vibe.cancel() runs in snooze or silence.
		    vibe.vibrate(vibePattern, 0);
		}
		
		// auto-off
		if((msDiff - timeToAutoOff) > 0){
			log("ALARM AUTO OFF >> EXITING.");
			// silenceAlarm cancels the timer, so no later tick changes the sound.
			silenceAndFinishAlarm();
			return;
		}
	}
	
	/**
	 * Package-level accessors for the timer tasks and the volume runnable; they return the live
	 * fields, which are null before setup.
	 */
	static Runnable getAlarmTimerTick(AlarmActivity activity){ return activity.alarmTimerTick; }
	static long getTimeAlarmStartedSounding(AlarmActivity activity){ return activity.timeAlarmStartedSounding; }
	static MediaPlayer getMpWeatherA(AlarmActivity activity){ return activity.mp_weather_a; }
	static MediaPlayer getMpWeatherB(AlarmActivity activity){ return activity.mp_weather_b; }
	static MediaPlayer getMpActivityA(AlarmActivity activity){ return activity.mp_activity_a; }
	static MediaPlayer getMpActivityB(AlarmActivity activity){ return activity.mp_activity_b; }
	
	/**
	 * cancel stops future runs, purge drops cancelled tasks, and setting the field to null makes
	 * repeat calls no-ops.
	 */
	private void stopDynamicTimerIfRunning(){
		if(dynamicAlarmTimer != null){
			log("Stopping dynamicAlarmTimer.");
			dynamicAlarmTimer.cancel();
			dynamicAlarmTimer.purge();
			dynamicAlarmTimer = null;
		}
	}
	
	/**
	 * User Touched Snooze Alarm button
	 */
	private void snoozeAlarm(){ 

		// debounce
		if(alarmIsSnoozing){ log("already snoozing."); return; }
		alarmIsSnoozing = true;
		
		// alarm sounds again 9 minutes from now.
		log("SNOOZING ALARM");
		// Moves the ramp's zero point forward: the age becomes -ALARM_MS_SNOOZE, and the whole
		// fade sequence replays from the end of the snooze.
		timeAlarmStartedSounding = Calendar.getInstance().getTimeInMillis() + MainActivity.ALARM_MS_SNOOZE;
		
		// snooze mode background change
		layout_alarm.setBackgroundColor(0xFF666666);
    	// A grey background and a white clock mark snooze mode until the first tick past the
    	// snooze end restores them.
    	alarm_bigclock.setTextColor(0xFFFFFFFF);
		
		// re-start playing
		playLoopingSoundFromBeginning(mp_weather_a);
    	// The layers restart from the beginning at volume 0 and stay muted until the ramps rise
    	// again.
    	playLoopingSoundFromBeginning(mp_weather_b);
		playLoopingSoundFromBeginning(mp_activity_a);
    	playLoopingSoundFromBeginning(mp_activity_b);
    	
    	// stop final alarm if it's playing.
		if(mp_final_alarm != null && mp_final_alarm.isPlaying()){
			mp_final_alarm.pause();
			// Pausing and rewinding make isPlaying false, which lets the tick start the final
			// alarm again after the snooze.
			mp_final_alarm.seekTo(0); // reset
		}
    	
    	// stop vibration
		Vibrator vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration loops until cancelled, so it has to be stopped explicitly.
		vibe.cancel();
		
		// NOTE: DOESN'T re-schedule dynamic timer.
		alarmTimerTick_updateSounds();
		
		alarmSnoozeTxt.setVisibility(View.INVISIBLE);
		
		// Integer division drops leftover seconds, e.g. 540000 ms shows 9 min.
		long snoozeMin = MainActivity.ALARM_MS_SNOOZE / (60 * 1000);
		Toast.makeText(this, s(R.string.alarm_snoozing) + " " + snoozeMin + " min", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * silenceAlarm
	 */
	private void silenceAlarm(){
		// alarmIsSounding is cleared first so that queued ticks and a pending weather callback
		// stop; the volume call runs only if the alarm was sounding.
		if(alarmIsSounding){
			// silence
			alarmIsSounding = false;
			alarmIsSnoozing = false;
			log("SILENCING ALARM.");
			setVolumeToPrevious(); 
		}else{
			log("Call to silence alarm, but alarm is off.");
		}
		
		// cancel any dynamic timer.
		stopDynamicTimerIfRunning();
		
		// stop audio/vibration
		try{
			// Players are paused, not released, so onDestroy can still stop and release them.
			// Exceptions are caught so the vibration is still cancelled.
			if(mp_weather_a != null && mp_weather_a.isPlaying()){ mp_weather_a.pause(); }
			if(mp_weather_b != null && mp_weather_b.isPlaying()){ mp_weather_b.pause(); }
			if(mp_activity_a != null && mp_activity_a.isPlaying()){ mp_activity_a.pause(); }
			if(mp_activity_b != null && mp_activity_b.isPlaying()){ mp_activity_b.pause(); }
			if(mp_final_alarm != null && mp_final_alarm.isPlaying()){ mp_final_alarm.pause(); }
		}catch(Exception ex){
			ex.printStackTrace();
		}
	    Vibrator vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	    vibe.cancel();
	}

	
	/**
	 * Turn off the alarm sound and finish this activity.
	 */
	private void silenceAndFinishAlarm(){
	    
	    silenceAlarm();
	    	
		// go home.
		finishThisActivity();
	}
	
	/**
	 * Stops any running preview first, so at most one preview pair exists, then plays both layers
	 * of the chosen activity once, without looping.
	 */
	public static void startPreviewingAlarm(int alarmIndex, Context context){
		stopPreviewingAlarm(); // stop current playback state.
		
		System.out.println("start previewing alarm: " + alarmIndex);
		String newFileID = AlarmActivity.getActivityFileID(alarmIndex);
		mp_preview_a = MediaPlayer.create(context, AlarmActivity.getRawFileActivityID(newFileID, true));
		mp_preview_b = MediaPlayer.create(context, AlarmActivity.getRawFileActivityID(newFileID, false));
		
		// A player that create could not prepare is null and is skipped here.
		if(mp_preview_a != null){ mp_preview_a.start(); }
		if(mp_preview_b != null){ mp_preview_b.start(); }
	}
	
	/**
	 * stop and reset are guarded separately from release, so release is still attempted when
	 * stopping fails; a null player is ignored.
	 */
	private static void safelyStopAndReleaseMP(MediaPlayer mp){
		if(mp != null){
    		try{
    			if(mp.isPlaying()){ mp.stop(); }
	    		mp.reset();
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
    		try{
    			mp.release();
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
		}
	}
	
	/**
	 * The statics are set to null after release, so repeated calls do no harm and the log line
	 * prints only when a preview existed.
	 */
	public static void stopPreviewingAlarm(){
		if(mp_preview_a != null){ System.out.println("stop previewing alarm."); }
		safelyStopAndReleaseMP(mp_preview_a); mp_preview_a = null;
		safelyStopAndReleaseMP(mp_preview_b); mp_preview_b = null;
	}
	
	
	/**
	 * Call-back function signature.
	 */
	abstract class Callback{
		/**
		 * Receives the task's result string, which is null when the request failed.
		 */
		public abstract void fn(Object data);
	}
	
	/**
	 * URL request in a thread.
	 */
	class URLRequestTask extends AsyncTask<String, String, String>{
		private Callback listener;
		/**
		 * Kept from doInBackground so onPostExecute can log it.
		 */
		private String url = "";
		
		public void setCallback(Callback listener){
			this.listener = listener;
		}
		
		@Override
		protected String doInBackground(String... uri) {
			// Runs off the UI thread and returns the body text for status 200, or null for any
			// other status or an I/O error.
			HttpClient httpclient = new DefaultHttpClient();
		    HttpResponse response;
		    String responseString = null;
		    try {
		    	url = uri[0];
		        response = httpclient.execute(new HttpGet(url));
		        StatusLine statusLine = response.getStatusLine();
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            // toString() decodes the body with the platform default charset.
		            response.getEntity().writeTo(out);
		            out.close();
		            responseString = out.toString();
		        } else{
		            //Closes the connection.
		            response.getEntity().getContent().close();
		            // The IOException thrown here is caught below, so non-200 responses also end
		            // as null.
		            throw new IOException(statusLine.getReasonPhrase());
		        }
		    } catch (ClientProtocolException e) {
		        //TODO Handle problems..
		    	e.printStackTrace();
		    } catch (IOException e) {
		        //TODO Handle problems..
		    	e.printStackTrace();
		    }
			return responseString;
		}
		/**
		 * Runs on the UI thread, so the listener may update views directly.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// leave the query (with the app id) out of the log.
			log("## DATA Ready for: " + url.split("\\?")[0]);
			
			// commit callback.
			if(listener != null){
				listener.fn(result);
			}
		}
	}
}
