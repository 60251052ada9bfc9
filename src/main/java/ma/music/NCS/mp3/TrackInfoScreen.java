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
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * What Audio589036 and Audio589090 share: the list their playlist manager loads, AudioService
 * bound for playing a track, a track's info in dialog 2 with the progress of its lookup in dialog 3.
 */
abstract class TrackInfoScreen extends AndromoActivity implements AudioListAdapter.AudioTrackClickListener,
		AudioListAdapter.AudioTrackContextMenuListener {

	static final String EXTRA = "ma.music.NCS.mp3.PlaylistManager.extra.";

	/** The texts of the track info dialog (2). */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	/** The last stream whose status page could not be read; it is not asked again. */
	volatile String lastBadUrl;

	Playlist playlist;
	AudioListAdapter adapter;
	AudioService audioService;
	InfoTask<String> infoTask;
	private View infoView;
	private final int titleRes;
	private final int rowLayout;
	private final String manager;

	TrackInfoScreen(int titleRes, int rowLayout, String manager) {
		this.titleRes = titleRes;
		this.rowLayout = rowLayout;
		this.manager = manager;
	}

	/** The load intent of the screen's playlist manager. */
	abstract Intent createLoadIntent();

	/** With no saved list, the screen has one made; the manager's answer then fills the list. */
	abstract void onPlaylistNotLoaded();

	/** The manager's list, once it has loaded or made one. */
	abstract Playlist getManagersPlaylist();

	/** Ends the pending lookup; a late answer is not wanted. */
	abstract void endLookup();

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((manager + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				onPlaylistNotLoaded();
			} else {
				adapter.setPlaylist(playlist = getManagersPlaylist());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleRes);
		RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter = new AudioListAdapter(this, this, this, null, rowLayout));
		IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
		filter.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent());
		bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		endLookup();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		super.onDestroy();
	}

	/** Plays the list's track at the index through AudioService. */
	void play(int index) {
		if (audioService != null && adapter.getItem(index) != null) {
			audioService.setPlaylist(playlist);
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
					.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", index));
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

	/** Writes the trackInfo* texts into the info dialog; an empty one is hidden with its heading and line. */
	void fillTrackInfoViews() {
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
		progress.setOnCancelListener(dialog -> endLookup());
		return progress;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			fillTrackInfoViews();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleRes);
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
