package ma.music.NCS.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given by its opened descriptor, into an AudioItem.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

	public AssetInfoTask(InfoListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever, "", AudioItem.TrackType.ASSET);
		} catch (RuntimeException e) {
			return e;
		} finally {
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}
}
