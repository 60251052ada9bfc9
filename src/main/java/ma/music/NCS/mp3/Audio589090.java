package ma.music.NCS.mp3;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;

/**
 * The Live Streams screen. Its playlist manager loads the saved list; without one the list is built
 * from its arrays and the manager saves it. A tapped stream's status page is read first
 * (OnlineInfoListener), then it plays through AudioService. A track's info is read from its tags
 * within a time-out, and reaches the screen through TrackInfoLoadedCallback, TrackInfoFallback and
 * TrackInfoErrorRunnable.
 */
public class Audio589090 extends TrackInfoScreen {

	private static final String MANAGER = "ma.music.NCS.mp3.Audio589090.PlaylistManager.";
	private static final String FILENAME = "Audio589090_playlist.json";
	/** How long a track's tags may take before the dialog shows what the list knows. */
	private static final long TRACK_INFO_TIMEOUT_MS = 10000;

	private final Handler handler = new Handler();
	private Runnable trackInfoTimeout;

	public Audio589090() {
		super(R.string.Audio589090_activity_title, R.layout.audio_list_row_audio589090, MANAGER);
	}

	@Override
	Intent createLoadIntent() {
		return Audio589090_PlaylistManager.createLoadIntent(this, FILENAME);
	}

	/** With no saved list the list is built from the arrays, shown and saved. */
	@Override
	void onPlaylistNotLoaded() {
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio589090/playlist_1028202_532887_589090";
		playlist = builder.addTracks(this, R.array.Audio589090_track_files, R.array.Audio589090_track_titles,
				R.array.Audio589090_track_descriptions, R.array.Audio589090_track_types).build();
		adapter.setPlaylist(playlist);
		Audio589090_PlaylistManager.setCurrentPlaylist(playlist);
		startService(new Intent(MANAGER + "action.SAVE", null, this, Audio589090_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILENAME));
	}

	@Override
	Playlist getManagersPlaylist() {
		return Audio589090_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void endLookup() {
		cancelTrackInfoTimeout();
	}

	@Override
	public void onTrackClick(int position) {
		AudioItem item = adapter.getItem(position);
		if (item != null && item.type.isLiveStream() && !item.url.equals(lastBadUrl)) {
			new OnlineInfoTask(new OnlineInfoListener(this, item)).execute(item.url);
		} else if (item != null) {
			launchPlaybackService(item, StreamInfo.empty());
		}
	}

	/** Plays the item through AudioService, once a stream's status page has been read. */
	void launchPlaybackService(AudioItem item, StreamInfo info) {
		play(playlist.indexOf(item));
	}

	/**
	 * Track info: the tags read from the track's address, or after the time-out (or a failed read)
	 * what the list knows. A track with no address has none to read.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final AudioItem item = adapter.getItem(menuItem.getItemId());
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		showDialog(3);
		if (TextUtils.isEmpty(item.url)) {
			new TrackInfoErrorRunnable(this).run();
			return true;
		}
		(infoTask = new HtmlInfoTask(new InfoListener() {
			@Override
			public void onInfoFetched(Object tags) {
				new TrackInfoLoadedCallback(Audio589090.this, item).onTrackInfo(TrackInfo.of((AudioItem) tags));
			}

			@Override
			public void onInfoFetchError(Exception e) {
				new TrackInfoFallback(Audio589090.this, item).run();
			}
		})).execute(item.url);
		handler.postDelayed(trackInfoTimeout = new TrackInfoFallback(this, item), TRACK_INFO_TIMEOUT_MS);
		return true;
	}

	/** Ends the pending lookup: its time-out, and its task, whose late answer is not wanted. */
	void cancelTrackInfoTimeout() {
		handler.removeCallbacks(trackInfoTimeout);
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
	}

	/** Drops an earlier info dialog, so that showDialog(2) builds it anew with the new texts. */
	void updateTrackInfoUI() {
		removeDialog(2);
	}

	void fillInTrackInfo() {
		fillTrackInfoViews();
	}
}
