/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-app LocalBroadcastManager broadcasts. Progress is kept both in
 * the volatile status field and as a STATUS string in private SharedPreferences, which the static
 * getStatus helpers read from other components. The static currentPlaylist is what EXPAND and SAVE
 * work on, and a successful LOAD or EXPAND replaces it. A CANCEL intent acts in onStartCommand on
 * the main thread by flagging the running loader or builder; onHandleIntent checks those flags
 * once the work returns.
 */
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

public class Audio589036_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistResult status = PlaylistResult.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Once a CANCEL arrives this stays true for the rest of this service instance, so any LOAD or
	 * EXPAND it still handles reports a cancelled result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent never yields
	 * STALE; a LOAD intent without the extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("ma.music.NCS.mp3.Audio589036.PlaylistManager.action.LOAD", null, context, Audio589036_PlaylistManager.class);
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING here; onHandleIntent then stores
				// CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A future timestamp gives a negative age and also counts as stale. With the
					// one-day default, a playlist saved two days before has an age of 172,800,000
					// ms, above 86,400,000, so STALE is stored and null is returned.
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistResult.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistResult.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled()) setStatus(PlaylistResult.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status; this catch precedes the
				// IOException one because FileNotFoundException is its subclass.
				setStatus(PlaylistResult.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistResult.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistResult getStatus(ContextWrapper contextWrapper) {
		PlaylistResult status = PlaylistResult.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("ma.music.NCS.mp3.Audio589036.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistResult constant; with no STATUS key the result stays UNKNOWN.
				status = PlaylistResult.valueOf(settings.getString("STATUS", PlaylistResult.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("ma.music.NCS.mp3.Audio589036.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public Audio589036_PlaylistManager() {
		super("Audio589036_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
		// an error broadcast; only a finished save returns early with SAVED.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistResult.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistResult.SAVED);

				Intent intent = new Intent();
				intent.setAction("ma.music.NCS.mp3.Audio589036.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistResult.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistResult statusValue) {
		status = statusValue;
		SharedPreferences settings = getSharedPreferences("ma.music.NCS.mp3.Audio589036.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", statusValue.name());
				preferencesEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistResult.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistResult status = getStatus(contextWrapper);
		return (status == PlaylistResult.LOADING || status == PlaylistResult.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistResult status = getStatus(contextWrapper);
		return (status == PlaylistResult.SAVING || status == PlaylistResult.EXPANDING);
	}

	public static String getActionPrefix() {
		return "ma.music.NCS.mp3.Audio589036.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not flagged, while loads and expansions still pending or
		// running are marked cancelled.
		if (status != PlaylistResult.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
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
		if (intent != null) {
			String action = intent.getAction();
			if ("ma.music.NCS.mp3.Audio589036.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistResult.LOADING);
				String filename = intent.getStringExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra("ma.music.NCS.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// Null and empty filenames are both rejected with ERROR_LOADING before any loader
				// is created.
				boolean isValidFileName = (filename != null && !"".equals(filename)) ? true : false;
				if (isValidFileName == false) {
					setStatus(PlaylistResult.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked after loading returns, through the service flag or
				// either worker's own flag, and it overrides any playlist that was produced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistResult.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("ma.music.NCS.mp3.Audio589036.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The status name carries whatever loadPlaylist stored, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("ma.music.NCS.mp3.Audio589036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if ("ma.music.NCS.mp3.Audio589036.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistResult.EXPANDING);

				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
				// without one it broadcasts ERROR_EXPANDING with no ids.
				Playlist targetPlaylist = currentPlaylist;
				if (targetPlaylist != null) {
					String targetPlaylistId = targetPlaylist.id;
					Playlist newPlaylist = null;
					// Each of the four ids must name a string-array resource, because
					// getStringArray throws Resources.NotFoundException for an unknown id such as
					// the default 0.
					int filesResId = intent.getIntExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("ma.music.NCS.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("ma.music.NCS.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("ma.music.NCS.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, because "".equals(null) is false;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("ma.music.NCS.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistResult.CANCELLED_EXPANDING);
						broadcastError(null, targetPlaylist.id);
						return;
					}
					else if (targetPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Builder(targetPlaylist.id, targetPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.description = targetPlaylist.description;
								expander.artwork = targetPlaylist.artwork;
								expander.category = targetPlaylist.category;
								expander.source = targetPlaylist.source;
								newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel that reached the builder during addTracks or build is caught here,
					// after that work has returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistResult.CANCELLED_EXPANDING);
						broadcastError(null, targetPlaylistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistResult.EXPANDED);
						// AudioService hears of the new playlist before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("ma.music.NCS.mp3.Audio589036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistResult.ERROR_EXPANDING);
						broadcastError(null, targetPlaylistId);
						return;
					}
				}
				else {
					setStatus(PlaylistResult.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("ma.music.NCS.mp3.Audio589036.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistResult.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME"));
			}
			else if ("ma.music.NCS.mp3.Audio589036.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling acts here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would see CANCEL only after the current job ends.
		if (intent != null && "ma.music.NCS.mp3.Audio589036.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
