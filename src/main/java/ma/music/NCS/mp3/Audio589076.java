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
 * This activity displays the Audio UI: the track list, the player controls and the track info dialog.
 */
public class Audio589076 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioTrackClickListener,
		AudioListAdapter.AudioTrackContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Class that can tell you if the current activity's hierarchical parent activity is reachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// background color of the toolbar swatch
	private int toolbarColor;

	/**
	 * ID of the current source, used to name the source when sharing.
	 */
	int sourceId = -1;

	// current status text
	private String currentTitle;

	// track info dialog properties
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	InfoTask pendingTask;
	volatile String lastBadUrl;

	// pending request to set the ringtone, notification sound or alarm sound
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	// track to auto-play when the activity was started for it
	private int autoPlayTrack = -1;

	// start the refresh progress once the refresh action is available
	private boolean startProgressWhenReady;

	// are we using the expanding refresh button?
	private boolean needRefreshAction;

	// true if the playlist can be expanded
	private boolean playlistExpandable;
	private boolean retainingInstance;

	// ordered list of items to play
	private Playlist playlist;

	// indicates whether or not we need to auto-play the track in the play service
	private boolean pendingAutoPlay;

	// the RecyclerView where the tracks will be displayed
	protected RecyclerView recyclerView;

	// layout manager for the RecyclerView
	protected LinearLayoutManager layoutManager;

	// receives messages from the AudioService
	private AudioServiceReceiver audioReceiver;

	// receives the cache service's status changes
	private AudioCacheServiceReceiver cacheReceiver;

	// the "set ringtone" service broadcasts its results locally (ie. not visible to other apps)
	private SetRingtoneReceiver ringtoneReceiver;

	// broadcasts messages about the state of the playlist
	private PlaylistManagerReceiver playlistReceiver;

	// handle to local broadcaster
	private LocalBroadcastManager localBroadcast;

	// task that updates the cache state for all items
	private CacheUpdateTask cacheUpdateTask;

	// refresh action in the options menu
	private MenuItem refreshItem;

	// the bound audio playback service
	private AudioService audioService;
	// true = bound to the play service
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// callbacks from the service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Reconciles our playlist with the service's. A non-empty service list that is the same
		// playlist is adopted, so its current index and state drive the UI. A missing or empty
		// service list is replaced by ours. A different non-empty list is left alone, so the
		// service keeps playing it.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// get a local reference to the Play service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// keep track of the connection so we don't try to talk to it when it goes down
			serviceBound = true;

			// refresh our UI
			refreshPlayerUi();

			// is the service paused?
			if (audioService != null && isPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// While the service is paused on our playlist, the blink timer is stopped. The
				// time view keeps whatever visibility the last tick left.
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			if (playlist != null && audioService != null) {
				// make sure the play service knows about our playlist
				final Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// The service's instance replaces ours, so both sides share one Playlist
						// object from here on.
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						// update the play service's playlist on the adapter
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// An explicit auto-play track wins over the generic auto-play of track 0. Both
				// flags are cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators read the saved preferences first, so they show the stored modes even
			// before any playlist exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// remove our reference to the Play service
			serviceBound = false;
		}
	};

	// Reference to the cacheService
	private AudioCacheService cacheService;
	// the main cache manager
	private AudioCacheManager cacheManager;
	private boolean cacheBound;

	/**
	 * The shared cache file is selected before the per-activity file is merged into it and
	 * deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// we're bound
			cacheBound = true;

			// select our cache file
			cacheService.selectFile("audio_cache.dat");
			// migrate and delete old cache
			cacheService.mergeAndDelete("Audio589076_cache.dat");
			cacheUpdateTask = new CacheUpdateTask(); cacheUpdateTask.activity = Audio589076.this; cacheUpdateTask.execute();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// forget the cache manager
			cacheBound = false;
			cacheManager = null;
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// keeps track of whether or not the current time is visible
	private boolean blinkVisible = false;

	/**
	 * Each tick applies the current flag and then flips it, so the time view alternates between
	 * visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// the type of player in use
	private PlayerType playerType = PlayerType.STREAM;

	// shows a toast
	private Toast toast = null;

	// colors for active/inactive icon states
	private int activeColor = -536870913;
	/**
	 * These start equal and stay at this value until applyToolbarColors resolves a toolbar theme
	 * or receives a colour.
	 */
	private int inactiveColor = -536870913;

	// which context menu options are enabled
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// set to true if share is in the actionbar (rather than the context menu)
	private boolean shareInMenu = true;

	// handler for posting dialog updates
	private final Handler handler = new Handler();

	// display rotation when the activity was created
	private int rotation = -1;

	/**
	 * Initialize the media controls.
	 */
	private void refreshPlayerUi() {
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service is playing our playlist. Otherwise the else
			// branch resets everything to the "no track" display.
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				// if we have a track
				if (audioService.isPrepared()) {
					// update the seekbar length
					seekBar.setMax(audioService.getDuration());

					// if there is no title view or we have no title or we have the NO_TRACK title
					if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
						// get the title then
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPos = audioService.getCurrentPosition();
					String currentTime;
					// A position of -1 means the service has none yet, so it is shown as 0:00.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						currentTime = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);

					// get the duration
					int duration = audioService.getDuration();
					String totalTime;
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);

					// if we're playing
					if (audioService.isPlaying()) {
						// set up a timer to continue updating the seekbar
						seekBar.removeCallbacks(positionUpdater);
						seekBar.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}

				// seek when the user drags the slider
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// If the user is changing the slider, let them change position
						if (fromUser && audioService != null) {
							// our player has a current track?
							if (isPlaylistActive()) {
								// change the position in the current track
								audioService.seekTo(progress);
							}

							// show the current position
							setCurrentTime(TimeFormatter.format(progress));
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

				// if we're playing
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				startBlinking();

				// update the list (eg. no playing track indicator)
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the list scroll position and the playlist cursor in the activity's own preferences,
	 * which are separate from the shuffle and repeat file. commit writes synchronously because
	 * this runs from onPause.
	 */
	private void saveListState() {
		// save the position
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, so it falls back
			// to the top.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// save it for later
		currentTitle = title;

		// The title, current time and total time views are looked up lazily because onStop clears
		// them.
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Advances the seek bar and the current time once a second while a track is playing.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			// The chain of callbacks ends when the service stops playing or when onStop has
			// cleared the seek bar.
			if (audioService != null) {
				if (seekBar != null) {
					// get the current position
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);

						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						// ProgressBar clamps a progress of -1 to 0.
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// set up a timer to continue updating the seekbar
						seekBar.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	// the song title includes the song name and if it has artist, album or year metadata then that too
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "Band", album "Live" and a URL "u" give "Song (Band, Live)
		// u" inside the listening_to text. Without a title only the URL is used.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";

					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}

				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			} else {
				// no title, just show the URL
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.url;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Plays the tapped track.
	 *
	 * @param position Position of the clicked item.
	 */
	@Override
	public final void onTrackClick(int position) {
		// RecyclerView reports -1 for a row that no longer has an adapter position, so such taps
		// are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * User has opened the context menu for the track.
	 *
	 * @param menu          the context menu
	 * @param position      the position in the playlist
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, final int position) {
		// The menu item id carries the playlist position and the group id carries the action.
		// onContextItemSelected decodes both: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
		// share.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// don't show ringtone option for devices that don't have phone (eg. WiFi)
		if (ringtoneEnabled && hasPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		// notification sound and alarms can also be set for WiFi devices
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		// Cache and playback entries, each only where its handler can act on this track.
		AudioListAdapter.addTrackActions(menu, position, item, playlist, audioService, cacheService);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing and the service holds our playlist. In every other case
		// play is shown.
		boolean showPause = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();

			// make sure the current time is visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The service may be playing another activity's playlist. All player UI and broadcast handling
	 * is keyed on this check.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589076_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// do not set the window color automatically
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. The permission is checked again
		// instead of trusting resultCode. A denial drops the pending sound request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// finish if there's no current view
		if (v == null) {
			return;
		}

		final int resId = v.getId();
		if (resId == R.id.play) {
			// save the list of items
			if (audioService != null) {
				// Play hands our list to the service and resumes at our current cursor, or 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", (playlist != null) ? Math.max(0, playlist.getCurrentIndex()) : 0);
				intent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (resId == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (resId == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (resId == R.id.prev) {
			// When our list is not the one playing, prev and next only move the local cursor and
			// redraw the list.
			if (isPlaylistActive()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (resId == R.id.next) {
			if (isPlaylistActive()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (resId == R.id.indicator_shuffle) {
			// toggle shuffle mode
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Shuffle is off - turn it on.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				// Shuffle is on - turn it off.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (resId == R.id.indicator_repeat) {
			// cycle through repeat modes
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap moves to the next repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then
			// back to OFF.
			switch (repeatMode) {
				case OFF:
					// move to REPEAT_ONE
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// move to REPEAT_ALL
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// move to REPEAT_OFF
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					// do nothing
					break;
			}
		}
	}

	/**
	 * User has tapped one of the items in the context menu.
	 *
	 * @param item the menu item
	 * @return true if we handled the item, false otherwise
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onTrackContextMenu. -1 marks an item that
		// was not added there.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Groups 1 to 3 double as the sound type stored in pendingSoundType and as the storage
			// permission request code.
			case 1: {
				if (ringtoneEnabled) {
					// check if the permission is already available
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						// ask the user to allow writing the system settings
						requestWriteSettings(1, position);
					}

					return true;
				}
				break;
			}

			case 2: {
				if (notificationEnabled) {
					// check if the permission is already available
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						// ask the user to allow writing the system settings
						requestWriteSettings(2, position);
					}

					return true;
				}
				break;
			}

			case 3: {
				if (alarmEnabled) {
					// check if the permission is already available
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						// ask the user to allow writing the system settings
						requestWriteSettings(3, position);
					}

					return true;
				}
				break;
			}

			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					int resId;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								// nothing to share, so share the source name
								final String sourceName = SourceNames.getName(this, sourceId);
								nowPlayingText = getString(R.string.listening_to, sourceName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					} else {
						resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					// Live streams cannot be cached, so download actions skip them.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next.
						// With flags 0, an existing matching PendingIntent would otherwise be
						// reused with its old extras.
						int requestCode = RequestCodes.next();

						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;

						// create the intent to play the track after it downloads
						final Intent intent = new Intent("ma.music.NCS.mp3.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", position);
						intent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("ma.music.NCS.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						// add the action prefix so we know which playlist manager this is for
						String actionPrefix = Audio589076_PlaylistManager.getActionPrefix();
						intent.putExtra("ma.music.NCS.mp3.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

						if (title != null && !title.isEmpty()) {
							intent.putExtra("ma.music.NCS.mp3.extra.TITLE", title);
						}

						// add the "load playlist" pending intent
						Intent readIntent = Audio589076_PlaylistManager.createLoadIntent(this, "Audio589076_playlist.json");
						PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), readIntent, 0);
						intent.putExtra("ma.music.NCS.mp3.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

						PendingIntent afterSaveIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (afterSaveIntent != null) {
							if (cacheService != null) {
								// add the item into the cache and start downloading
								cacheService.startDownload(selectedItem.url, false, true, afterSaveIntent);
							} else {
								// Create the intent that will start the service
								final Intent startIntent = new Intent(
										"ma.music.NCS.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								startIntent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", selectedItem.url);
								startIntent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY", true);
								startIntent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY_INTENT", afterSaveIntent);

								startService(startIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();

						return true;
					}
				}
				break;
			}

			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							// add the item into the cache and start downloading
							cacheService.download(selectedItem.url);
						} else {
							// Create the intent that will start the service
							final Intent intent = new Intent(
									"ma.music.NCS.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", selectedItem.url);
							intent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY", false);
							startService(intent);
						}

						return true;
					}
				}
				break;
			}

			case 13: {
				// Cancel needs the bound cache service; there is no intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.url);
						return true;
					}
				}
				break;
			}

			case 14:
			case 15: {
				// play
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16: {
				// pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}

			case 17: {
				// stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}

			case 18: {
				// start over
				boolean refresh = false;
				if (audioService != null && playlist != null) {
					// Start over seeks to 0 only for the current track of the active playlist. For
					// any other track only the saved progress is reset, which needs the cache
					// service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							// reset the saved progress
							cacheService.setProgress(playlist.getTrackUri(position), 0);
						}

						refresh = true;
					} else if (cacheService != null) {
						// reset the saved progress
						cacheService.setProgress(playlist.getTrackUri(position), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (cacheService != null) {
							// delete the cached file
							cacheService.deleteDownload(selectedItem.url);
						} else {
							final Intent intent = new Intent(
									"ma.music.NCS.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", selectedItem.url);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}

			case 6: {
				// show the track info dialog
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						// Dialog 3 is the progress dialog. Its onPrepareDialog starts the info
						// lookup for pendingItem.
						showDialog(3);
					}
				}
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Groups that break out of the switch without handling still end up here and report
		// handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		// set the title, if any
		setToolbarTitle(R.string.Audio589076_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated layout. findViewById(R.id.music_controls) later
			// resolves only if that layout's root carries the id itself.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				// hide the container if we don't have the player
				viewStub.setVisibility(View.GONE);
			}
		}

		// wire up the controls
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View stop = findViewById(R.id.stop); if (stop != null) stop.setOnClickListener(this);

		// the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// recyclerView is assumed to exist in the layout; a missing view fails here.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = SourceNames.getDefaultSourceId(this);
		}
		boolean isScreenRotating = false;

		// restore the saved settings
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// restore the dialog info
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means an info lookup was running when the activity was
			// recreated.
			if (pendingItem != null) {
				isScreenRotating = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			currentTitle = savedInstanceState.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitle(currentTitle);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// A second load is not started while the playlist manager is still loading or expanding.
		// Its broadcast will deliver the list instead.
		if (!Audio589076_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589076_track_types, R.array.Audio589076_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// load with a max age of 0ms if we are showing or getting the track info
				startPlaylistLoad((showingTrackInfo || isScreenRotating) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// load the Playlist from the resource arrays directly
				Playlist.Builder builder = new Playlist.Builder(this);
				// The key and id here must match those in expandPlaylist so isSamePlaylist treats
				// both builds as one playlist.
				builder.path = "Audio589076/playlist_1028202_532887_589076";
				builder = builder.addTracks(this, R.array.Audio589076_track_files,
						R.array.Audio589076_track_titles,
						R.array.Audio589076_track_descriptions,
						R.array.Audio589076_track_types);

				builder.kind = Playlist.PlaylistKind.AUTOMATIC;

				// get the shuffle and repeat modes for this playlist
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				// build the playlist
				playlist = builder.build();

				updatePlaylistView();
			}
		} else {
			// the playlist is currently being loaded
			if (savedInstanceState == null) {
				// The flags are only recomputed on a fresh start. After recreation they come from
				// the saved bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio589076_track_types, R.array.Audio589076_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio589076_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// we want the hardware volume controls to adjust the volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// save the current rotation
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// the user has closed the track info dialog
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// the user has closed the track info dialog
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case 3: {
				// progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog drops the task and the item, so
						// onSaveInstanceState does not save a lookup that no longer runs.
						if (pendingTask != null) {
							pendingTask.cancel(true);

							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// if the share item is in the menu
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove the share option at the action bar level
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// this is an expandable playlist, so we show the refresh action
			refreshItem = menu.findItem(R.id.refresh);

			// A refresh requested before the menu existed starts here, once the refresh action can
			// be found.
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			// the playlist is static
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// The pending info lookup is cancelled and the item dropped before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Respond to options selected from the action bar.
	 *
	 * @param item the menu item
	 * @return true if we handled the item, false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled;
		final int resId = item.getItemId();
		if (resId == R.id.goto_current_track) {
			if (playlist != null && playlist.getCurrentIndex() >= 0) recyclerView.scrollToPosition(playlist.getCurrentIndex());
			else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
		} else if (resId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			itemHandled = true;
		} else if (resId == R.id.refresh) {
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			itemHandled = true;
		} else if (resId == R.id.share) {
			// build text the user can share
			String nowPlayingText = "";
			// Sharing prefers the service's current title and URL, then our playlist's current
			// item, and finally the source name.
			if (audioService != null && audioService.isPrepared()) {
				// get the text that would be shown in the status bar
				String nowPlayingTitle = audioService.getNowPlayingText();
				if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
					// check if there is a title
					if (!nowPlayingTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
					}
				}

				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += nowPlayingItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}

			if (nowPlayingText.length() == 0) {
				// nothing to share, so share the source name
				final String sourceName = SourceNames.getName(this, sourceId);
				nowPlayingText = getString(R.string.listening_to, sourceName);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);

			itemHandled = true;
		} else if (resId == R.id.shuffle_mode_on) {
			// turn shuffle ON
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// The shuffle items report unhandled, so the superclass still sees them after the mode
			// has changed.
			itemHandled = false;
		} else if (resId == R.id.shuffle_mode_off) {
			// turn shuffle OFF
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			itemHandled = false;
		} else if (resId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			} else {
				itemHandled = false;
			}
		} else if (resId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			} else {
				itemHandled = false;
			}
		} else if (resId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			} else {
				itemHandled = false;
			}
		} else {
			itemHandled = false;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// save the position
		saveListState();

		// This is set again only by onRetainCustomNonConfigurationInstance during a configuration
		// change.
		retainingInstance = false;
	}

	// builds the 'Track Info' dialog (2) or starts getting the track info (3)
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// populate the dialog with the track info data
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				String title = trackInfoTitle;
				if (title == null || title.length() == 0) {
					title = getString(R.string.track_has_no_title);
				}
				titleView.setText(title);
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistHeadingLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section (artist, album, year, metadata, description) hides its
			// heading, rule and text together when its value is null or empty.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				// has artist
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistHeadingLineView != null) {
					artistHeadingLineView.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				// no artist
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistHeadingLineView != null) {
					artistHeadingLineView.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumHeadingLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				// has album
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumHeadingLineView != null) {
					albumHeadingLineView.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				// no album
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumHeadingLineView != null) {
					albumHeadingLineView.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				// has year
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				// no year
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				// has metadata
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				// no shoutcast metadata
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				// has description
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// restore the scroll position after the dialog has been laid out
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog has been laid out.
						// Scrolling earlier would have no content height to scroll within.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				// no description
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// progress/info dialog
			final AudioItem selectedItem = pendingItem;
			if (selectedItem != null) {
				final boolean isLiveStream = selectedItem.type.isLiveStream();
				if (isLiveStream) {
					// The online lookup is skipped for the URL that last returned no info, and the
					// empty dialog is shown straight away.
					if (isNewBadUrl(selectedItem.url)) {
						pendingItem = selectedItem;

						final InfoListener callback = new InfoListener() {
							@Override
							public void onInfoFetched(Object info) {
								if (info != null && info != StreamInfo.empty()) {
									showTrackInfo(selectedItem, (StreamInfo) info);
								} else {
									// An empty result marks this URL as bad, so the next request
									// for it skips the network.
									lastBadUrl = selectedItem.url;
									showTrackInfo(selectedItem, StreamInfo.empty());
								}
							}
						};

						OnlineInfoTask onlineTask = new OnlineInfoTask(callback);
						pendingTask = onlineTask;

						// get the stream info via a Task
						onlineTask.execute(selectedItem.url);
					} else {
						showTrackInfo(selectedItem, StreamInfo.empty());
					}
				} else {
					pendingItem = selectedItem;

					final InfoListener callback = new InfoListener() {
						@Override
						public void onInfoFetched(Object info) {
							// For assets and non-live streams the result is not used; the dialog
							// is always built from the item's own fields.
							showTrackInfo(selectedItem, StreamInfo.empty());
						}
					};

					InfoTask task;
					// is it an asset packaged with the app?
					if (selectedItem.isAsset()) {
						// get the metadata from the local asset
						task = new AssetInfoTask(callback);

						// the asset may be missing or unreadable
						pendingTask = task;
						try {
							String assetPath = selectedItem.url;
							String assetFolder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and url "a.mp3" open "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}

							((AssetInfoTask) task).execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();

							// cancel the task
							pendingTask = null;
							pendingItem = null;

							// remove the dialog from the message queue instead of from within onPrepareDialog()
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										showTrackInfo(selectedItem, null);
									}
								});
							}
						}
					} else {
						// get the info for the stream
						task = new HtmlInfoTask(callback);
						pendingTask = task;
						((HtmlInfoTask) task).execute(selectedItem.url);
					}
				}
			} else {
				// there is no track to get the info for
				if (handler != null) {
					// Without a pending item there is nothing to look up, so the progress dialog
					// is removed on the next loop.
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
	 * Called prior to displaying the options menu.
	 *
	 * @param menu the menu object
	 * @return the result of the parent's onPrepareOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// get the current mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// select the correct item
				MenuItem shuffleOptionItem = shuffleMenu.findItem(
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleOptionItem != null) {
					shuffleOptionItem.setChecked(true);
				}
			}
		}

		// show the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				// get the current mode
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatOptionItem = repeatMenu.findItem(menuItemId);
				if (repeatOptionItem != null) {
					repeatOptionItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the sound types 1 to 3 passed by setSoundWithPermission.
		// pendingTrackIndex must still hold the track chosen then.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after any result, including codes handled by the
		// superclass.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here. An EXPANDED status triggers a new
		// expansion; a SAVED one reloads if the file is older than a day.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistResult status = Audio589076_PlaylistManager.readStatus(this);
			if (status == PlaylistResult.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistResult.SAVED) {
				// reload the playlist if it is older than one day
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state and the playlist flags.
	 *
	 * @param outState the Bundle into which you could place the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save any dialog data (if we have it)
		if (pendingItem != null) {
			// pendingItem is only saved while a lookup is running. onCreate treats its presence as
			// a rotation.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// The last bad URL survives recreation, so a failed online lookup is not repeated.
		outState.putString("LastBad7Html", lastBadUrl);

		// save the state of the track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If the dialog is visible then get the scrollbar position
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is only saved while the dialog shows. Otherwise nothing is
			// stored and onCreate falls back to 0.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", currentTitle);
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		playerType = PodcastPreferences.getPlayerType(this);

		// if the play service is not bound and no bind has been requested
		if (!serviceBound && !bindRequested) {
			// set the flag
			bindRequested = true;

			// bind to the Play service
			Intent bindIntent = new Intent("ma.music.NCS.mp3.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// wire up anything that returns data from the service
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ma.music.NCS.mp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("ma.music.NCS.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("ma.music.NCS.mp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("ma.music.NCS.mp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("ma.music.NCS.mp3.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ma.music.NCS.mp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ma.music.NCS.mp3.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ma.music.NCS.mp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// refresh the seekbar, buttons, etc in the player
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist unless the playlist manager is busy with it
		if (playlistExpandable && !Audio589076_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// The cache task reads activity fields in the background, so it is cancelled before the
		// service references can go stale.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// clean up any connections
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection); cacheBound = false;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// clear the title so we don't hold reference to any UI objects
		titleView = null;

		// clear the seek bar to prevent any scheduled animations
		seekBar = null;

		// stop the animation
		stopRefreshing();
	}

	/**
	 * Called as the toolbar colors become available.
	 *
	 * @param backgroundColor the new background color, or -1
	 * @param newActiveColor  the color for the active icons and labels
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int newActiveColor) {
		// can we adjust the background color of the controls layout?
		if (backgroundColor != -1) {
			// save it for later
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// adjust colors of buttons and labels
		applyToolbarColors(newActiveColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies active icon color to all labels, icons, etc in the layout.
	 */
	private void applyToolbarColors(int newActiveColor) {
		// -1 means the color has to be taken from the toolbar theme
		if (newActiveColor == -1) {
			// With -1, activeColor changes only when the toolbar theme attribute resolves to a
			// non-zero resource.
			int applicableToolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (applicableToolbarTheme != 0) {
				newActiveColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, applicableToolbarTheme));
				activeColor = newActiveColor;
			}
		} else {
			activeColor = newActiveColor;
		}

		// inactiveColor starts equal to activeColor and is replaced from the toolbar theme when
		// one resolves.
		inactiveColor = activeColor;
		int appliedToolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (appliedToolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, appliedToolbarTheme), activeColor);
		}

		// update the color used for the active flags
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat buttons get the inactive colour here. The indicator updates
		// recolour them when their mode is on.
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Check if the app can modify the System's settings.
	 * <strong>This app requires this permission to set the ringtone, alarm sound and notification sound.</strong>
	 *
	 * @return true if the app has permission now or if the OS doesn't require the permission, false otherwise.
	 */
	private boolean canWriteSettings() {
		// if >= Android 6 (Marshmallow)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Checks whether the device has a phone.
	 *
	 * @return true if the device has a phone or the telephony service is unavailable
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone, so the ringtone option stays
		// available.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The local cursor is moved before the service is told, so the list highlights the chosen row.
	 * The adapter position must equal the playlist index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Nothing is sent to the service when the adapter has no item at this index or no service
		// reference exists yet.
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (selectedItem != null && audioService != null) {
			// save the list of items
			audioService.setPlaylist(playlist);
			// always start from the beginning of the track
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			// start the track playing
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("ma.music.NCS.mp3.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// the title view is looked up again on the next update
			titleView = null;

			// if we're not attached to a Player Service then bind to the player
			if (!serviceBound) {
				// Without a connection, the play intent itself is used to bind, and the UI refresh
				// is left to onServiceConnected.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// refresh our UI
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Sets the shuffle mode in the playlists, the shuffle indicator and the preferences.
	 * Shows the message in a toast if one is provided.
	 *
	 * @param shuffleMode the selected shuffle mode
	 * @param message     the feedback message we want to show
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Switching to shuffle reorders our list every time it is selected.
		if (playlist != null) {
			// set it
			playlist.shuffleMode = shuffleMode;

			// shuffle if we need to
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// get the player service's playlist
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			// set it
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's list is shuffled separately only when it does not hold the same tracks in
			// the same order as ours, which was shuffled just above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		// update the indicator
		updateShuffleIndicator(shuffleMode);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// save the shuffle mode for the restart
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The mode is stored by enum name in the shared modes file, which getShuffleMode
				// reads first.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// if there's a message then show it
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows the shuffle indicator icon based on the shuffle mode provided.
	 *
	 * @param shuffleMode the shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			int selectedColor = inactiveColor;

			// get the resource for the shuffle mode icon
			switch (shuffleMode) {
				case SEQUENTIAL:
					// shuffle OFF
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				// Shuffle keeps the current icon and only switches to the active colour.
				case SHUFFLE:
					// shuffle ON
					selectedColor = activeColor;
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows the repeat indicator icon based on the repeat mode provided.
	 *
	 * @param repeatMode The current repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			int selectedColor = inactiveColor;

			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					selectedColor = activeColor;
					break;

				case ONE_TRACK:
					// ONE_TRACK uses its own icon. The other modes use the plain repeat icon.
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					selectedColor = activeColor;
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows the message to the user in a toast if we have something to show.
	 *
	 * @param message the user message
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// initialize the toast (once on demand)
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				// show the message.
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the repeat mode in the service and the playlist, updates the repeat indicator and saves the mode to
	 * preferences for restart. Shows the message in a toast if one is provided.
	 *
	 * @param repeatMode the selected repeat mode
	 * @param message    the feedback message we want to show
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service is updated before our playlist, and the mode is persisted afterwards.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// save the mode for the restart
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// show the message
			showToast(message);
		}
	}

	/**
	 * Switches the UI to the current playlist and starts any pending auto-play.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// display the list
		if (recyclerView.getAdapter() == null) {
			final int layoutId = R.layout.audio_list_row_audio589076;
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, layoutId));
		} else {
			// update the playlist on the adapter
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// get the saved list index
			int listIndex = settings.getInt("listIndex", 0);

			// scroll to the saved position if the layout is available
			if (layoutManager != null) {
				// This restores the row stored by saveListState, or the top when nothing was
				// saved.
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// if we're ready to play or we're paused and have to change to a different playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// if we're ready to play or we're paused and have to change to a different playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	boolean showingTrackInfo;

	private SharedPreferences getPrefs() {
		// The shuffle and repeat modes live in this named file, not in the per-activity
		// preferences used for the list index.
		return getSharedPreferences("ma.music.NCS.mp3.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// if we have the repeat mode saved in preferences, then just get it
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// The stored value must be a RepeatMode constant name; valueOf throws on anything
			// else.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			// get the repeat mode from the current playlist or the service, or turn it off
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// if we have the shuffle mode saved in preferences, then just get it
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// The stored value must be a ShuffleMode constant name; valueOf throws on anything
			// else.
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void startPlaylistLoad(long ageOfValidPlaylist) {
		final Intent intent = new Intent("ma.music.NCS.mp3.Audio589076.PlaylistManager.action.LOAD", null,
				Audio589076.this, Audio589076_PlaylistManager.class);

		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589076_playlist.json");

		// the maximum age of a saved playlist that may be used
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageOfValidPlaylist);

		startService(intent);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("ma.music.NCS.mp3.Audio589076.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio589076_PlaylistManager.class);

		// Only the key, kind, modes and id are built here; the manager fills the tracks from the
		// resource arrays passed below. The key and id must match those used in onCreate.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio589076/playlist_1028202_532887_589076";
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist passedPlaylist = builder.build();

		Audio589076_PlaylistManager.setLoadedPlaylist(passedPlaylist);

		// pass the track resource ids
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589076_track_files);
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589076_track_titles);
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589076_track_descriptions);
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589076_track_types);

		// pass in the filename to use
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589076_playlist.json");

		// The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
		// save it again.
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// animate the refresh action
		startRefreshing();
	}

	/**
	 * Starts the refresh progress on the refresh action, or remembers to start it once the action exists.
	 */
	private void startRefreshing() {
		// Before the options menu exists there is no refresh item, so the flag lets
		// onCreateOptionsMenu start the progress later.
		startProgressWhenReady = (refreshItem == null);
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	/**
	 * Stops the progress on the refresh action.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		// Clearing the flag stops a later onCreateOptionsMenu from restarting the progress.
		startProgressWhenReady = false;
	}

	/**
	 * Saves the playlist through the playlist manager.
	 */
	private void savePlaylistToFile() {
		if (playlist == null) return;
		Intent intent = new Intent("ma.music.NCS.mp3.Audio589076.PlaylistManager.action.SAVE", null,
				this, Audio589076_PlaylistManager.class);

		// tell the playlist manager where to put the file
		intent.putExtra("ma.music.NCS.mp3.PlaylistManager.extra.FILENAME", "Audio589076_playlist.json");

		// The playlist reaches the manager through this static hand-off, not through the intent.
		Audio589076_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the play service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new list exist. When the service has no
		// playlist yet, the new one is handed over as is.
		if (audioService != null && newPlaylist != null) {
			// the player has a playlist?
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();

				// If the service's list does not match ours, it is only replaced when it is the
				// same playlist as the new one. A foreign playlist returns early and keeps playing
				// untouched.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentIndex = currentPlaylist.getCurrentIndex();

					// find the service's current item in the new playlist
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An unresolved index of -1 fails this check and leaves the new list's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// only restore the playback state
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// The playback state was copied from the service above so the play/pause indication
			// survives the swap. startPosition is reset to 0, as at every other hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Main broadcast receiver for receiving messages from the AudioService. Responsible for handling
	 * messages about the current state of the media player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another activity's playlist are ignored entirely.
			if (!isPlaylistActive()) {
				// not playing our playlist
				return;
			}

			// Broadcasted when the Play state changes
			if ("ma.music.NCS.mp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("ma.music.NCS.mp3.extra.STATE");
				intent.getIntExtra("ma.music.NCS.mp3.extra.PLAYER_TYPE", 0);

				// change the icons
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						String title = "";
						if (audioService != null) {
							title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);

						startBlinking();

						// show zero
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// refresh all the state in the UI
						refreshPlayerUi();

						// show pause
						updatePlayPauseButtons(true);

						startBlinking();
						break;

					case Paused:
						// show play and hide pause
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;

					case Stopped:
						// reset the seek bar to zero
						if (seekBar == null) {
							// The seek bar may have been cleared by onStop, so it is looked up
							// again before being reset.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// hide pause
						updatePlayPauseButtons(false);

						startBlinking();

						// clear the title unless it is the "no track" title
						if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// update the list (eg. the play/pause indicator)
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("ma.music.NCS.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Broadcasted when the seek position changes
				if (seekBar != null) {
					// show the current position to the user
					int trackPosition = intent.getIntExtra("ma.music.NCS.mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackPosition);
					setCurrentTime(TimeFormatter.format(trackPosition));
				}
			} else if ("ma.music.NCS.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("ma.music.NCS.mp3.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. Non-empty text while stopped clears a real
				// title instead, matching the Stopped state handling.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// if we're stopped, clear the text
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"ma.music.NCS.mp3.broadcast.TRACK_CHANGED".equals(action)
					&& "ma.music.NCS.mp3.broadcast.ERROR".equals(action)) {
				// Broadcasted when playback fails
				String errorMessage = intent.getStringExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE");
				// A playback error replaces the title with the message.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for messages from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * A task to asynchronously update the cache status of each item in the current playlist.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		// the hosting activity
		Audio589076 activity;

		/**
		 * Scans all the items in the current playlist and makes sure their cached and saved states match the
		 * user's preferences.
		 *
		 * @param params unused
		 * @return the Boolean true if we changed anything in the cache, false if we did not
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// if we have a playlist and a cache
			if (activity.playlist != null && activity.cacheService != null) {
				// get the rules that govern the handling of cached items
				boolean keepCached = CachePreferences.isEnabled();
				// The task reconciles each tracked item with the cache preferences. The activity
				// field must be set before execute, because every read goes through it.
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				boolean changesMade = false;

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// loop through the items in the current playlist (not the Player service)
					int itemCount = activity.playlist.size();
					// Cancellation is checked before each item, so onStop stops the loop between
					// tracks.
					for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
						AudioItem currentTrack = activity.playlist.getItem(itemIndex);
						if (currentTrack != null) {
							String trackUrl = currentTrack.url;

							// is this the current track?
							boolean isThisTheCurrentItem = currentTrack.isSameAs(currentItem);

							if (activity.cacheService.isTracked(trackUrl)) {
								// get the flags for the item
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);

								if (cacheItem.saved) {
									// if we don't want to keep the files cached or the file does not exist
									if (!(keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
										activity.cacheService.setSaved(trackUrl, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// if we want to keep the files offline
									if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
										activity.cacheService.setSaved(trackUrl, true);
									} else {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}

								CacheItem.CacheState trackState = cacheItem.state;

								// if we should download all the queued tracks
								if (autoDownload && trackState == CacheItem.CacheState.QUEUED) {
									// live streams can't be cached
									if (currentTrack.isCacheable() && !currentTrack.type.isLiveStream()) {
										activity.cacheService.download(currentTrack.url);
									}
								} else if ((trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isThisTheCurrentItem)) {
									// it's no longer playing
									activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}

							// update the state of the current track
							if (isSamePlaylist && isThisTheCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
										changesMade = true;
									} else {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
										changesMade = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// loop through the items in the current playlist
					int itemCount = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
						AudioItem currentTrack = activity.playlist.getItem(itemIndex);
						if (currentTrack != null) {
							String trackUrl = currentTrack.url;

							if (activity.cacheService.isTracked(trackUrl)) {
								// get the flags for the item
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);

								if (cacheItem.saved) {
									// if we don't want to keep the files cached or the file does not exist
									if (!(keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
										activity.cacheService.setSaved(trackUrl, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// if we want to keep the files offline
									if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
										activity.cacheService.setSaved(trackUrl, true);
									} else {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
						}
					}
				}
				return changesMade;
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return false;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// update the list if no one canceled the task while it was running in the background
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the results of setting the ringtone, notification sound or alarm.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"ma.music.NCS.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"ma.music.NCS.mp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the asynchronous responses of the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();

			if ("ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// hand the playlist to the service if it has none or the same one
				boolean reloadPlayService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are captured before the swap, so the saved preferences override
				// whatever modes the loaded file carried. Both getters read preferences first.
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio589076_PlaylistManager.getLoadedPlaylist();

				// if there is a playlist
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// restore the repeat/shuffle state
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;

					// The service's current track is carried into the new list first.
					// updatePlaylistView then shows that list and may start a pending auto-play.
					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded list is written back through the playlist manager. The
					// expanded case below skips this because the expand request already asks for a
					// save.
					savePlaylistToFile();

					if (reloadPlayService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();

					// if we're paused then stop animating
					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			} else if ("ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// no saved playlist, so expand it
				expandPlaylist();
			} else if ("ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// hand the playlist to the service if it has none or the same one
				boolean reloadPlayService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// This uses the same ordering as the loaded case: the service check and the modes
				// are taken before the expanded list replaces ours.
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio589076_PlaylistManager.getLoadedPlaylist();

				// if there is a playlist
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// restore the repeat/shuffle state
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (reloadPlayService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// turn off the refresh progress
				stopRefreshing();
			} else if (!"ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
					&& "ma.music.NCS.mp3.Audio589076.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The STATUS extra must be a PlaylistResult constant name, since valueOf throws on
				// anything else, including null after the check. Only an expansion error ends the
				// refresh progress; save and load errors change nothing here.
				String status = intent.getStringExtra("ma.music.NCS.mp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistResult resultStatus = PlaylistResult.valueOf(status);
					switch (resultStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							// the full playlist was not loaded
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/** Clears the pending lookup, as showTrackInfo does first. */
	void resetTrackInfo() { pendingTask = null; pendingItem = null; }

	void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	/** The track info dialog is built afresh for the new item. */
	void prepareTrackInfo() { removeDialog(2); }

	/**
	 * Shows the track info dialog for the item, filled from the stream info if there is any.
	 */
	void showTrackInfo(AudioItem selectedItem, StreamInfo info) {
		// clear the refs
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			// post a runnable on the main thread
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// remove the progress dialog
					removeDialog(3);

					String title = "";
					String shoutcast = "";
					if (info != null && info != StreamInfo.empty()) {
						String LS = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = selectedItem.title + LS + LS + info.getSongTitle();
						} else {
							title = selectedItem.title;
						}

						// Example: online with 5 current listeners, 3 unique, peak 9, max 100 and
						// bitrate 128 gives five lines joined by the line separator, filled from
						// the metadata string resources.
						shoutcast = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + LS + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LS + getString(R.string.metadata_peak_listeners, info.peakListeners) + LS + getString(R.string.metadata_max_listeners, info.maxListeners) + LS + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = selectedItem.title;
					}

					// The title line holds the item title plus any online description. The item's
					// own description goes into the description section.
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = selectedItem.description;

					// reset the scroll position when we build a new dialog
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadUrl(selectedItem.url);
				}
			});
		}
	}

	private boolean isNewBadUrl(String url) {
		// A null URL is never "new", so no online lookup starts for it.
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Asks the user to allow the app to write the system settings.
	 */
	private void requestWriteSettings(final int soundType, final int trackIndex) {
		// save the data for the request
		pendingSoundType = soundType;
		// These are cleared again by every dismiss path except "ok", which keeps them for
		// onActivityResult.
		pendingTrackIndex = trackIndex;

		// display the dialog
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: // 'no thanks'
						// clear the pending request
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE: // 'ok'
						// send the user to the settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen for this app only. Request
						// code 50 is matched in onActivityResult.
						Uri uri = Uri.parse("package:ma.music.NCS.mp3");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;

					default:
						// clear the pending request
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// clear the pending request (we cancelled the dialog)
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Sets the sound once the storage permission is available, asking for it if needed.
	 */
	private void setSoundWithPermission(final int soundType, final int trackIndex) {
		// save the data for the request
		pendingSoundType = soundType;
		// A new request overwrites any earlier pending one.
		pendingTrackIndex = trackIndex;

		// check if we have write permission
		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			// do we have to show a "rationale" first?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: // 'no thanks'
								// clear the pending request
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE: // 'ok'
								// display the OS permission request dialog
								ActivityCompat.requestPermissions(Audio589076.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
								break;

							default:
								// clear the pending request
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// clear the pending request (we cancelled the dialog)
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// show the Android permission dialog
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			return;
		}

		// we have the permission
		switch (soundType) {
			case 1:
				setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// clear the pending request
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Starts the service that sets the track as ringtone, notification sound or alarm sound.
	 *
	 * @param trackIndex   the index of the track in the playlist
	 * @param ringtoneType the RingtoneManager type of the sound
	 */
	private void setSound(int trackIndex, int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage; otherwise only a toast is shown.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// a live stream can't be used as a sound
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// devices without a phone can't have a ringtone
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("ma.music.NCS.mp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("ma.music.NCS.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("ma.music.NCS.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Gets the localized name of the ringtone, notification sound or alarm sound.
	 *
	 * @param ringtoneType the RingtoneManager type of the sound
	 * @return the localized name
	 */
	private String getSoundName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			default:
				break;
		}

		// Only the three RingtoneManager types used above are valid; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
}
