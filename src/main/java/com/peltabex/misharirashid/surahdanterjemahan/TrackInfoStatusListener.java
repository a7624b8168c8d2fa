/*
 * Receives the outcome of a track info task: the tags read, an unusable status page from a stream,
 * or an error message.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

/** Told how a track info task ended. */
public interface TrackInfoStatusListener {
    void infoFetched(PlaybackResult result);

    /** The stream at this uri answered with a status page that could not be used. */
    void messageDownloaded(String streamUri);

    void errorOccurred(String errorMessage);
}
