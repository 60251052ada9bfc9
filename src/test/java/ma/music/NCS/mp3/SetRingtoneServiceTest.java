package ma.music.NCS.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PREFIX = "ma.music.NCS.mp3.SetRingtoneService.";
	private static final String FOLDER = "Audio589064/playlist_1028202_532887_589064";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Starts the service as the screens' setAsSound does and returns the single broadcast it sent. */
	private Intent set(AudioItem item, int type) {
		new ServiceRunner().start(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER).putExtra(PREFIX + "RINGTONE_TYPE", type));
		assertEquals(1, received.size());
		return received.get(0);
	}

	/**
	 * Checks that the type's default names a media store row of that kind, in the type's folder,
	 * whose file holds the source. (Robolectric's media store keeps the folder in the row but puts
	 * every file at the storage root under a name of its own.)
	 */
	private void assertSetAs(int type, String folder, String flag, byte[] source) throws Exception {
		try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
				new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH, flag }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertArrayEquals(source, Files.readAllBytes(Paths.get(row.getString(0))));
			assertTrue(row.getString(1).startsWith(folder));
			assertEquals(1, row.getInt(2));
		}
	}

	@Test
	public void anAssetSetAsRingtoneBecomesTheDefaultRingtone() throws Exception {
		Intent result = set(new AudioItem("tone-a.wav", "Low Hum", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals(result.getStringExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", result.getAction());
		assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				Files.readAllBytes(Paths.get("src/main/assets", FOLDER, "tone-a.wav")));
	}

	@Test
	public void aUrlTrackSetAsAlarmIsDownloadedAndBecomesTheDefaultAlarm() throws Exception {
		StubServer server = StubServer.start(StubServer.PORT);
		try {
			Intent result = set(new AudioItem(server.url("/audio/tone-b.wav"), "Middle Ring", "", AudioItem.TrackType.URL),
					RingtoneManager.TYPE_ALARM);
			assertEquals(result.getStringExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", result.getAction());
		} finally {
			server.stop();
		}
		assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM,
				Files.readAllBytes(Paths.get("stubs/www/audio/tone-b.wav")));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aMissingAssetEndsInAnError() {
		Intent result = set(new AudioItem("missing.wav", "None", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "ERROR", result.getAction());
		assertTrue(result.getStringExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE").contains("missing.wav"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
