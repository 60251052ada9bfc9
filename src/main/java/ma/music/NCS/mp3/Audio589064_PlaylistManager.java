/*
 * Runs playlist load, expand and save commands one intent at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistResult
 * through setStatus, which keeps it in a field and in private shared preferences, so other
 * components can poll it with readStatus, isLoading, isExpanding and isBusy. A successful load
 * sets the static current playlist. A later expand reads that playlist, rebuilds it from resource
 * string arrays and replaces it, and a save writes it to a file. Cancel intents are handled in
 * onStartCommand on the calling thread, which flags the volatile fields that the worker checks
 * when its current step returns.
 */
package ma.music.NCS.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and hands them to onHandleIntent one by one on a single worker
 * thread, so load, expand and save never overlap within one instance.
 */
public class Audio589064_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that setStatus writes and readStatus reads; both must use the
     * same name for status polling to work.
     */
    static final String PREFS_NAME = "ma.music.NCS.mp3.Audio589064.PlaylistManager";

    static final String ACTION_PREFIX = "ma.music.NCS.mp3.Audio589064.PlaylistManager.";

    static final String ACTION_LOAD = Audio589064_PlaylistManager.ACTION_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND = Audio589064_PlaylistManager.ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_SAVE = Audio589064_PlaylistManager.ACTION_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL = Audio589064_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED =
            Audio589064_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Audio589064_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
            Audio589064_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED =
            Audio589064_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR =
            Audio589064_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_MAX_AGE_MILLISECS =
        "ma.music.NCS.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID =
        "ma.music.NCS.mp3.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
        "ma.music.NCS.mp3.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "ma.music.NCS.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_PLAYLIST_ID =
        "ma.music.NCS.mp3.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
        "ma.music.NCS.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_FILENAME =
        "ma.music.NCS.mp3.PlaylistManager.extra.FILENAME";

    static final String EXTRA_STATUS =
        "ma.music.NCS.mp3.PlaylistManager.extra.STATUS";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "ma.music.NCS.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 24 * 60 * 60 = 86,400,000 ms, which still fits in an int before widening to long;
     * used when a load intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 24 * 60 * 60; // 24 hours

    /**
     * Preferences key under which the PlaylistResult name is stored.
     */
    static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.Builder playlistExpander;

    /**
     * Replaced on every load and every save, so it refers only to the most recent loader;
     * cancellation reaches that one only.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Last status set on this instance; broadcastError and the not-loaded broadcast copy its name
     * into their intents.
     */
    private volatile PlaylistResult status = PlaylistResult.UNKNOWN;

    /**
     * Set in onCreate, so it is ready before any onHandleIntent call sends a broadcast.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set by a cancel intent; nothing in this class resets it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared across service instances and with the static accessors; a load or
     * expand sets it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * A helper that creates a command intent for loading a previously-saved playlist
     */

    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component plus ACTION_LOAD routes the intent to the load branch of
        // onHandleIntent.
        Intent intent =
            new Intent(
                Audio589064_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio589064_PlaylistManager.class);
        intent.putExtra(Audio589064_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
        // value above zero, so a saved playlist of any age loads.
        intent.putExtra(Audio589064_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the common action prefix
     */

    public static String getActionPrefix()
    {
        return Audio589064_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Load a previously-saved playlist
     */

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
    {
        Playlist result = null;

        // A fresh loader is stored in the field before loading so that a cancel arriving during
        // load can set its cancelReason.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try {
                // The time is taken before load, so age is measured from the start of the call and
                // not from when it finishes.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // If the loader was cancelled, null is returned and the status is left as the
                // caller set it (LOADING); a failure without throwing ends in ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with the 86,400,000 ms default, a file stamped 90,000,000 ms ago is
                    // STALE, and a timestamp in the future (negative age) is STALE as well; with
                    // maxAge 0 neither test applies.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistResult.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistResult.FRESH);
                        // AudioService is notified only for a fresh load, before onHandleIntent
                        // broadcasts the result.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!playlistLoader.isCancelled()) setStatus(PlaylistResult.ERROR_LOADING);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before IOException, so a missing file is
                // reported as NOT_FOUND and not as ERROR_LOADING.
                setStatus(PlaylistResult.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistResult.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Return the current playlist status
     */

    static PlaylistResult readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistResult result = PlaylistResult.UNKNOWN;
        // Takes a ContextWrapper so that activities and other components can read the status
        // without binding to this service.
        SharedPreferences prefs =
            context.getSharedPreferences(Audio589064_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            String statusKey = Audio589064_PlaylistManager.STATUS_KEY;

            if (prefs.contains(statusKey))
            {
                // The stored string must be a PlaylistResult name, because valueOf throws
                // IllegalArgumentException for anything else.
                result = PlaylistResult.valueOf(prefs.getString(statusKey,
                        PlaylistResult.UNKNOWN.name()));
            }

        }

        return result;
    }

    /**
     * Send an error broadcast indicating that the specified playlist could not be loaded, expanded
     * or saved, providing information about the playlist. Either or both of the <code>filename</code>
     * and <code>playlistId</code> parameters can be <code>null</code>.
     */

    private void broadcastError(String filename, String playlistId)
    {
        // Callers must call setStatus before this, because the extra carries the current status
        // field and not a value passed in.
        Intent intent = new Intent();
        intent.setAction(Audio589064_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            Audio589064_PlaylistManager.EXTRA_STATUS,
            status.name());

        if (filename != null)
        {
            intent.putExtra(
                Audio589064_PlaylistManager.EXTRA_FILENAME,
                filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(
                Audio589064_PlaylistManager.EXTRA_PLAYLIST_ID,
                playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Define the current playlist
     */

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other code supply the playlist that a later EXPAND or SAVE intent will use without
        // loading it first.
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file
     */

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts as true so that every path that fails to save ends in ERROR_SAVING: a null
        // playlist, a null or empty filename, or an IOException from save.
        boolean errorSaving = true;

        if (playlist != null &&
            filename != null && !"".equals(filename))
        {
            setStatus(PlaylistResult.SAVING);
            // The loader built around the playlist replaces the field, and onDestroy checks the
            // SAVING status so that it does not cancel this loader during a save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try {
                    playlistLoader.save(this, filename);
                    // Cleared only after save returns without throwing, so the SAVED status and
                    // broadcast never follow a failed write.
                    errorSaving = false;
                    setStatus(PlaylistResult.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio589064_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio589064_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (errorSaving) {
            setStatus(PlaylistResult.ERROR_SAVING);
            // No playlist id is passed here, so the error broadcast identifies the save only by
            // filename.
            broadcastError(filename, null);
        }
    }

    /**
     * Define and save the current status
     */

    private void setStatus(PlaylistResult status)
    {
        // The field is set first so broadcasts built on this thread see the new value even before
        // the preferences write finishes.
        this.status = status;

        // Save status to prefs

        SharedPreferences prefs =
            getSharedPreferences(
                            Audio589064_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio589064_PlaylistManager.STATUS_KEY, status.name());
                // commit writes synchronously, so a readStatus call from another component made
                // after this returns already sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Get the current playlist object
     */

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Answer <code>true</code> if the current playlist status is EXPANDING.
     */

    static boolean isExpanding(ContextWrapper context)
    {
        return
            readStatus(context) == PlaylistResult.EXPANDING;
    }

    /**
     * Answer <code>true</code> if the current playlist status is LOADING or EXPANDING.
     */

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistResult status = readStatus(context);
        // EXPANDING counts as loading here and as busy in isBusy, so callers checking either
        // method see an expand in progress.
        return
            status == PlaylistResult.LOADING ||
            status == PlaylistResult.EXPANDING;
    }

    /**
     * Answer <code>true</code> if the current playlist status is SAVING or EXPANDING.
     */

    static boolean isBusy(ContextWrapper context)
    {
        PlaylistResult status = readStatus(context);
        return
            status == PlaylistResult.SAVING ||
            status == PlaylistResult.EXPANDING;
    }

    /**
     * Initialize the service when it is first created
     */

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched once per instance; all broadcasts are local to this app's process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Perform any final cleanup before the service is destroyed
     */

    @Override
    public void onDestroy()
    {
        // When the status is SAVING, playlistLoader is the one doing the save, so it is left alone
        // and the write is not interrupted.
        if (status != PlaylistResult.SAVING) {
            if (playlistLoader != null &&
                (playlistLoader.isPending() ||
                 playlistLoader.isRunning())) {

                // Cancel the loader

                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, but only while it is still pending or
        // running.
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {

            // Cancel the expander

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Service command handler: Activity requests that this service load, expand or save a
     * playlist
     *
     * Intent extras:
     *
     * ma.music.NCS.mp3.PlaylistManager.extra.FILENAME    -- The current filename, if one is defined
     * ma.music.NCS.mp3.PlaylistManager.extra.FILES_RES_ID -- The identifier corresponding to the files
     *                                                        resource, whose strings contain filenames
     * ma.music.NCS.mp3.PlaylistManager.extra.TITLES_RES_ID -- The identifier corresponding to the titles
     *                                                         resource, whose strings contain titles
     * ma.music.NCS.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID -- The identifier corresponding to the
     *                                                               descriptions resource, whose strings
     *                                                               contain descriptions
     * ma.music.NCS.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID -- The identifier corresponding to the
     *                                                              track types resource, whose strings
     *                                                              indicate the type of the corresponding track
     * ma.music.NCS.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING -- If <code>true</code>, save
     *                                                                the expanded playlist to the given
     *                                                                filename after expanding
     */

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (Audio589064_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any work, so isLoading reports true as soon as the
                // worker picks up the intent.
                setStatus(PlaylistResult.LOADING);
                Playlist playlist = null;

                String filename =
                    intent.getStringExtra(Audio589064_PlaylistManager.EXTRA_FILENAME);

                // If the extra is absent the 24-hour default applies, but createLoadIntent always
                // sends 0, which turns the age check off.
                long maxAgeInMillisecs =
                    intent.getLongExtra(
                        Audio589064_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audio589064_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING with
                // an error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    // Load the specified playlist

                    playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Any of the three cancel signals (the service flag, the loader or the
                    // expander) routes to CANCELLED_LOADING, even if a playlist was returned.
                    if (!cancelled &&
                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        // Load completed

                        if (playlist != null) {

                            if (playlist != null) {

                                // Notify requestor that we've loaded a playlist

                                Intent resultIntent = new Intent();
                                resultIntent.
                                    setAction(
                                        Audio589064_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so receivers
                                // that call getCurrentPlaylist get the playlist just loaded.
                                currentPlaylist = playlist;
                                resultIntent.
                                    putExtra(
                                        Audio589064_PlaylistManager.EXTRA_FILENAME,
                                        filename);
                                resultIntent.
                                    putExtra(
                                        Audio589064_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                        } else {

                            // Playlist could not be loaded

                            Intent resultIntent = new Intent();
                            resultIntent.
                                setAction(
                                    Audio589064_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left. That is STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            resultIntent.
                                putExtra(
                                    Audio589064_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            resultIntent.
                                putExtra(
                                    Audio589064_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        // This overwrites the LOADING status that a cancelled loader leaves
                        // behind, so pollers see the cancellation.
                        setStatus(PlaylistResult.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistResult.ERROR_LOADING);
                    broadcastError(filename, null);

                }
            } else if (Audio589064_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding, isLoading and isBusy all report true
                // while the expand is in progress.
                setStatus(PlaylistResult.EXPANDING);
                Playlist expandedPlaylist = null;
                // Copies the static field into a local, so that setCurrentPlaylist on another
                // thread cannot change the playlist while it is being expanded.
                Playlist currentPlaylist = Audio589064_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistResult.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;

                // A missing resource id extra reads as 0, which is not a valid resource id, so
                // getStringArray below throws Resources.NotFoundException; callers must pass all
                // four ids.
                int filesResId =
                    intent.getIntExtra(
                        Audio589064_PlaylistManager.EXTRA_FILES_RES_ID, 0);

                int titlesResId =
                    intent.getIntExtra(
                        Audio589064_PlaylistManager.EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId =
                    intent.getIntExtra(
                        Audio589064_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId =
                    intent.getIntExtra(
                        Audio589064_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename =
                    intent.getStringExtra(Audio589064_PlaylistManager.EXTRA_FILENAME);

                // An empty filename turns saving off, but a null filename with the flag set still
                // reaches savePlaylist, which rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding =
                    (!"".equals(filename) &&
                     intent.getBooleanExtra(
                         Audio589064_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                         false));

                // Checked only once before the build starts; a cancel that arrives during the
                // build is detected through the expander's own flag.
                if (cancelled) {
                    setStatus(PlaylistResult.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {

                    // Expand the specified playlist

                    Resources resources = getResources();

                    if (resources != null) {

                        // The new builder keeps the current playlist's id and title, so the
                        // expanded playlist has the same id, which the broadcasts carry.
                        playlistExpander =
                            new Playlist.Builder(
                                currentPlaylist.id,
                                currentPlaylist.title);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied onto the expander before build(), so the expanded
                            // playlist keeps the description, artwork, category and source.
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            playlistExpander.category = currentPlaylist.category;
                            playlistExpander.source = currentPlaylist.source;

                            expandedPlaylist =
                                playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build returns, because onStartCommand may cancel the expander
                // while addTracks or build is running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistResult.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistResult.EXPANDED);

                    // AudioService gets the expanded playlist before the broadcast goes out and
                    // before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        // Notify requestor that we've expanded a playlist

                        Intent resultIntent = new Intent();
                        resultIntent.
                        setAction(
                                Audio589064_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static current playlist, so a
                        // following SAVE intent writes the expanded version.
                        Audio589064_PlaylistManager.currentPlaylist = expandedPlaylist;
                        resultIntent.
                        putExtra(
                                Audio589064_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so the stored status moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build returned null without a
                    // cancel.
                    setStatus(PlaylistResult.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Audio589064_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistResult.SAVING);

                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(
                    Audio589064_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(
                        Audio589064_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio589064_PlaylistManager.ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand
            }
        }
    }

    /**
     * Handle cancellation commands specially on the calling thread
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the thread that delivers the start command, not on the worker, so it can
        // flag work that the worker is still doing.
        if (
            intent != null &&
            Audio589064_PlaylistManager.ACTION_CANCEL.equals(
                intent.getAction()))
        {

            // Mark as cancelled so onHandleIntent can appropriately broadcast
            // and save status when the current work returns

            cancelled = true;

            if (playlistLoader != null) {

                // Cancel the loader

                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }

            if (playlistExpander != null) {

                // Cancel the expander

                playlistExpander.cancel();
            }

            // Requests a stop; onDestroy then cancels any expander, and any loader that is not
            // saving, that is still pending or running.
            stopSelf();
        }

        // The cancel intent is still queued through the superclass, and its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Constructor
     */

    public Audio589064_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio589064_PlaylistManager");
    }
}
