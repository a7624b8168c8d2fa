/*
 * Describes the per-uri cache store that AudioCacheMap implements and that AudioCacheLoader and
 * AudioCacheSaver move to and from disk. Only the two status setters notify the listener, and in
 * AudioCacheMap reads never add entries.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import com.peltabex.misharirashid.surahdanterjemahan.CacheItem.CacheState;

/**
 * The audio cache: one entry per track uri, holding the downloaded file's path, its status and
 * the saved playback position. Unknown uris give empty values ("" or NONE); every setter creates
 * a missing entry.
 */
public interface AudioCacheController {

    /** Told of every status set on an entry. */
    interface CacheListener {
        void onStatusChanged(String file, CacheState status);
    }

    /**
     * In AudioCacheMap an unknown uri gets CacheItem.empty(), never null, and no entry is stored
     * for it.
     */
    CacheItem getItem(String file);

    /** Absolute path of the folder that holds the downloaded files. */
    String getCacheDirPath();

    /** null detaches the listener. */
    void setListener(CacheListener listener);

    /** The playback position to resume from. */
    void setProgress(String file, int progress);

    /**
     * Sets size and status together and notifies the listener, as setItemStatus does.
     */
    void setItemEntry(String file, int size, CacheState status);

    void setItemStatus(String file, CacheState status);

    void setItemPath(String file, String path);

    void setItemDownloaded(String file, boolean downloaded);

    /**
     * True even for an entry that was never downloaded, for example one made by setProgress alone;
     * isCached also checks the downloaded flag.
     */
    boolean hasItem(String file);

    /** The entry exists and its file was downloaded. */
    boolean isCached(String file);

    CacheState getItemStatus(String file);

    String getItemPath(String file);

    String getItemName(String file);

    /** A path in the cache folder that no file holds yet; the file itself is not created. */
    String createTempPath(String file);
}
