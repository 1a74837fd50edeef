/*
 * Each save request runs in turn on the IntentService worker thread while the service stays in the
 * foreground. The map must already be registered in AudioCacheService, since this worker neither
 * reads the file nor builds a map. A request that starts after teardown, when the shared destroyed
 * flag is set, ends as CANCELLED rather than writing.
 */
package lex.hindimusic.biz;

import android.content.Intent;

import java.io.IOException;

//
// Writes the cache map registered with AudioCacheService under FILENAME to the file of that name.
// Broadcasts SAVED, CANCELLED or ERROR with the request's extras (FILENAME).
//
public class AudioCacheSaver extends AudioCacheWorker
{
	private static final String EXTRA_FILENAME = "lex.hindimusic.biz.extra.FILENAME";

	private static final String BROADCAST_SAVED = "lex.hindimusic.biz.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "lex.hindimusic.biz.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "lex.hindimusic.biz.AudioCacheSaver.broadcast.ERROR";


	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Done in onCreate rather than per request, so the notification is up before the first
		// onHandleIntent runs.
		startForeground(R.id.audio_cache_saver_notification);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String action;
		// A file name with no registered map is answered as ERROR, not saved as an empty map.
		if (map == null)
		{
			action = BROADCAST_ERROR;
		} else if (destroyed)
		{
			action = BROADCAST_CANCELLED;
		} else
		{
			try
			{
				map.save(this, filename);
				action = BROADCAST_SAVED;
			} catch (IOException e)
			{
				action = BROADCAST_ERROR;
			}
		}

		broadcast(action, intent, null);
	}
}
