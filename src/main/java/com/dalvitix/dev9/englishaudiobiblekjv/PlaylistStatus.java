package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Status of a PlaylistManager's LOAD, EXPAND and SAVE steps. Stored in shared preferences and sent in
 * broadcasts by name().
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
