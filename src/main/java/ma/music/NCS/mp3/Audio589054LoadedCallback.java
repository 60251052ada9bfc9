/*
 * Copies a track info load result for one item into its Audio589054 owner, then switches from
 * dialog 3 to dialog 2. The title and description always come from the item and only artist, album
 * and year from the result.
 */
package ma.music.NCS.mp3;

final class Audio589054LoadedCallback
implements TrackInfoCallback {

  final Audio589054 owner;
  final AudioItem item;

  Audio589054LoadedCallback(Audio589054 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

    // Fills the track info from the loaded result and shows the track info dialog

    owner.removeDialog(3);
    owner.resetTrackInfo();

    owner.trackInfoTitle = item.title;

    // A null result leaves artist, album and year as empty strings, so the dialog still opens with
    // the item's own title.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.resetTrackInfoScroll();

    owner.showingTrackInfo = true;
    owner.prepareTrackInfo();
    owner.showDialog(2);
  }

}
