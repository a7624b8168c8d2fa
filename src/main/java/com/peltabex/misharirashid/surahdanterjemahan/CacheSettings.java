/*
 * Static checks for the audio cache. Storage counts as available only in the MEDIA_MOUNTED state,
 * so a read-only mount does not count, and auto-download is always on.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.os.Environment;

/** Conditions for the audio cache. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** The cache lives in shared storage: usable only while it is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are restarted. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
