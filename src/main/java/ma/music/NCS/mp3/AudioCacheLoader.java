package ma.music.NCS.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files folder, registers its map with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(name, AudioCacheMap.read(this, name));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ma.music.NCS.mp3.AudioCacheLoader.broadcast."
				+ result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
