package ma.music.NCS.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its address, into an AudioItem.
 */
public class HtmlInfoTask extends InfoTask<String> {

	public HtmlInfoTask(InfoListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever, urls[0], AudioItem.TrackType.URL);
		} catch (RuntimeException e) {
			return e;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}
}
