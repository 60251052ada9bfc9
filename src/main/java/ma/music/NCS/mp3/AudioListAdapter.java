/*
 * Binds a playlist's tracks to list rows and sends row events back to the screen. A row is
 * activated when its position is the playlist's current index and the player state kept on the
 * playlist is not Stopped. Taps and context-menu requests go to the two listeners with the
 * holder's adapter position. The static addTrackActions builds a row's menu from the track, the
 * playlist and whichever of the audio and cache services are bound. setPlaylist swaps the list and
 * redraws every row.
 */
package ma.music.NCS.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description, the current track marked
 * while it plays or is paused. A tap plays the row's track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface AudioTrackClickListener {
		void onTrackClick(int position);
	}

	public interface AudioTrackContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final AudioTrackClickListener clickListener;
	private final AudioTrackContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; getItem and getItemCount then report nothing, so no row is bound.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, AudioTrackClickListener clickListener,
			AudioTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Binding only happens for positions below getItemCount, which is 0 without a playlist, so
		// the playlist is non-null here.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The state check keeps a stopped current track unmarked, while a paused one stays marked.
		boolean playing = playlist.isCurrentIndex(position)
				&& playlist.playerState != AudioService.PlaybackState.Stopped;
		holder.itemView.setActivated(playing);
	}

	/**
	 * Adds the cache and playback entries of a row's context menu (groups 11 to 19), each only where
	 * the screen's handler can act on the track. A service that is not bound yet is null.
	 */
	static void addTrackActions(ContextMenu menu, int index, AudioItem item, Playlist playlist,
			AudioService audioService, AudioCacheService cacheService) {
		if (item == null) {
			return;
		}
		boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
		boolean cached = cacheService != null && cacheService.isCached(item.url);
		// With no cache service the state stays null, so loading is false and no download entry is
		// offered.
		CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(item.url).state : null;
		boolean loading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
		// Download entries appear only for a track that is neither cached nor already queued or
		// downloading; a DOWNLOADING track gets only cancel (group 13).
		if (cacheable && !cached && !loading) {
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_download);
		}
		if (loading) {
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
		}
		if (audioService != null) {
			// A row counts as current only if the service holds this same playlist and the row is
			// its current index, so the same index in another screen's list does not match.
			boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			// Group 14 starts the track afresh; group 15 is kept apart for the paused current
			// track.
			if (!current || audioService.isStopped()) {
				menu.add(14, index, 0, R.string.audio_play);
			} else if (audioService.isPaused()) {
				menu.add(15, index, 0, R.string.audio_play);
			}
			if (current && audioService.isPlaying()) {
				menu.add(16, index, 0, R.string.audio_pause);
			}
			if (current && !audioService.isStopped()) {
				menu.add(17, index, 0, R.string.audio_stop);
			}
			// Reset position is also offered for a stopped or other track whose address the cache
			// service tracks.
			if ((current && !audioService.isStopped()) || (cacheService != null && cacheService.isTracked(item.url))) {
				menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
			}
		}
		if (cached) {
			menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is passed on unchanged, including RecyclerView.NO_POSITION while
			// the adapter is updating.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
