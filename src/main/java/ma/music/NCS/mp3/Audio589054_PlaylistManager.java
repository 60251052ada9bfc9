/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each step's outcome is
 * stored as a PlaylistResult name in private shared preferences and announced through local
 * broadcasts. The static getStatus, isLoading and related queries read that stored status rather
 * than the in-memory field. Expand and save both work on the static current playlist, so they need
 * an earlier successful load or a call to setCurrentPlaylist. Cancel intents are caught in
 * onStartCommand, which sets volatile flags that the worker checks after loading or building
 * returns.
 */
package ma.music.NCS.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589054_PlaylistManager extends IntentService {

	public Audio589054_PlaylistManager() {
		super("Audio589054_PlaylistManager");
	}

	/**
	 * The max age of 0 tells loadPlaylist to accept the file however old it is; the one-day
	 * default in onHandleIntent applies only when this extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio589054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN until setStatus has written the key once; valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistResult getStatus(ContextWrapper context) {
		PlaylistResult status = PlaylistResult.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(BASE_PREF_KEY,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String s = sp.getString(PREF_STATUS, PlaylistResult.UNKNOWN.name());
			status = PlaylistResult.valueOf(s);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}

	/**
	 * EXPANDING makes this true and also makes isLoading true.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistResult status = Audio589054_PlaylistManager.getStatus(context);
		return status == PlaylistResult.SAVING
				|| status == PlaylistResult.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio589054_PlaylistManager.getStatus(context) == PlaylistResult.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistResult status = Audio589054_PlaylistManager.getStatus(context);
		return status == PlaylistResult.LOADING
				|| status == PlaylistResult.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio589054_PlaylistManager.mCurrentPlaylist = playlist;
	}

	/**
	 * Returns the same text as ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		return "ma.music.NCS.mp3.Audio589054.PlaylistManager.";
	}

	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an I/O error, and leaves
	 * the matching status in place for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// The loader is kept in a field so that onStartCommand and onDestroy, on the main thread,
		// can mark it cancelled while load runs here.
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader == null) {
			return null;
		}
		try {
			long now = System.currentTimeMillis();
			mPlaylistLoader.load(Audio589054_PlaylistManager.this, filename);
			// A cancelled read returns null without touching the status; a failed one ends in
			// ERROR_LOADING.
			if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed()) {
				if (!mPlaylistLoader.isCancelled()) setStatus(PlaylistResult.ERROR_LOADING);
				return null;
			}
			long loadTime = mPlaylistLoader.timestamp;
			long age = now - loadTime;
			// With maxAge of one day (86,400,000 ms), a file stamped 90,000,000 ms ago gives an
			// age over the limit and ends as STALE; a timestamp in the future gives a negative age
			// and is also STALE.
			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
				result = mPlaylistLoader.getPlaylist(Audio589054_PlaylistManager.this);
				setStatus(PlaylistResult.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			} else {
				setStatus(PlaylistResult.STALE);
				return null;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistResult.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistResult.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
	 * without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistResult.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader running, so the write is not cut
		// off.
		setStatus(PlaylistResult.SAVING);
		mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
		if (mPlaylistLoader == null) {
			return;
		}
		try {
			mPlaylistLoader.save(Audio589054_PlaylistManager.this, filename);
			setStatus(PlaylistResult.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			mBroadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistResult.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The broadcast carries mStatus, so callers must call setStatus before this to report the
	 * right outcome.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistResult status) {
		// mStatus is set first because broadcastError reads the field, not the preferences.
		mStatus = status;
		SharedPreferences sp = getSharedPreferences(BASE_PREF_KEY,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus on another thread sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Name of the preferences file that holds the status; PREF_STATUS is its only key here.
	 */
	private static final String BASE_PREF_KEY = "ma.music.NCS.mp3.Audio589054.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_PREFIX = "ma.music.NCS.mp3"
			+ ".Audio589054.PlaylistManager.";

	/**
	 * Extras use a different prefix from actions, so senders must use these constants rather than
	 * building names from ACTION_PREFIX.
	 */
	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_PREFIX = "ma.music.NCS.mp3.PlaylistManager.";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * The value is in milliseconds; 0 or less turns the age check off.
	 */
	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	@SuppressWarnings({ "HardCodedStringLiteral" })
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * These volatile fields are written by onStartCommand and onDestroy on the main thread and
	 * read by onHandleIntent on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.Builder mBuilder;
	private volatile boolean mCancelled;
	private volatile PlaylistResult mStatus = PlaylistResult.UNKNOWN;
	/**
	 * Static, so the current playlist outlives each service instance and is shared with the static
	 * getter and setter.
	 */
	private static Playlist mCurrentPlaylist;

	private android.support.v4.content.LocalBroadcastManager mBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled; a load is only marked cancelled, and the
		// worker sees the mark when load returns.
		if (mStatus != PlaylistResult.SAVING && mPlaylistLoader != null
				&& (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending())) {
			mPlaylistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (mBuilder != null && (mBuilder.isRunning() || mBuilder.isPending())) {
			mBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Intent broadcast;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so isLoading is true from the start of the
			// request.
			setStatus(PlaylistResult.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistResult.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation wins over any load result, so a playlist read just before a cancel is
			// dropped and reported as CANCELLED_LOADING.
			if (mCancelled || mPlaylistLoader != null && mPlaylistLoader.isCancelled()
					|| mBuilder != null && mBuilder.isCancelled()) {
				setStatus(PlaylistResult.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The broadcast carries whatever status loadPlaylist left behind, such as STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (playlist == null) { 
				broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, mStatus.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				mBroadcastManager.sendBroadcast(broadcast);
				return;
			} else if (playlist != null) { 
				broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored so that later EXPAND and SAVE intents work on this playlist.
				mCurrentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				mBroadcastManager.sendBroadcast(broadcast);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding needs a current playlist; without one it ends at once as ERROR_EXPANDING.
			setStatus(PlaylistResult.EXPANDING);
			Playlist original = mCurrentPlaylist;
			String originalPlaylistId = null;
			if (original != null) {
				originalPlaylistId = original.id;
			} else {
				setStatus(PlaylistResult.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A missing resource extra leaves 0, which getStringArray rejects with
			// Resources.NotFoundException; that exception is not caught here.
			final int filesResId = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off, but a null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
			Playlist expanded = null;
			if (mCancelled) {
				setStatus(PlaylistResult.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if (original != null) {
				Resources r = getResources();
				if (r != null) {
					// The new playlist keeps the original's id, title, description, artwork,
					// category and source; only its tracks come from the four resource arrays.
					mBuilder = new Playlist.Builder(original.id,
							original.title);
					if (mBuilder != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r
								.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(typesResId);
						mBuilder.description = original.description;
						mBuilder.artwork = original.artwork;
						mBuilder.category = original.category;
						mBuilder.source = original.source;
						expanded = mBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during build is checked here, after build has returned.
			if (mBuilder != null && mBuilder.isCancelled()) {
				setStatus(PlaylistResult.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistResult.EXPANDED);
				// AudioService gets the expanded playlist before it replaces the current one and
				// before the broadcast is sent.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					mCurrentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					mBroadcastManager.sendBroadcast(broadcast);
				}
				// The save runs on this same thread, so the status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistResult.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when there is no
			// current playlist or filename.
			setStatus(PlaylistResult.SAVING);
			savePlaylist(mCurrentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if (mPlaylistLoader != null) {
				mPlaylistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (mBuilder != null) {
				mBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
