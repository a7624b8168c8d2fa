/*
 * Runs on the IntentService worker thread, one request at a time. It takes the file name from the
 * FILENAME extra and builds an AudioCacheMap in the stream format AudioCacheMap.read expects. It
 * then replies by broadcast, echoing the name so a receiver can tell which load the reply answers.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static android.content.Intent.CATEGORY_DEFAULT;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map from the app's private file FILENAME and answers LOADED with it as AUDIO_CACHE,
 * or ERROR. With no file yet (first run) the map loaded is empty.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The same key strings are used by AudioCacheSaver, so one set of extras serves both services.
     */
    private static final String EXTRA_AUDIO_CACHE = "com.peltabex.misharirashid.surahdanterjemahan.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME";
    private static final String BROADCAST_LOADED = "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        // A null or empty name skips all file access, and the reply is ERROR.
        if (fileName != null && fileName.length() > 0) {
            if (!getFileStreamPath(fileName).exists()) {
                cache = new AudioCacheMap();
            } else {
                try {
                    DataInputStream in = new DataInputStream(
                            new BufferedInputStream(openFileInput(fileName)));
                    try {
                        cache = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    cache = null;
                }
            }
        }
        Intent reply = new Intent(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        // Every category on a broadcast must appear in a receiver's filter for it to match, so
        // receivers must list CATEGORY_DEFAULT.
        reply.addCategory(CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        if (cache != null) {
            reply.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(reply);
    }
}
