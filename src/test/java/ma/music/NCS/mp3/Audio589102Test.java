package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The Weekend Blend screen (a bundled file, a file on the web, a live stream) as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Audio589102Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	private StubServer server;
	private AudioService player;
	private ActivityController<Audio589102> controller;
	private Audio589102 screen;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT);
		// Android points java.io.tmpdir, where downloads go, at the app's cache folder.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		AudioService.pendingPlaylist = null;
		// The device's decoder: every track plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		player = runner.bindable(AudioService.class,
				new Intent("ma.music.NCS.mp3.audio.action.START", null, app, AudioService.class));
		runner.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	/**
	 * The screen is closed, so its receivers leave the app-wide broadcast manager, and as in a new
	 * process the next test starts with no cache map registered by this one.
	 */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop();
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio589102.class).setup();
		screen = controller.get();
		runner.deliverStarts();
	}

	private void reopen() {
		controller.pause().stop().destroy();
		open();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private View row(int position) {
		idle();
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowText(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void playRow(int position) {
		row(position).performClick();
		runner.deliverStarts();
	}

	/** Taps a control, then lets the services do what it asked. */
	private void tap(int id) {
		screen.findViewById(id).performClick();
		runner.deliverStarts();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		runner.deliverStarts();
	}

	/** The entries of the context menu a long press on the row opens. */
	private List<String> contextMenu(int position) {
		AlertDialog menu = longPress(position);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			entries.add(menu.getListView().getItemAtPosition(i).toString());
		}
		menu.dismiss();
		return entries;
	}

	private void pick(int position, String entry) {
		AlertDialog menu = longPress(position);
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				runner.deliverStarts();
				return;
			}
		}
		throw new AssertionError(entry + " is not in the menu");
	}

	private AlertDialog longPress(int position) {
		row(position).performLongClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The track info dialog, once the lookup running in the background has shown it. */
	private Dialog trackInfo() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			runner.settle();
			idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null) {
				return latest;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no track info");
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void listShowsTheBundledFileTheWebFileAndTheStream() {
		open();
		assertEquals("Low Hum", rowText(0, R.id.row_title));
		assertEquals("Night Walk", rowText(1, R.id.row_title));
		assertEquals("Harbour Radio", rowText(2, R.id.row_title));
		assertEquals("A live radio stream", rowText(2, R.id.row_description));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		playRow(1);
		assertTrue(player.isPlaying());
		assertEquals(server.url("/audio/tone-c.wav"), player.getCurrentItem().url);
		assertEquals("Night Walk", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
	}

	@Test
	public void pausePlayNextPreviousAndStop() {
		open();
		playRow(0);
		tap(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(R.id.play));
		tap(R.id.play);
		assertTrue(player.isPlaying());
		tap(R.id.next);
		assertEquals("Night Walk", text(R.id.track_title));
		tap(R.id.next);
		assertEquals("Harbour Radio", text(R.id.track_title));
		assertTrue(player.isStreaming());
		tap(R.id.prev);
		assertEquals("Night Walk", text(R.id.track_title));
		tap(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void seekBarMovesPlayback() {
		open();
		playRow(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(2000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
		idle();
		assertEquals(1200, player.getCurrentPosition(), 100);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatReachThePlayerAndAreKeptAcrossARestart() {
		open();
		playRow(0);
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView play = screen.findViewById(R.id.pause);
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		reopen();
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertNotEquals(((ImageView) screen.findViewById(R.id.pause)).getColorFilter(),
				((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	/** A bundled file is shared by its title alone; a file on the web with its address. */
	@Test
	public void shareSendsTheTitleAndOnlyARemoteAddress() {
		open();
		playRow(0);
		menu(R.id.share);
		assertEquals("Listening to Low Hum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		pick(1, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Night Walk " + server.url("/audio/tone-c.wav"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackNeedsOne() {
		open();
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		playRow(2);
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		assertNull(ShadowToast.getLatestToast());
	}

	/** This screen shows a file's title and description; the tags it carries are not read into them. */
	@Test
	public void trackInfoOfTheBundledFile() throws Exception {
		open();
		pick(0, "Track info");
		Dialog info = trackInfo();
		assertEquals("Low Hum", text(info, R.id.title_text));
		assertEquals("A steady low note", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfTheWebFile() throws Exception {
		open();
		pick(1, "Track info");
		Dialog info = trackInfo();
		assertEquals("Night Walk", text(info, R.id.title_text));
		assertEquals("A short piece from the web", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfTheStreamShowsItsListeners() throws Exception {
		open();
		try (InputStream listener = new URL(server.url("/live/one/")).openStream()) {
			listener.read();
			pick(2, "Track info");
			Dialog info = trackInfo();
			assertEquals("Harbour Radio\n\nHarbour Lights - Low Tide", text(info, R.id.title_text));
			String stream = text(info, R.id.shoutcast_text);
			assertTrue(stream, stream.contains("The stream is on the air"));
			assertTrue(stream, stream.contains("Listeners: 1 (1 different)"));
			assertTrue(stream, stream.contains("Bit rate: 64 kbit/s"));
		}
	}

	/** A stream whose status page could not be read is not asked again, also after the screen turns. */
	@Test
	public void aStreamWithoutStatusIsNotAskedAgain() throws Exception {
		open();
		server.stop();
		pick(2, "Track info");
		Dialog info = trackInfo();
		assertEquals("Harbour Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		server = StubServer.start(StubServer.PORT);
		controller.recreate();
		screen = controller.get();
		pick(2, "Track info");
		info = trackInfo();
		assertEquals("Harbour Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	/** The user's answer on the system's settings screen. */
	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setAsNotificationSoundAfterGrantingBothPermissions() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		open();
		pick(0, "Set as notification sound");
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		runner.deliverStarts();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		pick(2, "Set as notification sound");
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	/** Only the file on the web can be downloaded; once it is, it can be deleted. */
	@Test
	public void downloadThenDeleteTheWebFile() {
		open();
		assertFalse(contextMenu(0).contains("Download"));
		assertFalse(contextMenu(2).contains("Download"));
		pick(1, "Download");
		List<String> entries = contextMenu(1);
		assertTrue(entries.toString(), entries.contains("Delete download"));
		assertFalse(entries.contains("Download"));
		File file = new File(runner.get(AudioCacheService.class).getFilePath(server.url("/audio/tone-c.wav")));
		assertTrue(file.exists());
		pick(1, "Delete download");
		assertFalse(file.exists());
		assertTrue(contextMenu(1).contains("Download"));
	}

	@Test
	public void downloadAndPlayDownloadsThenPlays() {
		open();
		pick(1, "Download and play");
		assertTrue(player.isPlaying());
		assertEquals("Night Walk", text(R.id.track_title));
		assertTrue(contextMenu(1).contains("Delete download"));
	}

	/** The cache folder may be cleared by the system; the screen then offers the download again. */
	@Test
	public void aDownloadClearedAwayIsOfferedAgain() {
		open();
		pick(1, "Download");
		controller.pause().stop();
		new File(runner.get(AudioCacheService.class).getFilePath(server.url("/audio/tone-c.wav"))).delete();
		controller.restart().resume();
		runner.deliverStarts();
		runner.settle();
		assertTrue(contextMenu(1).contains("Download"));
	}

	@Test
	public void theContextMenuPlaysPausesRewindsAndStopsATrack() {
		open();
		pick(1, "Play");
		assertTrue(player.isPlaying());
		assertTrue(contextMenu(1).containsAll(Arrays.asList("Pause", "Stop", "Forget the saved position")));
		SeekBar bar = screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		pick(1, "Pause");
		assertTrue(player.isPaused());
		pick(1, "Play");
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentPosition() >= 1500);
		pick(1, "Forget the saved position");
		assertEquals(0, player.getCurrentPosition(), 100);
		pick(1, "Stop");
		assertTrue(player.isStopped());
		List<String> entries = contextMenu(1);
		assertTrue(entries.contains("Play"));
		assertFalse(entries.contains("Stop"));
	}

	@Test
	public void upReturnsToTheRootScreen() {
		open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
