/*
 * Each stage (loading, expanding, saving) has a running status followed by its outcomes; UNKNOWN
 * stands apart.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * A playlist manager's status, kept in its shared preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
