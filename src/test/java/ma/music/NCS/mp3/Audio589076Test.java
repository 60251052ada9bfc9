/*
 * Drives the Audio589076 screen, whose list holds two files on the StubServer and one live stream,
 * with one PlaylistScreen opened in setUp for every test. setUp starts the server, points
 * java.io.tmpdir at the app's cache folder so downloads land there, clears the pending playlist,
 * binds the player and cache services and only then opens the screen. Tests that simulate a
 * restart close the screen and assign a new PlaylistScreen to the same field, so tearDown closes
 * whichever screen is current before destroying the services, dropping the "audio_cache.dat"
 * registration and stopping the server.
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The Radio Picks screen (two remote files and a live stream) as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Audio589076Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	private StubServer server;
	private AudioService player;
	/**
	 * The wrapper, not the activity; the activity is screen.activity.
	 */
	private PlaylistScreen<Audio589076> screen;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT);
		// Android's java.io.tmpdir, where downloads go, is the app's cache folder.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Static, so cleared to keep an earlier test's list out of this screen.
		AudioService.pendingPlaylist = null;
		// The device's decoder: every track plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		player = runner.bindable(AudioService.class,
				new Intent("ma.music.NCS.mp3.audio.action.START", null, app, AudioService.class));
		runner.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		// Opened after both services are bound, so it finds them running.
		screen = new PlaylistScreen<Audio589076>(Audio589076.class, runner);
	}

	@After
	public void tearDown() {
		screen.close();
		runner.destroyAll();
		AudioCacheService.registerCache("audio_cache.dat", null);
		server.stop();
	}

	@Test
	public void listShowsItsTracksFromTheArraysWithoutRefresh() {
		assertEquals(Arrays.asList("Window Seat", "Night Walk", "Hill Radio"), screen.titles());
		assertEquals("A live radio stream",
				((TextView) screen.row(2).findViewById(R.id.row_description)).getText().toString());
		// The activity's title is the list's name.
		assertEquals("Radio Picks", screen.activity.getTitle().toString());
		assertEquals("No track", screen.text(R.id.track_title));
		// A fixed list has no refresh item.
		assertNull(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappingTheStreamPlaysIt() {
		screen.tapRow(2);
		assertTrue(player.isPlaying());
		// The stream row plays as a stream.
		assertTrue(player.isStreaming());
		assertEquals("Hill Radio", screen.text(R.id.track_title));
		assertTrue(screen.shown(R.id.pause));
		assertFalse(screen.shown(R.id.play));
		assertTrue(screen.marked(2));
		assertFalse(screen.marked(0));
	}

	@Test
	public void pausePlayNextPreviousAndStop() {
		screen.tapRow(1);
		screen.tap(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(screen.shown(R.id.play));
		screen.tap(R.id.play);
		assertTrue(player.isPlaying());
		screen.tap(R.id.next);
		// From row 1, next moves to the stream in row 2.
		assertEquals("Hill Radio", screen.text(R.id.track_title));
		screen.tap(R.id.prev);
		assertEquals("Night Walk", screen.text(R.id.track_title));
		screen.tap(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(screen.shown(R.id.play));
		assertEquals("", screen.text(R.id.track_title));
		assertFalse(screen.marked(1));
	}

	@Test
	public void seekBarMovesPlayback() {
		screen.tapRow(0);
		SeekBar bar = screen.activity.findViewById(R.id.seekbar);
		assertEquals(2000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
		screen.idle();
		assertEquals(1200, player.getCurrentPosition(), 100);
		assertEquals("0:01", screen.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		ImageView play = screen.activity.findViewById(R.id.play);
		ImageView shuffle = screen.activity.findViewById(R.id.indicator_shuffle);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		screen.tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		screen.tap(R.id.indicator_repeat);
		// Two taps: the first selects repeat-one, the second repeat all, which the toast confirms.
		screen.tap(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

		screen.close();
		// The old screen is closed first; the new one must restore both modes from saved state.
		screen = new PlaylistScreen<Audio589076>(Audio589076.class, runner);
		Menu options = shadowOf(screen.activity).getOptionsMenu();
		screen.activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	@Test
	public void afterShuffleATappedRowPlaysTheTrackItReads() {
		// A shuffle may keep the first track first: shuffle again until it has moved.
		do {
			screen.menu(R.id.shuffle_mode_on);
		} while ("Window Seat".equals(player.getPlaylist().getItem(0).title));
		// The title read from the shuffled rows must match what plays when row 0 is tapped, so
		// rows follow the player's order.
		String firstTitle = screen.titles().get(0);
		screen.tapRow(0);
		assertEquals(firstTitle, screen.text(R.id.track_title));
	}

	@Test
	public void shareSendsThePlayingTrackOrTheLongPressedOne() {
		screen.tapRow(0);
		screen.menu(R.id.share);
		// Row 0 is tone-b.wav on the server, and the shared text ends with that address.
		assertEquals("Listening to Window Seat " + server.url("/audio/tone-b.wav"),
				shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The long-pressed row is shared even while row 0 plays; Night Walk is tone-c.wav.
		screen.pick(1, "Share");
		assertEquals("Listening to Night Walk " + server.url("/audio/tone-c.wav"),
				shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTitleAndDescription() throws Exception {
		screen.pick(0, "Track info");
		// The dialog is waited for, not read at once.
		Dialog info = screen.waitForDialogWith(R.id.title_text);
		assertEquals("Window Seat", PlaylistScreen.shownText(info, R.id.title_text));
		assertEquals("A short piece from the web", PlaylistScreen.shownText(info, R.id.description_text));
		// A remote file has no stream details, so shownText gives null for that field.
		assertNull(PlaylistScreen.shownText(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfTheStreamShowsItsListeners() throws Exception {
		// The stream stays open until the checks end, so the server counts one listener.
		try (InputStream listener = new URL(server.url("/live/two/")).openStream()) {
			listener.read();
			screen.pick(2, "Track info");
			Dialog info = screen.waitForDialogWith(R.id.title_text);
			assertEquals("Hill Radio\n\nHill Road - First Light", PlaylistScreen.shownText(info, R.id.title_text));
			String stream = PlaylistScreen.shownText(info, R.id.shoutcast_text);
			assertTrue(stream, stream.contains("Listeners: 1 (1 different)"));
			// "Room for" is the stream's listener limit reported by the server.
			assertTrue(stream, stream.contains("Room for: 16"));
		}
	}

	@Test
	public void aRemoteFileIsSetAsAlarmAndTheStreamIsRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Granted up front, so setting the alarm asks for nothing.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.pick(1, "Set as alarm sound");
		try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
				RingtoneManager.TYPE_ALARM), new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The alarm file holds the same bytes as the server's tone-c.wav, so it was
			// downloaded.
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/audio/tone-c.wav")),
					Files.readAllBytes(Paths.get(row.getString(0))));
		}
		screen.pick(2, "Set as ringtone");
		// A stream is refused with a toast, and no ringtone is set.
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void downloadAndPlayThenDeleteTheDownload() {
		// The stream row offers no "Download".
		assertFalse(screen.contextMenu(2).contains("Download"));
		screen.pick(1, "Download and play");
		assertTrue(player.isPlaying());
		// "Download and play" plays the downloaded file, not a stream.
		assertFalse(player.isStreaming());
		assertEquals("Night Walk", screen.text(R.id.track_title));
		List<String> entries = screen.contextMenu(1);
		assertTrue(entries.toString(), entries.contains("Delete download"));
		assertFalse(entries.contains("Download"));
		AudioCacheService cache = runner.get(AudioCacheService.class);
		File file = new File(cache.getFilePath(server.url("/audio/tone-c.wav")));
		assertTrue(file.exists());
		screen.pick(1, "Delete download");
		assertFalse(file.exists());
		assertTrue(screen.contextMenu(1).contains("Download"));
	}

	@Test
	public void aDownloadTheSystemClearedIsOfferedAgainOnReopening() {
		screen.pick(0, "Download");
		File file = new File(runner.get(AudioCacheService.class).getFilePath(server.url("/audio/tone-b.wav")));
		// Removing the file behind the cache's back stands for the system clearing it.
		assertTrue(file.delete());
		screen.close();
		screen = new PlaylistScreen<Audio589076>(Audio589076.class, runner);
		// After reopening, the missing file is offered for download again.
		List<String> entries = screen.contextMenu(0);
		assertTrue(entries.toString(), entries.contains("Download"));
		assertFalse(entries.contains("Delete download"));
	}

	@Test
	public void contextMenuPausesRestartsAndStopsTheTrack() {
		screen.pick(0, "Play");
		assertTrue(player.isPlaying());
		// Row 1 isn't playing, so its menu has no Pause.
		assertFalse(screen.contextMenu(1).contains("Pause"));
		SeekBar bar = screen.activity.findViewById(R.id.seekbar);
		// Seeks to 1500 ms through the bar's listener so the reset below has a position to forget.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		screen.pick(0, "Forget the saved position");
		// Back within 300 ms of 0.
		assertEquals(0, player.getCurrentPosition(), 300);
		screen.pick(0, "Pause");
		assertTrue(player.isPaused());
		screen.pick(0, "Stop");
		assertTrue(player.isStopped());
		List<String> entries = screen.contextMenu(0);
		// Once stopped, the row offers Play and no Stop.
		assertTrue(entries.toString(), entries.contains("Play"));
		assertFalse(entries.contains("Stop"));
	}

	@Test
	public void goToCurrentTrackTellsWhenNoneIsPlaying() {
		screen.menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		screen.tapRow(2);
		ShadowToast.reset();
		screen.menu(R.id.goto_current_track);
		// With row 2 playing, the pick shows no toast.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void upReturnsToTheRootScreen() {
		// The Up item opens the root screen and finishes this one.
		shadowOf(screen.activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.activity.isFinishing());
	}
}
