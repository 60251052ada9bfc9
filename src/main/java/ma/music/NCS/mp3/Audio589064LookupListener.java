package ma.music.NCS.mp3;

final class Audio589064LookupListener implements OnlineInfoTask.ResultListener {
  final AudioItem item;
  final Audio589064 owner;

  Audio589064LookupListener(Audio589064 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes NOT_STATUS and UNREACHABLE keep the stream's URL; other codes are dropped.
    if (code == OnlineInfoTask.NOT_STATUS || code == OnlineInfoTask.UNREACHABLE) {
      owner.lastBadUrl = url;
    }
  }
}
