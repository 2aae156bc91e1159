package com.mivorio.dev876742.app999136;

/**
 * Where a playlist manager's last job stands. The managers keep its name in shared preferences
 * and send it with their broadcasts, so the names must not change.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
