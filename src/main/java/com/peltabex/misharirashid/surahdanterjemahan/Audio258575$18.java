package com.peltabex.misharirashid.surahdanterjemahan;

/** Callback that will be notified if track info could not be retrieved. */
final class Audio258575$18
	implements Runnable
{
	final Audio258575 outer;
	final AudioItem item;
	
	Audio258575$18(Audio258575 audio, AudioItem audioItem) {
		outer=audio;
		item=audioItem;
	}
	
	@Override
	public final void run()
	{
		// This is the same result as a null track info: title and description come from the item,
		// and every other field is blank.
		outer.removeDialog(3);

		Audio258575.access$5100(outer);

		Audio258575.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum =  "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio258575.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
