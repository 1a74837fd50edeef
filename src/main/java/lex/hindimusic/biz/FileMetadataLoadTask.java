package lex.hindimusic.biz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor, which it closes.
 */
final class FileMetadataLoadTask extends TrackInfoTask<AssetFileDescriptor> {
	private final Callback callback;

	FileMetadataLoadTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick out the track inside the asset file that holds it.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} catch (RuntimeException e) {
			// An unreadable file still opens the dialog, with the item's own title only.
			e.printStackTrace();
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Runs even after setDataSource failed, so the callback is always called.
		deliverTags(retriever, this.callback);
		return null;
	}
}
