/*
 * Ends a failed track-info lookup on the owning screen: dialog 3 is removed, then a long toast
 * reports no info.
 */
package ma.music.NCS.mp3;

import android.widget.Toast;

final class Audio589064FailureTask implements Runnable {
  final Audio589064 owner;

  Audio589064FailureTask(Audio589064 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(
      owner,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
    ).show();
  }
}
