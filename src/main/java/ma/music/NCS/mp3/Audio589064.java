package ma.music.NCS.mp3;

import android.Manifest;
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
import android.text.format.DateUtils;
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
 * Displays and plays a list of audio tracks.
 */
public class Audio589064 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioTrackClickListener, AudioListAdapter.AudioTrackContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing "material" as it stands.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Identifier passed to {@link SourceNames} for the fallback share text, or -1 if not yet read. */
    int listenerSourceId = -1;
    
    /** Playlist containing the tracks. */
    private Playlist playlist;
    
    /**
     * Set to null when the cache service connection is lost.
     */
    private AudioCacheManager cacheManager;
    
    /** Index of the track to start playing after the service connects, or -1 if not used. */
    private int autoPlayTrack = -1;
    
    /** 
     * Set to true if playback should start at the first track when the service connection is created,
     * false otherwise.
     */
    private boolean startPlaybackAfterLoad;

    /** Reference to the player service. */
    private AudioService audioService;
    
    /**
     * Cache service taken from the binder in cacheConnection, or null until that connection
     * completes; several context menu actions fall back to sending intents to AudioCacheService
     * while it is null, and CacheSyncTask checks nothing without it.
     */
    private AudioCacheService cacheService;
    
    /**
     * Background cache reconciliation created anew on each cache service connection; onStop
     * cancels it and clears the field so a finished or cancelled task is not reused.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Registered in onStart only while null, then unregistered and set to null in onStop, which
     * keeps at most one registration alive across start and stop cycles.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Registered for cache status, downloaded and deleted broadcasts; each of them redraws the
     * whole track list.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    
    /** 
     * A reference to an {@link AudioServiceReceiver} instance used to listen for {@link AudioService} events, or null
     * if we are not listening for events.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * dropped in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    
    /** Display rotation read when the activity is created. */
    private int displayRotation = -1;

    /** Reference to the view showing track information presented on the track info dialog. */
    private View trackInfoView;

    /** Scroll position of the track info dialog. */
    int trackInfoScrollY;

    /** Track title presented in the track info dialog. */
    String trackInfoTitle;

    /** Album presented in the track info dialog. */
    String trackInfoAlbum;
    
    /** Artist presented in the track info dialog. */
    String trackInfoArtist;
    
    /** Year of the track presented in the track info dialog. */
    String trackInfoYear;
    
    /** Shoutcast information presented in the track info dialog. */
    String trackInfoShoutcast;

    /** Track description presented in the track info dialog. */
    String trackInfoDescription;

    /** Reference to the item for which we are fetching track information, or null if we
        are not fetching information. */
    AudioItem gettingTrackInfo;

    /** Task that fetches track information. */
    InfoTask infoTask;
    
    /** URL of the last live stream whose Shoutcast status lookup failed. */
    volatile String lastBadUrl;
    
    /** If true, the track info dialog is visible, otherwise it is hidden. */
    boolean showingTrackInfo;

    /** Whether or not the current list can be expanded by the playlist manager. */
    private boolean playlistIsExpandable; 
    
    /** 
     * Set to true if we are retaining the activity instance during a configuration change, or false if we are not.
     */
    private boolean retainingInstance;
    
    /** Used to display the track list. */
    protected RecyclerView recyclerView;

    /** Responsible for positioning items in the recycler view. */
    protected LinearLayoutManager layoutManager;

    /** Dialog request code passed to showDialog() for the track info dialog. */
    private static final int DIALOG_TRACK_INFO = 2;

    /** Dialog request code passed to showDialog() for the progress dialog shown when getting track info. */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Refresh action from the options menu, kept only while needRefreshAction is true; while it is
     * null, startRefreshAnimation records the request instead of showing the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the refresh item existed;
     * onCreateOptionsMenu starts it then, and the flag is saved across recreation so a running
     * expansion keeps its spinner after rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist can be expanded by
     * the playlist manager, and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Local broadcast manager for all four receivers, obtained in onCreate before onStart
     * registers anything with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Enables the ringtone entry; this flag and the notification, alarm and share flags below gate
     * both adding the context menu entry and acting on it in onContextItemSelected, and all of
     * them start true.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Controls the share action in the options menu: true shows it as an always-visible action
     * with the share icon, false removes it.
     */
    private boolean showShareMenu = true;

    /**
     * Sound request waiting on a permission answer, as 1 ringtone, 2 notification or 3 alarm, or
     * -1 when none; it is set and reset together with pendingTrackIndex, and each finished or
     * abandoned permission flow resets both to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index of the track the pending sound request applies to, or -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Looked up lazily from the layout on first use and kept; updatePlayPauseButtons makes exactly
     * one of the two visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several handlers
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved across recreation.
     */
    private String statusText;
    /**
     * One Toast reused by showToast so a new mode message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for playback buttons, title and times, and for the shuffle and repeat indicators while
     * their mode is on; applyToolbarColors replaces this starting value.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off, derived from activeColor
     * through the toolbar theme.
     */
    private int inactiveColor = -536870913;

    /**
     * True from the player's onServiceConnected until disconnect or onStop; playTrackAt binds only
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for the player and cleared only in onStop, so onStart does
     * not bind a second time while a first binding is still pending or already connected.
     */
    private boolean serviceBinding = false;
    /**
     * Tracks the cache connection; onStop unbinds it unconditionally because onStart binds it each
     * time.
     */
    private boolean cacheBound;
    /**
     * Looked up afresh by updatePlaybackControls and set to null in onStop; progressUpdater stops
     * rescheduling itself once it is null. Its maximum is the track duration, in the same units as
     * getCurrentPosition.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; playTrackAt and onStop set it to null so the next setTrackTitle looks it
     * up again.
     */
    private TextView trackTitleView;

    /**
     * Last toolbar swatch color other than -1, used as the music controls background.
     */
    private int toolbarColor;

    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; task callbacks use it to change dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Implementation of ServiceConnection to listen for changes to the connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player service binds: takes the service instance from the binder,
        // refreshes the controls, restarts the pause blink, reconciles playlists and then plays
        // any pending auto-play track. Reconciliation has three outcomes: a missing or empty
        // service playlist is replaced by ours, an equal playlist replaces ours so the list shows
        // the service's order and current index, and a different playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service reference can be absent; each later step that uses audioService checks
            // it first.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlist is reconciled; if the service holds
            // another playlist, isPlayingPlaylist is false and the controls show the no-track
            // state.
            updatePlaybackControls();

            final boolean playingPlaylist = audioService != null && isPlayingPlaylist();

            // Reconnecting to a paused session of this playlist resumes the blinking time display.
            if (playingPlaylist) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Service playlist is empty, so copy ours to it.
                    audioService.setPlaylist(playlist);
                    // Handing over a playlist resets the start position and asks the service not
                    // to resume, so the next play begins at the start of the chosen track.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // The service already holds this playlist, so the activity adopts the
                    // service's instance; later changes to current index or shuffle order are then
                    // seen by both sides.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // A track index from the launching intent wins over startPlaybackAfterLoad; both
                // are cleared after one use so a later reconnect does not restart playback.
                // Example: AutoPlayTrack 3 plays index 3 once and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackAfterLoad = false;
                } else if (startPlaybackAfterLoad) {
                    playTrackAt(0);
                    startPlaybackAfterLoad = false;
                }
            }

            // Indicators are drawn from the saved preferences rather than the service, matching
            // what the menu and buttons toggle.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; serviceBinding stays set, so onStart does not
            // bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound in each onStart and unbound in each onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The cache service is pointed at its data file, and the file carrying this screen's
            // name is passed to mergeAndDelete, before the sync task starts reading cache state.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio589064_cache.dat");
            // The task reads the activity through its activity field, so the field is set before
            // execute; a new task starts on each connection.
            cacheTask = new CacheSyncTask(); cacheTask.activity = Audio589064.this; cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /** Blinks the current time text while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the current time text and then flips it, so the text
        // alternates between shown and hidden while paused; stopBlinking stops the timer and
        // forces it visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, shows it, and reposts itself after one second only while the
        // service reports playing, so the loop ends by itself after a pause or stop. A position of
        // -1 means no position and is shown as 0:00.
        @Override
        public final void run() {
            // onStop sets seekBar to null, which ends a loop already posted on the old view.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // updatePlaybackControls removes pending posts of this runnable before
                        // starting it, so only one loop runs at a time.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Gets a string representing the details such as title, artist, and so on of an item.
     * @param item
     * @return
     */
    private String getTrackDescription(AudioItem item) {
        // Builds the share text for an item: the title, then the artist, year and album that are
        // present in parentheses separated by commas, then the URL for remote items; without a
        // title the URL alone is used. Example: title "Song", artist "A", empty year, album "B"
        // and a local file give "Song (A, B)" before wrapping. The result is empty when the item
        // is null or has neither title nor URL, and callers then substitute the source name.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;

                String artist = item.artist;
                String year = item.year;
                String album = item.album;

                // Null and empty strings are treated alike for each detail.
                boolean haveArtist = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }

                boolean haveYear = false;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }

                // Append the available details in parentheses.
                if (haveArtist || haveYear || haveAlbum) {
                    // Only present details are joined, so no leading or doubled commas appear;
                    // year "2001" and album "B" without an artist give " (2001, B)".
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveYear) {
                            description += ", " + year;
                        }
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                    } else if (haveYear) {
                        description += year;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                    } else if (haveAlbum) {
                        description += album;
                    }

                    description += ")";
                }

                // A remote item also gets its URL appended after one space, so the shared text
                // names where the track comes from.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.url;
                }
            } else {
                // Use the URL if there is no title.
                String url = item.url;
                // With no title, the URL stands alone and is not added a second time for remote
                // items.
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }

        // The result is wrapped in the listening_to string, unless the description is empty.
        if (description.length() > 0) {
            // Wrapped with the listening_to format string; an empty description stays empty so the
            // caller can tell nothing was found.
            description = getString(R.string.listening_to, description);
        }

        return description;
    }

    
    /**
     * Asks the playlist manager to load the saved playlist.
     * @param lifetime
     *   Maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long lifetime) {
        // Asks the playlist manager service to load the saved JSON playlist; the answer arrives
        // later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the
        // latter starts an expansion. onCreate passes 0 as the age limit when the track info
        // dialog was open or pending, and one day otherwise.
        Intent intent = 
            new Intent("ma.music.NCS.mp3.Audio589064.PlaylistManager.action.LOAD", null, Audio589064.this, Audio589064_PlaylistManager.class);

        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589064_playlist.json");
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetime);
        startService(intent);
    }

    /**
     * Requests the storage permission needed to set a track as a particular sound type.
     * @param requestCode Request code (1 ringtone, 2 notification sound, 3 alarm sound).
     * @param position Index of the track in the playlist.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        // The request is stored before any dialog because the permission answer comes back later
        // through dialog listeners or onRequestPermissionsResult, which read these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the request goes through the system prompt; the sound code
        // (1, 2 or 3) doubles as the permission request code so onRequestPermissionsResult can
        // tell which sound to set.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the explanation is shown first and the
            // permission is requested only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio589064.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                // The negative button and any other button both abandon the
                                // request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button also abandons the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt is shown directly and the fields stay
                // set until its answer arrives.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, so we can do what we need to do
            switch (requestCode) {
                // The request code maps to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION, 3 to TYPE_ALARM; other codes set nothing.
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is complete, so the pending fields return to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a permission request dialog.
     * @param msg
     * @param okListener
     * @param cancelListener
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The negative button is given okListener too; both permission flows tell the buttons
        // apart by the id passed to onClick, while the cancel listener handles the back key and
        // touches outside the dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
        .create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; playing
     * another playlist, paused or stopped all show the play button. Views are found lazily on
     * first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Returns true if the given URL differs from the last stream URL whose Shoutcast lookup failed,
     * false otherwise.
     */
    private boolean isNewBadUrl(String url) {
        // A null URL returns false, so a live stream without URL goes straight to an empty result.
        // Example: with lastBadUrl equal to the item URL, false is returned and no lookup is
        // started.
        return  url != null && !url.equals(lastBadUrl);
    }

    /** Returns true if the cached file with the given name exists. */
    private boolean cachedFileExists(String fileName) {
        // Returns false without a cache service or with a null or empty name before any file
        // system access; otherwise the cache service supplies the full path of the cached file.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Requests permission to change system sound settings.
     * @param requestCode Request code (1 ringtone, 2 notification sound, 3 alarm sound).
     * @param position Index of the track in the playlist.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Used when the app cannot change system settings: it explains why, then opens the system
        // write-settings screen with request code 50. onActivityResult with code 50 resumes the
        // pending request if the permission is now granted.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this package so the settings screen opens on this
                        // app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ma.music.NCS.mp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // fall through
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the toast object is created once with empty text and
        // then reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the current track if the service is
     * playing a playlist with the same id.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service while keeping its current
        // track. A service without a playlist receives the new one directly. When the service
        // playlist does not match the activity's playlist, the new one is handed over only if
        // isSamePlaylist holds; otherwise the method returns and the service keeps its own list.
        // The new playlist also takes the service's playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepare();

                // A service playlist that already matches needs no index transfer; the new
                // playlist keeps its own current index.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing some other playlist, so it is left untouched.
                        return;
                    }

                    // The service's current index is reused while it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // the same item and then by URL. Example: the current track sat at index 4 but
                    // the new list puts it at 6, so index becomes 6; if neither lookup finds it,
                    // index stays -1.
                    int index = svcPlaylist.getCurrentIndex();

                    // The position of the current item may have changed, so look it up again if needed.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist records the service's current state, so later saves carry it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Start position goes back to 0 so the next play does not resume from an old position.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTimeText(String time) {
        // The view is found on first use and kept; a layout without it makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Chooses the active tint: -1 means the text color of the toolbar theme, any other value is
     * used as given. The inactive tint is derived from the active one through the toolbar theme,
     * or equals it without a theme. With -1 and no toolbar theme, activeColor keeps its previous
     * value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Play, pause, previous, next, title and both time texts take the active tint; shuffle and
        // repeat start with the inactive tint until updateShuffleIndicator or
        // updateRepeatIndicator sets it from the mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the given track as a sound.
     * @param position
     * @param soundType
     *   Sound type (alarm, ringtone, and so on).
     */
    private void setTrackAsSound(int position, int soundType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid
        // and the item is not a live stream, showing a toast for the first check that fails. A
        // ringtone also needs telephony; notification and alarm sounds do not. The work itself
        // goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We have external storage available
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();

                    if (!isLiveStream) {
                        // Without telephony only the ringtone type is refused, with a toast.
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // Use the service to set the sound since UI is not required
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The receiver registered in onStart listens for this service's
                            // RINGTONE_SET and ERROR broadcasts.
                            intent.putExtra("ma.music.NCS.mp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("ma.music.NCS.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("ma.music.NCS.mp3.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName accepts the three RingtoneManager types used in this
                        // class; any other value would throw.
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // We don't have external storage available
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        // Found on first use and cached for later calls.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the AudioService with the playlist and starts playing the specified track.
     * @param position
     */
    private void playTrackAt(int position) {
        // Plays one track of this playlist: the local current index moves first, then, if the
        // adapter yields an item and the service is connected, the playlist is handed to the
        // service and a play intent carries the index. Without an adapter item or a service
        // nothing is sent, though the local index has already changed.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                // The play action and class come from the connected service, so the intent reaches
                // that same service.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind and onServiceConnected
                // refreshes the controls; when bound they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the name of the specified sound type.
     * @param type
     * @return
     */
    private String getSoundTypeName(int type) {
        // Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names;
        // any other value throws IllegalArgumentException.
        int textResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String text = getString(textResId);

        return text;
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup, so comparisons elsewhere work even when
        // no title view exists.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Posts a command to expand the playlist. 
     */
    private void expandPlaylist() {
        // Rebuilds the playlist through the playlist manager: a base automatic playlist with the
        // saved shuffle and repeat modes is published as the manager's current playlist, and an
        // EXPAND intent names the four resource arrays and the JSON file to save to afterwards.
        // PLAYLIST_EXPANDED later installs the manager's current playlist; the spinner started
        // here is stopped by that broadcast or by an expansion error or cancellation.
        Intent intent = new Intent(
            "ma.music.NCS.mp3.Audio589064.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
            Audio589064_PlaylistManager.class
        );
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same path as the playlist built in onCreate.
        builder.path = "Audio589064/playlist_1028202_532887_589064";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist basePlaylist = builder.build();

        // Published before the service is started; the receiver reads getCurrentPlaylist back
        // after the broadcast.
        Audio589064_PlaylistManager.setCurrentPlaylist(basePlaylist);

        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589064_track_files);
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589064_track_titles);
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589064_track_descriptions);
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589064_track_types);
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589064_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list as well; the EXPANDED
        // branch of the receiver does not save again.
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // Without the list view nothing happens, including pending auto-play.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call with this activity as click and context menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589064));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Restores the scroll position saved by savePlaybackState, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play runs only with a playlist and a connected service; otherwise
        // onServiceConnected handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only if the service is stopped, or paused on a different playlist, so a
                // session already playing, or paused on this list, is not restarted. Example:
                // autoPlayTrack 2 while the service plays another list does nothing but still
                // clears the flags.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                startPlaybackAfterLoad = false;
            } else if (startPlaybackAfterLoad) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }

                startPlaybackAfterLoad = false;
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // A fixed preference file name rather than getPreferences, so the stored shuffle and
        // repeat modes are not tied to this activity class.
        SharedPreferences prefs = getSharedPreferences("ma.music.NCS.mp3.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Gets the saved repeat mode.
     * @return
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads REPEAT_MODE with OFF as default. Enum.valueOf throws IllegalArgumentException for
        // a stored string that is not a constant name and never returns null, so the fallback
        // below runs only when no preferences object is available.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                // Fallback order: the local playlist's mode, then the service's mode, then OFF.
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }

        return mode;
    }

    /**
     * Gets the saved shuffle mode
     * @return
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same scheme as the repeat mode under key PLAYLIST_MODE with SEQUENTIAL as default; an
        // unknown stored name throws, and the playlist or service mode is consulted only without a
        // preferences object.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }

        return mode;
    }

    /**
     * Saves the list position and the playlist state to the activity preferences.
     */
    private void savePlaybackState() {
        // Saves the list position and playlist state to this activity's own preferences; runs in
        // onPause and before a refresh. Nothing is saved without a layout manager.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState and currentTrack are stored only when a playlist exists;
                        // commit writes synchronously, so the values are on disk before the call
                        // returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only with both objects present and the service holding the same playlist; seeking,
        // button states, broadcast handling and previous/next routing all depend on it.
        boolean playingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingPlaylist;
    }

    /**
     * Handles the result of the write settings screen.
     * @param requestCode
     * @param resultCode 
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; the
        // result code is ignored and the permission is checked directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Now we can do what we couldn't do before
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // With write-settings allowed, the request continues into the storage
                    // permission check and then sets the sound.
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // No permission, so clear pending requests
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings permission, so true is returned.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false, which hides and refuses the ringtone option.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private void startRefreshAnimation() {
        // Shows an indeterminate progress view in place of the refresh action. If the menu item
        // does not exist yet, the request is recorded so onCreateOptionsMenu can start it.
        boolean startLater = true;
        if (refreshMenuItem != null) {
            startLater = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }

        startProgressWhenActionReady = startLater;
    }

    void stopRefreshAnimation() {
        // Restores the normal refresh icon and drops any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenActionReady = false;
    }

    private void updatePlaybackControls() {
        // Rebuilds the control state from the service. The seek bar is looked up again on each
        // call because onStop clears it; a layout without a seek bar skips every update.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls reflect the service only while it plays this playlist; otherwise everything
            // resets to 0:00, the no_track title, the play button and a redrawn list.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // An unprepared service leaves the progress at 0 but keeps the bar enabled and the
                // listener set.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status was set,
                    // or the status is the no_track text, so an error message shown from a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String positionText;

                    // A position of -1 shows as 0:00 with progress 0; a duration of -1 likewise
                    // shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    String totalTimeText;

                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }

                    setTotalTimeText(totalTimeText);

                    // Any pending progress update is removed before a new one is posted, so
                    // repeated calls do not start parallel one-second loops.
                    if (audioService.isPlaying()) {
                        // Start updating the UI at one-second intervals.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. User drags seek the service only while this playlist is
                // playing, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String progressText = TimeFormatter.format(progress);
                                setCurrentTimeText(progressText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Leaves the time text visible when the controls reset.
                stopBlinking();
                
                // Redraws the list so row state follows the service; recyclerView must already be
                // set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posts a command to save the current playlist.
     */
    private void savePlaylist() {
        // Asks the playlist manager to save the current playlist to the JSON file; no playlist
        // means nothing to save. The manager is given the playlist published just before
        // startService, and its PLAYLIST_SAVED broadcast needs no action here.
        if (playlist == null) return;
        Intent intent = new Intent(
            "ma.music.NCS.mp3.Audio589064.PlaylistManager.action.SAVE", null, Audio589064.this, 
            Audio589064_PlaylistManager.class
        );
        intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589064_playlist.json");

        Audio589064_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    void stopBlinking() {
        // Forcing the text visible keeps a stop in mid-blink from leaving the time hidden; nothing
        // happens before the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the indicator with the active color and keeps its drawable; SEQUENTIAL and
        // other values reset the shuffle drawable with the inactive color.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            final int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the playlist shuffle mode.
     * @param mode
     * @param msg
     *   Message to show to the user, or null for no message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Applies the mode to the local and service playlists, redraws the list, persists it under
        // PLAYLIST_MODE and shows msg when given. Turning shuffle on reshuffles the local list.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // The service list is reshuffled only when its order differs from the local one; when
            // it is the same instance, adopted in onServiceConnected, the local shuffle already
            // changed it.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = false;
                if (playlist != null) {
                    isSame = svcPlaylist.hasSameOrder(playlist);
                }

                if (!isSame) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Persisted so getSavedShuffleMode, the toggle button and the options menu agree after a
        // restart.
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Picks drawable and tint from the mode: OFF shows the plain repeat icon in the inactive
        // color, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the active
        // color. Other values show the plain icon inactive and return early.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            final int color;

            // Show the repeat indicator.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode for the playlist.
     * 
     * @param mode
     * @param msg
     *   Message to show to the user, or null for no message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Applies the mode to the service, the local playlist and the indicator, persists it under
        // REPEAT_MODE, and shows msg when given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * This method is called when the track in the list is clicked.
     */
    @Override
    public final void onTrackClick(final int index) {
        // Negative indices such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * This method is called when the context menu of a track item is created.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int adapterIndex) {
        // Builds the long-press menu for a row. Each entry's group id selects the action and its
        // item id carries the row index, which onContextItemSelected decodes: 6 info, 1 ringtone,
        // 2 notification sound, 3 alarm sound, 4 share. Nothing is added for an index outside the
        // playlist.
        if (playlist != null) {
            boolean indexInRange = playlist.isValidIndex(adapterIndex);
            if (indexInRange) {
                AudioItem item;
                item = playlist.getItem(adapterIndex);

                if (item != null) {
                    // The header shows the track title; the info entry is added only when the row
                    // has an item.
                    menu.setHeaderTitle(item.title);

                    menu.add(
                         6,
                         adapterIndex,
                         0, 
                         R.string.audio_context_menu_track_info
                    );                      
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    boolean hasPhoneService = hasPhoneService();
                    // The ringtone entry is offered only on devices with telephony, matching the
                    // check in setTrackAsSound.
                    if (hasPhoneService) {
                        menu.add(
                            1,
                            adapterIndex,
                            0,
                            R.string.audio_context_menu_ringtone
                        );
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(
                        2, 
                        adapterIndex, 
                        0, 
                        R.string.audio_context_menu_notification_sound
                    );                      
                }

                if (alarmMenuEnabled) {
                    menu.add(
                        3, 
                        adapterIndex,
                        0, 
                        R.string.audio_context_menu_alarm_sound
                    );                      
                }

                if (shareMenuEnabled) {
                    menu.add(
                        4, 
                        adapterIndex, 
                        0, 
                        R.string.audio_context_menu_share
                    );                      
                }

                // Cache and playback entries, each only where its handler can act on this track.
                AudioListAdapter.addTrackActions(menu, adapterIndex, item, playlist, audioService, cacheService);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589064_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a resource array.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detailActivity = false;
        return detailActivity;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the theme name as given.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Implementation of OnClickListener for the button controls.
     */
    @Override
    public void onClick(View v) {
        // Dispatches the control buttons by view id; a null view is ignored.
        if (v != null) {
            int id = v.getId();

            // Play hands the local playlist to the service, replacing whatever it held, and starts
            // from the current index clamped to at least 0. Example: no current track (-1) starts
            // at index 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = Math.max(0, playlist.getCurrentIndex());
                    }
                    intent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this playlist is playing, the service moves to the previous track;
                // otherwise only the local current index moves back and the list is redrawn,
                // without starting playback.
                if (isPlayingPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // The local step is recorded as a manual advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the playlist, so it flips what the
                // indicator and menu show: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, msg);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step; other values do nothing.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                        break;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * This method is called when an option is selected from the track item context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        {
            // Item id holds the row index set in onTrackContextMenu, and the group id picks the
            // action. Each handled group returns true whether or not its action could run, for
            // example when the matching enable flag is false.
            int index = item.getItemId();

            if (index != RecyclerView.NO_POSITION) {
                switch (item.getGroupId()) {
                    case 6:
                        // Track info.
                        if (playlist != null) {
                            // The item is remembered and the progress dialog shown;
                            // onPrepareDialog for that dialog starts the actual info fetch.
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                boolean isLiveStream = selectedItem.type.isLiveStream();
                                gettingTrackInfo = selectedItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        return true;
                    // Setting a sound needs two permissions in turn: write-settings first, then
                    // storage through setSoundWithPermission.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                            return true;
                        }                             
                        return true;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                            return true;
                        }                             
                        return true;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                            return true;
                        }                             
                        return true;
                    case 4:
                        // Sharing uses the track description, or listening_to with the source name
                        // when the description is empty.
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null) {
                                    String shareText;
                                    shareText = getTrackDescription(selectedItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, SourceNames.getName(this, listenerSourceId));
                                    }
                                    
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }                           
                        }
                        return true;
                    // Download and play: builds a play intent for AudioService carrying the index,
                    // playlist id, manager prefix, title and a pending intent that reloads the
                    // playlist, wraps it in a PendingIntent, and hands that to the cache service
                    // with the download. Live streams and items that are not cacheable are
                    // skipped.
                    case 11:
                        // Download the track and play it when done.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null && selectedItem.isCacheable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own code from
                                    // RequestCodes.next(); with flags 0, an existing PendingIntent
                                    // with the same code and matching intent would be returned
                                    // with its old extras, so distinct codes keep these separate.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;
                                    String itemTitle = selectedItem.title;

                                    Intent intent = new Intent(
                                        "ma.music.NCS.mp3.audio.action.PLAY", 
                                        null, this, AudioService.class
                                    );

                                    intent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", index);
                                    intent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);

                                    if (currentPlaylist != null) {
                                        intent.putExtra("ma.music.NCS.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    intent.putExtra(
                                        "ma.music.NCS.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio589064_PlaylistManager.getActionPrefix()
                                    );

                                    if (itemTitle != null && !itemTitle.isEmpty()) {
                                        intent.putExtra("ma.music.NCS.mp3.extra.TITLE", itemTitle);
                                    }

                                    Intent loadIntent = Audio589064_PlaylistManager.createLoadIntent(
                                        Audio589064.this, "Audio589064_playlist.json"
                                    );
                                    PendingIntent loadPendingIntent = PendingIntent.getService(
                                        Audio589064.this, RequestCodes.next(), loadIntent, 0
                                    );

                                    intent.putExtra("ma.music.NCS.mp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                    PendingIntent pendingIntent = PendingIntent.getService(
                                        Audio589064.this, requestCode, intent, 0
                                    );
                                    // Without a bound cache service the same download goes out as
                                    // a DOWNLOAD intent with AUTOPLAY true and the play
                                    // PendingIntent as AUTOPLAY_INTENT.
                                    if (pendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(
                                                selectedItem.url, false, true, pendingIntent
                                            );
                                        } else {
                                            Intent downloadIntent = new Intent(
                                                "ma.music.NCS.mp3.AudioCache.action.DOWNLOAD", 
                                                null, getApplicationContext(), AudioCacheService.class
                                            );
                                            downloadIntent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", selectedItem.url);
                                            downloadIntent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }
                                    } else {
                                        Toast.makeText(
                                            Audio589064.this, R.string.error_unable_to_start_audio_service, 
                                            Toast.LENGTH_LONG
                                        ).show();
                                        return true;
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                            }
                        }
                        return true;
                    // Download only: same checks as above, with AUTOPLAY false in the fallback
                    // intent.
                    case 12:
                        // Download the track.
                        if (playlist != null) {
                            AudioItem listItem = null;

                            listItem = playlist.getItem(index);
                            if (listItem != null && listItem.isCacheable()) {
                                if (!listItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(listItem.url);
                                    } else {
                                        Intent intent = new Intent(
                                            "ma.music.NCS.mp3.AudioCache.action.DOWNLOAD", 
                                            null, getApplicationContext(), AudioCacheService.class
                                        );
                                        intent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", listItem.url);
                                        intent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY", false);

                                        startService(intent);
                                    }
                                }
                            }
                        }
                        return true;
                    case 13:
                        // Cancel the download.
                        if (playlist != null && cacheService != null) {
                            // Cancelling requires a bound cache service; without one nothing
                            // happens.
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.url);
                            }
                        }
                        return true;
                    // Groups 14 and 15 both start playing the row.
                    case 14:
                        // fall through
                    case 15:
                        playTrackAt(index);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause applies only when the row is the current track of the playlist the
                    // service is playing; the start position is reset before the pause intent is
                    // sent.
                    case 16:
                        if (audioService != null) {
                            boolean isPlayingSelectedItem = false;

                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                isPlayingSelectedItem = playlist.isCurrentIndex(index);
                            }

                            if (isPlayingSelectedItem) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);

                                Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass()
                                );
                                startService(intent);

                                return true;
                            }                             
                        }
                        return true;
                    // Stop follows the same rule as pause: only for the current track of the
                    // playlist the service is playing.
                    case 17:
                        if (audioService != null) {
                            boolean isPlayingSelectedItem = false;

                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                isPlayingSelectedItem = playlist.isCurrentIndex(index);
                            }

                            if (isPlayingSelectedItem) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);

                                Intent intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass()
                                );
                                startService(intent);

                                return true;
                            }                             
                        }
                        return true;
                    case 18:
                        // Reset the playback position of the track.
                        if (audioService != null && playlist != null) {
                            // For the current track of the playing playlist the service seeks to 0
                            // and the cache progress is reset; for other rows only the cache
                            // progress is reset, which needs a bound cache service. The list is
                            // redrawn when anything changed.
                            boolean changed = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getTrackUri(index), 0);
                                }

                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(index), 0);

                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    case 19:
                        // Delete the cached file.
                        if (playlist != null) {
                            AudioItem listItem = null;

                            // Deletes the cached file through the bound service, or with a DELETE
                            // intent when not bound.
                            listItem = playlist.getItem(index);
                            if (listItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteDownload(listItem.url);
                                } else {
                                    Intent intent = new Intent(
                                        "ma.music.NCS.mp3.AudioCache.action.DELETE", 
                                        null, getApplicationContext(), AudioCacheService.class
                                    );
                                    intent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", listItem.url);

                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
            }

            // NO_POSITION (-1) reaches the superclass unhandled.
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, listeners and the list, restores dialog and menu state, then obtains the
        // playlist: from resources when it cannot be expanded, otherwise by asking the playlist
        // manager to load it unless the manager is already loading. Services are not bound here;
        // onStart does that.
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(Audio589064.this);

        setToolbarTitle(R.string.Audio589064_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated root has in its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            // A stub that inflates nothing is hidden.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The stop button is optional in the layout and wired only when present.
        View stop = findViewById(R.id.stop); if (stop != null) stop.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the list's own size does not depend on its contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listenerSourceId == -1) {
            // The default source id feeds the fallback share text.
            listenerSourceId = SourceNames.getDefaultSourceId(this);
        }

        boolean savedInfoVisible;

        if (savedInstanceState != null) {
            savedInfoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedInfoVisible;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch still running at recreation counts as a visible dialog when choosing the
            // playlist age limit below.
            if (gettingTrackInfo != null) {
                savedInfoVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedInfoVisible = false;
        }

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            // AutoPlayTrack is honored only on a fresh start; after recreation it is -1 so
            // rotating the screen does not play the track again.
            autoPlayTrack = savedInstanceState == null ? receivedIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = receivedIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackAfterLoad = false;

        if (!Audio589064_PlaylistManager.isLoading(this)) {
            // The playlist manager is not loading.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio589064_track_types, R.array.Audio589064_track_files);

            // Expandable playlists get the refresh action and are loaded from the saved JSON file;
            // the playlist stays null until PLAYLIST_LOADED arrives.
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // The playlist lifetime is one day (DateUtils.DAY_IN_MILLIS). When the track
                // info dialog was open or pending before recreation, a max age of 0 is passed
                // instead.
                long playlistLifetime = 0L;
                if (!showingTrackInfo && !savedInfoVisible) {
                    playlistLifetime = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(playlistLifetime);
            } else {
                // Build the playlist from the resources.
                Playlist.Builder builder = 
                    new Playlist.Builder(this);
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved modes and shown at once.
                builder.path = "Audio589064/playlist_1028202_532887_589064";
                builder = builder.addTracks(
                    this, R.array.Audio589064_track_files, R.array.Audio589064_track_titles, 
                    R.array.Audio589064_track_descriptions, R.array.Audio589064_track_types

                );
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is still loading, a fresh start works out the flags; after
            // recreation the saved flags stay. An expansion in progress restarts the spinner.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio589064_track_types, R.array.Audio589064_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio589064_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust music playback volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is read once at creation.
            displayRotation = display.getRotation();
        }

        // Initial tints come from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the dialogs shown with showDialog; their content is filled each time in
        // onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is inflated with each new dialog and kept in trackInfoView so
                // onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio589064.this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Hide the track info.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Hide the track info.
                            showingTrackInfo = false;
                        }
                    })
                ;

                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                Dialog dialog = builder.create();

                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                // Show a progress dialog.
                ProgressDialog progress = new ProgressDialog(this);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog creates and prepares a new one; with no task running,
                // cancel only hides it.
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an always-visible action or removed; the refresh item is kept only
        // when needRefreshAction is set, and a deferred spinner starts here once the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again when the superclass signals a delayed ad load.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));                
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the pending item and service reference; unbinding
        // and receivers were already handled in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; anything else goes to the superclass. Repeat choices set
        // repeatMode and are applied once after the chain.
        final int id = item.getItemId();
        boolean handled = false;

        Playlist.RepeatMode repeatMode = null;
        if (id == R.id.goto_current_track) {
            // Scrolls to the current track, or shows a toast when there is none.
            if (playlist != null && playlist.getCurrentIndex() >= 0) recyclerView.scrollToPosition(playlist.getCurrentIndex());
            else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the playlist is rebuilt so
            // refreshPlaylistAdapter can restore it.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            // Repeat choices take effect only with a playlist loaded.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
            }
        } else if (id == R.id.share) {
            String shareText;
            // Prefers the service's now-playing text while it is prepared; a current remote item
            // also adds its URL. Example: text "Song" and a remote item give listening_to applied
            // to "Song", then a space and the URL. Without a prepared service, the local current
            // track's description is used.
            if (audioService != null && audioService.isPrepared()) {
                String text = audioService.getNowPlayingText();
                shareText = "";

                // If we have a title, use it.
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, text);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getTrackDescription(playlist.getCurrentItem());
            } else {
                shareText = "";
            }

            // Nothing to describe falls back to listening_to with the source name.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, SourceNames.getName(this, listenerSourceId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // Menu shuffle choices show no toast, unlike the indicator button.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (repeatMode != null) {
            setRepeatMode(repeatMode, null);
            handled = true;
        }

        if (!handled) {
            // If we didn't handle the menu item, let the superclass do so.
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                // Not handled.
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saves list position and playlist state each time the activity leaves the foreground.
        super.onPause();

        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it when the activity is kept
        // across a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, or for the progress dialog starts the
        // fetch that will fill them. For each section an empty or missing value hides heading,
        // divider and text, and a present value shows all three.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        // A missing title is shown as the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(text);
                    }

                    {
                        View heading = null;
                        View line = null;
                        TextView textView = null;

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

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

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is posted so it is applied after the
                                // dialog content has been laid out.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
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
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for gettingTrackInfo when the progress dialog is prepared. Live
            // streams use OnlineInfoTask, local assets AssetInfoTask, and other items
            // HtmlInfoTask; each result ends in the track info dialog.
            if (gettingTrackInfo != null) {
                final AudioItem item = gettingTrackInfo;

                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.url)) {
                        gettingTrackInfo = item;

                        // Live streams are fetched only when their URI differs from lastBadUrl.
                        // Otherwise the dialog opens with an empty lookup result and no network
                        // call.
                        InfoListener infoResultListener = new InfoListener() {
                            @Override
                            public void onInfoFetched(Object result) {
                                // The result is cast to StreamInfo and shown with the item.
                                showTrackInfo(item, (StreamInfo) result);
                            }
                        };

                        // The running task is stored so cancelling the progress dialog or
                        // onDestroy can cancel it.
                        OnlineInfoTask metadataTask = new OnlineInfoTask(infoResultListener);
                        infoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        // A URL that failed before shows the dialog with the empty result and no
                        // network call.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    // For non-live items the fetched AudioItem fills the dialog; a result of any
                    // other type falls back to the original item's fields. The Shoutcast section
                    // is cleared and the scroll reset.
                    InfoListener infoResultListener = new InfoListener() {
                        @Override
                        public void onInfoFetched(Object info) {
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // instanceof is false for null, so a null result also uses the
                            // original item.
                            AudioItem source = info instanceof AudioItem ? (AudioItem) info : item;
                            trackInfoTitle = source.title;
                            trackInfoArtist = source.artist;
                            trackInfoAlbum = source.album;
                            trackInfoYear = source.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = source.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are opened from the playlist folder. Example: folder "tracks" and
                    // file "a.mp3" give "tracks/a.mp3"; a null or empty folder uses the file name
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoResultListener);
                        infoTask = assetTask;

                        try {
                            final String fileName;

                            fileName = item.url;

                            String assetPath = fileName;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                // Don't add a forward slash if there is no folder.
                                assetPath = folder + "/" + fileName;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            assetTask.execute(getAssets().openFd(assetPath));

                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the dialog is shown with a
                            // null result, posted through the handler so it runs after dialog
                            // preparation returns.
                            e.printStackTrace();

                            infoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items, such as remote files, fetch their details from the URL.
                        HtmlInfoTask remoteTask = new HtmlInfoTask(infoResultListener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.url);
                    }
                }
            } else {
                // Dismiss the progress dialog later.
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable once showDialog has finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Puts the info dialog back at the top the next time it is prepared.
     */
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * Shows the track info dialog for the specified item and Shoutcast result.
     *
     * @param item
     * @param result
     *
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // Clears fetch state at once, then does the dialog work in a runnable posted through the
        // handler. For a real StreamInfo result the title gets the current song title on a new
        // paragraph and a Shoutcast section lists status, listeners, peak, maximum and bitrate;
        // otherwise the title stays and that section is empty. Artist, album and year are cleared
        // in both cases.
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;
                    // StreamInfo.empty() is compared by identity and means "no Shoutcast data".
                    // Only a real result fills the listener and bitrate lines.
                    if (result != null && result != StreamInfo.empty()) {
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title keeps "Radio".
                        String line = System.getProperty("line.separator");

                        String title = null;
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + line + line + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        // A non-zero status reads as online. The five lines are joined with
                        // the platform line separator.
                        shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                line + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                line + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                line + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                line + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // Null or the empty marker leaves only the item title and no Shoutcast
                        // text.
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, not the stream result.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that produced no data records its URL, so the next info
                    // request for it skips the network lookup until the URL changes.
                    if (item.type.isLiveStream() && (result == null || result == StreamInfo.empty())) lastBadUrl = item.url;
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            // Checks the submenu entries that match the saved shuffle and repeat modes each time
            // the menu is shown; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
            // entry.
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu shuffleMenu = item.getSubMenu();

                if (shuffleMenu != null) {
                    int menuItemId;

                    Playlist.ShuffleMode mode = getSavedShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        menuItemId = R.id.shuffle_mode_off;
                    } else {
                        menuItemId = R.id.shuffle_mode_on;
                    }

                    MenuItem shuffleItem = shuffleMenu.findItem(menuItemId);
                    if (shuffleItem != null) {
                        shuffleItem.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu repeatMenu = item.getSubMenu();

                if (repeatMenu != null) {
                    int menuItemId = R.id.repeat_mode_off;
                    Playlist.RepeatMode mode = getSavedRepeatMode();

                    switch (mode) {
                        case ONE_TRACK:
                            menuItemId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            menuItemId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }

                    MenuItem repeatItem = repeatMenu.findItem(menuItemId);
                    if (repeatItem != null) {
                        repeatItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the callback from when the user responds to the permission dialog.
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission. A grant sets the pending track as the
        // matching sound; a denial or empty result array does nothing. Other codes go to the
        // superclass, and the pending fields are reset in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: a stored EXPANDED status expands again, SAVED reloads
        // the saved file with a one-day age limit, and other statuses leave the playlist alone.
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistResult pmStatus = Audio589064_PlaylistManager.readStatus(Audio589064.this);

            if (pmStatus == PlaylistResult.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistResult.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog state, the last failing stream URL, menu flags and title text; onCreate
        // reads them back under the same keys.
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running, so onCreate reads null
        // otherwise.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the view only while the dialog is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the cache service and the player service, reads the player type, registers
        // receivers for the audio service, cache, ringtone service and playlist manager, then
        // refreshes the controls. Each bind and registration is undone in onStop.
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the service so the service can continue playing when we exit the activity.
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so a second onStart before onStop does not bind again.
            serviceBinding = true;

            Intent intent = new Intent("ma.music.NCS.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        
        // Registered only while null; onStop unregisters and clears it, so at most one
        // registration exists.
        if (audioServiceReceiver == null) {
            // Register for broadcasts from the audio service.
            IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.broadcast.STATE_CHANGED");
            filter.addAction("ma.music.NCS.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.music.NCS.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("ma.music.NCS.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("ma.music.NCS.mp3.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            // Register for broadcasts from the ringtone service.
            IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.music.NCS.mp3.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are refreshed right away; until the player connects they show the no-track
        // state.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
        // both services and unregisters the receivers.
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio589064_PlaylistManager.isBusy(Audio589064.this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens if a connection completed or is still pending. serviceBinding is
        // reset too, so onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbinding covers both a completed and a still-pending connection; both flags are
            // cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is unbound unconditionally because onStart binds it each time.
        unbindService(cacheConnection); cacheBound = false;
        stopBlinking();

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // Dropping the cached views makes the next updates look them up again and ends a running
        // progress loop, which checks seekBar.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is removed; an expansion still running restarts it on the next
        // creation through the isExpanding check.
        stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        // A swatch color of -1 leaves the controls background unchanged; the text color is passed
        // on, and -1 there means the theme color.
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout providing the list, the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR actions.
     */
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
     * Handles receiving broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies playlist manager results. LOADED and EXPANDED install the manager's current
            // playlist with the saved modes; NOT_LOADED starts an expansion; SAVED needs nothing;
            // ERROR stops the refresh spinner when expansion failed or was cancelled.
            final String action = intent.getAction();

            if ("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Associate the loaded playlist with the service if it has none or the same one.
                boolean serviceNeedsData = true;
                
                // Decided before the playlist is replaced: the service needs this playlist only if
                // it is connected and holds no playlist or the same one as the old local playlist.
                // Example: a service playing another list gives false, so the service keeps its
                // own.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceNeedsData = false;
                }
                
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                // A missing manager playlist leaves everything as it was.
                Playlist basePlaylist = Audio589064_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    playlist = basePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before refreshPlaylistAdapter, whose auto-play
                    // check compares with the service playlist as it stands after the sync.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist is saved again through the manager.
                    savePlaylist();

                    // When serviceNeedsData holds, the service is given the playlist directly with
                    // start position 0, whether or not the sync above already did so.
                    if (serviceNeedsData) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    final boolean playingPlaylist = audioService != null && isPlayingPlaylist();

                    // A paused session of this playlist resumes blinking.
                    if (playingPlaylist) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We couldn't load the playlist, so post a command to expand the playlist.
                expandPlaylist();
            } else if ("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Associate the expanded playlist with the service if it has none or the same one.
                boolean serviceNeedsData = true;
                
                // Same decision as for LOADED; the expanded list is not saved here, and the
                // spinner stops even when no playlist was produced.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceNeedsData = false;
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                Playlist basePlaylist = Audio589064_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    playlist = basePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (serviceNeedsData) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                stopRefreshAnimation();
            } else if ("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("ma.music.NCS.mp3.Audio589064.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names the PlaylistResult; saving and loading errors need no
                // action here.
                String statusText = intent.getStringExtra("ma.music.NCS.mp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be one of the PlaylistResult constant names. valueOf
                    // throws IllegalArgumentException on any other string. Only an expansion error
                    // stops the refresh animation, since only expansion starts it.
                    PlaylistResult status = PlaylistResult.valueOf(statusText);

                    switch (status) {
                        case ERROR_SAVING:
                            // fall through
                        case ERROR_LOADING:
                            break;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:                   
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache broadcast redraws all rows; this relies on the adapter already being set.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Updates the user interface on broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast while the service is not playing this playlist, then handles
            // STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR; TRACK_CHANGED
            // needs nothing.
            final String action = intent.getAction();
            boolean isCurrentPlaylist = true;

            if (!isPlayingPlaylist()) {
                isCurrentPlaylist = false;
            }

            if (!isCurrentPlaylist) {
                return;
            }

            if ("ma.music.NCS.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("ma.music.NCS.mp3.extra.STATE");
                int broadcastPlayerType = intent.getIntExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);
                // stateText must be a PlaybackState constant name; Enum.valueOf throws for other
                // strings and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {                                        
                    case Playing:
                        // Playing refreshes all controls, which also restarts the one-second
                        // progress loop, and stops the pause blink.
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    case Stopped:
                        // Stopped resets position and time, shows play, stops blinking, and blanks
                        // the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button with
                        // the position at 0.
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
                    case Paused:
                        // Paused shows play and starts blinking the time text.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // Each state change redraws the list so rows follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ma.music.NCS.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0 when absent.
                    int position = intent.getIntExtra("ma.music.NCS.mp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("ma.music.NCS.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayString = intent.getStringExtra("ma.music.NCS.mp3.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text arriving while stopped is blanked
                // unless the title already reads no_track.
                if (displayString == null || displayString.length() == 0) {
                    displayString = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            displayString = "";
                        }
                    }
                }
                setTrackTitle(displayString);
            } else if ("ma.music.NCS.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("ma.music.NCS.mp3.broadcast.ERROR".equals(action)) {
                // The error text replaces the title when present.
                String errorMessage = intent.getStringExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Checks the track cache data in a background thread. 
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose fields the task reads; set by the creator before execute.
         */
        Audio589064 activity;

        /**
         * Runs off the main thread and reconciles cache records for each playlist item: pinned
         * entries whose file is gone lose the pin, downloaded entries with a file get pinned and
         * without one are reset to NONE, queued entries resume downloading when auto-download is
         * on, and stale playing or streaming marks become STOPPED. With a connected player the
         * current item's record also mirrors the player state. The loop checks isCancelled on each
         * item so onStop can stop it, and the result tells whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean processedAnyCachedData = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Get the current item in case it is the track we are playing.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.url;
                            boolean isItemPlaying = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A pinned entry whose file is gone loses its pin. When caching is
                                // disabled, the file counts as missing, so pins are also cleared
                                // then.
                                if (cacheItem.saved) {
                                    // This file is pinned.
                                    boolean fileExists = false;

                                    // With caching disabled the file is treated as missing, so
                                    // pins are dropped.
                                    if (cacheEnabled) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (!fileExists) {
                                        // The pinned file is missing, so clear the pinned flag.
                                        activity.cacheService.setSaved(uri, false);
                                        processedAnyCachedData = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (cacheEnabled) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    processedAnyCachedData = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads resume only with auto-download on, and never
                                // for live streams or items that are not cacheable.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume downloading.
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.url);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || 
                                           cacheState == CacheItem.CacheState.STREAMING) 
                                {
                                    // An item marked as playing that is not the current item is now stopped. 
                                    if ((!playingPlaylist) || !isItemPlaying) {
                                        // A playing or streaming mark on anything other than the
                                        // service's current item of this playlist is turned into
                                        // STOPPED.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        processedAnyCachedData = true;
                                    }
                                }
                            }

                            if (playingPlaylist) {
                                if (isItemPlaying) {
                                    // Match the cache state to the player state.
                                    CacheItem.CacheState newState = null;
                                    // Playing maps to STREAMING or PLAYING by whether the service
                                    // streams, paused maps to PAUSED; other player states leave
                                    // the record unchanged.
                                    boolean updateCacheState = false;

                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }

                                        updateCacheState = true;
                                    } else if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                        updateCacheState = true;
                                    }

                                    if (updateCacheState) {
                                        activity.cacheService.setStatus(uri, newState);
                                        processedAnyCachedData = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // We don't have a service connection, so we'll sync with what we know.
                    int count = activity.playlist.size();

                    // Without a player connection only the pin and downloaded checks run; playing
                    // marks and queued downloads are left as they are.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.url;
                            boolean refreshItem = false;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.saved) {
                                    // This file is pinned.
                                    boolean fileExists = false;

                                    if (cacheEnabled) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (!fileExists) {
                                        // The pinned file is missing, so clear the pinned flag.
                                        activity.cacheService.setSaved(uri, false);
                                        refreshItem = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (cacheEnabled) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshItem = true;
                                }
                            }

                            if (refreshItem) {
                                processedAnyCachedData = true;                   
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(processedAnyCachedData);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished without cancellation and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                RecyclerView list = this.activity.recyclerView;
                if (list != null) {
                    RecyclerView.Adapter adapter = list.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
