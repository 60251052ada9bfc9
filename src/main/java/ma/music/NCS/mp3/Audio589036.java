package ma.music.NCS.mp3;

import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;

/**
 * The Morning Mix screen. Its playlist manager loads the saved list, or expands the remote M3U list
 * its arrays name and saves it; a tapped track plays through AudioService; a track's info is looked
 * up from its context menu and reaches the screen through Audio589036LookupListener,
 * Audio589036LoadedCallback, Audio589036FallbackTask and Audio589036FailureTask.
 */
public class Audio589036 extends TrackInfoScreen {

	private static final String MANAGER = "ma.music.NCS.mp3.Audio589036.PlaylistManager.";
	private static final String FILENAME = "Audio589036_playlist.json";

	public Audio589036() {
		super(R.string.Audio589036_activity_title, R.layout.audio_list_row_audio589036, MANAGER);
	}

	@Override
	Intent createLoadIntent() {
		return Audio589036_PlaylistManager.createLoadIntent(this, FILENAME);
	}

	/** No saved list has the manager expand the arrays and save the result. */
	@Override
	void onPlaylistNotLoaded() {
		Playlist.Builder template = new Playlist.Builder(this);
		template.path = "Audio589036/playlist_1028202_532887_589036";
		Audio589036_PlaylistManager.setCurrentPlaylist(template.build());
		startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio589036_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio589036_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio589036_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio589036_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio589036_track_types)
				.putExtra(EXTRA + "FILENAME", FILENAME)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	@Override
	Playlist getManagersPlaylist() {
		return Audio589036_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void endLookup() {
		resetTrackInfo();
	}

	@Override
	public void onTrackClick(int position) {
		play(position);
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
		} else if (item.url.equals(lastBadUrl)) {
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

	void updateTrackInfoViews() {
		fillTrackInfoViews();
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
}
