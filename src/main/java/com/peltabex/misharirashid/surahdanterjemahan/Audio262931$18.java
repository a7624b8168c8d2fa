package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * Shows the track info dialog from the item's title and description alone, with every other field
 * empty.
 */
final class Audio262931$18 implements Runnable {
	final Audio262931 outer;
	
	final AudioItem item;
	
	Audio262931$18(Audio262931 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio262931.access$5100(outer);
		Audio262931.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio262931.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
