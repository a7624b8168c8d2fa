package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * Passes the outcome of a metadata fetch to the activity, along with the item it was fetched for.
 */
final class Audio258598MetadataCallback implements MetadataFetchTask.Callback
{
	final Audio258598 audio;
    final AudioItem item;

    Audio258598MetadataCallback(Audio258598 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackInfoResult)
    {
    	// The result is shown against the same item that was passed in when the callback was
    	// created.
    	audio.showTrackInfo(item,
    				trackInfoResult);
    }

    @Override
    public final void onError(String html,
                      int trackType)
        {
            // Only these error codes keep the response text.
            switch (trackType)
            {
                case -3:
                case -1:
                {
                	audio.lastBadHtml = html;
                    break;
                }
            }
        }
}
