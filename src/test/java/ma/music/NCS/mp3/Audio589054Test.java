/*
 * Drives the Audio589054 playlist screen under Robolectric the way a user would, with a local
 * StubServer serving the track list, the audio files and a live stream. setUp starts the server,
 * clears static playlist state and binds AudioService and AudioCacheService through one
 * ServiceRunner; each test then calls open() to build the screen on top of those already bound
 * services. The shadow media player reports every source as two seconds long, so a total of "0:02"
 * and a seek bar maximum of 2000 are expected throughout. A test that needs its own list writes it
 * with save() before open(), and the screen then shows that list until a refresh brings back the
 * server's. tearDown ends the screen first, then the services, and stops the server last.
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
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** The Evening Sessions screen as a user works it, with the stub server as the remote host. */
@RunWith(RobolectricTestRunner.class)
public class Audio589054Test {

	/**
	 * The three titles the server's list expands to, in row order; tests compare the first listing
	 * and the listing after a refresh against it.
	 */
	private static final List<String> TRACKS = Arrays.asList("Paper Boats", "Slow Current", "Harbour Radio");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One runner per test instance holds every service bound in setUp, so tearDown can destroy
	 * them all with one call.
	 */
	private final ServiceRunner runner = new ServiceRunner();
	private StubServer server;
	/**
	 * The bound player instance; tests read its state (playing, paused, stopped, position, modes)
	 * to check that a tap on the screen reached it.
	 */
	private AudioService player;
	/**
	 * ui, controller and screen are set together by open(), so after each reopen() all three point
	 * at the new screen.
	 */
	private PlaylistScreen<Audio589054> ui;
	private ActivityController<Audio589054> controller;
	private Audio589054 screen;

	@Before
	public void setUp() throws Exception {
		// server.url builds addresses on this port, and tests compare those addresses with what
		// the screen shares or caches.
		server = StubServer.start(StubServer.PORT);
		// Both the pending playlist and the current playlist are static, so without these two
		// resets one test's list would still be set when the next test opens its screen.
		AudioService.pendingPlaylist = null;
		Audio589054_PlaylistManager.setCurrentPlaylist(null);
		// The device's decoder: every track plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The player is started with the START action intent, and the instance returned is kept
		// for the assertions.
		player = runner.bindable(AudioService.class,
				new Intent("ma.music.NCS.mp3.audio.action.START", null, app, AudioService.class));
		// The cache service's instance isn't kept here; tests that need it fetch it later with
		// runner.get.
		runner.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	/** The screen and the services end, so that none of them hears the next test's broadcasts. */
	@After
	public void tearDown() {
		// controller is null when a test cleared it after closing the screen itself, as
		// leavingWhilePausedStopsTheBlinkingTime does, so that screen isn't driven through pause,
		// stop and destroy a second time.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		runner.destroyAll();
		// Stopping the server after the services lets the next test's setUp start it again on the
		// same fixed port.
		server.stop();
	}

	/**
	 * Builds a fresh screen over the running services and copies its controller and activity into
	 * fields for the tests and tearDown.
	 */
	private void open() {
		ui = new PlaylistScreen<Audio589054>(Audio589054.class, runner);
		controller = ui.controller;
		screen = ui.activity;
	}

	/**
	 * Closing the old screen before building the new one stands for a restart, so anything still
	 * shown afterwards must come from saved state or the services.
	 */
	private void reopen() {
		ui.close();
		open();
	}

	private void save(Playlist playlist) throws Exception {
		// Must run before open(), because the screen lists what it finds in this file when it is
		// created.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio589054_playlist.json");
	}

	/**
	 * Gives one track per title, each at tone-b.wav with its index as a query so every address
	 * differs; two titles give "/audio/tone-b.wav?0" and "?1", both with the description "Saved
	 * before" and the type "url".
	 */
	private Playlist savedList(String... titles) {
		String[] files = new String[titles.length], descriptions = new String[titles.length], types = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			files[i] = server.url("/audio/tone-b.wav?" + i);
			descriptions[i] = "Saved before";
			types[i] = "url";
		}
		return new Playlist.Builder("Audio589054/playlist_1028202_532887_589054", "Evening list")
				.addTracks(files, titles, descriptions, types).build();
	}

