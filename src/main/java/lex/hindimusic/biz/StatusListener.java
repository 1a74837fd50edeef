package lex.hindimusic.biz;

// Told each time the status of a cache item is set.
public interface StatusListener
{
	/**
	 * key names the item and status is the value just set.
	 */
	void onStatusChanged(String key, CacheItem.Status status);
}
