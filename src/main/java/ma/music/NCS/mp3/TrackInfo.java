package ma.music.NCS.mp3;

/**
 * The tags shown in a track's info: artist, album and year.
 */
public class TrackInfo {

	public String artist, album, year;

	/** The tags an AssetInfoTask or HtmlInfoTask read into an item. */
	static TrackInfo of(AudioItem tags) {
		TrackInfo info = new TrackInfo();
		info.artist = tags.artist;
		info.album = tags.album;
		info.year = tags.year;
		return info;
	}
}
