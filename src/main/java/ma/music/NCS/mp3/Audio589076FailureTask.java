package ma.music.NCS.mp3;

import android.widget.Toast;

final class Audio589076FailureTask
  implements Runnable
{
  final Audio589076 audio;

  Audio589076FailureTask(Audio589076 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is closed first so the message is not hidden behind it.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
