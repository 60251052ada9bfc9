package ma.music.NCS.mp3;

/**
 * A live stream's SHOUTCAST status: whether it is on air (status 0 means offline), its listeners,
 * its bitrate (kbit/s) and the song being sent. empty() is the one "no status" value, compared by
 * identity.
 */
public class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo();

	public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	String songTitle = "";

	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
