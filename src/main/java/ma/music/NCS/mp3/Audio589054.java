package ma.music.NCS.mp3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
 * The activity is its own click listener for every control button, and it receives row clicks and
 * context menu requests from AudioListAdapter through the two listener interfaces.
 */
public class Audio589054 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioTrackClickListener, AudioListAdapter.AudioTrackContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether a parent
	 * activity can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

	/**
	 * The three REQUEST_PERMISSION_SET_* values serve both as runtime permission request codes and
	 * as the dialog types in saveWithPermission, where they map to RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM in that order.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
	/**
	 * Request code for startActivityForResult on the system write-settings screen;
	 * onActivityResult matches on it to resume a pending sound request.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS_WRITE_PERMISSION = 50;

	/**
	 * Stays -1 until onCreate asks SourceNames for a default; share actions use the matching
	 * source name when no track text can be built.
	 */
	int defaultSourceId = -1;
	/**
	 * Both hold -1 when nothing is pending. They carry the requested sound type and track index
	 * across the confirmation dialog, the permission prompt and the settings screen, and every
	 * exit path resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, which only swaps its text before
	 * showing it again.
	 */
	private Toast toast = null;

	/**
	 * Defaults until applyTheme runs; accentColor tints the transport controls and times,
	 * tintColor the shuffle and repeat indicators while they are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 * bindPending marks a bindService call that has been issued, so onStart and playTrack do not
	 * bind a second time, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate the context menu entries and the share options item; the context item
	 * handler checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set when the activity hands over a non-configuration instance, cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Flipped on every blink tick, so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables from info
	 * callbacks run there and can touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh start, -1 when none. It is
	 * consumed once, either by onServiceConnected or by refreshAdapter, whichever sees both a
	 * playlist and the service.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	/**
	 * True while dialog 2 is on screen; it is saved in the bundle so the dialog contents can be
	 * rebuilt after recreation, and it also forces a zero max age when the playlist is loaded.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists, and saved in the
	 * bundle under "StatusText".
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * The running cache reconciliation; onStop cancels it so it stops walking the playlist once
	 * the activity is hidden.
	 */
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Options menu item whose action view becomes a spinner while the playlist expands; null until
	 * onCreateOptionsMenu runs, and null for good when the playlist is not refreshable.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when progress is requested before refreshItem exists, so onCreateOptionsMenu can show
	 * the spinner once the menu is built.
	 */
	private boolean refreshing;
	private boolean refreshable;
	private boolean playlistExpandable;
	/**
	 * Location of a live stream for which no stream info came back; onPrepareDialog skips fetching
	 * that location again. It is volatile so a write made on one thread is visible to reads on
	 * another.
	 */
	volatile String lastBadUrl;
	/**
	 * Vertical scroll offset of the track info dialog, restored after recreation and reset to 0
	 * for each newly shown track.
	 */
	int scrollY;
	/**
	 * The text shown by dialog 2; onPrepareDialog hides each section whose field is null or empty,
	 * and all of them are saved in the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View infoView;
	/**
	 * The track whose info is being fetched, or null when no lookup is pending;
	 * onSaveInstanceState stores it so a recreated activity knows a lookup was under way.
	 */
	AudioItem trackInfoItem;
	InfoTask infoTask;
	private LocalBroadcastManager broadcastManager;
	private boolean autoPlayFirst;
	/**
	 * The activity's playlist; when the service already holds the same playlist, the service's
	 * instance replaces it so both share one current index and order.
	 */
	private Playlist playlist;
	private AudioCacheManager cacheManager;

	/**
	 * Views cached on first lookup; onStop drops titleView and seekBar so the next update looks
	 * them up afresh.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// On connection the activity either adopts the service's playlist, when it is the same
		// one, or hands its own playlist to a service that has none, and then starts any pending
		// auto-play.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the null checks that follow cover a
			// reference that has already been cleared.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before any auto-play so the seek bar, times and buttons first reflect whatever
			// the service is already doing.
			updateControls();
			// A paused track from this same playlist makes the current time blink, as the Paused
			// broadcast would.
			if (audioService != null && isCurrentPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Same playlist: the service's instance becomes the activity's, keeping the
					// service's current index and shuffle order, and the adapter is pointed at it
					// so highlighted rows match.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it receives this one,
					// starting from position 0 with resume turned off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				// An explicit track from the intent wins over autoPlayFirst; both are cleared so
				// playback is started only once per request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the old instance until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio589054_cache.dat");
			// The task's activity field is assigned before execute because doInBackground reads
			// the playlist and both services through it.
			cacheTask = new CacheSyncTask(); cacheTask.activity = Audio589054.this; cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache service reference itself is kept; only the bound flag and cacheManager are
			// cleared.
			cacheManager = null;
		}
	};

	// Toggles the current time text on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current timeVisible value and then flips it, so consecutive
			// ticks alternate; stopBlink forces the view back to VISIBLE afterwards.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the text then shows "0:00"
					// rather than a formatted negative time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track. Example: title "Song", album "A", no artist, year
	 * "2001" gives "Song (A, 2001)". A remote item gets a space and its location appended. With no
	 * title, the location alone is used. The text is wrapped in R.string.listening_to, and is empty
	 * when there is neither.
	 */
	private String describeTrack(AudioItem item) {
		// Builds the bracketed part by joining whichever of album, artist and year are non-empty
		// with ", ". For example, no album, artist "B" and year "1999" give "Song (B, 1999)", and
		// only a year of "1999" gives "Song (1999)".
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAny = hasAlbum || hasArtist || hasYear;

				String trackInfo = title;
				if (hasAny) {
					trackInfo = title + " (";
					if (hasAlbum) {
						trackInfo = trackInfo + album;
						if (hasArtist) {
							trackInfo = trackInfo + ", " + artist;
							if (hasYear) {
								trackInfo = trackInfo + ", " + year;
							}
						} else if (hasYear) {
							trackInfo = trackInfo + ", " + year;
						}
					} else if (hasArtist) {
						trackInfo = trackInfo + artist;
						if (hasYear) {
							trackInfo = trackInfo + ", " + year;
						}
					} else if (hasYear) {
						trackInfo = trackInfo + year;
					}
					trackInfo = trackInfo + ")";
				}
				if (item.isRemote()) {
					// The title is non-empty on this branch, so the separating space is always
					// added before the location.
					description = trackInfo + (trackInfo.length() > 0 ? " " : "") + item.url;
				} else {
					description = trackInfo;
				}
			} else {
				// Without a title only the location is used; with neither, description stays empty
				// and the method returns "".
				String location = item.url;
				if (location != null && location.length() > 0) {
					description = item.url;
				}
			}
		}
		// R.string.listening_to is used as a format string with the description as its single
		// argument.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * dialogType is one of the REQUEST_PERMISSION_SET_* codes, and trackIndex is the playlist
	 * index. They are kept in pendingRequestCode and pendingTrackIndex until the permission
	 * result arrives.
	 */
	private void saveWithPermission(int dialogType, int trackIndex) {
		// The values are stored first because both the rationale dialog and
		// onRequestPermissionsResult read them back later instead of taking parameters.
		pendingRequestCode = dialogType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// When storage permission is missing, the user sees a rationale dialog or the system
		// prompt, and the sound is set later in onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request),
									new DialogInterface.OnClickListener() {
										public final void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													// pendingRequestCode is passed as the request code,
													// so the permission result arrives under the same
													// REQUEST_PERMISSION_SET_* value.
													ActivityCompat.requestPermissions(Audio589054.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													pendingRequestCode = -1;
													pendingTrackIndex = -1;
													break;
												default:
													pendingRequestCode = -1;
													pendingTrackIndex = -1;
													break;
											}
										}
									},
									new DialogInterface.OnCancelListener() {
										public final void onCancel(DialogInterface dialog) {
											pendingRequestCode = -1;
											pendingTrackIndex = -1;
										}
									});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, dialogType);
			}
		} else {
			// Permission has already been granted
			switch (dialogType) {
				// Permission is already granted, so the sound is set immediately; any other
				// dialogType falls through and sets nothing, and the pending state is cleared
				// either way.
				case REQUEST_PERMISSION_SET_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_SET_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its maximum age. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or as
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("ma.music.NCS.mp3.Audio589054.PlaylistManager.action.LOAD", null, this, Audio589054_PlaylistManager.class);
		serviceIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589054_playlist.json");
		serviceIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener btnListener,
										android.content.DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, btnListener)
				.setNegativeButton(android.R.string.cancel, btnListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears a pending info lookup without cancelling its task; resetTrackInfoScroll makes the
	 * next info dialog start at the top.
	 */
	void resetTrackInfo() { infoTask = null; trackInfoItem = null; }
	void resetTrackInfoScroll() { scrollY = 0; }
	/** Drops an earlier info dialog, so that showDialog(2) builds it anew for this track. */
	void prepareTrackInfo() { removeDialog(2); }

	/**
	 * Clears the lookup state at once, so a state save no longer records a pending lookup, then
	 * posts the dialog work to the main-thread handler because the listener may call in from
	 * elsewhere.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			final StreamInfo streamInfo = info;
			handler.post(new Runnable() {
				public final void run() {
					// Dismisses and discards the "getting track info" progress dialog before the
					// info dialog opens.
					removeDialog(3);
					String shoutcastInfo;
					// Both null and the shared empty instance, compared by reference, mean no
					// stream info: only the track title is shown and the stream section stays
					// hidden.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = track.title;
						shoutcastInfo = "";
					} else {
						String line = System.getProperty("line.separator");
						String songTitle = streamInfo.getSongTitle();
						if (songTitle.length() > 0) {
							// With a current song the title reads track title, a blank line, then
							// song title; for example "Radio" and "Tune" give "Radio", two line
							// separators, then "Tune".
							trackInfoTitle = track.title + line + line + songTitle;
						} else {
							trackInfoTitle = track.title;
						}
						// Status 0 shows the offline text and any other value the online text,
						// followed by listener counts, peak, maximum and bitrate, one per line.
						shoutcastInfo =
								getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + line +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + line +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for every track shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					scrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) builds the dialog through onCreateDialog the first time, and
					// onPrepareDialog fills it from the trackInfo fields on every show.
					showDialog(2);
					// A live stream that yielded no info records its location, so the next request
					// for it skips the network fetch and shows empty info at once.
					if (track.type.isLiveStream() && (streamInfo == null || streamInfo == StreamInfo.empty())) lastBadUrl = track.url;
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, redraws the list,
	 * stores the mode under "PLAYLIST_MODE" and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if(serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is not shuffled again when its order already matches the
			// activity's, which includes the case where both references are the same object just
			// shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// commit writes synchronously, so getShuffleMode, which reads this key, sees the new mode
		// straight away.
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and colours it with accentColor; SEQUENTIAL and any other
	 * mode reset the plain shuffle icon in tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = tintColor;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, updates the indicator, stores it
	 * under "REPEAT_MODE" and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
	 * and ALL_TRACKS the plain icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color = tintColor;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The colorPrimary filter set here is replaced by the accent filter after the
					// switch, so ALL_TRACKS ends up accent coloured and is told apart from OFF by
					// colour and from ONE_TRACK by icon.
					color = ThemeUtils.getColor(this, R.attr.colorPrimary);
					view.setColorFilter(color);
					color = accentColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible. Pause shows only when playing is true and
		// this activity's playlist is the one the service holds, so a service playing another list
		// leaves Play visible.
		boolean showPlay = false;
		boolean showPause = false;
		if (playing && isCurrentPlaying()) {
			showPause = true;
		} else {
			showPlay = true;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null location other than the one stored in lastBadUrl. A null location
	 * always gives false.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * the file at the service's path on disk, and CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package;
	 * onActivityResult, under REQUEST_SYSTEM_SETTINGS_WRITE_PERMISSION, continues with the pending
	 * request if the permission was granted.
	 */
	private void requestWriteSettings(int dialogType, int trackIndex) {
		pendingRequestCode = dialogType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											intent.setData(Uri.parse("package:ma.music.NCS.mp3"));
											startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_WRITE_PERMISSION);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											pendingRequestCode = -1;
											pendingTrackIndex = -1;
											break;
										default:
											pendingRequestCode = -1;
											pendingTrackIndex = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								public final void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							});
	}

	/**
	 * Null or empty text is ignored, so callers can pass an absent message.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing when there is no service or no new playlist. If the service holds no
		// playlist, newPlaylist is handed over directly without index matching.
		if (audioService != null && newPlaylist != null) {
			Playlist listFromService = audioService.getPlaylist();
			if (listFromService != null) {
				Playlist.prepare();
				// When the service's list matches neither the activity's current playlist nor the
				// new one, the method returns and the service keeps playing its own list.
				if (!listFromService.matches(playlist)) {
					if (!listFromService.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if it still points at the
					// service's current item; otherwise the item is found in newPlaylist by
					// identity and then by location, so a track at index 3 that moved to index 5
					// after reloading yields 5.
					int trackIndex = listFromService.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(listFromService.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem cur = audioService.getCurrentItem();
						if (cur != null) {
							trackIndex = newPlaylist.indexOf(cur);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(cur.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one outside newPlaylist leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state, so saveListPosition later records the real
				// state for the new list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * A value of -1 means no swatch, and the accent then comes from the toolbar theme's text
	 * colour when that theme attribute is set. tintColor is the toolbar theme's inactive variant
	 * of the accent, or the accent itself without such a theme.
	 */
	private void applyTheme(int colorFromSwatch) {
		if (colorFromSwatch == -1) {
			int toolbarThemeAttr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		} else {
			accentColor = colorFromSwatch;
		}

		tintColor = accentColor;
		int toolbarThemeAttr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), accentColor);
		}

		// Accent goes to play, pause, previous, next, the title and both times; the shuffle and
		// repeat indicators get tintColor until their update methods recolour them.
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(accentColor);
		}
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(accentColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(accentColor);
		}
	}

	private void setAsSound(int idx, int type) {
		// Needs mounted external storage, a playlist and a valid index. Live streams are rejected
		// with a message naming the sound type, and accepted items go to SetRingtoneService with
		// the item, the playlist folder and the sound type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(idx) ? playlist.getItem(idx) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are only handed over when isNotPhone() holds, which by its
						// code means a phone type other than PHONE_TYPE_NONE or no
						// TelephonyManager; notification and alarm sounds skip this check.
						if(isNotPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("ma.music.NCS.mp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("ma.music.NCS.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("ma.music.NCS.mp3.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Moves the playlist's current index first, even when no service is bound, then sends the play
	 * action with TRACK_INDEX and either binds the service or refreshes the controls.
	 */
	private void playTrack(int idx) {
		if (playlist != null) {
			playlist.setCurrentIndex(idx);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item is read from the adapter's list at the same index, so an index past the
		// adapter's list sends nothing to the service.
		AudioItem item = adapter != null ? adapter.getItem(idx) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", idx);
			startService(serviceIntent);
			// Dropping the cached title view makes updateControls fetch the now-playing text
			// again, since its title check tests for a null view.
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeLabel(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text still reaches
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String nowPlayingText) {
		statusText = nowPlayingText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(nowPlayingText);
		}
	}

	/**
	 * Registers an empty playlist shell carrying path, kind, current modes and owner class as the
	 * manager's current playlist, then asks the manager to fill it from the four resource arrays
	 * and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED or as an expansion
	 * error.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("ma.music.NCS.mp3.Audio589054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589054_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio589054/playlist_1028202_532887_589054";
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio589054_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589054_track_files);
		serviceIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589054_track_titles);
		serviceIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589054_track_descriptions);
		serviceIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589054_track_types);
		serviceIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589054_playlist.json");
		serviceIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to the
	 * "listIndex" saved by saveListPosition, and finally starts any pending auto-play once both
	 * playlist and service exist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Audio589054.this, this, this, playlist, R.layout.audio_list_row_audio589054));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int position = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(serviceList);
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist; a service playing, or paused on this
				// same playlist, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when playback is not started, so a later call
				// cannot start it unexpectedly.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				Playlist serviceList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(serviceList);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// With no auto-play request the method returns before autoPlayFirst is cleared.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Modes live in this named file, while the list position uses the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("ma.music.NCS.mp3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Enum valueOf never returns null and throws on an unknown stored name, so the fallback below
	 * only runs when the preferences are null, and then uses the playlist, the service, and
	 * finally OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sp = getPrefs();
		Playlist.RepeatMode mode = null;
		if (sp != null) {
			String playlistMode = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(playlistMode);
		}
		if (mode == null) {
			mode = playlist != null ? playlist.repeatMode :
					audioService != null ? audioService.getRepeatMode() :
							Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sp = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (sp != null) {
			String playlistMode = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(playlistMode);
		}
		if (mode == null) {
			mode = playlist != null ? playlist.shuffleMode :
					audioService != null ? audioService.getShuffleMode() :
							Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, along with the playlist's player
	 * state and current index, in the activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist is this activity's playlist, whether or not anything is
	 * playing.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From Android M the system write-settings permission must be checked; earlier versions need
	 * no grant, so true is returned.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * True when no TelephonyManager is returned or its phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNotPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present the spinner is shown at once and refreshing stays false; without
	 * it, refreshing records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshing = false;
	}

	/**
	 * Looks the seek bar up again each time. While this playlist is the service's, it enables
	 * seeking, loads duration and position once the service is prepared, starts the once-a-second
	 * updates and lets user drags seek; otherwise it resets everything to the no-track state.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no cached view, no status text, or
					// the no-track placeholder, so an error text set earlier is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
					if (audioService.isPlaying()) {
						// Removing pending callbacks first keeps a single progress chain even when
						// updateControls runs repeatedly.
						seekBar.removeCallbacks(progressRunnable); seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek, and only when this playlist is the service's; the time
					// text follows the drag either way.
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		if (playlist == null) return;
		Intent serviceIntent = new Intent("ma.music.NCS.mp3.Audio589054.PlaylistManager.action.SAVE", null, this, Audio589054_PlaylistManager.class);
		serviceIntent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589054_playlist.json");
		Audio589054_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Needs currentTimeView as well, since the text is forced back to VISIBLE so a blink cannot
	 * leave it hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null &&
			currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions are ignored; anything else goes straight to playTrack.
	 */
	@Override
	public final void onTrackClick(int pos) {
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the track index, which is
	 * how onContextItemSelected knows what to do and to which track; groups 1 to 4 and 6 are added
	 * here.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int idx) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(idx)) {
			item = playlist.getItem(idx);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled) {
				// The ringtone entry also needs isNotPhone(), matching the check in setAsSound.
				if(isNotPhone()) {
					menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if(notificationEnabled) {
				menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, idx, 0, R.string.audio_context_menu_share);
			}
			// Cache and playback entries, each only where its handler can act on this track.
			AudioListAdapter.addTrackActions(menu, idx, item, playlist, audioService, audioCacheService);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589054_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the settings screen returns, a granted write permission continues with the storage
	 * permission step for the pending request; a refusal drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SYSTEM_SETTINGS_WRITE_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 &&
						pendingTrackIndex != -1) {
						saveWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id; play, pause and stop need a service reference, while
	 * previous and next fall back to moving the local playlist when it is not the one being
	 * played.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A playlist with no current track reports -1, which becomes 0, so Play starts
					// at the first track.
					int trackIndex = playlist != null ? Math.max(0, playlist.getCurrentIndex()) : 0;
					serviceIntent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist it changes track itself; otherwise only the
				// playlist's current index moves and the list is redrawn, with nothing played.
				if (isCurrentPlaying()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaying()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the starting
				// point.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index from onTrackContextMenu and the group id selects the action;
	 * an item id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId != -1) {
			int groupId = item.getGroupId();
			AudioItem selectedItem;
			Intent serviceIntent;
			switch (groupId) {
				case 1:
					// Write-settings permission is secured first, then saveWithPermission handles
					// storage permission, so a sound may need two user approvals.
					if(ringtoneEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_PERMISSION_SET_RINGTONE, itemId);
						} else {
							requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, itemId);
						}
					}
					break;
				case 2:
					if(notificationEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, itemId);
						} else {
							requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, itemId);
						}
					}
					break;
				case 3:
					if(alarmEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, itemId);
						} else {
							requestWriteSettings(REQUEST_PERMISSION_SET_ALARM_SOUND, itemId);
						}
					}
					break;
				case 4:
					if(shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							// describeTrack supplies the text; when it is empty the default source
							// name is shared instead.
							selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String what = describeTrack(selectedItem);
								if(what.length() == 0) {
									what = getString(R.string.listening_to, SourceNames.getName(this, defaultSourceId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, what);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Track info
					if(playlist != null) {
						selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							// trackInfoItem must be set before showDialog(3), since
							// onPrepareDialog reads it to pick the fetcher.
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download and play
					if(playlist != null) {
						selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							// Each PendingIntent gets its own code from RequestCodes.next(), so
							// the play and load intents stay distinct instead of being matched as
							// the same PendingIntent.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = selectedItem.title;
							// The play intent is handed to the cache service to send when the
							// download finishes; it names the track, playlist id and manager
							// prefix, and carries a pending load intent so the playlist can be
							// reloaded from its JSON file first.
							Intent playIntent = new Intent("ma.music.NCS.mp3.audio.action.PLAY",
															null, this, AudioService.class);
							playIntent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("ma.music.NCS.mp3.extra.PLAYLIST_ID", playlist.id);
							}
							String playlistManagerPrefix = Audio589054_PlaylistManager.getActionPrefix();
							playIntent.putExtra("ma.music.NCS.mp3.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("ma.music.NCS.mp3.extra.TITLE", title);
							}
							Intent loadIntent = Audio589054_PlaylistManager.createLoadIntent(this, "Audio589054_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
																						loadIntent, 0);
							playIntent.putExtra("ma.music.NCS.mp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent responseIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (responseIntent != null) {
								// A bound cache service is called directly; otherwise the cache
								// service is started with a DOWNLOAD intent carrying the same
								// location and autoplay intent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.url, false, true, responseIntent);
								} else {
									Intent audioCacheServiceIntent = new Intent("ma.music.NCS.mp3.AudioCache.action.DOWNLOAD",
																					null, getApplicationContext(), AudioCacheService.class);
									audioCacheServiceIntent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", selectedItem.url);
									audioCacheServiceIntent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY", true);
									audioCacheServiceIntent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY_INTENT", responseIntent);
									startService(audioCacheServiceIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download
					if(playlist != null) {
						selectedItem = playlist.getItem(itemId);
						// Downloads without playback, for cacheable non-live tracks only, through
						// the bound service or a started DOWNLOAD intent.
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(selectedItem.url);
							} else {
								Intent audioCacheServiceIntent = new Intent("ma.music.NCS.mp3.AudioCache.action.DOWNLOAD",
																				null, getApplicationContext(), AudioCacheService.class);
								audioCacheServiceIntent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", selectedItem.url);
								audioCacheServiceIntent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY", false);
								startService(audioCacheServiceIntent);
							}
						}
					}
					break;
				case 13:
					// Cancel the download
					if(playlist != null && audioCacheService != null) {
						selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// Cancelling needs the bound cache service; without it nothing
							// happens.
							audioCacheService.cancelDownload(selectedItem.url);
						}
					}
					break;
				case 14:
				// Groups 14 and 15 both start playback of the selected track.
				case 15:
					// Play
					playTrack(itemId);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 18:
					// Reset position
					if (audioService != null &&
						playlist != null) {
						boolean reset = false;
						// The current track is rewound in the service and its cache progress
						// cleared; any other track only has its cache progress cleared, which
						// needs the bound cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
							reset = true;
						}
						if(reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete download/prefetch
					if(playlist != null) {
						selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// A bound cache service deletes directly; otherwise a DELETE intent
							// starts the cache service with the track's location.
							if(audioCacheService != null) {
								audioCacheService.deleteDownload(selectedItem.url);
							} else {
								Intent audioCacheServiceIntent = new Intent("ma.music.NCS.mp3.AudioCache.action.DELETE",
																			null, getApplicationContext(), AudioCacheService.class);
								audioCacheServiceIntent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", selectedItem.url);
								startService(audioCacheServiceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the controls, restores saved dialog and status state, then either waits for a
		// playlist manager already at work or starts loading or building the playlist, and finally
		// sets up the banner, rotation and default theme colours.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio589054_activity_title);
		boolean gettingTrackInfo = false;

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of overriding
			// it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View stop = findViewById(R.id.stop); if (stop != null) stop.setOnClickListener(this);
		// The layout must contain R.id.recycler, since the result is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultSourceId == -1) {
			defaultSourceId = SourceNames.getDefaultSourceId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restored under the same "LastBad7Html" key that onSaveInstanceState writes.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved pending track info lookup marks gettingTrackInfo, which changes the
			// max age passed to loadPlaylist below.
			if ((trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null) {
			// The auto-play extra is read only on a fresh start, so recreation after rotation does
			// not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When no load is running, an expandable playlist is loaded from its saved file and a
		// plain one is built at once from the four resource arrays and bound to the list.
		if (!Audio589054_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589054_track_types,
												R.array.Audio589054_track_files);
			if (playlistExpandable) {
				refreshable = true;
				// The max age is 0 while a track info dialog is open or pending, and one day
				// otherwise.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio589054/playlist_1028202_532887_589054";
				builder = builder.addTracks(this,
									R.array.Audio589054_track_files,
									R.array.Audio589054_track_titles,
									R.array.Audio589054_track_descriptions,
									R.array.Audio589054_track_types);
				builder.kind = Playlist.PlaylistKind.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// A load is already running, so its broadcast will deliver the playlist; flags are
			// recomputed only on a fresh start because the bundle already restored them otherwise.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio589054_track_types,
													R.array.Audio589054_track_files);
				refreshable = playlistExpandable;
			}
			if (Audio589054_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 requests the theme-derived colours until onToolbarSwatchReady supplies a swatch
		// accent.
		applyTheme(-1);
	}

	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
																.setView(infoView)
																.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
																	public final void onClick(DialogInterface dialog, int which) {
																		// Closing the info dialog in either way clears the
																		// flag, so it is not saved or reopened after
																		// recreation.
																		showingTrackInfo = false;
																	}
																})
																.setOnCancelListener(new DialogInterface.OnCancelListener() {
																	public final void onCancel(DialogInterface dialog) {
																		showingTrackInfo = false;
																	}
																})
															.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog aborts the running task and removes the
						// dialog so the next lookup builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown in the toolbar with the share
		// icon; otherwise it is removed.
		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for refreshable playlists, and a spinner requested earlier
		// through refreshing is applied now.
		if(refreshable) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshing) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String what;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls to the current track, or shows a message when there is no playlist or no
				// current track.
				if (playlist != null && playlist.getCurrentIndex() >= 0) recyclerView.scrollToPosition(playlist.getCurrentIndex()); else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first so refreshAdapter can restore it once the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat choices from the options menu need a playlist, otherwise the item falls
			// through to the superclass.
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				what = "";
				// A prepared service supplies its now-playing text, with the no-track placeholder
				// treated as empty, plus the location of a remote current item; without it the
				// playlist's current track is described.
				if (audioService != null && audioService.isPrepared()) {
					what = audioService.getNowPlayingText();
					if(what != null && what.length() > 0) {
						if (!(what.equals(getString(R.string.no_track)))) {
							what = getString(R.string.listening_to, what);
						} else {
							what = "";
						}
					} else {
						what = "";
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (what.length() > 0) {
							what = what + " ";
						}
						what = what + current.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					what = describeTrack(playlist.getCurrentItem());
				}
				if(what.length() == 0) {
					what = getString(R.string.listening_to, SourceNames.getName(this, defaultSourceId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, what);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false, so after the mode is set the item is also passed to
				// super.onOptionsItemSelected.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
		}
		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				if (showingTrackInfo && infoView != null) {
					TextView txt = null;
					txt = (TextView) infoView.findViewById(R.id.title_text);
					if (txt != null) {
						// An empty or null title shows the track_has_no_title text instead of an
						// empty line.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						txt.setText(title);
					}
					// Artist
					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					txt = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					// Album
					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					txt = (TextView) infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					txt = (TextView) infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoYear);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					// Stream info
					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					txt = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					txt = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoDescription);
							txt.setVisibility(View.VISIBLE);
							// The saved offset is applied in a posted runnable, after the current
							// pass, so the new description text is in place when scrolling.
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Live streams use OnlineInfoTask unless their location equals lastBadUrl, bundled
				// assets use AssetInfoTask on an opened file descriptor, and other tracks use
				// HtmlInfoTask; every listener ends in showTrackInfo.
				final AudioItem selectedItem = trackInfoItem;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) { // Live stream
						String streamUrl = selectedItem.url;
						// A live stream whose location equals lastBadUrl is not fetched again and
						// shows empty stream info.
						if(isNewBadUrl(streamUrl)) {
							InfoListener infoListener = new InfoListener() {
								@Override
								public final void onInfoFetched(Object info) {
									showTrackInfo(selectedItem, info instanceof StreamInfo ? (StreamInfo) info : null);
								}
							};
							trackInfoItem = selectedItem;
							infoTask = new OnlineInfoTask(infoListener);
							((OnlineInfoTask)infoTask).execute(new String[] { selectedItem.url });
						} else {
							showTrackInfo(selectedItem, StreamInfo.empty());
						}
					} else {
						trackInfoItem = selectedItem;
						InfoListener infoListener = new InfoListener() {
							@Override
							public final void onInfoFetched(Object info) {
								showTrackInfo(selectedItem, info instanceof StreamInfo ? (StreamInfo) info : null);
							}
						};
						if (selectedItem.isAsset()) { // Bundled
							infoTask = new AssetInfoTask(infoListener);
							try {
								String filePath = selectedItem.url;
								String playlistFolder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when one is set;
								// folder "music" and location "a.mp3" open "music/a.mp3".
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									filePath = playlistFolder + "/" + filePath;
								}
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								((AssetInfoTask)infoTask).execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup is cleared and the
								// info dialog opens with empty stream info.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											showTrackInfo(selectedItem, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							infoTask = new HtmlInfoTask(infoListener);
							((HtmlInfoTask)infoTask).execute(new String[] { selectedItem.url });
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed through a posted
					// runnable instead of during this prepare call.
					if(handler != null) {
						handler.post(new Runnable() {
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
											R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch(mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(id);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											String permissions[],
											int[] grantResults) {
		// An empty grantResults array means the request was cancelled, and nothing is set.
		// pendingTrackIndex holds the track index from saveWithPermission.
		switch (requestCode) {
			// For each sound type, the sound is set only when the first result is a grant.
			case REQUEST_PERMISSION_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_PERMISSION_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared on every result, including denial and codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistResult status = Audio589054_PlaylistManager.getStatus(this);
			if (status == PlaylistResult.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistResult.SAVED) {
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
		// Flags that this stop is part of a configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			final View v = infoView.findViewById(R.id.scrollview);
			if (v != null) {
				scrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", refreshable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound &&
			!bindPending) {
			bindPending = true;
			// The START action with PLAYER_TYPE goes with the bind, and BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent serviceIntent = new Intent("ma.music.NCS.mp3.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.broadcast.STATE_CHANGED");
			filter.addAction("ma.music.NCS.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ma.music.NCS.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("ma.music.NCS.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("ma.music.NCS.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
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
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio589054_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		// The cache service is unbound unconditionally because onStart binds it on every start.
		unbindService(cacheServiceConnection); cacheBound = false;
		// onServiceConnected starts the blink again after the next onStart's bind.
		stopBlink();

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

		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService, and removed in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ma.music.NCS.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("ma.music.NCS.mp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needReset = false;
				// Computed before the playlist is replaced: the service is reset to the new list
				// when it had none or held the old one.
				if (audioService != null) {
					needReset = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio589054_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIndicators();
					// A freshly loaded playlist is saved back at once, and the controls and blink
					// state are refreshed for the new instance.
					savePlaylist();
					if (needReset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isCurrentPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needReset = false;
				if (audioService != null) {
					needReset = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio589054_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIndicators();
					if (needReset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("ma.music.NCS.mp3.Audio589054.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("ma.music.NCS.mp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status name outside PlaylistResult; loading and saving
					// errors are accepted without further action.
					PlaylistResult result = PlaylistResult.valueOf(status);
					switch(result) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case CANCELLED_EXPANDING: case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Any cache status, download or delete broadcast redraws every row so cache badges follow.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless this playlist is the one the service holds.
		 */
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
			if (!(isCurrentPlaying())) {
				return;
			}
			AudioService.PlaybackState state;
			if ("ma.music.NCS.mp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("ma.music.NCS.mp3.extra.STATE");
				intent.getIntExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws on a missing or unknown state name, so the service must send
				// one of the PlaybackState names.
				state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					// While preparing, the title is refreshed, the pause button shows, blinking
					// stops and the seek bar and time return to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updateControls reloads duration and position and restarts the
						// once-a-second progress updates.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						// On stop the title is cleared unless it already shows the no-track
						// placeholder.
						if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("ma.music.NCS.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("ma.music.NCS.mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("ma.music.NCS.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("ma.music.NCS.mp3.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder; text arriving while stopped is
				// blanked unless the placeholder is already shown, matching the Stopped handling
				// above.
				if(nowPlayingText == null ||
					nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if(audioService != null) {
					state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!(statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("ma.music.NCS.mp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("ma.music.NCS.mp3.broadcast.ERROR".equals(action)) {
				// A service error replaces the title with its message; a null message changes
				// nothing.
				String errorText = intent.getStringExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the cached files and the playing track
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute, since every step reads the playlist and services
		 * through it.
		 */
		Audio589054 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePreferences.isEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean currentPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Items of another playlist are compared against AudioItem.empty(), so none of
					// them counts as current.
					AudioItem current = currentPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.url;
							boolean isCurrentItem = item.isSameAs(current);
							if (activity.audioCacheService.isTracked(cacheKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
								// A saved entry loses its saved flag when caching is off or its
								// file is gone from disk.
								if (cacheItem.saved) {
									if (!(cachingEnabled && activity.isCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(cacheKey, true);
									} else {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued cacheable non-live items are
								// downloaded; a PLAYING or STREAMING state left on a track that is
								// not current becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylistIsPlaying || !isCurrentItem)) {
									activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (currentPlaylistIsPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int itemCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.url;
							if (activity.audioCacheService.isTracked(cacheKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
								if (cacheItem.saved) {
									if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
										// Saved entries whose files still exist need no change,
										// and entries in any state other than DOWNLOADED are
										// skipped.
										continue;
									}
									activity.audioCacheService.setSaved(cacheKey, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(cacheKey, true);
									} else {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
