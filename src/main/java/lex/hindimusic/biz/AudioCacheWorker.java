package lex.hindimusic.biz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

//
// Base of the offline cache's worker services. Each answers a request with a local broadcast that
// carries the request's extras, and a request still under way when the service is destroyed ends as
// cancelled.
//
public abstract class AudioCacheWorker extends IntentService
{
	// Set when the service is destroyed: the request under way is then dropped as cancelled.
	volatile boolean destroyed;


	protected AudioCacheWorker(String name)
	{
		super(name);
	}


	// A worker started through startForegroundService has to enter the foreground at once. The
	// notification channel is the one AudioCacheService makes.
	final void startForeground(int notificationId)
	{
		startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_cache_saving))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
	}


	final void broadcast(String action, Intent request, Intent extras)
	{
		Intent intent = new Intent(action);
		// A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (extras != null)
		{
			// Added after the request's extras, so equal keys take these values.
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	@Override
	public void onDestroy()
	{
		// The flag is volatile because onHandleIntent reads it on the service's worker thread
		// while this runs on the main thread.
		destroyed = true;
		super.onDestroy();
	}
}
