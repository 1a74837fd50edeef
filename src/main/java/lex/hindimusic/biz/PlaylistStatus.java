package lex.hindimusic.biz;

/**
 * Status of the playlist manager's last load, expand or save, stored by name in shared
 * preferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant stops names already stored from matching.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
