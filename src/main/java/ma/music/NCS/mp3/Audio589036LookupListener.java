/*
 * Bridges an OnlineInfoTask lookup for one item to its Audio589036 owner. A result opens the
 * dialog through showTrackInfoDialog, while an error only records the address.
 */
package ma.music.NCS.mp3;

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
    public final void onError(String url, int resultCode) {

    // only the NOT_STATUS and UNREACHABLE results keep the failing address
    if (resultCode == OnlineInfoTask.NOT_STATUS ||
      resultCode == OnlineInfoTask.UNREACHABLE) {

      // Each matching error overwrites the previous address, so only the latest is kept.
      owner.lastBadUrl = url;
    }
  }

  @Override
    public final void onResult(StreamInfo streamInfo) {

    owner.showTrackInfoDialog(item, streamInfo);
  }

}
