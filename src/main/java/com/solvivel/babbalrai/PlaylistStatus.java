package com.solvivel.babbalrai;

/**
 * Where a playlist manager stands with its list: the work it is doing, or how its last load,
 * expansion or save ended. The managers keep it in their shared preferences.
 */
public enum PlaylistStatus {
    /**
     * The first four values mark work under way; the rest tell how the last step ended.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    // Loaded from a file within its age
    FRESH,
    // The file is older than the age asked for
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
