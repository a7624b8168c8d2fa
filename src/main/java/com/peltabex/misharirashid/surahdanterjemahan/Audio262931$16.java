package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * Forwards Shoutcast metadata results for one item to the outer Audio262931.
 */
final class Audio262931$16 implements ShoutcastMetadataFetcher.PlaylistListener {
	final Audio262931 outer;
	
	final AudioItem item;
	
	Audio262931$16(Audio262931 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastMetadata shoutcastmetadata) {
		Audio262931.access$3100(outer, item, shoutcastmetadata);
	}

	@Override
	public final void onStatusChange(String s, int i) {
		switch (i) {
		default:
			break;

		// Only statuses -1 and -3 store the text in lastBadHtml. All others are ignored.
		case -1: 
		case -3: 
			outer.lastBadHtml = s;
			break;
		}
	}
}
