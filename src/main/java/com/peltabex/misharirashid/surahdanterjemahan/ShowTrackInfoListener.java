package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * Fills the owner's track-info fields from the item and the fetched info, then shows dialog 2
 * after removing dialog 3.
 */
final class ShowTrackInfoListener implements TrackInfoListener {
    final Audio258586 owner;
    final AudioItem item;

    ShowTrackInfoListener(Audio258586 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        // State is cleared, then every field is reassigned, so nothing from an earlier track
        // remains. Null info leaves artist, album and year empty.
        owner.clearTrackInfoState();

        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoFields();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
