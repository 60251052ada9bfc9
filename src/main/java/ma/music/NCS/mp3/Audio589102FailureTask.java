/*
 * Closes dialog 3 on the owning screen, then shows a long toast saying the track's info could not
 * be got.
 */
package ma.music.NCS.mp3;

import android.widget.Toast;

final class Audio589102FailureTask implements Runnable {

    final Audio589102 audio;

    Audio589102FailureTask(Audio589102 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
