/*
 * Fourteen states in three groups (loading, expanding, saving) plus UNKNOWN; stored values depend
 * on these exact names.
 */
package com.ixviRex.myapp;

// The state of a playlist manager's last load, expand or save, persisted by name().
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
