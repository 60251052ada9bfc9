package ma.music.NCS.mp3;

/**
 * The tags shown in a track's info: artist, album and year.
 */
public class TrackInfo {

	public String artist, album, year;
}
