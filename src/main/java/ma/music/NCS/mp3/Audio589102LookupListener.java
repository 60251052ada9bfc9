package ma.music.NCS.mp3;

final class Audio589102LookupListener implements OnlineInfoTask.ResultListener {

    final Audio589102 audio;
    final AudioItem    item;

    Audio589102LookupListener(Audio589102 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only result codes NOT_STATUS and UNREACHABLE keep the stream's URL in lastBadUrl; other
        // codes are ignored.
        if(code == OnlineInfoTask.NOT_STATUS || code == OnlineInfoTask.UNREACHABLE)
            audio.lastBadUrl = url;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        audio.showTrackInfo(item, streaminfo);
    }
}
