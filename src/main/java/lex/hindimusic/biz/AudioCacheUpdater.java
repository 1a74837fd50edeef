package lex.hindimusic.biz;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// Action SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
// map registered under that name, else the map read from the file, else a new one) and writes the
// file. Broadcasts SAVED, CANCELLED or ERROR with the request's extras.
//
public class AudioCacheUpdater extends AudioCacheWorker
{

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "lex.hindimusic.biz.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "lex.hindimusic.biz.extra.KEY";
	private static final String EXTRA_PATH = "lex.hindimusic.biz.extra.PATH";

	private static final String BROADCAST_SAVED = "lex.hindimusic.biz.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "lex.hindimusic.biz.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "lex.hindimusic.biz.AudioCacheUpdater.broadcast.ERROR";


	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String action;
		try
		{
			// The registered map is preferred so the change is seen by its other users; a map read
			// or made here is never registered.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			if (destroyed)
			{
				action = BROADCAST_CANCELLED;
			} else
			{
				// setPath comes first: it deletes a different file the key had before.
				map.setPath(key, path);
				map.setPersistent(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.save(this, filename);
				action = BROADCAST_SAVED;
			}
		} catch (IOException | IllegalArgumentException e)
		{
			action = BROADCAST_ERROR;
		}

		broadcast(action, intent, null);
	}
}
