package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String[] SCREENS = {"Audio589036", "Audio589054", "Audio589064", "Audio589076",
			"Audio589090", "Audio589102"};
	static final String[] TITLES = {"Morning Mix", "Evening Sessions", "Studio Tones", "Radio Picks",
			"Live Streams", "Weekend Blend"};

	@Test
	public void listsTheSixScreensAndOpensTheOneTapped() {
		MainActivity root = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(6, list.getCount());
		for (int i = 0; i < 6; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(TITLES[i], ((TextView) row).getText().toString());
			list.performItemClick(row, i, i);
			Intent started = shadowOf(root).getNextStartedActivity();
			assertEquals("ma.music.NCS.mp3." + SCREENS[i], started.getComponent().getClassName());
		}
	}

	/** A screen whose parent is the root screen, as every playlist screen's is. */
	public static class ChildScreen extends MainActivity {
		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isParentReachable() {
			return new AndromoActivity.ParentChecker().isReachable(this, "material");
		}
	}

	@Test
	public void upFromAScreenReturnsToTheRoot() {
		ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
