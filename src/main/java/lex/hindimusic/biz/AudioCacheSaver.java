package lex.hindimusic.biz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

//
// Writes the cache map registered with AudioCacheService under FILENAME to the file of that name.
// Broadcasts SAVED, CANCELLED or ERROR with the request's extras (FILENAME).
//
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "lex.hindimusic.biz.extra.FILENAME";

	private static final String BROADCAST_SAVED = "lex.hindimusic.biz.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "lex.hindimusic.biz.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "lex.hindimusic.biz.AudioCacheSaver.broadcast.ERROR";

	// Set when the service is destroyed before a save starts: that save is then dropped.
	private volatile boolean destroyed;


	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started through startForegroundService, so it has to enter the foreground at once. The
		// notification channel is the one AudioCacheService makes.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_cache_saving))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String action;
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

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}


	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}
}
