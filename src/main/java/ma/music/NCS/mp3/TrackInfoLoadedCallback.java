/*
 * Callback run when track info arrives: it closes dialog 3, cancels the timeout, takes title and
 * description from the audio item and artist, album and year from the result, then refreshes the
 * UI and opens dialog 2.
 */
package ma.music.NCS.mp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio589090 activity;

	private final AudioItem audioItem;

	TrackInfoLoadedCallback(Audio589090 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		// Cancel observer
		activity.cancelTrackInfoTimeout();

		// Construct relevant info
		activity.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as empty strings, the same as the fallback
		// path.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		// Fill in the track info
		activity.fillInTrackInfo();

		activity.showingTrackInfo = true;
		activity.updateTrackInfoUI();

		// Show dialogue
		activity.showDialog(2);
	}
}
