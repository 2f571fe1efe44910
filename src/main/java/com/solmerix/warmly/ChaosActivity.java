/*
 * Base activity that subclasses extend for shared behaviour: lifecycle logging, an optional full
 * wake lock, an optional Google Play license check, keyguard dismissal, volume save and restore,
 * location lookup and background HTTP GET requests. The USES_WAKELOCK and USES_LICENSING flags are
 * read in onCreate, so a subclass must set them before onCreate runs; onDestroy then releases the
 * wake lock, the license checker and the keyguard lock. The appIsPaused flag, kept by onPause and
 * onResume, decides whether waking, bringing to front or going home happens. GPS and HTTP results
 * return through the Callback class.
 */
package com.solmerix.warmly;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helper class for common features.
 * -no ads
 */

class ChaosActivity extends Activity {



    /**
     * Created in onCreate only when USES_WAKELOCK is true and stays null otherwise; wakeDevice and
     * wakeDeviceNoMore check for that null before using it.
     */
    private PowerManager.WakeLock wakelockFull = null;
    /**
     * True between onPause and onResume; wakeDeviceIfNeeded, startActivityAndBringToFront and
     * hideAppAndShowHome branch on it.
     */
    private boolean appIsPaused = false;
    private boolean appIsStopped = false;
    /** Set when unlockDeviceIfNeeded disables the keyguard; re-enabled in onDestroy. */
    private KeyguardManager.KeyguardLock keyguardLock = null;

    // Customize
    public String logTag = "app";

    // Customize - use wakelock?
    public boolean USES_WAKELOCK = false;


    // Customize - use Android Market Licensing
    public boolean USES_LICENSING = false;

    protected static String LICENSE_BASE64_PUBLIC_KEY = "???";
    protected static byte[] LICENSE_RAND_SALT = new byte[]{ 0 };


    /**
     * Stays null unless the key and salt checks pass and construction succeeds, which is why
     * onDestroy tests it before calling onDestroy on it.
     */
    private LicenseChecker mChecker;
    private Handler mHandler;
    private LicenseCheckerCallback mLicenseCheckerCallback;


    // GPS
    LocationManager locMan = null;
    /**
     * A zero interval and zero distance ask the provider for updates as often as it can give them;
     * LocationListenerNice unregisters after the first fix, so this costs one fix.
     */
    final long GPS_TIME_INTERVAL = 0;
    final float GPS_DISTANCE = 0f;

    /**
     * -1 means no volume is saved. The first volume raise stores the user's level, and
     * setVolumeToPrevious restores it and resets this to -1.
     */
    protected int prevVolume_MUSIC = -1;



    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mHandler = new Handler();

        if (USES_WAKELOCK) {
            log("onCreate -- createWakeLocks");
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

            // Full = CPU, SCREEN, KEYBOARD
            int flags = PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE;

            // The lock is only created here. ACQUIRE_CAUSES_WAKEUP turns the screen on when
            // wakeDevice acquires it, and ON_AFTER_RELEASE keeps the screen on briefly after
            // release.
            wakelockFull = pm.newWakeLock(flags, "ChaosLib - FULL WAKE LOCK");
        }
        else {
            log("onCreate");
        }

