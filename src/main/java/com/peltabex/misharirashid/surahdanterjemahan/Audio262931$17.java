package com.peltabex.misharirashid.surahdanterjemahan;

final class Audio262931$17 implements TrackInfoCallback {
	final Audio262931 outer;
	
	final AudioItem item;
	
	Audio262931$17(Audio262931 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio262931.access$5100(outer);
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and year.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared here. Title and description come from the item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio262931.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio262931.access$5300(outer);
		outer.showDialog(2);
	}
}
