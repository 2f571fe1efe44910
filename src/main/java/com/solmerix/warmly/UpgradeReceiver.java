/*
 * Broadcast receiver that acts only when the intent's data string contains this app's package
 * name. It first cancels any alarm that matches a PendingIntent for AlarmActivity with request
 * code 1, logging any failure. It then restores the alarm through
 * MainActivity.updateAlarmToLastSavedState.
 */
package com.solmerix.warmly;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpgradeReceiver extends BroadcastReceiver 
{

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if (intent.getDataString().contains("com.solmerix.warmly")){
    		System.out.println("UPDATE >> Warmly UpgradeReceiver");

    		
    		try 
    		{

    			System.out.println("- remove outdated alarm calls if present.");

    			AlarmManager alarmManager = (AlarmManager) 
    				context.getSystemService(Context.ALARM_SERVICE);
    			Intent intentOld = new Intent(context, AlarmActivity.class);
    			// The PendingIntent is rebuilt with the same target and request code, so
    			// AlarmManager.cancel matches an earlier alarm that was registered with an equal
    			// intent.
    			PendingIntent pendingIntent = PendingIntent.getActivity(
    				context, 1, intentOld, PendingIntent.FLAG_CANCEL_CURRENT
    			);
    			alarmManager.cancel(pendingIntent);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}  
    		// Runs even when the cancel step throws, so the saved alarm is always re-registered.
    		MainActivity.updateAlarmToLastSavedState(context);
    	}
    }

}
