package ma.music.NCS.mp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The Live Streams screen. Its playlist manager loads the saved list; without one the list is built
 * from its arrays and the manager saves it. A tapped stream's status page is read first
 * (OnlineInfoListener), then it plays through AudioService. A track's info is read from its tags
 * within a time-out, and reaches the screen through TrackInfoLoadedCallback, TrackInfoFallback and
 * TrackInfoErrorRunnable.
 */
public class Audio589090 extends AndromoActivity implements AudioListAdapter.AudioTrackClickListener,
		AudioListAdapter.AudioTrackContextMenuListener {

	private static final String MANAGER = "ma.music.NCS.mp3.Audio589090.PlaylistManager.";
	private static final String FILENAME = "Audio589090_playlist.json";
	/** How long a track's tags may take before the dialog shows what the list knows. */
	private static final long TRACK_INFO_TIMEOUT_MS = 10000;

	/** The texts of the track info dialog (2). */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	/** The last stream whose status page could not be read; it is played without asking again. */
	volatile String lastBadHtml;

	private final Handler handler = new Handler();
	private Runnable trackInfoTimeout;
	private Playlist playlist;
	private AudioListAdapter adapter;
	private AudioService audioService;
	private InfoTask<String> infoTask;
	private View infoView;

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = binder instanceof ServiceBinder ? (AudioService) ((ServiceBinder<?>) binder).serviceRef.get() : null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	/** A loaded list is shown; with none the list is built from the arrays, shown and saved. */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				Playlist.Builder builder = new Playlist.Builder(Audio589090.this);
				builder.path = "Audio589090/playlist_1028202_532887_589090";
				playlist = builder.addTracks(context, R.array.Audio589090_track_files, R.array.Audio589090_track_titles,
						R.array.Audio589090_track_descriptions, R.array.Audio589090_track_types).build();
				Audio589090_PlaylistManager.setCurrentPlaylist(playlist);
				startService(new Intent(MANAGER + "action.SAVE", null, context, Audio589090_PlaylistManager.class)
						.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", FILENAME));
			} else {
				playlist = Audio589090_PlaylistManager.getCurrentPlaylist();
			}
			adapter.setPlaylist(playlist);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio589090_activity_title);
		RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio589090));
		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio589090_PlaylistManager.createLoadIntent(this, FILENAME));
		bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		cancelTrackInfoTimeout();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		super.onDestroy();
	}

	/** A stream is played once its status page has been read, unless that page failed before. */
	@Override
	public void onTrackClick(int position) {
		AudioItem item = adapter.getItem(position);
		if (item != null && item.type.isLiveStream() && !item.url.equals(lastBadHtml)) {
			new OnlineInfoTask(new OnlineInfoListener(this, item)).execute(item.url);
		} else if (item != null) {
			launchPlaybackService(item, StreamInfo.empty());
		}
	}

	/** Plays the item through AudioService; a stream's status page, if it had one, names the song on the air. */
	void launchPlaybackService(AudioItem item, StreamInfo info) {
		if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
				.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", playlist.indexOf(item)));
		if (info.getSongTitle().length() > 0) {
			Toast.makeText(this, getString(R.string.listening_to, info.getSongTitle()), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int index) {
		AudioItem item = adapter.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(0, index, 0, R.string.audio_context_menu_track_info);
		}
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

	/** Writes the trackInfo* texts into the info dialog; an empty one is hidden with its heading and line. */
	void fillInTrackInfo() {
		if (infoView == null) {
			return;
		}
		((TextView) infoView.findViewById(R.id.title_text)).setText(
				TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
		String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		int[] views = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
				R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading,
				R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading, R.id.description_line,
				R.id.description_text};
		for (int i = 0; i < views.length; i++) {
			View view = infoView.findViewById(views[i]);
			view.setVisibility(TextUtils.isEmpty(texts[i / 3]) ? View.GONE : View.VISIBLE);
			if (i % 3 == 2) {
				((TextView) view).setText(texts[i / 3]);
			}
		}
	}

	/** 2: the track info; 3: the progress of its lookup, whose cancel ends the lookup. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			infoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(dialog -> showingTrackInfo = false).create();
		}
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.getting_track_info));
		progress.setOnCancelListener(dialog -> cancelTrackInfoTimeout());
		return progress;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			fillInTrackInfo();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589090_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return new ParentChecker().isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
