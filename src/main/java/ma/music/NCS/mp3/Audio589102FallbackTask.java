/*
 * Fills the track-info fields of an Audio589102 from an AudioItem's title and description alone,
 * clearing the others, then removes dialog 3 and shows dialog 2 when run.
 */
package ma.music.NCS.mp3;

final class Audio589102FallbackTask implements Runnable {

    final Audio589102 audio;
    final AudioItem    item;

    Audio589102FallbackTask(Audio589102 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        // Cleared so values from an earlier track are not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
