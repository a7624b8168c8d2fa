package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * The playback service shared by the five audio screens. For now only its state type, which
 * Playlist.playerState needs; the service itself is written with the playback issue.
 */
public class AudioService {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }
}
