package ma.music.NCS.mp3;

/**
 * Receives the online lookup result for one item and hands a success to the owner's track info
 * dialog.
 */
final class Audio589036LookupListener
implements OnlineInfoTask.ResultListener {


  final Audio589036 owner;
  final AudioItem item;

  Audio589036LookupListener(Audio589036 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
    public final void onError(String streamUri, int resultCode) {

    // only result codes -3 and -1 keep the failing input
    if (resultCode == -3 ||
      resultCode == -1) {

      // Any other result code leaves the owner's stored value unchanged.
      owner.lastBadHtml = streamUri;
    }
  }

  @Override
    public final void onResult(StreamInfo streamInfo) {

    owner.showTrackInfoDialog(item, streamInfo);
  }

}
