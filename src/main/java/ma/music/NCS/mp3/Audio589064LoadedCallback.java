/*
 * Runs when track info arrives for an audio item. It copies the item's title and description, and
 * the info's artist, album and year, onto the owner, stops its blinking and refresh animation, and
 * swaps dialog 3 for dialog 2.
 */
package ma.music.NCS.mp3;

final class Audio589064LoadedCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio589064 owner;

  Audio589064LoadedCallback(Audio589064 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.stopBlinking();
    owner.trackInfoTitle = item.title;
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
    // The scroll position is reset before showDialog(2), so the dialog opens at the top.
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.stopRefreshAnimation();
    owner.showDialog(2);
  }
}
