/*
 * Drives one audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService, while mirroring that service's
 * state in a seek bar, a title, time labels and play/pause buttons. A bound AudioCacheService
 * keeps per-URL download records, and CacheSyncTask makes those records agree with the files on
 * disk and with the track the audio service is on. Loading, expanding and saving the playlist go
 * through Audio589102_PlaylistManager, which receives the playlist through a static setter and
 * reports back by local broadcast. Services are bound and receivers registered in onStart, and all
 * are released in onStop.
 */
package ma.music.NCS.mp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the OnClickListener of the transport and mode buttons in onCreate, and as
 * both track listeners of AudioListAdapter in refreshPlaylistAdapter. Row clicks and row context
 * menus therefore arrive at onTrackClick and onTrackContextMenu here.
 */
public class Audio589102 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.AudioTrackClickListener,
                   AudioListAdapter.AudioTrackContextMenuListener {
    
    private static boolean initialized;
    
    /**
     * Dominant toolbar color, stored only when onToolbarSwatchReady receives a value other than
     * -1, and painted onto the music_controls bar.
     */
    private int swatchColor;
    
    /**
     * Bound playback service, filled in by audioConnection and cleared in onDestroy. It is null
     * before the first connection, so uses are guarded by null checks or by
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection; cacheService stays null until the first bind completes, and
     * CacheSyncTask and the cache menu actions check it before use.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager. onStart creates and registers one only when its field is null, and onStop
     * unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; it must exist before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Reconciliation pass started each time the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills its
     * children, and onSaveInstanceState reads the description's scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. onPrepareDialog restores it with a posted
     * scrollTo, and it is written to the saved state while the dialog shows.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo sets them before showDialog(2), and they
     * round-trip through the saved instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. onPrepareDialog starts the fetch
     * from it, and it is saved in the bundle under GettingTrackInfo.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and showTrackInfo clears it once a result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info came back empty. onPrepareDialog skips a new online
     * fetch for that URL and opens the dialog straight away.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track arrays describe an expandable playlist. It decides between going through
     * the playlist manager and building the list directly, and whether onStop and onRestart touch
     * the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshPlaylistAdapter plays track 0 if no
     * auto-play track is pending, and then clears the flag.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    
    /**
     * Created in onCreate; the layout manager supplies the first fully visible row for
     * savePlaybackState and scrolls back to it in refreshPlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Refresh menu item. onCreateOptionsMenu captures it only when needRefreshAction is set and
     * leaves it null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * shows the spinner once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its Refresh item; set when the playlist is expandable and
     * restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Index passed to SourceNames for the fallback share text; -1 until onCreate resolves the
     * default.
     */
    int sourceId;
    
    /**
     * Set-as-sound request carried across the permission dialogs: type 1 ringtone, 2 notification,
     * 3 alarm, plus the track index. -1 in both means nothing is pending.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;

    /**
     * True while the track info dialog is meant to be visible. Its OK button and cancel clear it,
     * onPrepareDialog refills the dialog only while it is set, and onCreate forces maxAge 0 when
     * it was saved as true.
     */
    boolean showingTrackInfo;
    
    /**
     * Playlist shown in the list. onServiceConnected can replace it with the service's own copy
     * and PlaylistManagerReceiver with the manager's result, so a reference held to an older
     * object goes stale.
     */
    private Playlist playlist;

    private AudioCacheManager cacheManager;

    /**
     * Cached view lookups. The setters look each view up again when the field is null, because
     * onStop drops trackTitleView and seekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playerType;
    
    /**
     * Single toast reused by showToast, so each message replaces the text of the same toast object
     * instead of creating a new one.
     */
    private Toast toast;
    
    /**
     * Tints for active and inactive control icons. Both begin as white with alpha 0xDF and are
     * recomputed by applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set; onStart checks both and playTrack checks
     * serviceBound to avoid binding twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Per-action switches for the context and options menus; the constructor enables all of them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    
    /**
     * Visibility phase of the blinking current-time label while playback is paused.
     */
    private boolean blinkState;
    
    /**
     * Created with the activity, so posted runnables run on the main thread, where the system
     * constructs activities. showTrackInfo and onPrepareDialog post their dialog work here.
     */
    private final Handler handler;
    
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh launch, -1 otherwise. It is
     * played and reset to -1 once both the service and the playlist are ready.
     */
    private int autoPlayTrack;
    
    /**
     * Shared by all instances and created once in the static initializer; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    
    /**
     * Built once in the constructor, so the same connection object goes to bindService and later
     * to unbindService.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Runs the blink runnable repeatedly. Entering the Paused state starts it, and stopBlinking
     * stops it.
     */
    private BlinkTimer blinkHelper;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no_track string, and it is saved across recreation.
     */
    private String statusText;
    
    /**
     * Seek bar updater that reposts itself; updatePlaybackUi posts it.
     */
    private Runnable progressRunnable;
    
    /**
     * Background pass that makes the cache service's per-URL records agree with the files on disk
     * and, when the audio service is bound, with which track is playing. doInBackground returns
     * whether any record changed, and onPostExecute redraws the list only then and only when the
     * task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields the task reads; it must be set before execute, as cacheConnection
         * does.
         */
        Audio589102 activity;

        @Override protected final void onPostExecute(Object o) {
            // The cast relies on doInBackground returning a Boolean on every path.
            Boolean result = (Boolean)o;

            // A cancelled task skips the redraw even if some records changed, because onStop
            // cancels it when the screen goes away.
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Runs off the UI thread and reads the activity's playlist and services directly. Nothing
         * happens without a playlist and a cache service reference. With an audio service it also
         * rewrites playing, streaming and paused states; without one it only repairs saved and
         * downloaded records.
         */
        @Override protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // Read once per run. With caching off, no record counts as having a local copy, so
                // saved items are unsaved and downloaded ones go back to NONE.
                final boolean cacheEnabled = CachePreferences.isEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty(), and the playback-state rewrites further down are skipped
                    // because playingThisPlaylist is false.
                    final boolean playingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playingAudioItem =
                            playingThisPlaylist ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked for each item, so cancel(true) from onStop ends the loop early;
                        // the changes already made stay in the cache service.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean thisItemPlaying =
                                    item.isSameAs(playingAudioItem);
                            // Only URLs the cache service already tracks are reconciled here.
                            // Untracked items can still receive a playback state in the block
                            // below.
                            if (activity.cacheService.isTracked(url)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(url);
                                // A saved record whose file is gone, or any saved record while
                                // caching is off, is marked unsaved. A DOWNLOADED record that is
                                // not yet saved becomes saved when its file exists, and otherwise
                                // goes back to NONE.
                                if (cacheItem.saved) {
                                    boolean haveLocalCopy =
                                            cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!haveLocalCopy) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveLocalCopy =
                                                cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                        if (haveLocalCopy) {
                                            activity.cacheService.setSaved(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state =
                                        cacheItem.state;
                                // With auto-download on, a QUEUED item that is cacheable and not a
                                // live stream is handed to download. A PLAYING or STREAMING record
                                // for anything other than the service's current item in this
                                // playlist is downgraded to STOPPED.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist ||
                                            !thisItemPlaying) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused. In any other service state its record is
                            // left as it is.
                            if (playingThisPlaylist) {
                                if (thisItemPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the on-disk state is checked. The continue
                    // statements skip records that needed no change, so changed is set only after
                    // an actual update.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean haveLocalCopy =
                                            cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!haveLocalCopy) {
                                        activity.cacheService.setSaved(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveLocalCopy =
                                                cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                        if (haveLocalCopy) {
                                            activity.cacheService.setSaved(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the task is declared with raw types and returns Object.
            return new Boolean(changed);
        }

        @Override protected final void onCancelled() {
        }
    }
    
    /**
     * Sets the -1 sentinels for the unresolved source, the rotation, the auto-play track and the
     * pending permission request, and enables every menu action. It also builds the service
     * connections and runnables, so one instance of each serves the activity's whole lifetime.
     */
    public Audio589102() {
        sourceId = -1;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareOptionEnabled = true;
        blinkState = false;
        // Connection for AudioService. On connect it takes the service from the binder, refreshes
        // the controls, and resumes the pause blink if the service is paused on this playlist. It
        // then reconciles the two playlists before honoring a pending auto-play.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName,
                                                 IBinder iBinder) {
                // The cast assumes the binder's reference holds an AudioService.
                audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();

                // Mirrors the Paused handling in AudioServiceReceiver for a service that was
                // already paused before this connection.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

                // If the service holds a non-empty copy of the same playlist, the activity adopts
                // that object so the index and shuffle order match the service. A different
                // non-empty playlist in the service is left alone. A null or empty one is replaced
                // with this activity's playlist. Only the adopt and replace paths reset
                // startPosition and turn resume off.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Same playlist: use the service's copy
                            playlist = servicePlaylist;

                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist yet
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    // The auto-play track takes precedence over the refresh flag, and both are
                    // consumed so each fires once. Unlike refreshPlaylistAdapter, this path plays
                    // without checking whether the service is stopped or paused.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsPlaylistRefresh = false;
                    } else if (needsPlaylistRefresh) {
                        playTrack(0);
                        needsPlaylistRefresh = false;
                    }
                }
                // Indicators are redrawn last, from the modes saved in preferences.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
            
        };
        // Connection for AudioCacheService. It points the service at the shared audio_cache.dat
        // and calls mergeAndDelete with this activity's own cache file name. Only then does it
        // start CacheSyncTask, so the sync pass runs after both calls have returned.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName,
                                                 IBinder iBinder) {
                cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio589102_cache.dat");
                cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio589102.this; cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // cacheService itself is not cleared here, so code that checks it for null still
                // sees the old reference.
                cacheBound = false;
                cacheManager = null;
            }
            
        };
        // Each tick flips the current-time label. With blinkState false it hides the label and
        // sets the flag, the next tick shows it again, and so on. Ticks do nothing until the label
        // has been looked up.
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                            blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });
        // Refreshes the seek bar and elapsed time from the service, then reposts itself after 1000
        // ms only while the service reports playing, so the loop ends by itself after a pause or
        // stop. A position of -1 shows 0:00.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (Audio589102.this.seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio589102.this.seekBar.setProgress(position);
                            Audio589102.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio589102.this.seekBar.setProgress(position);
                            Audio589102.this.setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            Audio589102.this.seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    static {
        // Runs once per class load; the checker it creates is shared by all instances.
        Audio589102.initialized = true;
        Audio589102.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Runs the set-as-sound action once storage permission is held. requestType (1 ringtone, 2
     * notification, 3 alarm) doubles as the permission request code, which
     * onRequestPermissionsResult switches on.
     */
    private void requestSaveAudioPermission(final int requestType, final int trackIndex) {
        // Stored first, so the dialog listener and onRequestPermissionsResult can still find the
        // request after the asynchronous permission flow.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        boolean requestedPermission = false;

        int permissionCheck = ContextCompat.
            checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                
        // Without the storage permission the action is deferred. Either a rationale dialog comes
        // first and its OK button requests the permission, or the request goes out directly.
        // Either way setAsRingtone runs later from onRequestPermissionsResult, with the pending
        // fields still set.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write external storage
            requestedPermission = true;
                
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          // OK passes pendingRequestType as the request code,
                                          // which equals requestType because it was stored above.
                                          // Cancel, any other button and a dialog cancel all drop
                                          // the pending request.
                                          switch (which) {
                                          default:
                                              pendingRequestType = -1;
                                              pendingTrackIndex = -1;
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                              pendingRequestType = -1;
                                              pendingTrackIndex = -1;
                                              break;
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(Audio589102.this,
                                                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                pendingRequestType);
                                              break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                                          @Override
                                          public final void onCancel(DialogInterface dialog) {
                                              pendingRequestType = -1;
                                              pendingTrackIndex = -1;
                                          }
                                      });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        // With the permission already held the action runs now and the pending fields are cleared.
        // A type outside 1 to 3 does nothing.
        if (!requestedPermission) {
            switch (requestType) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                    
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
     * service holds a different playlist, so playback of another playlist does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        public AudioServiceReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("ma.music.NCS.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("ma.music.NCS.mp3.extra.STATE");
                intent.getIntExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);

                switch (state) {
                default:
                    break;

                // Preparing shows the new title and the pause button, and resets the position to
                // zero before the first position update arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // onStop drops the seekBar reference, so it is looked up again here. The title is
                // blanked unless it already reads no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                // Paused keeps the position on screen and starts blinking it; the next Preparing,
                // Playing or Stopped state stops the blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                }

                // Every state change redraws the whole list so that the row indicators follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ma.music.NCS.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("ma.music.NCS.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("ma.music.NCS.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is stopped blanks the title instead, unless the title already reads
                // no_track.
                String nowPlaying = intent.getStringExtra("ma.music.NCS.mp3.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"ma.music.NCS.mp3.broadcast.TRACK_CHANGED".equals(action)
                    && "ma.music.NCS.mp3.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded by the condition above, so only ERROR reaches here. A
                // missing message leaves the title unchanged.
                String error = intent.getStringExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
        
    }
    
    /**
     * Any status-change, downloaded or deleted broadcast redraws every row; the intent's contents
     * are not inspected.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        public AudioCacheServiceReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"ma.music.NCS.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ma.music.NCS.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to Audio589102_PlaylistManager results. A loaded or expanded playlist replaces the
     * activity's own, a playlist that could not be loaded triggers expansion, and failed or
     * cancelled expansion clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        public PlaylistManagerReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the new playlist to the service only if it is idle
                // or already playing this playlist
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // handToService, just above, is computed before playlist is replaced, so it
                // compares the service's playlist with the old one. The shuffle and repeat modes
                // are also read first and copied onto the new object, so the user's choices
                // survive the reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio589102_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // May move the new playlist's current index onto the service's track and copy
                    // the service's player state. It then hands the playlist to the service unless
                    // the service is on a different playlist.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back through the manager. The expanded
                    // branch below skips this because the expand request asks the manager to save
                    // after expanding.
                    savePlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap, the controls and the pause blink follow the service again,
                    // as in onServiceConnected.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the track arrays are expanded instead, and
                // the refresh spinner starts.
                expandPlaylist();
            } else if ("ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio589102_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner does not stay up
                // after an expansion result.
                hideRefreshAction();
            } else if (!"ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is excluded, so only ERROR reaches here. valueOf throws if STATUS
                // names no PlaylistResult. Only a failed or cancelled expansion changes the
                // screen, by hiding the refresh spinner.
                String statusString = intent.getStringExtra("ma.music.NCS.mp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistResult playlistManagerStatus = PlaylistResult.valueOf(statusString);
                    switch (playlistManagerStatus) {
                    default:
                        break;
                        
                    case ERROR_LOADING:
                        break;
                        
                    case CANCELLED_EXPANDING:
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                        
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
        
    }

    /**
     * Brings newPlaylist in line with what the service is already playing, then hands it to the
     * service. Both callers assign playlist = newPlaylist first, so the matches check compares the
     * service's playlist with the new one. A service holding a different playlist is left alone
     * and receives nothing.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When matches holds, only the player state is copied below. Otherwise, for the
                // same playlist with different contents, the service's current track is located in
                // the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept when it still points at the
                    // service's current item; otherwise the item is searched with indexOf, then by
                    // URL. Example: if the service playlist has index -1 but the service's current
                    // item sits at position 2 of the new list, indexOf returns 2.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            index = newPlaylist.indexOf(activeItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(activeItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid for the new playlist, including -1 when the track
                    // was not found, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Keep the audio service's player state
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached when the service has no playlist or holds this same one. startPosition is
            // reset to 0 each time the service receives a playlist here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only for a non-empty name whose path, as resolved by the cache service, exists on disk;
     * false while there is no cache service.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Looks the label up on first use; while the view is missing the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the latest title is remembered even when
     * the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lower-cases the type and appends the suffix: "Audio" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        String typeString = "Audio";
        String activityTypeString = typeString.toLowerCase();
        return activityTypeString + "_event";
    }

    /**
     * Builds the share text. Example: title "Intro", artist "Band", album "Live" gives "Intro
     * (Band, Live)". A shareable URL follows after a space. Without a title only the URL is used.
     * The result is wrapped in the listening_to format, and is empty when there is neither.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String audioTitle = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            if (title != null && title.length() > 0) {
                audioTitle = title;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Present parts are joined with commas in artist, album, year order. Example: with
                // no artist, album "Live" and year "1999", the result is "Intro (Live, 1999)";
                // with only a year it is "Intro (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    audioTitle += " (";
                    if (hasArtist) {
                        audioTitle += artist;
                        if (hasAlbum) {
                            audioTitle += (", " + album);
                        }
                        if (hasYear) {
                            audioTitle += (", " + year);
                        }
                    } else if (hasAlbum) {
                        audioTitle += album;
                        if (hasYear) {
                            audioTitle += (", " + year);
                        }
                    } else if (hasYear) {
                        audioTitle += year;
                    }
                    audioTitle += ")";
                }

                // Only remote items append their URL, after a space.
                if (audioItem.isRemote()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.url;
                }
            } else {
                // Without a title, a remote item shares its URL alone and a local item gives an
                // empty string, which callers replace with text built from the source name.
                final String url = audioItem.url;
                audioTitle = audioItem.isRemote() && url != null ? url : "";
            }
        }
        // Empty text skips the listening_to format entirely, so callers can test for length 0.
        String nowPlayingString = audioTitle.length() > 0 ? getString(R.string.listening_to, new Object[] { audioTitle }) : "";
        return nowPlayingString;
    }

    /**
     * Stopping also forces the label visible, because the blink may have stopped on its hidden
     * phase. While currentTimeView is null nothing happens, so the blink keeps running then.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, telephony, and shows a toast for the first failure. On success it starts
     * SetRingtoneService with the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else {
                    final boolean canSetRingtone = hasPhoneService();
                    // Notification and alarm sounds are allowed without telephony; only
                    // TYPE_RINGTONE requires it.
                    if (!canSetRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("ma.music.NCS.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("ma.music.NCS.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("ma.music.NCS.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The playlist goes through the manager's static slot rather than the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        if (playlist == null) return;
        Intent intent = new Intent(this, Audio589102_PlaylistManager.class);
        intent.setAction("ma.music.NCS.mp3.Audio589102.PlaylistManager.action.SAVE");
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589102_playlist.json");
        Audio589102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is sent as the manager's MAX_AGE_MILLISECS extra, with 0 or one day (86,400,000 ms)
     * from the callers.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(this, Audio589102_PlaylistManager.class);
        intent.setAction("ma.music.NCS.mp3.Audio589102.PlaylistManager.action.LOAD");
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589102_playlist.json");
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; a cancel of the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Creates the adapter on the first call, passing this as context and as both listeners, and
     * afterwards only swaps its playlist. It then scrolls to the row saved under listIndex by
     * savePlaybackState, 0 when none, and runs a pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio589102);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIdx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIdx);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        // Playback that is running, or paused on this same playlist, is never interrupted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed whether or not playback started, so a later refresh does not replay it.
                autoPlayTrack = -1;
                needsPlaylistRefresh = false;
            } else if (needsPlaylistRefresh) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }
    
    /**
     * Turns the refresh item into an indeterminate progress view. If the options menu does not
     * exist yet, the request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startProgressLater = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        } else {
            startProgressLater = true;
        }
        progressWhenReady = startProgressLater;
    }
    
    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }
    
    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays. A playlist
     * built without tracks, carrying path, kind, modes and owner class, goes through the static
     * slot first, and the manager is told to save after expanding. The spinner shows until
     * PlaylistManagerReceiver hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                getApplicationContext(), Audio589102_PlaylistManager.class);

        intent.setAction(
                "ma.music.NCS.mp3.Audio589102.PlaylistManager.action.EXPAND");

        Playlist.Builder builder =
                new Playlist.Builder(this);
        builder.path = "Audio589102/playlist_1028202_532887_589102";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio589102_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio589102_track_files);
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio589102_track_titles);
        intent.putExtra(
                "ma.music.NCS.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589102_track_descriptions);
        intent.putExtra(
                "ma.music.NCS.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589102_track_types);
        intent.putExtra(
                "ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589102_playlist.json");
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }
    
    /**
     * True whenever the service holds the same playlist as this activity, whatever its playback
     * state; false while there is no service or no playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isPlaying = true;
                }
            }
        }
        return isPlaying;
    }
    
    /**
     * Before API 23 (M) there is no write-settings grant to check, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    
    /**
     * A missing telephony service counts as present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Resyncs the whole control bar with the service. The seek bar is looked up on every call
     * because onStop drops it, and without it nothing is updated. With no service, or the service
     * on another playlist, everything resets to zero and the title to no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration and position are only read from a prepared player; an unprepared one
                // just shows the start of the bar. A position or duration of -1 shows 0:00.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title is shown or it
                    // still reads no_track, so an error message set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        // Removing first keeps at most one pending tick, since this method runs on
                        // every state change.
                        seekBar.removeCallbacks(progressRunnable);
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags act: they seek the service
                // when it holds this playlist and update the elapsed-time label in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override public final void onProgressChanged(SeekBar seekBar, final int progress,
                                                                      final boolean fromUser) {
                            if (fromUser) {
                                if (audioService == null)
                                    return;
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override public final void onStopTrackingTouch(SeekBar seekBar) {
                        }

                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * Shows pause only when asked to and the service holds this playlist, and play otherwise, so
     * exactly one of the two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean playing = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Reads PLAYLIST_MODE, SEQUENTIAL by default. Enum.valueOf never returns null and throws on an
     * unknown name, so the fallbacks to the playlist, the service or SEQUENTIAL only run when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Same scheme as getShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * A fixed file name, so the shuffle and repeat choices live apart from the per-activity
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("ma.music.NCS.mp3.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Stores the first fully visible row (-1, when no row is fully visible, becomes 0) and, with a
     * playlist, its player state and current index. commit writes synchronously, so the values are
     * stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their label strings; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String nameString;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            nameString = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            nameString = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_ALARM:
            nameString = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return nameString;
    }
    
    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Marks the track as current, then asks the service to play it by index. The adapter must
     * already exist, since the item is looked up through it; when that lookup gives null, the new
     * current index stays but nothing plays. Without a service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setResumePlayback(false);

            // The action name comes from the service, and the explicit class makes the intent
            // reach that service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // If the connection is not up yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls later.
            if (!serviceBound) {
                serviceBinding = true;
                final int flags = Context.BIND_AUTO_CREATE;
                bindService(playIntent, audioConnection, flags);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /** Clears the pending lookup, as showTrackInfo does first. */
    void resetTrackInfo() { pendingInfoItem = null; trackInfoTask = null; }

    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /** The track info dialog is built afresh for the new item. */
    void prepareTrackInfo() { removeDialog(2); }
    
    /**
     * The work is posted to handler, so the fields and dialogs change on handler's thread whatever
     * thread calls this. It closes the progress dialog, fills the info texts from the item and any
     * stream statistics, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing these first marks the fetch as finished, so cancelling the closing progress
        // dialog no longer cancels a task.
        pendingInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override public final void run() {
                        removeDialog(3);
                        final StringBuilder shoutcast = new StringBuilder();

                        // Statistics are used only when the argument is a different object from
                        // the one StreamInfo.empty() returns; both checks compare references.
                        if (streamInfo != null && streamInfo !=
                                StreamInfo.empty()) {
                            final String lineSeparator =
                                    System.getProperty("line.separator");
                            // Example: item title "Radio" and stream song title "Song" give
                            // "Radio", a blank line, then "Song".
                            boolean haveShoutcastSongTitle = (streamInfo
                                                                      .getSongTitle().length() > 0);
                            String titleString;
                            if (haveShoutcastSongTitle) {
                                titleString =
                                        item.title + lineSeparator +
                                                lineSeparator +
                                                streamInfo.getSongTitle();
                            } else {
                                titleString = item.title;
                            }
                            trackInfoTitle = titleString;
                            // A status other than 0 is shown as online, 0 as offline.
                            String onlineStatus =
                                    getString(streamInfo.status != 0 ?
                                                      R.string.metadata_status_online :
                                                      R.string.metadata_status_offline);
                            String currentListeners =
                                    getString(
                                            R.string.metadata_current_listeners,
                                            new Object[] {
                                                    streamInfo.currentListeners,
                                                    streamInfo.uniqueListeners
                                            });
                            String peakListeners =
                                    getString(
                                            R.string.metadata_peak_listeners,
                                            new Object[] {streamInfo.peakListeners});
                            String maxListeners =
                                    getString(
                                            R.string.metadata_max_listeners,
                                            new Object[] {streamInfo.maxListeners});
                            String currentBitrate =
                                    getString(
                                            R.string.metadata_bitrate,
                                            new Object[] {streamInfo.bitrate});
                            // Status, listeners, peak, maximum and bitrate lines, separated by the
                            // platform line separator.
                            shoutcast.append(onlineStatus);
                            shoutcast.append(lineSeparator);
                            shoutcast.append(currentListeners);
                            shoutcast.append(lineSeparator);
                            shoutcast.append(peakListeners);
                            shoutcast.append(lineSeparator);
                            shoutcast.append(maxListeners);
                            shoutcast.append(lineSeparator);
                            shoutcast.append(currentBitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = shoutcast.toString();
                        // Artist, album and year are cleared on every call; onPrepareDialog hides
                        // sections whose text is empty.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        // A live stream that produced no statistics has its URL remembered, so
                        // reopening its info skips the network fetch.
                        if (item.type.isLiveStream() && (streamInfo == null || streamInfo == StreamInfo.empty())) lastBadUrl = item.url;
                    }
                });
        }
    }
    
    /**
     * True for any non-null URL other than the last one whose info fetch was recorded as failed in
     * lastBadUrl. A null URL is never new.
     */
    private boolean isNewBadUrl(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Loads the banner into contentAdLayout when the base class fires its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Base-class hooks: a list screen rather than a detail screen, with its own layout, the
     * toolbar enabled and no custom window color.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        AndromoActivity.ParentChecker checker = Audio589102.parentChecker;
        boolean status = checker.isReachable(this, "material");
        return status;
    }
    
    /**
     * Title and type that the base class reports for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589102_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * A dominant color of -1 leaves the control bar's background as it is. The muted color is
     * applied to the icons in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int mutedColor) {
        if (dominantColor != -1) {
            swatchColor = dominantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(mutedColor);
    }
    
    /**
     * Takes activeColor from the muted swatch, or from the toolbar theme's text color when the
     * swatch is -1; with no toolbar theme either, the previous value stays. activeColor must be
     * settled first because inactiveColor is derived from it.
     */
    private void applyThemeColors(final int mutedColor) {
        if (mutedColor == -1) {
            final int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = mutedColor;
        }

        // inactiveColor equals activeColor unless a toolbar theme supplies a derived color.
        inactiveColor = activeColor;

        final int toolbarThemeId2 = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId2 != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId2), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the shuffle and repeat icons accordingly
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Both indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // recolor them by mode afterwards.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    
    /**
     * Applies the repeat mode to the service, the playlist and the indicator, saves it under
     * REPEAT_MODE for getRepeatMode to read back, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in inactiveColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Null or empty text shows nothing. The toast is created once with empty text and then given
     * new text for each message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            Toast toast = this.toast;
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                this.toast = toast;
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE, then on the service's
     * playlist. The service's copy is reshuffled only when hasSameOrder reports that it differs
     * from the activity's, so two playlists already in the same order are not shuffled twice. The
     * list is redrawn and the mode saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current drawable; every other
     * mode sets the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            default:
                color = inactiveColor;
                button.setImageDrawable(getResources()
                                                .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                color = inactiveColor;
                button.setImageDrawable(getResources().getDrawable(
                                                R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = activeColor;
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Handles the control bar. Play, pause and stop need a bound service and otherwise do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int vid = v.getId();

        if (vid == R.id.play) {
            if (audioService == null)
                return;

            // Play hands the activity's playlist to the service and starts at its current index.
            // Math.max turns -1, no current track, into 0, so play with nothing selected starts
            // the first track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            final int trackIndex = (playlist != null ? Math.max(0, playlist.getCurrentIndex()) : 0);
            playIntent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (vid == R.id.pause) {
            if (audioService == null)
                return;

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (vid == R.id.stop) {
            if (audioService == null)
                return;

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        } else if (vid == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // only the local current index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
            default:
                break;

            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }
    
    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
     * the item id the track index, which onContextItemSelected reads back. An invalid index
     * produces no entries.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(trackIndex))
            return;

        AudioItem item = playlist.getItem(trackIndex);

        // Info is offered only for a non-null item; otherwise the header falls back to a generic
        // title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setAsRingtone.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // Cache and playback entries, each only where its handler can act on this track.
        AudioListAdapter.addTrackActions(menu, trackIndex, item, playlist, audioService, cacheService);
    }
    
    /**
     * Dispatches on the group id set when the menu was built, using the item id as the track
     * index. An item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        AudioItem audioItem;
        String warningString;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        switch (group) {
        // Groups 1 to 3 first need the write-settings grant on API 23 and later, then the storage
        // permission. Each step stores the request, so it resumes after the system screens return.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestSaveAudioPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }
            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestSaveAudioPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }
            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestSaveAudioPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }
            break;

        // Share sends the built text as plain text through ACTION_SEND; a missing playlist or item
        // only shows a toast.
        case 4:
            if (shareMenuEnabled) {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String audioTitle = buildNowPlayingText(audioItem);

                        // Empty share text falls back to the source name selected by sourceId.
                        if (audioTitle.length() == 0) {
                            String sourceName = SourceNames.getName(this, sourceId);
                            audioTitle = getString(R.string.listening_to,
                                    new Object[] { sourceName });
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                    } else {
                        warningString = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, warningString, Toast.LENGTH_LONG).show();
                    }
                } else {
                    warningString = getString(R.string.error_no_playlist);
                    Toast.makeText(this, warningString, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Info stores the item and opens progress dialog 3; onPrepareDialog starts the fetch from
        // pendingInfoItem.
        case 6:
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Download-then-play, only for cacheable items that are not live streams. A PendingIntent
        // that plays the track through AudioService, carrying the playlist id, the manager prefix,
        // the title and a nested PendingIntent that reloads the saved playlist, is handed to the
        // download. It goes directly to a bound cache service, or otherwise as the AUTOPLAY_INTENT
        // extra of a DOWNLOAD intent.
        case 11:
            // Download the item, then play it
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    final int requestCode = RequestCodes.next();
                    final Playlist currentPlaylist = playlist;
                    final String title = audioItem.title;

                    final Intent playIntent = new Intent(
                            "ma.music.NCS.mp3.audio.action.PLAY", null,
                            Audio589102.this, AudioService.class);
                    playIntent.putExtra(
                            "ma.music.NCS.mp3.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra(
                            "ma.music.NCS.mp3.extra.PLAYER_TYPE",
                            0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra(
                                "ma.music.NCS.mp3.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra(
                            "ma.music.NCS.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio589102_PlaylistManager.
                                    getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra(
                                "ma.music.NCS.mp3.extra.TITLE",
                                title);
                    }

                    // Intent to reload the current playlist
                    Intent loadIntent =
                            Audio589102_PlaylistManager
                                    .createLoadIntent(Audio589102.this,
                                                      "Audio589102_playlist.json");
                    // The reload intent uses a second fresh request code, so it never collides
                    // with the play PendingIntent built below.
                    playIntent.putExtra(
                            "ma.music.NCS.mp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    Audio589102.this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0));

                    final PendingIntent pendingPlayIntent =
                            PendingIntent.getService(
                                    Audio589102.this,
                                    requestCode,
                                    playIntent,
                                    0);

                    // A null PendingIntent shows an error toast; the selection counts as handled
                    // either way.
                    if (pendingPlayIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(
                                    audioItem.url,
                                    false, true, pendingPlayIntent);
                        } else {
                            Intent intent = new Intent(
                                    "ma.music.NCS.mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "ma.music.NCS.mp3.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra(
                                    "ma.music.NCS.mp3.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "ma.music.NCS.mp3.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG)
                            .show();
                    return true;
                }
            }
            break;

        // Download only, for cacheable items that are not live streams, through the bound service
        // or a DOWNLOAD intent with AUTOPLAY false.
        case 12:
            // Download the item without playing it
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "ma.music.NCS.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "ma.music.NCS.mp3.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra(
                                        "ma.music.NCS.mp3.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
            }
            break;

        // Cancel needs the cache service. Without it the selection falls through to break and
        // still returns true.
        case 13:
            if (playlist != null && cacheService != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.url);
                    return true;
                }
            }
            break;

        // Both playback entries play the track the same way a row click does.
        case 14:
        case 15:
            playTrack(trackIndex);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;

        // Pause here, and stop below, act only when the service holds this playlist and the chosen
        // row is its current index; otherwise nothing is sent. Both reset startPosition and turn
        // resume off first.
        case 16:
            // Pause an item
            boolean pauseIt = false;

            if (audioService != null && playlist != null) {
                // The item must be the selected one of the service's playlist
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        pauseIt = true;
                    }
                }
            }
            if (pauseIt) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;

        case 17:
            // Stop an item
            boolean stopIt = false;

            if (audioService != null && playlist != null) {
                // The item must be the selected one of the service's playlist
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        stopIt = true;
                    }
                }
            }
            if (stopIt) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
                return true;
            }
            break;

        // For the service's current track, resetting also seeks to 0; for any other track it only
        // zeroes the stored progress, which needs the cache service. The list is redrawn when
        // something was reset.
        case 18:
            // Reset the saved playback position of the item
            if (audioService != null && playlist != null) {
                boolean discardIt = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setProgress(
                                playlist.getTrackUri(trackIndex), 0);
                    discardIt = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(
                            playlist.getTrackUri(trackIndex), 0);
                    discardIt = true;
                }
                if (discardIt) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        // Delete goes to the bound service, or through a DELETE intent that starts it.
        case 19:
            // Delete cached item
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteDownload(audioItem.url);
                    } else {
                        Intent intent = new Intent(
                                "ma.music.NCS.mp3.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "ma.music.NCS.mp3.extra.FROM_URI",
                                audioItem.url);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every group that breaks out of the switch, whether it acted or not, reports the
        // selection as consumed.
        return true;
    }
    
    /**
     * Explains the write-settings need. OK opens the system screen for this package with request
     * code 50, and onActivityResult checks the outcome. Cancel or dismiss drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                  default:
                                      pendingRequestType = -1;
                                      pendingTrackIndex = -1;
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingRequestType = -1;
                                      pendingTrackIndex = -1;
                                      break;
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:ma.music.NCS.mp3"));
                                      startActivityForResult(intent, 50);
                                      break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                                  @Override
                                  public final void onCancel(DialogInterface dialog) {
                                      pendingRequestType = -1;
                                      pendingTrackIndex = -1;
                                  }
                              });
    }

    /**
     * Request code 50 is the write-settings screen. The result code is not read; the grant is
     * checked again directly, and if held the flow continues to the storage permission with the
     * stored type and track.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSaveAudioPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Binds the cache service on every start, pairing with the unbind in onStop, and binds the
     * audio service once, with START as the action. Receivers are registered with the local
     * broadcast manager, so only broadcasts sent through it within this process reach them. The
     * controls are resynced at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                // serviceBinding was set just above, so a second onStart before the connection
                // arrives does not bind again.
                Intent startIntent = new Intent("ma.music.NCS.mp3.audio.action.START",
                                                null,
                                                this, AudioService.class);
                startIntent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);

                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        // A non-null field means the receiver is still registered, so nothing is registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.broadcast.STATE_CHANGED");
            filter.addAction("ma.music.NCS.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.music.NCS.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("ma.music.NCS.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("ma.music.NCS.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ma.music.NCS.mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ma.music.NCS.mp3.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.music.NCS.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.music.NCS.mp3.Audio589102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }
    
    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                default:
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * handled decides whether the base class also sees the item. The shuffle entries leave it
     * false, so their return value comes from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        default:
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            // Scrolls to the current track, or shows no_current_track when there is none.
            if (playlist != null && playlist.getCurrentIndex() >= 0) recyclerView.scrollToPosition(playlist.getCurrentIndex());
            else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
            break;
        // The list position is saved first, since the list will be rebuilt from the expanded
        // playlist.
        case R.id.refresh:
            {
                // Save the list position and playback state
                savePlaybackState();
                expandPlaylist();
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Uses the service's now-playing text, whatever playlist the service holds, plus the
        // current item's URL when remote, but only while the player is prepared. Otherwise it
        // builds text from this playlist's current item.
        case R.id.share:
            String audioTitle = "";
            // Prepare a status message.

            if (audioService != null && audioService.isPrepared()) {
                String shareTitle = audioService.getNowPlayingText();
                if (shareTitle != null && shareTitle.length() > 0 &&
                        !shareTitle.equals(getString(R.string.no_track))) {
                    audioTitle = getString(R.string.listening_to, new Object[] { shareTitle });
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (audioTitle.length() > 0) {
                            audioTitle += " ";
                        }
                        audioTitle += audioItem.url;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                audioTitle = buildNowPlayingText(currentItem);
            }

            // When both sources give nothing, the share text names the source selected by
            // sourceId.
            if (audioTitle.length() == 0) {
                String sourceName = SourceNames.getName(this, sourceId);
                audioTitle = getString(R.string.listening_to, new Object[]{ sourceName });
            }

            // Begin the ACTION_SEND.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
    
    /**
     * Sets up the controls and the list, restores the info dialog and status state, then obtains
     * the playlist: loaded or built when the manager is idle, or left to the manager's coming
     * broadcast when it is busy. broadcastManager is set first because onStart registers receivers
     * with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure the action bar title
        setToolbarTitle(R.string.Audio589102_activity_title);

        // The music_controls stub is inflated in place; NO_ID leaves the inflated root with the id
        // from its own layout. A failed inflate hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        View stop = findViewById(R.id.stop); if (stop != null) stop.setOnClickListener(this);

        // The list must exist before refreshPlaylistAdapter runs below. setHasFixedSize tells
        // RecyclerView that content changes do not resize the list itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sourceId -1 means not resolved yet. It is used later to pick the source name for share
        // text.
        if (sourceId == -1) {
            sourceId = SourceNames.getDefaultSourceId(this);
        }

        boolean fetchingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restoring the info dialog state lets onPrepareDialog refill a recreated dialog with
            // the same texts.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a track-info fetch was under way. Like an open info
            // dialog, it forces maxAge to 0 below.
            if (pendingInfoItem != null) {
                fetchingTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown at once, before the service reconnects and
            // updatePlaybackUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh launch, so recreating the activity, such as on
            // rotation, does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // The fromNotification extra is read, but its value is not used.
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;

        // With the manager idle, an expandable playlist is loaded through it. A fixed playlist is
        // built directly from the four arrays and shown at once.
        if (!Audio589102_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio589102_track_types, R.array.Audio589102_track_files);
            if (playlistExpandable) {
                // This activity has a Refresh action
                needRefreshAction = true;

                long maxAge;
                if (showingTrackInfo || fetchingTrackInfo) {
                    maxAge = 0;
                } else {
                    // Product of 1000 ms, 60 s, 60 min and 24 h, handed to loadPlaylist as the
                    // maxAge.
                    maxAge = 1000L * 60L * 60L * 24L;
                }

                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the bundled track arrays
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Audio589102/playlist_1028202_532887_589102";
                playlistBuilder = playlistBuilder.addTracks(this,
                                R.array.Audio589102_track_files,
                                R.array.Audio589102_track_titles,
                                R.array.Audio589102_track_descriptions,
                                R.array.Audio589102_track_types);

                playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With the manager busy, its result arrives later through PlaylistManagerReceiver, so
            // only the refresh action and, during expansion, the spinner are set up here.
            // Expandability is recomputed only on a fresh launch, since otherwise it was restored
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio589102_track_types, R.array.Audio589102_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio589102_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                    (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display windowDisplay = windowManager.getDefaultDisplay();

        if (windowDisplay != null) {
            displayRotation = windowDisplay.getRotation();
        }

        // -1 means there is no swatch yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Saves the list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Saves the info dialog and status state for onCreate. The description scroll is read from the
     * live view only while the dialog shows; otherwise the key is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // Written under the same key that onCreate reads back.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View descriptionScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionScrollView != null) {
                trackInfoScrollY = descriptionScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Records that the instance is kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched. After removeDialog, the next showDialog builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
        case 2:
            // Dialog that shows the track info
            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder =
                    new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
            dialogBuilder.setView(trackInfoView);
            dialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    });
            dialogBuilder
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
            dialog = dialogBuilder.create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling mid-fetch cancels the task and removes the dialog, so the
                            // next showDialog(3) builds and prepares it afresh. Once showTrackInfo
                            // has cleared the task, a cancel does nothing here.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown, and dialog 3 starts a
     * matching fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (!showingTrackInfo)
                return;

            if (trackInfoView == null)
                return;

            // The title falls back to track_has_no_title when empty.
            String title = null;
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }

            // Each optional section shows its heading, divider line and text together when the
            // text is non-empty, and hides all three otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                // A missing description view ends the method here, so the scroll restore below is
                // skipped too.
                if (textView == null)
                    return;
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                final ScrollView descriptionScrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (descriptionScrollView != null) {
                    final Runnable scrollRunnable = new Runnable() {
                        @Override
                        public void run() {
                            descriptionScrollView.scrollTo(0,
                                                           trackInfoScrollY);
                        }
                    };
                    // Posted so the scroll runs after the new text has gone through layout.
                    descriptionScrollView.post(scrollRunnable);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Progress dialog shown while the track info is being fetched
            final AudioItem audioItem = pendingInfoItem;
            // Live streams fetch online stream info unless their URL is the one remembered in
            // lastBadUrl, in which case the dialog opens without a fetch. Other items run an asset
            // or HTML info task whose result is not passed on: both of its callbacks show the
            // dialog with empty stream info.
            if (audioItem != null) {
                final boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    boolean isNew;
                    final String uri = audioItem.url;
                    isNew = isNewBadUrl(uri);
                    if (isNew) {
                        // Get stream information instead

                        pendingInfoItem = audioItem;

                        InfoListener infoListener =
                                new InfoListener() {

                                    @Override
                                    public void onBeforeInfoFetch() {
                                    }

                                    @Override
                                    public void onInfoFetched(
                                            final Object info) {
                                        showTrackInfo(audioItem,
                                                      (StreamInfo)info);
                                    }

                                    @Override
                                    public void onInfoFetchError(
                                            final Exception exception) {
                                        showTrackInfo(audioItem,
                                                      StreamInfo.empty());
                                    }
                                };
                        // Kept in trackInfoTask so cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        OnlineInfoTask onlineInfoTask = new OnlineInfoTask(infoListener);
                        trackInfoTask = onlineInfoTask;
                        onlineInfoTask.execute(new String[] {audioItem.url});
                    } else {
                        showTrackInfo(audioItem,
                                      StreamInfo.empty());
                    }
                } else {
                    pendingInfoItem = audioItem;

                    final InfoListener infoListener =
                            new InfoListener() {

                                @Override
                                public void onBeforeInfoFetch() {
                                }

                                @Override
                                public void onInfoFetched(
                                        final Object info) {
                                    showTrackInfo(audioItem,
                                                  StreamInfo.empty());
                                }

                                @Override
                                public void onInfoFetchError(
                                        final Exception exception) {
                                    showTrackInfo(audioItem,
                                                  StreamInfo.empty());
                                }
                            };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(
                                infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            final String audioUrl =
                                    audioItem.url;

                            // Assets are opened relative to the playlist folder when one is set.
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            String fullPath;
                            if (folder != null &&
                                    !"".equals(folder)) {
                                fullPath =
                                        folder + "/" +
                                                audioUrl;
                            } else {
                                fullPath =
                                        audioUrl;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(
                                                audioItem,
                                                StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else { // Not an asset.
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(infoListener);
                        trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(new String[] {audioItem.url});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed in a posted runnable, which
                // runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Releases what onStart acquired: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the sync task, unbinds both services, stops blinking and
     * unregisters the four receivers. The seek bar and title references are dropped, so later
     * calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio589102_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound on every stop, matching the bind made on every onStart.
        unbindService(cacheConnection); cacheBound = false;
        stopBlinking();

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    
    /**
     * Cancels any running info fetch and forgets the service before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Request codes 1 to 3 are the set-as-sound types passed to requestPermissions. An empty
     * grantResults array, as for an interrupted request, counts as denied. The pending request is
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        boolean granted;
        switch (requestCode) {
        case 1:
            granted = (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            granted = (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            granted = (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Returning from stopped, an expandable playlist is refreshed according to the manager's last
     * status: EXPANDED expands again, SAVED reloads a copy up to one day old, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistResult status = Audio589102_PlaylistManager.
                    readStatus(this);
            if (status == PlaylistResult.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistResult.SAVED) {
                long saveAgeMillisecs = 1000L * 60L * 60L * 24L;

                loadPlaylist(saveAgeMillisecs);
            }
        }
    }
    
    /**
     * Reads the parent class names from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources()
                .getStringArray(R.array.activity_000_classes);
        return names;
    }
}
