/*
 * A plain holder that the track info tasks fill in. The status page counts default to 0, songTitle
 * to "", and the tag fields to null.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * What a track info task found: a live stream's status page values, or a file's tags.
 * The screens compare with {@link #empty()} by reference.
 */
public class PlaybackResult {
    /**
     * Shared by every empty() call, so its fields must never be written.
     */
    private static final PlaybackResult EMPTY = new PlaybackResult();

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    public String title;
    public String artist;
    public String album;
    public String year;

    public static PlaybackResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
