/*
 * Turns millisecond playback times into display text.
 */
package com.solvivel.babbalrai;

import java.util.Locale;

public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as minutes and seconds, "m:ss".
	 */
	public static String format(int millis)
	{
		// Partial seconds are dropped and minutes are not capped, so 61999 gives "1:01" and
		// 3600000 gives "60:00".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
