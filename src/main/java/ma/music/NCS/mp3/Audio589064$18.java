package ma.music.NCS.mp3;

final class Audio589064$18 implements Runnable {
  final AudioItem item;
  final Audio589064 owner;

  Audio589064$18(Audio589064 owner, AudioItem item1) {
    this.owner = owner;
    item = item1;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopBlinking();
    owner.stopRefreshAnimation();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
