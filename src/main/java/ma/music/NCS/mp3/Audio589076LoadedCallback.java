/*
 * Receives the track-info lookup result for one AudioItem, closes dialog 3, clears the track-info
 * fields, fills them and shows dialog 2. The title and description always come from the item.
 * Artist, album and year come from the result when it is non-null and are blanked otherwise.
 */
package ma.music.NCS.mp3;

final class Audio589076LoadedCallback
  implements TrackInfoCallback
{
  final Audio589076 audio;
  final AudioItem item;

  Audio589076LoadedCallback(Audio589076 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    if (trackInfo != null)
    {
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      // Called after the fields are filled and before showDialog(2), in both branches.
      this.audio.prepareTrackInfo();
      this.audio.showDialog(2);
    }
    else
    {
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      this.audio.prepareTrackInfo();
      this.audio.showDialog(2);
    }
  }
}
