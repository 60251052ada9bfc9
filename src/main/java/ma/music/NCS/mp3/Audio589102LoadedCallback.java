package ma.music.NCS.mp3;

final class Audio589102LoadedCallback implements TrackInfoCallback {

    final Audio589102 audio;
    final AudioItem    item;

    Audio589102LoadedCallback(Audio589102 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are cleared so values from an earlier track
        // are not shown. All fields are set before showDialog reads them.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
