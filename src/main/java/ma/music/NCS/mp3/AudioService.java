package ma.music.NCS.mp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the screens' playlists. The screens bind to it, start it with its actions and mirror its
 * local broadcasts; while a track is loaded it shows a notification with the same actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "ma.music.NCS.mp3.audio.action.";
	private static final String BROADCAST = "ma.music.NCS.mp3.broadcast.";
	private static final String EXTRA = "ma.music.NCS.mp3.extra.";
	private static final String CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The list a playlist manager loaded or expanded last, for the service to take up. */
	static volatile Playlist pendingPlaylist;

	/** Offset in ms where the next PLAY starts its track, when resuming is asked for. */
	public int startPosition;

	private Playlist playlist;
	private boolean resumePlayback;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean prepared;
	private boolean streaming;

	/** Called on a playlist manager's worker thread with the list it has loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
		pendingPlaylist = playlist;
	}

	/** Called on a playlist manager's worker thread with the list it has just expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
		pendingPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			Playlist list = getPlaylist();
			if (action.equals(getPlayAction()) && list != null) {
				play(intent.getIntExtra(EXTRA + "TRACK_INDEX", list.getCurrentIndex()));
			} else if (action.equals(getPauseAction()) && state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getNextAction()) && list != null) {
				list.next(Playlist.AdvanceReason.MANUAL);
				playCurrent();
			} else if (action.equals(getPreviousAction()) && list != null) {
				list.previous();
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		stopForeground(true);
		super.onDestroy();
	}

	/** The list it was given, or else the one a playlist manager handed over last. */
	public Playlist getPlaylist() {
		return playlist != null ? playlist : pendingPlaylist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** True makes the next PLAY start its track at startPosition rather than at the start. */
	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** The track last loaded into the player. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** In ms, or -1 when no track is loaded. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms, or -1 when no track is loaded. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** A track is loaded, so its position, duration and title mean something. */
	public boolean isPrepared() {
		return prepared;
	}

	/** The current track's title, or no_track when there is none. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The loaded track is played from the network. */
	public boolean isStreaming() {
		return prepared && streaming;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = getPlaylist();
		if (list != null) {
			list.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = getPlaylist();
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = getPlaylist();
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Resumes the paused track when it is the one asked for; else starts that track afresh. */
	private void play(int index) {
		Playlist list = getPlaylist();
		AudioItem item = list.getItem(index);
		if (state == PlaybackState.Paused && list.isCurrentIndex(index) && AudioItem.areSame(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (item != null) {
			list.setCurrentIndex(index);
			playCurrent();
		}
	}

	/** Loads the playlist's current track and prepares it; with no current track it stops. */
	private void playCurrent() {
		playlist = getPlaylist();
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			stop();
			return;
		}
		release();
		currentItem = item;
		// A file the offline cache has downloaded plays instead of the address.
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		String cached = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : null;
		streaming = item.isRemote() && cached == null;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
				getNowPlayingText()));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = TextUtils.isEmpty(playlist.folder) ? "" : playlist.folder + "/";
				AssetFileDescriptor fd = getAssets().openFd(folder + item.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(cached != null ? cached : item.url);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (resumePlayback && startPosition > 0) {
			seekTo(startPosition);
		}
		startPosition = 0;
		resumePlayback = false;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Replays the track when repeating one, else moves on as the playlist's next rule says. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist list = getPlaylist();
		if (list != null && list.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
			list.next(Playlist.AdvanceReason.MANUAL);
		}
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.error_playing_track, getNowPlayingText())));
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = getPlaylist();
		if (list != null) {
			list.playerState = newState;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			showNotification();
		}
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Previous, play or pause, next and stop send this service's actions; a tap opens the screen. */
	private void showNotification() {
		boolean paused = state == PlaybackState.Paused;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous),
						serviceIntent(getPreviousAction()))
				.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
						getString(paused ? R.string.audio_play : R.string.audio_pause),
						serviceIntent(paused ? getPlayAction() : getPauseAction()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next),
						serviceIntent(getNextAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop),
						serviceIntent(getStopAction()));
		Playlist list = getPlaylist();
		if (list != null) {
			// A list from a playlist manager names no screen; its id starts with the screen's name.
			Intent open = new Intent().setClassName(this, list.ownerClassName != null ? list.ownerClassName
					: "ma.music.NCS.mp3." + list.id.split("/")[0]);
			builder.setContentText(list.title)
					.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	private PendingIntent serviceIntent(String action) {
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
				PendingIntent.FLAG_IMMUTABLE);
	}
}
