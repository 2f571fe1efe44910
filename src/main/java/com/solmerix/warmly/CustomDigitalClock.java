package com.solmerix.warmly;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

/**
 * The large clock of the alarm and dock-clock screens: the current hours and minutes, in the
 * phone's 12/24-hour setting, kept current by the platform's TextClock.
 */
public class CustomDigitalClock extends TextClock {

	public CustomDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFormat12Hour("h:mm");
		setFormat24Hour("HH:mm");
	}
}
