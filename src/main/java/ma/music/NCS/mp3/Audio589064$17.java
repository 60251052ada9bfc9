package ma.music.NCS.mp3;

final class Audio589064$17 implements TrackInfoCallback {
  final AudioItem item;
  final Audio589064 owner;

  Audio589064$17(Audio589064 owner, AudioItem item1) {
    this.owner = owner;
    item = item1;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.stopBlinking();
    owner.trackInfoTitle = item.title;
    // A null info blanks these fields instead of leaving the previous track's values.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Views are updated before showDialog(2), so the dialog opens with this track's data.
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.stopRefreshAnimation();
    owner.showDialog(2);
  }
}
