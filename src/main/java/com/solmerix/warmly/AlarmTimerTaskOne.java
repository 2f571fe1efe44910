/*
 * TimerTask that, on each run from its Timer's thread, posts the activity's alarm tick Runnable to
 * that activity's UI thread.
 */
package com.solmerix.warmly;

import java.util.TimerTask;

class AlarmTimerTaskOne extends TimerTask {
    final AlarmTimerCallbackOne callback;

    AlarmTimerTaskOne(AlarmTimerCallbackOne callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.runOnUiThread(AlarmActivity.getAlarmTimerTick(callback.activity));
    }
}
