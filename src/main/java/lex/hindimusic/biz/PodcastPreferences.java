package lex.hindimusic.biz;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

	/**
	 * The player mode stored under "player_mode" in the default preferences; STREAM when none.
	 */
	public static PlayerMode getPlayerMode(Context context) {
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerMode
		// constant.
		return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_mode", PlayerMode.STREAM.name()));
	}
}
