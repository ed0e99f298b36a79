package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

/**
 * Where the playlist managers' latest operation stands; kept in their preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Statuses are stored by name, so renaming a constant orphans values already saved.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
