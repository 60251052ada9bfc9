/*
 * Checks that the main screen lists six playlist screens by title and that tapping row i starts
 * the activity whose class is SCREENS[i].
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Parallel to TITLES by index: row i shows TITLES[i] and opens the class "ma.music.NCS.mp3."
	 * plus SCREENS[i].
	 */
	static final String[] SCREENS = {"Audio589036", "Audio589054", "Audio589064", "Audio589076",
			"Audio589090", "Audio589102"};
	static final String[] TITLES = {"Morning Mix", "Evening Sessions", "Studio Tones", "Radio Picks",
			"Live Streams", "Weekend Blend"};

	@Test
	public void listsTheSixScreensAndOpensTheOneTapped() {
		MainActivity root = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list is expected to be the first child of the content view.
		ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(6, list.getCount());
		for (int i = 0; i < 6; i++) {
			// Builds the row from the adapter with no view to recycle.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(TITLES[i], ((TextView) row).getText().toString());
			// Passes the position as the item id too. Each click queues one started intent, and
			// the next line takes it off again.
			list.performItemClick(row, i, i);
			Intent started = shadowOf(root).getNextStartedActivity();
			assertEquals("ma.music.NCS.mp3." + SCREENS[i], started.getComponent().getClassName());
		}
	}
}
