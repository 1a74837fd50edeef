package lex.hindimusic.biz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//
// This service keeps track of which audio files are stored on the device, downloads new ones and has the
// cache maps saved and loaded by its helper services.
// It is started as not sticky, so Android will not start it again if it dies.
//
public class AudioCacheService extends Service implements CacheSyncTask
{
	// All the cache maps that have been registered in memory, by file name.
	private static Map<String, AudioCacheMap> caches;

	// Local broadcast manager used for all the broadcasts sent and received by this service.
	LocalBroadcastManager broadcastManager;

	// Listener that status changes are forwarded to, if set.
	private StatusListener listener;

	// Stamps the activity time, broadcasts the status change and forwards it to the listener.
	private StatusListener statusListener = (key, status) ->
	{
		// Any status change stamps the activity time, which makes isChangedSinceSave true until
		// the next successful save.
		lastActivityTime = System.currentTimeMillis();

		// Propagate event to registered listeners
		Intent statusIntent = new Intent();
		statusIntent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		statusIntent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(statusIntent);
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	};

	// Keys of the downloads that have been queued or are downloading.
	private Set<String> pendingDownloads;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// Time of the last change to the cache and of the last successful save.
	// The cache counts as changed while the first is later than the second.
	private long lastActivityTime, lastSaveTime;

	private String savingFileName, loadingFileName, queuedFileName = "";
	private int activeDownloads;

	// The file name of the cache map that is currently in use.
	String currentFileName = "";

	private AudioCacheMap.DeleteListener cacheListener = (key, path, result) ->
	{
		// Broadcast to indicate that this file has been deleted
		if (result)
		{
			broadcastDeleted(key, path);
		} else
		{
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	// The current cache of audios associated with the file that is playing
	AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);


	// Returns the cache registered under the named file, or null.
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap result = null;
		// A null or empty file name always yields null, as does a registry that has not been
		// created yet.
		if (filename != null && filename.length() > 0)
		{
			// Map may be null if it has not been instantiated yet.
			if (caches != null)
			{
				result = caches.get(filename);
			}
		}
		return result;
	}


	// Registers the cache in memory under the named file.
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{

			// Map may be null if it has not been instantiated yet.
			if (caches == null)
			{
				// The registry is created on first registration. ConcurrentHashMap rejects null
				// keys and values, which is why the file name and the cache are checked before
				// put.
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			// If the map has been instantiated then add to it.
			if (caches != null)
			{
				if (cache != null)
				{
					caches.put(filename, cache);
				}
				// Registering a null cache with a filename unregisters the cache
				else
				{
					// Registering a null cache with a file name unregisters the cache under that
					// name.
					caches.remove(filename);
				}
			}

		}

	}


	// Persists the "not found" flag for a certain filename in the shared preferences.
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// The preferences file and the "notfound_" key prefix must match those used in
			// isNotFound.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}


	static boolean isNotFound(Context context, String filename)
	{
		boolean result = false;
		// Precondition: filename is non-null. Unlike markNotFound, this method does not check for
		// null.
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}


	//----------- P U B L I C   S E R V I C E   M E T H O D S --------------

	// Commands handled in onStartCommand
	private static final String ACTION_START = "lex.hindimusic.biz.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "lex.hindimusic.biz.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "lex.hindimusic.biz.AudioCache.action.DELETE";
	private static final String ACTION_SAVE_CACHE = "lex.hindimusic.biz.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "lex.hindimusic.biz.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "lex.hindimusic.biz.AudioCache.action.SET_ITEM";

	// Extras that affect the download and auto play operation
	private static final String EXTRA_OVERWRITE = "lex.hindimusic.biz.extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY = "lex.hindimusic.biz.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "lex.hindimusic.biz.extra.AUTOPLAY_INTENT";

	// Broadcasts emitted by this service
	private static final String ACTION_BROADCAST_DOWNLOADING = "lex.hindimusic.biz.AudioCache.broadcast.DOWNLOADING";
	private static final String ACTION_BROADCAST_DOWNLOADED = "lex.hindimusic.biz.AudioCache.broadcast.DOWNLOADED";
	private static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "lex.hindimusic.biz.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String ACTION_BROADCAST_ERROR = "lex.hindimusic.biz.AudioCache.broadcast.ERROR";
	private static final String ACTION_BROADCAST_CANCELLED = "lex.hindimusic.biz.AudioCache.broadcast.CANCELLED";
	private static final String ACTION_BROADCAST_DELETED = "lex.hindimusic.biz.AudioCache.broadcast.DELETED";
	private static final String ACTION_BROADCAST_SAVED = "lex.hindimusic.biz.AudioCache.broadcast.SAVED";

