package ma.music.NCS.mp3;

/**
 * Receives the result of an InfoTask on the main thread.
 */
public interface InfoListener {

	default void onBeforeInfoFetch() {
	}

	/** A StreamInfo from an OnlineInfoTask, an AudioItem from the tag tasks. */
	void onInfoFetched(Object info);

	/** The lookup failed; by default reported as no info. */
	default void onInfoFetchError(Exception e) {
		onInfoFetched(null);
	}
}
