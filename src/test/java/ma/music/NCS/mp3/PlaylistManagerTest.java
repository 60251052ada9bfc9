/*
 * Drives the playlist manager services directly through a ServiceRunner and records, in order,
 * every local broadcast from all six managers. Most tests use the Audio589054 manager: expanding
 * its list from the stub server and saving it, then loading it back. They also tell a missing file
 * from a stale one and turn an unreachable server or a cancel into a single error broadcast. Two
 * tests loop over all six managers by reflection. They check that each hands the player service
 * the list it expanded, reports a cancel once, and records a load error for an unreadable file in
 * its shared preferences.
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast names carry the screen, while extra names (EXTRA) do not, so one prefix
	 * serves every manager.
	 */
	private static final String PREFIX = "ma.music.NCS.mp3.Audio589054.PlaylistManager.";
	private static final String EXTRA = "ma.music.NCS.mp3.PlaylistManager.extra.";
	private static final String FILE = "Audio589054_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	/**
	 * Filled by the receiver in delivery order; last() reads the final entry.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT);
		IntentFilter filter = new IntentFilter();
		// Five broadcast names for each of six screens, 30 actions in all, so any manager's
		// broadcast is caught.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			for (String screen : new String[] {"589036", "589054", "589064", "589076", "589090", "589102"}) {
				filter.addAction("ma.music.NCS.mp3.Audio" + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		Audio589054_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent action(String name) {
		return new Intent(PREFIX + "action." + name, null, app, Audio589054_PlaylistManager.class);
	}

	private Intent expandIntent() {
		Playlist.Builder template = new Playlist.Builder(app);
		template.path = "Audio589054/playlist_1028202_532887_589054";
		// The manager expands the current list, so a template carrying only a path is set first.
		Audio589054_PlaylistManager.setCurrentPlaylist(template.build());
		// Names the four resource arrays to expand from, the file to write and that the result is
		// saved.
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio589054_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio589054_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio589054_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio589054_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private String last() {
		// Throws if nothing was broadcast, so every caller expects at least one broadcast.
		Intent intent = received.get(received.size() - 1);
		String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
		String status = intent.getStringExtra(EXTRA + "STATUS");
		// Reduces the action to its last dotted part and appends any status: a NOT_LOADED
		// broadcast with status NOT_FOUND gives "PLAYLIST_NOT_LOADED NOT_FOUND".
		return status != null ? action + " " + status : action;
	}

	@Test
	public void expandsFromTheServersListSavesItAndLoadsItBack() {
		runner.start(expandIntent());
		// Expanding is announced first and saving last.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals("PLAYLIST_SAVED", last());
		Playlist expanded = Audio589054_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Paper Boats", expanded.getItem(0).title);
		// The first track's address points at the stub server's file.
		assertEquals(server.url("/audio/tone-a.wav"), expanded.getItem(0).url);
		assertEquals(AudioItem.TrackType.URL, expanded.getItem(1).type);
		assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).type);

		// Clearing the list makes the load below read the file rather than reuse the list in
		// memory.
		Audio589054_PlaylistManager.setCurrentPlaylist(null);
		runner.start(Audio589054_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals("PLAYLIST_LOADED", last());
		assertTrue(Audio589054_PlaylistManager.getCurrentPlaylist().matches(expanded));
		assertEquals(PlaylistResult.FRESH, Audio589054_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadTellsAStaleFileAndAMissingOneApart() throws Exception {
		runner.start(Audio589054_PlaylistManager.createLoadIntent(app, FILE));
		// Nothing has been saved yet, so the load reports the file as missing.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

		runner.start(expandIntent());
		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age given below, so it is
		// reported as stale and not loaded.
		Thread.sleep(5);
		runner.start(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());
	}

	@Test
	public void expandOfAnUnreachableListIsAnError() {
		// With the server gone, fetching the remote list fails.
		server.stop();
		runner.start(expandIntent());
		assertEquals("ERROR ERROR_EXPANDING", last());
		// Only the error is broadcast, with no EXPANDED or SAVED before it.
		assertEquals(1, received.size());
	}

	@Test
	public void cancelCutsOffAnExpandInProgress() throws Exception {
		server.stop();
		// Takes the server's port with a socket that accepts but never answers, so the expand's
		// fetch hangs.
		try (ServerSocket silent = new ServerSocket(StubServer.PORT)) {
			Service manager = runner.get(Audio589054_PlaylistManager.class);
			// Calls onStartCommand directly, so the expand is still running when the cancel
			// arrives.
			manager.onStartCommand(expandIntent(), 0, 1);
			// accept returns once the manager has connected, so the cancel comes during the fetch.
			try (Socket fetch = silent.accept()) {
				manager.onStartCommand(action("CANCEL"), 0, 2);
				// Lets the manager's work end before the sockets close.
				runner.settle();
			}
		}
		assertEquals(1, received.size());
		assertEquals("ERROR CANCELLED_EXPANDING", last());
	}

	/** Each manager hands the player service the list it has expanded, not the one it started from. */
	@Test
	public void everyManagerHandsTheServiceTheListItExpanded() throws Exception {
		for (String screen : new String[] {"589036", "589054", "589064", "589076", "589090", "589102"}) {
			Class<? extends Service> type = Class.forName("ma.music.NCS.mp3.Audio" + screen + "_PlaylistManager")
					.asSubclass(Service.class);
			// The Audio589076 manager names its static accessors LoadedPlaylist where the others
			// use CurrentPlaylist.
			String current = screen.equals("589076") ? "LoadedPlaylist" : "CurrentPlaylist";
			Playlist.Builder template = new Playlist.Builder(app);
			template.path = "Audio" + screen;
			type.getDeclaredMethod("set" + current, Playlist.class).invoke(null, template.build());
			Intent expand = new Intent("ma.music.NCS.mp3.Audio" + screen + ".PlaylistManager.action.EXPAND", null, app, type);
			for (String list : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
				// Builds the resource field name from the extra's name: "TRACK_TYPES" becomes
				// "types", giving for example "Audio589036_track_types".
				expand.putExtra(EXTRA + list + "_RES_ID", R.array.class.getField(
						"Audio" + screen + "_track_" + list.replace("TRACK_", "").toLowerCase()).getInt(null));
			}
			runner.start(expand);
			Playlist expanded = (Playlist) type.getDeclaredMethod("get" + current).invoke(null);
			assertTrue(screen, expanded.size() > 0);
			// Must be the same object the service holds, not an equal copy.
			assertSame(screen, expanded, runner.get(AudioService.class).getPlaylist());
		}
	}

	/** Each manager reports a cancel that came before EXPAND once, and a file it cannot read. */
	@Test
	public void everyManagerReportsACancelOnceAndAnUnreadableFileAsAnError() throws Exception {
		for (String screen : new String[] {"589036", "589054", "589064", "589076", "589090", "589102"}) {
			String prefix = "ma.music.NCS.mp3.Audio" + screen + ".PlaylistManager.";
			Class<? extends Service> type = Class.forName("ma.music.NCS.mp3.Audio" + screen + "_PlaylistManager")
					.asSubclass(Service.class);
			Playlist.Builder template = new Playlist.Builder(app);
			template.path = "Audio" + screen;
			type.getDeclaredMethod(screen.equals("589076") ? "setLoadedPlaylist" : "setCurrentPlaylist",
					Playlist.class).invoke(null, template.build());
			received.clear();
			Service manager = runner.get(type);
			// The cancel is handed in directly before any EXPAND. The EXPAND that follows must
			// then end in a single cancellation error.
			manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, type), 0, 1);
			runner.start(new Intent(prefix + "action.EXPAND", null, app, type));
			assertEquals(screen, 1, received.size());
			assertEquals(screen, "ERROR CANCELLED_EXPANDING", last());

			try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
				// Writes a file that cannot be parsed as JSON.
				out.write("{not json".getBytes("UTF-8"));
			}
			runner.destroyAll();
			runner.start(new Intent(prefix + "action.LOAD", null, app, type)
					.putExtra(EXTRA + "FILENAME", "broken.json"));
			// The outcome is kept in the manager's shared preferences, named after its prefix
			// without the trailing dot, under "STATUS" as the enum's name.
			assertEquals(screen, PlaylistResult.ERROR_LOADING.name(), app.getSharedPreferences(
					"ma.music.NCS.mp3.Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE)
					.getString("STATUS", null));
			runner.destroyAll();
		}
	}
}
