/*
 * Applies the pre-alarm volume ramp to an AlarmActivity's weather and activity players, reading
 * the start time and players through the package accessors. It uses the same timing as the
 * activity's own tick and logs each volume it applies.
 */
package com.solmerix.warmly;

import java.util.Calendar;

class AlarmVolumeRunnable implements Runnable {
    final AlarmActivity activity;

    AlarmVolumeRunnable(AlarmActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // age of alarm in MS.
        long msDiff = Calendar.getInstance().getTimeInMillis() - AlarmActivity.getTimeAlarmStartedSounding(activity);

        // ramp weather and activity volume up before the alarm time.
        long timeToStartW = MainActivity.ALARM_MS_PRE_SCHEDULE - MainActivity.ALARM_MS_PRE_NATURE;
        double percentPlaybackW = (msDiff - timeToStartW) / (double) MainActivity.ALARM_MS_PRE_NATURE;

        // Weather ramps up to a fixed 0.3, e.g. a fraction of 0.5 gives 0.15; zero volumes are
        // skipped.
        float newVolumeW = 0.3f * (float) Math.max(0.0, Math.min(1.0, percentPlaybackW));
        if(newVolumeW > 0f) {
            activity.log("Weather volume: " + newVolumeW + " @ play%: " + percentPlaybackW);
            AlarmActivity.getMpWeatherA(activity).setVolume(newVolumeW, newVolumeW);
            AlarmActivity.getMpWeatherB(activity).setVolume(newVolumeW, newVolumeW);
        }

        long timeToStartA = MainActivity.ALARM_MS_PRE_SCHEDULE - MainActivity.ALARM_MS_PRE_ACTIVITY;
        double percentPlaybackA = (msDiff - timeToStartA) / (double) MainActivity.ALARM_MS_PRE_ACTIVITY;
        // Activity volume is the clamped fraction itself, reaching 1.0 at ALARM_MS_PRE_SCHEDULE.
        float newVolumeA = (float) Math.max(0.0, Math.min(1.0, percentPlaybackA));
        if(newVolumeA > 0f){
            activity.log("Activity volume: " + newVolumeA + " @ play%: " + percentPlaybackA);
            AlarmActivity.getMpActivityA(activity).setVolume(newVolumeA, newVolumeA);
            AlarmActivity.getMpActivityB(activity).setVolume(newVolumeA, newVolumeA);
        }
    }
}
