package lex.hindimusic.biz;

/**
 * Holds the listener of a metadata load: the loaded metadata, or the page that failed with an error
 * code.
 */
final class MetadataLoadTask {

	interface Listener {
		/**
		 * Gets the HTML of the page that failed and its error code.
		 */
		void onLoadError(String html, int code);

		void onLoadComplete(TrackMetadata metadata);
	}
}
