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
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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

/** The Evening Sessions screen as a user works it, with the stub server as the remote host. */
@RunWith(RobolectricTestRunner.class)
public class Audio589054Test {

	private static final List<String> TRACKS = Arrays.asList("Paper Boats", "Slow Current", "Harbour Radio");

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	private StubServer server;
	private AudioService player;
	private ActivityController<Audio589054> controller;
	private Audio589054 screen;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT);
		AudioService.pendingPlaylist = null;
		Audio589054_PlaylistManager.setCurrentPlaylist(null);
		// The device's decoder: every track plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		player = runner.bindable(AudioService.class,
				new Intent("ma.music.NCS.mp3.audio.action.START", null, app, AudioService.class));
		runner.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	/** The screen and the services end, so that none of them hears the next test's broadcasts. */
	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		runner.destroyAll();
		server.stop();
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio589054.class).setup();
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

	private RecyclerView list() {
		idle();
		return screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private TextView rowTitle(int position) {
		return row(position).findViewById(R.id.row_title);
	}

	/** The playing track's row is marked: activated, which shows in its background. */
	private boolean marked(int position) {
		return row(position).isActivated();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			titles.add(rowTitle(i).getText().toString());
		}
		return titles;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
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

	private void save(Playlist playlist) throws Exception {
		new Playlist.PlaylistLoader(playlist).save(app, "Audio589054_playlist.json");
	}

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

	@Test
	public void listShowsTheTracksExpandedFromTheServersList() {
		open();
		assertEquals(TRACKS, titles());
		assertEquals("Two calm pieces and a radio stream",
				((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		row(1).performClick();
		runner.deliverStarts();
		assertTrue(player.isPlaying());
		assertEquals("Slow Current", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(marked(1));
		assertFalse(marked(0));
	}

	@Test
	public void pausePlayNextPreviousAndStop() {
		open();
		row(0).performClick();
		runner.deliverStarts();
		tap(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(R.id.play));
		tap(R.id.play);
		assertTrue(player.isPlaying());
		assertTrue(shown(R.id.pause));
		tap(R.id.next);
		assertEquals("Slow Current", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Paper Boats", text(R.id.track_title));
		tap(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("", text(R.id.track_title));
		assertFalse(marked(0));
	}

	@Test
	public void seekBarMovesPlayback() {
		open();
		row(0).performClick();
		runner.deliverStarts();
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(2000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
		idle();
		assertEquals(1200, player.getCurrentPosition(), 100);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByIndicatorAndMenuAreKeptAcrossARestart() {
		open();
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		ImageView play = screen.findViewById(R.id.play);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating this track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		menu(R.id.shuffle_mode_on);

		reopen();
		Menu options = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		play = screen.findViewById(R.id.play);
		assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		open();
		row(0).performClick();
		runner.deliverStarts();
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Paper Boats " + server.url("/audio/tone-a.wav"),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		save(savedList("Old Song"));
		open();
		assertEquals(Arrays.asList("Old Song"), titles());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		runner.deliverStarts();
		assertEquals(TRACKS, titles());
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		String[] titles = new String[30];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = "Song " + (i + 1);
		}
		save(savedList(titles));
		open();
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		list().scrollToPosition(29);
		row(29).performClick();
		runner.deliverStarts();
		list().scrollToPosition(0);
		assertNull(list().findViewHolderForAdapterPosition(29));
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		assertNotNull(list().findViewHolderForAdapterPosition(29));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void trackInfoOfTheStreamShowsItsListeners() throws Exception {
		open();
		// Someone listens to the stream.
		try (InputStream listener = new URL(server.url("/live/one/")).openStream()) {
			listener.read();
			pick(2, "Track info");
			idle();
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals("Harbour Radio\n\nHarbour Lights - Low Tide",
					((TextView) info.findViewById(R.id.title_text)).getText().toString());
			String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
			assertTrue(stream, stream.contains("Listeners: 1 (1 different)"));
			assertTrue(stream, stream.contains("Bit rate: 64 kbit/s"));
		}
	}

	/** What the user's choice on the system's write-settings screen does. */
	private void allowWriteSettings(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setAsRingtoneAfterGrantingThePermissions() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(false);
		open();
		pick(0, "Set as ringtone");
		// First the system's write-settings screen, which the user allows.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Then the storage permission.
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(storage);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
				new int[] {PackageManager.PERMISSION_GRANTED});
		runner.deliverStarts();
		try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
				RingtoneManager.TYPE_RINGTONE), new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Paper Boats", row.getString(0));
		}
	}

	@Test
	public void downloadThenDeleteFromTheContextMenu() {
		open();
		assertFalse(contextMenu(0).contains("Delete download"));
		pick(0, "Download");
		List<String> entries = contextMenu(0);
		assertTrue(entries.toString(), entries.contains("Delete download"));
		assertFalse(entries.contains("Download"));
		AudioCacheService cache = runner.get(AudioCacheService.class);
		File file = new File(cache.getFilePath(server.url("/audio/tone-a.wav")));
		assertTrue(file.exists());
		pick(0, "Delete download");
		assertFalse(file.exists());
		assertTrue(contextMenu(0).contains("Download"));
	}

	@Test
	public void upReturnsToTheRootScreen() {
		open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