	private static final String EXTRA_ERROR_MESSAGE = "lex.hindimusic.biz.extra.ERROR_MESSAGE";

	private static final String ACTION_BROADCAST_LOADED = "lex.hindimusic.biz.AudioCache.broadcast.LOADED";
	private static final String EXTRA_ONLY_IF_CHANGED = "lex.hindimusic.biz.extra.ONLY_IF_CHANGED";


	private static final String EXTRA_FROM_URI = "lex.hindimusic.biz.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "lex.hindimusic.biz.extra.TO_PATH";
	private static final String EXTRA_FILENAME = "lex.hindimusic.biz.extra.FILENAME";


	// Broadcast of the status changes of the cache items.
	private static final String ACTION_BROADCAST_STATUS_CHANGE = "lex.hindimusic.biz.AudioCache.broadcast.STATUS_CHANGE";
	private static final String EXTRA_STATUS = "lex.hindimusic.biz.extra.STATUS";
	private static final String EXTRA_FILE = "lex.hindimusic.biz.extra.FILE";


	public final boolean queueDownload(String remoteUrl)
	{
		// This queues a download without overwrite or autoplay. It returns true if the key is
		// already pending.
		return download(remoteUrl, false, false, null);
	}


	public final boolean isInCache(String itemKey)
	{
		return cacheMap != null && cacheMap.isInCache(itemKey);
	}


	public final String getCachePath(String itemKey)
	{
		String result = "";
		if (cacheMap != null)
		{
			result = cacheMap.getPath(itemKey);
		}
		return result;
	}


	public final CacheItem getItem(String itemKey)
	{
		CacheItem result;
		if (cacheMap != null)
		{
			result = cacheMap.getItem(itemKey);
		} else
		{
			result = CacheItem.empty();
		}
		return result;
	}


	public final boolean contains(String itemKey)
	{
		return cacheMap != null && cacheMap.hasEntry(itemKey);
	}

