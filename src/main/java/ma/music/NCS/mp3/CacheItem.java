package ma.music.NCS.mp3;

/** One address in the offline cache: its state, whether its file is kept, its file and saved position. */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The downloaded file is kept. */
	public boolean saved;
	/** Name of the file in the cache folder, "" when none. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** Saved playback position in ms. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
