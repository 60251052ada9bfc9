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
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The Morning Mix screen. Its playlist manager loads the saved list, or expands the remote M3U list
 * its arrays name and saves it; a tapped track plays through AudioService; a track's info is looked
 * up from its context menu and reaches the screen through Audio589036LookupListener,
 * Audio589036LoadedCallback, Audio589036FallbackTask and Audio589036FailureTask.
 */
public class Audio589036 extends AndromoActivity implements AudioListAdapter.AudioTrackClickListener,
		AudioListAdapter.AudioTrackContextMenuListener {

	private static final String MANAGER = "ma.music.NCS.mp3.Audio589036.PlaylistManager.";
	private static final String EXTRA = "ma.music.NCS.mp3.PlaylistManager.extra.";
	private static final String FILENAME = "Audio589036_playlist.json";

	/** The texts of the track info dialog (2). */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	/** The last stream whose status page could not be read; it is not asked again. */
	volatile String lastBadHtml;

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

	/** No saved list has the manager expand the arrays; a loaded or expanded one is shown. */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				Playlist.Builder template = new Playlist.Builder(Audio589036.this);
				template.path = "Audio589036/playlist_1028202_532887_589036";
				Audio589036_PlaylistManager.setCurrentPlaylist(template.build());
				startService(new Intent(MANAGER + "action.EXPAND", null, context, Audio589036_PlaylistManager.class)
						.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio589036_track_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio589036_track_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio589036_track_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio589036_track_types)
						.putExtra(EXTRA + "FILENAME", FILENAME)
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			} else {
				adapter.setPlaylist(playlist = Audio589036_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio589036_activity_title);
		RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio589036));
		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio589036_PlaylistManager.createLoadIntent(this, FILENAME));
		bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		resetTrackInfo();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		super.onDestroy();
	}

	@Override
	public void onTrackClick(int position) {
		if (audioService != null && adapter.getItem(position) != null) {
			audioService.setPlaylist(playlist);
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
					.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", position));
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
	 * Track info: a stream's status page, or the tags of a remote file. A track with no address has
	 * none to look up, and a stream whose status page failed before shows what the list knows.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final AudioItem item = adapter.getItem(menuItem.getItemId());
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		showDialog(3);
		if (TextUtils.isEmpty(item.url)) {
			new Audio589036FailureTask(this).run();
		} else if (item.url.equals(lastBadHtml)) {
			new Audio589036FallbackTask(this, item).run();
		} else if (item.type.isLiveStream()) {
			(infoTask = new OnlineInfoTask(new Audio589036LookupListener(this, item))).execute(item.url);
		} else {
			(infoTask = new HtmlInfoTask(new InfoListener() {
				@Override
				public void onInfoFetched(Object tags) {
					new Audio589036LoadedCallback(Audio589036.this, item).onTrackInfo(TrackInfo.of((AudioItem) tags));
				}

				@Override
				public void onInfoFetchError(Exception e) {
					new Audio589036FallbackTask(Audio589036.this, item).run();
				}
			})).execute(item.url);
		}
		return true;
	}

	/** Ends the pending lookup; a late answer is not wanted. */
	void resetTrackInfo() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
	}

	/** Drops an earlier info dialog, so that showDialog(2) builds it anew for this track. */
	void prepareTrackInfo() {
		removeDialog(2);
	}

	/** Writes the trackInfo* texts into the info dialog; an empty one is hidden with its heading and line. */
	void updateTrackInfoViews() {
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

	/** A stream's info: the song on the air and its status; with none (StreamInfo.empty()) its title and description. */
	void showTrackInfoDialog(AudioItem item, StreamInfo info) {
		removeDialog(3);
		resetTrackInfo();
		boolean known = info != null && info != StreamInfo.empty();
		trackInfoTitle = known && info.getSongTitle().length() > 0 ? item.title + "\n\n" + info.getSongTitle() : item.title;
		trackInfoShoutcast = !known ? "" : getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
				+ "\n" + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ "\n" + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ "\n" + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ "\n" + getString(R.string.metadata_bitrate, info.bitrate);
		trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoDescription = item.description;
		showingTrackInfo = true;
		prepareTrackInfo();
		showDialog(2);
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
		progress.setOnCancelListener(dialog -> resetTrackInfo());
		return progress;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			updateTrackInfoViews();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589036_activity_title);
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
