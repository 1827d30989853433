package com.app.tonosdellamada;

/**
 * Status of a playlist manager, persisted by name in its preferences.
 */
public enum ErrorType {
    /**
     * Saved by name; a renamed constant no longer matches what was saved.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
