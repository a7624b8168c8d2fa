/*
 * Steps of loading, expanding and saving a playlist, each with in-progress, finished and failed
 * outcomes, and cancelled outcomes for the first two.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

/**
 * Status of a playlist manager. The names are stored in its preferences and read back with
 * valueOf, so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
