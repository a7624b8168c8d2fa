/*
 * Two play modes, looked up by their enum names.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

/** How a track is played; the names are the values of the DEFAULT_PLAY_MODE preference. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
