package ma.music.NCS.mp3;

import java.util.Locale;

/**
 * Formats a track time for the time texts.
 */
public class TimeFormatter {

	/** "m:ss" for a time in ms; "0:00" for 0. */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
