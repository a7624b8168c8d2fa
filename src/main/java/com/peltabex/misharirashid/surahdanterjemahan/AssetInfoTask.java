/*
 * Runs as a TrackInfoTask in the background, opening a MediaMetadataRetriever on the asset's byte
 * range and passing it to readTags.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset; the descriptor is closed when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoStatusListener listener) {
        super(listener);
    }

    @Override
    protected PlaybackResult doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used; any others passed in are neither read nor closed.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // A RuntimeException from setDataSource or readTags is kept as text in errorMessage,
            // and the result is null.
            errorMessage = e.toString();
            return null;
        }
        finally {
            release(retriever);
            try {
                fd.close();
            }
            catch (IOException e) {
                // already gone
            }
        }
    }
}
