package ma.music.NCS.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the registered map of the cache file FILENAME to that file of the app's files folder and
 * broadcasts SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** It is started as a foreground service, so it must say so at each start. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(name);
		String result = map != null ? "SAVED" : "CANCELLED";
		try {
			if (map != null) {
				map.write(this, name);
			}
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ma.music.NCS.mp3.AudioCacheSaver.broadcast."
				+ result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
