package lex.hindimusic.biz;

//
// One entry of an audio cache map: what is known of one remote audio file, by its key (the URI).
//
public class CacheItem
{
	// The state of the item: its download and its playback.
	public enum Status
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	// True while the file at fileName is a finished download kept on the device.
	public boolean cached;

	// Full path of the item's file in the cache folder, empty while it has none.
	public String fileName = "";

	public Status status = Status.NONE;

	// Playback position in milliseconds.
	public int progress;


	// A new item with no file, no status and position zero.
	public static CacheItem empty()
	{
		// Each call makes a new instance, so a caller may change the result without affecting
		// other items.
		return new CacheItem();
	}
}
