package ma.music.NCS.mp3;

final class Audio589076$18
  implements Runnable
{
  final Audio589076 audio;
  final AudioItem item;

  Audio589076$18(Audio589076 paramAudio589076, AudioItem paramAudioItem)
  {
    this.audio = paramAudio589076;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // This shows the same dialog as a null lookup result, but here access$5600 runs before the
    // fields are filled.
    this.audio.removeDialog(3);
    Audio589076.access$5400(this.audio);
    Audio589076.access$5600(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio589076.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