        //--------------------------------------
        // Setup Licensing from Google Play
        if (USES_LICENSING) {
            // If the key still holds its placeholder or the salt has one byte or fewer, only an
            // error is logged, no check starts and onCreateAndLicensed is never called.
            if (LICENSE_BASE64_PUBLIC_KEY.equals("???"))
                log("ERROR: You must enter a LICENSE_BASE64_PUBLIC_KEY to use licensing.");
            else if (LICENSE_RAND_SALT.length <= 1)
                log("ERROR: You must enter a LICENSE_SALT to use licensing.");
            else {
                // Set indeterminate progress on the title bar while we perform various
                // licensing checks.
                requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

                try {
                    // Construct the LicenseChecker with a policy.
                    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                    mLicenseCheckerCallback = new AppLicenseCheckerCallback();
                    mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
                            new AESObfuscator(LICENSE_RAND_SALT, getPackageName(),
                                    deviceId)), LICENSE_BASE64_PUBLIC_KEY);
                    // requestWindowFeature above must run before any content view is set, so a
                    // subclass should call setContentView only after super.onCreate. The spinner
                    // is cleared in onCreateAndLicensed.
                    setProgressBarIndeterminateVisibility(true);
                    // Returns at once; the result arrives later through exactly one of allow,
                    // dontAllow or applicationError.
                    mChecker.checkAccess(mLicenseCheckerCallback);

                } catch (Exception ex) { ex.printStackTrace(); }
            } // KEY SECURITY CHECK
        }
    } // end onCreate


    //--------------------------------------------------------------------------------------------------
    // LICENSED! (Google Play)
    //--------------------------------------------------------------------------------------------------
    private class AppLicenseCheckerCallback implements LicenseCheckerCallback {
        /**
         * Skipped while the activity is finishing so no UI is updated for an activity on its way
         * out; otherwise it reports true.
         */
        public void allow(int policyReason) {
            if (ChaosActivity.this.isFinishing()) {    // Don't update UI if Activity is finishing.
                log("LICENSE: STILL FINISHING (allow)");
                return;
            }
            log("LICENSE: ALLOWED!");
            setOnCreateAndLicensed(true);
        }

        /**
         * Maps a code to readable text, e.g. ERROR_MISSING_PERMISSION gives "[err:<code>] Missing
         * permission"; any code not listed keeps "Unknown error state.".
         */
        private String getErrorText(int errorCode) {
            String reason = "Unknown error state.";
            switch (errorCode) {
                case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED: reason = "Not market managed";
                    break;
                case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS: reason = "Check in progress";
                    break;
                case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME: reason = "Invalid package name";
                    break;
                case LicenseCheckerCallback.ERROR_NON_MATCHING_UID: reason = "Non-matching UID";
                    break;
                case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY: reason = "Invalid public key";
                    break;
                case LicenseCheckerCallback.ERROR_MISSING_PERMISSION: reason = "Missing permission";
                    break;
            }
            return "[err:" + errorCode + "] " + reason;
        }

        /**
         * Treated the same as an error: onCreateAndLicensed receives false.
         */
        public void dontAllow(int policyReason) {
            if (ChaosActivity.this.isFinishing()) {    // Don't update UI if Activity is finishing.
                log("LICENSE: STILL FINISHING (deny)");
                return;
            }

            log("LICENSE: DENY --> " + getErrorText(policyReason));
            setOnCreateAndLicensed(false);
        }

        public void applicationError(int errorCode) {
            if (ChaosActivity.this.isFinishing()) {    // Don't update UI if Activity is finishing.
                log("LICENSE: STILL FINISHING (appError)");
                return;
            }

            log("LICENSE: ERROR --> " + getErrorText(errorCode));
            setOnCreateAndLicensed(false);
        }
    } // end licensing class

    /**
     * Posts the result to the UI thread so onCreateAndLicensed can touch views whichever thread
     * calls the license callback.
     */
    private void setOnCreateAndLicensed(final boolean isLicensed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run()  { onCreateAndLicensed(isLicensed); }
        });
    }

    //--------------------------------------------------------------------------------------------------
    // Activity Overrides
    //--------------------------------------------------------------------------------------------------
    protected void onCreateAndLicensed(boolean isLicensed) {
        // Subclasses override this to react to the license result and should call super so the
        // title bar spinner started in onCreate is hidden.
        setProgressBarIndeterminateVisibility(false);
        log("onCreate -- LICENSED? " + isLicensed);
    }

    protected void onStart() {
        super.onStart();
        this.appIsStopped = false;
        log("onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.appIsPaused = true;
        log("onPause");
    }

    protected void onStop() {
        super.onStop();
        this.appIsStopped = true;
        log("onStop");
    }

    @Override
    protected void onUserLeaveHint() {
        log("onUserLeaveHint");
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.appIsPaused = false;

        if (USES_WAKELOCK)
            log("onResume -- wakelock available.");
        else
            log("onResume");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log("onNewIntent");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        log("onRestart");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log("onDestroy");

        // Releases the wake lock if it is still held, unbinds the license checker's service
        // connection, and re-enables a keyguard that unlockDeviceIfNeeded disabled.
        if (USES_WAKELOCK)
            wakeDeviceNoMore();

        if (USES_LICENSING && mChecker != null)
            mChecker.onDestroy();

        if (keyguardLock != null)
            keyguardLock.reenableKeyguard();
    }




    //--------------------------------------------------------------------------------------------------
    // Other Methods
    //--------------------------------------------------------------------------------------------------
    protected void finishThisActivity() {
        // The guard keeps a second call during finishing from logging and calling finish again.
        if (!isFinishing()) {
            log("FINISHING ACTIVITY");
            finish();
        }
    }



    // Wake the device if needed
    protected void wakeDeviceIfNeeded() {
        // Only acquires the wake lock when the activity is paused; while it is in front the screen
        // is already on.
        if (!this.appIsPaused) {
            log("No need to wake; app already awake and in front.");
        }
        else {
            wakeDevice();
        }
    }

    /**
     * Acquires with no timeout, so the lock stays held until wakeDeviceNoMore runs, either called
     * directly or from onDestroy when USES_WAKELOCK is set.
     */
    protected void wakeDevice() {
        if (!USES_WAKELOCK) {
            log("wakelock error: USES_WAKELOCK was off.");
        }
        else if (wakelockFull == null) {
            log("wakelock error: init first.");
        }
        else if (!wakelockFull.isHeld()) {
            log("wakelock acquired.");
            wakelockFull.acquire();
        }
        else
            log("wakelock error: already held.");
    }

    /**
     * Releases only if held, so calling it twice or before any acquire does nothing beyond the
     * null check.
     */
    protected void wakeDeviceNoMore() {
        if (wakelockFull == null)
            log("wakelock error: init first.");
        else if (wakelockFull.isHeld()) {
            log("Releasing wakelock.");
            wakelockFull.release();
        }
    }




    protected void unlockDeviceIfNeeded() {
        // Remove key guard
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) { //it is locked
            log("** Unlocking device.");
            // Kept in the field so onDestroy can call reenableKeyguard; while the device is not
            // locked nothing is disabled and the field stays as it was.
            keyguardLock =  keyguardManager.newKeyguardLock("TAG");
            keyguardLock.disableKeyguard();
        }
    }

    protected void closeSystemDialogsIfNeeded() {
        log("** Closing system dialogs (dummy method for now).");
    }



    /**
     * Starts the given activity only while this one is paused; when it is already in front nothing
     * happens.
     */
    protected void startActivityAndBringToFront(Context context, Class activityClass) {
        log("* bringing app to front?");
        // No need to start it up if it is already running.
        if (this.appIsPaused) {
            Intent intent = new Intent(context, activityClass);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);
            // Uses the application context, which needs FLAG_ACTIVITY_NEW_TASK because it is not
            // an activity.
            this.getApplicationContext().startActivity(intent);
        }
    }


    /**
     * Launches the home screen only while this activity is in front; a paused activity is already
     * hidden.
     */
    protected void hideAppAndShowHome() {
        log("* leaving app and showing home.");

        if (!this.appIsPaused) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }


    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException when none does.
     */
    protected void hideAppAndGotoURL(String url) {
        log("** leaving app and going to: " + url);

        Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(url);
        launchBrowser.setData(u);
        startActivity(launchBrowser);
    }

    /**
     * Same as hideAppAndGotoURL but also finishes this activity after starting the viewer.
     */
    protected void exitAppAndGotoURL(String url) {
        hideAppAndGotoURL(url);
        finish();
    }




    /**
     * Follows the user's system setting for 12 or 24 hour time.
     */
    protected static boolean get24HourMode(Context context) {
        return DateFormat.is24HourFormat(context);
    }




    /**
     * Hide the App Content
     */
    protected void hideAllAppContent() {
        // android.R.id.content holds the views given to setContentView; GONE also frees their
        // layout space until showAllAppContent makes them visible.
        getWindow().getDecorView().findViewById(android.R.id.content).setVisibility(View.GONE);
    }

    protected void showAllAppContent() {
        getWindow().getDecorView().findViewById(android.R.id.content).setVisibility(View.VISIBLE);
    }




    /**
     * Gets the last known location from GPS or the passive provider.
     */
    @SuppressWarnings("deprecation")
    protected Location getLastLocation() {
        // Tries the GPS and then the passive provider, returning the first non-null last known
        // fix, or null when none gives one.
        Location loc = null;
        // Network fixes are currently skipped.
        boolean useNetworkFix = false;

        // The manager is fetched lazily and shared with getGPSLocation.
        if (locMan == null)
            locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);


        if (locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (useNetworkFix) {
                log("LastLocation[NET]: "+loc.getLatitude()+","+loc.getLongitude() );
                return loc;
            }
        }

        if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            loc = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) {
                log("LastLocation[GPS]: "+loc.getLatitude()+","+loc.getLongitude() );
                return loc;
            }
        }

        if (locMan.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            loc = locMan.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (loc != null) {
                log("LastLocation[PASSIVE]: "+loc.getLatitude()+","+loc.getLongitude() );
                return loc;
            }
        }

        log("FYI: Location was NULL.");
        return loc;
    }

    /**
     * Reports through the callback exactly once: the first GPS fix, null after the timeout, or
     * null right away when GPS is off.
     */
    protected void getGPSLocation(Callback cbGPSLocation) {
        if (locMan == null)
            locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);


        if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // 12000 ms timeout; registration follows construction, so the timer is already running
            // when updates are requested.
            LocationListener gpsListenerNice = new LocationListenerNice(locMan, 12000, cbGPSLocation);
            locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_TIME_INTERVAL, GPS_DISTANCE, gpsListenerNice);
        }
        else {
            log("getGPSLocation: No GPS Provider.");
            // Called synchronously on the caller's thread, unlike the timeout path, which runs on
            // the listener's Timer thread.
            cbGPSLocation.fn(null);
        }
    }




    /**
     * Note: requires <uses-permission android:name="android.permission.MODIFY_AUDIO_SETTINGS" />
     */
    protected void setVolumeFairlyLoud() {
        // Turns the speakerphone on, saves the current music volume if none is saved yet, then
        // sets music volume to 96 percent of maximum.
        AudioManager audio;

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ChaosActivity.setAudioManagerSpeakerphone(audio, true);

        // Save the previous music volume
        if (prevVolume_MUSIC < 0)
            prevVolume_MUSIC = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        int max;

        max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Truncated to int: a maximum of 15 gives (int) 14.4 = 14; a maximum of 7 gives 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * 0.96), 0);
    }





    /**
     * Note: requires <uses-permission android:name="android.permission.MODIFY_AUDIO_SETTINGS" />
     */
    protected void setVolumeMedium() {
        AudioManager audio;

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ChaosActivity.setAudioManagerSpeakerphone(audio, true);

        // Save the previous music volume
        if (prevVolume_MUSIC < 0)
            prevVolume_MUSIC = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        int max;

        max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A maximum of 15 gives (int) 7.5 = 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * 0.50), 0);
    }

    /**
     * Note: requires <uses-permission android:name="android.permission.MODIFY_AUDIO_SETTINGS" />
     */
    protected void setVolumeToPrevious() {
        AudioManager audio;

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Turns the speakerphone off whether or not a volume was saved; the stream volume is only
        // set when prevVolume_MUSIC is 0 or more.
        ChaosActivity.setAudioManagerSpeakerphone(audio, false);

        // Readjust volume back to previous

        if (prevVolume_MUSIC >= 0)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume_MUSIC, 0);
        // Clearing the saved level lets the next raise record the user's volume again.
        prevVolume_MUSIC = -1;
    }

	// STATIC HELPER METHODS 



	/** 
	 * non-activity version of getString -- takes context
	 */
	public static String ss(int resID, Context context) {
		// Static form of s for code that has a Context but is not this activity.
		return (context.getResources().getString(resID));
	}
	public String s(int resID) {
		return (getResources().getString(resID));
	}
	public int color(int id) {
		// Reads an integer resource, so the id must name an integer resource rather than a color
		// resource.
		return getResources().getInteger(id);
	}







    /**
     * Quick logging bucket
     */
    public static void logs(String str) {
        System.out.println(str);
    }

    // Helper to make it easy for developers to use good standard through their entire program flow.
    public void log(String msg) {
        // Logs at debug level under logTag, which subclasses can replace.
        Log.d(this.logTag, msg);
    }


    /**
     * Posts to mHandler, which is created in onCreate, so this must not be called before onCreate.
     */
    public void displayDialog(final boolean showRetry) {
        mHandler.post(new Runnable() {
            public void run()  {
                ChaosActivity.this.setProgressBarIndeterminateVisibility(false);
                // Dialog id 1 when a retry is offered, 0 otherwise; the subclass's onCreateDialog
                // has to handle both ids.
                showDialog(showRetry ? 1 : 0);
            }
        });
    }





    /**
     * Returns the ActivityInfo.SCREEN_ORIENTATION_* constant for the current rotation, or
     * SCREEN_ORIENTATION_UNSPECIFIED when the configuration is neither portrait nor landscape.
     * Example: landscape at ROTATION_270 gives REVERSE_LANDSCAPE.
     */
    public static int getScreenOrientation(Activity activity){
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        // Every switch branch overwrites this starting value.
        int screenOrientation = 0;

        switch(orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait at ROTATION_0 or ROTATION_270 is PORTRAIT; at ROTATION_90 or
                // ROTATION_180 it is REVERSE_PORTRAIT.
                if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if(rotation == Surface.ROTATION_0 || rotation==Surface.ROTATION_90)
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        return screenOrientation;
    }


    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its last
     * Intent without keeping a registration.
     */
    public static boolean deviceIsPluggedIn(Context context) {
// Are we charging / charged?
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

// How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // When the extra is absent chargePlug is -1, which matches neither constant.
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        // Only USB and AC count; any other plug value gives false.
        return (usbCharge || acCharge);
    }



    /**
     * Sets the audio mode to MODE_IN_CALL, then MODE_NORMAL, then the speakerphone state; any
     * exception is printed and dropped.
     */
    public static void setAudioManagerSpeakerphone(AudioManager am, boolean onOff) {
        try {
            am.setMode(AudioManager.MODE_IN_CALL);
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(onOff);
        } catch(Exception ex) { ex.printStackTrace(); }
        // Logs the requested state even when the calls above threw.
        ChaosActivity.logs("speakerphone on? "+onOff);
    }


    /**
     * Detect by model only.
     */
    public static boolean isGalaxyS() {
        // Compares Build.MODEL against a fixed list of model codes, ignoring case; any other model
        // gives false.
        String model = Build.MODEL;

        if (model.equalsIgnoreCase("GT-I9000") || model.equalsIgnoreCase("SPH-D700") || model.equalsIgnoreCase("SGH-I897") ||
                model.equalsIgnoreCase("SGH-T959") || model.equalsIgnoreCase("SCH-I500") || model.equalsIgnoreCase("SCH-I400") )
            return true;
        else
            return false;

    }




	/**
	 * Inner, non-static class, so each instance needs an enclosing ChaosActivity; fn receives a
	 * Location, a response String or null depending on the caller.
	 */
	abstract class Callback {
		public abstract void fn(Object obj);
	} // end Callback class








    /**
     GPS listener that gives up after a timeout.
     */
    class LocationListenerNice implements LocationListener {
        /**
         * One Timer per listener; it is cancelled and set to null by the first stop, which marks
         * the listener as finished.
         */
        protected Timer timerTimeout = new Timer();
        protected LocationManager locaMan = null;
        final Callback timeoutCallback;


        public LocationListenerNice(LocationManager locaMan, long timeOutMS, Callback timeoutCB) {
            this.locaMan = locaMan;
            timeoutCallback = timeoutCB;

            timerTimeout.schedule(new TimerTask(){
                public void run(){
                    // Returns early when a fix already stopped the listener, so the callback never
                    // gets both a location and a timeout null.
                    if (!stopLocationUpdateAndTimer()) return;
                    log("GPS LocationListener Timeout.");

                    // Runs on the Timer's thread, not the UI thread, so the callback must not
                    // touch views directly.
                    if (timeoutCallback != null)
                        timeoutCallback.fn(null);
                }
            }, timeOutMS);
        }



        public void onLocationChanged(Location location){
            // Only the first fix passes; later deliveries before unregistration return here.
            if (!stopLocationUpdateAndTimer()) return;
            log("GPS LocationListener success!");

            if (timeoutCallback != null)
                timeoutCallback.fn(location);
        }

        public void onProviderDisabled(String provider){}
        public void onProviderEnabled(String provider){}
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        /** Only the first of a fix and the timeout stops them and gets true. */
        private synchronized boolean stopLocationUpdateAndTimer(){
            if (timerTimeout == null) return false;
            // Unregisters this listener from the manager so no more fixes arrive after the first
            // result.
            locaMan.removeUpdates(this);
            timerTimeout.cancel();
            timerTimeout.purge();
            timerTimeout = null;
            return true;
        }
    } // end location








    /**
     * Fetches one URL on a background thread and hands the body, or null on any failure, to the
     * callback on the UI thread.
     */
    class URLRequestTask extends AsyncTask<String, String, String> {
        private Callback listener;
        private String url = "";

        public void setCallback(Callback listener) { this.listener = listener; }
            @Override
            protected String doInBackground(String... uri) {
                String responseString = null;

                // Create a new HttpClient
                int timeoutConnection = 10000; // in milliseconds
                int timeoutSocket = 10000;
                // Both the connect and the read timeout are 10 seconds; a timeout raises an
                // IOException, which is caught below and yields null.
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);



                try {
                    // Only the first argument is used; execute with no argument throws
                    // ArrayIndexOutOfBoundsException, which is not caught.
                    url = uri[0];
                    HttpResponse response = httpclient.execute(new HttpGet(url));
                    StatusLine statusLine = response.getStatusLine();

                    // Only status 200 gives a body, e.g. a 404 closes the stream and throws with
                    // its reason phrase, ending in a null result.
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        out.close();
                        // Decodes the bytes with the platform default charset.
                        responseString = out.toString();

                    } else {
                        //Closes the connection.
                        response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
                    }
                }
                catch (ClientProtocolException e) {
					e.printStackTrace();
                }
                catch (IOException e) {
					e.printStackTrace();
                }
                // Null unless the 200 path completed.
                return responseString;
            }//end doInBackground

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so the listener can update views directly.
            log("## DATA Ready for: "+url);
            if (listener != null)
				listener.fn(result);
            }//end onPostExecute

        } // end URLRequestTask








} // end class ChaosActivity