	/**
	 * With no saved list the rows are the server's; "No track" is the player title before anything
	 * has been chosen.
	 */
	@Test
	public void listShowsTheTracksExpandedFromTheServersList() {
		open();
		assertEquals(TRACKS, ui.titles());
		assertEquals("Two calm pieces and a radio stream",
				((TextView) ui.row(2).findViewById(R.id.row_description)).getText().toString());
		assertEquals("No track", ui.text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		ui.row(1).performClick();
		// deliverStarts runs between the click and the checks on the player and the screen.
		runner.deliverStarts();
		assertTrue(player.isPlaying());
		assertEquals("Slow Current", ui.text(R.id.track_title));
		assertTrue(ui.shown(R.id.pause));
		assertFalse(ui.shown(R.id.play));
		assertEquals("0:02", ui.text(R.id.time_total));
		// Only the tapped row is marked; row 0 stays plain.
		assertTrue(ui.marked(1));
		assertFalse(ui.marked(0));
	}

	@Test
	public void pausePlayNextPreviousAndStop() {
		open();
		ui.row(0).performClick();
		runner.deliverStarts();
		ui.tap(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(ui.shown(R.id.play));
		ui.tap(R.id.play);
		assertTrue(player.isPlaying());
		assertTrue(ui.shown(R.id.pause));
		ui.tap(R.id.next);
		assertEquals("Slow Current", ui.text(R.id.track_title));
		ui.tap(R.id.prev);
		assertEquals("Paper Boats", ui.text(R.id.track_title));
		ui.tap(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(ui.shown(R.id.play));
		// After stop the title is empty, not the "No track" shown before anything played.
		assertEquals("", ui.text(R.id.track_title));
		assertFalse(ui.marked(0));
	}

	@Test
	public void leavingWhilePausedStopsTheBlinkingTime() {
		open();
		ui.tapRow(0);
		ui.tap(R.id.pause);
		TextView time = screen.findViewById(R.id.time_current);
		ui.close();
		// The screen is already closed, so tearDown must not destroy it again.
		controller = null;
		for (int tick = 0; tick < 3; tick++) {
			// Each tick moves the main looper's clock half a second, three ticks in all (1.5 s),
			// and after every tick the current time must still be visible rather than toggled off.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}

	@Test
	public void aTrackThatFailsStopsThePlayerAndShowsWhy() throws Exception {
		// The one address the failing decoder below is set up for.
		String missing = server.url("/audio/missing.wav");
		// The device's player fails on the address the server does not have.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
			// Sources are matched as DataSource values built from the same string, so the saved
			// track must use exactly this address.
			if (source.equals(DataSource.toDataSource(missing))) {
				// The error comes 50 ms into playback, with MEDIA_ERROR_UNKNOWN as the kind and
				// MEDIA_ERROR_IO as the extra; every other source still plays for two seconds.
				info.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			}
			return info;
		});
		// Saved before open() so the screen lists only this one track.
		save(new Playlist.Builder("Audio589054/playlist_1028202_532887_589054", "Evening list").addTracks(
				new String[] {missing}, new String[] {"Missing Song"}, new String[] {"Gone"}, new String[] {"url"}).build());
		open();
		ui.tapRow(0);
		ui.idle();
		// After the error the player is stopped and the title names the failed track.
		assertTrue(player.isStopped());
		assertEquals("Unable to play Missing Song", ui.text(R.id.track_title));
	}

	@Test
	public void seekBarMovesPlayback() {
		open();
		ui.row(0).performClick();
		runner.deliverStarts();
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// The maximum equals the decoder's 2000 ms duration.
		assertEquals(2000, bar.getMax());
		// fromUser is true, as for a drag by hand.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
		ui.idle();
		assertEquals(1200, player.getCurrentPosition(), 100);
		// 1200 ms shows as whole seconds, so "0:01".
		assertEquals("0:01", ui.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByIndicatorAndMenuAreKeptAcrossARestart() {
		open();
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		ImageView play = screen.findViewById(R.id.play);
		// The shuffle indicator's tint differs from the play button's while shuffle is off and
		// matches it once on.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		ui.tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		ui.tap(R.id.indicator_repeat);
		assertEquals("Repeating this track", ShadowToast.getTextOfLatestToast());
		// The first repeat tap selects repeat-one, shown by the repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		ui.menu(R.id.repeat_mode_all);
		ui.menu(R.id.shuffle_mode_off);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		ui.menu(R.id.shuffle_mode_on);

		// Shuffle on and repeat all were the last choices before this restart.
		reopen();
		Menu options = shadowOf(screen).getOptionsMenu();
		// Called by hand so the menu's check marks are set from the current modes before they are
		// read.
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		play = screen.findViewById(R.id.play);
		assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		// The restored modes reach the player as well as the screen.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		open();
		ui.row(0).performClick();
		runner.deliverStarts();
		ui.menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// For a remote track the shared text is "Listening to", the title and the track's address;
		// row 0 plays tone-a.wav.
		assertEquals("Listening to Paper Boats " + server.url("/audio/tone-a.wav"),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		// The saved one-track list is what the screen shows until the refresh.
		save(savedList("Old Song"));
		open();
		assertEquals(Arrays.asList("Old Song"), ui.titles());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh is pending the refresh item carries an action view.
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		runner.deliverStarts();
		assertEquals(TRACKS, ui.titles());
		// Once the server's list is back the action view is removed.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		// Thirty tracks, so row 29 is not laid out while the list is at the top.
		String[] titles = new String[30];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = "Song " + (i + 1);
		}
		save(savedList(titles));
		open();
		ui.menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		// Scrolled first so row 29 has a view to click.
		ui.list().scrollToPosition(29);
		ui.row(29).performClick();
		runner.deliverStarts();
		ui.list().scrollToPosition(0);
		// No view holder means row 29 is off screen before the menu pick; afterwards it has one,
		// and no toast is shown.
		assertNull(ui.list().findViewHolderForAdapterPosition(29));
		ShadowToast.reset();
		ui.menu(R.id.goto_current_track);
		assertNotNull(ui.list().findViewHolderForAdapterPosition(29));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void trackInfoOfTheStreamShowsItsListeners() throws Exception {
		open();
		// Someone listens to the stream.
		try (InputStream listener = new URL(server.url("/live/one/")).openStream()) {
			// The stream stays open until the checks end, so the server counts this listener while
			// the info is fetched.
			listener.read();
			ui.pick(2, "Track info");
			ui.idle();
			Dialog info = ShadowDialog.getLatestDialog();
			// The title shows the track's title, a blank line, and the stream's current song.
			assertEquals("Harbour Radio\n\nHarbour Lights - Low Tide",
					((TextView) info.findViewById(R.id.title_text)).getText().toString());
			String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
			assertTrue(stream, stream.contains("Listeners: 1 (1 different)"));
			assertTrue(stream, stream.contains("Bit rate: 64 kbit/s"));
		}
	}

	@Test
	public void setAsRingtoneAfterGrantingThePermissions() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writing settings starts out refused, so the screen first asks for it.
		PlaylistScreen.allowWriteSettings(app, false);
		open();
		ui.pick(0, "Set as ringtone");
		// First the system's write-settings screen, which the user allows.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ui.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowed before the result comes back, as if the user had switched it on in that screen.
		PlaylistScreen.allowWriteSettings(app, true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Then the storage permission.
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// The storage permission is asked for only after the settings result.
		assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(storage);
		// The result is returned with the request code the screen used when asking.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
				new int[] {PackageManager.PERMISSION_GRANTED});
		runner.deliverStarts();
		try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
				RingtoneManager.TYPE_RINGTONE), new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The default ringtone now points at a media row titled after row 0's track.
			assertEquals("Paper Boats", row.getString(0));
		}
	}

	@Test
	public void downloadThenDeleteFromTheContextMenu() {
		open();
		// Before a download the menu offers no "Delete download".
		assertFalse(ui.contextMenu(0).contains("Delete download"));
		ui.pick(0, "Download");
		List<String> entries = ui.contextMenu(0);
		assertTrue(entries.toString(), entries.contains("Delete download"));
		assertFalse(entries.contains("Download"));
		AudioCacheService cache = runner.get(AudioCacheService.class);
		// The cache names the downloaded file by the track's address; row 0 is tone-a.wav.
		File file = new File(cache.getFilePath(server.url("/audio/tone-a.wav")));
		assertTrue(file.exists());
		ui.pick(0, "Delete download");
		assertFalse(file.exists());
		// Deleting the file brings "Download" back into the menu.
		assertTrue(ui.contextMenu(0).contains("Download"));
	}

	@Test
	public void upReturnsToTheRootScreen() {
		open();
		// The Up item opens the root screen and finishes this one.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
