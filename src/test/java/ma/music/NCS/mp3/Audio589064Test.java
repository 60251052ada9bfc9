package ma.music.NCS.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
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

import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Studio Tones screen, whose three tracks are files of the app, as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Audio589064Test {

	private static final String FOLDER = "Audio589064/playlist_1028202_532887_589064/";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio589064> controller;
	private Audio589064 screen;

	@Before
	public void setUp() {
		AudioService.pendingPlaylist = null;
		// The device's decoder: every track plays for two seconds. An asset is known by its place in the package.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		player = runner.bindable(AudioService.class,
				new Intent("ma.music.NCS.mp3.audio.action.START", null, app, AudioService.class));
		cache = runner.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	/**
	 * The screen and the services leave their receivers with the app-wide LocalBroadcastManager, and
	 * the cache its map in a static registry, which would all outlive this test.
	 */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		runner.destroyAll();
		AudioCacheService.registerCache("audio_cache.dat", null);
		DataSource.reset();
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio589064.class).setup();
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

	/** The row is marked as the track playing or paused. */
	private boolean marked(int position) {
		return row(position).isActivated();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps a row or control, then lets the services do what it asked. */
	private void tap(View view) {
		view.performClick();
		runner.deliverStarts();
	}

	private void tap(int id) {
		tap(screen.findViewById(id));
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		runner.deliverStarts();
	}

	/** The entries of the context menu a long press on the row opens. */
	private List<String> contextMenu(int position) {
		ListView entries = longPress(position).getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < entries.getCount(); i++) {
			names.add(entries.getItemAtPosition(i).toString());
		}
		return names;
	}

	private void pick(int position, String entry) {
		int i = contextMenu(position).indexOf(entry);
		assertTrue(entry + " is not in the menu", i >= 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
		runner.deliverStarts();
	}

	private AlertDialog longPress(int position) {
		row(position).performLongClick();
		list();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listShowsTheAppsThreeTonesWithNoRefresh() {
		open();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			titles.add(rowTitle(i).getText().toString());
		}
		assertEquals(Arrays.asList("Low Hum", "Middle Ring", "High Bell"), titles);
		assertEquals("A clear high note",
				((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappingATrackPlaysItsFile() {
		open();
		tap(row(1));
		assertTrue(player.isPlaying());
		assertEquals("tone-b.wav", player.getCurrentItem().url);
		assertEquals("Middle Ring", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(marked(1));
		assertFalse(marked(0));
	}

	@Test
	public void playWithNoTrackChosenStartsTheFirstThenPauseNextPreviousAndStop() {
		open();
		tap(R.id.play);
		assertEquals("Low Hum", text(R.id.track_title));
		tap(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(R.id.play));
		tap(R.id.play);
		assertTrue(player.isPlaying());
		assertTrue(shown(R.id.pause));
		tap(R.id.next);
		assertEquals("Middle Ring", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Low Hum", text(R.id.track_title));
		tap(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("", text(R.id.track_title));
		assertFalse(marked(0));
	}

	@Test
	public void seekBarMovesPlayback() {
		open();
		tap(row(0));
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
		ImageView play = screen.findViewById(R.id.play);
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating this track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		reopen();
		Menu options = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
	}

	@Test
	public void goToCurrentTrackTellsWhenNoneIsPlaying() {
		open();
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		tap(row(2));
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void shareNamesTheTrackWithoutAnAddress() {
		open();
		pick(2, "Share");
		assertEquals("Listening to High Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(row(0));
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Low Hum", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfTheFile() throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "tone-b.wav");
		DataSource file = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ring Study");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Lab");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		open();
		pick(1, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Ring Study", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Lab", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2021", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** The user's answer in the system's "modify system settings" screen. */
	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setAsRingtoneAfterAllowingSettingsAndFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		open();
		pick(0, "Set as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		runner.deliverStarts();
		try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", FOLDER, "tone-a.wav")),
					Files.readAllBytes(Paths.get(row.getString(0))));
		}
	}

	@Test
	public void contextMenuPlaysPausesRestartsAndStopsButOffersNoDownload() {
		open();
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
				"Share", "Play"), contextMenu(0));
		pick(0, "Play");
		assertTrue(player.isPlaying());
		assertEquals(Arrays.asList("Pause", "Stop", "Forget the saved position"), contextMenu(0).subList(5, 8));
		pick(0, "Pause");
		assertTrue(player.isPaused());
		player.seekTo(1500);
		pick(0, "Forget the saved position");
		assertEquals(0, player.getCurrentPosition(), 100);
		pick(0, "Play");
		assertTrue(player.isPlaying());
		pick(0, "Stop");
		assertTrue(player.isStopped());
		assertEquals("Play", contextMenu(1).get(5));
	}

	@Test
	public void reopeningWhilePlayingMarksTheTrackPlayingInTheCache() {
		open();
		tap(row(2));
		reopen();
		assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("tone-c.wav").state);
	}

	@Test
	public void aChangeInTheCacheRedrawsTheList() {
		open();
		int[] redraws = new int[1];
		list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		cache.setStatus("tone-a.wav", CacheItem.CacheState.QUEUED);
		idle();
		assertEquals(1, redraws[0]);
	}

	@Test
	public void upReturnsToTheRootScreen() {
		open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
