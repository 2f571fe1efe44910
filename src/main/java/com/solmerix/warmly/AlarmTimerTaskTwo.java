/*
 * TimerTask that, each time its Timer fires, posts the alarm tick of the activity referenced by
 * its callback to that activity's UI thread.
 */
package com.solmerix.warmly;

import java.util.TimerTask;

class AlarmTimerTaskTwo extends TimerTask {
    final AlarmTimerCallbackTwo callback;

    AlarmTimerTaskTwo(AlarmTimerCallbackTwo callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.runOnUiThread(AlarmActivity.getAlarmTimerTick(callback.activity));
    }
}
