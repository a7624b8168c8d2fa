package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * Hands fetched Shoutcast metadata to the owner for display.
 */
final class MetadataCallback implements MetadataFetchTask.Callback {
    final Audio258586 owner;
    final AudioItem item;

    MetadataCallback(Audio258586 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(ShoutcastMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailure(String html, int error) {
        // Only codes -3 and -1 keep the returned html on the owner. Other failures are dropped.
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
