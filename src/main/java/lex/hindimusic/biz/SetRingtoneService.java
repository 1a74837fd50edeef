package lex.hindimusic.biz;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound. The
 * track is copied to the shared Ringtones, Notifications or Alarms folder, added to the MediaStore
 * and set as the default of its type; the result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";

	private static final String PREFIX = "lex.hindimusic.biz.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	// RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem audioItem = (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means TYPE_RINGTONE. Any value other than 1, 2 or 4 ends in an
		// ERROR broadcast.
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action;
		try {
			setRingtone(audioItem, folder, ringtoneType);
			action = BROADCAST_RINGTONE_SET;
		} catch (Exception e) {
			Log.e(TAG, "Unable to set ringtone type " + ringtoneType, e);
			action = BROADCAST_ERROR;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private void setRingtone(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
		String directory;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result is ignored. If the folder cannot be made, opening the output file fails and
		// ERROR is sent.
		dir.mkdirs();
		// The file is named after the URI's last path segment, so setting the same track again
		// writes over the same file.
		File file = new File(dir, Uri.parse(audioItem.uri).getLastPathSegment());
		// Asset tracks are read under the playlist folder, as the player opens them; an empty or
		// null folder uses the URI unchanged. A remote track with an end is read from its URL.
		InputStream in;
		if (audioItem.isAsset()) {
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri);
		} else {
			in = new URL(audioItem.uri).openStream();
		}
		// This also closes the input opened above, even when the copy fails part way.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		String path = file.getAbsolutePath();
		ContentResolver resolver = getContentResolver();
		// The audio table is picked by the file's path.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// A track set before has a row for this file already: it is replaced.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, audioItem.artist);
		// Exactly one of the three flags is true, the one matching the type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = resolver.insert(contentUri, values);
		// A null URI would clear the default instead of setting it.
		if (uri == null) {
			throw new IOException("MediaStore did not add " + path);
		}
		// This runs last, so the default only ever points at a row that was added.
		RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
	}
}
