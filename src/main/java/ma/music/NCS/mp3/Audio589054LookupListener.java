/*
 * Bridges an OnlineInfoTask lookup for one item to its Audio589054 owner. A result opens the
 * dialog through showTrackInfo, while an error only records the address.
 */
package ma.music.NCS.mp3;

final class Audio589054LookupListener
implements OnlineInfoTask.ResultListener {


  final Audio589054 owner;
  final AudioItem item;

  Audio589054LookupListener(Audio589054 owner, AudioItem item) {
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

    owner.showTrackInfo(item, streamInfo);
  }

}
