package lex.hindimusic.biz;

/**
 * Receives a loaded TrackInfo, or null when none could be loaded.
 */
interface TrackInfoCallback {
	/**
	 * Implementations must accept a null ti.
	 */
	void onTrackInfo(TrackInfo ti);
}
