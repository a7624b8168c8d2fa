/*
 * Subclasses supply doInBackground, returning a PlaybackResult, or null with errorMessage set.
 * onPostExecute then calls exactly one of infoFetched or errorOccurred on the main thread.
 * readTags and release are helpers for subclasses that read tags with a MediaMetadataRetriever.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's details in the background and hands them to the listener on the main thread;
 * a cancelled task tells the listener nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, PlaybackResult> {
    final TrackInfoStatusListener listener;
    /** Set by doInBackground when it returns null. */
    String errorMessage;

    TrackInfoTask(TrackInfoStatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(PlaybackResult result) {
        if (result == null) {
            // errorMessage is still null here if the subclass returned null without setting it.
            listener.errorOccurred(errorMessage);
        }
        else {
            listener.infoFetched(result);
        }
    }

    static PlaybackResult readTags(MediaMetadataRetriever retriever) {
        PlaybackResult result = new PlaybackResult();
        // extractMetadata gives null for any tag the file lacks, so each of these fields may be
        // null.
        result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Lets callers release from a finally block without handling IOException themselves.
        try {
            retriever.release();
        }
        catch (IOException e) {
            // nothing more to free
        }
    }
}
