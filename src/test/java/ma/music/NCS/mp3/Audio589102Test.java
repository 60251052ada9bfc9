/*
 * Drives the Audio589102 screen through PlaylistScreen helpers, with AudioService and
 * AudioCacheService run by a ServiceRunner and a StubServer serving the web file and the live
 * stream. Each test compares what the user sees (titles, buttons, toasts, dialogs, started
 * intents) with the state the player reports. setUp starts the server, points downloads at the
 * cache folder, resets the static pending playlist, gives every decoded source a two-second
 * length, registers both services and only then opens the screen; tearDown closes the screen
 * before it destroys the services. The player field keeps the same service while a test reopens
 * the screen, so modes and positions set on one screen are read back on the next.
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The Weekend Blend screen (a bundled file, a file on the web, a live stream) as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Audio589102Test {

	/**
	 * The application whose cache folder, permissions and settings the tests read and change.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the service instances and delivers their queued start intents only when a test asks,
	 * so each step runs in a known order.
	 */
	private final ServiceRunner runner = new ServiceRunner();
	/**
	 * Not final because aStreamWithoutStatusIsNotAskedAgain stops it and starts a new one.
	 */
	private StubServer server;
	/**
	 * The service instance the screen binds to; tests read its playback state directly instead of
	 * through the views.
	 */
	private AudioService player;
	/**
	 * Replaced when a test reopens the screen; tearDown closes whichever one is current.
	 */
	private PlaylistScreen<Audio589102> screen;

	@Before
	public void setUp() throws Exception {
		// Started on the fixed StubServer.PORT, and restarted on that same port later, so
		// server.url gives the same addresses the tracks carry, as the share test compares them.
		server = StubServer.start(StubServer.PORT);
		// Android's java.io.tmpdir, where downloads go, is the app's cache folder.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// pendingPlaylist is static and outlives a test, so it is cleared before the service
		// starts.
		AudioService.pendingPlaylist = null;
		// The device's decoder: every track plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// bindable registers the instance that answers the screen's bind and returns it, so player
		// is the object the screen controls.
		player = runner.bindable(AudioService.class,
				new Intent("ma.music.NCS.mp3.audio.action.START", null, app, AudioService.class));
		// The cache service must also be bindable, or the download entries of the context menu
		// have no service behind them.
		runner.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		// Built after both services are registered with the runner.
		screen = new PlaylistScreen<Audio589102>(Audio589102.class, runner);
	}

	@After
	public void tearDown() {
		// The screen is closed while its services still exist, then the services are destroyed.
		screen.close();
		runner.destroyAll();
		// Drops the cache registered under audio_cache.dat, so the next test starts from what is
		// on disk.
		AudioCacheService.registerCache("audio_cache.dat", null);
		server.stop();
	}

	@Test
	public void listShowsTheBundledFileTheWebFileAndTheStream() {
		// Row order follows the track arrays: 0 the bundled file, 1 the web file, 2 the stream;
		// every test uses these indices.
		assertEquals(Arrays.asList("Low Hum", "Night Walk", "Harbour Radio"), screen.titles());
		assertEquals("A live radio stream",
				((TextView) screen.row(2).findViewById(R.id.row_description)).getText().toString());
		assertEquals("Weekend Blend", screen.activity.getTitle().toString());
		// Before anything plays the title reads "No track", while after a Stop it is empty, as
		// playPauseNextPreviousAndStop checks.
		assertEquals("No track", screen.text(R.id.track_title));
	}

	@Test
	public void tappingTheBundledFilePlaysIt() {
		screen.tapRow(0);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals("Low Hum", screen.text(R.id.track_title));
		// The 2000 ms duration given in setUp is shown as minutes and seconds.
		assertEquals("0:02", screen.text(R.id.time_total));
		assertTrue(screen.shown(R.id.pause));
		assertFalse(screen.shown(R.id.play));
		// marked tells whether a row is highlighted as the current track.
		assertTrue(screen.marked(0));
		assertFalse(screen.marked(1));
	}

	/** Play with no track chosen starts the first. */
	@Test
	public void playPauseNextPreviousAndStop() {
		screen.tap(R.id.play);
		assertEquals("Low Hum", screen.text(R.id.track_title));
		screen.tap(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(screen.shown(R.id.play));
		screen.tap(R.id.play);
		assertTrue(player.isPlaying());
		// Two Next taps from row 0 land on row 2, the stream, so isStreaming turns true.
		screen.tap(R.id.next);
		screen.tap(R.id.next);
		assertEquals("Harbour Radio", screen.text(R.id.track_title));
		assertTrue(player.isStreaming());
		// Previous steps one row back, to the web file.
		screen.tap(R.id.prev);
		assertEquals("Night Walk", screen.text(R.id.track_title));
		// Stop clears the title to an empty string and drops the row highlight.
		screen.tap(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(screen.shown(R.id.play));
		assertEquals("", screen.text(R.id.track_title));
		assertFalse(screen.marked(1));
	}

	@Test
	public void seekBarMovesPlayback() {
		screen.tapRow(1);
		SeekBar bar = screen.activity.findViewById(R.id.seekbar);
		assertEquals(2000, bar.getMax());
		// The listener is called directly with fromUser true, as a drag would do: 1200 ms of the
		// 2000 ms track.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
		// Lets the seek posted to the main looper reach the player before the position is read.
		screen.idle();
		// The 100 ms tolerance allows for playback moving on after the seek.
		assertEquals(1200, player.getCurrentPosition(), 100);
		// 1200 ms is shown as whole seconds, "0:01".
		assertEquals("0:01", screen.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatReachThePlayerAndAreKeptAcrossARestart() {
		screen.tapRow(0);
		ImageView pause = screen.activity.findViewById(R.id.pause);
		ImageView shuffle = screen.activity.findViewById(R.id.indicator_shuffle);
		screen.tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// An active indicator gets the same color filter as the pause button, so equal filters
		// mean shuffle is shown as on.
		assertEquals(pause.getColorFilter(), shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		screen.tap(R.id.indicator_repeat);
		screen.tap(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		// The menu item sets a repeat mode directly, whatever the current one is.
		screen.menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		// Reopening the screen on the same runner keeps the same player, so the new screen must
		// read the modes back from it.
		screen.close();
		screen = new PlaylistScreen<Audio589102>(Audio589102.class, runner);
		ImageView repeat = screen.activity.findViewById(R.id.indicator_repeat);
		// The indicator shows the single-track icon, the mode set before the reopening.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// Turning shuffle off through the menu gives SEQUENTIAL and takes the active color off the
		// indicator.
		screen.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertNotEquals(((ImageView) screen.activity.findViewById(R.id.pause)).getColorFilter(),
				((ImageView) screen.activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	/** A bundled file is shared by its title alone, a file on the web with its address. */
	@Test
	public void shareSendsTheTitleAndOnlyARemoteAddress() {
		screen.tapRow(0);
		// The options menu shares the playing track; pick below shares a row chosen through its
		// context menu.
		screen.menu(R.id.share);
		assertEquals("Listening to Low Hum",
				shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.pick(1, "Share");
		Intent sent = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The web file's text ends with its server address.
		assertEquals("Listening to Night Walk " + server.url("/audio/tone-c.wav"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** This screen shows a file's title and description; the tags the file carries are not read into them. */
	@Test
	public void trackInfoOfTheBundledFile() throws Exception {
		screen.pick(0, "Track info");
		// Waits for the dialog that holds title_text instead of taking whichever dialog came last.
		Dialog info = screen.waitForDialogWith(R.id.title_text);
		assertEquals("Low Hum", PlaylistScreen.shownText(info, R.id.title_text));
		assertEquals("A steady low note", PlaylistScreen.shownText(info, R.id.description_text));
		// shownText gives null for a field the dialog does not show.
		assertNull(PlaylistScreen.shownText(info, R.id.artist_text));
		assertNull(PlaylistScreen.shownText(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfTheWebFile() throws Exception {
		screen.pick(1, "Track info");
		Dialog info = screen.waitForDialogWith(R.id.title_text);
		assertEquals("Night Walk", PlaylistScreen.shownText(info, R.id.title_text));
		assertEquals("A short piece from the web", PlaylistScreen.shownText(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfTheStreamShowsItsListeners() throws Exception {
		// Opening the stream and reading one byte keeps one listener connected while the dialog
		// asks for the status, which then reports "Listeners: 1 (1 different)".
		try (InputStream listener = new URL(server.url("/live/one/")).openStream()) {
			listener.read();
			screen.pick(2, "Track info");
			Dialog info = screen.waitForDialogWith(R.id.title_text);
			// The title joins the track title and the stream's current text with a blank line
			// between them.
			assertEquals("Harbour Radio\n\nHarbour Lights - Low Tide", PlaylistScreen.shownText(info, R.id.title_text));
			String stream = PlaylistScreen.shownText(info, R.id.shoutcast_text);
			assertTrue(stream, stream.contains("The stream is on the air"));
			assertTrue(stream, stream.contains("Listeners: 1 (1 different)"));
			assertTrue(stream, stream.contains("Bit rate: 64 kbit/s"));
		}
	}

	/** A stream whose status page could not be read is not asked again, also after the screen turns. */
	@Test
	public void aStreamWithoutStatusIsNotAskedAgain() throws Exception {
		// With the server down the status page cannot be read, so the dialog has no stream
		// section.
		server.stop();
		screen.pick(2, "Track info");
		Dialog info = screen.waitForDialogWith(R.id.title_text);
		assertEquals("Harbour Radio", PlaylistScreen.shownText(info, R.id.title_text));
		assertNull(PlaylistScreen.shownText(info, R.id.shoutcast_text));
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server is back, so a missing stream section afterwards shows the earlier failure was
		// remembered rather than retried.
		server = StubServer.start(StubServer.PORT);
		// Recreating the activity, as a screen turn does, must not clear that memory.
		screen.recreate();
		screen.pick(2, "Track info");
		info = screen.waitForDialogWith(R.id.title_text);
		assertEquals("Harbour Radio", PlaylistScreen.shownText(info, R.id.title_text));
		assertNull(PlaylistScreen.shownText(info, R.id.shoutcast_text));
	}

	@Test
	public void setAsNotificationSoundAfterGrantingBothPermissions() {
		// Reports external storage as mounted for this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings access is refused first, so choosing the entry leads to the system
		// settings screen.
		PlaylistScreen.allowWriteSettings(app, false);
		screen.pick(0, "Set as notification sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.idle();
		Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Access is granted before the result arrives and the result is RESULT_CANCELED, so the
		// screen goes on by checking the access itself rather than the result code.
		PlaylistScreen.allowWriteSettings(app, true);
		shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		// Next it asks for storage permission.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is handed to the activity by hand with the code it requested.
		screen.activity.onRequestPermissionsResult(shadowOf(screen.activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// Runs the service starts queued after the grant; after them a default notification sound
		// is set.
		runner.deliverStarts();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		screen.pick(2, "Set as notification sound");
		// The stream is refused with a toast.
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	/** Only the file on the web is offered for download; downloaded, it plays from the cache and can be deleted. */
	@Test
	public void downloadAndPlayThenDeleteTheWebFile() {
		assertFalse(screen.contextMenu(0).contains("Download"));
		assertFalse(screen.contextMenu(2).contains("Download"));
		// The web file is downloaded and then played from the cache, so isStreaming is false here
		// even though the same file played from its address counts as streaming in
		// AudioServiceTest.
		screen.pick(1, "Download and play");
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals("Night Walk", screen.text(R.id.track_title));
		List<String> entries = screen.contextMenu(1);
		assertTrue(entries.toString(), entries.contains("Delete download"));
		assertFalse(entries.contains("Download"));
		// The cache service maps the web address to the file on disk.
		File file = new File(runner.get(AudioCacheService.class).getFilePath(server.url("/audio/tone-c.wav")));
		assertTrue(file.exists());
		screen.pick(1, "Delete download");
		assertFalse(file.exists());
		assertTrue(screen.contextMenu(1).contains("Download"));
	}

	@Test
	public void aDownloadTheSystemClearedIsOfferedAgainOnReopening() {
		screen.pick(1, "Download");
		// Removes the download behind the services' backs, as the system may do when it clears the
		// cache.
		assertTrue(new File(runner.get(AudioCacheService.class).getFilePath(server.url("/audio/tone-c.wav"))).delete());
		screen.close();
		// The reopened screen offers Download again, so it goes by what is on disk and not only by
		// the recorded download.
		screen = new PlaylistScreen<Audio589102>(Audio589102.class, runner);
		List<String> entries = screen.contextMenu(1);
		assertTrue(entries.toString(), entries.contains("Download"));
		assertFalse(entries.contains("Delete download"));
	}

	@Test
	public void theContextMenuPlaysPausesRewindsAndStopsATrack() {
		screen.pick(1, "Play");
		assertTrue(player.isPlaying());
		// The entries depend on the row: the playing row offers Pause, Stop and forgetting its
		// position, a row that is not playing offers no Pause.
		assertTrue(screen.contextMenu(1).containsAll(Arrays.asList("Pause", "Stop", "Forget the saved position")));
		assertFalse(screen.contextMenu(0).contains("Pause"));
		SeekBar bar = screen.activity.findViewById(R.id.seekbar);
		// Moves to 1500 ms of the 2000 ms track before pausing.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		screen.pick(1, "Pause");
		assertTrue(player.isPaused());
		screen.pick(1, "Play");
		assertTrue(player.isPlaying());
		// Playing again resumes from the paused position; playback may have moved on, hence at
		// least 1500.
		assertTrue(player.getCurrentPosition() >= 1500);
		screen.pick(1, "Forget the saved position");
		// Forgetting the saved position puts playback back near 0, within 300 ms.
		assertEquals(0, player.getCurrentPosition(), 300);
		screen.pick(1, "Stop");
		assertTrue(player.isStopped());
		// After Stop the row offers Play again and no longer Stop.
		List<String> entries = screen.contextMenu(1);
		assertTrue(entries.toString(), entries.contains("Play"));
		assertFalse(entries.contains("Stop"));
	}

	@Test
	public void goToCurrentTrackTellsWhenNoneIsPlaying() {
		screen.menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		screen.tapRow(2);
		// Clears earlier toasts so a null afterwards shows that no toast was shown while a track
		// plays.
		ShadowToast.reset();
		screen.menu(R.id.goto_current_track);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void upReturnsToTheRootScreen() {
		// The Up button starts MainActivity and finishes this screen.
		shadowOf(screen.activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.activity.isFinishing());
	}
}
