package ma.music.NCS.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default preferences.
 */
public class PodcastPreferences {

	/** The stored player type ("player_type"), STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
