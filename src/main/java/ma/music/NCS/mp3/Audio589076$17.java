package ma.music.NCS.mp3;

final class Audio589076$17
  implements TrackInfoCallback
{
  final Audio589076 audio;
  final AudioItem item;

  Audio589076$17(Audio589076 paramAudio589076, AudioItem paramAudioItem)
  {
    this.audio = paramAudio589076;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    // A null result still shows the info dialog. The item's own title and description are kept,
    // and the lookup fields are blanked.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
      // The Shoutcast field is always emptied here, so no value from an earlier item remains.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoViews();
      // The flag is set before showDialog(2), so it is already true when the dialog is built.
      this.audio.showingTrackInfo = true;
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
      this.audio.updateTrackInfoViews();
      this.audio.showingTrackInfo = true;
      this.audio.prepareTrackInfo();
      this.audio.showDialog(2);
    }
  }
}