	//------------- S T A T E ------------------

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Instance of broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API level 26. The channel id must match the one
		// used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{

			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The cache map might be the empty map rather than null.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(cacheListener);
		}

		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			// Connect the downloader events to the code that will update the internal cache state.
			IntentFilter filter = new IntentFilter("lex.hindimusic.biz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("lex.hindimusic.biz.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("lex.hindimusic.biz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("lex.hindimusic.biz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("lex.hindimusic.biz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lex.hindimusic.biz.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("lex.hindimusic.biz.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("lex.hindimusic.biz.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// savingFileName starts empty, so the first save of any file is not skipped.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lex.hindimusic.biz.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("lex.hindimusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("lex.hindimusic.biz.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("lex.hindimusic.biz.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}


		// Connect the updater events to the code that will update the internal cache state.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lex.hindimusic.biz.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("lex.hindimusic.biz.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("lex.hindimusic.biz.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the state if it has changed since the last save.
		saveIfChanged();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Listeners are detached before the map is dropped. The map may stay registered in the
		// static registry and outlive this service.
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Precondition: the intent and its action are non-null. START_NOT_STICKY means the system
		// does not restart the service later with a null intent.
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// Do nothing
		} else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A request without a file name falls back to the current cache file. If both are
			// empty, saveCache does nothing.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			// If asked to save only when changed, skip the save when nothing has changed since the last one.
			if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false || isChangedSinceSave())
			{
				saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// As for saving, a missing name falls back to the current file. loadFile ignores an
			// empty name.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}
			loadFile(filename);
		} else if (action.equals(ACTION_SET_ITEM))
		{
		} else if (action.equals(ACTION_DOWNLOAD))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);

			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			download(uri, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals(ACTION_DELETE))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			delete(uri);
		}
		return Service.START_NOT_STICKY;
	}


	public final void setPlaybackPosition(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}


	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	// Makes the cache registered under the file name the current one, or creates and loads it if there is none.
	// With merge set, the previous current cache is merged into the selected one.
	final void selectCache(String filename, boolean merge)
	{
		// If no map is registered yet, an empty map becomes current at once and a load is started.
		// When the LOADED broadcast arrives, this method is called again with merge to adopt the
		// loaded map.
		AudioCacheMap newMap = getCache(filename);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(cacheListener);
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			loadFile(filename);
		} else
		{
			newMap.deleteListener = cacheListener;
			newMap.statusListener = statusListener;

			if (merge && cacheMap != null && newMap != cacheMap)
			{
				// Entries gathered in the previous current map are merged into the selected one,
				// so changes made before the switch are kept.
				newMap.mergeFrom(cacheMap);
			}

			cacheMap = newMap;
		}
		this.currentFileName = filename;
	}


	// Starts the loader service for the cache file, unless that file is already being loaded.
	final void loadFile(String mapId)
	{
		if (mapId != null && mapId.length() > 0)
		{
			// Loading the same file twice is avoided. loadingFileName is cleared by the loader's
			// LOADED (regular), CANCELLED, FILE_NOT_FOUND and ERROR handling.
			if (mapId.equals(loadingFileName) == false)
			{
				Intent helperIntent = new Intent(this, AudioCacheLoader.class);
				helperIntent.putExtra(EXTRA_FILENAME, mapId);
				loadingFileName = mapId;
				startService(helperIntent);
				// Starting the load consumes a queued request for the same file, so it is not
				// started a second time after a save.
				if (mapId.equals(queuedFileName))
				{
					queuedFileName = "";
				}
			}
		}
	}

	// Saves the current cache map under the given file name.
	final void saveCache(String mapId)
	{
		// This saves the current map under the given name, which may differ from currentFileName.
		startSaver(mapId, cacheMap);
	}

	private void addPendingDownload(String key)
	{

		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}


	/*
		Download and cache the file.
		Unless overwrite is set, a file that is already in the cache is not downloaded again.

		Returns false if the request could not be made.
	 */
	public final boolean download(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent playIntent)
	{
		boolean result = false;

		// If the item is pending just return true.
		if (isPending(fromURI))
		{
			result = true;
		} else
		{
			if (cacheMap != null && fromURI != null && fromURI.length() > 0)
			{
				if (overwrite == false)
				{
					// If the item is already in the cache, mark it ready and report the file path in the cache.
					if (cacheMap.isInCache(fromURI))
					{
						String toPath = cacheMap.getPath(fromURI);
						// An entry whose file has disappeared from disk is downloaded again, even
						// without overwrite.
						if (new File(toPath).exists())
						{
							cacheMap.setStatus(fromURI, CacheItem.Status.READY);
							Intent intent = new Intent();
							intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_FROM_URI, fromURI);
							intent.putExtra(EXTRA_TO_PATH, toPath);
							broadcastManager.sendBroadcast(intent);
							return true;
						}
					}
				}
				if (NetworkUtils.isConnected())
				{
					cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
					// The cache directory is created before the path is generated and handed to
					// the downloader.
					new File(cacheMap.getDirectory()).mkdirs();

					cacheMap.setPath(fromURI, cacheMap.generatePath(fromURI));

					// Schedule an immediate download request
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra(EXTRA_FROM_URI, fromURI);
					downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromURI));
					downloadIntent.putExtra("lex.hindimusic.biz.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					// Tells which cache file the download belongs to when the downloaded event comes back.
					downloadIntent.putExtra("lex.hindimusic.biz.extra.AUDIO_CACHE_FILENAME", currentFileName);
					downloadIntent.putExtra("lex.hindimusic.biz.extra.TIMESTAMP", System.currentTimeMillis());

					if (playIntent != null)
					{
						downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
					}


					// The downloader is always told not to overwrite, whatever overwrite was
					// passed here. That flag only decides whether the cache check above is
					// skipped.
					downloadIntent.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> unacceptable = new ArrayList<>();

					// An HTML response is rejected as a download result.
					unacceptable.add("text/html");
					downloadIntent.putStringArrayListExtra("lex.hindimusic.biz.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

					// The content text is cleared so a new download does not show the previous file name.
					Notification notification = getNotificationBuilder().setContentText("").build();
					// The counter is raised for every download that is started; the already-in-cache
					// and no-network paths start none. It is lowered only by the downloader and
					// updater receivers, and clamped at zero there.
					activeDownloads++;
					// Every started download calls startForeground with the same notification id.
					// Repeated calls replace one notification rather than adding more. stopForeground is
					// called only when the counter falls back to zero.
					startForeground(R.id.audio_download_notification, notification);
					startService(downloadIntent);

					// The key is added only after the service was started. A DOWNLOADING broadcast
					// adds it again, which the set ignores.
					addPendingDownload(fromURI);
					result = true;
				}
			}
		}
		return result;
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastLoaded(String tag)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, tag);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastCancelled(String tag)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, tag);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastDeleted(String itemKey, String obsoletePath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, itemKey);
		intent.putExtra(EXTRA_TO_PATH, obsoletePath);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastDownloaded(String itemKey, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, itemKey);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastSaved(String tag)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, tag);
		broadcastManager.sendBroadcast(intent);
	}


	// Receives the broadcasts of the AudioCacheSaver.
	// After a save ends, a load that was queued meanwhile is started.
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("lex.hindimusic.biz.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Only the file that is being saved counts.
				if (filename != null && filename.equals(savingFileName))
				{
					// Record the time of the successful save.
					lastSaveTime = System.currentTimeMillis();

					AudioCacheService.this.broadcastSaved(filename);
					savingFileName = "";

					// If a load was queued in the meantime then start it now
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("lex.hindimusic.biz.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("lex.hindimusic.biz.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFileName))
				{
					AudioCacheService.this.broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}


	// Receives the broadcasts of the AudioCacheLoader.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("lex.hindimusic.biz.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.length()>0)
				{
					if (intent.getBooleanExtra("lex.hindimusic.biz.extra.MERGE_AND_DELETE", false) == true)
					{
						// A merge-and-delete load of the current file itself is ignored. Merging
						// it into itself and then deleting its own file would lose it.
						if (filename.equals(currentFileName) == false)
						{

							// Merge the loaded cache with the current one, then delete the loaded cache file.
							AudioCacheMap sourceMap = getCache(filename);
							if (sourceMap != null)
							{
								if (sourceMap != null)
								{
									// Set up for regular operation
									sourceMap.deleteListener = cacheListener;
									sourceMap.statusListener = statusListener;

									// Merge from cacheMap to the loaded cache
									if (sourceMap != cacheMap && cacheMap != null)
									{
										sourceMap.mergeFrom(cacheMap);
									}
									// The loaded map, now holding the merged entries, becomes the
									// current cache. It is registered under the current file name,
									// not under the loaded one.
									cacheMap = sourceMap;
									registerCache(currentFileName, cacheMap);
								}

								// In a background operation delete the file.
								File file = getFileStreamPath(filename);
								if (file != null)
								{
									final String path = file.getAbsolutePath();
									if (file.exists())
									{
										new FileDeleter((boolean result) ->
										{
											// The result is ignored.
										}).execute(path);
									}
								}
								// After this, isNotFound returns true for the merged file.
								markNotFound(AudioCacheService.this, filename);
								registerCache(filename, null);
								lastActivityTime = System.currentTimeMillis();
								AudioCacheService.this.broadcastLoaded(filename);
							}
						}
					}

					// Regular operation
					else
					{
						// Loads for a file that is no longer current are ignored. loadingFileName
						// is then left set, which blocks a reload of that same name until another
						// result clears it.
						if (filename.equals(currentFileName))
						{
							// The loaded map is registered under this name by this point.
							// Selecting it with merge copies in the entries the in-memory current
							// map collected while the load ran.
							AudioCacheService.this.selectCache(filename, true);
							if (filename.equals(queuedFileName))
							{
								queuedFileName = "";
							}
							lastActivityTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);

							loadingFileName = "";
						}
					}
				}
			} else if ("lex.hindimusic.biz.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null)
				{
					if (filename.equals(loadingFileName))
					{
						AudioCacheService.this.broadcastCancelled(filename);
						loadingFileName = "";
					}
				}
			} else if ("lex.hindimusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (intent.getBooleanExtra("lex.hindimusic.biz.extra.MERGE_AND_DELETE", false) == true)
				{
					// A merge-and-delete source that is missing is only marked not found. No error
					// is broadcast, because the current cache is unaffected.
					markNotFound(AudioCacheService.this, filename);
				} else
				{
					if (filename != null)
					{
						// Report an error and do not update the model.
						if (filename.equals(loadingFileName))
						{
							AudioCacheService.this.broadcastError();
							loadingFileName = "";
						}
					}
				}
			} else if ("lex.hindimusic.biz.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (intent.getBooleanExtra("lex.hindimusic.biz.extra.MERGE_AND_DELETE", false) == true)
				{
				} else
				{
					if (filename != null)
					{
						// Report an error and do not update the model.
						if (filename.equals(loadingFileName))
						{
							AudioCacheService.this.broadcastError();
							loadingFileName = "";
						}
					}
				}
			}
		}
	}


	public final boolean delete(String refURI)
	{
		boolean result = false;
		if (cacheMap != null && refURI != null && refURI.length() > 0)
		{

			// Deletion is attempted only while NetworkUtils reports the network as available.
			// Otherwise this returns false.
			if (NetworkUtils.isConnected())
			{

				if (cacheMap.isInCache(refURI))
				{
					String path = cacheMap.getPath(refURI);
					if (path != null && path.length() > 0)
					{
						if (new File(path).exists())
						{
							// The model is updated only in the callback, after the file deletion
							// has ended.
							new FileDeleter((boolean deleteSuccess) ->
							{
								// Update the model here.
								if (deleteSuccess)
								{
									cacheMap.setPersistent(refURI, false);
									cacheMap.setStatus(refURI, CacheItem.Status.READY);

									AudioCacheService.this.broadcastDeleted(refURI, path);

								} else
								{
									AudioCacheService.this.broadcastErrorMessage(refURI, getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);
						} else
						{
							// If the file is already gone, the model is reset right away and no
							// deleted broadcast is sent.
							cacheMap.setPersistent(refURI, false);
							cacheMap.setStatus(refURI, CacheItem.Status.READY);
						}
					}
					// True means the item was found in the cache. The file deletion itself
					// finishes later and reports through a broadcast.
					result = true;
				}
			}
		}
		return result;
	}

	private void saveIfChanged()
	{
		if (this.isChangedSinceSave())
		{
			startSaver(this.currentFileName, this.cacheMap);
		}

	}

	private boolean isChangedSinceSave()
	{
		// The cache counts as changed while the last activity is later than the last save. For
		// example, activity at 5000 and a save at 4000 means changed. A save finishing at 6000
		// clears it until the next activity stamp. With both times still zero, the cache counts as
		// unchanged.
		return lastActivityTime > lastSaveTime;
	}


	private void startSaver(String fromFileName, AudioCacheMap fromMap)
	{
		if (fromFileName != null && fromFileName.length() > 0)
		{
			// Only do this if the file is not already being saved
			if (fromMap != null && !fromFileName.equals(this.savingFileName))
			{
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);

				// The saver takes the map from the registered caches.
				registerCache(fromFileName, fromMap);
				saverIntent.putExtra(EXTRA_FILENAME, fromFileName);
				// This is set before the service starts, so a result broadcast for this file is
				// matched by the saver receiver.
				this.savingFileName = fromFileName;

				// Start saving the file down to disk.
				ContextCompat.startForegroundService(this, saverIntent);
			}
		}

	}


	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The builder is created once and reused, so each progress update changes only the
			// text and the bar.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}


	// Sets the status of an item in the current cache map.
	public final void setStatus(String key, CacheItem.Status status)
	{
		if (this.cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}


	// Sets the persistent flag of an item in the current cache map.
	public final void setCached(String key, boolean isPersistent)
	{
		if (this.cacheMap != null)
		{
			cacheMap.setPersistent(key, isPersistent);
		}
	}


	// Receives the broadcasts of the FileDownloader and updates the cache map and the download notification.
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("lex.hindimusic.biz.extra.AUDIO_CACHE_FILENAME");
			// A broadcast belongs to the current cache only if it carries the cache file name that
			// download() stamped on the request. Other broadcasts are still handled if the current
			// map already has an entry for the key.
			boolean isCurrent = filename != null && filename.equals(currentFileName);

			if ("lex.hindimusic.biz.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0)
				{

					// This uses the current map even for downloads of another cache file, so a key
					// that exists in both gets its status set here too.
					if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(key))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
						addPendingDownload(key);
						AudioCacheService.this.broadcastDownloading(key, path);
					}
				}
			}

			if ("lex.hindimusic.biz.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0)
				{

					if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(key))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// A completed download marks the item persistent before the status change,
						// which also stamps the activity time.
						AudioCacheService.this.cacheMap.setPersistent(key, true);
						AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

						// This must be computed before the key is removed from pendingDownloads.
						// Otherwise a download for another cache file would never count as
						// relevant, and the counter would not be lowered.
						boolean relevant = isCurrent || isPending(key);

						if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) == true)
						{
							PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if (autoPlayIntent != null)
							{
								try
								{
									// A cancelled pending intent is ignored, and nothing is
									// played.
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e)
								{
									// The auto play intent is no longer valid; nothing is played.
								}
							}
						}


						// The set is dropped once empty. isPending treats a null set as holding no
						// keys.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}


						AudioCacheService.this.broadcastDownloaded(key, path);

						if (relevant)
						{
							activeDownloads--;
							// The counter is clamped at zero because it can be lowered more times
							// than it was raised. When it reaches zero, changes are saved and the
							// foreground notification is removed.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}


					// A download for another cache file is recorded in that file by the updater.
					if (!isCurrent)
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						// The updater is started only when the file name, key and path are all
						// non-empty. Otherwise the download is not recorded in that file.
						if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("lex.hindimusic.biz.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
							{
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra("lex.hindimusic.biz.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("lex.hindimusic.biz.extra.KEY", key);
							updaterIntent.putExtra("lex.hindimusic.biz.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			else if ("lex.hindimusic.biz.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0)
				{

					if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(key))
					{
						long progress = intent.getLongExtra("lex.hindimusic.biz.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("lex.hindimusic.biz.extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra(EXTRA_TO_PATH);

						// Show only the file name part of the path
						String displayFilename = "";
						if (path != null)
						{
							// This keeps only the last path element. For example,
							// "/data/music/song.mp3" gives "song.mp3". A backslash is used as the
							// separator only when the path has no slash.
							int end = path.lastIndexOf('/');
							if (end < 0)
							{
								end = path.lastIndexOf('\\');
							}
							if (end >= 0)
							{
								displayFilename = path.substring(end + 1);
							} else
							{
								displayFilename = path;
							}
						}

						// The byte counts are cast to int for the progress bar. A total of zero
						// gives a bar with no maximum.
						Notification notification = getNotificationBuilder().setContentText(displayFilename).setProgress((int)max, (int)progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("lex.hindimusic.biz.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0)
				{

					if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(key))
					{
						AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);


						// As in the downloaded case, this must be read before the key leaves
						// pendingDownloads below.
						boolean relevant = isCurrent || isPending(key);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}


						if (relevant)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("lex.hindimusic.biz.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0)
				{

					if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(key))
					{
						AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.ERROR);

						// If we received an error message then it is passed on
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0)
						{
							broadcastErrorMessage(key, message);
						} else
						{
							broadcastError();
						}
						// As in the downloaded case, this must be read before the key leaves
						// pendingDownloads below.
						boolean relevant = isCurrent || isPending(key);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						if (relevant)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	final boolean isPending(String key)
	{
		// A null key or a null set always counts as not pending.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}


	private void broadcastDownloading(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}


	// Receives the broadcasts of the AudioCacheUpdater.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("lex.hindimusic.biz.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("lex.hindimusic.biz.extra.KEY");
				if (key != null && key.length() > 0)
				{

					String filePath = intent.getStringExtra("lex.hindimusic.biz.extra.PATH");

					if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) == true)
					{
						PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e)
							{
								// The auto play intent is no longer valid; nothing is played.
							}
						}
					}

					// Only keys this service requested lower the counter. Other keys only get the
					// downloaded broadcast.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, filePath);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else
					{
						broadcastDownloaded(key, filePath);
					}
				}
			} else if ("lex.hindimusic.biz.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("lex.hindimusic.biz.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("lex.hindimusic.biz.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("lex.hindimusic.biz.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
