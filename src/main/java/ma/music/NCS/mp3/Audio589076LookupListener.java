package ma.music.NCS.mp3;

final class Audio589076LookupListener
  implements OnlineInfoTask.ResultListener
{
  final Audio589076 audio;
  final AudioItem item;

  Audio589076LookupListener(Audio589076 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes NOT_STATUS and UNREACHABLE store the URL; every other code is ignored.
    if ((code == OnlineInfoTask.NOT_STATUS) || (code == OnlineInfoTask.UNREACHABLE))
      this.audio.lastBadUrl = url;
  }

  @Override
  public final void onResult(StreamInfo info)
  {
    // Passes the lookup result on for this item.
    this.audio.showTrackInfo(this.item, info);
  }
}
