package com.peltabex.misharirashid.surahdanterjemahan;

/** Callback that will be notified when track info has been fetched. */
final class Audio258575$17
	implements TrackInfoListener
{
	final Audio258575 outer;
	final AudioItem item;
	
	Audio258575$17(Audio258575 audio, AudioItem audioItem) {
		outer=audio;
		item=audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);

		Audio258575.access$5100(outer);

		outer.trackInfoTitle = item.title;
		// When there is no track info, artist, album and year are blanked so values from an
		// earlier track are not shown.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum =  "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is cleared on every call. Title and description always come from the
		// item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio258575.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio258575.access$5300(outer);
		// showingTrackInfo is set before the dialog is shown.
		outer.showDialog(2);
	}
}
