package ma.music.NCS.mp3;

final class Audio589064$16 implements OnlineInfoTask.ResultListener {
  final AudioItem item;
  final Audio589064 owner;

  Audio589064$16(Audio589064 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int badResponseCode) {
    // Only codes -3 and -1 keep the returned HTML; any other error code is dropped.
    if (badResponseCode == -3 || badResponseCode == -1) {
      owner.lastBad7Html = html;
    }
  }
}
