package com.solmerix.warmly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	// Restores the last saved Warmly alarm after the device boots.

	@Override
	public void onReceive(Context context, Intent intent) {
        System.out.println("BOOT >> Warmly BootReceiver");
        // Alarms set through AlarmManager do not survive a reboot, so the last saved state is
        // reapplied here.
        MainActivity.updateAlarmToLastSavedState(context);
	}

} // end class
