package com.jalverel.ceramah.dasad.latif.offline;

/**
 * Where the playlist manager stands with its last request; kept in shared preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant leaves earlier stored names unreadable.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
