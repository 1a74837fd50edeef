package lex.hindimusic.biz;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// Reads the cache map saved in the FILENAME file and registers it with AudioCacheService under that
// name. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras (FILENAME,
// MERGE_AND_DELETE).
//
public class AudioCacheLoader extends AudioCacheWorker
{
	private static final String EXTRA_FILENAME = "lex.hindimusic.biz.extra.FILENAME";

	private static final String BROADCAST_LOADED = "lex.hindimusic.biz.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "lex.hindimusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_CANCELLED = "lex.hindimusic.biz.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "lex.hindimusic.biz.AudioCacheLoader.broadcast.ERROR";


	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		try
		{
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			// Destroyed while reading: the map is dropped without being registered.
			if (destroyed)
			{
				action = BROADCAST_CANCELLED;
			} else
			{
				// Registered under the file name, the same name AudioCacheService.getCache() is
				// later asked with.
				AudioCacheService.registerCache(filename, map);
				action = BROADCAST_LOADED;
			}
		} catch (FileNotFoundException e)
		{
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException | IllegalArgumentException e)
		{
			// A file cut short or holding an unknown status.
			action = BROADCAST_ERROR;
		}

		// Every outcome is broadcast; the copied request extras tell the receiver which file it
		// was about.
		broadcast(action, intent, null);
	}
}
