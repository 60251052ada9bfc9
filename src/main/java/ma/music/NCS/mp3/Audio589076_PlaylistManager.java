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
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread. Each
 * step writes its status to a private preferences file, where readStatus can see it, and sends the
 * outcome as a local broadcast. CANCEL takes effect in onStartCommand, not when it reaches the
 * queue.
 */
public class Audio589076_PlaylistManager extends IntentService {

	// Action prefix
	private static final String ACTION_PREFIX = "ma.music.NCS.mp3.Audio589076.PlaylistManager.";

	// Name of the preferences file holding the status
	private static final String PREFS_NAME = "ma.music.NCS.mp3.Audio589076.PlaylistManager";

	// Actions this Service can handle
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Extras received
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "ma.music.NCS.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME = "ma.music.NCS.mp3.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "ma.music.NCS.mp3.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "ma.music.NCS.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "ma.music.NCS.mp3.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "ma.music.NCS.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_TITLES_RES_ID = "ma.music.NCS.mp3.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "ma.music.NCS.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Broadcasts sent by this Service
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Extras supplied along with Broadcasts sent by this Service
	private static final String EXTRA_STATUS = "ma.music.NCS.mp3.PlaylistManager.extra.STATUS";

	// Key under which the current status is stored in Preferences.
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance. EXPAND and SAVE work on whatever is held here,
	 * and only a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist loadedPlaylist = null;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio589076_PlaylistManager() {
		super("Audio589076_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent sets it on the worker.
	 */
	private volatile Playlist.Builder expander = null;

	private volatile Playlist.PlaylistLoader playlistStorage = null;

	// Used to send local broadcasts.
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by CANCEL on the main thread and read by the worker. Nothing here resets it, so it stays
	 * true for the rest of this instance.
	 */
	private volatile boolean cancelled = false;

	// Current status of the Service, also stored in the preferences.
	private volatile PlaylistResult status = PlaylistResult.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
	 * one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Form the base Intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589076_PlaylistManager.class);

		// Filename containing the raw playlist data
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistResult name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistResult readStatus(ContextWrapper context) {
		// Stored in a private preferences file
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// Read status
		PlaylistResult newStatus = PlaylistResult.UNKNOWN;
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				String s = preferences.getString(PREF_STATUS, PlaylistResult.UNKNOWN.name());
				newStatus = PlaylistResult.valueOf(s);
			}
		}
		return newStatus;
	}

	// Broadcast the status (error code) of a playlist error.
	private void broadcastError(String filename, String playlistId) {
		// Form a custom (broadcastable) intent
		Intent intent = new Intent();
		// The current status goes out as the error code, so setStatus must be called before this.
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Error code, expect it to be a PlaylistResult
		// If there are extra error details, they'll
		// follow this.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist ID are optional, and null ones are left out of the intent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast it
		broadcastManager.sendBroadcast(intent);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
	 * status goes SAVING, then SAVED, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Error
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistResult.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Save in progress
		setStatus(PlaylistResult.SAVING);
		// Kept in the field so onStartCommand and onDestroy can reach the running save.
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) {
			return;
		}
		try {
			playlistStorage.save(this, filename);

			// Notify of new playlist in storage
			setStatus(PlaylistResult.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Playlist filename
			intent.putExtra(EXTRA_FILENAME, filename);

			// Broadcast it
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistResult.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The in-memory status is updated first, so it stays current even when preferences or the
	 * editor are unavailable.
	 */
	private void setStatus(PlaylistResult resultCode) {
		status = resultCode;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences == null) {
			return;
		}

		// Store status
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PREF_STATUS, resultCode.name());

		// Be sure to do this right now, else if the app is killed soon after it may not have written the status yet.
		editor.commit();
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read the persisted status, so they work without a service instance. A status left by a
	 * killed process remains until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistResult resultCode = readStatus(context);
		return resultCode == PlaylistResult.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistResult resultCode = readStatus(context);
		return resultCode == PlaylistResult.LOADING || resultCode == PlaylistResult.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistResult resultCode = readStatus(context);
		return resultCode == PlaylistResult.SAVING || resultCode == PlaylistResult.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// For local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone, while a pending or running load gets a cancel reason.
		if (status != PlaylistResult.SAVING && playlistStorage != null) {
			if (playlistStorage.isPending() || playlistStorage.isRunning()) {
				playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// Status goes LOADING, then ends as FRESH, STALE, NOT_FOUND, ERROR_LOADING or
		// CANCELLED_LOADING.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistResult.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age: one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistResult.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading and overrides any result, so a cancelled load
			// never replaces loadedPlaylist.
			if (cancelled || playlistStorage != null && playlistStorage.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistResult.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
			// receivers can tell why nothing was loaded.
			if (playlist == null) {
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);

				// Status
				result.putExtra(EXTRA_STATUS, status.name());

				// Filename
				result.putExtra(EXTRA_FILENAME, filename);

				// Broadcast it
				broadcastManager.sendBroadcast(result);
				return;
			}

			// Successful Playlist
			if (playlist == null) {
				return;
			}
			// loadedPlaylist is set before this is sent, so receivers can fetch it with
			// getLoadedPlaylist.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Playlist ready to roll
			loadedPlaylist = playlist;

			// Filename
			broadcast.putExtra(EXTRA_FILENAME, filename);

			// Playlist ID
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Broadcast it
			broadcastManager.sendBroadcast(broadcast);
		} else if (ACTION_EXPAND.equals(action)) {
			// Builds a new playlist from the loaded one's metadata plus tracks read from four
			// string-array resources named in the intent.
			setStatus(PlaylistResult.EXPANDING);
			Playlist playlist = loadedPlaylist;

			// If there's no Playlist to work with, we can't expand it
			if (playlist == null) {
				setStatus(PlaylistResult.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// ID of the Playlist being expanded, used for error messages.
			String playlistId = playlist.id;

			// Get the resource IDs from the Intent
			Resources resources = null;
			// All four resource-ID extras are required. A missing one stays 0, and getStringArray
			// throws Resources.NotFoundException for it.
			int urlsResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, urlsResId);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);

			// Filename to save the expanded playlist to
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// Only an empty filename forces saveAfterExpanding off. With a null filename,
			// savePlaylist reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
			}
			Playlist newPlaylist = null;
			// do/while(false) lets each failed step break to the shared result handling below with
			// newPlaylist still null.
			do {
				// Original playlist canceled, remains unexpanded
				if (cancelled) {
					setStatus(PlaylistResult.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				// Expand the playlist
				resources = null;
				if (playlist == null) {
					break;
				}
				resources = getResources();
				if (resources == null) {
					break;
				}
				expander = new Playlist.Builder(playlist.id, playlist.title);
				if (expander == null) {
					break;
				}
				String[] urls = resources.getStringArray(urlsResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.description = playlist.description;
				expander.category = playlist.category;
				expander.artwork = playlist.artwork;
				expander.source = playlist.source;
				newPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
			} while (false);

			// Expansion cancelled -> abort operation
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistResult.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// AudioService is notified with the expanded playlist, before the broadcast.
			if (newPlaylist != null) {
				setStatus(PlaylistResult.EXPANDED);

				// Notify the AudioService
				AudioService.onPlaylistExpanded(newPlaylist);

				// Finally, changed the loaded Playlist to the expanded one
				if (newPlaylist == null) {
					return;
				}
				// Disseminate the good news
				Intent broadcast = new Intent();
				// loadedPlaylist is swapped before sending, so receivers see the expanded
				// playlist.
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// Playlist ready to roll
				loadedPlaylist = newPlaylist;

				// Playlist ID
				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

				// Broadcast it
				broadcastManager.sendBroadcast(broadcast);
				// Runs after the EXPANDED broadcast, so the stored status ends as SAVED or
				// ERROR_SAVING rather than EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				// If there was an error
				setStatus(PlaylistResult.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever loadedPlaylist holds. With none loaded, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistResult.SAVING);
			Playlist playlist = loadedPlaylist;

			// Retrieve filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Store modified Playlist
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file, leaving the reason in status.
	 * On success status is FRESH and AudioService is told before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Time is taken before loading, so a slow load does not add to the measured age.
			long now = System.currentTimeMillis();

			// Try to load Playlist from storage, if it has been saved
			playlistStorage.load(this, filename);

			// Quit if canceled or failed
			if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
				if (!playlistStorage.isCancelled()) setStatus(PlaylistResult.ERROR_LOADING);
				return null;
			}

			// Check Playlist age, to see if it's "stale"
			// or too old to use.
			// Note: provide zero or negative values for maxAge
			// to bypass this test.
			long oldness = now - playlistStorage.timestamp;
			// Example: with maxAge 86400000 (one day), a timestamp 90000000 ms old is STALE. A
			// timestamp in the future gives a negative age and is stale too.
			if (maxAge > 0 && (oldness < 0 || oldness > maxAge)) {
				// Notify of staleness
				setStatus(PlaylistResult.STALE);
				return null;
			}

			// Return loaded playlist
			playlist = playlistStorage.getPlaylist(this);
			setStatus(PlaylistResult.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Notify not found
			setStatus(PlaylistResult.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			// Notify error loading
			setStatus(PlaylistResult.ERROR_LOADING);
		}
		return playlist;
	}
}
