package ma.music.NCS.mp3;

final class Audio589076$16
  implements OnlineInfoTask.ResultListener
{
  final Audio589076 audio;
  final AudioItem item;

  Audio589076$16(Audio589076 paramAudio589076, AudioItem paramAudioItem)
  {
    this.audio = paramAudio589076;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadUrl = paramString;
  }

  @Override
  public final void onResult(StreamInfo paramLookupResult)
  {
    // Passes the lookup result on for this item.
    this.audio.showTrackInfo(this.item, paramLookupResult);
  }
}
