package ma.music.NCS.mp3;

/**
 * Status of a playlist manager's work. The names are stored in preferences and sent in the STATUS
 * extra, so they must not be renamed.
 */
public enum PlaylistResult {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
