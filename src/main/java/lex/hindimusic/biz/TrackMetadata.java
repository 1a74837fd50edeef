package lex.hindimusic.biz;

/**
 * A Shoutcast server's status line: listener counts, server status, bitrate and the current song.
 * empty() stands for a status page that could not be read; it is compared by identity.
 */
final class TrackMetadata {
	/**
	 * All zeros and an empty title. A parsed line of zeros is a different object, so callers
	 * compare with == empty().
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static TrackMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return this.songTitle;
	}
}
