package ma.music.NCS.mp3;

/** The offline cache of audio files, as AudioCacheService keeps it. */
public interface AudioCacheManager {

	/** Told when the state of a cached item changes. */
	interface AudioCacheListener {
		void onItemStatus(String key, CacheItem.CacheState state);
	}
}
