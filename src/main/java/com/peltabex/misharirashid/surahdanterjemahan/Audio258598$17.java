package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * Fills the track info dialog from the item and the fetched info, then shows the dialog.
 */
final class Audio258598TrackInfoHandler implements TrackInfoListener
{
	final Audio258598 audio;
    final AudioItem item;

    Audio258598TrackInfoHandler(Audio258598 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.prepareDialog();
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values left over from an earlier item
        // are not shown.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // All fields are set before updateTrackInfoViews, and the flag is set before showDialog.
        audio.showingTrackInfo = true;
        audio.setWaitDialogListener();
        audio.showDialog(2);
    }
}
