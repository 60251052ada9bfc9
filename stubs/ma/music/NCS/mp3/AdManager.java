package ma.music.NCS.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: it shows no ad and leaves the banner slot empty.
 */
public class AdManager {

	public static void loadBanner(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
		}
	}

	public static void refresh() {
	}
}
