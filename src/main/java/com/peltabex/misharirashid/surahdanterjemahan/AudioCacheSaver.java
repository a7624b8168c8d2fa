/*
 * Runs on the IntentService worker thread. It takes the map from the AUDIO_CACHE extra, writes it
 * with AudioCacheMap.write into the app's private file, and broadcasts the result together with
 * the file name.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static android.content.Intent.CATEGORY_DEFAULT;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE map to the app's private file FILENAME; answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.peltabex.misharirashid.surahdanterjemahan.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing map, or a null or empty name, gets an ERROR reply and no file is touched.
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = BROADCAST_ERROR;
        if (cache != null && fileName != null && fileName.length() > 0) {
            try {
                DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                // Reached only when both write and close have finished; close flushes the buffer,
                // so a failure there also counts as a failed save.
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                // The half-written file is removed, so the next AudioCacheLoader run finds no
                // file, loads an empty map and replies LOADED.
                deleteFile(fileName);
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}
