package ma.music.NCS.mp3;

final class Audio589076FallbackTask
  implements Runnable
{
  final Audio589076 audio;
  final AudioItem item;

  Audio589076FallbackTask(Audio589076 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This shows the same dialog as a null lookup result, but here prepareTrackInfo runs before the
    // fields are filled.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
