package ma.music.NCS.mp3;

final class Audio589102$16 implements OnlineInfoTask.ResultListener {

    final Audio589102 audio;
    final AudioItem    item;

    Audio589102$16(Audio589102 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only result codes -3 and -1 keep the returned string in lastFailedHtml; other codes are
        // ignored.
        if(i == -3 || i == -1)
            audio.lastFailedHtml = s;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        audio.showTrackInfo(item, streaminfo);
    }
}
