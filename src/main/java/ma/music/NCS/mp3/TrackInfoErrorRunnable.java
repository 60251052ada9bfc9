/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying track info
 * could not be fetched.
 */
package ma.music.NCS.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio589090 activity;

	TrackInfoErrorRunnable(Audio589090 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
