/*
 * Checks playlist navigation with a three-track list built from the Audio589064 resource arrays.
 * next and previous must follow each repeat mode, shuffle must keep the current item and the size,
 * and isExpandable must tell two screens' arrays apart.
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the list with the given repeat mode from the four Audio589064 arrays; the shuffle
	 * test expects three tracks.
	 */
	private Playlist threeTracks(Playlist.RepeatMode mode) {
		Playlist.Builder builder = new Playlist.Builder(app).addTracks(app, R.array.Audio589064_track_files,
				R.array.Audio589064_track_titles, R.array.Audio589064_track_descriptions,
				R.array.Audio589064_track_types);
		builder.repeatMode = mode;
		return builder.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// Each mode starts from a fresh list.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			Playlist list = threeTracks(mode);
			list.setCurrentIndex(2);
			list.next(Playlist.AdvanceReason.MANUAL);
			// From the last track, next wraps to 0 only with ALL_TRACKS; every other mode is
			// expected to leave the index at -1.
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : -1, list.getCurrentIndex());
			list.setCurrentIndex(0);
			list.previous();
			// From the first track, previous wraps to index 2 only with ALL_TRACKS; the others
			// stay at 0.
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 2 : 0, list.getCurrentIndex());
			list.next(Playlist.AdvanceReason.MANUAL);
			// From there, next wraps 2 to 0 with ALL_TRACKS and moves 0 to 1 otherwise.
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 1, list.getCurrentIndex());
		}
	}

	@Test
	public void shuffleKeepsTheCurrentTrack() {
		Playlist list = threeTracks(Playlist.RepeatMode.OFF);
		list.setCurrentIndex(1);
		AudioItem current = list.getCurrentItem();
		for (int i = 0; i < 10; i++) {
			list.shuffle();
			// The current item must stay the very same object through each of the ten shuffles.
			assertSame(current, list.getCurrentItem());
		}
		assertEquals(3, list.size());
	}

	@Test
	public void onlyAListWithARemoteListIsExpandable() {
		// Audio589054's arrays are the ones PlaylistManagerTest expands from the server;
		// Audio589102's must not count as expandable.
		assertTrue(Playlist.isExpandable(app, R.array.Audio589054_track_types, R.array.Audio589054_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio589102_track_types, R.array.Audio589102_track_files));
	}
}
