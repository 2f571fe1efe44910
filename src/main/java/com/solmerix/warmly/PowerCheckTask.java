/*
 * Timer task that finishes a ClockActivity once that activity's lastPluggedInTimeMS is more than
 * 60000 ms old, and otherwise logs the age. It reads the timestamp the activity keeps but never
 * updates it.
 */
package com.solmerix.warmly;

import java.util.Calendar;
import java.util.TimerTask;

class PowerCheckTask extends TimerTask {

	final ClockActivity activity;
	
	PowerCheckTask(ClockActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		
		ChaosActivity.deviceIsPluggedIn(this.activity);
		
		long msDiff = Calendar.getInstance().getTimeInMillis() - 
			activity.lastPluggedInTimeMS;
		
		if (msDiff > 60000) {

			System.out.println("ClockActivity: "
					+ "Power unplugged for too long."
					);
           	
			if (!activity.isFinishing()) {
		   		activity.finish();
			}
		} else {
			// Integer division turns milliseconds into whole seconds; for example, 45999 ms is
			// logged as "45 sec ago".
			System.out.println("ClockActivity: "
					+ "last saw plugged in power "
					+ (msDiff / 1000)
					+ " sec ago."
			);
			
		}
	}
}
