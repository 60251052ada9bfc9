package ma.music.NCS.mp3;

/**
 * Receives a track's tags; info is null when there are none.
 */
public interface TrackInfoCallback {

	void onTrackInfo(TrackInfo info);
}
