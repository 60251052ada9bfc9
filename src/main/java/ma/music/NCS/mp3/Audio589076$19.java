package ma.music.NCS.mp3;

import android.widget.Toast;

final class Audio589076$19
  implements Runnable
{
  final Audio589076 audio;

  Audio589076$19(Audio589076 paramAudio589076)
  {
    this.audio = paramAudio589076;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the message is not hidden
    // behind it.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
