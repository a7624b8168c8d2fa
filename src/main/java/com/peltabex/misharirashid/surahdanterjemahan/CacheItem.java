/*
 * A mutable record with public fields; name and path start as "" and state starts as NONE.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

/** The cache's record of one track: where its file is and how far its download got. */
public class CacheItem {
    /** The names travel in broadcasts. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * empty() always returns this one shared instance, so writing its fields would change the
     * empty item every caller sees.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String name = "";
    public String path = "";
    public long size;
    public int progress;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}
