package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * Shows only the item's own title and description, with the metadata fields blank. Unlike
 * ShowTrackInfoListener, prepareTrackInfoDialog runs here before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio258586 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio258586 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.clearTrackInfoState();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoFields();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
