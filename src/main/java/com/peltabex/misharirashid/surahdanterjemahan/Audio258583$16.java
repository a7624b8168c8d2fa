package com.peltabex.misharirashid.surahdanterjemahan;

/** Callback that will be notified when our metadata has been fetched and parsed. */
final class Audio258583$16
	implements MetadataFetchTask.Callback
{
	final Audio258583 outer;
	final AudioItem item;
	
	Audio258583$16(Audio258583 audio, AudioItem audioItem) {
		outer=audio;
		item=audioItem;
	}
	
	@Override
	public final void onMetadataFetched(final PlaybackResult playbackResult)
	{
		// Passes the result to the outer activity together with the item this callback was created
		// for.
		Audio258583.access$3100(outer,item,playbackResult);
	}
	
	@Override
	public final void onFetchError(final String lastBadHtml, final int readResult)
	{
		// Only codes -3 and -1 store the text. Any other code leaves lastBadHtml unchanged.
		switch (readResult)
		{
		case -3:
		case -1:
			// Remember the text that could not be used.
			outer.lastBadHtml = lastBadHtml;
			break;
		default:
			break;
		}
	}
}
