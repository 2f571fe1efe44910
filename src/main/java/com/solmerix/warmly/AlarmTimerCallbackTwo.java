package com.solmerix.warmly;

/**
 * Holds the alarm screen whose tick AlarmTimerTaskTwo posts.
 */
class AlarmTimerCallbackTwo {
    final AlarmActivity activity;

    AlarmTimerCallbackTwo(AlarmActivity activity) {
        this.activity = activity;
    }
}
