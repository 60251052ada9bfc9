/*
 * Shows info dialog 2 for an item with only what the list knows: after dialog 3, blinking and the
 * refresh animation stop, title and description are set and the other fields blanked.
 */
package ma.music.NCS.mp3;

final class Audio589064FallbackTask implements Runnable {
  final AudioItem item;
  final Audio589064 owner;

  Audio589064FallbackTask(Audio589064 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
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
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
