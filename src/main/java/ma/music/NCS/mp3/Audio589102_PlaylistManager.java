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
 * An {@link IntentService} subclass that loads, expands and saves
 * {@link Playlist} objects.
 * <p/>
 * Intents are used to request any of the following actions:<ul>
 * <li> load a playlist,
 * <li> expand a playlist,
 * <li> save a playlist.
 * </ul>
 * If a playlist is successfully loaded, or expanded, it is saved in
 * a static field {@link #currentPlaylist} of this class.
 * </p><p>
 * Static methods are used by other classes to access the playlist and to
 * obtain the current status of the loading/expanding/saving tasks.
 * </p>
 */
public class Audio589102_PlaylistManager extends IntentService {
    // Action to perform if a new playlist must be loaded
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // Action to perform if a new playlist must be expanded
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // Action to perform if a playlist must be saved
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Action to perform if the current task must be cancelled.
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Action used to broadcast that a playlist was loaded
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // Action used to broadcast that a playlist was not loaded
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // Action used to broadcast that a playlist was expanded
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // Action used to broadcast that a playlist was saved
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // Action used to broadcast a loading, expanding or saving error
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Name of the shared preferences file used to store a status
    private static final String PREFS_NAME = "ma.music.NCS.mp3.Audio589102.PlaylistManager";
    // Key of the preference used to store the status
    private static final String PREF_STATUS = "STATUS";

    // Name of the intent extra used to specify the filename where the playlist is stored
    private static final String EXTRA_FILENAME = "ma.music.NCS.mp3.PlaylistManager.extra.FILENAME";
    // Name of the intent extra used to specify the maximum age of the playlist file to load
    private static final String EXTRA_MAX_AGE_MILLISECS = "ma.music.NCS.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Name of the intent extra used to report the ID of the playlist concerned by a broadcast.
    private static final String EXTRA_PLAYLIST_ID = "ma.music.NCS.mp3.PlaylistManager.extra.PLAYLIST_ID";
    // Name of the intent extra used to specify the status of the current operation.
    private static final String EXTRA_STATUS = "ma.music.NCS.mp3.PlaylistManager.extra.STATUS";

    // Name of the intent extra used to specify the resource ID of the array of audio files
    // that must be added to the playlist when it is expanded
    private static final String EXTRA_FILES_RES_ID = "ma.music.NCS.mp3.PlaylistManager.extra.FILES_RES_ID";
    // Name of the intent extra used to specify the resource ID of the array of titles
    // that must be added to the playlist when it is expanded
    private static final String EXTRA_TITLES_RES_ID = "ma.music.NCS.mp3.PlaylistManager.extra.TITLES_RES_ID";
    // Name of the intent extra used to specify the resource ID of the array of descriptions
    // that must be added to the playlist when it is expanded
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "ma.music.NCS.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Name of the intent extra used to specify the resource ID of the array of track types
    // that must be added to the playlist when it is expanded
    private static final String EXTRA_TRACK_TYPES_RES_ID = "ma.music.NCS.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Name of the intent extra used to specify if the playlist must be saved after expanding it.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "ma.music.NCS.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The current playlist
    private static Playlist currentPlaylist;
    // Current status of the playlist management operations. Short-term data
    private volatile PlaylistResult status = PlaylistResult.UNKNOWN;
    // Set when a cancel request has been received
    private volatile boolean cancelled;
    // The loader used to load playlist information
    private volatile Playlist.PlaylistLoader loader;
    // The builder used to expand a playlist
    private volatile Playlist.Builder builder;
    // The broadcast manager used to send messages
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a PlaylistManager service.
     */
    public Audio589102_PlaylistManager() {
        // IntentService uses this name for its worker thread. All intents are handled one at a
        // time on that thread.
        super("Audio589102_PlaylistManager");
    }

    /**
     * Static method that provide a common setup for starting an Intent
     * with the action ACTION_LOAD.
     * <p>
     * A maximum age of zero is passed, so that the stored playlist is loaded
     * whatever its age.
     * </p>
     *
     * @param context  the application context
     * @param filename the name of the file used to store the playlist description
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio589102_PlaylistManager.class);
        // The filename is required. onHandleIntent rejects a null or empty name with
        // ERROR_LOADING before any loader is created.
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * @return the prefix shared by the actions of this service
     */
    public static String getActionPrefix() {
        // The action names are built from this prefix in static initializers. This method must
        // stay static and must not depend on instance state.
        return "ma.music.NCS.mp3.Audio589102.PlaylistManager.";
    }

    /**
     * This method loads a playlist from the file specified by the filename argument.
     * <p>
     * If the maximum age is positive and the stored playlist is older than it
     * (or its timestamp lies in the future), no playlist is returned.
     * </p><p>
     * In order to avoid concurrency issues, it must only be called by the event handler method
     * {@link #onHandleIntent(Intent)} when it is called in response to the
     * {@link #ACTION_LOAD} action.
     * </p>
     *
     * @param filename     the name of the file where the playlist description is saved
     * @param maxAgeMillis the maximum age of the file used to load the playlist
     * @return the playlist that was loaded, null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader != null) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first.
            // Otherwise a missing file would be reported as ERROR_LOADING instead of NOT_FOUND.
            try {
                // The time is taken before load() runs, so the time spent reading the file does
                // not count toward the playlist's age.
                long beginTimeMillis = System.currentTimeMillis();
                long timeStamp;
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    timeStamp = loader.timestamp;
                    // A negative age means the stored timestamp lies after the start of this load.
                    // Example with the 24 h default (86,400,000 ms): a timestamp 90,000,000 ms
                    // before the start gives an age over the limit, so the result is STALE. A
                    // timestamp 1,000 ms ahead gives -1,000, which is also STALE.
                    long playlistAge = beginTimeMillis - timeStamp;

                    // Zero or a negative maximum turns the age check off. createLoadIntent relies
                    // on this.
                    if (maxAgeMillis > 0l) {
                        // only reload if the playlist is too old
                        if ((playlistAge < 0) || (playlistAge > maxAgeMillis)) {
                            setStatus(PlaylistResult.STALE);
                            loadedPlaylist = null;
                            return loadedPlaylist;
                        }

                    }
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistResult.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    // A cancel keeps the LOADING value set by onHandleIntent; a failure ends in
                    // ERROR_LOADING.
                    if (!loader.isCancelled()) setStatus(PlaylistResult.ERROR_LOADING);
                    loadedPlaylist = null;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistResult.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistResult.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status of the PlaylistManager from a shared preference value.
     *
     * @param context the context of the application
     * @return the playlist status.
     */
    static PlaylistResult readStatus(ContextWrapper context) {
        PlaylistResult result = PlaylistResult.UNKNOWN;
        // The status lives in shared preferences so that static callers holding only a context can
        // query it without binding to the service.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistResult.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistResult constant. Only setStatus writes this key, and it always stores an
            // enum name.
            result = PlaylistResult.valueOf(statusName);
        }
        return result;
    }

    /**
     * Broadcasts a message showing that an error occurred.
     *
     * @param filename   the name of the playlist file that was being loaded or saved, if any.
     * @param playlistId the ID of the playlist that was being expanded, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell a cancellation from a failure by this status name. The filename and
        // playlist ID extras are added only when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the current playlist with a different one.
     *
     * @param playlist the new playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a given playlist to a file.
     * <p>
     * If the method recognizes operation failure, it broadcasts an error message.
     * It broadcasts a different message if the PlaylistManager service succeeded
     * in saving the playlist.
     * </p>
     *
     * @param playlist         the playlist that must be saved
     * @param destinationFilename the path to the file where the playlist will be saved
     */
    private void savePlaylist(Playlist playlist, String destinationFilename) {

        // An empty or missing destination is rejected before any loader is created. The error
        // broadcast carries the name as given, which may be null.
        if (playlist == null || destinationFilename == null || "".equals(destinationFilename)) {
            setStatus(PlaylistResult.ERROR_SAVING);
            broadcastError(destinationFilename, null);
            return;
        }
        setStatus(PlaylistResult.SAVING);
        // This loader wraps the given playlist for writing. Storing it in the field lets
        // onStartCommand and onDestroy reach it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, destinationFilename);
            // SAVED is set before the broadcast so that readStatus agrees with the message
            // receivers get.
            setStatus(PlaylistResult.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, destinationFilename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistResult.ERROR_SAVING);
            broadcastError(destinationFilename, null);
        }

    }

    /**
     * Saves a given playlist status to the shared preferences.
     *
     * @param status the status value.
     */
    private void setStatus(PlaylistResult status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read
        // status.name(). Callers must call setStatus before they broadcast.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes the value synchronously. A component calling readStatus right
                // after a broadcast then sees the same status. The value stays in the preferences
                // across service instances.
                editor.commit();
            }
        }
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the context of the application
     * @return true if a group of playlist items are being added to the current playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistResult result = readStatus(context);
        return (result == PlaylistResult.EXPANDING);
    }

    /**
     * @param context the context of the application
     * @return true  if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These checks read the last status committed to preferences, not the status field of a
        // running instance.
        PlaylistResult result = readStatus(context);
        return (result == PlaylistResult.LOADING) || (result == PlaylistResult.EXPANDING);
    }

    /**
     * @param context the context of the application
     * @return true if a group of playlist items are being added to the current playlist
     * or if the current playlist is being saved to a file.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistResult result = readStatus(context);
        return (result == PlaylistResult.SAVING) || (result == PlaylistResult.EXPANDING);
    }

    /**
     * The first method called in the life of a PlaylistManager service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * The last method called in the life of a PlaylistManager service.
     * It attempts to stop any unfinished loading or expanding operations as soon as possible.
     */
    @Override
    public void onDestroy() {
        // An in-progress save is left to finish. Only a read or write under another status is
        // asked to stop, and the builder is cancelled if it is still working.
        if ((status != PlaylistResult.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Implementation of the event handler method used to handle incoming Intents.
     *
     * @param intent the Intent received when an app component calls startService()
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Intent to load a playlist from a file.
            // On success it becomes the new currentPlaylist
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistResult.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 h applies only when the extra is missing. An explicit 0
                // disables the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistResult.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the null result. A cancelled load yields null
                    // too and must be reported as CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        // loading was cancelled. Inform any receiver
                        setStatus(PlaylistResult.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        // failure to load the playlist. Inform any receiver
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    } else {
                        if (newPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast. Receivers that call
                            // getCurrentPlaylist then get the new playlist.
                            currentPlaylist = newPlaylist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }

                    }
                }

            }
            // Intent to expand the current playlist with groups of items of various types
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistResult.EXPANDING);

                Playlist resultingPlaylist = null;

                // The static field is copied once so every later step uses the same source
                // playlist, even if setCurrentPlaylist replaces it during expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistResult.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;
                    // 0 is not a valid resource ID. Resources.getStringArray throws
                    // NotFoundException for it, so all four array extras must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;


                    // A null filename passes this test. In that case the save flag is still read,
                    // and savePlaylist then reports ERROR_SAVING for the null name.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        resultingPlaylist = null;
                        Resources res = getResources();

                        if (res != null) {
                            // The builder starts from the source's id and title and copies its
                            // other metadata. The expanded playlist therefore keeps the same id as
                            // the one it replaces.
                            builder = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(trackTypesResId);
                                builder.description = sourcePlaylist.description;
                                builder.artwork = sourcePlaylist.artwork;
                                builder.category = sourcePlaylist.category;
                                builder.source = sourcePlaylist.source;
                                resultingPlaylist = builder.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }

                    // This is tested before the null result, so a cancelled expansion is reported
                    // as CANCELLED_EXPANDING and not as an error.
                    if (builder != null && builder.isCancelled()) {
                        // expanding was cancelled. Inform any receiver
                        setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultingPlaylist == null) {
                        setStatus(PlaylistResult.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is written before the optional save. If saving follows, the
                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistResult.EXPANDED);
                        AudioService.onPlaylistExpanded(resultingPlaylist);

                        if (resultingPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // and before saving.
                            currentPlaylist = resultingPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        // The save runs on this worker thread right after expansion, so no other
                        // queued intent can change currentPlaylist in between.
                        if (saveAfterExpanding) {
                            savePlaylist(resultingPlaylist, filename);
                        }
                    }
                }
            }
            // Intent to save the current playlist to a file.
            // The filename must be part of the intent.
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or switches to ERROR_SAVING. A missing filename
                // extra is handled there.
                setStatus(PlaylistResult.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            }
            // Cancel requests are handled in onStartCommand(). Nothing to do here.
            else if (ACTION_CANCEL.equals(action)) {

            }
        }

    }

    /**
     * Used by an activity to send user directives to this service.
     * A cancel request stops the current loading or expanding task and the service.
     *
     * @param intent  An Intent with the directive to cancel the current task.
     * @param flags   Passed on to the superclass.
     * @param startId A unique integer representing this specific request to start
     * @return the value returned by the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the single worker
        // thread, so a cancel has to be caught here. If it waited in the queue, it would only be
        // handled after the running task. This is why cancelled, loader and builder are volatile.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if ((loader != null)) {
                // The loader watches this field while it reads or writes. Setting it asks the load
                // in progress to stop early.
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // The cancel intent is still passed to the superclass below, so it is queued as well.
            // onHandleIntent then ignores it, because its only effect is the flags set here.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
