/*
 * Opens the path or url with MediaMetadataRetriever on the worker thread and hands it to readTags.
 * A RuntimeException, such as the IllegalArgumentException setDataSource throws for a bad source,
 * sets errorMessage and yields null. The finally releases the retriever on every path.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file given by path or url. */
public class FileInfoTask extends TrackInfoTask<String> {
    public FileInfoTask(TrackInfoStatusListener listener) {
        super(listener);
    }

    @Override
    protected PlaybackResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // this variant also takes http urls
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            errorMessage = e.toString();
            return null;
        }
        finally {
            release(retriever);
        }
    }
}
