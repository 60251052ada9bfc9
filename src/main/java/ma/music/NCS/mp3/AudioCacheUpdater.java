package ma.music.NCS.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME (its registered map, else the
 * file) that the address KEY is downloaded and kept at PATH, writes that file and broadcasts SAVED
 * or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/** It is started as a foreground service, so it must say so at each start. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("ma.music.NCS.mp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("ma.music.NCS.mp3.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCache(name);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, name);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFilePath(key, intent.getStringExtra("ma.music.NCS.mp3.extra.PATH"));
			map.setSaved(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, name);
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ma.music.NCS.mp3.AudioCacheUpdater.broadcast."
				+ result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
