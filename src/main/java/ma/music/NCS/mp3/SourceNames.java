package ma.music.NCS.mp3;

import android.content.Context;

/**
 * Names the source a share text speaks of when it cannot describe a track: the app itself.
 */
public class SourceNames {

	/** The string resource of the app's name, or -1 when it has none. */
	public static int getDefaultSourceId(Context context) {
		int label = context.getApplicationInfo().labelRes;
		return label != 0 ? label : -1;
	}

	/** The name behind the source id; an unset id (-1) has an empty name. */
	public static String getName(Context context, int id) {
		return id != -1 ? context.getString(id) : "";
	}
}
