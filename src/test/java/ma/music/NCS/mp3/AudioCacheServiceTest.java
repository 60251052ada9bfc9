/*
 * Exercises AudioCacheService through start intents built from its action and extra names, with a
 * StubServer on a free port serving the tone files, a missing address and a live stream that never
 * ends. Each test binds the service the way the screens do, takes the instance from the binder,
 * and lets ServiceRunner deliver the queued starts so a download has run to its end before the
 * checks. Downloads land under java.io.tmpdir, which setUp points at the app's cache folder and
 * tearDown restores. Results are read back through getItem, isCached and getFilePath.
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String ACTION = "ma.music.NCS.mp3.AudioCache.action.";
	private static final String EXTRA = "ma.music.NCS.mp3.extra.";
	/**
	 * Length of the file the server sends, read from the stub folder relative to the working
	 * directory; a finished download must have this length.
	 */
	private static final long TONE_SIZE = new File("stubs/www/audio/tone-a.wav").length();

	/**
	 * One server for the whole class; port 0 takes any free port, so tests build addresses with
	 * server.url.
	 */
	private static StubServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceRunner runner = new ServiceRunner();
	/**
	 * Captured when the test object is made, so tearDown can restore the JVM-wide property for
	 * other tests.
	 */
	private final String tmpdir = System.getProperty("java.io.tmpdir");
	/**
	 * Set by the bind's connection callback, not by the runner.
	 */
	private AudioCacheService cache;

	@BeforeClass
	public static void startServer() throws IOException {
		server = StubServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Android points java.io.tmpdir, where the downloads go, at the app's cache folder. */
	@Before
	public void setUp() {
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		bind();
	}

	/** Binds the service as the screens do. */
	private void bind() {
		Intent intent = new Intent(app, AudioCacheService.class);
		runner.bindable(AudioCacheService.class, intent);
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder keeps a reference to its service; the cast gives the test that
				// service.
				cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Delivers the starts queued so far before any test step.
		runner.deliverStarts();
	}

	@After
	public void tearDown() {
		runner.destroyAll();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private Intent action(String name, String fromUri) {
		// For example action("DELETE", url) gives the action ending in DELETE with url under
		// FROM_URI.
		return new Intent(ACTION + name, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", fromUri);
	}

	/** Asks for a download (and play when given the intent) and lets it run to its end. */
	private void download(String url, PendingIntent play) {
		// AUTOPLAY is true only when a play intent is given.
		runner.start(action("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", play != null)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		runner.deliverStarts();
	}

	/** Waits up to 10 s for the downloader's thread to get there. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 1000 rounds of 10 ms make the 10 s; it returns without failing when time runs out,
		// leaving the caller's assertion to report it.
		for (int wait = 0; !done.getAsBoolean() && wait < 1000; wait++) {
			Thread.sleep(10);
		}
	}

	private int played() {
		int count = 0;
		// Counts every "test.PLAY" broadcast sent so far in the test, so the count grows with each
		// play request.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			count += "test.PLAY".equals(sent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void downloadEndsDownloadedWithTheFileOnDisk() {
		String url = server.url("/audio/tone-a.wav");
		download(url, null);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
		assertTrue(cache.isCached(url));
		assertEquals(TONE_SIZE, new File(cache.getFilePath(url)).length());
	}

	@Test
	public void downloadAndPlaySendsTheIntentWhenDoneAndWhenAlreadyCached() {
		String url = server.url("/audio/tone-b.wav");
		// The broadcast stands for the player's start and is counted by played().
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		download(url, play);
		assertEquals(1, played());
		String path = cache.getFilePath(url);

		// A second request for a file already cached sends play again without downloading: the
		// state is READY and the path is unchanged.
		download(url, play);
		assertEquals(2, played());
		assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
		assertEquals(path, cache.getFilePath(url));
	}

	@Test
	public void cancelDuringADownloadEndsCancelled() throws InterruptedException {
		String live = server.url("/live/one/");
		runner.start(action("DOWNLOAD", live));
		// Only this one start is delivered; the download goes on in its own thread, so the test
		// polls for the file to appear.
		runner.deliver(shadowOf(app).getNextStartedService()); // the stream never ends
		File file = new File(cache.getFilePath(live));
		await(file::exists);

		// cancelDownload queues a CANCEL start, delivered next; the partly written file must then
		// go away.
		cache.cancelDownload(live);
		runner.deliver(shadowOf(app).getNextStartedService()); // the CANCEL
		await(() -> !file.exists());
		assertFalse(file.exists());
		// Runs the remaining starts before the state is read.
		runner.deliverStarts();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(live).state);
	}

	@Test
	public void deleteRemovesTheFileAndTheState() {
		String url = server.url("/audio/tone-c.wav");
		download(url, null);
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());

		runner.start(action("DELETE", url));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		// Deleting resets the item to READY instead of removing it.
		assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
	}

	@Test
	public void savedPositionSurvivesASaveAndReloadOfTheCacheFile() {
		String url = server.url("/audio/tone-a.wav");
		// Chooses the file the cache state is kept in; the queued work runs before the position is
		// set.
		cache.selectFile("test_cache.dat");
		runner.deliverStarts();
		cache.setProgress(url, 4321);
		runner.start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "test_cache.dat"));
		runner.deliverStarts();

		// A new process: only the file is left
		runner.destroyAll();
		AudioCacheService.registerCache("test_cache.dat", null);
		bind();
		cache.selectFile("test_cache.dat");
		runner.deliverStarts();
		// 4321 comes back only if SAVE_CACHE wrote it into test_cache.dat.
		assertEquals(4321, cache.getItem(url).progress);
	}

	@Test
	public void anAddressTheServerDoesNotHaveEndsInError() {
		final List<Intent> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.AudioCache.broadcast.ERROR");
		// The filter adds the DEFAULT category to match the service's error broadcast.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, filter);
		// The stub has no such file, so the download fails with a 404 that the error message
		// carries.
		String url = server.url("/audio/missing.wav");
		download(url, null);
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
		assertFalse(cache.isCached(url));
		assertEquals(1, errors.size());
		assertEquals(url, errors.get(0).getStringExtra(EXTRA + "FILE"));
		assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
	}
}
