package ma.music.NCS.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/** The list a playlist manager loaded or expanded last, for the service to take up. */
	static volatile Playlist pendingPlaylist;

	/** Called on a playlist manager's worker thread with the list it has loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
		pendingPlaylist = playlist;
	}

	/** Called on a playlist manager's worker thread with the list it has just expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
		pendingPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
