package com.peltabex.misharirashid.surahdanterjemahan;

/** Callback that will be notified when our metadata has been fetched and parsed. */
final class Audio258575$16
	implements MetadataFetchTask.Callback
{
	final Audio258575 outer;
	final AudioItem item;
	
	Audio258575$16(Audio258575 audio, AudioItem audioItem) {
		outer=audio;
		item=audioItem;
	}
	
	@Override
	public final void onMetadataFetched(final PlaybackResult playbackResult)
	{
		// Passes the result to the outer activity together with the item this callback was created
		// for.
		Audio258575.access$3100(outer,item,playbackResult);
	}
	
	@Override
	public final void onFetchError(final String lastMetadataHtml, final int readResult)
	{
		// Only codes -3 and -1 store the text. Any other code leaves lastMetadataHtml unchanged.
		switch (readResult)
		{
		case -3:
		case -1:
			// Remember the text that could not be used.
			outer.lastMetadataHtml = lastMetadataHtml;
			break;
		default:
			break;
		}
	}
}
