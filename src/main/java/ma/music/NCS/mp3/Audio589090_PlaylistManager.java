package ma.music.NCS.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading and saving playlists, and for expanding partial playlists
 *  using string-array resources in the APK.
 */
public class Audio589090_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast and extra names are all built from this, so they stay unique to this app's
	 * package.
	 */
	private static final String PACKAGE_NAME = "ma.music.NCS.mp3";

	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio589090.PlaylistManager.";

	/** SharedPreferences file holding the last status */
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audio589090.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Preferences setting name for loading/expanding/saving status */
	private static final String STATUS_KEY = "STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * This prefix lacks the "Audio589090" part used by actions and broadcasts, so receivers must
	 * read extras with these exact keys.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistResult status = PlaylistResult.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;

	public Audio589090_PlaylistManager() {
		super(Audio589090_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Get an Intent that will start this Service to perform a LOAD.
	 * @param ctx  Context
	 * @param filename  filename string
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null/*uri*/, ctx, Audio589090_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 accepts a saved playlist of any age; an intent without this extra gets the one-day
		// default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the "ma.music.NCS.mp3.Audio589090.PlaylistManager." action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Load the specified saved playlist and return status.
	 * Assumes <code>status = LOADING</code> is already set.
	 * @param filename filename to load
	 * @param maxAge If <code>maxAge &lt;= 0</code>: Return any playlist (if exists).
	 *               If <code>maxAge &gt; 0</code>: Return only if not older than specified time, measured
	 *               as <code>System.currentTimeMillis() - loader.timestamp</code> milliseconds.
	 * @return  loaded playlist, or null if error, not found, too old
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;  // return value: loaded from storage

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;  // inconsistent if PlaylistLoader fails
		try {
			final long currTimeMilliSecs = System.currentTimeMillis();
			// The time is taken before loading, so the time spent reading does not add to the age.
			loader.load(this, filename);  // set loader.timestamp

			if (loader.isCancelled() || loader.hasFailed()) {  // cancelled or couldn't load
				if (!loader.isCancelled()) setStatus(PlaylistResult.ERROR_LOADING);
				return null;
			}

			// Example: maxAge 3,600,000 and a file modified two hours ago gives age 7,200,000,
			// which is over maxAge, so the playlist is STALE. A negative age (modified time in the
			// future) is also STALE, but only when maxAge is above 0.
			final long ageMilliSecs = currTimeMilliSecs - loader.timestamp;
			if (maxAge > 0  // 0 => isFresh
					&& (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {  // < 0 => invalid future time?
				setStatus(PlaylistResult.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistResult.FRESH);

			// inform AudioService about the loaded playlist
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistResult.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistResult.ERROR_LOADING);
		}

		// Only the try block returns a loaded playlist, so this is always null.
		return playlist;  // null since status has been set
	}

	/**
	 * Read playlist loading/expanding/saving status from SharedPreferences.
	 * Note this does not necessarily return the current actual status if the app has crashed.
	 * However, there is no guarantee that the service is still running when this is called,
	 * so it saves the status to prefs when it is set, then returns that last prefs value.
	 */
	static PlaylistResult readStatus(final ContextWrapper ctxWrapper) {
		PlaylistResult playlistStatus = PlaylistResult.UNKNOWN;

		final SharedPreferences sp = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY))
			playlistStatus = PlaylistResult.valueOf(sp.getString(STATUS_KEY, PlaylistResult.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * Send error Intent for broadcast
	 * @param filename  filename passed to Intent, or null if none
	 * @param playlistId  playlist id or null 
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 * @param playlist  The playlist to save.
	 * @param filename  file path to use for storage; null or empty is an error
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename sets ERROR_SAVING and broadcasts an error instead of saving.
		final boolean haveFilename = filename != null && !"".equals(filename);

		if (playlist != null && haveFilename) {
			setStatus(PlaylistResult.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;  // inconsistent if PlaylistLoader fails
			try {
				loader.save(this, filename);
				setStatus(PlaylistResult.SAVED);

				// Notify any listening activities
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistResult.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Set the LOADING/EXPANDING/SAVING status, and save it to SharedPreferences
	 * so it can be recovered if this Service gets destroyed.
	 */
	private void setStatus(final PlaylistResult newStatus) {
		status = newStatus;

		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sp == null)
			return;
		final SharedPreferences.Editor editor = sp.edit();
		if (editor == null)
			return;

		editor.putString(STATUS_KEY, newStatus.name());

		// commit() writes synchronously, so readStatus called right after, even from another
		// component, sees this value.
		editor.commit();
	}

	/**
	 * Get the most recent playlist that was loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return  true if PlaylistManager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistResult.EXPANDING;
	}

	/**
	 * @return  true if PlaylistManager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistResult status = readStatus(ctxWrapper);
		return status == PlaylistResult.LOADING || status == PlaylistResult.EXPANDING;
	}

	/**
	 * @return  true if PlaylistManager is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistResult status = readStatus(ctxWrapper);
		// EXPANDING counts as saving because an expand may save its result afterwards.
		return status == PlaylistResult.SAVING || status == PlaylistResult.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel a running load or expand when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut off half written; only reads and
		// writes under other states are cancelled.
		if (status != PlaylistResult.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {  //---------
			setStatus(PlaylistResult.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistResult.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked after loading because CANCEL can arrive on the main thread
			// while loadPlaylist runs.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {  // was cancelled, or cancelled during loadPlaylist
				setStatus(PlaylistResult.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// Notify any listening activities
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load, so a failed load keeps
					// the previous playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			} else {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistResult.EXPANDING);

			// Read once so the rest of the expand uses one playlist even if currentPlaylist is
			// replaced meanwhile.
			final Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistResult.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = unexpandedPlaylist.id;
			// Each id must name a string-array resource; with the default 0,
			// Resources.getStringArray throws NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// playlist has a filename if expanded from a file
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename passes this check and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;

			if (cancelled) {  // was cancelled before started
				setStatus(PlaylistResult.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else {
				final Resources res = this.getResources();
				if (res != null) {
					this.expander = new Playlist.Builder(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (this.expander != null) {
						// Fill arrays from supplied resource ids
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = unexpandedPlaylist.description;      // copy other properties
						expander.artwork = unexpandedPlaylist.artwork;
						expander.category = unexpandedPlaylist.category;
						expander.source = unexpandedPlaylist.source;

						// convert unexpanded playlist into expanded
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();  // build the playlist
					}
				}
			}

			// The builder may have been cancelled from the main thread while tracks were being
			// added.
			if (this.expander != null && this.expander.isCancelled()) {  // was cancelled during addTracks
				setStatus(PlaylistResult.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistResult.EXPANDED);

				// inform AudioService about the expanded playlist
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Notify any listening activities
				if (expandedPlaylist != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the save below, so a later SAVE action
					// writes the expanded playlist.
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistResult.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}

		else if (ACTION_SAVE.equals(action)) {  //---------
			setStatus(PlaylistResult.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}  //---------------

		else if (ACTION_CANCEL.equals(action)) {  //--  The cancelled flag is set in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs at once on the main thread, whereas onHandleIntent would only
			// see CANCEL after the running work finishes. The flag stays set for the life of this
			// service instance.
			cancelled = true;  // check this before starting PlaylistLoader or Expander to avoid starting when this request comes in first
			if (loader != null)
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The superclass queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
