/*
 * Tests the background lookups that fetch a stream's status page from a stub HTTP server and read
 * an asset's tags through the shadowed MediaMetadataRetriever. Each lookup runs as an AsyncTask.
 * finish() waits for its background half, then drains the main looper so the result callback has
 * fired before any assertion. A fresh server on a free port is started before each test and
 * stopped after it.
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

	/**
	 * Started anew for each test on port 0, so each run gets whatever port is free; the addresses
	 * come from server.url().
	 */
	private StubServer server;

	/** What an OnlineInfoTask's ResultListener hears. */
	private static class Heard implements OnlineInfoTask.ResultListener {
		/**
		 * Stays null unless onError is called.
		 */
		String url;
		/**
		 * Stays 0 unless onError is called, which is why a successful lookup is checked against 0.
		 */
		int code;
		/**
		 * Filled only by onResult.
		 */
		StreamInfo info;

		@Override
		public void onError(String url, int code) {
			this.url = url;
			this.code = code;
		}

		@Override
		public void onResult(StreamInfo info) {
			this.info = info;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Lets the task's background work end, then its report on the main thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Waits up to ten seconds for doInBackground to end; a slower lookup throws
		// TimeoutException and fails the test.
		task.get(10, TimeUnit.SECONDS);
		// The result callback is posted to the main looper, so it runs only when the paused looper
		// is idled here; the Heard fields stay unset without this step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs one status lookup for the address to completion and returns what its listener was told.
	 */
	private Heard lookUp(String streamUrl) throws Exception {
		Heard heard = new Heard();
		finish(new OnlineInfoTask(heard).execute(streamUrl));
		return heard;
	}

	private Socket listen() throws Exception {
		// Opens a second client on the stub server, which acts as a connected listener of the
		// stream.
		Socket s = new Socket("localhost", server.port());
		s.getOutputStream().write("GET /live/one/ HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// Blocks until the server sends its first bytes, so the connection is in place before the
		// status page is fetched.
		s.getInputStream().read(new byte[256]);
		return s;
	}

	@Test
	public void statusPageGivesTheListenersAndTheSong() throws Exception {
		// Both connections stay open for the whole lookup. The expected counts are 2 current and 2
		// peak but only 1 unique, from two sockets on one host.
		try (Socket a = listen(); Socket b = listen()) {
			Heard heard = lookUp(server.url("/live/one/"));
			assertEquals(0, heard.code);
			StreamInfo info = heard.info;
			assertEquals(1, info.status);
			assertEquals(2, info.currentListeners);
			assertEquals(2, info.peakListeners);
			assertEquals(1, info.uniqueListeners);
			assertEquals(32, info.maxListeners);
			assertEquals(64, info.bitrate);
			assertEquals("Harbour Lights - Low Tide", info.getSongTitle());
		}
	}

	@Test
	public void streamWithoutStatusGivesItsCodeAndNoInfo() throws Exception {
		// Binds a socket to a free port and closes it again, leaving a port where nothing listens.
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		String unreachable = "http://localhost:" + closed + "/live/one/";
		Heard heard = lookUp(unreachable);
		assertEquals(unreachable, heard.url);
		assertEquals(OnlineInfoTask.UNREACHABLE, heard.code);
		// Even on an error the info must be the very object StreamInfo.empty() returns, not just
		// an equal one.
		assertSame(StreamInfo.empty(), heard.info);

		// A plain audio file on a live server answers, but not with a status page, so a different
		// code is expected.
		String file = server.url("/audio/tone-a.wav");
		heard = lookUp(file);
		assertEquals(file, heard.url);
		assertEquals(OnlineInfoTask.NOT_STATUS, heard.code);
		assertSame(StreamInfo.empty(), heard.info);
	}

	@Test
	public void assetTagsComeBackInTheItem() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio589064/playlist_1028202_532887_589064/tone-a.wav");
		// The shadow retriever matches metadata by data source, so this one is built from the same
		// descriptor, offset and length the task is given.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tide");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Lights");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shore");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// A one-slot array lets the lambda store the result, since a lambda cannot assign a local
		// variable.
		Object[] fetched = new Object[1];
		finish(new AssetInfoTask(info -> fetched[0] = info).execute(afd));
		// The task's result is expected to be an AudioItem carrying the four tags registered
		// above.
		AudioItem item = (AudioItem) fetched[0];
		assertEquals("Low Tide", item.title);
		assertEquals("Harbour Lights", item.artist);
		assertEquals("Shore", item.album);
		assertEquals("2019", item.year);
	}
}
