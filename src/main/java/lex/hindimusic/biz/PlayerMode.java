/*
 * Player modes, stored by name under "player_mode" in preferences.
 */
package lex.hindimusic.biz;

public enum PlayerMode {
	/**
	 * The only mode, and the default when none is stored.
	 */
	STREAM
}
