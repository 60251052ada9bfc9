/*
 * Holds its Audio589054 owner and one item, and when run writes straight into the owner's
 * trackInfo fields and dialog state.
 */
package ma.music.NCS.mp3;

final class Audio589054FallbackTask
implements Runnable {

  final Audio589054 owner;
  final AudioItem item;

  Audio589054FallbackTask(Audio589054 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
    public final void run() {

    // Shows the track info dialog with only the item's own title and description

    owner.removeDialog(3);

    // prepareTrackInfo is called here before the fields are filled, whereas
    // Audio589054LoadedCallback calls it after them.
    owner.resetTrackInfo();
    owner.prepareTrackInfo();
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
