package ma.music.NCS.mp3;

/**
 * Settings of the offline cache: tracks may be downloaded, and a download left queued (by a
 * stop of the app) is started again when its screen next syncs with the cache.
 */
public class CachePreferences {

	public static boolean isEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
