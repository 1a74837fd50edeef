package lex.hindimusic.biz;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track by its URI.
 */
final class StreamMetadataLoadTask extends TrackInfoTask<String> {
	private final Callback callback;

	StreamMetadataLoadTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty map sends no extra request headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			// An unreadable stream still opens the dialog, with the item's own title only.
			e.printStackTrace();
		}
		// This is reached after a failed open too; deliverTags always releases the retriever.
		deliverTags(retriever, this.callback);
		return null;
	}
}
