/*
 * Runs AudioService on the Weekend Blend playlist built from resource arrays, sends its actions as
 * start intents through a ServiceRunner and records every local broadcast it sends. The receiver
 * turns each broadcast into its action name followed by any STATE, NOW_PLAYING_TEXT or
 * ERROR_MESSAGE extra, so a test compares the order of events as plain strings. Time moves only
 * when a test idles the main looper with elapse, so positions and completions follow DURATION
 * exactly.
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String ACTION = "ma.music.NCS.mp3.audio.action.";
	private static final String BROADCAST = "ma.music.NCS.mp3.broadcast.";
	private static final String EXTRA = "ma.music.NCS.mp3.extra.";
	/**
	 * Length in ms the decoder gives every source.
	 */
	private static final int DURATION = 1500;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	/**
	 * Cleared by play(), so a check sees only the events since the last play request.
	 */
	private final List<String> received = new ArrayList<String>();
	/**
	 * Address of the source that should fail; null means every source plays.
	 */
	private String failing;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The device's decoder: every source plays for DURATION ms, the failing one breaks after 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
			// Sources are compared as DataSource values built from the address.
			if (failing != null && source.equals(DataSource.toDataSource(failing))) {
				// The error comes 100 ms in, well before the 1500 ms end.
				info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			}
			return info;
		});
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example the STATE_CHANGED action with STATE "Playing" is recorded as
				// "STATE_CHANGED Playing".
				String name = intent.getAction().substring(BROADCAST.length());
				for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
					if (intent.hasExtra(EXTRA + extra)) {
						name += " " + intent.getStringExtra(EXTRA + extra);
					}
				}
				received.add(name);
			}
		}, filter);
		// Weekend Blend: an asset, a remote file and a live stream.
		playlist = new Playlist.Builder("Audio589102/playlist_1028202_532887_589102", "Weekend Blend")
				.addTracks(app, R.array.Audio589102_track_files, R.array.Audio589102_track_titles,
						R.array.Audio589102_track_descriptions, R.array.Audio589102_track_types).build();
		// The playlist is given to the service directly, not through the pending playlist.
		service = runner.get(AudioService.class);
		service.setPlaylist(playlist);
	}

	private Intent action(String name) {
		return new Intent(ACTION + name, null, app, AudioService.class);
	}

	private void play(int index) {
		received.clear();
		runner.start(action("PLAY").putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void elapse(long ms) {
		// Moves the main looper's clock and runs the messages posted up to then, which is what
		// advances playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsPausesResumesAndSkips() {
		play(0);
		// The events of a fresh start, in order: track, title, Preparing, Playing.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Low Hum", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing"), received);
		assertEquals(DURATION, service.getDuration());

		elapse(500);
		runner.start(action("PAUSE"));
		elapse(500);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		// Playing the paused current track only resumes it: a single STATE_CHANGED, and the
		// position is still 500 ms because the 500 ms waited while paused do not count.
		play(0);
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), received);
		assertEquals(500, service.getCurrentPosition());

		received.clear();
		runner.start(action("NEXT"));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(received.containsAll(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Night Walk")));
		// The web file counts as streaming.
		assertTrue(service.isPlaying() && service.isStreaming());
		received.clear();
		runner.start(action("PREVIOUS"));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(received.containsAll(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Low Hum")));
	}

	@Test
	public void completionMovesOnByTheRepeatMode() {
		// Indexed by mode ordinal: from the last track, the first mode ends on -1 and stops, the
		// second stays on 2, the third wraps to 0.
		int[] nextIndex = {-1, 2, 0};
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			service.setRepeatMode(mode);
			play(2);
			elapse(DURATION);
			assertEquals(mode.name(), nextIndex[mode.ordinal()], playlist.getCurrentIndex());
			assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? AudioService.PlaybackState.Stopped
					: AudioService.PlaybackState.Playing, service.getPlaybackState());
			// Only the mode that stops takes the service out of the foreground.
			assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF, shadowOf(service).isForegroundStopped());
		}
	}

	@Test
	public void aSourceThatFailsSendsError() {
		failing = playlist.getTrackUri(2);
		play(2);
		elapse(DURATION);
		// When the source fails the service stops first and then reports the error with the track
		// title.
		assertEquals("STATE_CHANGED Stopped", received.get(received.size() - 2));
		assertEquals("ERROR Unable to play Harbour Radio", received.get(received.size() - 1));
	}

	@Test
	public void notificationActionsDoWhatTheirButtonsSay() {
		play(0);
		Notification shown = shadowOf(service).getLastForegroundNotification();
		// Tapping the notification opens the Audio589102 screen.
		assertEquals("ma.music.NCS.mp3.Audio589102",
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// Each button's intent is sent to the service as a start; action 1 pauses a playing track.
		runner.start(sent(shown.actions[1]));
		assertTrue(service.isPaused());
		// The notification is read again after the pause before its buttons are used.
		shown = shadowOf(service).getLastForegroundNotification();
		runner.start(sent(shown.actions[1]));
		assertTrue(service.isPlaying());
		// Action 2 moves to the next track, action 0 back to the previous one.
		runner.start(sent(shown.actions[2]));
		assertEquals(1, playlist.getCurrentIndex());
		runner.start(sent(shown.actions[0]));
		assertEquals(0, playlist.getCurrentIndex());
		// Action 3 stops and also releases the prepared source.
		runner.start(sent(shown.actions[3]));
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
	}

	private Intent sent(Notification.Action button) {
		// The intent saved in the button's PendingIntent, which the service receives as a start.
		return shadowOf(button.actionIntent).getSavedIntent();
	}
}
