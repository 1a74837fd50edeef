package lex.hindimusic.biz;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//
// The cache items of one cache file, by key (the URI of the remote audio file). The downloaded files
// live in a cache folder on external storage. The map is saved to and loaded from a private file of
// the app by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
//
public class AudioCacheMap
{
	// Told when the file of an item has been deleted because the item got another file.
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean result);
	}

	// The map that stands for "no cache".
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// One lock for all reads and writes of cache files, so a save and an update never write a file at once.
	private static final Object FILE_LOCK = new Object();

	/**
	 * Told of every setStatus call; statuses set by mergeFrom() or load() bypass it.
	 */
	StatusListener statusListener;
	DeleteListener deleteListener;

	// Items are read by the playlist scan and the saver on their own threads.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();


	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}


	// The item of the key, or null (also for a null key).
	private CacheItem find(String key)
	{
		// ConcurrentHashMap rejects null keys, so a null key is answered here instead of throwing.
		return key != null ? items.get(key) : null;
	}


	// The item of the key, made when it has none yet.
	private CacheItem obtain(String key)
	{
		// Unlike find(), a null key throws NullPointerException from the map here.
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}


	public boolean hasEntry(String key)
	{
		return find(key) != null;
	}


	// True when the key's file is a finished download kept on the device.
	public boolean isInCache(String key)
	{
		CacheItem item = find(key);
		return item != null && item.cached;
	}


	// The item of the key, or an empty item.
	public CacheItem getItem(String key)
	{
		CacheItem item = find(key);
		return item != null ? item : CacheItem.empty();
	}


	// The path of the key's file, or "".
	public String getPath(String key)
	{
		CacheItem item = find(key);
		return item != null ? item.fileName : "";
	}


	public CacheItem.Status getStatus(String key)
	{
		CacheItem item = find(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}


	public void setStatus(String key, CacheItem.Status status)
	{
		obtain(key).status = status;
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
	}


	// Marks the key's file as a finished download kept on the device, or not.
	public void setPersistent(String key, boolean persistent)
	{
		obtain(key).cached = persistent;
	}


	// Sets the playback position of the key in milliseconds.
	public void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}


	// Gives the key a new file. A different file the key had before is deleted in the background and
	// the result is reported to the delete listener.
	public void setPath(final String key, String path)
	{
		CacheItem item = obtain(key);
		final String oldPath = item.fileName;
		item.fileName = path;
		// Nothing is deleted for an empty old path, for the same path (it is the key's file now),
		// or for a file already gone.
		if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists())
		{
			// The listener field is read when the delete finishes, so a listener set in the
			// meantime is the one told.
			new FileDeleter((boolean result) ->
			{
				DeleteListener listener = deleteListener;
				if (listener != null)
				{
					listener.onDeleted(key, oldPath, result);
				}
			}).execute(oldPath);
		}
	}


	// The cache folder on external storage: the app's own folder there, which needs no permission.
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/lex.hindimusic.biz/cache/audio").getAbsolutePath();
	}


	// A new path in the cache folder for a download of the key. Each call gives another file, named
	// after the last part of the URI.
	public String generatePath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0)
		{
			name = "audio";
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		String extension = "";
		int dot = name.lastIndexOf('.');
		// dot > 0: a name such as ".mp3" is kept whole, with no extension.
		if (dot > 0)
		{
			extension = name.substring(dot);
			name = name.substring(0, dot);
		}
		String unique = Integer.toHexString(key.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis());
		return new File(getDirectory(), name + "_" + unique + extension).getAbsolutePath();
	}


	// Takes over the items of the other map, which win over this map's. An item of the other map that
	// has no file keeps this map's file and cached mark.
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			String key = entry.getKey();
			CacheItem from = entry.getValue();
			CacheItem to = obtain(key);
			if (from.fileName != null && from.fileName.length() > 0)
			{
				// Through setPath, so this map's earlier file for the key is deleted when the
				// other map brings a different one.
				setPath(key, from.fileName);
				to.cached = from.cached;
			}
			// Written directly, so statusListener hears nothing of merged statuses.
			to.status = from.status;
			to.progress = from.progress;
		}
	}


	// Reads the map saved in the app's private file. FileNotFoundException when there is none.
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		synchronized (FILE_LOCK)
		{
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				AudioCacheMap map = new AudioCacheMap(null);
				// File layout: the item count, then per item the key, file name, cached flag,
				// status name and progress, in the order save() writes them.
				int count = in.readInt();
				for (int i = 0; i < count; i++)
				{
					String key = in.readUTF();
					CacheItem item = CacheItem.empty();
					item.fileName = in.readUTF();
					item.cached = in.readBoolean();
					// An unknown status name throws IllegalArgumentException.
					item.status = CacheItem.Status.valueOf(in.readUTF());
					item.progress = in.readInt();
					// Put directly: loading deletes no files and tells no listener.
					map.items.put(key, item);
				}
				return map;
			}
		}
	}


	// Writes the map to the app's private file.
	void save(Context context, String filename) throws IOException
	{
		// A copy, so the count written matches the items written while the map changes.
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
		synchronized (FILE_LOCK)
		{
			// MODE_PRIVATE replaces the old file; a write failing midway leaves a short file,
			// which load() ends with EOFException.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
			{
				out.writeInt(snapshot.size());
				for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
				{
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					// writeUTF throws NullPointerException on null and UTFDataFormatException past
					// 65535 encoded bytes, so keys and file names must stay within that.
					out.writeUTF(item.fileName);
					out.writeBoolean(item.cached);
					out.writeUTF(item.status.name());
					out.writeInt(item.progress);
				}
			}
		}
	}
}
