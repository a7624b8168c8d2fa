package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * Shows the same dialog as the handler does, using only the item's title and description.
 */
final class Audio258598TrackInfoFallback implements Runnable
{
	final AudioItem item;
	final Audio258598 audio;

	Audio258598TrackInfoFallback(Audio258598 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// The fetched fields are blanked so that no earlier item's values remain.
		audio.removeDialog(3);
		audio.prepareDialog();
		audio.setWaitDialogListener();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
