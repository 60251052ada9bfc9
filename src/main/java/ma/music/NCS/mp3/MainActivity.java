/*
 * Root screen that lists the playlist screens' titles and opens the tapped screen by class name.
 * SCREENS and TITLES are parallel arrays: the tapped position indexes SCREENS and the same
 * position's title is shown, so both must keep the same length and order. The remaining overrides
 * return fixed answers describing this screen to the base activity.
 */
package ma.music.NCS.mp3;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen: lists the playlist screens by their titles and opens the one tapped.
 */
public class MainActivity extends AndromoActivity {

	/**
	 * Each entry is joined to the app's package name, e.g. position 0 opens getPackageName() +
	 * ".Audio589036".
	 */
	private static final String[] SCREENS = {"Audio589036", "Audio589054", "Audio589064",
			"Audio589076", "Audio589090", "Audio589102"};
	private static final int[] TITLES = {R.string.Audio589036_activity_title,
			R.string.Audio589054_activity_title, R.string.Audio589064_activity_title,
			R.string.Audio589076_activity_title, R.string.Audio589090_activity_title,
			R.string.Audio589102_activity_title};

	@Override
	protected void setContentView() {
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent().setClassName(MainActivity.this,
						getPackageName() + "." + SCREENS[position]));
			}
		});
		setContentView(list);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Root";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// An empty array: this screen names no parent screens.
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
