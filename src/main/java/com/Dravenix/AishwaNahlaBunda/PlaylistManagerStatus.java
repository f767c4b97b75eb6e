/*
 * Lists the phases and outcomes of a manager's loading, expanding and saving work; renaming a
 * constant breaks valueOf for names already stored.
 */
package com.Dravenix.AishwaNahlaBunda;

/**
 * What a playlist manager is doing or last did. The names are persisted and read back with valueOf.
 */
public enum PlaylistManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
