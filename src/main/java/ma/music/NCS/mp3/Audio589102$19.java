package ma.music.NCS.mp3;

import android.widget.Toast;

final class Audio589102$19 implements Runnable {

    final Audio589102 audio;

    Audio589102$19(Audio589102 mPAudioPlayer)
    {
        audio = mPAudioPlayer;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Toast duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
