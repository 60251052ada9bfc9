package ma.music.NCS.mp3;

final class Audio589076$16
  implements TrackLookup.ResultListener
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
      this.audio.lookupErrorMessage = paramString;
  }

  @Override
  public final void onResult(LookupResult paramLookupResult)
  {
    // Passes the lookup result on for this item.
    Audio589076.access$3300(this.audio, this.item, paramLookupResult);
  }
}
