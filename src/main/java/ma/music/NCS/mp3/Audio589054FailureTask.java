package ma.music.NCS.mp3;

import android.widget.Toast;

/**
 * Used when no track info can be shown at all; it opens no dialog.
 */
final class Audio589054FailureTask
implements Runnable {

  final Audio589054 owner;

  Audio589054FailureTask(Audio589054 owner) {
    super();
    this.owner = owner;
  }

  @Override
    public final void run() {

    // Closes the progress dialog and reports that no track info is available

    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
