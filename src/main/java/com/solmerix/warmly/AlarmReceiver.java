package com.solmerix.warmly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmReceiver extends BroadcastReceiver {
	// Receives the alarm broadcast and starts the alarm activity if the alarm is set for today.


	@Override
	public void onReceive(Context context, Intent intent) {

        // The file name and keys must match whatever writes them, or every read below falls back
        // to its default.
        SharedPreferences settings = context.getSharedPreferences(MainActivity.PREFS_FILENAME, Context.MODE_PRIVATE);
        boolean alarmIsSet = settings.getBoolean("alarmIsSet", false);

		if (!alarmIsSet) {
			System.out.println("AlarmReceiver: Alarm not set. finish().");
		}
		else {
            boolean[] alarmDays = new boolean[7];
            // Day flags default to true, so a missing key makes the alarm sound on that day. With
            // no keys saved, it sounds every day.
            alarmDays[0] = settings.getBoolean("alarmDays_0", true); // Default true
            alarmDays[1] = settings.getBoolean("alarmDays_1", true);
            alarmDays[2] = settings.getBoolean("alarmDays_2", true);
            alarmDays[3] = settings.getBoolean("alarmDays_3", true);
            alarmDays[4] = settings.getBoolean("alarmDays_4", true);
            alarmDays[5] = settings.getBoolean("alarmDays_5", true);
            alarmDays[6] = settings.getBoolean("alarmDays_6", true);
            // This must be 0 to 6, or the array lookup below throws
            // ArrayIndexOutOfBoundsException.
            int alarmDay = MainActivity.getWarmlyCurrentDayOfWeek();

            if (!alarmDays[alarmDay]) {
                System.out.println("AlarmReceiver: Alarm not intended to sound today. finish().");
            }
            else {
	
				System.out.println("Alarm is valid --> Starting alarm activity.");
				Intent i = new Intent(context, AlarmActivity.class);

				// Starting an activity from a receiver needs a new task.
				i.setAction(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
						Intent.FLAG_FROM_BACKGROUND);
				context.startActivity(i);
	
			} // valid day

        } // valid alarm



	} // end onReceive
	



} // end class
