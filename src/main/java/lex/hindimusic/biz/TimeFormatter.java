package lex.hindimusic.biz;

import java.util.Locale;

public final class TimeFormatter {

	/**
	 * Formats milliseconds as "m:ss", for example 75000 as "1:15".
	 */
	public static String format(int millis) {
		// Rounds down, so 75999 ms is still "1:15". Minutes are never folded into hours: 3600000
		// gives "60:00".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
