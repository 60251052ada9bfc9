/*
 * Runnable that gives up on a track-info lookup: it closes dialog 3, cancels the activity's
 * timeout, fills the track-info fields from the audio item alone, then opens dialog 2.
 */
package ma.music.NCS.mp3;

final class TrackInfoFallback implements Runnable {

	private final Audio589090 activity;

	private final AudioItem audioItem;

	TrackInfoFallback(Audio589090 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		activity.updateTrackInfoUI();

		// Fall back to what little info is available
		activity.trackInfoTitle = audioItem.title;
		// Empty strings overwrite any values left from an earlier lookup.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.fillInTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
