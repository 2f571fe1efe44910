/*
 * Helper bound to one Activity that manages a full wake lock, keyguard disabling and launching
 * intents. The host must call notifyOnCreate first, then report pause and resume. The appIsPaused
 * flag set by those callbacks decides what the other methods do. wakeDeviceIfNeeded and
 * bringAppToFront act only while paused, and hideAppAndShowHome acts only while in front. On
 * pause, any held wake lock is released and the keyguard is re-enabled; on resume, it is disabled
 * again if unlockDeviceIfNeeded has disabled it before.
 */
package com.solmerix.warmly;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.text.format.DateFormat;

public class Lib {
	private final Activity activity;
	public final String appName;
	/**
	 * Stays null until notifyOnCreate runs; the wake and unlock methods check for this to detect
	 * that setup has not been done.
	 */
	private PowerManager.WakeLock wakelockFull = null;
	/** Set when unlockDeviceIfNeeded disables the keyguard; re-enabled while paused. */
	private KeyguardManager.KeyguardLock keyGuardLock = null;
	private final String logPre;
	/**
	 * Starts false, so before the first pause the helper treats the app as being in front.
	 */
	private boolean appIsPaused = false;
	private final String appPackage;
	private final String appClass;
	

	public Lib(Activity activity, String appPackage, String appClass) {
		this.activity = activity;
		System.out.println(activity);
		appName = activity.getClass().toString();
		logPre = "Lib/" + appName + ": ";
		this.appPackage = appPackage;
		this.appClass = appClass;
		if (activity == null) {
			System.out.println("Lib needs a valid activity!");
		}
	}

	public void notifyOnCreate() {
		System.out.println(logPre + "createWakeLocks");
		PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
		int wakelockFlags =
			PowerManager.FULL_WAKE_LOCK|
			PowerManager.ACQUIRE_CAUSES_WAKEUP;
		
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired,
		// not just keeps it on.
		wakelockFull =	
			powerManager.newWakeLock(wakelockFlags, "ChaosLib - FULL WAKE LOCK");
	}

	public void notifyOnActivityPaused() 
	{
		appIsPaused = true;
		// notifyOnCreate must have been called before this, because wakelockFull is used here
		// without a null check.
		if (wakelockFull.isHeld()) {
			wakelockFull.release();
		}
		if (keyGuardLock != null) {
			// Gives back the lock screen while the app is hidden; the same lock object is disabled
			// again on resume.
			keyGuardLock.reenableKeyguard();
		}
	}

	public void notifyOnActivityResumed() 
	{
		appIsPaused = false;
		if (keyGuardLock != null) {
			keyGuardLock.disableKeyguard();
		}
	}

	public void wakeDeviceIfNeeded()
	{		
		if (wakelockFull == null) {
			System.out.println(logPre + "wakelock error: no activity; init first.");
		} else if (!appIsPaused) {
			System.out.println(logPre + "No need to wake; app already awake and in front.");
		} else {
			System.out.println(logPre + "wakeDevice");
			// Acquired without a timeout; it stays held until the next notifyOnActivityPaused
			// releases it.
			wakelockFull.acquire();
		}
	}

	public void unlockDeviceIfNeeded() {
		if (wakelockFull == null) {
			System.out.println(logPre + "wakelock error: no activity; init first.");
		} else {
			// Unlock the screen if locked
		    KeyguardManager keyGuardManager = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
		    // A new keyguard lock is created only when the device is actually locked; otherwise
		    // keyGuardLock keeps its earlier value.
		    if(keyGuardManager.inKeyguardRestrictedInputMode()){
		    	System.out.println(logPre + "** Unlocking device.");
		        keyGuardLock = keyGuardManager.newKeyguardLock("TAG");
		        keyGuardLock.disableKeyguard();
		    }
		}
	}	

	public void closeSystemDialogsIfNeeded() {
		System.out.println(logPre + "** Closing system dialogs (dummy method for now).");
	}

	public void bringAppToFront() {
		System.out.println("* bringing app to front?");
		if (appIsPaused) {
			Intent intent = new Intent();
			// The full class name is the package joined to the class. For example, package "a.b"
			// and class "Main" give "a.b.Main"; setComponent below names the same target.
			intent.setClassName(appPackage, appPackage + "." + appClass);
			intent.setAction("android.intent.action.VIEW");
			intent.addCategory("android.intent.category.LAUNCHER");
			intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
			).addFlags(
				Intent.FLAG_FROM_BACKGROUND
			);		
			intent.setComponent(new ComponentName(appPackage, appPackage + "." + appClass));
		
			// Started from the application context with FLAG_ACTIVITY_NEW_TASK, so the launch does
			// not depend on the paused activity.
			activity.getApplicationContext().startActivity(intent);
		}
	}

	public void hideAppAndShowHome() {
		System.out.println("* leaving app and showing home.");
		// Sends the user to the home screen only while this app is in front.
		if (!appIsPaused) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.activity.startActivity(startMain);
		}
	}

	public void hideAppAndGotoURL(String url) {
		System.out.println("** leaving app and going to: " + url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri urlObj = Uri.parse(url);
		intent.setData(urlObj);
		this.activity.startActivity(intent);
		
	}
	
	public boolean get24HourMode()
	{
		return DateFormat.is24HourFormat(this.activity.getBaseContext());
	}
	
	
}
