package ma.music.NCS.mp3;

/**
 * The tags shown in a track's info: artist, album and year.
 */
public class TrackInfo {

	public String artist, album, year;

	/** The tags an AssetInfoTask or HtmlInfoTask read into an item; null when it read none. */
	static TrackInfo of(AudioItem tags) {
		if (tags == null) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		info.artist = tags.artist;
		info.album = tags.album;
		info.year = tags.year;
		return info;
	}
}
