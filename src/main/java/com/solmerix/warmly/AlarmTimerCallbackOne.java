package com.solmerix.warmly;

/**
 * Holds the alarm screen whose tick AlarmTimerTaskOne posts.
 */
class AlarmTimerCallbackOne {
    final AlarmActivity activity;

    AlarmTimerCallbackOne(AlarmActivity activity) {
        this.activity = activity;
    }
}
