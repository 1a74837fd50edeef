package lex.hindimusic.biz;

/**
 * A track's artist, album and year tags.
 */
final class TrackInfo {
	/**
	 * A mutable holder; package code sets the fields directly and nothing checks them.
	 */
	String artist;
	String album;
	String year;
}
