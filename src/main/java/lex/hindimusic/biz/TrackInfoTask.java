package lex.hindimusic.biz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch a track's info for the track info dialog; the activity
 * holds the running one so it can cancel it. Results are handed over on the background thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

	interface Callback {
		/**
		 * Any argument is null when the retriever found no such tag.
		 */
		void onTrackInfoLoaded(String title, String album, String artist, String year);
	}

	/**
	 * Hands the title, album, artist and year the retriever found to the callback unless the task
	 * was cancelled, then releases the retriever. A retriever whose source could not be opened finds
	 * no tags (all null).
	 */
	final void deliverTags(MediaMetadataRetriever retriever, Callback callback) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// The tags are read first because the retriever cannot be queried after release.
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cancellation is checked only after release, so a cancelled task still frees the
		// retriever.
		if (!isCancelled()) {
			callback.onTrackInfoLoaded(title, album, artist, year);
		}
	}
}
