package ma.music.NCS.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and reports it to its listener on the main thread. A
 * result that is an Exception is reported as an error.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {

	final InfoListener listener;

	InfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onBeforeInfoFetch();
	}

	@Override
	protected void onPostExecute(Object info) {
		if (info instanceof Exception) {
			listener.onInfoFetchError((Exception) info);
		} else {
			listener.onInfoFetched(info);
		}
	}

	/**
	 * The title, artist, album and year tags of the retriever's source, as an item of that address and
	 * type; null when the source carries none of them.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever, String url, AudioItem.TrackType type) {
		AudioItem item = new AudioItem(url, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
		item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return item.title == null && item.artist == null && item.album == null && item.year == null ? null : item;
	}
}
