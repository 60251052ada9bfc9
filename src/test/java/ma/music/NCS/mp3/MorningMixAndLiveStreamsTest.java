/*
 * Drives the Morning Mix and Live Streams screens as a user would, against a stub HTTP server on
 * its fixed port. A ServiceRunner delivers the service starts each screen asks for, and the
 * shadowed MediaPlayer and MediaMetadataRetriever stand in for playback and tag reading. The tests
 * build the lists from the server or from resource arrays and save them. They also play tapped
 * tracks and open "Track info" dialogs from tags, stream status or list data alone. A stream
 * address whose status could not be read is remembered, so it is not asked for again. Lookups run
 * on real background threads, so waitUntil polls with sleeps while the main looper is idled in
 * steps.
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** The Morning Mix (Audio589036) and Live Streams (Audio589090) screens as a user works them. */
@RunWith(RobolectricTestRunner.class)
public class MorningMixAndLiveStreamsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	/**
	 * The screens are not told this server's address, so it listens on the fixed StubServer.PORT.
	 */
	private StubServer server;
	private AudioService player;
	private Activity screen;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT);
		// Both managers' current lists are cleared through their static setters, so no list set by
		// an earlier test is reused.
		Audio589036_PlaylistManager.setCurrentPlaylist(null);
		Audio589090_PlaylistManager.setCurrentPlaylist(null);
		// Every data source reports 2000 ms of audio and prepares with no delay, so playback can
		// start as soon as a track is set.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		player = runner.bindable(AudioService.class, new Intent(app, AudioService.class));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Creates, starts and resumes the screen and keeps it for the row helpers. It then delivers
	 * the service starts the screen made while opening.
	 */
	private <T extends Activity> T open(Class<T> type) {
		T opened = Robolectric.buildActivity(type).setup().get();
		screen = opened;
		runner.deliverStarts();
		return opened;
	}

	/** A list its playlist manager saved before, of (type, address, title) triples. */
	private void save(String file, String... tracks) throws Exception {
		// Splits the flat arguments into three parallel arrays: ("stream", url, "Nowhere Radio")
		// gives one track of type "stream". A trailing part of an incomplete triple is dropped by
		// the integer division.
		String[] types = new String[tracks.length / 3], urls = new String[types.length], titles = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = tracks[3 * i];
			urls[i] = tracks[3 * i + 1];
			titles[i] = tracks[3 * i + 2];
		}
		// The titles are passed both as titles and as descriptions. The file is written where the
		// screen's manager later reads it.
		new Playlist.PlaylistLoader(new Playlist.Builder("saved", "Saved").addTracks(urls, titles, titles, types).build())
				.save(app, file);
	}

	private static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private View row(int position) {
		// Idling first lets pending layout run. A row that is not laid out has no view holder, and
		// the call would throw a NullPointerException.
		idle(Duration.ofMillis(100));
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// Every row() call idles again, so long lists cost 100 ms of looper time per row.
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private void tap(int position) {
		row(position).performClick();
		runner.deliverStarts();
	}

	/** Long-presses the row and picks its context menu's one entry, "Track info". */
	private void trackInfo(int position) {
		row(position).performLongClick();
		idle(Duration.ofMillis(100));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Fails at once if the menu's first entry is anything else.
		assertEquals("Track info", menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	/** Lets background lookups and the services work until the condition holds. */
	private void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds of wall time. Each round also delivers
		// any service starts the lookup caused.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			runner.deliverStarts();
		}
		// Checked once more after the loop, so running out of rounds fails the test.
		assertTrue(condition.getAsBoolean());
	}

	private static Dialog infoDialog() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// The context menu is also a dialog; only one holding a title_text view counts as the info
		// dialog.
		return latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null ? latest : null;
	}

	/**
	 * No title is registered, so a dialog built from these tags still shows the title from the
	 * list.
	 */
	private static void tags(String url) {
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Lights");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shore");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
	}

	@Test
	public void morningMixIsExpandedFromTheServersListAndSaved() throws Exception {
		open(Audio589036.class);
		// The three titles come from the list the stub server serves, after the screen expands it.
		assertEquals(Arrays.asList("Early Train", "Open Window", "Harbour Radio"), titles());
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(app, "Audio589036_playlist.json");
		// The expanded list is also written to the screen's file, and reading that file back gives
		// three tracks.
		assertEquals(3, saved.getPlaylist(app).size());
	}

	@Test
	public void morningMixPlaysTheTrackTapped() {
		open(Audio589036.class);
		tap(1);
		// No waiting is needed: the shadow player prepares instantly, so the tapped file plays
		// right away.
		assertTrue(player.isPlaying());
		assertEquals("Open Window", player.getCurrentItem().title);
	}

	@Test
	public void morningMixShowsAFilesTags() throws Exception {
		tags(server.url("/audio/tone-a.wav"));
		open(Audio589036.class);
		// Row 1 is the track at tone-a.wav, whose tags were registered above.
		trackInfo(1);
		waitUntil(() -> infoDialog() != null);
		Dialog info = infoDialog();
		assertEquals("Open Window", PlaylistScreen.shownText(info, R.id.title_text));
		assertEquals("Harbour Lights", PlaylistScreen.shownText(info, R.id.artist_text));
		assertEquals("Shore", PlaylistScreen.shownText(info, R.id.album_text));
		assertEquals("2019", PlaylistScreen.shownText(info, R.id.year_text));
		assertEquals("Two quiet pieces and a radio stream", PlaylistScreen.shownText(info, R.id.description_text));
	}

	@Test
	public void morningMixShowsWhatTheListKnowsWhenTagsCannotBeRead() throws Exception {
		// Reading tags from tone-b.wav, which is row 0, throws, so the dialog must fall back to
		// what the list holds.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/audio/tone-b.wav")),
				new IllegalArgumentException("not audio"));
		open(Audio589036.class);
		trackInfo(0);
		waitUntil(() -> infoDialog() != null);
		assertEquals("Early Train", PlaylistScreen.shownText(infoDialog(), R.id.title_text));
		// Null here means the artist view is hidden, not empty.
		assertNull(PlaylistScreen.shownText(infoDialog(), R.id.artist_text));
		assertEquals("Two quiet pieces and a radio stream", PlaylistScreen.shownText(infoDialog(), R.id.description_text));
	}

	@Test
	public void morningMixShowsTheStreamsListeners() throws Exception {
		open(Audio589036.class);
		// Opening the stream and reading a byte keeps one listener connected while the status is
		// fetched.
		try (InputStream listener = new URL(server.url("/live/one/")).openStream()) {
			listener.read();
			trackInfo(2);
			waitUntil(() -> infoDialog() != null);
			// For a stream, the list title and the current song are joined by a blank line.
			assertEquals("Harbour Radio\n\nHarbour Lights - Low Tide", PlaylistScreen.shownText(infoDialog(), R.id.title_text));
			String stream = PlaylistScreen.shownText(infoDialog(), R.id.shoutcast_text);
			assertTrue(stream, stream.contains("Listeners: 1 (1 different)"));
		}
	}

	@Test
	public void morningMixRemembersAStreamWithoutStatusAndDoesNotAskAgain() throws Exception {
		String nowhere = server.url("/live/three/");
		// The saved file takes the place of the list expanded from the server, so the screen shows
		// one stream, /live/three/, that has no status page.
		save("Audio589036_playlist.json", "stream", nowhere, "Nowhere Radio");
		Audio589036 mix = open(Audio589036.class);
		trackInfo(0);
		waitUntil(() -> infoDialog() != null);
		assertEquals("Nowhere Radio", PlaylistScreen.shownText(infoDialog(), R.id.title_text));
		assertNull(PlaylistScreen.shownText(infoDialog(), R.id.shoutcast_text));
		// The screen keeps the address whose status lookup failed in lastBadUrl.
		assertEquals(nowhere, mix.lastBadUrl);
		infoDialog().dismiss();
		// No lookup could finish now, so an info dialog can only come without one.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		trackInfo(0);
		assertEquals("Nowhere Radio", PlaylistScreen.shownText(infoDialog(), R.id.title_text));
	}

	@Test
	public void morningMixHasNoInfoForATrackWithoutAddress() throws Exception {
		// One track whose address is empty.
		save("Audio589036_playlist.json", "url", "", "Lost Song");
		open(Audio589036.class);
		trackInfo(0);
		idle(Duration.ofMillis(100));
		// A toast is shown instead of a dialog.
		assertEquals("No track info is available", ShadowToast.getTextOfLatestToast());
		assertNull(infoDialog());
	}

	@Test
	public void liveStreamsIsBuiltFromItsArraysAndSaved() throws Exception {
		open(Audio589090.class);
		// Built from the screen's resource arrays rather than fetched, and saved like the Morning
		// Mix list.
		assertEquals(Arrays.asList("Harbour Radio", "Hill Radio", "Paper Boats"), titles());
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(app, "Audio589090_playlist.json");
		assertEquals(3, saved.getPlaylist(app).size());
	}

	@Test
	public void liveStreamsPlaysAFileAtOnce() {
		open(Audio589090.class);
		// Row 2 is a file, which plays without any status lookup.
		tap(2);
		assertTrue(player.isPlaying());
		assertEquals("Paper Boats", player.getCurrentItem().title);
	}

	@Test
	public void liveStreamsReadsAStreamsStatusThenPlaysIt() throws Exception {
		open(Audio589090.class);
		// Row 0 is a stream, whose status is read on a background thread before playing, hence the
		// wait.
		tap(0);
		waitUntil(player::isPlaying);
		assertEquals("Harbour Radio", player.getCurrentItem().title);
	}

	@Test
	public void liveStreamsRemembersAStreamWithoutStatusAndPlaysItWithoutAsking() throws Exception {
		String nowhere = server.url("/live/three/");
		save("Audio589090_playlist.json", "stream", nowhere, "Nowhere Radio");
		Audio589090 streams = open(Audio589090.class);
		tap(0);
		// The stream plays even though its status could not be read, and its address is
		// remembered.
		waitUntil(player::isPlaying);
		assertEquals(nowhere, streams.lastBadUrl);
		// Stops playback through the service's own stop action, so the next assertion can only
		// pass if the second tap starts it again.
		runner.start(new Intent(player.getStopAction(), null, app, AudioService.class));
		// From here no background lookup can run, so the second tap can only play because the
		// address was remembered.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		tap(0);
		assertTrue(player.isPlaying());
	}

	@Test
	public void liveStreamsShowsAFilesTagsAndCancelsTheTimeOut() throws Exception {
		tags(server.url("/audio/tone-a.wav"));
		open(Audio589090.class);
		trackInfo(2);
		waitUntil(() -> infoDialog() != null);
		Dialog info = infoDialog();
		assertEquals("Paper Boats", PlaylistScreen.shownText(info, R.id.title_text));
		assertEquals("Harbour Lights", PlaylistScreen.shownText(info, R.id.artist_text));
		assertEquals("2019", PlaylistScreen.shownText(info, R.id.year_text));
		// Ten seconds is when the fallback dialog appears in the next test. The latest dialog
		// still being the tag dialog shows that no second dialog followed the first.
		idle(Duration.ofSeconds(10));
		assertSame(info, ShadowDialog.getLatestDialog());
	}

	@Test
	public void liveStreamsShowsWhatTheListKnowsAfterTheTimeOut() {
		open(Audio589090.class);
		// The tag lookup never runs, so only the time-out can bring up a dialog.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		trackInfo(2);
		// After nine seconds nothing is shown; the tenth second brings the fallback.
		idle(Duration.ofSeconds(9));
		assertNull(infoDialog());
		idle(Duration.ofSeconds(1));
		assertNotNull(infoDialog());
		assertEquals("Paper Boats", PlaylistScreen.shownText(infoDialog(), R.id.title_text));
		// No tags were read, so the artist view is hidden and only the list's title and
		// description are filled in.
		assertNull(PlaylistScreen.shownText(infoDialog(), R.id.artist_text));
		assertEquals("A short piece from the web", PlaylistScreen.shownText(infoDialog(), R.id.description_text));
	}

	@Test
	public void liveStreamsHasNoInfoForATrackWithoutAddress() throws Exception {
		// Same case as in Morning Mix: an empty address yields a toast and no dialog.
		save("Audio589090_playlist.json", "url", "", "Lost Song");
		open(Audio589090.class);
		trackInfo(0);
		idle(Duration.ofMillis(100));
		assertEquals("No track info is available", ShadowToast.getTextOfLatestToast());
		assertNull(infoDialog());
	}
}
