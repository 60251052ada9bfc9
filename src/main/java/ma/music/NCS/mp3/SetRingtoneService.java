package ma.music.NCS.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that copies a track into the public folder of a sound type, registers it with the
 * media store as that kind of sound and makes it the system default for the type. The outcome is
 * sent as a local RINGTONE_SET or ERROR broadcast, the error with a message.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "ma.music.NCS.mp3.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The public folder and the media store flag of the type; anything else counts as a ringtone.
		String folder = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			folder = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			folder = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			Uri uri = copy(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), folder, flag);
			// Throws SecurityException without the write-settings access.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			result = new Intent(PREFIX + "ERROR");
			result.putExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_set_sound, e.getMessage()));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies an asset from the playlist's asset folder, or downloads a url, under the track's file
	 * name into the public folder, through a new media store row flagged as that kind of sound.
	 * Returns the row.
	 */
	private Uri copy(AudioItem item, String assetFolder, String folder, String flag) throws IOException {
		InputStream in;
		String name;
		if (item.isAsset()) {
			name = new File(item.url).getName();
			in = getAssets().open(assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + item.url : item.url);
		} else {
			name = Uri.parse(item.url).getLastPathSegment();
			// The offline cache's copy is used when it holds one.
			AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
			in = cache != null && cache.isCached(item.url) ? new FileInputStream(cache.getFilePath(item.url))
					: new URL(item.url).openStream();
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(flag, true);
		// From Android 10 the media store places the file from its folder and name, picking a free
		// name; under scoped storage it refuses a path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(folder);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
		}
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			in.close();
			throw new IOException(name);
		}
		try (InputStream input = in; OutputStream out = resolver.openOutputStream(uri)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		}
		return uri;
	}
}
