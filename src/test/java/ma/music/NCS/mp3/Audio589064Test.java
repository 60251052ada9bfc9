/*
 * Drives the Audio589064 screen, whose three tracks are asset files under FOLDER, so no server is
 * started. setUp installs a two-second decoder and a file-descriptor transform that names each
 * asset source "asset@" plus its offset, then binds the player and cache services that every
 * open() builds on. Tests talk to the cache directly through its kept instance to check states and
 * redraws. Each test calls open(), and tearDown relies on that, since it drives controller without
 * a null check before destroying the services, dropping the "audio_cache.dat" registration and
 * resetting DataSource.
 */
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

	/**
	 * The asset folder of the tracks; used both to open tone-b.wav's descriptor and to read
	 * tone-a.wav's bytes from src/main/assets.
	 */
	private static final String FOLDER = "Audio589064/playlist_1028202_532887_589064/";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	private AudioService player;
	/**
	 * Kept for direct calls such as getItem and setStatus.
	 */
	private AudioCacheService cache;
	private PlaylistScreen<Audio589064> ui;
	private ActivityController<Audio589064> controller;
	private Audio589064 screen;

	@Before
	public void setUp() {
		// The pending playlist is static and would otherwise carry over from the previous test.
		AudioService.pendingPlaylist = null;
		// The device's decoder: every track plays for two seconds. An asset is known by its place in the package.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Robolectric keys descriptor sources by this string, and assets packed in one file differ
		// only by offset; metadata added for tone-b.wav in
		// trackInfoShowsTheTagsOfTheFileOrTheTracksOwn is found under the same key.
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
		// Passing null drops the map registered under that name, so the next test's cache doesn't
		// start with this test's entries.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Removes the transform set in setUp along with the rest of DataSource's static state.
		DataSource.reset();
	}

	private void open() {
		ui = new PlaylistScreen<Audio589064>(Audio589064.class, runner);
		controller = ui.controller;
		screen = ui.activity;
	}

	private void reopen() {
		ui.close();
		open();
	}

	@Test
	public void listShowsTheAppsThreeTonesWithNoRefresh() {
		open();
		assertEquals(Arrays.asList("Low Hum", "Middle Ring", "High Bell"), ui.titles());
		assertEquals("A clear high note",
				((TextView) ui.row(2).findViewById(R.id.row_description)).getText().toString());
		assertEquals("No track", ui.text(R.id.track_title));
		// A list made of the app's own files has no refresh item.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappingATrackPlaysItsFile() {
		open();
		ui.tapRow(1);
		assertTrue(player.isPlaying());
		// An asset track is known by its file name, not by an address.
		assertEquals("tone-b.wav", player.getCurrentItem().url);
		assertEquals("Middle Ring", ui.text(R.id.track_title));
		assertTrue(ui.shown(R.id.pause));
		assertFalse(ui.shown(R.id.play));
		assertEquals("0:02", ui.text(R.id.time_total));
		assertTrue(ui.marked(1));
		assertFalse(ui.marked(0));
	}

	@Test
	public void playWithNoTrackChosenStartsTheFirstThenPauseNextPreviousAndStop() {
		open();
		// Play with no track chosen starts row 0.
		ui.tap(R.id.play);
		assertEquals("Low Hum", ui.text(R.id.track_title));
		ui.tap(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(ui.shown(R.id.play));
		ui.tap(R.id.play);
		assertTrue(player.isPlaying());
		assertTrue(ui.shown(R.id.pause));
		ui.tap(R.id.next);
		assertEquals("Middle Ring", ui.text(R.id.track_title));
		ui.tap(R.id.prev);
		assertEquals("Low Hum", ui.text(R.id.track_title));
		ui.tap(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(ui.shown(R.id.play));
		assertEquals("", ui.text(R.id.track_title));
		assertFalse(ui.marked(0));
	}

	@Test
	public void seekBarMovesPlayback() {
		open();
		ui.tapRow(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(2000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
		ui.idle();
		// 1200 ms lands within 100 ms, and the current time shows whole seconds, "0:01".
		assertEquals(1200, player.getCurrentPosition(), 100);
		assertEquals("0:01", ui.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatReachThePlayerAndAreKeptAcrossARestart() {
		open();
		ImageView play = screen.findViewById(R.id.play);
		ui.tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		// Each choice is checked on the player right after it is made.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		ui.tap(R.id.indicator_repeat);
		assertEquals("Repeating this track", ShadowToast.getTextOfLatestToast());
		// The first repeat tap is repeat-one.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		ui.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		reopen();
		Menu options = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// After the restart the menu still reaches the player; shuffle off means SEQUENTIAL.
		ui.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
	}

	@Test
	public void goToCurrentTrackTellsWhenNoneIsPlaying() {
		open();
		ui.menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		ui.tapRow(2);
		ShadowToast.reset();
		// With row 2 playing, the pick shows no toast.
		ui.menu(R.id.goto_current_track);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void shareNamesTheTrackWithoutAnAddress() {
		open();
		// The context menu's Share names the pressed row even while nothing plays.
		ui.pick(2, "Share");
		// An asset track has no address, so the text is only "Listening to" and the title.
		assertEquals("Listening to High Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		ui.tapRow(0);
		ui.menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The menu's Share names the playing track, here row 0.
		assertEquals("Listening to Low Hum", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfTheFileOrTheTracksOwn() throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "tone-b.wav");
		// Built from the same descriptor, offset and length as the player's source, so the tags
		// below attach to tone-b.wav.
		DataSource file = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ring Study");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Lab");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		open();
		ui.pick(1, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Ring Study", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Lab", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2021", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// Tags with no value and the stream field stay hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		// A file with no tags shows the track's own title and description. Robolectric shows a kept
		// dialog again without preparing it, so a new screen makes a new one.
		reopen();
		ui.pick(0, "Track info");
		info = ShadowDialog.getLatestDialog();
		assertEquals("Low Hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		// shownText reads the visible text of the description field.
		assertEquals("A steady low note", PlaylistScreen.shownText(info, R.id.description_text));
	}

	@Test
	public void setAsRingtoneAfterAllowingSettingsAndFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlaylistScreen.allowWriteSettings(app, false);
		open();
		ui.pick(0, "Set as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ui.idle();
		// Here the settings screen is read as a start for a result, and its intent is returned to
		// the screen below.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		PlaylistScreen.allowWriteSettings(app, true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 1 is the request code the screen is expected to have used for the storage permission.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		runner.deliverStarts();
		try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The ringtone's file holds exactly the bytes of the asset tone-a.wav, so the asset
			// was written out as a file.
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", FOLDER, "tone-a.wav")),
					Files.readAllBytes(Paths.get(row.getString(0))));
		}
	}

	@Test
	public void contextMenuPlaysPausesRestartsAndStopsButOffersNoDownload() {
		open();
		// An idle row offers these six entries in this order, with no download entries since the
		// tracks are files of the app.
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
				"Share", "Play"), ui.contextMenu(0));
		ui.pick(0, "Play");
		assertTrue(player.isPlaying());
		// Indices 5 to 7 of the playing row's menu: Pause, Stop and the reset of the saved
		// position.
		assertEquals(Arrays.asList("Pause", "Stop", "Forget the saved position"), ui.contextMenu(0).subList(5, 8));
		ui.pick(0, "Pause");
		assertTrue(player.isPaused());
		// Seeks to 1500 ms so the reset has something to undo; afterwards the position is back
		// within 100 ms of 0.
		player.seekTo(1500);
		ui.pick(0, "Forget the saved position");
		assertEquals(0, player.getCurrentPosition(), 100);
		ui.pick(0, "Play");
		assertTrue(player.isPlaying());
		ui.pick(0, "Stop");
		assertTrue(player.isStopped());
		// Row 1 isn't playing, so its sixth entry is still Play.
		assertEquals("Play", ui.contextMenu(1).get(5));
	}

	@Test
	public void reopeningWhilePlayingMarksTheTrackPlayingInTheCache() {
		open();
		ui.tapRow(2);
		reopen();
		// After a restart while tone-c.wav plays, the cache marks that item PLAYING.
		assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("tone-c.wav").state);
	}

	@Test
	public void aChangeInTheCacheRedrawsTheList() {
		open();
		// An array, since the anonymous observer can only change a captured local through its
		// contents.
		int[] redraws = new int[1];
		ui.list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		// One status change in the cache leads to exactly one onChanged of the list's adapter
		// after idle.
		cache.setStatus("tone-a.wav", CacheItem.CacheState.QUEUED);
		ui.idle();
		assertEquals(1, redraws[0]);
	}

	@Test
	public void upReturnsToTheRootScreen() {
		open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		// The Up item opens the root screen and finishes this one.
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
